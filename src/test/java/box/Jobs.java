package box;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.MIDletBridge;

import engine.StringUtil;
import platform.Platform;

/**
 * The jobs, as a user does them: SmsBox started as the emulator starts it, keys pressed on its
 * canvas. Loaded by the emulator's class loader (see SmsBoxJobsTest); no lambdas here.
 */
public class Jobs extends Assert {

	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	SmsBox midlet;

	void start() {
		midlet = new SmsBox();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
	}

	/** Presses a key on the canvas and waits until the session is in state s. */
	void key(int code, int s) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		waitState(s);
	}

	void waitState(int s) {
		for (int i = 0; i < 500 && Session.instance.state != s; i++) {
			sleep(10);
		}
		assertEquals(s, Session.instance.state);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) { }
	}

	Displayable current() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	public void startShowsMainMenu() {
		start();
		assertEquals("4444", AppConfig.shortNumber);
		assertEquals("\u041D\u043E\u0432\u043E\u0433\u043E\u0434\u043D\u0438\u0439 \u0432\u044B\u043F\u0443\u0441\u043A", AppConfig.getReleaseName(0));
		assertSame(Session.instance, Platform.canvas.currentScreen);
		assertSame(Platform.canvas, current());
		assertEquals("\u041A\u0430\u0442\u0430\u043B\u043E\u0433", ContentNavigator.resourceIndex.getName(0));
		assertEquals("\u041A\u043E\u043C\u0443:", StringUtil.localize("To:"));
		waitState(0);
	}
}
