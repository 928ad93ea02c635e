/*
 * Runs the program's screens as a state machine driven by the byte state. keyPressed reads the key
 * for the current state and may call ContentNavigator, open an SmsComposeForm, start an SMS or
 * start a download. paint then draws whatever state holds. The constructor must run first: it
 * stores the single instance and makes this object the GameScreen's key handler and key owner. The
 * download runs on a thread of its own and changes state from there, which is why state is
 * volatile. resources must be loaded before the first paint, because paint reads its text
 * renderer.
 */
package box;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Animation;
import engine.GameScreen;
import engine.Resources;
import engine.StringUtil;
import platform.Platform;
import sms.SmsSender;

/**
 * The program's screens after the splash and the canvas's key handler. States: 0 main menu,
 * 1 catalogue list, 2 SMS text, 3 postcard, 4 first-run notice, 5 download, 6 error, 7 buy,
 * 8 send result, 11 sending, 17 voice card, 20 voice card order, 23 releases.
 */
public final class Session implements Animation, Runnable {

	public static Session instance;
	/**
	 * Filled by StringUtil.loadResources; paint, paintText and paintList all draw text through its
	 * textRenderer.
	 */
	public static Resources resources;
	public static ProgressIndicator progress;
	public static SmsSender currentSender;

	/**
	 * phoneNumber, scheduleText and scheduleTime feed the voice card order in state 20; an empty
	 * scheduleText is shown as the localized "Now".
	 */
	public String phoneNumber;
	public String scheduleText;
	public String scheduleTime;
	public byte previousState;
	public SmsComposeForm composeForm;
	/**
	 * Cleared when the state 11 screen has been painted.
	 */
	public volatile boolean waiting;
	public boolean lastSendOk;

	private GameScreen screen;
	private Slider slider;
	/**
	 * Written by the download thread through showItem and showError, and read by the canvas
	 * thread.
	 */
	volatile byte state;
	/**
	 * The screen that a form was opened from; any key on the send result screen (8) returns to it.
	 */
	private byte returnState;
	private int menuIndex;
	private int releaseIndex;
	/**
	 * True while the main menu is being used to pick a postcard for composeForm; back at the menu,
	 * or FIRE on a postcard, clears it and restores the navigator position saved by push().
	 */
	private boolean picking;
	String text;
	Image picture;
	/**
	 * 0 shows "Download failed"; any other value shows "Download cancelled".
	 */
	int errorCode;

	public Session(GameScreen screen) {
		instance = this;
		this.screen = screen;
		// GameScreen forwards a key only while current == handler, so both must point here for
		// keyPressed to be called.
		screen.handler = this;
		Platform.input.current = this;
		ContentNavigator.loadMainList();
		progress = new ProgressIndicator(156, 10, 1, true, true, 20);
		progress.x = 10;
		progress.y = 100;
		slider = new Slider(new Platform());
	}

	public final void setState(byte s) {
		previousState = state;
		state = s;
		// Entering the result screen after a successful send from a mode 4 form stores the
		// activation; composeForm is read only when lastSendOk is true.
		if (s == 8 && lastSendOk && composeForm.mode == 4) {
			SmsBox.storeActivation();
			SmsBox.activated = true;
		}
		screen.repaint();
	}

	/** A value of /data/main.lst: a catalogue file, friend, releases, buy or exit. */
	public final void handleAction(String action) {
		// The selected main menu row's name becomes the catalogue title or the form title.
		String name = ContentNavigator.resourceIndex.getName(menuIndex);
		if (action.startsWith("/")) {
			ContentNavigator.loadTree(action, name);
			ContentNavigator.goForward();
			setState((byte) 1);
		} else if (action.equals("friend")) {
			SmsComposeForm form = new SmsComposeForm(name, (byte) 3);
			form.setMessageText(AppConfig.friendSms);
			open(form);
		} else if (action.equals("releases")) {
			setState((byte) 23);
		} else if (action.equals("buy")) {
			setState((byte) 7);
		} else if (action.equals("exit")) {
			SmsBox.instance.exit();
		}
	}

	/** The form picks a postcard: its link is added to the form's text. */
	public final void addPostcard(SmsComposeForm form) {
		composeForm = form;
		picking = true;
		// Saves the navigator position so that backing out of picking can pop() back to it.
		ContentNavigator.push();
		setState((byte) 0);
		// Brings the canvas back in place of the form.
		Platform.showCanvas(SmsBox.instance);
	}

