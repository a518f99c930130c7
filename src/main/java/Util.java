import com.chen.font.Graphic;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.ToneControl;

import teldetec.microedition.lcdui.Dv_hack;

/**
 * Settings, theme, text and drawing helpers shared by every screen. All text is drawn and measured
 * through Graphic, so the bitmap font serves the whole program when it loads.
 */
final class Util {

    // Settings, read from the JAD properties of the same names at start.
    static boolean themed;
    static boolean deferFullScreen;
    static int deviceType;
    static int mediaMode;
    static boolean videoInForm;
    static boolean autoNext = true;
    static boolean stateZeroPlaying;

    /**
     * Index 0 is the medium system font and 1 the small monospace one. Bold versions are made on
     * demand in font().
     */
    static final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL) };

    /**
     * Theme colours. 0 background, 1 text, 2 selected row, 3 selected text, 15 volume bar frame,
     * 16 and 17 volume bar gradient, 39 and 40 title and soft key bar text and fill, 41 panel, 42
     * panel frame, 43 panel text, 44 panel frame when new, 47 and 48 colour picker frame and shadow, 76 and 77 viewer
     * background and text.
     */
    static final int[] colors = new int[78];

    static {
        // Pairs of colour index and RGB value. Indices not listed stay 0, black.
        int[] theme = { 0, 0xFFFFFF, 1, 0x000000, 2, 0x3366CC, 3, 0xFFFFFF, 15, 0x333333, 16, 0x66CC66, 17,
                0x006600, 39, 0xFFFFFF, 40, 0x334466, 41, 0xF0F0F0, 42, 0x666666, 43, 0x000000, 44, 0x3366CC, 47, 0x000000,
                48, 0x999999, 76, 0xEEEEEE, 77, 0x000000 };
        for (int i = 0; i < theme.length; i += 2) {
            colors[theme[i]] = theme[i + 1];
        }
    }

    private static Hashtable texts;
    private static final FileAccess access = new FileAccess();

    /** The text of an id from the /text.txt table of id=text lines. */
    static synchronized String getText(int id) {
        // Loaded once on first use. The lock keeps two threads from loading it at the same time.
        if (texts == null) {
            texts = new Hashtable();
            // A missing or unreadable table keeps whatever loaded before the error, and unknown
            // ids then give an empty string.
            try {
                InputStream in = Util.class.getResourceAsStream("/text.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    // A line ends at '\n' or at end of file, so a last line without a newline
                    // still counts. '\r' is dropped.
                    if ((c = reader.read()) == '\n' || c == -1) {
                        String s = line.toString();
                        int eq = s.indexOf('=');
                        // Lines without '=' or starting with it are skipped. An id that is not a
                        // number is stored under -1.
                        if (eq > 0) {
                            texts.put(new Integer(parseInt(s.substring(0, eq), -1)), s.substring(eq + 1));
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    static void show(Displayable d) {
        Dv_hack.d.setCurrent(d);
    }

    static void start(Runnable r) {
        new Thread(r).start();
    }

    static void freeMemory() {
        System.gc();
    }

    /** Keeps the backlight on for a while after a key. */
    static void userActivity() {
        // The argument is the duration in ms, here 30 seconds.
        Dv_hack.d.flashBacklight(30000);
    }

    static Browser fileBrowser() {
        return Browser.instance;
    }

    static FileAccess fileAccess() {
        return access;
    }

    static String concat(String a, String b) {
        return concat7(a, b, "", "", "", "", "");
    }

    static String concat3(String a, String b, String c) {
        return concat7(a, b, c, "", "", "", "");
    }

    static String concat4(String a, String b, String c, String d) {
        return concat7(a, b, c, d, "", "", "");
    }

    static String concat7(String a, String b, String c, String d, String e, String f, String g) {
        return new StringBuffer(a).append(b).append(c).append(d).append(e).append(f).append(g).toString();
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int a) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return a < 0 ? -a : a;
    }

    static int parseInt(String s, int def) {
        try {
            // Trims first. Null or non-numeric text gives def, because the exception is caught.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String lowerCase(String s) {
        return s.toLowerCase();
    }

    /** Closes a stream or connection; null and errors are ignored. */
    static void close(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            }
        } catch (Exception e) {
        }
    }

    /** Whether x, y lies in the rectangle {x, y, width, height}. */
    static boolean contains(int x, int y, int[] r) {
        return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    /** Six hex digits, RRGGBB. */
    static String toHex(int color) {
        // The added 0x1000000 forces seven digits so leading zeros survive: 0x00FF00 gives
        // "100FF00", then "00FF00". Alpha bits are masked off.
        String hex = Integer.toHexString(color & 0xFFFFFF | 0x1000000).toUpperCase();
        return hex.substring(1);
    }

    /** Black or white, whichever reads better on the colour. */
    static int contrastColor(int c) {
        // Weighted brightness on a 0 to 255 scale. 0x3366CC gives (51*299 + 102*587 + 204*114) /
        // 1000 = 98, so the text is white.
        return ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000 > 127 ? 0 : 0xFFFFFF;
    }

    /** hh.mm.ss */
    static String formatTime(long ms) {
        long s = ms / 1000;
        StringBuffer sb = new StringBuffer();
        for (long part = 3600; part > 0; part /= 60) {
            // Hours wrap at 100 to stay two digits. 3725000 ms gives 01.02.05.
            long v = s / part % (part == 3600 ? 100 : 60);
            sb.append(v < 10 ? "0" : "").append(v).append(part > 1 ? "." : "");
        }
        return sb.toString();
    }

    /** The value of the parameter name in a query of name=value pairs joined by &, or null. */
    static String getParameter(String query, String name) {
        // The leading & lets the first pair match like the rest, and stops "cn=" from matching
        // name n.
        String q = concat("&", query);
        int i = q.indexOf(concat3("&", name, "="));
        if (i < 0) {
            return null;
        }
        // Skips the &, the name and the =.
        i += name.length() + 2;
        int end = q.indexOf('&', i);
        return q.substring(i, end < 0 ? q.length() : end);
    }

    static Font font(int font, boolean bold) {
        Font f = fonts[font];
        // A bold font is fetched again on every call.
        return bold ? Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize()) : f;
    }

    static void drawString(Graphics g, int font, String s, int x, int y, int anchor, boolean bold) {
        g.setFont(font(font, bold));
        Graphic.drawString(g, s, x, y, anchor);
    }

    static int stringWidth(int font, String s, boolean bold) {
        return Graphic.stringWidth(font(font, bold), s);
    }

    static int charsWidth(int font, char[] chars, boolean bold) {
        return Graphic.charsWidth(font(font, bold), chars, 0, chars.length);
    }

    static int fontHeight(int font, boolean bold) {
        return Graphic.getHeight(font(font, bold));
    }

    /** The longest start of s that fits in width, with "..." after it when dots is set. */
    static String truncate(int font, String s, int width, boolean dots) {
        if (stringWidth(font, s, false) <= width) {
            return s;
        }
        String end = dots ? "..." : "";
        int n = s.length();
        // Drops one character at a time and measures again with the dots. The result can be the
        // dots alone.
        while (n > 0 && stringWidth(font, concat(s.substring(0, n), end), false) > width) {
            n--;
        }
        return concat(s.substring(0, n), end);
    }

    /** Splits text into lines of font 0 no wider than width, at spaces where it can and at '\n'. */
    static String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int space = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && (end == start || stringWidth(0, text.substring(start, end + 1), false) <= width)) {
                if (text.charAt(end++) == ' ') {
                    space = end;
                }
            }
            // Breaks after the last space only when width cut the line. A word with no space
            // before it is split mid-word.
            if (end < text.length() && text.charAt(end) != '\n' && space > 0) {
                end = space;
            }
            // Trimmed so the space at a break neither starts nor ends a line.
            lines.addElement(text.substring(start, end).trim());
            // A '\n' is consumed, so two newlines in a row give an empty line.
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void fillBackground(Graphics g, int color) {
        g.setColor(colors[color]);
        // Uses the stored screen size, kept current by Browser.updateDisplay and sizeChanged.
        g.fillRect(0, 0, MediaState.screenWidth, MediaState.screenHeight);
    }

    /** A filled panel with a frame, drawn in the highlight colour on its first paint. */
    static void drawFrame(Graphics g, int x, int y, int w, int h, boolean first) {
        g.setColor(colors[41]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[first ? 44 : 42]);
        // drawRect covers w + 1 by h + 1 pixels, one past the fill on the right and at the bottom.
        g.drawRect(x, y, w, h);
    }

    /** Vertical gradient from c1 at the top to c2 at the bottom. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = c1 >> shift & 0xFF;
                // Each channel is c1 + (c2 - c1) * i / (h - 1), so the last row is exactly c2. max
                // keeps h 1 from dividing by zero.
                c |= a + ((c2 >> shift & 0xFF) - a) * i / max(h - 1, 1) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** The image resized to width x height, nearest pixel; note the height comes first. */
    static Image scaleImage(Image img, int height, int width, boolean alpha) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest source pixel by integer scaling. For an image 100 wide drawn 50 wide, x
                // 10 reads source x 20.
                dst[y * width + x] = src[y * h / height * w + x * w / width];
            }
        }
        return createRgbImage(dst, width, height, alpha);
    }

    static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    static Image createRgbImage(int[] pixels, int width, int height, boolean alpha) {
        return Image.createRGBImage(pixels, width, height, alpha);
    }

    /** Decodes an uncompressed BMP at full size. */
    static Image decodeRaw(byte[] data, int len) {
        FrameDecoder decoder = new FrameDecoder();
        // Scale 0 keeps every pixel.
        decoder.decode(data, 0, len, 0, false);
        return createRgbImage(decoder.pixels, decoder.width, decoder.height, false);
    }

    /**
     * A ToneControl sequence from "note,duration,note,duration..." text, durations in ms as in the
     * note,duration tone text; at tempo 60 (240 beats a minute) one unit of the default resolution
     * 64 lasts 1000 / 64 ms.
     */
    static byte[] toneSequence(String text) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int comma; (comma = text.indexOf(',', start)) >= 0; start = comma + 1) {
            parts.addElement(text.substring(start, comma));
        }
        parts.addElement(text.substring(start));
        // A final note without a duration is dropped.
        int notes = parts.size() / 2;
        byte[] seq = new byte[4 + notes * 2];
        seq[0] = ToneControl.VERSION;
        // Sequence format version 1.
        seq[1] = 1;
        seq[2] = ToneControl.TEMPO;
        seq[3] = 60;
        for (int i = 0; i < notes; i++) {
            // A note that is not a number becomes silence instead of failing.
            seq[4 + i * 2] = (byte) parseInt((String) parts.elementAt(i * 2), ToneControl.SILENCE);
            // 150 ms gives 150 * 64 / 1000 = 9 units. A duration that is not a number counts as
            // 500 ms.
            int units = parseInt((String) parts.elementAt(i * 2 + 1), 500) * 64 / 1000;
            // Kept between 1 and 127 so the byte stays a positive duration. 2000 ms or more
            // becomes 127 units.
            seq[5 + i * 2] = (byte) (units < 1 ? 1 : units > 127 ? 127 : units);
        }
        return seq;
    }
}
