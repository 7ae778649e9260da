/*
 * Holds one lazily created set of device, OS, app, carrier and network values that load() reads
 * from Android services and CollectPayload copies through the getters. The getters return null
 * until load has run, and each load call overwrites every field.
 */
package com.soltarix.collect.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.soltarix.collect.support.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
* 设备信息
*/
public final class DeviceInfo {
	private String deviceId    = null;
	private String platform    = null;
	private String osVersion   = null;
	private String deviceLabel = null;
	private String carrier     = null;
	private String network     = null;
	private String appVersion  = null;
	private static DeviceInfo INSTANCE = null;
	private static Object[] LOCK = {};
	/**
	 * Checks once without the lock and again inside it, so two threads arriving together still
	 * create only one instance.
	 */
	public static DeviceInfo getInstance(){
		if (null == INSTANCE) {
			synchronized (LOCK) {
				if (null == INSTANCE) {
					INSTANCE = new DeviceInfo();
				}
			}
		}
		return INSTANCE;
	}
	    
	private DeviceInfo(){}
	    
	public final DeviceInfo load(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null or empty telephony device ID becomes "", which triggers the UUID fallback below.
		this.deviceId = !TextUtils.isEmpty(tm.getDeviceId()) ? tm.getDeviceId() : "";
	    if (TextUtils.isEmpty(deviceId)) {
			// Concatenating with "" turns a null into the text "null", so a missing value still
			// hashes. The UUID takes the ANDROID_ID hash as its high 64 bits and, as its low 64
			// bits, the device ID hash shifted into the upper half ORed with the SIM serial hash.
			// The same inputs give the same string on each call.
			String tmDevice = "" + tm.getDeviceId();
			String tmSerial = "" + tm.getSimSerialNumber();
			String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			long h = 0l;
			h = androidId.hashCode();
			long l = 0l;
			l = tmDevice.hashCode();
			l = l << 32;
			l |= tmSerial.hashCode();
			UUID deviceUuid = new UUID(h, l);
			String uniqueId = deviceUuid.toString();
			this.deviceId = uniqueId;
		}
	    // Joins the customer-service device or manufacturer with the model, each with tabs, line
	    // breaks and spaces removed and then URL-encoded, e.g. "XIAOMI" and "Mi 9" give
	    // "XIAOMI-Mi9".
	    this.deviceLabel = encodeForUrl(SystemInfo.getCustomerServiceDevice()) + "-" + encodeForUrl(Build.MODEL);
	    this.platform = "android";
	    this.osVersion = Build.VERSION.RELEASE;
	    try {
	    	this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	// A missing package leaves the version null, so buildJson drops "appver".
	    	this.appVersion = null;
	    }
	    String ProvidersName = null;
	    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String imsi = manager.getSubscriberId();
	    // Only four IMSI prefixes map to a carrier name; any other prefix or a null IMSI leaves
	    // carrier null.
	    if (imsi != null) {
	    	if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
	    		ProvidersName = "中国移动";
	    	} else if (imsi.startsWith("46001")) {
	    		ProvidersName = "中国联通";
	    	} else if (imsi.startsWith("46003")) {
	    		ProvidersName = "中国电信";
	    	}
	    }
	    else {
	    	ProvidersName = null;
	    }
	    this.carrier = ProvidersName;
	    String netType = "";
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network yields the text "null"; a network that is neither wifi nor mobile, or
	    // a mobile subtype not listed below, leaves "".
	    if (networkInfo == null) {
	    	netType = "null";
	    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	    	netType = "wifi";
	    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	    	int nSubType = networkInfo.getSubtype();
	    	// 2G的类型
	    	if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_CDMA
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_EDGE
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_IDEN
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_GSM) {
	    		netType = "2g";
	    	}
	    	// 3G的类型
	    	else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_HSPA
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_EHRPD
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_HSPAP
	    			|| nSubType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
	    		netType = "3g";
	    	}
	    	// 4G的类型
	    	else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE ) {
	    		netType = "4g";
	    	}
	    }
	    this.network = netType;
		// Returns the singleton rather than this; they are the same object, since instances come
		// only from getInstance, so calls can chain as getInstance().load(context).getDeviceId().
		return INSTANCE;
	}

	private static String encodeForUrl(String str) {
		//统一设备唯一字符串：去处空格，换行，连续空格。统一使用key为utf-8的URLEncoder.encode。
		String trimmed = str.replaceAll("\\\\s*|\\t|\\r|\\n", "");
		trimmed = trimmed.replaceAll(" ", "");
		// Stays "unknown" if encoding throws; empty input also returns "unknown" through the check
		// below.
		String encoded = "unknown";
		try {
			encoded = URLEncoder.encode(trimmed, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// utf-8 总是可用
		}
		if (TextUtils.isEmpty(str)) {
			return "unknown";
		}
		return encoded;
	}
	public final String getDeviceId() {
		return deviceId;
	}
	public final String getDeviceLabel() {
		return deviceLabel;
	}
	public final String getPlatform() {
		return platform;
	}
	public final String getOsVersion() {
		return osVersion;
	}
	public final String getCarrier() {
		return carrier;
	}
	public final String getNetwork() {
		return network;
	}
	public final String getAppVersion() {
		return appVersion;
	}

}
