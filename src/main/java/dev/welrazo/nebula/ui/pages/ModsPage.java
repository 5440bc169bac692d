/*
 * Lists the mods found under the game root, filters them by search text and by enabled state,
 * flips each one with a toggle, and installs a fixed set of extras from Modrinth with one click.
 * layout builds the header widgets and hands the list area to buildRows, which rebuilds only the
 * rows inside the ScrollView from the mods, clashes, filter and show fields. Reading the mod
 * folder and installing an extra run on daemon threads. Their results are written back on the
 * Swing event thread through invokeLater, and then buildRows and updateExtras refresh the screen.
 */
package dev.welrazo.nebula.ui.pages;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Ru;
import dev.welrazo.nebula.game.GameVersion;
import dev.welrazo.nebula.game.Modrinth;
import dev.welrazo.nebula.game.Mods;
import dev.welrazo.nebula.ui.Draw;
import dev.welrazo.nebula.ui.Fonts;
import dev.welrazo.nebula.ui.Icons;
import dev.welrazo.nebula.ui.Page;
import dev.welrazo.nebula.ui.Theme;
import dev.welrazo.nebula.ui.Toast;
import dev.welrazo.nebula.ui.Widget;
import dev.welrazo.nebula.ui.widgets.Button;
import dev.welrazo.nebula.ui.widgets.ScrollView;
import dev.welrazo.nebula.ui.widgets.Segmented;
import dev.welrazo.nebula.ui.widgets.TextField;
import dev.welrazo.nebula.ui.widgets.Toggle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Моды: список с тумблерами и быстрой установкой «# Дополнительно». */
public class ModsPage extends Page {

    /**
     * Set by layout. buildRows does nothing while it is still null, so a reload that finishes
     * before the first layout only stores the data.
     */
    private ScrollView list;
    private TextField search;
    /**
     * Replaced as a whole by reload on the event thread with an unmodifiable copy, so painters and
     * buildRows always see one consistent snapshot.
     */
    private List<Mods.Mod> mods = List.of();
    /**
     * Comes from Mods.duplicates and is keyed by mod id. Only its keys and size are read here, for
     * the row badge and the warning in the meta strip.
     */
    private Map<String, Integer> clashes = Map.of();
    private String filter = "";
    /**
     * loading is true while a read thread runs. reloadAgain records a reload asked for during that
     * time. loaded turns true after the first successful read and stays true; the extra buttons
     * stay disabled until then.
     */
    private boolean loading, reloadAgain, loaded;
    /**
     * Counted once per reload, so the meta strip painter does not scan the list on every frame.
     */
    private long enabledCount;
    /** Кнопки «# Дополнительно» — чтобы обновить «уже стоит» без перестройки всей страницы. */
    private final Map<Modrinth.Extra, Button> extraButtons = new LinkedHashMap<>();

    @Override
    public String title() {
        return "Моды";
    }

