package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What Session.resources holds: the interface images (10 and 11 are the slider thumb's caps) and
 * the text renderer.
 */
public final class Resources {

	public Picture[] images = new Picture[12];
	public TextRenderer textRenderer = new TextRenderer();
	public boolean repaintNeeded;

	public static final class Picture {
		public Image image;
	}

	public static final class TextRenderer {
		public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		public int lineHeight = font.getHeight();

		public final void draw(Graphics g, int x, int y, String s) {
			g.setFont(font);
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
