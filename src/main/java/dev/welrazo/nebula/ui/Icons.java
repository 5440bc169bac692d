/*
 * Defines a set of stroke and fill icons as path builders on a 24-unit square, plus helpers that
 * draw them, a logo and a letter avatar. Each Icon only appends segments to a caller-supplied
 * Path2D; draw and fill scale that 0..24 box to the requested size around a centre point, then
 * stroke or fill it on a copy of the Graphics2D. The logo methods load a bundled PNG once, tint or
 * scale it, and cache one scaled bitmap per pixel size. If that PNG cannot be loaded, they fall
 * back to a stroked vector mark. The avatar picks two gradient colours from the name's hash and
 * centres its first letter on the disc.
 */
package dev.welrazo.nebula.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Vector icon set. Every icon is defined on a 24-unit grid so it scales
 * crisply at any size and tints to any colour.
 */
public final class Icons {

    /**
     * Private constructor: the class only holds static members and is never instantiated.
     */
    private Icons() {
    }

    /** A single icon: a path generator in 0..24 design space. */
    public interface Icon {
        /**
         * Implementations append moveTo, lineTo, curve or shape segments to p and never stroke or
         * fill it; coordinates are read as 0..24 units, with (12, 12) as the centre that draw and
         * fill place at (cx, cy).
         */
        void path(Path2D.Double p);
    }

    /** Draw an icon centred at (cx, cy) with the given size and colour. */
    public static void draw(Graphics2D g, Icon icon, double cx, double cy, double size, Color color) {
        // Uses a stroke width of 2.0 design units, so it scales with size: at size 12 the line is
        // 1 pixel wide.
        draw(g, icon, cx, cy, size, color, 2.0);
    }