	public final void showError(int code) {
		errorCode = code;
		setState((byte) 6);
	}

	private void open(SmsComposeForm form) {
		composeForm = form;
		returnState = state;
		form.show(SmsBox.instance);
	}

	private SmsComposeForm orderForm(String title, String text) {
		// Mode 4 for the buy screen (7), which setState treats as the activation purchase, and
		// mode 6 for a release order.
		SmsComposeForm form = new SmsComposeForm(title, (byte) (state == 7 ? 4 : 6));
		form.phoneField.setString(AppConfig.shortNumber);
		form.setMessageText(text);
		return form;
	}

	public final void keyPressed(int keyCode) {
		// -7 and -8 act as back and -6 as FIRE. Back gets action 0, so it neither fires nor moves.
		boolean back = keyCode == -7 || keyCode == -8;
		int action = keyCode == -6 ? Canvas.FIRE : back ? 0 : screen.getGameAction(keyCode);
		boolean fire = action == Canvas.FIRE;
		int move = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
		// The switch may change state, so the back handling below must use the screen the key
		// arrived on.
		byte shown = state;
		switch (state) {
		case 0:
			menuIndex = step(menuIndex, move, ContentNavigator.resourceIndex.getCount());
			if (fire) {
				handleAction(ContentNavigator.resourceIndex.getValue(menuIndex));
			} else if (back && picking) {
				picking = false;
				ContentNavigator.pop();
				composeForm.show(SmsBox.instance);
			}
			break;
		case 1:
			ContentNavigator.setIndex(step(ContentNavigator.currentIndex(), move, ContentNavigator.countItems()));
			if (fire) {
				// 1 is an SMS text, 2 a postcard entry and 3 a voice card asset; any other result
				// stays in state 1.
				byte r = ContentNavigator.goForward();
				if (r == 1) {
					text = ContentNavigator.getCurrentName();
					setState((byte) 2);
				} else if (r == 2) {
					ContentNavigator.entry = ContentNavigator.getCurrentEntry();
					openItem();
				} else if (r == 3) {
					ContentNavigator.asset = ContentNavigator.getCurrentAsset();
					openItem();
				}
			} else if (back) {
				ContentNavigator.goBack();
				if (ContentNavigator.isAtRoot()) setState((byte) 0);
			}
			break;
		case 2:
			if (fire) {
				SmsComposeForm form = new SmsComposeForm(ContentNavigator.getTitle(), (byte) 2);
				form.setMessageText(text);
				open(form);
			}
			break;
		case 3:
			if (fire && picking) {
				picking = false;
				// For entry id 1 this appends a space, AppConfig.trurl and "1".
				composeForm.setMessageText(composeForm.messageField.getString() + " " + AppConfig.trurl + ContentNavigator.entry.id);
				ContentNavigator.pop();
				composeForm.show(SmsBox.instance);
			}
			break;
		case 4:
			if (fire) {
				// The notice is confirmed once; with firstRun cleared, later missing items
				// download at once.
				ContentNavigator.markFirstRun();
				ContentNavigator.firstRun = false;
				download();
			}
			break;
		case 6:
			// On the error screen, any key acts as back.
			back = true;
			break;
		case 7:
			if (fire) open(orderForm(StringUtil.localize("Buy"), AppConfig.paymentText));
			if (back) setState((byte) 0);
			break;
		case 8:
			setState(returnState);
			break;
		case 17:
			if (fire) open(new SmsComposeForm(ContentNavigator.asset.name, (byte) 0));
			break;
		case 20:
			if (fire) {
				// Makes the result screen return to the order screen. The text is the sound
				// payment text, the asset value and the phone number, with scheduleTime joined
				// directly to the number.
				returnState = 20;
				new SmsSender(composeForm).send(AppConfig.shortNumberSound, AppConfig.paymentTextSound + " " + ContentNavigator.asset.value + " " + phoneNumber + scheduleTime, false);
			} else if (back) {
				setState((byte) 17);
			}
			break;
		case 23:
			releaseIndex = step(releaseIndex, move, AppConfig.getReleaseCount());
			if (fire) open(orderForm(AppConfig.getReleaseName(releaseIndex), AppConfig.getReleaseCode(releaseIndex)));
			if (back) setState((byte) 0);
			break;
		}
		// every item screen goes back to its list
		if (back && (shown == 2 || shown == 3 || shown == 4 || shown == 6 || shown == 17)) {
			ContentNavigator.goBack();
			setState((byte) 1);
		}
		screen.repaint();
	}