    @Override
    public void layout(double ax, double ay, double w, double h) {
        // layout rebuilds everything, so the old extra buttons are dropped; otherwise updateExtras
        // would keep updating buttons that are no longer shown.
        clear();
        extraButtons.clear();
        double y = ay + 8;

        add(new Widget.Painted((g, r, a) -> Draw.largeTitle(g, "Моды", r.x, r.y, a))).at(ax, y, 300, 40);
        var refresh = add(new Button("Обновить", Button.Kind.SOFT).icon(Icons.REFRESH).size(13));
        refresh.at(ax + w - 128, y + 2, 128, 36);
        refresh.onClick = this::reload;
        var folder = add(new Button("Открыть папку", Button.Kind.SOFT).icon(Icons.FOLDER).size(13));
        // The folder button sits 10 px left of the refresh button. For w = 1000, refresh spans
        // ax+872 to ax+1000 and folder spans ax+698 to ax+862.
        folder.at(ax + w - 128 - 10 - 164, y + 2, 164, 36);
        folder.onClick = () -> Dirs.openFolder(Dirs.ensure(Mods.versionDir(Dirs.root())));
        y += 58;

        double sw = 360.0;
        // Seeded with the current filter so the typed text survives a re-layout.
        search = add(new TextField(filter));
        search.at(ax, y, w - sw - 12, 36);
        search.placeholder = "Найти мод…";
        search.icon = Icons.SEARCH;
        search.onChange = v -> { filter = v; buildRows(); };

        // The index matches the checks in buildRows: 0 shows all mods, 1 only enabled ones, 2 only
        // disabled ones.
        var seg = add(new Segmented(List.of("Все", "Включённые", "Выключенные"), show));
        seg.at(ax + w - sw, y + 2, sw, 32);
        seg.onSelect = i -> { show = i; seg.select(i, true); buildRows(); };
        y += 48;

        // Полоса мета + быстрые установки (# Дополнительно).
        add(new Widget.Painted((g, r, a) -> {
            Draw.textMid(g, "Дополнительно", Fonts.title(13), Theme.alpha(Theme.TEXT_DIM, a), r.x + 2, r.y + r.h / 2);
            // Built on every paint, so it shows the latest reload without a re-layout.
            String meta = GameVersion.active().minecraft + "  ·  " + enabledCount + " из " + mods.size() + " включено";
            if (!clashes.isEmpty()) meta += "  ·  " + Ru.count(clashes.size(), "конфликт", "конфликта", "конфликтов") + " по id";
            Draw.textRight(g, meta, Fonts.medium(12.5f),
                    Theme.alpha(clashes.isEmpty() ? Theme.TEXT_DIM : Theme.WARN, a), r.x + r.w - 2, r.y + r.h / 2);
        })).at(ax, y, w, 34);
        // The chips start 124 px in, leaving room for the label painted at the left. Each chip is
        // its text width plus 52, rounded up, with an 8 px gap; a text 80 px wide gives a 132 px
        // chip, and the next chip starts 140 px later.
        double bx = ax + 124;
        for (var ex : Modrinth.EXTRAS) {
            double bw = Math.ceil(Fonts.width(Fonts.title(12.5f), ex.name()) + 52);
            add(extraChip(ex)).at(bx, y, bw, 34);
            bx += bw + 8;
        }
        y += 48;

        // The glass card and the list fill whatever height is left, minus 4 px.
        double subH = h - (y - ay) - 4;
        add(new Widget.Painted((g, r, a) -> Draw.glass(g, r.x, r.y, r.w, r.h, Theme.CARD_RADIUS, a, 1, true))).at(ax, y, w, subH);
        list = add(new ScrollView());
        list.at(ax + 4, y + 6, w - 8, subH - 12);
        buildRows();
        stagger(0.02, 0.04);

        // Starts the first read only if none has finished and none is running, so this call and
        // the one in onShow do not start two reads.
        if (!loaded && !loading) reload(false);
    }

    @Override
    public void onShow() {
        super.onShow();
        reload(false);
    }

    /** Уже стоит среди модов? Совпадение по id/слагу либо по имени файла. */
    private boolean installed(Modrinth.Extra e) {
        String slug = e.slug();
        for (var m : mods) {
            String id = m.id().toLowerCase(Locale.ROOT).replace('_', '-');
            if (id.equals(slug) || id.contains(slug.replace("-", "")))
                return true;
            if (m.file().getFileName().toString().toLowerCase(Locale.ROOT).contains(slug.replace("-", ""))) return true;
        }
        return false;
    }

    /** Обновить состояние кнопок «# Дополнительно»: «уже стоит» или «Установить». */
    private void updateExtras() {
        // A button that is still installing is left alone, so its "Качаю…" label and state are not
        // overwritten.
        extraButtons.forEach((ex, b) -> {
            boolean done = installed(ex);
            if (!b.loading) {
                // Kept disabled until the first read, because installed() against the initial
                // empty list would always say no.
                b.enabled = loaded && !done;
                b.kind(done ? Button.Kind.GHOST : Button.Kind.TINTED);
                b.icon(done ? Icons.CHECK : Icons.DOWNLOAD);
            }
        });
    }

