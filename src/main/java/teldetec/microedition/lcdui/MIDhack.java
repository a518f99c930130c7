/*
 * A base MIDlet that starts the splash on construction; the splash later calls initclone and then
 * STARTAPP, so startApp does nothing.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;

public abstract class MIDhack extends Dv_hack {
    public static MIDhack m;
    public static Display d;

	protected void startApp() {
	}

	public MIDhack() {
		m = this;
		d = Display.getDisplay(this);
		new GifPlayer(readIntProperty("giftime_dv", 10), readIntProperty("gifcolor_dv", 16), readIntProperty("mp3time_dv", 10),
				readIntProperty("mp3level_dv", 10));
	}

	protected abstract void initclone();

	protected abstract void STARTAPP();

	/**
	 * The second argument is the radix, so gifcolor_dv is read as hex; a missing or unparsable
	 * property gives 3000.
	 */
	private final int readIntProperty(String propertyName, int radix) {
		try {
			return Integer.parseInt(this.getAppProperty(propertyName), radix);
		} catch (final Throwable t) {
		}
		return 3000;
	}
}