	private static int step(int index, int move, int count) {
		// Wraps around: index 0, move -1, count 3 gives (0 - 1 + 3) % 3 = 2. An empty list gives
		// 0.
		return count == 0 ? 0 : (index + move + count) % count;
	}

	private void openItem() {
		// Voice cards (compressed) load as assets and postcards as entries. If neither is stored,
		// the first-run notice or a download follows.
		boolean found = ContentNavigator.compressed
				? ContentNavigator.loadAsset(ContentNavigator.asset, true)
				: ContentNavigator.loadEntry(ContentNavigator.entry, true);
		if (found) {
			showItem();
		} else if (ContentNavigator.firstRun) {
			setState((byte) 4);
		} else {
			download();
		}
	}

	private void showItem() {
		try {
			// A picture that fails to decode leaves picture null, and the item is shown without
			// one.
			picture = Image.createImage(ContentNavigator.imageData, 0, ContentNavigator.imageData.length);
		} catch (Exception e) {
			picture = null;
		}
		setState(ContentNavigator.compressed ? (byte) 17 : (byte) 3);
	}

	private void download() {
		// Cleared so that run() can tell a plain failure from one that set a code.
		ContentNavigator.errorCode = 0;
		setState((byte) 5);
		// Starts the GameScreen repaint loop, which animates the progress bar while the download
		// thread runs.
		screen.start();
		new Thread(this).start();
	}

	/** The download of state 5: Trurl + id, stored by ContentNavigator.downloadData. */
	public final void run() {
		int id = ContentNavigator.compressed ? ContentNavigator.asset.id : ContentNavigator.entry.id;
		int length = ContentNavigator.compressed ? ContentNavigator.asset.size : ContentNavigator.entry.length;
		byte[] data = ContentNavigator.downloadData(AppConfig.trurl + id, length, id);
		// Ends the repaint loop. Key ownership comes back here because the progress indicator
		// holds the keys during the download.
		screen.stop();
		Platform.input.current = this;
		if (data != null) {
			ContentNavigator.imageData = data;
			showItem();
		} else if (ContentNavigator.errorCode == 0) {
			showError(0);
		}
	}

	public final void reset() {
	}

	public final void hide() {
	}

	public final void paint(Graphics g) {
		int width = screen.getWidth();
		int height = screen.getHeight();
		Resources.TextRenderer r = resources.textRenderer;
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xf6e19e);
		int y = 4;
		switch (state) {
		case 0:
			Vector names = new Vector();
			for (int i = 0; i < ContentNavigator.resourceIndex.getCount(); i++) {
				names.addElement(ContentNavigator.resourceIndex.getName(i));
			}
			paintList(g, StringUtil.localize("Menu"), names, menuIndex);
			break;
		case 1:
			Vector labels = new Vector();
			for (int i = 0; i < ContentNavigator.countItems(); i++) {
				// The list's rows start at element 2 of the current vector. A Vector row is
				// labelled by its first element, a Message or Profile by its name, and anything
				// else by itself.
				Object o = ContentNavigator.current.elementAt(i + 2);
				labels.addElement(o instanceof Vector ? ((Vector) o).elementAt(0)
						: o instanceof Message ? ((Message) o).name
						: o instanceof Profile ? ((Profile) o).name : o);
			}
			paintList(g, ContentNavigator.getTitle(), labels, ContentNavigator.currentIndex());
			break;
		case 2:
			paintText(g, paintText(g, y, ContentNavigator.getTitle()) + 4, text);
			break;
		case 3:
		case 17:
			y = paintText(g, y, state == 3 ? ContentNavigator.entry.name : ContentNavigator.asset.name);
			if (picture != null) {
				g.drawImage(picture, width / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += picture.getHeight();
			}
			if (state == 3) paintText(g, y + 4, ContentNavigator.entry.text);
			break;
		case 4:
			paintText(g, y, StringUtil.localize("Internet"));
			break;
		case 5:
			paintText(g, y, StringUtil.localize("Loading"));
			// State 5 returns early, so the soft key labels are not drawn; each frame advances the
			// progress indicator.
			progress.invalidate();
			progress.paint(g);
			progress.update();
			return;
		case 6:
			paintText(g, y, StringUtil.localize(errorCode == 0 ? "Download failed" : "Download cancelled"));
			break;
		case 7:
			paintText(g, paintText(g, y, StringUtil.localize("Buy")) + 4, StringUtil.localize("Buy text"));
			break;
		case 8:
			paintText(g, y, StringUtil.localize(lastSendOk ? "Sent" : "Not sent"));
			break;
		case 11:
			paintText(g, y, StringUtil.localize("Sending"));
			waiting = false;
			return;
		case 20:
			y = paintText(g, y, StringUtil.localize("Number:") + " " + phoneNumber);
			paintText(g, y, StringUtil.localize("Time:") + " " + (scheduleText.length() == 0 ? StringUtil.localize("Now") : scheduleText));
			break;
		case 23:
			Vector releases = new Vector();
			for (int i = 0; i < AppConfig.getReleaseCount(); i++) {
				releases.addElement(AppConfig.getReleaseName(i));
			}
			paintList(g, ContentNavigator.resourceIndex.getName(menuIndex), releases, releaseIndex);
			break;
		}
		g.setColor(0xf6e19e);
		// "OK" is drawn at the bottom left and "Back" right-aligned at the bottom right.
		r.draw(g, 2, height - r.lineHeight - 1, StringUtil.localize("OK"));
		r.draw(g, width - r.font.stringWidth(StringUtil.localize("Back")) - 2, height - r.lineHeight - 1, StringUtil.localize("Back"));
	}

