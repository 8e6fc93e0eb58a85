/*
 * Gathers device, app and network facts for a given app id and picks one stable device identifier.
 * getIdentifier tries IMEI, then Android ID, then serial, then a random id kept in the .tinyid
 * file, and saves the choice and its type through PlatformUtils preferences so later calls reuse
 * it. getIdentifiers instead collects every available id into one JSON object, which is cached the
 * same way. Run counters come from the default shared preferences held in preferences, while the
 * other getters read Build, Locale, TimeZone and system services directly.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfig {
	/**
	 * Indexed by NetworkInfo.getType(), so order matters; a type outside 0..9 becomes "?" in
	 * getConnectionType.
	 */
	static final String[] connectionTypeNames = { "mobile", "Wi-Fi", "MMS", "SUPL", "DUN",
		"high-priority", "WiMAX", "Bluetooth", "dummy", "Ethernet" };

	/**
	 * Indexed by NetworkInfo.getSubtype(); the "?" at index 0 and any out-of-range subtype are
	 * left out of the connection string.
	 */
	static final String[] connectionSubtypeNames = { "?", "GPRS", "EDGE", "UMTS", "CDMA",
		"1xEV-DO(0)", "1xEV-DO(A)", "1xRTT", "HSDPA",
		"HSUPA", "HSPA", "iDen", "1xEV-DO(B)", "LTE", "eHRPD", "HSPA+" };

    /**
     * Names are saved as text under "identifier_type" and read back with valueOf, so renaming a
     * constant makes saved selections fail to load.
     */
    public enum IdentifierType { IMEI_ID, ANDROID_ID, SERIAL_ID, TINY_RANDOM_ID, WIFI_ID };

    /**
     * GOOGLE_WITH_AMAZON counts as both Amazon and Google in isAmazonDevice and isGoogleDevice.
     */
    public enum StoreType { GOOGLE, GOOGLE_WITH_AMAZON, AMAZON_KINDLE }

	private Context    context;
	private String     appId;

	/**
	 * Set only by getIdentifier, from the saved type or from whichever id source succeeded.
	 */
	private IdentifierType idType;
	/**
	 * Default shared preferences for the context; read here only for the run counters.
	 */
	private SharedPreferences preferences;

	/**
	 * A null appId throws RuntimeException, after context and preferences have already been
	 * assigned.
	 */
	public DeviceConfig(Context context, String appId) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.appId = appId;

		if(this.appId == null) {
			throw new RuntimeException("DeviceConfig requires an appId to be set.");
		}
	}

	/**
	 * Wraps the Build.SERIAL read, which getSerialId reaches only after its SDK check because the
	 * field does not exist below Gingerbread.
	 */
	private class SerialReader {
		public String readSerial() {
			return Build.SERIAL;
		}
	}

	private String getSerialId() {
		// getSdkVersion gives the level as text; for example "8" parses to 8, which is below
		// GINGERBREAD (9), so the result is null.
		if (Integer.parseInt(getSdkVersion()) < Build.VERSION_CODES.GINGERBREAD) {
			return null;
		}

		SerialReader reader = new SerialReader();

		String id = reader.readSerial();
		// The platform reports "unknown" when no serial is available, so it is treated as absent.
		if(id.equals("unknown")) {
			id = null;
		}

		return id;
	}

	private String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Empty values and one fixed value are rejected, so getIdentifier falls through to the
		// serial.
		if(id == null || id.length() == 0 || id.equals("9774d56d682e549c")) {
			id = null;
		}

		return id;
	}

	private String getImeiId() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}

		String imei = null;
		// Without phone-state permission getDeviceId throws SecurityException, and imei stays
		// null.
		try {
			imei = tm.getDeviceId();
		}
		catch (SecurityException e) {
		}

		// Rejects empty, all-zero, "0", "unknown", one fixed value and any non-ASCII string, so
		// only plausible IMEIs reach callers.
		if (imei == null || imei.length() == 0 || imei.equals("000000000000000")
				|| imei.equals("0") || imei.equals("unknown")
				|| imei.equals("358673013795895")
				|| !Charset.forName("US-ASCII").newEncoder().canEncode(imei)) {
			return null;
		}

		return imei;
	}

	private String getOrCreateRandomId() {
		// A previously written id is reused, so the value stays the same across runs once the file
		// exists.
		String id = readTinyIdFile();
		if (id != null) {
			return id;
		}

		String chars = "1234567890abcdefghijklmnopqrstuvw";
		int bucket = 30; // force it to use only a limited number of chars

		StringBuffer buffer = new StringBuffer();

		// create a 32 character base-30 id, lowercase
		for (int i = 0; i <  32; i++) {
			// The (int) cast binds before %, so 0.4567 gives 45.67, then 45 % 30 = 15, which picks
			// 'f'; only the first 30 characters, '1' through 't', can ever appear.
			double random = 100 * Math.random();
			int idx = (int)random % bucket;
			buffer.append(chars.charAt(idx));
		}

		id = buffer.toString().toLowerCase();
		// If the write fails the id is still returned, but a later call finds no file and
		// generates a different one.
		writeTinyIdFile(id);

		return id;
	}

	private void writeTinyIdFile(String id) {
		try {
			// Overwrites the file with the id and no line break; readTinyIdFile reads it back as
			// the first line.
			FileWriter fw = new FileWriter(getTinyIdPath());
			BufferedWriter out = new BufferedWriter(fw);
			out.write(id);
			out.close();
		}
		catch (IOException e) {
			PlatformUtils.logException(e);
		}
	}

	private String readTinyIdFile() {
		try {
			File file = new File(getTinyIdPath());
			// A missing file returns null, which makes getOrCreateRandomId create a new id.
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(getTinyIdPath()));

				// Returns only the first line of the file.
				String idFromFile = br.readLine();
				br.close();
				return idFromFile;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			PlatformUtils.logException(e);
		}

		return null;
	}

	public static String getTinyIdPath() {
		// The file is .tinyid inside PlatformUtils.getPermanentDirFile(); being static, the path
		// needs no instance.
		return new File(PlatformUtils.getPermanentDirFile(), ".tinyid").getAbsolutePath();
	}

	public JSONObject getIdentifiers() {
		String storedIdentifiers = PlatformUtils.getStringPreference("android_identifiers");
		JSONObject identifiers = new JSONObject();
		// A stored JSON string is returned as it is; if it fails to parse, the object is rebuilt
		// from the device and stored again.
		if(storedIdentifiers != ""){
			try {
				identifiers = new JSONObject(storedIdentifiers);
				Log.i("DeviceConfig", "using prior android_identifiers selection: " + identifiers.toString());
				return identifiers;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Each source is added only when non-null, under IMEI_ID, SERIAL_ID, ANDROID_ID, RANDOM_ID
		// or WIFI_ID; for example, a device without telephony gets no IMEI_ID key.
		try {
			String imei = getImeiId();
			if(imei != null) {
				identifiers.put("IMEI_ID", imei);
			}

			String serialId = getSerialId();
			if(serialId != null) {
				identifiers.put("SERIAL_ID", serialId);
			}

			String android = getAndroidId();
			if(android != null) {
				identifiers.put("ANDROID_ID", android);
			}

			if(getOrCreateRandomId() != null) {
				identifiers.put("RANDOM_ID", getOrCreateRandomId());
			}

			if(getWifiMacAddress() != null) {
				identifiers.put("WIFI_ID", getWifiMacAddress());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Saved even when some ids are missing, so later calls return this same set rather than
		// retrying absent sources.
		PlatformUtils.setStringPreference("android_identifiers", identifiers.toString());
		PlatformUtils.commitPreferences();

		return identifiers;
	}

	public String getAppId() {
		return this.appId;
	}
	public String getApiVersion() {
		return "01";
	}
	public String getDevice() {
		return Build.DEVICE;
	}

	public String getIdentifier() {
		// With isCoppaEnabled on, the stored coppaId is returned and idType is left unset.
		if(PlatformUtils.getBooleanPreference("isCoppaEnabled")) {
			return PlatformUtils.getStringPreference("coppaId");
		}

		String identifier = "";

		String storedIdentifier = PlatformUtils.getStringPreference("identifier");
		String storedIdentifierType = PlatformUtils.getStringPreference("identifier_type");

		if(storedIdentifier != "" && storedIdentifierType != "") {
			// A saved pair keeps the id stable across runs; the saved type must be an
			// IdentifierType name, or valueOf throws IllegalArgumentException.
			this.idType = IdentifierType.valueOf(storedIdentifierType);
			identifier = storedIdentifier;

			Log.i("DeviceConfig", "using prior id selection: " + identifier + "/" + this.idType);
			return identifier;
		}

		// Fallback order is IMEI, Android ID, serial, then the random id, which is never null, so
		// identifier always has a value below.
		identifier = getImeiId();
		idType = IdentifierType.IMEI_ID;
		if (identifier == null) {
			identifier = getAndroidId();
			idType = IdentifierType.ANDROID_ID;
		}

		if (identifier == null) {
			identifier = getSerialId();
			idType = IdentifierType.SERIAL_ID;
		}

		if (identifier == null) {
			identifier = getOrCreateRandomId();
			idType = IdentifierType.TINY_RANDOM_ID;
		}

		Log.i("DeviceConfig", "saving id selection: " + identifier + "/" + this.idType);
		// Saving both keys makes the next call take the saved branch above.
		PlatformUtils.setStringPreference("identifier", identifier);
		PlatformUtils.setStringPreference("identifier_type", this.idType.name());
		PlatformUtils.commitPreferences();

		return identifier;
	}

	public String getIdentifierType() {
		// idType is null until getIdentifier has set it, and the COPPA branch never sets it.
		return this.idType.name();
	}

	public String getLanguage2() {
		return Locale.getDefault().getLanguage();
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	public String getWifiMacAddress() {
		String macAddress = null;

		try {
			WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Any failure, such as a missing Wi-Fi service, yields null instead of an exception.
			macAddress = wifiInfo.getMacAddress();
		}
		catch(Throwable t) {
			macAddress = null;
		}
		return macAddress;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

    public String getModel() {
        return Build.MODEL;
    }

	public String getConnectionType() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}

		// For example, type 0 with subtype 13 gives "mobile, LTE", type 1 with subtype 0 gives
		// "Wi-Fi", and no active network gives "".
		int type     = info.getType();
		int subType  = info.getSubtype();
		String stype = connectionTypeNames.length > type && type >= 0
				? connectionTypeNames[type] : "?";
		String substype = connectionSubtypeNames.length > subType && subType >= 0
				? connectionSubtypeNames[subType] : "?";

		if(!substype.equals("?")) {
			stype += ", " + substype;
		}

		return stype;
	}

	public int getWifiLinkSpeed() {
		int linkSpeed = -1;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();

		// A speed in Mbps is returned only when the active network is Wi-Fi and its BSSID appears
		// in the latest scan results; otherwise -1, even if a speed was read.
		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			List<ScanResult> scanResults = wifiManager.getScanResults();

			if(wifiInfo != null) {
				linkSpeed = wifiInfo.getLinkSpeed();
				String bssid = wifiInfo.getBSSID();

				if(scanResults != null) {
					for(ListIterator<ScanResult> it = scanResults.listIterator(); it.hasNext(); ) {
						ScanResult result = it.next();
						if(result.BSSID.equals(bssid)) {
							String msg = "Wi-Fi link  " + bssid + "  " + result.SSID + "  " + linkSpeed + " Mbps  " + result.level + " dBm";
							Log.i("DeviceConfig", msg);
							return linkSpeed;
						}
					}
				}
			}
		}

		return -1;
	}

	public String getSdkVersion() {
		// The SDK level as a string, which getSerialId parses with Integer.parseInt.
		return Build.VERSION.SDK;
	}

	public StoreType getStoreType() {
		// The manufacturer must equal "Amazon" exactly; otherwise the presence of
		// com.amazon.venezia decides between the two Google types.
		if(this.getManufacturer().equals("Amazon")) {
			Log.i("DeviceConfig", "Kindle Fire detected.");
			return StoreType.AMAZON_KINDLE;
		}

		if(PlatformUtils.isInstalled("com.amazon.venezia")) {
			Log.i("DeviceConfig", "Google Device with Amazon Market install detected.");
			return StoreType.GOOGLE_WITH_AMAZON;
		}

		return StoreType.GOOGLE;
	}

	public String getPlatformName() {
		return "android";
	}

	public int getRunNumberAll() {
		// Defaults to 0 when nothing is stored under runnumber-all.
		return this.preferences.getInt("runnumber-all", 0);
	}

	public int getRunNumber() {
		// The counter is kept per version; for example, versionName 1.2 reads runnumber-1.2, so a
		// new version starts at 0.
		String key = "runnumber-" + this.getAppVersion();
		return this.preferences.getInt(key, 0);
	}

	public String getAppVersion() {
		try {
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown as an unchecked exception, since the app's own package is expected to be
			// found.
			throw new AndroidRuntimeException(e);
		}
	}

	public int getTimezoneOffsetSeconds() {
		// The raw offset ignores daylight saving; for example, 3600000 ms becomes 3600.
		return TimeZone.getDefault().getRawOffset() / 1000;
	}

	public boolean isAmazonDevice() {
		// Each check calls getStoreType again, repeating the package lookup; GOOGLE_WITH_AMAZON
		// makes both this and isGoogleDevice true.
		StoreType store = this.getStoreType();
		return store == StoreType.AMAZON_KINDLE || store == StoreType.GOOGLE_WITH_AMAZON;
	}
	public boolean isGoogleDevice() {
		StoreType store = this.getStoreType();
		return store == StoreType.GOOGLE_WITH_AMAZON || store == StoreType.GOOGLE;
	}
}
