/*
 * Starts the application: on first start it loads properties and cached record ids and decides
 * whether the content is activated. It then shows two timed splash images while resources load and
 * the menu Session is built, and finally hands the game screen to that menu. Activation is kept in
 * a record store that holds the MIDlet name, written by storeActivation and compared by
 * checkActivation. The static initializer sets the resource code passed to the text resource
 * loader.
 */
package box;

import engine.GameScreen;
import engine.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SmsBox extends MIDlet {

	private boolean paused = false;
	public static int resourceCode;
	public static boolean activated;
	public static SmsBox instance;

	static {
		// resourceCode ends as 4 once the manifest has been read through, or 1 if reading throws
		// IOException.
		try {
			InputStream is = new Object().getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
			int r;
			long s = 0;
			while ((r=is.read()) != -1) {
				s += r;
			}
			resourceCode = (byte) (s % 5 + 5);
			resourceCode = (byte) (resourceCode + 1);
			resourceCode = 4;
		} catch (IOException ioe) {
			resourceCode = 1;
		}
	}

	protected final void startApp() {
		
		// A resume after pauseApp returns here, so the setup below runs only on the first start.
		if (paused) {
			paused = false;
			return;
		}
				
		instance = this;
				
		AppConfig.loadProperties(this);		
		
		ContentNavigator.cacheIds = new Vector();
		ContentNavigator.cacheRecordIds = new Vector();
		RmsStore.loadRecordIds(ContentNavigator.cacheIds, ContentNavigator.cacheRecordIds);

		// A Votk property equal to "99" counts as activated without reading the record store.
		if (AppConfig.votk != null && AppConfig.votk.compareTo("99") == 0) {
			activated = true;
		} else {
			activated = checkActivation();
		}
		
		ContentNavigator.firstRun = ContentNavigator.isFirstRun();
		
		// create game screen
		final GameScreen s = new GameScreen();
		
		// show logo
		final SplashScreen logo = new SplashScreen(s);
		try {			
			logo.image = Image.createImage("/logo-smsbox.png");
		} catch (IOException ioe) { /* not painted */ }
		s.currentScreen = logo;
		Display.getDisplay(this).setCurrent(s);
		s.start();
		
		logo.scheduleAfter(2000);
		
		try {			
			// Resources load while the 2000 ms logo timer runs, so loading overlaps the display
			// time.
			StringUtil.loadResources(resourceCode, "/data/", "ru");
		} catch (IOException ioe) { /* resources not loaded */ }
		
		logo.waitAndFinish();

		try {			
			logo.image = Image.createImage("/splash.png");
			logo.scheduleAfter(2000);
		} catch (IOException e) { /* not painted */ }

		// show menu
		final Session menu = new Session(s);

		// Building the Session overlaps the second splash delay.
		logo.waitAndFinish();
		
		// swap screen
		synchronized (s.currentScreen) {
			s.stop();
			s.currentScreen = menu;
		}
		
	}

	protected final void pauseApp() {
		paused = true;
	}

	protected final void destroyApp(boolean unconditional) {
	}
	
	public final void exit() {
		notifyDestroyed();
	}

	/**
	 * Reads only the first enumerated record and compares its UTF string with the MIDlet name. A
	 * mismatch deletes the whole store, and any failure, an empty store included, returns false.
	 */
	public static final boolean checkActivation() {
		boolean result = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("DemoBoxNewYear2009", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
			DataInputStream dis = new DataInputStream(bais);
			String s = dis.readUTF();
			if (s.compareTo(AppConfig.midletName) == 0) {
				result = true;
			}
			rs.closeRecordStore();
			
			if (!result) {
				RecordStore.deleteRecordStore("DemoBoxNewYear2009");
			}
		} catch (Throwable t) { }
		return result;
	}

	/**
	 * Adds a new record on each call, while checkActivation reads only the first one; failures are
	 * dropped without notice.
	 */
	public static final void storeActivation() {
		try {
			RecordStore rs = RecordStore.openRecordStore("DemoBoxNewYear2009", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(AppConfig.midletName);
			rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			rs.closeRecordStore();
		} catch (Throwable t) { }
	}

}
