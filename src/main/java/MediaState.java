import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import teldetec.microedition.lcdui.Dv_hack;

/**
 * The Browser's screen size and the state of the playback panel shown on it.
 */
final class MediaState {
    static int screenWidth;
    static int screenHeight;
    static boolean mediaActive;
    static boolean compatMode;

    /** The soft keys as tapped: Browser.commandAt answers with one of these. */
    static final int leftSoftIndex = 0;
    static final int selectIndex = 1;
    static final int rightSoftIndex = 2;
    static final Command[] commands = { new Command("Left", Command.SCREEN, 1), new Command("Select", Command.OK, 1),
            new Command("Right", Command.BACK, 1) };

    /** Shows the text in an alert, then the Browser. */
    static void showError(String text) {
        Alert alert = new Alert(null, text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Dv_hack.d.setCurrent(alert, Browser.instance);
    }

    /** Whether the program is on the display, not hidden behind another application. */
    static boolean isForeground() {
        Displayable current = Dv_hack.d.getCurrent();
        return current != null && current.isShown();
    }

    static void requestRepaint() {
        Browser.instance.repaint();
    }

    /** The Browser draws unrotated, so pointer positions are screen positions. */
    static int toScreenX(int px, int py) {
        return px;
    }

    static int toScreenY(int px, int py) {
        return py;
    }
}
