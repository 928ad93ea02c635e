package platform;

import javax.microedition.lcdui.Graphics;

/**
 * A control painted on the canvas: a thumb of thumbSize at value of range along extent.
 */
public abstract class Widget {

	public int x;
	public int y;
	public int value;
	public int extent;
	public int thumbSize;
	public int range;
	public boolean dirty;
	protected Platform platform;

	public Widget(Platform platform) {
		this.platform = platform;
	}

	public abstract void paint(Graphics g);
}
