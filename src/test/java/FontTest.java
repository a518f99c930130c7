import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontTest {
    /** Sets the bits of rows of a glyph, bits packed LSB first with no row padding. */
    static void fill(byte[] bits, int glyph, int width, int height, int rowStep) {
        for (int row = 0; row < height; row += rowStep) {
            for (int x = 0; x < width; x++) {
                // Bits run glyph by glyph, then row by row, then pixel by pixel: in a 10x10 font,
                // glyph 1, row 2, x 3 is bit (10 + 2) * 10 + 3 = 123, byte 15, bit 3.
                int bit = (glyph * height + row) * width + x;
                bits[bit >> 3] |= 1 << (bit & 7);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        File e = Phone.home("font");
        // height 10, narrow glyphs 6 wide, wide glyphs 10 wide and 10 high; two wide glyphs
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(font);
        out.write(new byte[] { 10, 6, 10, 10 });
        // The count of wide glyphs, then their code points; the wide bitmap holds them in the same
        // order.
        out.writeShort(2);
        out.writeShort('\u4E2D');
        out.writeShort('\u0416');
        // Room for 257 narrow glyphs of 6 * 10 = 60 bits, 15420 bits rounded up to 1928 bytes.
        byte[] narrow = new byte[(257 * 60 + 7) / 8];
        // Narrow glyphs are placed by character code, so only 'E' has bits and every other narrow
        // character, ':' and '/' too, draws empty.
        fill(narrow, 'E', 6, 10, 1);
        out.writeInt(narrow.length);
        out.write(narrow);
        // Two 10x10 glyphs are 200 bits, exactly 25 bytes.
        byte[] wide = new byte[25];
        // A row step of 2 sets rows 0, 2, 4, 6 and 8 only, so the first glyph is striped.
        fill(wide, 0, 10, 10, 2);
        fill(wide, 1, 10, 10, 1);
        out.writeInt(wide.length);
        out.write(wide);
        Phone.write(new File(e, "gb2312.font"), font.toByteArray());
        // A folder named with the two wide characters puts them in the second row of the root
        // listing.
        new File(e, "\u4E2D\u0416").mkdir();
        Phone.boot();
    }

    @Test
    public void theBrowsersTextIsDrawnFromTheGlyphs() throws Exception {
        assertEquals(10, Util.fontHeight(0, false));
        Phone.open("E:/");
        Image screen = Phone.screen();
        // the title "E:/": a solid E in the bar's text colour, then the empty ':'
        assertEquals(Util.colors[39], Phone.pixel(screen, 2, 1));
        assertEquals(Util.colors[39], Phone.pixel(screen, 7, 10));
        assertEquals(Util.colors[40], Phone.pixel(screen, 9, 5));
        // the second row, "\u4E2D\u0416/": every other line of the first wide glyph, all of the second
        assertEquals(Util.colors[1], Phone.pixel(screen, 2, 25));
        // y 25 and 26 are neighbouring rows of the striped glyph, one set and one not; x 12 lies
        // in the solid second glyph.
        assertEquals(Util.colors[0], Phone.pixel(screen, 2, 26));
        assertEquals(Util.colors[1], Phone.pixel(screen, 12, 26));
        assertEquals(Util.colors[1], Phone.pixel(screen, 21, 34));
        // x 22 is past the second glyph, in the empty '/'.
        assertEquals(Util.colors[0], Phone.pixel(screen, 22, 30));
    }
}