    public static void draw(Graphics2D g, Icon icon, double cx, double cy, double size, Color color, double weight) {
        // A fully transparent colour draws nothing, so the early return skips building the
        // graphics copy and the path.
        if (color.getAlpha() == 0) {
            return;
        }
        // Transform, colour and stroke changes go to a copy, so the caller's Graphics2D keeps its
        // own state; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        Draw.hints(g2);
        // The 24-unit grid is mapped onto size pixels. For size 16 at (100, 50), the translate is
        // (92, 42) and the scale is 0.667, so design point (12, 12) lands exactly on (100, 50).
        double scale = size / 24.0;
        g2.translate(cx - size / 2.0, cy - size / 2.0);
        g2.scale(scale, scale);
        g2.setColor(color);
        // The stroke is set after scaling, so weight is in design units and shrinks or grows with
        // the icon; round caps and joins also make very short segments show as dots.
        g2.setStroke(new BasicStroke((float) weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D.Double path = new Path2D.Double();
        // A fresh path is built on every call, so icons hold no state and the same constant can be
        // drawn from several places at once.
        icon.path(path);
        g2.draw(path);
        g2.dispose();
    }

    /** Fill-style variant for solid glyphs (e.g. play). */
    public static void fill(Graphics2D g, Icon icon, double cx, double cy, double size, Color color) {
        if (color.getAlpha() == 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        Draw.hints(g2);
        double scale = size / 24.0;
        g2.translate(cx - size / 2.0, cy - size / 2.0);
        g2.scale(scale, scale);
        g2.setColor(color);
        // Fill closes every open subpath, so stroke-style icons such as CHECK would fill as a
        // triangle; closed outlines like PLAY or the _FILL glyphs give the intended solid shape.
        Path2D.Double path = new Path2D.Double();
        icon.path(path);
        g2.fill(path);
        g2.dispose();
    }

    // ---------------------------------------------------------------- glyphs

    public static final Icon PLAY = p -> {
        // A triangle with rounded corners: each cubic curve turns one corner, and closePath joins
        // the last corner back to the start.
        p.moveTo(8.2, 5.6);
        p.curveTo(8.2, 4.7, 9.1, 4.2, 9.9, 4.7);
        p.lineTo(18.6, 11.1);
        p.curveTo(19.3, 11.6, 19.3, 12.4, 18.6, 12.9);
        p.lineTo(9.9, 19.3);
        p.curveTo(9.1, 19.8, 8.2, 19.3, 8.2, 18.4);
        p.closePath();
    };

    public static final Icon CUBE = p -> {
        // Six lineTo calls trace a hexagon; the three moveTo/lineTo pairs after it draw spokes
        // from the centre (12, 12) out to three of its corners.
        p.moveTo(12.0, 2.6);
        p.lineTo(20.5, 7.3);
        p.lineTo(20.5, 16.7);
        p.lineTo(12.0, 21.4);
        p.lineTo(3.5, 16.7);
        p.lineTo(3.5, 7.3);
        p.closePath();
        p.moveTo(3.5, 7.3);
        p.lineTo(12.0, 12.0);
        p.moveTo(12.0, 12.0);
        p.lineTo(20.5, 7.3);
        p.moveTo(12.0, 12.0);
        p.lineTo(12.0, 21.4);
    };

    public static final Icon USER = p -> {
        // Passing false to append keeps each appended shape as its own subpath, so the pen does
        // not draw a connecting line from the previous point; every icon below relies on this.
        p.append(new Ellipse2D.Double(8.2, 3.4, 7.6, 7.6), false);
        p.moveTo(4.2, 20.6);
        p.curveTo(4.2, 16.3, 7.7, 13.6, 12.0, 13.6);
        p.curveTo(16.3, 13.6, 19.8, 16.3, 19.8, 20.6);
    };

    public static final Icon GEAR = p -> {
        // Two horizontal lines, each paired with a circle that sits on it: one circle is on the
        // right of the upper line, the other on the left of the lower line.
        p.moveTo(3.8, 8.4);
        p.lineTo(19.6, 8.4);
        p.moveTo(3.8, 15.6);
        p.lineTo(19.6, 15.6);
        p.append(new Ellipse2D.Double(12.4, 4.8, 7.2, 7.2), false);
        p.append(new Ellipse2D.Double(4.4, 12.0, 7.2, 7.2), false);
    };

    public static final Icon TERMINAL = p -> {
        // The outer frame is four straight sides joined by cubic corner curves and closed; the
        // prompt and underline after it are open strokes.
        p.moveTo(4.6, 3.6);
        p.lineTo(19.4, 3.6);
        p.curveTo(20.4, 3.6, 20.9, 4.2, 20.9, 5.1);
        p.lineTo(20.9, 18.9);
        p.curveTo(20.9, 19.8, 20.4, 20.4, 19.4, 20.4);
        p.lineTo(4.6, 20.4);
        p.curveTo(3.6, 20.4, 3.1, 19.8, 3.1, 18.9);
        p.lineTo(3.1, 5.1);
        p.curveTo(3.1, 4.2, 3.6, 3.6, 4.6, 3.6);
        p.closePath();
        // An open chevron followed by a separate short underline.
        p.moveTo(7.2, 9.4);
        p.lineTo(10.4, 12.2);
        p.lineTo(7.2, 15.0);
        p.moveTo(12.6, 15.4);
        p.lineTo(17.0, 15.4);
    };

    public static final Icon FOLDER = p -> {
        p.moveTo(3.2, 6.6);
        p.curveTo(3.2, 5.7, 3.8, 5.1, 4.7, 5.1);
        p.lineTo(9.3, 5.1);
        p.lineTo(11.4, 7.7);
        p.lineTo(19.3, 7.7);
        p.curveTo(20.2, 7.7, 20.8, 8.3, 20.8, 9.2);
        p.lineTo(20.8, 17.4);
        p.curveTo(20.8, 18.3, 20.2, 18.9, 19.3, 18.9);
        p.lineTo(4.7, 18.9);
        p.curveTo(3.8, 18.9, 3.2, 18.3, 3.2, 17.4);
        p.closePath();
    };

    public static final Icon REFRESH = p -> {
        // Arc2D angles run counter-clockwise from three o'clock, so this arc starts at 60° and
        // runs 250° to 310°, which leaves a 110° gap on the right side of the circle.
        p.append(new Arc2D.Double(4.4, 4.4, 15.2, 15.2, 60, 250, Arc2D.OPEN), false);
        // The arrowhead is a separate open polyline drawn near the arc's start point, which is
        // about (15.8, 5.4).
        p.moveTo(19.4, 4.6);
        p.lineTo(19.9, 10.2);
        p.lineTo(14.4, 9.3);
    };

    public static final Icon CHECK = p -> {
        // A single open polyline with two segments; it has no closePath, so it is meant for draw
        // rather than fill.
        p.moveTo(5.4, 12.6);
        p.lineTo(10.0, 17.2);
        p.lineTo(18.6, 7.2);
    };

    public static final Icon CROSS = p -> {
        // Two diagonals are drawn as separate subpaths; without the second moveTo, the pen would
        // join the end of the first line to the start of the second.
        p.moveTo(6.4, 6.4);
        p.lineTo(17.6, 17.6);
        p.moveTo(17.6, 6.4);
        p.lineTo(6.4, 17.6);
    };

    public static final Icon MINUS = p -> {
        p.moveTo(5.6, 12.0);
        p.lineTo(18.4, 12.0);
    };

    public static final Icon PLUS = p -> {
        p.moveTo(12.0, 5.6);
        p.lineTo(12.0, 18.4);
        p.moveTo(5.6, 12.0);
        p.lineTo(18.4, 12.0);
    };

    public static final Icon CHEVRON = p -> {
        p.moveTo(9.4, 5.6);
        p.lineTo(15.8, 12.0);
        p.lineTo(9.4, 18.4);
    };

    public static final Icon SEARCH = p -> {
        p.append(new Ellipse2D.Double(4.2, 4.2, 12.2, 12.2), false);
        p.moveTo(15.6, 15.6);
        p.lineTo(20.2, 20.2);
    };

    public static final Icon WARNING = p -> {
        p.moveTo(12.0, 3.6);
        p.lineTo(21.4, 19.6);
        p.lineTo(2.6, 19.6);
        p.closePath();
        // The segment from 16.6 to 16.9 is only 0.3 units long, and the round caps in draw turn it
        // into a dot below the bar.
        p.moveTo(12.0, 9.6);
        p.lineTo(12.0, 14.0);
        p.moveTo(12.0, 16.6);
        p.lineTo(12.0, 16.9);
    };

    public static final Icon DOWNLOAD = p -> {
        p.moveTo(12.0, 3.8);
        p.lineTo(12.0, 14.8);
        p.moveTo(7.6, 10.6);
        p.lineTo(12.0, 15.0);
        p.lineTo(16.4, 10.6);
        p.moveTo(4.4, 19.6);
        p.lineTo(19.6, 19.6);
    };

    public static final Icon PENCIL = p -> {
        p.moveTo(4.4, 19.6);
        // A closed pencil body runs from the bottom-left corner up to the top-right; the separate
        // stroke after it marks a line across the body near the tip.
        p.lineTo(4.4, 15.6);
        p.lineTo(15.8, 4.2);
        p.lineTo(19.8, 8.2);
        p.lineTo(8.4, 19.6);
        p.closePath();
        p.moveTo(13.4, 6.6);
        p.lineTo(17.4, 10.6);
    };

    public static final Icon TRASH = p -> {
        // The lid line, handle, bin sides and two inner ribs are all separate open subpaths, so
        // nothing is closed here.
        p.moveTo(4.6, 6.8);
        p.lineTo(19.4, 6.8);
        p.moveTo(9.4, 6.8);
        p.lineTo(9.4, 4.6);
        p.lineTo(14.6, 4.6);
        p.lineTo(14.6, 6.8);
        p.moveTo(6.6, 6.8);
        p.lineTo(7.6, 19.4);
        p.lineTo(16.4, 19.4);
        p.lineTo(17.4, 6.8);
        p.moveTo(10.4, 10.2);
        p.lineTo(10.4, 16.0);
        p.moveTo(13.6, 10.2);
        p.lineTo(13.6, 16.0);
    };

    public static final Icon LINK = p -> {
        // An arrow leaving the top-right corner, plus an open box drawn in three sides; the box
        // stops at (16.2, 13.6) and (10.4, 7.8), which leaves a gap where the arrow passes.
        p.moveTo(13.4, 5.6);
        p.lineTo(18.4, 5.6);
        p.lineTo(18.4, 10.6);
        p.moveTo(18.4, 5.6);
        p.lineTo(11.2, 12.8);
        p.moveTo(16.2, 13.6);
        p.lineTo(16.2, 18.4);
        p.lineTo(5.6, 18.4);
        p.lineTo(5.6, 7.8);
        p.lineTo(10.4, 7.8);
    };

    public static final Icon SHIELD = p -> {
        p.moveTo(12.0, 3.4);
        p.lineTo(19.6, 6.4);
        p.lineTo(19.6, 12.0);
        p.curveTo(19.6, 16.6, 16.4, 19.4, 12.0, 20.8);
        p.curveTo(7.6, 19.4, 4.4, 16.6, 4.4, 12.0);
        p.lineTo(4.4, 6.4);
        p.closePath();
    };

    /**
     * Draw.round builds the rounded square, and append adds it as a closed subpath without joining
     * it to anything else.
     */
    public static final Icon STOP = p -> p.append(Draw.round(6.6, 6.6, 10.8, 10.8, 2.2), false);

    public static final Icon COPY = p -> {
        // The front square is appended whole; the back sheet is drawn only where it shows, from
        // the square's lower-right edge around to its left edge.
        p.append(Draw.round(8.4, 3.6, 12.0, 12.0, 2.4), false);
        p.moveTo(15.6, 15.6);
        p.lineTo(15.6, 18.9);
        p.curveTo(15.6, 19.8, 15.0, 20.4, 14.1, 20.4);
        p.lineTo(5.1, 20.4);
        p.curveTo(4.2, 20.4, 3.6, 19.8, 3.6, 18.9);
        p.lineTo(3.6, 9.9);
        p.curveTo(3.6, 9.0, 4.2, 8.4, 5.1, 8.4);
        p.lineTo(8.4, 8.4);
    };

    public static final Icon CLOCK = p -> {
        // The hands start at the centre (12, 12): one goes straight up, and the other goes down
        // and to the right.
        p.append(new Ellipse2D.Double(3.6, 3.6, 16.8, 16.8), false);
        p.moveTo(12.0, 7.2);
        p.lineTo(12.0, 12.0);
        p.lineTo(15.4, 13.9);
    };

    public static final Icon COMPASS = p -> {
        p.append(new Ellipse2D.Double(3.6, 3.6, 16.8, 16.8), false);
        // A closed four-point needle that is point-symmetric about (12, 12), inside the same
        // 16.8-unit circle used by CLOCK.
        p.moveTo(15.2, 8.8);
        p.lineTo(13.4, 13.4);
        p.lineTo(8.8, 15.2);
        p.lineTo(10.6, 10.6);
        p.closePath();
    };

    public static final Icon CAR = p -> {
        // silhouette
        p.moveTo(3.5, 15.5);
        // The body outline ends at (18.9, 15.5) without closing; the bottom edge is then drawn in
        // pieces that stop short of each wheel.
        p.lineTo(3.5, 12.6);
        p.quadTo(3.5, 11.2, 5.0, 11.0);
        p.lineTo(7.6, 10.6);
        p.lineTo(9.6, 7.6);
        p.quadTo(10.1, 7.0, 10.9, 7.0);
        p.lineTo(15.2, 7.0);
        p.quadTo(16.0, 7.0, 16.5, 7.7);
        p.lineTo(18.2, 10.4);
        p.lineTo(19.4, 10.8);
        p.quadTo(20.5, 11.2, 20.5, 12.4);
        p.lineTo(20.5, 15.5);
        p.lineTo(18.9, 15.5);
        // underside line
        p.moveTo(14.5, 15.5);
        p.lineTo(9.5, 15.5);
        // The gaps from 5.1 to 9.5 and from 14.5 to 18.9 leave space for the wheels, whose circles
        // start at x = 5.4 and x = 14.8.
        p.moveTo(5.1, 15.5);
        p.lineTo(3.5, 15.5);
        // wheels
        p.append(new Ellipse2D.Double(5.4, 13.6, 3.8, 3.8), false);
        p.append(new Ellipse2D.Double(14.8, 13.6, 3.8, 3.8), false);
    };

    public static final Icon SPARKLE = p -> {
        // Two eight-point stars, each made of alternating tip and notch points: the large one is
        // centred on (10, 10) with tips 6.5 units out, and the small one is centred on (17.5,
        // 17.5) with tips 3 units out.
        p.moveTo(10.0, 3.5);
        p.lineTo(11.6, 8.4);
        p.lineTo(16.5, 10.0);
        p.lineTo(11.6, 11.6);
        p.lineTo(10.0, 16.5);
        p.lineTo(8.4, 11.6);
        p.lineTo(3.5, 10.0);
        p.lineTo(8.4, 8.4);
        p.closePath();
        p.moveTo(17.5, 14.5);
        p.lineTo(18.3, 16.7);
        p.lineTo(20.5, 17.5);
        p.lineTo(18.3, 18.3);
        p.lineTo(17.5, 20.5);
        p.lineTo(16.7, 18.3);
        p.lineTo(14.5, 17.5);
        p.lineTo(16.7, 16.7);
        p.closePath();
    };

    /** Processor / CPU. */
    public static final Icon CHIP = p -> {
        // The outer body spans 6.5 to 17.5 on both axes; the pins below start exactly at those
        // edges.
        p.append(new RoundRectangle2D.Double(6.5, 6.5, 11.0, 11.0, 3.0, 3.0), false);
        p.append(new RoundRectangle2D.Double(9.8, 9.8, 4.4, 4.4, 1.0, 1.0), false);
        // Each value is used both as an x for the top and bottom pins and as a y for the left and
        // right pins, so the loop draws 12 pins, three per side, each 2.7 units long.
        double[] pins = {9.5, 12.0, 14.5};
        for (double x : pins) {
            p.moveTo(x, 6.5);
            p.lineTo(x, 3.8);
            p.moveTo(x, 17.5);
            p.lineTo(x, 20.2);
            p.moveTo(6.5, x);
            p.lineTo(3.8, x);
            p.moveTo(17.5, x);
            p.lineTo(20.2, x);
        }
    };

    /** Globe. */
    public static final Icon GLOBE = p -> {
        // An outer circle of diameter 16, a narrower ellipse of the same height centred on x = 12,
        // and one horizontal line across the middle.
        p.append(new Ellipse2D.Double(4.0, 4.0, 16.0, 16.0), false);
        p.append(new Ellipse2D.Double(8.4, 4.0, 7.2, 16.0), false);
        p.moveTo(4.4, 12.0);
        p.lineTo(19.6, 12.0);
    };

    /** A window frame with a titlebar. */
    public static final Icon WINDOW = p -> {
        // The rounded frame and the titlebar divider share the same left and right x values, 3.8
        // and 20.2, so the divider meets the frame's sides.
        p.append(new RoundRectangle2D.Double(3.8, 5.2, 16.4, 13.6, 3.0, 3.0), false);
        p.moveTo(3.8, 9.2);
        p.lineTo(20.2, 9.2);
    };

    /** Corner brackets — expand. */
    public static final Icon EXPAND = p -> {
        // Four L-shaped corner brackets, each drawn as its own open subpath, with 5-unit arms
        // inside a 4.5..19.5 box.
        p.moveTo(4.5, 9.5);
        p.lineTo(4.5, 4.5);
        p.lineTo(9.5, 4.5);
        p.moveTo(14.5, 4.5);
        p.lineTo(19.5, 4.5);
        p.lineTo(19.5, 9.5);
        p.moveTo(19.5, 14.5);
        p.lineTo(19.5, 19.5);
        p.lineTo(14.5, 19.5);
        p.moveTo(9.5, 19.5);
        p.lineTo(4.5, 19.5);
        p.lineTo(4.5, 14.5);
    };

    /** Eye with slash. */
    public static final Icon EYE_OFF = p -> {
        // Four cubic curves run from the left point through the top, right point and bottom back
        // to (3.5, 12), which forms a closed almond shape without closePath.
        p.moveTo(3.5, 12.0);
        p.curveTo(6.2, 7.6, 9.0, 6.0, 12.0, 6.0);
        p.curveTo(15.0, 6.0, 17.8, 7.6, 20.5, 12.0);
        p.curveTo(17.8, 16.4, 15.0, 18.0, 12.0, 18.0);
        p.curveTo(9.0, 18.0, 6.2, 16.4, 3.5, 12.0);
        p.append(new Ellipse2D.Double(9.4, 9.4, 5.2, 5.2), false);
        // The slash runs from bottom-left to top-right and crosses both the eye outline and the
        // pupil.
        p.moveTo(5.0, 19.0);
        p.lineTo(19.0, 5.0);
    };

    /** Power button. */
    public static final Icon POWER = p -> {
        p.moveTo(12.0, 3.8);
        p.lineTo(12.0, 11.6);
        // The arc is centred on (12, 12.8) and runs from 125° to 415° (55°), which leaves a 70°
        // gap centred on the top; the vertical stroke sits in that gap.
        p.append(new Arc2D.Double(4.6, 5.4, 14.8, 14.8, 125, 290, Arc2D.OPEN), false);
    };

    /** Code brackets. */
    public static final Icon CODE = p -> {
        // Two angle brackets opening outward, plus a slanted stroke between them.
        p.moveTo(8.6, 7.0);
        p.lineTo(3.8, 12.0);
        p.lineTo(8.6, 17.0);
        p.moveTo(15.4, 7.0);
        p.lineTo(20.2, 12.0);
        p.lineTo(15.4, 17.0);
        p.moveTo(13.4, 5.6);
        p.lineTo(10.6, 18.4);
    };

    public static final Icon HOUSE = p -> {
        // The roof line is open; the walls start at y = 9.4, below the roof, and end in rounded
        // bottom corners, and the door is a third open subpath.
        p.moveTo(3.4, 11.4);
        p.lineTo(12.0, 4.0);
        p.lineTo(20.6, 11.4);
        p.moveTo(5.8, 9.4);
        p.lineTo(5.8, 18.6);
        p.curveTo(5.8, 19.3, 6.2, 19.7, 6.9, 19.7);
        p.lineTo(17.1, 19.7);
        p.curveTo(17.8, 19.7, 18.2, 19.3, 18.2, 18.6);
        p.lineTo(18.2, 9.4);
        p.moveTo(10.0, 19.7);
        p.lineTo(10.0, 14.6);
        p.lineTo(14.0, 14.6);
        p.lineTo(14.0, 19.7);
    };

    /** Three horizontal dots. */
    public static final Icon ELLIPSIS = p -> {
        // Three circles of diameter 4, placed 6 units apart and centred on x = 6, 12 and 18 at y =
        // 12.
        p.append(new Ellipse2D.Double(4.0, 10.0, 4.0, 4.0), false);
        p.append(new Ellipse2D.Double(10.0, 10.0, 4.0, 4.0), false);
        p.append(new Ellipse2D.Double(16.0, 10.0, 4.0, 4.0), false);
    };

    /** Chevron pointing down. */
    public static final Icon CHEVRON_DOWN = p -> {
        p.moveTo(6.4, 9.4);
        p.lineTo(12.0, 15.0);
        p.lineTo(17.6, 9.4);
    };

    /** Chevrons pointing up and down. */
    public static final Icon CHEVRON_UPDOWN = p -> {
        p.moveTo(8.2, 9.4);
        p.lineTo(12.0, 5.6);
        p.lineTo(15.8, 9.4);
        p.moveTo(8.2, 14.6);
        p.lineTo(12.0, 18.4);
        p.lineTo(15.8, 14.6);
    };

    /** Exclamation mark. */
    public static final Icon EXCLAIM = p -> {
        // The bar runs from 6.2 to 13.4; the 0.2-unit segment below it becomes a dot under round
        // caps.
        p.moveTo(12.0, 6.2);
        p.lineTo(12.0, 13.4);
        p.moveTo(12.0, 17.6);
        p.lineTo(12.0, 17.8);
    };

    /** Letter “i” — information. */
    public static final Icon INFO = p -> {
        // Here the dot is on top and the longer bar is below it, the reverse of EXCLAIM.
        p.moveTo(12.0, 6.4);
        p.lineTo(12.0, 6.6);
        p.moveTo(12.0, 10.6);
        p.lineTo(12.0, 17.6);
    };

    /** Target. */
    public static final Icon TARGET = p -> {
        p.append(new Ellipse2D.Double(4.2, 4.2, 15.6, 15.6), false);
        p.append(new Ellipse2D.Double(9.2, 9.2, 5.6, 5.6), false);
        // The four tick marks extend from 1.8 to 5.2 and from 18.8 to 22.2, so each one crosses
        // the outer circle, whose edge is at 4.2 and 19.8.
        p.moveTo(12.0, 1.8);
        p.lineTo(12.0, 5.2);
        p.moveTo(12.0, 18.8);
        p.lineTo(12.0, 22.2);
        p.moveTo(1.8, 12.0);
        p.lineTo(5.2, 12.0);
        p.moveTo(18.8, 12.0);
        p.lineTo(22.2, 12.0);
    };

    // ---------------------------------------------------------- filled glyphs

    /** Filled home. */
    public static final Icon HOUSE_FILL = p -> {
        // The house silhouette is built in its own path so it can be turned into an Area and have
        // the door subtracted before anything is added to p.
        Path2D.Double house = new Path2D.Double();
        house.moveTo(12.0, 2.9);
        house.lineTo(21.2, 10.6);
        house.curveTo(21.6, 11.0, 21.3, 11.6, 20.8, 11.6);
        house.lineTo(19.2, 11.6);
        house.lineTo(19.2, 19.0);
        house.curveTo(19.2, 20.0, 18.6, 20.6, 17.6, 20.6);
        house.lineTo(6.4, 20.6);
        house.curveTo(5.4, 20.6, 4.8, 20.0, 4.8, 19.0);
        house.lineTo(4.8, 11.6);
        house.lineTo(3.2, 11.6);
        house.curveTo(2.7, 11.6, 2.4, 11.0, 2.8, 10.6);
        house.closePath();
        // The door rectangle reaches down to 21.2, below the body's bottom at 20.6, so the
        // subtraction opens a notch in the bottom edge instead of leaving a closed hole.
        Area body = new Area(house);
        // Cut a door out of the body.
        body.subtract(new Area(
                new RoundRectangle2D.Double(9.9, 14.2, 4.2, 7.0, 1.4, 1.4)));
        // The Area's outline, with the cut-out, is appended unconnected; the glyph is meant for
        // fill, because draw would only outline it.
        p.append(body, false);
    };

    /** Filled cube. */
    public static final Icon CUBE_FILL = p -> {
        // The cube has three separate closed faces. The side faces end at x = 11.3 and start at
        // 12.7, and the top face ends at y = 11.5 while the sides start at 12.6, so filling leaves
        // thin gaps that separate the faces.
        p.moveTo(12.0, 2.6);
        p.lineTo(20.2, 7.1);
        p.lineTo(12.0, 11.5);
        p.lineTo(3.8, 7.1);
        p.closePath();
        p.moveTo(3.2, 8.2);
        p.lineTo(11.3, 12.6);
        p.lineTo(11.3, 21.6);
        p.lineTo(4.2, 17.6);
        p.curveTo(3.6, 17.3, 3.2, 16.7, 3.2, 16.0);
        p.closePath();
        p.moveTo(20.8, 8.2);
        p.lineTo(12.7, 12.6);
        p.lineTo(12.7, 21.6);
        p.lineTo(19.8, 17.6);
        p.curveTo(20.4, 17.3, 20.8, 16.7, 20.8, 16.0);
        p.closePath();
    };

    /** Filled person. */
    public static final Icon PERSON_FILL = p -> {
        p.append(new Ellipse2D.Double(7.6, 2.8, 8.8, 8.8), false);
        // The torso is closed, with rounded bottom corners, so it fills solid under the head
        // circle.
        p.moveTo(3.6, 19.4);
        p.curveTo(3.6, 15.6, 7.4, 13.2, 12.0, 13.2);
        p.curveTo(16.6, 13.2, 20.4, 15.6, 20.4, 19.4);
        p.curveTo(20.4, 20.3, 19.8, 20.8, 18.9, 20.8);
        p.lineTo(5.1, 20.8);
        p.curveTo(4.2, 20.8, 3.6, 20.3, 3.6, 19.4);
        p.closePath();
    };

    /** Filled gear. */
    public static final Icon GEAR_FILL = p -> {
        // The teeth outline is built as one separate closed path, so the centre hole can be
        // subtracted with Area before it is appended.
        Path2D.Double gear = new Path2D.Double();
        int teeth = 8;
        double outer = 10.2;
        double inner = 7.6;
        // With 8 teeth, each tooth takes π/4 radians (45°).
        double arm = (Math.PI * 2) / teeth;
        for (int i = 0; i < teeth; i++) {
            // Subtracting π/2 puts tooth 0 straight up in screen coordinates, where y grows
            // downward.
            double mid = i * arm - Math.PI / 2;
            double[][] tooth = {
                    {inner, mid - arm * 0.31},
                    {outer, mid - arm * 0.17},
                    {outer, mid + arm * 0.17},
                    {inner, mid + arm * 0.31}
            };
            // Each tooth has four points: it rises from radius 7.6 at ±0.31·arm (about ±14°) to
            // radius 10.2 at ±0.17·arm (about ±7.7°). For i = 0, k = 1, the angle is about −97.7°,
            // which gives x ≈ 12 − 1.36 = 10.64 and y ≈ 12 − 10.11 = 1.89.
            for (int k = 0; k < tooth.length; k++) {
                double x = 12.0 + Math.cos(tooth[k][1]) * tooth[k][0];
                double y = 12.0 + Math.sin(tooth[k][1]) * tooth[k][0];
                // Only the very first point starts the subpath. Every later point, including the
                // jump from one tooth's last inner point to the next tooth's first, is a lineTo,
                // so the spaces between teeth become straight chords at the inner radius.
                if (i == 0 && k == 0) {
                    gear.moveTo(x, y);
                } else {
                    gear.lineTo(x, y);
                }
            }
        }
        gear.closePath();
        Area body = new Area(gear);
        // A hole of diameter 6.8 centred on (12, 12) is cut out, which leaves a ring of solid
        // material inside the teeth.
        body.subtract(new Area(new Ellipse2D.Double(8.6, 8.6, 6.8, 6.8)));
        p.append(body, false);
    };

    /** Filled terminal. */
    public static final Icon TERMINAL_FILL = p -> {
        Area screen = new Area(
                new RoundRectangle2D.Double(2.6, 3.6, 18.8, 16.8, 4.4, 4.4));
        // The prompt is an open path that has no area of its own, so it is widened with
        // BasicStroke into an outline before it is subtracted.
        Path2D.Double prompt = new Path2D.Double();
        prompt.moveTo(7.0, 9.2);
        prompt.lineTo(10.2, 12.0);
        prompt.lineTo(7.0, 14.8);
        prompt.moveTo(12.4, 15.2);
        prompt.lineTo(16.8, 15.2);
        // Cut the stroked prompt out of the screen.
        Shape stroked = new BasicStroke(1.9f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND).createStrokedShape(prompt);
        // After the subtraction, a fill of this glyph shows the prompt as a see-through gap in the
        // solid screen shape.
        screen.subtract(new Area(stroked));
        p.append(screen, false);
    };

    // ----------------------------------------------------------- logo mark

    /**
     * Draw the logo bitmap as-is, scaled and cached per pixel size. Falls back
     * to {@link #logo} when the bitmap cannot be loaded.
     */
    public static void logoWhite(Graphics2D g, double cx, double cy, double size, double alpha) {
        BufferedImage image = bitmap();
        // With no bitmap, logo also gets null from tinted, so this path always ends in the stroked
        // vector mark.
        if (image == null) {
            // The asset failed to load: fall back to the signature gradient so
            // the logo still appears rather than vanishing.
            logo(g, cx, cy, size, alpha);
            return;
        }
        // The bitmap is drawn at about 2.05 times the requested size. For example, size 20 gives a
        // 41-pixel image centred on (cx, cy).
        int px = (int) Math.round(size * 2.05);
        // Each distinct pixel size is rendered once and reused; get and put are separate calls, so
        // two threads asking for a new size at the same time may each render it before one entry
        // replaces the other.
        BufferedImage scaled = WHITE_SCALED.get(px);
        if (scaled == null) {
            scaled = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gi = scaled.createGraphics();
            Draw.hints(gi);
            gi.drawImage(image, 0, 0, px, px, null);
            gi.dispose();
            WHITE_SCALED.put(px, scaled);
        }
        Graphics2D out = (Graphics2D) g.create();
        // Alpha values of 0.995 or more keep the default composite and draw fully opaque.
        if (alpha < 0.995) {
            out.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Anim.clamp(alpha)));
        }
        // The cached image is drawn without any scaling, with its top-left corner rounded to whole
        // pixels so that it centres on (cx, cy).
        out.drawImage(scaled, (int) Math.round(cx - px / 2.0), (int) Math.round(cy - px / 2.0), null);
        out.dispose();
    }

    /**
     * This cache is keyed by pixel width and holds scaled copies of the untinted bitmap; it is
     * kept separate from SCALED, which holds tinted copies.
     */
    private static final Map<Integer, BufferedImage> WHITE_SCALED = new ConcurrentHashMap<>();

    public static void logo(Graphics2D g, double cx, double cy, double size, double alpha) {
        // tinted returns null only when the bitmap could not be loaded, which is the condition
        // that selects the vector fallback below.
        BufferedImage image = tinted();
        if (image != null) {
            // This is the same sizing and caching as logoWhite, but it uses the gradient-tinted
            // source image and the SCALED map.
            int px = (int) Math.round(size * 2.05);
            BufferedImage scaled = SCALED.get(px);
            if (scaled == null) {
                scaled = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gi = scaled.createGraphics();
                Draw.hints(gi);
                gi.drawImage(image, 0, 0, px, px, null);
                gi.dispose();
                SCALED.put(px, scaled);
            }
            Graphics2D out = (Graphics2D) g.create();
            if (alpha < 0.995) {
                out.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, (float) Anim.clamp(alpha)));
            }
            out.drawImage(scaled, (int) Math.round(cx - px / 2.0), (int) Math.round(cy - px / 2.0), null);
            out.dispose();
            return;
        }
        // Stroked-vector fallback.
        Graphics2D g2 = (Graphics2D) g.create();
        Draw.hints(g2);
        // The fallback uses the same 24-unit mapping as draw, so the mark covers about the same
        // area that size describes.
        double scale = size / 24.0;
        g2.translate(cx - size / 2.0, cy - size / 2.0);
        g2.scale(scale, scale);
        // An open zigzag with two peaks at y = 5.2 and a middle dip at y = 13.4, drawn as one
        // thick polyline with round joins.
        Path2D.Double n = new Path2D.Double();
        n.moveTo(4.4, 19.2);
        n.lineTo(8.4, 5.2);
        n.lineTo(12.0, 13.4);
        n.lineTo(15.6, 5.2);
        n.lineTo(19.6, 19.2);
        g2.setPaint(new GradientPaint(4f, 4f, Theme.alpha(LOGO_TOP, alpha),
                4f, 20f, Theme.alpha(LOGO_BOTTOM, alpha)));
        // The gradient runs vertically from y = 4 to y = 20 in design units; both end colours
        // carry the requested alpha, so no composite is needed here.
        g2.setStroke(new BasicStroke(3.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(n);
        g2.dispose();
    }

    private static final Map<Integer, BufferedImage> SCALED = new ConcurrentHashMap<>();
    /**
     * The decoded logo image, shared by logo and logoWhite; it is null if loading failed.
     */
    private static BufferedImage bitmap;
    /**
     * This is set before the load is attempted, so a missing resource or a read failure is tried
     * only once, and every later call gets the same null.
     */
    private static boolean bitmapTried;

    /**
     * It is synchronized so that only one thread reads the resource, and every caller sees the
     * finished result.
     */
    private static synchronized BufferedImage bitmap() {
        if (!bitmapTried) {
            bitmapTried = true;
            try (InputStream in = Icons.class.getResourceAsStream("/icon/logo.png")) {
                if (in != null) {
                    // ImageIO.read returns null when no reader recognises the data, and that case
                    // also leaves bitmap null.
                    bitmap = ImageIO.read(in);
                }
            } catch (Exception ignored) {
            }
        }
        return bitmap;
    }

    // Logo gradient: #4FAEFF -> #0066FF.
    public static final Color LOGO_TOP = new Color(0x4F, 0xAE, 0xFF);
    public static final Color LOGO_BOTTOM = new Color(0x00, 0x66, 0xFF);
    /**
     * The gradient-recoloured copy of the bitmap, built at most once after a successful load.
     */
    private static BufferedImage tinted;

    /** Recolour the opaque-glyph bitmap to the logo gradient, cached. */
    private static synchronized BufferedImage tinted() {
        // The cache is only filled on success, so while the bitmap is missing, each call goes
        // through bitmap() again, which returns its stored null without retrying the read.
        if (tinted != null) {
            return tinted;
        }
        BufferedImage src = bitmap();
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gi = out.createGraphics();
        // The whole canvas is first painted with a top-to-bottom gradient over the bitmap's full
        // height.
        gi.setPaint(new GradientPaint(0, 0, LOGO_TOP, 0, h, LOGO_BOTTOM));
        gi.fillRect(0, 0, w, h);
        // DstIn keeps the gradient colour and multiplies its alpha by the bitmap's alpha, so the
        // result has the logo's shape and transparency but only the gradient colours.
        gi.setComposite(AlphaComposite.DstIn);
        gi.drawImage(src, 0, 0, null);
        gi.dispose();
        tinted = out;
        return out;
    }

    /** Draw a gradient avatar circle with the name's initial. */
    public static void avatar(Graphics2D g, String name, double cx, double cy, double size, double alpha) {
        // A null or all-whitespace name shows "?"; otherwise the first character is upper-cased
        // with the root locale, so the result does not depend on the machine's language settings.
        String initial = name == null || name.isBlank() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        // A null name hashes as the empty string, whose hash is 0, so both colour fractions below
        // become 0.
        int hash = Math.abs((name == null ? "" : name).hashCode());
        // The two fractions come from different parts of the hash. For hash 12345, the first is 45
        // / 100 = 0.45, and the second is (12345 / 7 = 1763) % 100 = 63, giving 0.63.
        Color a = Theme.mix(Theme.CYAN, Theme.VIOLET, (hash % 100) / 100.0);
        Color b = Theme.mix(Theme.BLUE, Theme.VIOLET, (hash / 7 % 100) / 100.0);

        // Only the disc is drawn on the copy; the letter is drawn afterwards on the caller's g,
        // once the copy is disposed.
        Graphics2D g2 = (Graphics2D) g.create();
        Draw.hints(g2);
        g2.setPaint(new GradientPaint((float) (cx - size / 2), (float) (cy - size / 2), Theme.alpha(a, alpha),
                (float) (cx + size / 2), (float) (cy + size / 2), Theme.alpha(b, alpha)));
        g2.fill(Draw.circle(cx, cy, size / 2.0));
        g2.dispose();

        // The letter is 0.46 times the disc diameter, and its white is slightly lighter than the
        // disc, at 0.95 times alpha.
        Draw.textCentre(g, initial, Fonts.title((float) (size * 0.46)), Theme.alpha(Color.WHITE, alpha * 0.95), cx, cy);
    }
}
