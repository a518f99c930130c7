/*
 * Drives two entries of the left-soft-key menu on a booted phone: entry 0, a canvas that reports
 * key and pointer events as text, and entry 1, a colour picker for Util.colors[0]. The colour
 * tests first reset that static entry to white, so one test's OK cannot leak into the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.home("tools");
        Phone.boot();
    }

    /**
     * Setting the selection runs nothing by itself; the entry opens only when SELECT_COMMAND
     * reaches commandAction, and sync lets that change settle.
     */
    static void menu(int item) throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        List list = (List) Phone.current();
        list.setSelectedIndex(item, true);
        Phone.display().commandAction(List.SELECT_COMMAND, list);
        Phone.sync();
    }

    @Test
    public void keyTestShowsKeysAndPointerAndLeavesOnZeroOrADoubleTap() throws Exception {
        menu(0);
        Phone.waitFor(() -> Phone.current() instanceof MediaCanvas);
        Phone.display().keyPressed(Phone.UP);
        Phone.sync();
        assertTrue(Phone.text().contains("|Keycode: -1|Label: UP|Action: 1|Event: pressed|"));
        Phone.display().keyRepeated(Phone.UP);
        Phone.sync();
        assertTrue(Phone.text().contains("|Event: repeated|"));
        Phone.display().keyReleased(Phone.UP);
        Phone.tap(30, 40);
        assertTrue(Phone.text().contains("|Event: released|30;40 : 30;40|"));
        // 48 is the MIDP key code of the 0 key, one of the two ways out; the second round leaves
        // by tapping the same spot twice instead.
        Phone.key(48);
        Phone.waitFor(() -> Phone.current() == Browser.instance);

        menu(0);
        Phone.waitFor(() -> Phone.current() instanceof MediaCanvas);
        Phone.tap(30, 40);
        Phone.tap(30, 40);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
    }

    @Test
    public void colourPickerStepsADigitAndOkAppliesItToTheTheme() throws Exception {
        Util.colors[0] = 0xFFFFFF;
        menu(1);
        Phone.waitFor(() -> Phone.text().contains(Util.getText(18)));
        // DOWN steps the selected first digit from F to E, so white 0xFFFFFF becomes 0xEFFFFF.
        Phone.key(Phone.DOWN);
        // the swatches show the old and the new colour
        assertTrue(Phone.text().contains("|FFFFFF|EFFFFF|"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0xEFFFFF, Util.colors[0]);
        assertEquals(0xEFFFFF, Phone.pixel(Phone.screen(), 100, 150));
    }

    @Test
    public void digitsWrapInsideThemSlidersTakeTapsAndBackKeepsTheColour() throws Exception {
        Util.colors[0] = 0xFFFFFF;
        menu(1);
        Phone.waitFor(() -> Phone.text().contains(Util.getText(18)));
        // the second digit steps from F to 0 without carrying into the first
        Phone.key(Phone.RIGHT, Phone.UP);
        assertTrue(Phone.text().contains("|FFFFFF|F0FFFF|"));
        // a tap in the middle of the R slider gives about half of red
        Phone.text();
        // The text call comes before the read of Phone.rects, whose entry 1 is used as the R
        // slider, given as x, y, width and height.
        int[] red = Phone.rects.get(1);
        Phone.tap(red[0] + red[2] / 2, red[1] + red[3] / 2);
        java.util.List<String> text = java.util.Arrays.asList(Phone.text().split("\\|"));
        int picked = Integer.parseInt(text.get(text.indexOf(Util.getText(18)) + 2), 16);
        // The tap changes only red, so green 0x0F from the wrapped digit and blue 0xFF must
        // survive it; half of 0 to 255 is 127 or 128, hence the tolerance of 1.
        assertEquals(0x0FFFF, picked & 0xFFFF);
        assertTrue(Integer.toHexString(picked), Math.abs((picked >> 16) - 127) <= 1);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0xFFFFFF, Util.colors[0]);
    }
}
