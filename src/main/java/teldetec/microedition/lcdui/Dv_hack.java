/*
 * Each new instance publishes itself and its Display through static fields for other classes to
 * use.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Dv_hack extends MIDlet {
    public static Dv_hack m;
    public static Display d;

    {
    	m = this;
        d = Display.getDisplay(this);
    }
}
