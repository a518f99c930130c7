import static org.junit.Assert.*;

import org.junit.Test;

import teldetec.microedition.lcdui.GifPlayer;

public class StartTest {
    @Test
    public void splashOnItsHexColourForTheDefaultTimeThenTheBrowser() throws Exception {
        Phone.home("start");
        // giftime_dv is bad, so the splash lasts 3000 ms; gifcolor_dv is hex
        Phone.launch("giftime_dv: soon", "gifcolor_dv: 00FF00");
        long start = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.current() instanceof GifPlayer);
        // the placeholder picture, white, is centred on the colour
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 88, 110) == 0xFFFFFF);
        assertEquals(0x00FF00, Phone.pixel(Phone.screen(), 0, 0));
        assertTrue(Phone.current() instanceof GifPlayer);
        Phone.waitFor(() -> Phone.current() == Browser.instance);
        long shown = System.currentTimeMillis() - start;
        // The clock starts only after launch returns, so the bound sits below 3000 ms.
        assertTrue(shown + " ms", shown > 2500);
        assertEquals("Phone|E:/|Menu|Back|Open|", Phone.text());
    }
}
