/*
 * Reads the JAD properties into the static settings of Util, MediaState and AppConfig, then builds
 * the Browser; STARTAPP shows Browser.instance and destroyApp releases its playback and sounds.
 * Each absent property keeps the field's current value.
 */
import teldetec.microedition.lcdui.MIDhack;

/**
 * The MIDlet: MIDhack shows the splash, then initclone reads the settings from the JAD and builds
 * the Browser, and STARTAPP shows it.
 */
public final class MediaMIDlet extends MIDhack {

    protected void initclone() {
        Util.themed = flag("themed", Util.themed);
        Util.deferFullScreen = flag("deferFullScreen", Util.deferFullScreen);
        Util.deviceType = number("deviceType", Util.deviceType);
        Util.mediaMode = number("mediaMode", Util.mediaMode);
        Util.videoInForm = flag("videoInForm", Util.videoInForm);
        Util.autoNext = flag("autoNext", Util.autoNext);
        Util.stateZeroPlaying = flag("stateZeroPlaying", Util.stateZeroPlaying);
        MediaState.compatMode = flag("compatMode", MediaState.compatMode);
        AppConfig.soundType = number("soundType", AppConfig.soundType);
        AppConfig.soundVolume = number("soundVolume", AppConfig.soundVolume);
        AppConfig.tonePrimary = text("tonePrimary", AppConfig.tonePrimary);
        AppConfig.toneSecondary = text("toneSecondary", AppConfig.toneSecondary);
        AppConfig.sequencePrimary = text("sequencePrimary", AppConfig.sequencePrimary);
        AppConfig.sequenceSecondary = text("sequenceSecondary", AppConfig.sequenceSecondary);
        AppConfig.filePrimary = text("filePrimary", AppConfig.filePrimary);
        AppConfig.fileSecondary = text("fileSecondary", AppConfig.fileSecondary);
        // Built only after every setting is read; the constructor stores itself in
        // Browser.instance, which STARTAPP and destroyApp use.
        new Browser();
    }

    protected void STARTAPP() {
        Util.show(Browser.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Browser.instance is null until initclone has built the Browser.
        if (Browser.instance != null) {
            Browser.instance.release();
        }
    }

    private String text(String name, String def) {
        String value = getAppProperty(name);
        // A present value is trimmed, so " true " still counts as true.
        return value == null ? def : value.trim();
    }

    private boolean flag(String name, boolean def) {
        // The default goes in as its string, so an absent property returns def; any other value
        // than exactly "true", such as "TRUE" or "yes", gives false.
        return "true".equals(text(name, String.valueOf(def)));
    }

    private int number(String name, int def) {
        // Util.parseInt trims and returns def on null or non-numeric text, so an absent
        // soundVolume or "abc" keeps the current setting.
        return Util.parseInt(getAppProperty(name), def);
    }
}
