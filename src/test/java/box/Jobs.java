package box;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import emulator.SmsBoxJobsTest;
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

	/** Presses a key on the canvas and waits until the display has handled it. */
	void key(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		for (int i = 0; i < 500 && !done[0]; i++) {
			sleep(10);
		}
	}

	/** Presses the keys, then checks that the session is (or comes) in state s. */
	void keys(int[] codes, int s) {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
		waitState(s);
	}

	/** From the main menu to the list of postcards (open == 1) or of voice cards (2). */
	void openList(int open) {
		keys(new int[] {FIRE}, 1);
		for (int i = 0; i < open; i++) {
			key(DOWN);
		}
		keys(new int[] {FIRE}, 1);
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

	public void browseCatalogue() {
		start();
		keys(new int[] {FIRE}, 1);
		assertEquals("\u041A\u0430\u0442\u0430\u043B\u043E\u0433", ContentNavigator.getTitle());
		keys(new int[] {FIRE, DOWN, FIRE}, 1);
		assertEquals("\u0420\u043E\u0436\u0434\u0435\u0441\u0442\u0432\u043E", ContentNavigator.getTitle());
		assertEquals(2, ContentNavigator.countItems());
		keys(new int[] {RIGHT_SOFT}, 1);
		assertEquals("SMS", ContentNavigator.getTitle());
		assertEquals(1, ContentNavigator.currentIndex());
		keys(new int[] {RIGHT_SOFT}, 1);
		keys(new int[] {CLEAR}, 0);
	}

	public void readText() {
		start();
		keys(new int[] {FIRE, FIRE, FIRE, DOWN, FIRE}, 2);
		assertEquals("\u041F\u0443\u0441\u0442\u044C \u0432 \u043D\u043E\u0432\u043E\u043C \u0433\u043E\u0434\u0443 \u0441\u0431\u0443\u0434\u0443\u0442\u0441\u044F \u0432\u0441\u0435 \u043C\u0435\u0447\u0442\u044B!", Session.instance.text);
		keys(new int[] {RIGHT_SOFT}, 1);
		keys(new int[] {FIRE}, 2);
	}

	public void viewBundledPostcard() {
		start();
		openList(1);
		keys(new int[] {FIRE}, 3);
		assertEquals(1, ContentNavigator.entry.startIndex);
		assertNotNull(Session.instance.picture);
		keys(new int[] {RIGHT_SOFT}, 1);
	}

	/** Downloads postcard 2 after the first-run notice; the record store keeps it. */
	public void downloadPostcard() throws Exception {
		SmsBoxJobsTest.serve(0);
		start();
		openList(1);
		keys(new int[] {DOWN, FIRE}, 4);
		keys(new int[] {FIRE}, 3);
		assertEquals(2, ContentNavigator.entry.startIndex);
		assertNotNull(Session.instance.picture);
		assertEquals(new Integer(2), ContentNavigator.cacheIds.elementAt(0));
	}

	/** The next start, with no server: postcard 2 comes from the record store. */
	public void postcardFromStore() {
		start();
		assertEquals(new Integer(2), ContentNavigator.cacheIds.elementAt(0));
		openList(1);
		keys(new int[] {DOWN, FIRE}, 3);
		assertNotNull(Session.instance.picture);
	}

	/** Voice card 501 is bundled, 502 is downloaded and stored as an asset in place of 2. */
	public void viewVoiceCards() throws Exception {
		SmsBoxJobsTest.serve(0);
		start();
		openList(2);
		keys(new int[] {FIRE}, 17);
		assertEquals(501, ContentNavigator.asset.height);
		assertNotNull(Session.instance.picture);
		keys(new int[] {RIGHT_SOFT, DOWN, FIRE}, 4);
		keys(new int[] {FIRE}, 17);
		assertEquals(502, ContentNavigator.asset.height);
		assertNotNull(Session.instance.picture);
		assertEquals(1, ContentNavigator.cacheIds.size());
		assertNotNull(RmsStore.readRecordData(((Integer) ContentNavigator.cacheResults.elementAt(0)).intValue()));
	}

	/** The first-run notice goes back; with no server the download ends on the error screen. */
	public void downloadWithoutServer() {
		start();
		openList(1);

		keys(new int[] {DOWN, FIRE}, 4);
		keys(new int[] {RIGHT_SOFT}, 1);
		keys(new int[] {DOWN, FIRE}, 4);
		keys(new int[] {FIRE}, 6);
		assertEquals(0, Session.instance.errorCode);
		assertEquals(0, ContentNavigator.cacheIds.size());
		keys(new int[] {FIRE}, 1);
	}

	/** The left soft key during a slow download cancels it: error screen, code 1. */
	public void cancelDownload() throws Exception {
		SmsBoxJobsTest.serve(1500);
		start();
		openList(1);
		keys(new int[] {DOWN, FIRE}, 4);
		keys(new int[] {FIRE}, 5);
		for (int i = 0; i < 500 && Platform.input.current != Session.progress; i++) {
			sleep(10);
		}
		keys(new int[] {LEFT_SOFT}, 6);
		assertEquals(1, Session.instance.errorCode);
		assertEquals(0, ContentNavigator.cacheIds.size());
	}
}
