package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet's display, set once at start.
 */
public class DisplayHolder {

    public static Display display;
}
