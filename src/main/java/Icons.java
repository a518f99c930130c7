import javax.microedition.lcdui.Image;

/**
 * The program's pictures; 58 is shown while an image loads.
 */
final class Icons {
    static final Image[] images = new Image[59];

    static {
        try {
            // A missing resource leaves slot 58 null instead of stopping class loading.
            images[58] = Image.createImage("/loading.png");
        } catch (Exception e) {
        }
    }
}
