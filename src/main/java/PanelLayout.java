import com.chen.font.Graphic;

/**
 * Where the Browser draws a panel, and the query that the panel's result is written to.
 */
final class PanelLayout {
    int x;
    int y;
    int width;
    Target target;

    static final class Target {
        String query;
    }

    static int charWidth(char c, boolean bold) {
        // Measures with font 0, the font Util draws panel text in.
        return Graphic.charWidth(Util.font(0, bold), c);
    }
}
