/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl interface, which no served package holds and
 * the emulator lacks. It carries only the members this program calls, so the code compiles and
 * runs; the emulator has no video player, so nothing on this host ever returns one. It goes on
 * the emulator's class path (target/MediaCanvas-stubs.jar), never into the MIDlet jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Lacks MMAPI's getSnapshot, setDisplayFullScreen and source size getters.
 */
public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean visible);
}
