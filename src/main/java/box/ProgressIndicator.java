/*
 * Draws a horizontal progress bar, either as a fill that grows in fixed steps or, when not fixed,
 * as a segment that slides across the track, and makes itself the current input target. reset arms
 * a timer and advance waits for it, so each step stays on screen for at least interval
 * milliseconds. paint and update are called from outside and share the fill, offset and dirty
 * state with those calls. Keys read in update set ContentNavigator.errorCode when keysEnabled.
 */
package box;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import engine.Animation;
import platform.Platform;

public final class ProgressIndicator implements Animation {

	public int trackWidth;
	public int filled;
	public int step;
	public int interval;
	public int stepCount;
	public int totalSteps;
	public int width;
	public int height;
	public int border;
	public int x;
	public int y;
	public int barWidth;
	public boolean dirty;
	public boolean keysEnabled;
	public boolean fixed;
	public boolean ready;

	private Timer timer = new Timer();
	private int scrollOffset;
	
	public static String pendingText = "";
	public static int textY;
	
	public ProgressIndicator(int width, int height, int border, boolean keysEnabled, boolean fixed, int barWidth) {
		this.keysEnabled = keysEnabled;
		this.width = width;
		this.height = height;
		this.border = border;
		// Inner track width inside border and outline: width 100 with border 2 gives 94.
		this.trackWidth = this.width - this.border * 2 - 2;
		this.filled = 0;
		this.scrollOffset = 0;
		this.fixed = fixed;
		this.barWidth = barWidth;
	}
	
	/**
	 * steps must not be zero because it divides trackWidth; a 94-pixel track with 10 steps gives a
	 * step of 9, and the last advance absorbs the leftover pixels.
	 */
	public final void setSteps(int steps, int interval) {
		this.interval = interval;
		this.totalSteps = steps;
		this.step = trackWidth / totalSteps;
	}
	
	/**
	 * Yields until the previous timer sets ready, so reset must have run first or this wait never
	 * ends. The final step snaps filled to the full track (94 instead of 90 in the example above)
	 * and also waits out its interval before returning.
	 */
	public final void advance() {
		while (!ready) Thread.yield();
		filled += step;
		stepCount++;
		ready = false;
		dirty = true;
		timer.schedule(new TimerTask() {
			public final void run() {
				ready = true;
			}
		}, interval); 
		if (stepCount == totalSteps) {
			filled = trackWidth;
			while (!ready) Thread.yield();
		}
	}

	public final void reset() {
		// Makes this indicator the input target, restarts the count and starts the first interval
		// that advance waits on.
		Platform.input.current = this;
		filled = 0;
		stepCount = 0;
		ready = false;
		dirty = true;
		timer.schedule(new TimerTask() {
			public final void run() {
				ready = true;
			}
		}, interval); 
	}

	public final void hide() {	}
	
	public final void invalidate() {
		dirty = true;
	}

	public final void paint(Graphics g) {
		// Pending text is drawn once at textY, then cleared, and textY moves down one line height
		// so that later messages stack below it.
		if (pendingText != "") {
			Session.resources.textRenderer.draw(g, 10, textY, pendingText);
			pendingText = "";
			textY += Session.resources.textRenderer.lineHeight;
		}
		// Fixed mode repaints only after a change has marked it dirty.
		if (fixed) {
			if (dirty) {
				g.setColor(0x000000);
				g.fillRect(x, y, width - 1, height - 1);
				g.setColor(0x6380b3);
				g.drawRect(x, y, width - 1, height - 1);
				// Clipping to the filled width lets the four full-width one-pixel stripes below
				// show only as far as the progress.
				g.setClip(x + border + 1, y + border + 1, filled, height - border * 2 - 2);
				g.setColor(0xf6e19e);
				g.fillRect(x + border + 1, y + border + 1,
						width - border * 2 - 2, 1);
	
				g.setColor(0xe8b173);
				g.fillRect(x + border + 1, y + border + 1 + 1,
						width - border * 2 - 2, 1);
				
				g.setColor(0xc78400);
				g.fillRect(x + border + 1, y + border + 1 + 2,
						width - border * 2 - 2, 1);
								
				g.setColor(0xe8b173);
				g.fillRect(x + border + 1, y + border + 1 + 3,
						width - border * 2 - 2, 1);
				g.setClip(0, 0, 176, 208);
				dirty = false;
			}
		} else {			
			g.setColor(0x000000);
			g.fillRect(x, y, width - 1, height - 1);
			g.setColor(0x6380b3);
			g.drawRect(x, y, width - 1, height - 1);
			// In sliding mode the clip covers the whole inner track, so the segment is cut off at
			// either end while it enters or leaves.
			g.setClip(x + border + 1, y + border + 1, width - border * 2 - 2, height - border * 2 - 2);
			g.setColor(0xf6e19e);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1,
					barWidth, 1);

			g.setColor(0xe8b173);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1 + 1,
					barWidth, 1);
			
			g.setColor(0xc78400);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1 + 2,
					barWidth, 1);
							
			g.setColor(0xe8b173);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1 + 3,
					barWidth, 1);
			g.setClip(0, 0, 176, 208);
		}
		Session.resources.repaintNeeded = false;
	}
	
	public final void update() {
		int keyStates = Platform.input.poll();
		// The key bits are checked in order and each overwrites errorCode, so when several are set
		// at once the last one wins (3 over 2 over 1).
		if ((keyStates & 4) != 0 && keysEnabled) {
			ContentNavigator.errorCode = 1;
		}
		if ((keyStates & 0x40) != 0 && keysEnabled) {
			ContentNavigator.errorCode = 2;
		}
		if ((keyStates & 0x80) != 0 && keysEnabled) {
			ContentNavigator.errorCode = 3;
		}
		if (!fixed) {
			// Moves the segment 5 pixels per update and, once it passes the track end, restarts it
			// left of the track: with barWidth 20 and border 2 it restarts at -18, hidden by the
			// clip.
			scrollOffset += 5;
			if (scrollOffset > trackWidth) {
				scrollOffset = -barWidth + border;
			}
		}
	}
}
