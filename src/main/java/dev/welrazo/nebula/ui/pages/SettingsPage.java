/*
 * Builds the launcher's settings screen: layout clears the page, adds a title and a scroll view,
 * then moves a running y cursor down through sections. Each section is opened by section and
 * closed by endGroup, which stretches a glass card behind the rows added in between. The row
 * helpers control, pair and wide each paint a row through row, place a widget relative to it and
 * return the next y. Every widget callback writes one field of the shared Settings object and
 * saves it at once. Because groupBg, groupTop and groupRows are shared, section must come before a
 * group's rows and its endGroup.
 */
package dev.welrazo.nebula.ui.pages;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Settings;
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
import dev.welrazo.nebula.ui.widgets.Slider;
import dev.welrazo.nebula.ui.widgets.TextField;
import dev.welrazo.nebula.ui.widgets.Toggle;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Settings — every option is a row with a tinted icon tile, grouped into section cards;
 * the segmented control switches the whole UI theme live.
 */
public class SettingsPage extends Page {

    /**
     * Rows are added to view.content at absolute coordinates that start from view.y, not at
     * offsets inside the scroll view.
     */
    private ScrollView view;
    /**
     * Card behind the current section, created with height 0 and sized by endGroup; groupTop is
     * where its rows begin, and groupRows counts them so the first row skips its separator.
     */
    private Widget.Painted groupBg;
    private double groupTop;
    private int groupRows;

    @Override public String title() { return "Настройки"; }

