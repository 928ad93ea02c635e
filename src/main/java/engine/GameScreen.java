package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import platform.Platform;
import box.Session;

/**
 * The program's one canvas. It paints currentScreen and hands key presses to the handler while
 * the handler owns the keys (current); otherwise the keys wait as bits for poll().
 */
public final class GameScreen extends Canvas implements Runnable {

	public volatile Animation currentScreen;
	public volatile Animation current;
	public volatile Session handler;
	private volatile boolean running;
	private int keys;

	public GameScreen() {
		setFullScreenMode(true);
		Platform.canvas = this;
		Platform.input = this;
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) { }
		}
		// the caller of stop() may swap the screen while it holds this lock
		synchronized (currentScreen) { }
		repaint();
	}

	protected final void paint(Graphics g) {
		Animation a = currentScreen;
		synchronized (a) {
			a.paint(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (current != null && current == handler) {
			handler.keyPressed(keyCode);
			return;
		}
		synchronized (this) {
			if (keyCode == -6) keys |= 4;
			if (keyCode == -7) keys |= 0x40;
			if (keyCode == -8) keys |= 0x80;
		}
	}

	public final synchronized int poll() {
		int k = keys;
		keys = 0;
		return k;
	}

	public final void reset() {
		poll();
		repaint();
	}
}
