package emulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job of box.Jobs in MicroEmulator, without a window: the program's classes are loaded
 * by a fresh MIDletClassLoader per test, as the emulator loads them, with the project's JAD.
 */
public class SmsBoxJobsTest {

	private static Common common;
	private static HttpServer server;
	private static volatile int delay;
	private static ByteArrayOutputStream printed;

	/** A job that hangs fails after half a minute, with the stack of the thread it hangs in. */
	@Rule
	public Timeout timeout = Timeout.builder().withTimeout(30, TimeUnit.SECONDS).withLookingForStuckThread(true).build();

	/** Sets the emulator up once, inside the first job's time limit. */
	private static void setUpEmulator() throws Exception {
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context) {
			{
				jad = new JadProperties();
				jad.read(new FileInputStream("SmsBox.jad"));
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		common.setDevice(device);
	}

	/** Serves stubs/content on the JAD's Trurl, each body after delay milliseconds. */
	public static void serve(int delay) throws IOException {
		SmsBoxJobsTest.delay = delay;
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File("stubs/content", exchange.getRequestURI().getPath().substring(1));
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] data = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().flush();
					try {
						Thread.sleep(SmsBoxJobsTest.delay);
					} catch (InterruptedException e) { }
					exchange.getResponseBody().write(data);
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServing() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** Runs box.Jobs.job() with the program's packages loaded afresh and an empty record store. */
	private static void run(String job) throws Throwable {
		if (common == null) setUpEmulator();
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		restart(job);
	}

	/** Runs box.Jobs.job() with the program's packages loaded afresh and the same record store. */
	private static void restart(String job) throws Throwable {
		MIDletClassLoader loader = new MIDletClassLoader(SmsBoxJobsTest.class.getClassLoader()) {
			public boolean classLoadByParent(String name) {
				return !(name.startsWith("box.") || name.startsWith("engine.") || name.startsWith("platform.") || name.startsWith("sms."));
			}
		};
		// The emulator would swap the program's Timer for its MIDletTimer, whose thread can miss the
		// first task scheduled (its wait is not in the lock it scans the tasks in): the splash then
		// never ends. The program's threads and timers stay the platform's own here.
		Field config = MIDletClassLoader.class.getDeclaredField("config");
		config.setAccessible(true);
		((InstrumentationConfig) config.get(loader)).setEnhanceThreadCreation(false);
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.addURL(new File("target/test-classes").toURI().toURL());
		MIDletResourceLoader.classLoader = loader;
		Class jobs = loader.loadClass("box.Jobs");
		PrintStream out = System.out;
		printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			jobs.getMethod(job).invoke(jobs.newInstance());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			System.setOut(out);
		}
	}

	/** What the program printed so far in this job: the SMS stand-in's lines. */
	public static String printed() throws IOException {
		return printed.toString("UTF-8");
	}

	@Test public void startShowsMainMenu() throws Throwable { run("startShowsMainMenu"); }

	@Test public void browseCatalogue() throws Throwable { run("browseCatalogue"); }

	@Test public void readText() throws Throwable { run("readText"); }

	@Test public void viewBundledPostcard() throws Throwable { run("viewBundledPostcard"); }

	@Test public void downloadPostcardThenFromStore() throws Throwable {
		run("downloadPostcard");
		stopServing();
		restart("postcardFromStore");
	}

	@Test public void viewVoiceCards() throws Throwable { run("viewVoiceCards"); }

	@Test public void downloadWithoutServer() throws Throwable { run("downloadWithoutServer"); }

	@Test public void cancelDownload() throws Throwable { run("cancelDownload"); }

	@Test public void sendText() throws Throwable { run("sendText"); }

	@Test public void sendTranslit() throws Throwable { run("sendTranslit"); }

	@Test public void pickRecentNumber() throws Throwable { run("pickRecentNumber"); }

	@Test public void addPostcardLink() throws Throwable { run("addPostcardLink"); }

	@Test public void tellFriend() throws Throwable { run("tellFriend"); }

	@Test public void orderVoiceCardNow() throws Throwable { run("orderVoiceCardNow"); }

	@Test public void orderVoiceCardAtTime() throws Throwable { run("orderVoiceCardAtTime"); }

	@Test public void orderRelease() throws Throwable { run("orderRelease"); }

	@Test public void unpaidBuyStaysDemo() throws Throwable { run("unpaidBuyStaysDemo"); }

	@Test public void paidBuyIsFoundOnNextStart() throws Throwable {
		run("paidBuy");
		restart("activatedAfterRestart");
	}
}