    @Override
    public void layout(double cx, double y, double cw, double ch) {
        // Dropped first so that every layout pass rebuilds the widget tree from scratch instead of
        // adding to the old one.
        clear();
        var s = Settings.get();

        add(new Widget.Painted((g, b, a) ->
                Draw.largeTitle(g, "Настройки", b.x, b.y, a))).at(cx, y + 8, cw, 40);

        view = add(new ScrollView());
        // The view extends 4 px past each side of the content box, and rows use view.x + 8 with
        // width cw - 16, so a row spans cx + 4 to cx + cw - 12.
        view.at(cx - 4, y + 54, cw + 8, ch - 56);

        double w = cw - 16;
        // r is the running y cursor; every helper returns the y just below what it added.
        double r = view.y + 4;

        // ── Appearance ──────────────────────────────────────────────────────────
        r = section(r, w, "Оформление");
        // Maps the stored string to an index: "light" gives 0, "dark" gives 1, and anything else,
        // null included, gives 2, the system option.
        var seg = new Segmented(List.of("Светлое", "Тёмное", "Как в Windows"),
                "light".equals(s.appearance) ? 0 : "dark".equals(s.appearance) ? 1 : 2);
        // The value is saved before the theme is applied, and the shell relays out afterwards so
        // widgets are rebuilt with the new colours.
        seg.onSelect = i -> {
            s.appearance = i == 0 ? "light" : i == 1 ? "dark" : "system";
            s.save();
            Theme.apply(Theme.wantsDark(s.appearance));
            Draw.forget();
            shell.relayout();
        };
        r = control(r, w, Icons.WINDOW, Theme.SYS_INDIGO, "Оформление окна",
                "Светлое, тёмное или как тема приложений Windows", seg, null);
        r = endGroup(r, w);

        // ── Game ────────────────────────────────────────────────────────────────
        r = section(r, w, "Игра");
        var ram = new Slider(1024, maxMemory(), 512, s.memory);
        // Slider values are MiB, shown as GiB; for example 3584 gives "3.5 ГБ", and Locale.ROOT
        // keeps the decimal point a dot.
        ram.format = v -> String.format(Locale.ROOT, "%.1f ГБ", v / 1024.0);
        ram.onChange = v -> { s.memory = (int) v; s.save(); };
        r = control(r, w, Icons.CHIP, Theme.SYS_GREEN, "Оперативная память",
                "Сборке мало трёх гигабайт и не нужно больше восьми", ram, ram::text);

        var widthField = new TextField(String.valueOf(s.width));
        // Only digits can be typed, and five of them at most, but parse still rejects values
        // outside its range.
        widthField.accepts = c -> c >= '0' && c <= '9'; widthField.maxLength = 5;
        // Saves on every change; an invalid entry such as "200" leaves s.width unchanged rather
        // than storing it.
        widthField.onChange = t -> { s.width = parse(t, s.width); s.save(); };
        var heightField = new TextField(String.valueOf(s.height));
        heightField.accepts = widthField.accepts; heightField.maxLength = 5;
        heightField.onChange = t -> { s.height = parse(t, s.height); s.save(); };
        r = pair(r, w, Icons.WINDOW, Theme.SYS_BLUE, "Размер окна",
                "Ширина и высота при запуске", widthField, heightField);

        var full = new Toggle(s.fullscreen);
        full.onChange = v -> { s.fullscreen = v; s.save(); };
        r = control(r, w, Icons.EXPAND, Theme.SYS_INDIGO, "Полный экран",
                "Запускать игру развёрнутой", full, null);
        r = endGroup(r, w);

        // ── Behaviour ───────────────────────────────────────────────────────────
        r = section(r, w, "Поведение");
        var hide = new Toggle(s.hideWhilePlaying);
        hide.onChange = v -> { s.hideWhilePlaying = v; s.save(); };
        r = control(r, w, Icons.EYE_OFF, Theme.SYS_GRAY, "Прятать на время игры",
                "Окно исчезает, пока идёт игра, и возвращается после выхода", hide, null);

        var close = new Toggle(s.closeAfterLaunch);
        close.onChange = v -> { s.closeAfterLaunch = v; s.save(); };
        r = control(r, w, Icons.POWER, Theme.SYS_RED, "Закрывать после запуска",
                "Освобождает память, но логи игры уже не покажет", close, null);

        var verify = new Toggle(s.verifyFiles);
        verify.onChange = v -> { s.verifyFiles = v; s.save(); };
        r = control(r, w, Icons.SHIELD, Theme.SYS_TEAL, "Проверять файлы по хешу",
                "Медленнее на полминуты, зато чинит битую загрузку", verify, null);

        // ── Frame ───────────────────────────────────────────────────────────────
        var opaque = new Toggle(s.opaqueWindow);
        opaque.onChange = v -> {
            s.opaqueWindow = v; s.save();
            // The setting is only stored, and the toast tells the user that a restart is needed.
            shell.toast("Применится после перезапуска лаунчера", Toast.Kind.INFO);
        };
        r = control(r, w, Icons.WINDOW, new Color(0x63, 0x63, 0x70), "Простое окно",
                "Без скруглений и тени — если окно чёрное или дёргается", opaque, null);
        r = endGroup(r, w);

        // ── Java ────────────────────────────────────────────────────────────────
        r = section(r, w, "Java");
        var java = new TextField(s.javaPath);
        java.placeholder = "Своя Java — пусто значит встроенная";
        java.maxLength = 260;
        // Trimmed before storing so that surrounding spaces never reach the saved path; the JVM
        // arguments field below does the same.
        java.onChange = t -> { s.javaPath = t.trim(); s.save(); };
        r = wide(r, w, Icons.TERMINAL, Theme.SYS_ORANGE, "Путь к Java",
                "Лаунчер несёт Java 21 внутри себя — менять это нужно редко", java);

        var jvm = new TextField(s.jvmArgs);
        jvm.placeholder = "Например -XX:+UseZGC";
        jvm.maxLength = 400;
        jvm.onChange = t -> { s.jvmArgs = t.trim(); s.save(); };
        r = wide(r, w, Icons.CODE, Theme.SYS_PURPLE, "Дополнительные аргументы",
                "Добавляются к тем, что лаунчер ставит сам", jvm);
        r = endGroup(r, w);

        // ── Folders ─────────────────────────────────────────────────────────────
        r = section(r, w, "Папки");
        // The folder row has no control slot, so the button is placed by hand and r is advanced by
        // the row height here.
        var folder = row(r, w, 64, Icons.FOLDER, Theme.SYS_CYAN,
                "Игра установлена в", Dirs.root().toString(), null);
        var open = view.content.add(new Button("Открыть", Button.Kind.SOFT)
                .icon(Icons.FOLDER).size(12.5f));
        // 34 px high at r + 15 centres the button in the 64 px row (15 + 34 + 15), and 132 - 118
        // leaves a 14 px right margin.
        open.at(folder.x + folder.w - 132, r + 15, 118, 34);
        open.onClick = () -> Dirs.openFolder(Dirs.root());
        r += 64;

        r = endGroup(r, w);
        // Content height is measured from the top of the view, plus 16 px of bottom padding.
        view.contentHeight(r - view.y + 16);
        stagger(0.02, 0.05);
    }

    // ── building blocks ──────────────────────────────────────────────────────────

    private double section(double y, double w, String text) {
        // Each section heading takes 32 px, and the card below it starts at zero height until
        // endGroup knows how tall its rows are.
        view.content.add(new Widget.Painted((g, b, a) ->
                Draw.sectionTitle(g, text, b.x + 4, b.y + 4, a))).at(view.x + 8, y, w, 32);
        y += 32;
        groupBg = view.content.add(new Widget.Painted((g, b, a) ->
                Draw.glass(g, b.x, b.y, b.w, b.h, Theme.CARD_RADIUS, a, 1, true)));
        groupBg.at(view.x + 8, y, w, 0);
        groupTop = y;
        groupRows = 0;
        return y;
    }

    /** Closes the current section card at exactly the height its rows occupied. */
    private double endGroup(double y, double w) {
        // Card height is the distance the cursor moved since section; the returned y adds a 22 px
        // gap before the next heading.
        groupBg.at(view.x + 8, groupTop, w, y - groupTop);
        return y + 22;
    }

