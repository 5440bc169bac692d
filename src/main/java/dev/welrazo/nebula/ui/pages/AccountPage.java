/*
 * Builds the account page, which has three parts: a card for the active profile with a nickname
 * editor, a scrollable list of all profiles where each one can be selected or deleted, and a
 * Microsoft device-code sign-in card. layout places every widget in absolute coordinates derived
 * from the page bounds, and rebuild repeats it after any change to the account store. Sign-in runs
 * on a background daemon thread. That thread publishes the challenge and status through volatile
 * fields that the paint callbacks read each frame. authRunning and authThread together decide
 * which sign-in thread may still report or clear the running flag.
 */
package dev.welrazo.nebula.ui.pages;

import dev.welrazo.nebula.auth.Account;
import dev.welrazo.nebula.auth.Accounts;
import dev.welrazo.nebula.auth.MicrosoftAuth;
import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Ru;
import dev.welrazo.nebula.core.Settings;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Page;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Toast;
import dev.welrazo.nebula.ui.Widget;
import dev.welrazo.nebula.ui.widgets.Button;
import dev.welrazo.nebula.ui.widgets.IconButton;
import dev.welrazo.nebula.ui.widgets.ScrollView;
import dev.welrazo.nebula.ui.widgets.TextField;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import javax.swing.SwingUtilities;

public class AccountPage extends Page {
    private TextField nickname;
    private TextField clientId;
    private ScrollView list;

    /**
     * These fields are written by the nebula-auth thread and read while painting, so they
     * are volatile.
     */
    private volatile MicrosoftAuth.Challenge challenge;
    private volatile String authStatus = "";
    private volatile boolean authRunning;
    private volatile Thread authThread;
    /**
     * Bounds from the last layout call, kept so rebuild can lay the page out again with the same
     * geometry.
     */
    private double px, py, pw, ph;

    @Override public String title() { return "Аккаунт"; }

