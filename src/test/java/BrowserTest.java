/*
 * Drives the Browser through folder navigation, key mapping, and a folder that vanishes. start
 * lays out a browse folder holding a subfolder, a PNG and a MIDI tune, then boots the program. The
 * first test moves only by keys, taps and commands, checking each screen through Phone.text, which
 * joins the title, the rows and the soft key labels with "|". Phone.key and Phone.tap return only
 * after the event thread has handled the input, so checks that follow them need no waiting. Screen
 * changes made elsewhere, such as menus and players, are awaited with waitFor.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
    @BeforeClass
    public static void start() throws Exception {
        File e = Phone.home("browse");
        Phone.write(new File(e, "browse/sub/inner.txt"), new byte[1]);
        Phone.write(new File(e, "browse/pic.png"), Media.png(20, 20, 0xFF0000));
        Phone.write(new File(e, "browse/song.mid"), Media.midi(8));
        Phone.boot();
    }

    @Test
    public void browsesFoldersAndOpensFilesByKeysAndTaps() throws Exception {
        Phone.open("E:/", "browse/");
        assertEquals("E:/browse/|pic.png|song.mid|sub/|Menu|Back|Open|", Phone.text());
        // a tap selects the third row, a second tap opens it
        int row = Util.fontHeight(0, false) + 2;
        // Rows are a font height plus 2 apart, with the title in band 0. y = 3 * row + 1 is just
        // inside band 3, the third entry, sub/. With a font 10 high, row is 12 and the tap lands
        // at y 37.
        Phone.tap(10, row * 3 + 1);
        Phone.tap(10, row * 3 + 1);
        assertEquals("E:/browse/sub/|inner.txt|Menu|Back|Open|", Phone.text());
        // the right soft key, tapped, goes up a level
        Phone.tap(MediaState.screenWidth - 5, MediaState.screenHeight - 3);
        assertTrue(Phone.text().startsWith("E:/browse/|"));
        // the left soft key opens the menu
        Phone.tap(5, MediaState.screenHeight - 3);
        Phone.waitFor(() -> Phone.current() instanceof List);
        // The menu is dismissed by sending its Back command straight to the display.
        Phone.display().commandAction(new Command("Back", Command.BACK, 1), Phone.current());
        Phone.waitFor(() -> Phone.current() == Browser.instance);

        // a picture opens in the viewer, and a soft key closes it
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof MediaCanvas);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
        // a sound plays in the background with its panel on the Browser
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> MediaState.mediaActive);
        assertTrue(Phone.text().contains("song.mid"));
        Phone.key(Phone.SOFT_RIGHT);
        // No wait is needed here, because key has already let the event thread handle the stop.
        assertFalse(MediaState.mediaActive);
    }

    @Test
    public void softKeysAndStarStayWhileArrowsAndKeypadBecomeActions() {
        Browser browser = Browser.instance;
        // The soft keys -6 and -7 and the '*' key, 42, pass through mapKey unchanged. The arrows
        // and keypad 8 come out as codes that toAction turns into Canvas actions.
        assertEquals(-6, browser.mapKey(-6));
        assertEquals(-7, browser.mapKey(-7));
        assertEquals(42, browser.mapKey(42));
        assertEquals(Canvas.UP, browser.toAction(browser.mapKey(Phone.UP)));
        assertEquals(Canvas.FIRE, browser.toAction(browser.mapKey(Phone.FIRE)));
        assertEquals(Canvas.DOWN, browser.toAction(browser.mapKey(Canvas.KEY_NUM8)));
    }

    @Test
    public void aFolderThatCannotBeOpenedLeavesTheListing() throws Exception {
        File gone = new File(Phone.E, "browse/zgone");
        gone.mkdirs();
        Phone.open("E:/", "browse/", "zgone/");
        assertTrue(Phone.text().startsWith("E:/browse/zgone/|"));
        Phone.key(Phone.SOFT_RIGHT, Phone.UP);
        // The folder is removed while the listing still shows it, so FIRE tries to open a folder
        // that no longer exists. The title shows the Browser has stayed on E:/browse/.
        gone.delete();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.text().startsWith("E:/browse/|"));
    }
}