    /** A row: icon chip, two lines of text, and an optional trailing value. */
    private Widget.Painted row(double y, double w, double h, Icons.Icon icon, Color tint,
                               String title, String hint, Supplier<String> value) {
        // first is fixed when the row is built and captured by the painter, so only the group's
        // first row is drawn without a top separator.
        boolean first = groupRows++ == 0;
        final boolean hasValue = value != null;
        var row = view.content.add(new Widget.Painted((g, b, a) -> {
            if (!first) Draw.separator(g, b.x + 60, b.y, b.w - 60, a);
            // The icon and text are centred on the top 64 px, so in a 108 px wide row they stay at
            // the top, above the field.
            double cy = b.y + Math.min(b.h, 64) / 2;
            Draw.tile(g, b.x + 30, cy, 30, tint, icon, a);
            // Reserves 150 px for the control, plus 140 when a value is shown; for b.w = 700 with
            // no value, textW = 490 and the hint is fitted to 580 px.
            double textW = b.w - 60 - (hasValue ? 150 + 140 : 150);
            Draw.textMid(g, title, Fonts.title(14f), Theme.alpha(Theme.TEXT, a), b.x + 60, cy - 9);
            Draw.textMid(g, Fonts.fit(g, Fonts.medium(11.5f), hint, Math.max(120, textW + 90)),
                    Fonts.medium(11.5f), Theme.alpha(Theme.TEXT_FAINT, a), b.x + 60, cy + 10);
            // The supplier is read on every paint, so a slider's value text follows it as it
            // moves.
            if (hasValue) Draw.textRight(g, value.get(), Fonts.title(13f),
                    Theme.alpha(Theme.TEXT, a), b.x + b.w - 18, cy - 13);
        }));
        row.at(view.x + 8, y, w, h);
        return row;
    }

    private double control(double y, double w, Icons.Icon icon, Color tint, String title,
                           String hint, Widget control, Supplier<String> value) {
        var row = row(y, w, 64, icon, tint, title, hint, value);
        view.content.add(control);
        // Widgets are placed by type: the slider sits at y + 30, below the value text, and the
        // segmented control and other widgets, such as toggles, are centred near the row's
        // vertical middle, all 18 px from the right edge.
        switch (control) {
            case Slider s -> s.at(row.x + row.w - 250, row.y + 30, 232, 28);
            case Segmented s -> s.at(row.x + row.w - 348, row.y + 32 - 15, 330, 30);
            default -> control.at(row.x + row.w - 64, row.y + 32 - 14, 46, 28);
        }
        return y + 64;
    }

    /** A taller row — title and hint beside the icon, the field underneath them. */
    private double wide(double y, double w, Icons.Icon icon, Color tint, String title,
                        String hint, Widget control) {
        double h = 108;
        var row = row(y, w, h, icon, tint, title, hint, null);
        // The field starts at y + 62 and is 34 px tall, ending at 96 and leaving 12 px of the 108
        // px row below it.
        view.content.add(control).at(row.x + 60, row.y + 62, row.w - 60 - 18, 34);
        return y + h;
    }

    /** Two compact fields on one line — width & height. */
    private double pair(double y, double w, Icons.Icon icon, Color tint, String title, String hint,
                        Widget left, Widget right) {
        var row = row(y, w, 64, icon, tint, title, hint, null);
        // Left field spans -214 to -124 from the right edge, the "×" spans -118 to -102, and the
        // right field spans -100 to -18.
        view.content.add(new Widget.Painted((g, b, a) ->
                Draw.textCentre(g, "×", Fonts.medium(13f), Theme.alpha(Theme.TEXT_FAINT, a),
                        b.x + b.w / 2, b.y + b.h / 2)))
                .at(row.x + row.w - 118, row.y + 15, 16, 34);
        view.content.add(left).at(row.x + row.w - 214, row.y + 15, 90, 34);
        view.content.add(right).at(row.x + row.w - 100, row.y + 15, 82, 34);
        return y + 64;
    }

    private static int parse(String s, int fallback) {
        try {
            int v = Integer.parseInt(s.trim());
            // Accepts 320 to 7680 inclusive: "1920" gives 1920, "8000" gives the fallback, and
            // empty or non-numeric text throws and also gives the fallback.
            return v < 320 || v > 7680 ? fallback : v;
        } catch (Exception e) { return fallback; }
    }

    private static double maxMemory() {
        // Default of 8 GiB, in bytes.
        long total = 8589934592L;
        try {
            var os = ManagementFactory.getOperatingSystemMXBean();
            // The method is looked up by name on the exported com.sun.management interface,
            // because the declared OperatingSystemMXBean type doesn't expose it. A missing method,
            // refused access or failed call falls through to the 8 GiB default.
            var getTotalMemorySize = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getTotalMemorySize");
            getTotalMemorySize.setAccessible(true);
            total = ((Number) getTotalMemorySize.invoke(os)).longValue();
        } catch (Exception e) {
            // keep the 8 GiB default
        }
        double mib = total / 1048576.0;
        // Takes 80% of total memory in MiB, rounded down to a multiple of 512, then clamped to
        // 4096..32768; 16 GiB gives floor(13107.2 / 512) * 512 = 12800, the 8 GiB default gives
        // 6144, and 4 GiB gives 3072, which is raised to 4096.
        double usable = Math.floor(mib * 0.80 / 512) * 512;
        return Math.max(4096, Math.min(32768, usable));
    }
}
