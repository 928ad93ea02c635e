/*
 * Reads the MIDlet's application properties into static fields once, through loadProperties, and
 * keeps numbered release name and code pairs in two parallel vectors read by index. Text
 * properties go through StringUtil.decode, and a decoding failure leaves only that field null
 * instead of stopping the load. The release getters need loadProperties to have run first, because
 * the vectors are created there.
 */
package box;

import engine.StringUtil;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

final class AppConfig {
	
	public static String shortNumber;	
	public static String paymentText;
	public static String friendSms;
	public static String wapLinkText;
	public static String code;
	public static String trurl;
	public static String trurl2;
	public static String votk;

	public static String midletName;
	public static String serviceCode;
	public static String partnerPrefix;
	
	public static String shortNumberSound;
	public static String paymentTextSound;
	
	public static boolean loaded;
	
	/**
	 * Parallel to releaseCodes: index i of each holds the pair read from the properties with
	 * suffix i+1.
	 */
	private static Vector releaseNames;
	private static Vector releaseCodes;

	public static final void loadProperties(MIDlet mid) {
		mid.getAppProperty("ProviderID");
		midletName = mid.getAppProperty("MIDlet-Name");
		
		try {
			friendSms = StringUtil.decode(mid.getAppProperty("FriendSMS"));
		} catch (Exception e) {
			friendSms = null;
		}
		
		// the property names the key that holds the link text
		String k;
		if ((k = mid.getAppProperty("WapLinkName")) != null) {
			wapLinkText = mid.getAppProperty(k);
		}
				
		try {
			paymentText = StringUtil.decode(mid.getAppProperty("Payment-Text"));
		} catch (Exception e) {
			paymentText = null;
		}
		code = mid.getAppProperty("Code");
		shortNumber = mid.getAppProperty("Short-Number");
		shortNumberSound = mid.getAppProperty("Short-Number-Sound");
		serviceCode = mid.getAppProperty("Service-Code");
		partnerPrefix = mid.getAppProperty("Partner-Prefix");
		
		loadReleases(mid);
		
		try {
			paymentTextSound = StringUtil.decode(mid.getAppProperty("Payment-Text-Sound"));
		} catch (Exception e) {
			paymentTextSound  = null;
		}
		trurl = mid.getAppProperty("Trurl");
		trurl2 = mid.getAppProperty("Trurl2");
		
		votk = mid.getAppProperty("Votk");
	}
	
	/**
	 * Reads Release-Name-1 and Release-Code-1, then suffix 2 and so on, and stops at the first
	 * suffix where either decoded value is null or decoding throws; pairs read before that stay.
	 * For example, if names 1 and 2 exist but Release-Code-2 is missing, the count is 1.
	 */
	private static final void loadReleases(MIDlet mid) {
		releaseNames = new Vector();
		releaseCodes = new Vector();
		String name, code;
		int c = 1;
		try {
			while (true) {
				name = StringUtil.decode(mid.getAppProperty("Release-Name-" + c));
				code = StringUtil.decode(mid.getAppProperty("Release-Code-" + c));
				if (name == null || code == null) break;

				releaseNames.addElement(name);
				releaseCodes.addElement(code);
				c++;
			}
		} catch (Throwable t) { }
	}
	
	/**
	 * index must be between 0 and getReleaseCount()-1, otherwise elementAt throws.
	 */
	public static final String getReleaseName(int index) {
		return (String) releaseNames.elementAt(index);
	}
	
	public static final String getReleaseCode(int index) {
		return (String) releaseCodes.elementAt(index);
	}
	
	public static final int getReleaseCount() {
		return releaseNames.size();
	}

}
