package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Something GameScreen paints: the splash, the progress bar and the session's screens.
 */
public interface Animation {

	public void reset();

	public void paint(Graphics g);

	public void hide();
}