    private Button extraChip(Modrinth.Extra extra) {
        boolean done = installed(extra);
        var b = new Button(extra.name(), done ? Button.Kind.GHOST : Button.Kind.TINTED)
                .icon(done ? Icons.CHECK : Icons.DOWNLOAD)
                .size(12.5f);
        b.enabled = loaded && !done;
        extraButtons.put(extra, b);
        b.onClick = () -> {
            if (b.loading) return;
            // Nothing starts unless the shell grants the mod change. Both outcomes below call
            // finishModChange on the event thread to release it.
            if (!shell.beginModChange("Устанавливаю " + extra.name())) {
                shell.toast("Дождись завершения текущей операции или закрой игру", Toast.Kind.WARN);
                return;
            }
            b.loading = true;
            b.label = "Качаю…";
            Thread t = new Thread(() -> {
                try {
                    Modrinth.install(extra.slug(), Dirs.root());
                    shell.toast(extra.name() + " установлен", Toast.Kind.GOOD);
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        shell.finishModChange();
                        b.loading = false;
                        b.label = extra.name();
                        // Uses the explicit reload, so a "list updated" toast follows the install
                        // toast.
                        reload();
                    });
                } catch (Exception e) {
                    // On failure the label is restored and no reload runs, so the chip keeps its
                    // previous state.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        shell.finishModChange();
                        b.loading = false;
                        b.label = extra.name();
                        shell.toast(extra.name() + ": " + e.getMessage(), Toast.Kind.BAD);
                    });
                }
            }, "nebula-extra");
            t.setDaemon(true);
            t.start();
        };
        return b;
    }

    private void reload() {
        reload(true);
    }

    /**
     * explicit only decides whether the success toast is shown.
     */
    private void reload(boolean explicit) {
        // While a read runs, later calls collapse into one pending request, however many arrive.
        if (loading) {
            reloadAgain = true;
            return;
        }
        loading = true;
        Thread t = new Thread(() -> {
            try {
                // Mods.list and Mods.duplicates run off the event thread. Only the final
                // assignments happen inside invokeLater.
                List<Mods.Mod> found = List.copyOf(Mods.list(Dirs.root()));
                Map<String, Integer> dups = Mods.duplicates(found);
                javax.swing.SwingUtilities.invokeLater(() -> {
                    mods = found;
                    enabledCount = found.stream().filter(Mods.Mod::enabled).count();
                    clashes = dups;
                    loaded = true;
                    loading = false;
                    buildRows();
                    updateExtras();
                    if (explicit) shell.toast("Список обновлён", Toast.Kind.INFO);
                    // The pending read runs without a toast, so only the first explicit request is
                    // announced.
                    if (reloadAgain) {
                        reloadAgain = false;
                        reload(false);
                    }
                });
            } catch (Exception e) {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    // After an error the pending request is dropped and the old list and the
                    // loaded flag stay as they were.
                    loading = false;
                    reloadAgain = false;
                    shell.toast("Не удалось прочитать моды: " + e.getMessage(), Toast.Kind.BAD);
                });
            }
        }, "nebula-mod-list");
        t.setDaemon(true);
        t.start();
    }

    private int show;

    private void buildRows() {
        if (list == null) return;
        var kids = new ArrayList<Widget>();
        // The query is trimmed and lowercased and matched against both the display name and the
        // id.
        String q = filter.trim().toLowerCase(Locale.ROOT);
        double rowH = 56;
        double y = 0;
        boolean first = true;
        for (var m : mods) {
            if (!q.isEmpty() && !m.display().toLowerCase(Locale.ROOT).contains(q)
                    && !m.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            if (show == 1 && !m.enabled()) continue;
            if (show == 2 && m.enabled()) continue;
            // Only the first visible row skips the separator line above it.
            var row = new Row(m, clashes.containsKey(m.id()), first);
            first = false;
            kids.add(row);
            // Rows use absolute coordinates offset by the list origin and are 56 px each: three
            // rows reach y = 168, and the content height becomes 176.
            row.at(list.x + 4, list.y + y, list.w - 8, rowH);

            var tg = new Toggle(m.enabled());
            kids.add(tg);
            tg.at(row.x + row.w - 62, row.y + rowH / 2 - 14, 46, 28);
            tg.onChange = on -> {
                // While the shell is busy the toggle is flipped back at once, so the jars of the
                // running game are not touched.
                if (shell.busy()) {
                    tg.set(!on, true); // не дёргать jar'ы запущенной игры
                    shell.toast("Закрой игру перед изменением модов", Toast.Kind.WARN);
                    return;
                }
                // The toggle is not enabled again on success, because the reload rebuilds every
                // row with fresh toggles.
                tg.enabled = false; // антидабл-клик
                if (Mods.toggle(m)) {
                    shell.toast((m.display() + (on ? " включён" : " выключен")), on ? Toast.Kind.GOOD : Toast.Kind.INFO);
                    reload(false);
                } else {
                    tg.enabled = true;
                    tg.set(!on, true);
                    shell.toast("Файл занят — закрой игру и попробуй снова", Toast.Kind.BAD);
                }
            };
            y += rowH;
        }

        // A y of zero means no row passed the filters. The message is chosen in this order: search
        // miss, empty enabled or disabled view, empty folder after a read, and still reading. The
        // placeholder takes 90 px.
        if (y == 0) {
            String msg = !q.isEmpty() ? "Ничего не нашлось"
                    : show == 1 && !mods.isEmpty() ? "Все моды выключены"
                    : show == 2 && !mods.isEmpty() ? "Выключенных модов нет"
                    : loaded ? "Папка модов пуста — сборка скопируется при первом запуске"
                    : "Читаю список модов…";
            var empty = new Widget.Painted((g, r, a) -> Draw.textCentre(g, msg, Fonts.medium(13.5f),
                    Theme.alpha(Theme.TEXT_DIM, a), r.x + r.w / 2, r.y + 40));
            kids.add(empty);
            empty.at(list.x, list.y, list.w, 90);
            y = 90;
        }
        // The content is replaced as a whole, so old rows and their toggle handlers are dropped
        // together.
        list.content.clear();
        list.content.children.addAll(kids);
        list.contentHeight(y + 8);
    }

    /**
     * The lambda given to super is empty because paint is overridden here.
     */
    private final class Row extends Widget.Painted {
        private final Mods.Mod mod;
        private final boolean clash, first;

        Row(Mods.Mod mod, boolean clash, boolean first) {
            super((g, r, a) -> {});
            this.mod = mod;
            this.clash = clash;
            this.first = first;
        }

        @Override
        public void paint(Graphics2D g, double a) {
            double h = hover.eased();
            // Disabled mods are drawn at 55% opacity and get a gray tile instead of their tint.
            double al = a * (mod.enabled() ? 1 : 0.55);
            double tx = x + 58;
            if (h > 0.01) Draw.fill(g, Draw.round(x, y + 2, w, this.h - 4, 14), Theme.alpha(Theme.FILL, h * a, 1.0));
            if (!first) Draw.separator(g, tx, y, x + w - tx, a);

            double cy = y + this.h / 2;
            Draw.tile(g, x + 30, cy, 32, mod.enabled() ? tint(mod.id()) : Theme.SYS_GRAY, Icons.CUBE, al);

            // The 82 px at the right leave room for the toggle, which sits 62 px from the edge and
            // is 46 px wide. The text is then cut to fit a further 90 px short.
            double right = x + w - 82;
            String title = mod.display();
            String sub = mod.version() != null && !mod.version().isBlank()
                    ? mod.id() + "  ·  " + mod.version() : mod.id();
            Draw.textMid(g, Fonts.fit(g, Fonts.title(14), title, right - tx - 90), Fonts.title(14),
                    Theme.alpha(Theme.TEXT, al), tx, cy - 8);
            Draw.textMid(g, Fonts.fit(g, Fonts.medium(11.5f), sub, right - tx - 90), Fonts.medium(11.5f),
                    Theme.alpha(Theme.TEXT_DIM, al), tx, cy + 10);

            double rx = right - 8;
            // Badges are laid out from right to left. Each call returns the right edge for the
            // next badge.
            if (clash) rx = badge(g, "дубль id", Theme.WARN, rx, cy, a);
            if (mod.bundled()) badge(g, "сборка", Theme.SYS_BLUE, rx, cy, a * 0.9);
        }

        /**
         * The pill is the text width plus 18 px wide and 22 px tall, with a fill at 22% opacity in
         * the dark theme and 13% in the light one.
         */
        private double badge(Graphics2D g, String text, Color c, double rightX, double cy, double a) {
            java.awt.Font f = Fonts.title(11);
            double tw = Fonts.width(g, f, text) + 18;
            Draw.fill(g, Draw.round(rightX - tw, cy - 11, tw, 22, 11), Theme.alpha(c, (Theme.DARK ? 0.22 : 0.13) * a));
            Draw.textCentre(g, text, f, Theme.alpha(c, a), rightX - tw / 2, cy);
            return rightX - tw - 8;
        }
    }

    /** Стабильный тон сплошной плитки по id мода — строки не мигают палитрой. */
    private static Color tint(String key) {
        Color[] p = {Theme.SYS_BLUE, Theme.SYS_INDIGO, Theme.SYS_PURPLE, Theme.SYS_PINK, Theme.SYS_RED,
                Theme.SYS_ORANGE, Theme.SYS_GREEN, Theme.SYS_TEAL, Theme.SYS_CYAN};
        // hashCode % 9 lies between -8 and 8, and abs maps it to 0–8, so each id always gets the
        // same one of the nine colours. A null key is treated as an empty string.
        return p[Math.abs((key == null ? "" : key).hashCode() % p.length)];
    }
}