	/** Draws s word-wrapped from y; returns the y under it. */
	private int paintText(Graphics g, int y, String s) {
		Resources.TextRenderer r = resources.textRenderer;
		// Leaves a 4-pixel margin on each side. A null s draws nothing and returns y unchanged.
		int width = screen.getWidth() - 8;
		int start = 0;
		while (s != null && start < s.length()) {
			int end = start + 1;
			int space = -1;
			// Grows the line one character at a time while the text up to end still fits, stopping
			// at a newline, and remembers the last space seen.
			while (end < s.length() && s.charAt(end) != '\n' && r.font.substringWidth(s, start, end + 1 - start) <= width) {
				if (s.charAt(end) == ' ') space = end;
				end++;
			}
			// A line that stopped inside the text is cut back to its last space, if it has one.
			// Otherwise a word too long for the width is split.
			if (end < s.length() && s.charAt(end) != '\n' && space > start) end = space;
			r.draw(g, 4, y, s.substring(start, end));
			y += r.lineHeight;
			// Skips the space or newline that ended the line so the next line does not start with
			// it.
			start = end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
		}
		return y;
	}

	/** A title and the rows that fit, the selected one marked, with the slider when they don't all fit. */
	private void paintList(Graphics g, String title, Vector rows, int index) {
		Resources.TextRenderer r = resources.textRenderer;
		int top = paintText(g, 4, title) + 4;
		// Rows that fit between the title and the soft key row. For example, height 320, top 30
		// and lineHeight 15 give (320 - 30 - 15 - 4) / 15 = 18.
		int visible = (screen.getHeight() - top - r.lineHeight - 4) / r.lineHeight;
		// Scrolls so the selected row is the last one visible: with index 20 and 18 visible rows,
		// rows 3 through 20 are drawn.
		int first = index < visible ? 0 : index - visible + 1;
		for (int i = first; i < rows.size() && i < first + visible; i++) {
			int y = top + (i - first) * r.lineHeight;
			if (i == index) {
				g.setColor(0x6380b3);
				g.fillRect(0, y, screen.getWidth() - 6, r.lineHeight);
			}
			g.setColor(0xf6e19e);
			r.draw(g, 4, y, (String) rows.elementAt(i));
		}
		slider.dirty = rows.size() > visible;
		slider.x = screen.getWidth() - 4;
		slider.y = top;
		slider.extent = visible * r.lineHeight;
		// The thumb is proportional to the share of rows shown: 18 visible out of 36 with an
		// extent of 270 gives a thumb of 135.
		slider.thumbSize = slider.extent * visible / rows.size();
		slider.range = rows.size() - 1;
		slider.value = index;
		slider.paint(g);
	}
}
