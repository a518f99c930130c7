/**
 * Notification sound settings, read from the JAD properties of the same names at start.
 */
final class AppConfig {
    /** The player of the last file or sequence sound. */
    static MediaCanvas soundPlayer;
    /** 1 tone, 2 tone sequence, 3 none, 4 sound file. */
    static int soundType = 3;
    static int soundVolume = 60;
    /** "note,duration" */
    static String tonePrimary = "76,150";
    /**
     * Secondary sounds go with failures in the Browser, such as a folder that cannot be listed or
     * a picture that does not load.
     */
    static String toneSecondary = "48,400";
    /** "note,duration,note,duration..." */
    static String sequencePrimary = "72,150,76,150,79,300";
    static String sequenceSecondary = "55,300,48,500";
    static String filePrimary = "E:/primary.wav";
    static String fileSecondary = "E:/secondary.wav";
}
