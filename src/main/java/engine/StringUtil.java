package engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import box.Session;

/**
 * Text helpers: JAD escapes, jar text files, the string table and interface images, translit.
 */
public final class StringUtil {

	private static Hashtable strings = new Hashtable();

	private static final String[] LATIN = {
		"a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p",
		"r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "'", "y", "'", "e", "yu", "ya"
	};

	/** Turns the \\uXXXX escapes of a JAD value into characters; a null value throws. */
	public static String decode(String s) {
		StringBuffer sb = new StringBuffer();
		int length = s.length();
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 5 < length && s.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A jar resource read as UTF-8 text. */
	public static StringBuffer readFile(String name) throws IOException {
		InputStream is = new Object().getClass().getResourceAsStream(name);
		if (is == null) throw new IOException(name);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		is.close();
		return new StringBuffer(new String(bos.toByteArray(), "UTF-8"));
	}

	/**
	 * Loads the interface images dir + n + "_" + code + ".png" into Session.resources (a missing
	 * one stays null), then the string table dir + lang, one "key=value" a line.
	 */
	public static void loadResources(int code, String dir, String lang) throws IOException {
		Resources resources = new Resources();
		for (int n = 0; n < resources.images.length; n++) {
			resources.images[n] = new Resources.Picture();
			try {
				resources.images[n].image = Image.createImage(dir + n + "_" + code + ".png");
			} catch (IOException ioe) { }
		}
		Session.resources = resources;
		String table = readFile(dir + lang).toString();
		int start = 0;
		while (start < table.length()) {
			int end = table.indexOf('\n', start);
			if (end < 0) end = table.length();
			int eq = table.indexOf('=', start);
			if (eq > start && eq < end) {
				strings.put(table.substring(start, eq), table.substring(eq + 1, end));
			}
			start = end + 1;
		}
	}

	public static String localize(String key) {
		String s = (String) strings.get(key);
		return s == null ? key : s;
	}

	/** Cyrillic letters to Latin ones; everything else stays. */
	public static StringBuffer transliterate(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '\u0430' && c <= '\u044F') {
				sb.append(LATIN[c - '\u0430']);
			} else if (c >= '\u0410' && c <= '\u042F') {
				String l = LATIN[c - '\u0410'];
				sb.append(Character.toUpperCase(l.charAt(0))).append(l.substring(1));
			} else if (c == '\u0451') {
				sb.append("yo");
			} else if (c == '\u0401') {
				sb.append("Yo");
			} else {
				sb.append(c);
			}
		}
		return sb;
	}
}
