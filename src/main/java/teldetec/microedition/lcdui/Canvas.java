package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Base of every screen: the screenshot key saves the screen wait ms later, the set key opens the
 * screenshot settings, and every other key goes on to KeyPressed and KeyReleased.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
	public static int jiekey;
	public static int setkey;
	public static long wait;

	static {
		ScreenshotSettings.loadSettings();
	}

	protected void keyPressed(final int keyCode) {
		if (keyCode == jiekey) {
			// The shot runs on its own thread so the wait does not hold up the key handler; an
			// interrupted sleep only takes the shot early.
			new Thread() {
				public void run() {
					try {
						sleep(wait);
					} catch (final InterruptedException e) {
					}
					final Image shot = Image.createImage(getWidth(), getHeight());
					paint(shot.getGraphics());
					ScreenshotConfig.save(shot);
				}
			}.start();
		} else if (keyCode == setkey) {
			new ScreenshotSettings(this);
		} else {
			// The screenshot and set keys stop here and never reach KeyPressed, while every
			// release still reaches KeyReleased.
			KeyPressed(keyCode);
		}
	}

	protected void keyReleased(final int keyCode) {
		KeyReleased(keyCode);
	}

	public void KeyPressed(final int keyCode) {
	}

	public void KeyReleased(final int keyCode) {
	}
}
