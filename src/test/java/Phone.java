import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import teldetec.microedition.lcdui.Dv_hack;

/** Boots the real MIDlet headless from a JAD and drives it through the emulator's display. */
final class Phone {
    static File E;
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Gives the test class its own new home folder, whose phone folder E: it returns. */
    static File home(String name) throws Exception {
        File home = new File("target/homes", name).getAbsoluteFile();
        if (home.exists()) {
            // Reverse order deletes files before their folders, since File.delete cannot remove a
            // folder that still has entries.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        // E: sits under user.home/.microemulator/filesystem, so the property is set before the
        // emulator starts.
        System.setProperty("user.home", home.getPath());
        E = new File(home, ".microemulator/filesystem/E:");
        E.mkdirs();
        return E;
    }

    /** Starts the program with short splash times and the given extra JAD lines; waits for the Browser. */
    static void boot(String... lines) throws Exception {
        launch(lines);
        waitFor(() -> Browser.instance != null && current() == Browser.instance);
    }

    static void launch(String... lines) throws Exception {
        StringBuilder jad = new StringBuilder("MIDlet-1: MediaCanvas, , MediaMIDlet\nMIDlet-Name: MediaCanvas\n"
                + "MIDlet-Vendor: test\nMIDlet-Version: 1.0\nmp3time_dv: 100\nmp3level_dv: 0\n"
                + "SSkey: 35\nSSset: 49\nSStime: 0\nSSpath: file:///E:/\nstateZeroPlaying: true\n");
        for (String line : lines) {
            jad.append(line).append('\n');
        }
        // giftime_dv is added only when no caller line has it, so a test's own value wins.
        if (jad.indexOf("giftime_dv") < 0) {
            jad.append("giftime_dv: 100\n");
        }
        // The JAD goes in the home folder, two levels above E:.
        File file = new File(E.getParentFile().getParentFile(), "test.jad");
        write(file, jad.toString().getBytes("UTF-8"));
        Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", file.getPath(), "MediaMIDlet" });
    }

    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return Dv_hack.d == null ? null : Dv_hack.d.getCurrent();
    }

    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            // Each key is handled before the next is sent, so a run of keys keeps its order and
            // effect.
            sync();
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** Waits until the emulator has handled the events sent so far. */
    static void sync() throws InterruptedException {
        onEventThread(() -> {
        });
    }

    /** Runs the code after the events sent so far, on the emulator's event thread, where paints run too. */
    static void onEventThread(Runnable code) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens only once they are
        // handled.
        Dv_hack.d.callSerially(() -> {
            code.run();
            done.countDown();
        });
        done.await();
    }

    /** From the Browser's list back to the roots, then down to each name in turn, opening it. */
    static void open(String... names) throws InterruptedException {
        // Four presses reach the roots from as far as four levels down.
        key(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        for (String name : names) {
            // text() gives the title, the rows, then the soft keys
            int row = java.util.Arrays.asList(text().split("\\|")).indexOf(name) - 1;
            for (int i = 0; i < row; i++) {
                key(DOWN);
            }
            key(FIRE);
        }
    }

    /** Waits for the "cannot be played" alert, then dismisses it back to the Browser. */
    static void assertMessage() throws Exception {
        waitFor(() -> current() instanceof Alert);
        // The alert text starts with texts 743 and 745 on separate lines.
        assertTrue(((Alert) current()).getString().startsWith(Util.getText(743) + "\n" + Util.getText(745)));
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitFor(() -> current() == Browser.instance);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms and fails after 10 seconds; an exception from the condition ends the
        // wait at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.met();) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The screen as the current displayable paints it. */
    static Image screen() throws InterruptedException {
        Image image = Image.createImage(current().getWidth(), current().getHeight());
        onEventThread(() -> display().paint(image.getGraphics()));
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The rectangles, {x, y, width, height}, that the last text() saw drawn. */
    static final java.util.List<int[]> rects = new java.util.ArrayList<>();

    /** The text a paint draws, in order, with the platform font. */
    static String text() throws InterruptedException {
        StringBuilder text = new StringBuilder();
        rects.clear();
        // Only text and drawRect calls are recorded; fills, lines, colours and clips are ignored,
        // so pictures leave no trace.
        Graphics recorder = new Graphics() {
            public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
                text.append(data, offset, length).append('|');
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('|');
            }

            public void setColor(int color) {
            }

            public void setFont(Font font) {
            }

            // Code that measures text gets a real font.
            public Font getFont() {
                return Font.getDefaultFont();
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
                rects.add(new int[] { x, y, width, height });
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }
        };
        // Painting on the event thread keeps it from running alongside key handling.
        onEventThread(() -> display().paint(recorder));
        return text.toString();
    }
}
