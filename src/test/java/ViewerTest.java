/*
 * Checks the picture viewer on four files written into the view folder: a 400 x 300 PNG in red,
 * green, blue and yellow quarters, a small cyan PNG, a magenta BMP and bytes that are no picture.
 * Tests open a file from the browser, wait for pixels of the 176 x 220 screen, then press keys or
 * tap; the last test calls FrameDecoder directly.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
    /**
     * Kept for the second test, which checks that Image.createImage rejects these same bytes.
     */
    static byte[] bmp;

    @BeforeClass
    public static void start() throws Exception {
        File view = new File(Phone.home("view"), "view");
        Phone.write(new File(view, "a_big.png"),
                Media.picture("png", BufferedImage.TYPE_INT_RGB, 400, 300, RED, GREEN, BLUE, YELLOW));
        Phone.write(new File(view, "b_small.png"), Media.png(40, 40, 0x00FFFF));
        bmp = Media.picture("bmp", BufferedImage.TYPE_BYTE_INDEXED, 60, 40, 0xFF00FF, 0xFF00FF, 0xFF00FF, 0xFF00FF);
        Phone.write(new File(view, "c_odd.bmp"), bmp);
        Phone.write(new File(view, "d_broken.png"), "not a picture".getBytes());
        Phone.boot();
    }

    /**
     * Polls rather than reading once, since the viewer may not have drawn yet; a pixel only counts
     * while a MediaCanvas is current.
     */
    static void waitForPixel(int x, int y, int color) throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof MediaCanvas && Phone.pixel(Phone.screen(), x, y) == color);
    }

    @Test
    public void scrollsToTheEdgesRecentresFitsAndCloses() throws Exception {
        Phone.open("E:/", "view/", "a_big.png");
        waitForPixel(10, 10, RED);
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // the bottom right corner of the picture is the screen's, never further
        Image screen = Phone.screen();
        assertEquals(YELLOW, Phone.pixel(screen, 175, 219));
        assertEquals(GREEN, Phone.pixel(screen, 175, 0));
        Phone.key(Phone.FIRE);
        waitForPixel(10, 10, RED);
        // Centred, picture x 200 sits at screen x 88, so screen x 120 shows picture x 232, in the
        // green half; after the 40-pixel drag it shows picture x 192, which is red.
        assertEquals(GREEN, Phone.pixel(Phone.screen(), 120, 10));
        // a drag pans: the red half follows the pointer 40 pixels to the right
        Phone.display().pointerPressed(100, 100);
        Phone.display().pointerDragged(140, 100);
        Phone.display().pointerReleased(140, 100);
        Phone.sync();
        assertEquals(RED, Phone.pixel(Phone.screen(), 120, 10));
        // * fits the 400 x 300 picture to 176 x 132, centred
        Phone.key(42);
        screen = Phone.screen();
        assertEquals(RED, Phone.pixel(screen, 2, 46));
        assertEquals(GREEN, Phone.pixel(screen, 173, 46));
        assertEquals(BLUE, Phone.pixel(screen, 2, 173));
        assertEquals(YELLOW, Phone.pixel(screen, 173, 173));
        // 400 x 300 at 176 wide scales by 0.44 to 132 rows, centred at rows 44 to 175, so row 40
        // is the 0xEEEEEE background.
        assertEquals(0xEEEEEE, Phone.pixel(screen, 88, 40));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
    }

    @Test
    public void arrowsOnASmallPictureGoToTheNextAndPreviousAndBmpDecodesItself() throws Exception {
        try {
            Image.createImage(bmp, 0, bmp.length);
            fail("the platform takes BMP");
        } catch (IllegalArgumentException e) {
        }
        Phone.open("E:/", "view/", "b_small.png");
        waitForPixel(88, 110, 0x00FFFF);
        Phone.key(Phone.RIGHT);
        waitForPixel(88, 110, 0xFF00FF);
        Phone.key(Phone.LEFT);
        waitForPixel(88, 110, 0x00FFFF);
        // taps a second apart are two single taps; a second tap within the second fits the picture
        Phone.tap(5, 5);
        Thread.sleep(1200);
        Phone.tap(5, 5);
        // The 40-pixel picture spans x 68 to 107, so x 5 shows background until the third tap,
        // coming within a second of the second, fits it to the screen.
        assertEquals(0xEEEEEE, Phone.pixel(Phone.screen(), 5, 110));
        Phone.tap(5, 5);
        waitForPixel(5, 110, 0x00FFFF);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
    }

    @Test
    public void aPictureThatCannotBeDecodedShowsTheText() throws Exception {
        Phone.open("E:/", "view/", "d_broken.png");
        int width = Util.stringWidth(0, Util.getText(549), false);
        // The checked row runs through the middle of the message text, centred on screen row 110;
        // the count of white pixels on it must equal the text's width.
        int top = 110 - Util.fontHeight(0, false) / 2;
        waitForPixel(0, top, 0xEEEEEE);
        waitForPixel(88, top, 0xFFFFFF);
        Image screen = Phone.screen();
        int white = 0;
        for (int x = 0; x < 176; x++) {
            white += Phone.pixel(screen, x, top) == 0xFFFFFF ? 1 : 0;
        }
        assertEquals(width, white);
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void frameDecoderKeepsEveryOtherPixelAtScaleOneAndGivesTheFullSize() throws Exception {
        byte[] data = Media.picture("bmp", BufferedImage.TYPE_INT_RGB, 4, 2, RED, GREEN, BLUE, YELLOW);
        FrameDecoder decoder = new FrameDecoder();
        // decode returns the full size as width << 16 | height whatever it keeps; with 0 and true
        // it fills no pixels.
        assertEquals(4 << 16 | 2, decoder.decode(data, 0, data.length, 0, true));
        assertNull(decoder.pixels);
        assertEquals(4 << 16 | 2, decoder.decode(data, 0, data.length, 1, false));
        assertEquals(2, decoder.width);
        assertEquals(1, decoder.height);
        // Keeping every other pixel of the 4 x 2 picture leaves 2 x 1: x 0 and x 2 of the top row,
        // red and green, each with full alpha added.
        assertArrayEquals(new int[] { 0xFF000000 | RED, 0xFF000000 | GREEN }, decoder.pixels);
    }
}
