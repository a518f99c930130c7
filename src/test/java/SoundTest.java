import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.media.control.ToneControl;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        File e = Phone.home("sound");
        Phone.write(new File(e, "sound/p.mid"), Media.midi(8));
        Phone.write(new File(e, "sound/s.amr"), new byte[100]);
        Phone.boot("soundType: 4", "filePrimary: E:/sound/p.mid", "fileSecondary: file:///E:/sound/s.amr");
    }

    /** Opens a folder that is gone by the time it is opened. */
    static void openGoneFolder() throws Exception {
        File gone = new File(Phone.E, "sound/gone");
        gone.mkdirs();
        Phone.open("E:/", "sound/");
        // The folder is listed, then deleted before FIRE opens it, so the open fails and the
        // secondary sound is tried.
        gone.delete();
        Phone.key(Phone.FIRE);
    }

    @Test
    public void aListingPlaysThePrimarySoundAndAFolderThatCannotOpenTheSecondary() throws Exception {
        AppConfig.soundType = 4;
        Phone.open("E:/", "sound/");
        Phone.waitFor(() -> AppConfig.soundPlayer != null && AppConfig.soundPlayer.isPlaying);
        assertSame(Browser.instance, Phone.current());
        // the secondary sound file is one this host cannot play: its message shows
        openGoneFolder();
        Phone.assertMessage();
    }

    @Test
    public void eachSoundType() throws Exception {
        // 2, a tone sequence: this host has no tone sequence player, so its message shows
        AppConfig.soundType = 2;
        Phone.open("E:/", "sound/");
        Phone.assertMessage();
        // 1, a tone, and 3, none: no player and no message
        for (int type = 1; type <= 3; type += 2) {
            AppConfig.soundType = type;
            MediaCanvas before = AppConfig.soundPlayer;
            Phone.open("E:/", "sound/");
            openGoneFolder();
            // A wait cannot prove that no player appears, so this sleeps and then checks that the
            // player is still the one from before.
            Thread.sleep(300);
            assertSame(before, AppConfig.soundPlayer);
            assertSame(Browser.instance, Phone.current());
        }
        // the sequence text: notes and durations in ms, one unit being 1000 / 64 ms at tempo 60
        assertArrayEquals(new byte[] { ToneControl.VERSION, 1, ToneControl.TEMPO, 60, 72, 9, 76, 32 },
                Util.toneSequence("72,150,76,500"));
    }
}
