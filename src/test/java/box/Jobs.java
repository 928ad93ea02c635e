package box;

import java.lang.reflect.Field;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.junit.Assert;
import emulator.SmsBoxJobsTest;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import engine.GameScreen;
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

	/** The form's command of that name. */
	static Command commandOf(SmsComposeForm form, String name) throws Exception {
		Field field = SmsComposeForm.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command) field.get(form);
	}

	/** Runs the form's command, as its soft key does. */
	void command(String name) throws Exception {
		SmsComposeForm form = Session.instance.composeForm;
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(commandOf(form, name), form);
	}

	/** From the main menu to the form that sends SMS text n of the first list. */
	SmsComposeForm textForm(int n) {
		keys(new int[] {FIRE, FIRE, FIRE}, 1);
		for (int i = 0; i < n; i++) {
			key(DOWN);
		}
		keys(new int[] {FIRE}, 2);
		key(FIRE);
		assertSame(Session.instance.composeForm, shown(SmsComposeForm.class));
		return Session.instance.composeForm;
	}

	/** Sends the form's text to number and waits for the result screen. */
	void send(String number) throws Exception {
		Session.instance.composeForm.phoneField.setString(number);
		command("sendCommand");
		waitState(8);
	}

	/** Waits until the display shows a displayable of this type, and returns it. */
	Displayable shown(Class type) {
		for (int i = 0; i < 500 && !type.isInstance(MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent()); i++) {
			sleep(10);
		}
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	public void startShowsMainMenu() {
		start();
		assertEquals("4444", AppConfig.shortNumber);
		assertEquals("\u041D\u043E\u0432\u043E\u0433\u043E\u0434\u043D\u0438\u0439 \u0432\u044B\u043F\u0443\u0441\u043A", AppConfig.getReleaseName(0));
		assertSame(Session.instance, Platform.canvas.currentScreen);
		assertSame(Platform.canvas, shown(GameScreen.class));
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

	/** A bundled postcard loads from the message given, whichever the last one opened was. */
	public void viewBundledPostcard() {
		start();
		openList(1);
		assertTrue(ContentNavigator.loadEntry(ContentNavigator.getCurrentEntry(), true));
		keys(new int[] {FIRE}, 3);
		assertEquals(1, ContentNavigator.entry.id);
		assertNotNull(Session.instance.picture);
		keys(new int[] {RIGHT_SOFT}, 1);
	}

	/** Downloads postcard 2 after the first-run notice; the record store keeps it, not a body cut short. */
	public void downloadPostcard() throws Exception {
		SmsBoxJobsTest.serve(0);
		start();
		openList(1);
		keys(new int[] {DOWN, FIRE}, 4);
		keys(new int[] {FIRE}, 3);
		assertEquals(2, ContentNavigator.entry.id);
		assertNotNull(Session.instance.picture);
		assertEquals(new Integer(2), ContentNavigator.cacheIds.elementAt(0));
		assertNull(ContentNavigator.downloadData(AppConfig.trurl + 2, 300, 2));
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
		assertEquals(501, ContentNavigator.asset.id);
		assertNotNull(Session.instance.picture);
		keys(new int[] {RIGHT_SOFT, DOWN, FIRE}, 4);
		keys(new int[] {FIRE}, 17);
		assertEquals(502, ContentNavigator.asset.id);
		assertNotNull(Session.instance.picture);
		assertEquals(1, ContentNavigator.cacheIds.size());
		assertNotNull(RmsStore.readRecordData(((Integer) ContentNavigator.cacheRecordIds.elementAt(0)).intValue()));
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

	/** An empty number sends nothing; a number gets the text, then any key goes back to it. */
	public void sendText() throws Exception {
		start();
		textForm(1);
		command("sendCommand");
		sleep(200);
		assertEquals(2, Session.instance.state);
		assertEquals(-1, SmsBoxJobsTest.printed().indexOf("SMS to"));
		send("79001234567");
		assertTrue(Session.instance.lastSendOk);
		assertTrue(SmsBoxJobsTest.printed().contains("SMS to 79001234567: \u041F\u0443\u0441\u0442\u044C \u0432 \u043D\u043E\u0432\u043E\u043C \u0433\u043E\u0434\u0443 \u0441\u0431\u0443\u0434\u0443\u0442\u0441\u044F \u0432\u0441\u0435 \u043C\u0435\u0447\u0442\u044B!\n"));
		keys(new int[] {FIRE}, 2);
	}

	/** Translit sends Latin letters; the form's Back returns to the text. */
	public void sendTranslit() throws Exception {
		start();
		textForm(0).translitGroup.setSelectedIndex(0, true);
		send("79001234567");
		assertTrue(SmsBoxJobsTest.printed().contains("SMS to 79001234567: S Novym godom! Pust' on budet dobrym i svetlym.\n"));
		keys(new int[] {FIRE, FIRE}, 2);
		command("backCommand");
		waitState(2);
		assertSame(Platform.canvas, shown(GameScreen.class));
	}

	/** The numbers sent to come back: the newest fills the form, the list picks an older one. */
	public void pickRecentNumber() throws Exception {
		start();
		textForm(0);
		send("79001111111");
		keys(new int[] {FIRE, FIRE}, 2);
		send("79002222222");
		keys(new int[] {FIRE, FIRE}, 2);
		SmsComposeForm form = Session.instance.composeForm;
		assertEquals("79002222222", form.phoneField.getString());
		form.commandAction(commandOf(form, "recentNumbersCommand"), (Item) form.phoneField);
		List list = (List) shown(List.class);
		assertEquals("79001111111", list.getString(1));
		list.setSelectedIndex(1, true);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
		assertSame(form, shown(SmsComposeForm.class));
		assertEquals("79001111111", form.phoneField.getString());
	}

	/** Back at the main menu leaves the form as it was; a picked postcard adds its link. */
	public void addPostcardLink() throws Exception {
		start();
		SmsComposeForm form = textForm(0);
		String text = form.messageField.getString();
		command("addPostcardCommand");
		keys(new int[] {RIGHT_SOFT}, 0);
		assertSame(form, shown(SmsComposeForm.class));
		assertEquals(text, form.messageField.getString());
		command("addPostcardCommand");
		openList(1);
		keys(new int[] {FIRE}, 3);
		key(FIRE);
		assertSame(form, shown(SmsComposeForm.class));
		assertEquals(text + " http://127.0.0.1:8765/1", form.messageField.getString());
	}

	public void tellFriend() throws Exception {
		start();
		key(DOWN);
		key(FIRE);
		assertSame(Session.instance.composeForm, shown(SmsComposeForm.class));
		send("79001234567");
		assertTrue(SmsBoxJobsTest.printed().contains("SMS to 79001234567: \u041F\u0440\u0438\u0432\u0435\u0442!"));
		keys(new int[] {FIRE}, 0);
	}

	/** From the main menu to the voice card order form of voice card 501. */
	SmsComposeForm orderForm() {
		openList(2);
		keys(new int[] {FIRE}, 17);
		key(FIRE);
		return (SmsComposeForm) shown(SmsComposeForm.class);
	}

	/** An empty number does nothing; Back goes to the card; the paid SMS is refused, not sent. */
	public void orderVoiceCardNow() throws Exception {
		start();
		orderForm();
		command("sendCommand");
		assertSame(Session.instance.composeForm, shown(SmsComposeForm.class));
		Session.instance.composeForm.phoneField.setString("89001234567");
		command("sendCommand");
		waitState(20);
		assertEquals("79001234567", Session.instance.phoneNumber);
		assertEquals("", Session.instance.scheduleText);
		keys(new int[] {RIGHT_SOFT, FIRE}, 17);
		shown(SmsComposeForm.class);
		command("sendCommand");
		waitState(20);
		keys(new int[] {FIRE}, 8);
		assertFalse(Session.instance.lastSendOk);
		assertTrue(SmsBoxJobsTest.printed().contains("SMS to 4445 refused, no operator billing: VOICE DM 79001234567\n"));
		keys(new int[] {FIRE}, 20);
	}

	public void orderVoiceCardAtTime() throws Exception {
		start();
		SmsComposeForm form = orderForm();
		form.sendTimeGroup.setSelectedIndex(1, true);
		for (int i = 0; i < 500 && form.size() < 4; i++) {
			sleep(10);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(2009, Calendar.MARCH, 5, 9, 7);
		form.sendDateField.setDate(calendar.getTime());
		form.phoneField.setString("+79001234567");
		command("sendCommand");
		waitState(20);
		assertEquals("05/03/09 \u0432 09:07", Session.instance.scheduleText);
		keys(new int[] {FIRE}, 8);
		assertTrue(SmsBoxJobsTest.printed().contains(": VOICE DM 79001234567+200903050907\n"));
	}

	public void orderRelease() throws Exception {
		start();
		keys(new int[] {DOWN, DOWN, FIRE}, 23);
		key(DOWN);
		key(FIRE);
		SmsComposeForm form = (SmsComposeForm) shown(SmsComposeForm.class);
		assertEquals("4444", form.phoneField.getString());
		assertEquals("BOX R2", form.messageField.getString());
		command("sendCommand");
		waitState(8);
		assertTrue(SmsBoxJobsTest.printed().contains("SMS to 4444 refused, no operator billing: BOX R2\n"));
		keys(new int[] {FIRE}, 23);
		key(FIRE);
		shown(SmsComposeForm.class);
		command("backCommand");
		assertSame(Platform.canvas, shown(GameScreen.class));
		assertEquals(23, Session.instance.state);
	}

	/** Back from the tell-a-friend form offers the activation; unpaid, the demo stays. */
	public void unpaidBuyStaysDemo() throws Exception {
		start();
		key(DOWN);
		key(FIRE);
		shown(SmsComposeForm.class);
		command("backCommand");
		waitState(7);
		key(FIRE);
		SmsComposeForm form = (SmsComposeForm) shown(SmsComposeForm.class);
		assertEquals("4444", form.phoneField.getString());
		assertEquals("BOX 1001", form.messageField.getString());
		command("sendCommand");
		waitState(8);
		assertFalse(SmsBox.activated);
		assertFalse(SmsBox.checkActivation());
		keys(new int[] {FIRE}, 7);
		keys(new int[] {RIGHT_SOFT}, 0);
	}

	/** With billing switched on by this test, the buy activates. */
	public void paidBuy() throws Exception {
		start();
		assertFalse(SmsBox.activated);
		keys(new int[] {DOWN, DOWN, DOWN, FIRE}, 7);
		key(FIRE);
		shown(SmsComposeForm.class);
		Connection.billing = true;
		try {
			command("sendCommand");
			waitState(8);
		} finally {
			Connection.billing = false;
		}
		assertTrue(Session.instance.lastSendOk);
		assertTrue(SmsBox.activated);
	}

	/** The next start finds the activation. */
	public void activatedAfterRestart() {
		start();
		assertTrue(SmsBox.activated);
	}
}
