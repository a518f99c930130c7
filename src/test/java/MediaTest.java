/*
 * Checks the media player from the Browser. It covers the playback panel, pause, skipping,
 * advancing through the folder's tracks, hiding, stopping, failures and volume taps. start places
 * two 16-note tunes and a one-second tone in media, plus two files of 100 zero bytes. Tests share
 * the static state in MediaState and MediaCanvas, such as mediaActive, playIndex and playlist.
 * Each test leaves playback stopped or finished before the next one starts. play opens a file by
 * name and returns once the panel is up and shows that name first.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaTest {
    @BeforeClass
    public static void start() throws Exception {
        File e = Phone.home("media");
        Phone.write(new File(e, "media/a.mid"), Media.midi(16));
        Phone.write(new File(e, "media/b.mid"), Media.midi(16));
        Phone.write(new File(e, "media/c.wav"), Media.wav());
        Phone.write(new File(e, "media/v.3gp"), new byte[100]);
        Phone.write(new File(e, "bad/x.amr"), new byte[100]);
        Phone.boot();
    }

    static void play(String folder, String name) throws Exception {
        Phone.open("E:/", folder, name);
        Phone.waitFor(() -> MediaState.mediaActive && Phone.text().startsWith(name + "|"));
    }

    @Test
    public void playsWithItsPanelPausesSkipsAndAdvancesToTheEnd() throws Exception {
        play("media/", "a.mid");
        // The panel ends with the track's place in the list, 1 of 3, and the labels Hide, Stop and
        // Pause.
        assertTrue(Phone.text().endsWith("|1/3|Hide|Stop|Pause|"));
        // fire pauses, and the clock holds while paused
        Phone.key(Phone.FIRE);
        String paused = Phone.text();
        assertTrue(paused, paused.contains("|| 00.00.0"));
        // After more than a second the paused text is unchanged, which shows the clock does not
        // run during a pause.
        Thread.sleep(1100);
        assertEquals(paused, Phone.text());
        Phone.key(Phone.FIRE);
        assertFalse(Phone.text().contains("||"));
        // right skips exactly one track: the skipped track's end adds no second step
        Phone.key(Phone.RIGHT);
        Phone.waitFor(() -> MediaState.mediaActive && Phone.text().startsWith("b.mid|"));
        // a.mid's last note ends at tick 15 * 6 + 5 = 95, about 2 s in. The pause after the skip
        // checks that a late end event from the skipped track does not advance playIndex to 2.
        Thread.sleep(600);
        assertEquals(1, MediaCanvas.playIndex);
        // b ends, c follows, and the end of the last track ends playback
        Phone.waitFor(() -> MediaState.mediaActive && MediaCanvas.playIndex == 2);
        // When the last track ends, playback stops on its own, the Browser listing returns, and
        // playIndex stays on the last track.
        Phone.waitFor(() -> !MediaState.mediaActive);
        assertTrue(Phone.text().startsWith("E:/media/|"));
        assertEquals(2, MediaCanvas.playIndex);
    }

    @Test
    public void aVideoEndsInTheUnsupportedMessage() throws Exception {
        Phone.open("E:/", "media/", "v.3gp");
        Phone.assertMessage();
    }

    @Test
    public void anAudioFileThePlayerCannotPlayShowsTheMessage() throws Exception {
        Phone.open("E:/", "bad/", "x.amr");
        Phone.assertMessage();
    }

    @Test
    public void theLeftSoftKeyHidesThePanelAndTheRightOneStopsAndClearsThePlaylist() throws Exception {
        play("media/", "a.mid");
        Phone.key(Phone.SOFT_LEFT);
        // The left soft key only hides the panel, so mediaActive goes false while the tune keeps
        // playing.
        assertFalse(MediaState.mediaActive);
        // playback goes on hidden, on to the next track
        Phone.waitFor(() -> MediaCanvas.playIndex == 1);
        assertFalse(MediaState.mediaActive);
        play("media/", "a.mid");
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(MediaState.mediaActive);
        assertNull(MediaCanvas.playlist);
        // 2.5 s is longer than a.mid lasts, so had the stop not taken, playIndex would have moved
        // past 0.
        Thread.sleep(2500);
        assertEquals(0, MediaCanvas.playIndex);
        assertFalse(MediaState.mediaActive);
    }

    @Test
    public void tapsOnTheBarsSetTheVolume() throws Exception {
        play("media/", "a.mid");
        int fontHeight = Util.fontHeight(0, false);
        // The bars sit above barsY, one every 4 pixels going up. Taps at barsY - 2, - 6, - 10 and
        // - 14 hit bars 1 to 4, and each bar is worth 20.
        int barsY = (MediaState.screenHeight >> 2) + 1 + fontHeight * 5;
        int panel = Util.colors[41];
        // bar 3 sets 60: bars 1 to 3 are filled, 4 is not
        Phone.tap(15, barsY - 10);
        Image screen = Phone.screen();
        assertNotEquals(panel, Phone.pixel(screen, 15, barsY - 10));
        // A filled bar differs from the panel colour, while the next bar up still shows the panel
        // colour. That marks where the fill stops.
        assertEquals(panel, Phone.pixel(screen, 15, barsY - 14));
        // bar 1 sets 20
        Phone.tap(15, barsY - 2);
        screen = Phone.screen();
        assertNotEquals(panel, Phone.pixel(screen, 15, barsY - 2));
        assertEquals(panel, Phone.pixel(screen, 15, barsY - 6));
        // Stops playback so the next test begins with nothing playing.
        Phone.key(Phone.SOFT_RIGHT);
    }
}
