/*
 * Paints a vertical slider thumb from two end images and a three-column striped body, placed along
 * the track according to the widget's value.
 */
package box;

import javax.microedition.lcdui.Graphics;

import platform.Platform;
import platform.Widget;

final class Slider extends Widget {

	public Slider(Platform platform) {
		super(platform);		
	}

	public final void paint(Graphics g) {
		if (dirty) {
			// The thumb's top lies value*(extent-thumbSize)/range below y: extent 100, thumbSize
			// 20, range 10 and value 5 put it 40 pixels down; range must not be zero.
			g.drawImage(Session.resources.images[10].image, x, y + value * (extent - thumbSize) / range, 0);
			g.setColor(0xf6e19e);
			// Each body line is a zero-width rectangle, a one-pixel column that starts below the
			// top image and reaches thumbSize, where the bottom image is drawn.
			g.drawRect(x, y + value * (extent - thumbSize) / range + Session.resources.images[10].image.getHeight(), 0, thumbSize - Session.resources.images[10].image.getHeight());
			g.setColor(0xefae31);
			g.drawRect(x + 1, y + value * (extent - thumbSize) / range + Session.resources.images[10].image.getHeight(), 0, thumbSize - Session.resources.images[10].image.getHeight());
			g.setColor(0xc78400);
			g.drawRect(x + 2, y + value * (extent - thumbSize) / range + Session.resources.images[10].image.getHeight(), 0, thumbSize - Session.resources.images[10].image.getHeight());
			g.drawImage(Session.resources.images[11].image, x, y + value * (extent - thumbSize) / range + thumbSize, 0);
		}
	}
}
