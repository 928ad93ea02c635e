package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.GameScreen;

/**
 * The canvas and its key input, both the one GameScreen, which sets them when it is made.
 */
public class Platform {

	public static GameScreen input;
	public static GameScreen canvas;

	public static void showCanvas(MIDlet midlet) {
		Display.getDisplay(midlet).setCurrent(canvas);
	}
}
