import javax.microedition.io.Connection;

/**
 * Media types by extension, and the files the viewer and the background player have open.
 */
final class FileUtil {
    /** The open image viewer, dropped when it closes. */
    static MediaCanvas viewer;
    /** Whether the background player is still live. */
    static boolean active;

    private static final String[] audio = { ".wav", ".wave", ".mp3", ".mid", ".midi", ".kar", ".amr", ".mmf", ".imy",
            ".bas", ".m4a", ".aac", ".jts", ".wma" };
    private static final String[] video = { ".3gp", ".mpg", ".mpeg", ".mp4", ".wmv" };

    static boolean isAudio(String name) {
        return endsWith(name, audio);
    }

    static boolean isVideo(String name) {
        return endsWith(name, video);
    }

    static boolean endsWith(String name, String[] extensions) {
        // Compared in lower case, so "SONG.MP3" counts as audio; extensions must be listed in
        // lower case.
        name = Util.lowerCase(name);
        for (int i = 0; i < extensions.length; i++) {
            if (name.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    /** A connection to the file that Util.fileAccess() has open. */
    static Connection openConnection(int mode) throws java.io.IOException {
        return Util.fileAccess().openConnection(Util.concat("file:///", Util.fileAccess().getPath()), mode);
    }

    static void clear() {
        viewer = null;
        // Asks for garbage collection right after the viewer reference is dropped.
        Util.freeMemory();
    }

    static void setActive(boolean live) {
        active = live;
    }
}
