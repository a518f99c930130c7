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
    /**
     * In left, select, right order, matching the key codes Browser.pointerPressed maps them to;
     * compared by identity.
     */
    static final Command[] commands = { new Command("Left", Command.SCREEN, 1), new Command("Select", Command.OK, 1),
            new Command("Right", Command.BACK, 1) };

    /** Set by an error until its alert is up, so that a video's canvas is not shown over it. */
    private static boolean errorQueued;

    /**
     * Shows the text in an alert, then the Browser. The alert waits behind the screen changes
     * already asked for, as the platform may apply those later, and none of them then hides it.
     */
    static synchronized void showError(String text) {
        final Alert alert = new Alert(null, text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // Set under the lock before the alert is queued, so showVideo sees it at once.
        errorQueued = true;
        Dv_hack.d.callSerially(new Runnable() {
            public void run() {
                synchronized (MediaState.class) {
                    // The alert stays until dismissed, and then the Browser is shown.
                    Dv_hack.d.setCurrent(alert, Browser.instance);
                    errorQueued = false;
                }
            }
        });
    }

    /** Shows a video's own canvas, unless it has already ended or its error alert is up or on its way. */
    static synchronized void showVideo(MediaCanvas player) {
        // Only replaces the Browser, so another screen that is current is never covered by the
        // video.
        if (player.isPlaying && !errorQueued && Dv_hack.d.getCurrent() == Browser.instance) {
            Util.show(player);
        }
    }

    /** Whether the program is on the display, not hidden behind another application. */
    static boolean isForeground() {
        Displayable current = Dv_hack.d.getCurrent();
        // A null current screen counts as not in front.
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