    @Override
    public void layout(double px, double py, double pw, double ph) {
        // Removing the previous widgets first keeps a rebuild from stacking a second copy of
        // everything.
        clear();
        this.px = px; this.py = py; this.pw = pw; this.ph = ph;
        double y = py + 8;
        add(new Widget.Painted((g, w, a) -> Draw.largeTitle(g, "Аккаунт", w.x, w.y, a))).at(px, y, 320, 40);
        var create = add(new Button("Новый профиль", Button.Kind.TINTED).icon(Icons.PLUS).size(13f));
        create.at(px + pw - 172, y + 2, 172, 36);
        create.onClick = () -> {
            String name = uniqueName();
            Accounts.add(Account.local(name));
            shell.toast("Профиль " + name + " создан", Toast.Kind.GOOD);
            // Rebuilding refreshes the list and the profile count in the header.
            rebuild();
        };
        y += 50;
        double h = 226;
        // Left card width: with pw = 1000, (1000 - 16) * 0.48 = 472.32, rounded to 472; the right
        // card then gets 1000 - 472 - 16 = 512.
        double half = Math.round((pw - 16) * 0.48);

        add(new Widget.Painted(this::paintActive)).at(px, y, half, h);
        // 142 below the card top puts the field under the "Ник" label that paintActive draws at
        // 128.
        double fy = y + 142;
        nickname = add(new TextField(Accounts.active().name));
        // The width leaves 22 of padding on each side plus 132 for the button and its gap; with
        // half = 472 the field is 296 wide.
        nickname.at(px + 22, fy, half - 44 - 132, 40);
        nickname.placeholder = "Ник";
        nickname.maxLength = 16;
        // Latin letters, digits and underscore only
        nickname.accepts = c -> (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
        nickname.onEnter = this::applyNickname;
        var apply = add(new Button("Сменить", Button.Kind.PRIMARY).icon(Icons.CHECK).size(13.5f));
        apply.at(px + half - 22 - 122, fy, 122, 40);
        apply.onClick = this::applyNickname;

        double rx = px + half + 16, rw = pw - half - 16;
        add(new Widget.Painted((g, w, a) -> {
            Draw.glass(g, w.x, w.y, w.w, w.h, Theme.CARD_RADIUS, a, 1, true);
            Draw.text(g, "Профили", Fonts.tight(Fonts.bold(16)), Theme.alpha(Theme.TEXT, a), w.x + 20, w.y + 16);
            Draw.textRight(g, Ru.count(Accounts.all().size(), "профиль", "профиля", "профилей"),
                    Fonts.medium(12.5f), Theme.alpha(Theme.TEXT_DIM, a), w.x + w.w - 20, w.y + 28);
        })).at(rx, y, rw, h);
        list = add(new ScrollView());
        // The list is inset 8 at the sides and starts 50 below the card top, under the header; h -
        // 58 leaves 8 at the bottom.
        list.at(rx + 8, y + 50, rw - 16, h - 58);
        buildList();

        y += h + 16;
        add(new Widget.Painted(this::paintMicrosoft)).at(px, y, pw, 176);
        double by = y + 104;
        clientId = add(new TextField(Settings.get().clientId));
        clientId.at(px + 22, by, 280, 40);
        clientId.placeholder = "Azure client ID";
        clientId.maxLength = 64;
        // Every edit is trimmed and saved immediately, so the setting never lags the field.
        clientId.onChange = v -> {
            Settings.get().clientId = v.trim();
            Settings.get().save();
        };
        var signIn = add(new Button("Войти через Microsoft", Button.Kind.PRIMARY).icon(Icons.SHIELD).size(13.5f));
        signIn.at(px + 22 + 280 + 12, by, 224, 40);
        signIn.onClick = this::startMicrosoft;
        var howTo = add(new Button("Как получить ID", Button.Kind.GHOST).icon(Icons.LINK).size(13.5f));
        // The x offset chains 22 of padding, the 280 field, a 12 gap, the 224 sign-in button and
        // an 8 gap.
        howTo.at(px + 22 + 280 + 12 + 224 + 8, by, 172, 40);
        howTo.onClick = () -> Dirs.openLink("https://learn.microsoft.com/entra/identity-platform/quickstart-register-app");
        stagger(0.02, 0.04);
    }

    /**
     * Relies on layout having run once so that the stored bounds are set.
     */
    private void rebuild() {
        layout(px, py, pw, ph);
        onShow();
    }

    private void buildList() {
        list.content.clear();
        double rh = 54, ry = 0;
        boolean first = true;
        for (Account account : Accounts.all()) {
            // Only the top row is flagged first, so it alone draws no separator above itself.
            Row row = list.content.add(new Row(account, first));
            first = false;
            // Rows are placed at absolute positions offset from the list origin and are 54 tall
            // each, so three profiles give a content height of 162.
            row.at(list.x, list.y + ry, list.w, rh);
            var remove = list.content.add(new IconButton(Icons.TRASH).icon(15, 1.8).tint(Theme.TEXT_FAINT, Theme.BAD));
            // The trash button is centred on the row: (54 - 34) / 2 = 10 from the row top.
            remove.at(row.x + row.w - 44, row.y + (rh - 34) / 2, 34, 34);
            remove.onClick = () -> {
                // The last remaining profile cannot be deleted.
                if (Accounts.all().size() <= 1) {
                    shell.toast("Это единственный профиль", Toast.Kind.WARN);
                    return;
                }
                Accounts.remove(account);
                rebuild();
            };
            ry += rh;
        }
        list.contentHeight(ry);
    }

    private String uniqueName() {
        // Tries Player2 through Player39, comparing names case-insensitively; if all 38 are taken
        // it returns plain "Player" without checking it.
        for (int i = 2; i < 40; i++) {
            String name = "Player" + i;
            if (Accounts.all().stream().noneMatch(a -> a.name.equalsIgnoreCase(name))) return name;
        }
        return "Player";
    }

    private void applyNickname() {
        // Allowed characters and the 16-character limit are enforced by the field, so only the
        // minimum length of 3 is checked here.
        String name = nickname.value().trim();
        if (name.length() < 3) {
            shell.toast("Ник короче трёх символов сервер не примет", Toast.Kind.WARN);
            return;
        }
        Account active = Accounts.active();
        // Microsoft profiles are never renamed locally; only local profiles reach Accounts.rename.
        if (active.kind == Account.Kind.MICROSOFT) {
            shell.toast("Ник аккаунта Microsoft меняется на minecraft.net", Toast.Kind.WARN);
            return;
        }
        Accounts.rename(active, name);
        shell.toast("Теперь ты " + name, Toast.Kind.GOOD);
        rebuild();
    }

    private void startMicrosoft() {
        // This blocks a second start while one is running. onHide clears the flag, so a new start
        // can overlap an old thread, and the cancel check and authThread comparisons cover that
        // case.
        if (authRunning) return;
        String id = clientId.value().trim();
        // The ID is saved before the thread starts, so a typed but unsaved value is not lost.
        Settings.get().clientId = id;
        Settings.get().save();
        authRunning = true;
        authStatus = "Спрашиваю код у Microsoft…";
        // Clears a previous code so the card does not show a stale one while a new code is
        // requested.
        challenge = null;
        authThread = new Thread(() -> {
            try {
                // The request to Microsoft blocks, which is why this runs off the event thread.
                MicrosoftAuth.Challenge code = MicrosoftAuth.begin(id);
                // Once this is set, paintMicrosoft starts drawing the code box.
                challenge = code;
                authStatus = "Открой ссылку и введи код";
                Dirs.openLink(code.url());
                // The cancel check reports true once authRunning is cleared, which onHide does
                // when the page is hidden, so leaving the page is how a pending sign-in is told to
                // stop waiting; a newer sign-in started since then cancels this one too.
                Account account = MicrosoftAuth.complete(id, code,
                        () -> !authRunning || authThread != Thread.currentThread());
                Accounts.add(account);
                authStatus = "";
                challenge = null;
                shell.toast("Вошли как " + account.name, Toast.Kind.GOOD);
                // rebuild replaces widgets, so it is queued on the Swing event thread instead of
                // running here.
                SwingUtilities.invokeLater(this::rebuild);
            } catch (Exception e) {
                // A sign-in replaced by a newer one leaves the status and the flag to that one.
                if (authThread != Thread.currentThread()) return;
                // String.valueOf turns a null message into the text "null" instead of leaving the
                // status null.
                authStatus = String.valueOf(e.getMessage());
                challenge = null;
                Log.warn("вход не удался: " + e.getMessage());
                shell.toast(String.valueOf(e.getMessage()), Toast.Kind.BAD);
            } finally {
                // Only the thread that is still current clears the flag, so a replaced thread
                // cannot mark a newer sign-in as finished.
                if (authThread == Thread.currentThread()) authRunning = false;
            }
        }, "nebula-auth");
        // As a daemon thread, a pending wait does not keep the JVM running on exit.
        authThread.setDaemon(true);
        authThread.start();
    }

    @Override public void onHide() {
        // The thread is not interrupted; the cancel check passed to complete sees the cleared
        // flag.
        authRunning = false;
    }

    private void paintActive(Graphics2D g, Widget.Painted w, double a) {
        // The active account is read every frame, so a rename or selection shows without a new
        // layout.
        Account account = Accounts.active();
        Draw.glass(g, w.x, w.y, w.w, w.h, Theme.CARD_RADIUS, a, 1, true);
        // The avatar centre sits 22 of padding plus a 34 radius from the corner, giving a 68-wide
        // avatar.
        Icons.avatar(g, account.name, w.x + 22 + 34, w.y + 22 + 34, 68, a);
        double tx = w.x + 22 + 68 + 16;
        // The name is fitted to the card width minus the text offset and a 20 right margin.
        Draw.text(g, Fonts.fit(g, Fonts.tight(Fonts.bold(22)), account.name, w.w - (tx - w.x) - 20),
                Fonts.tight(Fonts.bold(22)), Theme.alpha(Theme.TEXT, a), tx, w.y + 30);
        boolean ms = account.kind == Account.Kind.MICROSOFT;
        String tag = ms ? "Microsoft · лицензия" : "Локальный профиль";
        Font tf = Fonts.title(12);
        // The text starts 11 inside the pill, so adding 22 to the text width leaves 11 of padding
        // on each side.
        double tw = Fonts.width(g, tf, tag) + 22f;
        Color tc = ms ? Theme.GOOD : Theme.ACCENT;
        // The pill tint is stronger on the dark theme, 0.22 against 0.12, and is scaled by the
        // fade alpha.
        Draw.fill(g, Draw.round(tx, w.y + 64, tw, 24, 12), Theme.alpha(tc, (Theme.DARK ? 0.22 : 0.12) * a));
        Draw.textMid(g, tag, tf, Theme.alpha(tc, a), tx + 11, w.y + 76);

        Draw.textMid(g, "Ник", Fonts.title(13), Theme.alpha(Theme.TEXT_DIM, a), w.x + 24, w.y + 128);
        Draw.textMid(g, "Латиница, цифры и _, от 3 до 16 символов", Fonts.medium(11.5f),
                Theme.alpha(Theme.TEXT_FAINT, a), w.x + 24, w.y + w.h - 20);
    }

    private void paintMicrosoft(Graphics2D g, Widget.Painted w, double a) {
        Draw.glass(g, w.x, w.y, w.w, w.h, Theme.CARD_RADIUS, a, 1, true);
        Draw.tile(g, w.x + 22 + 20, w.y + 22 + 20, 40, Theme.SYS_BLUE, Icons.SHIELD, a);
        double tx = w.x + 22 + 40 + 14;
        Draw.text(g, "Вход через Microsoft", Fonts.tight(Fonts.bold(16)), Theme.alpha(Theme.TEXT, a), tx, w.y + 22);
        Draw.text(g, "Нужен для серверов с проверкой лицензии. Пароль лаунчер не видит —",
                Fonts.medium(12.5f), Theme.alpha(Theme.TEXT_DIM, a), tx, w.y + 46);
        Draw.text(g, "подтверждение проходит в браузере.", Fonts.medium(12.5f), Theme.alpha(Theme.TEXT_DIM, a), tx, w.y + 64);

        // Copying the volatile once means the null check and the drawing calls all see the same
        // challenge.
        MicrosoftAuth.Challenge code = challenge;
        if (code != null) {
            // The code box is 250 wide and inset 18 from the card edge; on the 176-tall card it is
            // 140 tall.
            double cw = 250, ch = w.h - 36;
            double cx = w.x + w.w - cw - 18, cy = w.y + 18;
            Draw.fill(g, Draw.round(cx, cy, cw, ch, 14), Theme.alpha(Theme.FILL, a, 1));
            Draw.textCentre(g, "Код", Fonts.title(12), Theme.alpha(Theme.TEXT_DIM, a), cx + cw / 2, cy + 26);
            Draw.textCentre(g, code.userCode(), Fonts.tight(Fonts.bold(28)), Theme.alpha(Theme.ACCENT, a),
                    cx + cw / 2, cy + ch / 2 + 2);
            Draw.textCentre(g, code.url().replace("https://", ""), Fonts.medium(11.5f),
                    Theme.alpha(Theme.TEXT_DIM, a), cx + cw / 2, cy + ch - 24);
        }

        if (authStatus != null && !authStatus.isBlank()) {
            // The status is fitted to the card width minus 320 so it stays clear of the code box.
            // It is dim while a sign-in runs and turns to the warning colour once the flag is
            // cleared, for example after an error.
            Draw.textMid(g, Fonts.fit(g, Fonts.medium(12), authStatus, w.w - 320),
                    Fonts.medium(12), Theme.alpha(authRunning ? Theme.TEXT_DIM : Theme.WARN, a), w.x + 24, w.y + w.h - 16);
        }
    }

    /**
     * Row passes an empty paint callback and draws itself in its overridden paint.
     */
    private final class Row extends Widget.Painted {
        private final Account account;
        private final boolean first;

        Row(Account account, boolean first) {
            super((g, w, a) -> {
            });
            this.account = account;
            this.first = first;
            // A click only selects the account and fills the nickname field; the checkmark moves
            // because paint reads the active account each frame.
            onClick = () -> {
                Accounts.select(account);
                nickname.set(account.name);
                shell.toast("Выбран " + account.name, Toast.Kind.INFO);
            };
        }

        @Override
        public void paint(Graphics2D g, double a) {
            // Accounts are compared by identity.
            boolean active = Accounts.active() == account;
            double hv = hover.eased();
            // Hover highlighting is skipped below 0.01 so a nearly faded highlight is not drawn.
            if (hv > 0.01) {
                Draw.fill(g, Draw.round(x, y + 2, w, h - 4, 12), Theme.alpha(Theme.FILL, hv * a, 1));
            }
            // The separator starts at 62 to line up with the text column.
            if (!first) Draw.separator(g, x + 62, y, w - 74, a);
            double cy = y + h / 2;
            Icons.avatar(g, account.name, x + 32, cy, 36, a);
            Draw.textMid(g, account.name, Fonts.title(14), Theme.alpha(Theme.TEXT, a), x + 62, cy - 9);
            // Local rows show the first 8 characters of the UUID, so the UUID must be at least 8
            // long.
            Draw.textMid(g, account.kind == Account.Kind.MICROSOFT ? "Microsoft" : "локальный · " + account.uuid.substring(0, 8),
                    Fonts.medium(11.5f), Theme.alpha(Theme.TEXT_DIM, a), x + 62, cy + 10);
            // The checkmark at w - 72 sits just left of the trash button, which starts at w - 44.
            if (active) Icons.draw(g, Icons.CHECK, x + w - 72, cy, 17, Theme.alpha(Theme.ACCENT, a), 2.5);
        }
    }
}
