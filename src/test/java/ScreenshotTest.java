/*
 * Tests the screenshot key and its settings form against a freshly booted program, whose JAD sets
 * the screenshot key to 35. shot presses the key, waits for the numbered PNG, and compares it
 * pixel by pixel with a fresh paint of the current screen. save fills numbered form fields and
 * presses Save. loadSettings rereads the stored settings the way a new start does. The tests rely
 * on the program saving field 3 as Canvas.wait and field 4 as the compression, as the asserts
 * show.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import teldetec.microedition.lcdui.Canvas;

public class ScreenshotTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.home("shot");
        Phone.boot();
    }

    static File shot(int n) throws Exception {
        Phone.key(Canvas.jiekey);
        File file = new File(Phone.E, "MediaCanvas_Screenshot_" + n + ".png");
        // The file is written on a separate thread after Canvas.wait. ImageIO returns null for a
        // file that is still incomplete, so the wait polls until it reads as a whole image.
        Phone.waitFor(() -> file.exists() && ImageIO.read(file) != null);
        BufferedImage png = ImageIO.read(file);
        Image screen = Phone.screen();
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                assertEquals(Phone.pixel(screen, x, y), png.getRGB(x, y) & 0xFFFFFF);
            }
        }
        // Width and height are folded into one number so a single assert checks both. A 240 by 320
        // image gives 240320.
        assertEquals(screen.getWidth() * 1000 + screen.getHeight(), png.getWidth() * 1000 + png.getHeight());
        return file;
    }

    /** Opens the settings form with the set key, fills the fields given by index and presses Save. */
    static void save(Object... fields) throws Exception {
        Phone.key(Canvas.setkey);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        for (int i = 0; i < fields.length; i += 2) {
            ((TextField) form.get((Integer) fields[i])).setString((String) fields[i + 1]);
        }
        ((CommandListener) form).commandAction(new Command("Save", Command.OK, 1), form);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
    }

    static void loadSettings() throws Exception {
        java.lang.reflect.Method load = Class.forName("teldetec.microedition.lcdui.ScreenshotSettings").getMethod("loadSettings");
        // Reflection reaches loadSettings from this package-less test. It runs the same load the
        // Canvas class does once when it is first loaded.
        load.setAccessible(true);
        load.invoke(null);
    }

    @Test
    public void theKeySavesTheScreenAsPngAtTheSetCompression() throws Exception {
        assertEquals(35, Canvas.jiekey);
        save(4, "9");
        // The home folder is cleared in start, so the first two screenshots take numbers 1 and 2.
        // The same screen saved at level 9 must give a smaller file than at level 0.
        long level9 = shot(1).length();
        save(4, "0");
        assertTrue(shot(2).length() > level9);
    }

    @Test
    public void saveStoresRecordOneForTheNextStartAndABadNumberSavesNothing() throws Exception {
        save(3, "5");
        // wait is cleared first, so the 5 read back can only come from the store.
        Canvas.wait = 0;
        loadSettings();
        assertEquals(5, Canvas.wait);
        assertEquals(35, Canvas.jiekey);

        Phone.key(Canvas.setkey);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        ((TextField) form.get(1)).setString("");
        ((TextField) form.get(3)).setString("7");
        try {
            ((CommandListener) form).commandAction(new Command("Save", Command.OK, 1), form);
            // An empty key field makes the number parse throw out of commandAction. The form stays
            // current, and the stored interval is still 5.
            fail();
        } catch (NumberFormatException e) {
        }
        assertSame(form, Phone.current());
        loadSettings();
        assertEquals(5, Canvas.wait);

        // An empty interval keeps the form open too, and the store is closed again.
        ((TextField) form.get(1)).setString("35");
        ((TextField) form.get(3)).setString("");
        ((CommandListener) form).commandAction(new Command("Save", Command.OK, 1), form);
        // No screen change is awaited here, so sync just waits until the event thread has handled
        // the Save.
        Phone.sync();
        assertSame(form, Phone.current());
        // Under MIDP, deleting a record store that is still open throws. This delete therefore
        // also checks that the failed Save closed the store.
        RecordStore.deleteRecordStore("agrj_jie");
        ((CommandListener) form).commandAction(new Command("Cancel", Command.CANCEL, 1), form);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
    }
}
