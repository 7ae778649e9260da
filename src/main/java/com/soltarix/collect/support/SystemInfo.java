/*
 * Static helpers that query Android services on each call, with no caching: telephony device ID, a
 * UUID derived from telephony and ANDROID_ID values, a customer-service or manufacturer label,
 * model, carrier name and a wifi flag. DeviceState reads most of them and DeviceInfo reads the
 * device label.
 */
package com.soltarix.collect.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

public final class SystemInfo {
    /**
     * 获取设备唯一标识符
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null or empty becomes "".
        return !TextUtils.isEmpty(tm.getDeviceId()) ? tm.getDeviceId() : "";
    }

    /**
     * 获取设备唯一标识符UUID
     */
    public static String getDeviceUuid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null into the text "null", so every part has a hash.
        // ANDROID_ID's hash fills the high 64 bits; the device ID hash shifted into the upper
        // half, ORed with the SIM serial hash, fills the low 64 bits. The same inputs give the
        // same UUID string on each call.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        long h = 0l;
        h = androidId.hashCode();
        long l = 0l;
        l = tmDevice.hashCode();
        l = l << 32;
        l |= tmSerial.hashCode();

        UUID deviceUuid = new UUID(h, l);
        String uniqueId = deviceUuid.toString();

        return uniqueId;
    }

    /**
     * 获取客服录入的设备
     * 如果没有则返回系统默认的硬件信息
     */
    public final static String getCustomerServiceDevice() {
        String driverName = "";
        Process process = null;
        try {
            // Reads the first line printed by getprop. No output makes readLine return null, the
            // toUpperCase call then throws, the catch prints it and driverName stays null, which
            // the empty check below treats as missing.
            process = Runtime.getRuntime().exec("getprop apps.customerservice.device");
            driverName = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            driverName = driverName.toUpperCase();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                try {
                    // exitValue throws IllegalThreadStateException while the process still runs,
                    // and that is swallowed here.
                    process.exitValue();
                } catch (IllegalThreadStateException e) {
                }
            }
        }
        // An empty or missing property falls back to the upper-cased manufacturer, e.g. "samsung"
        // gives "SAMSUNG".
        if (TextUtils.isEmpty(driverName)){
            return Build.MANUFACTURER.toUpperCase();
        }
        return driverName.toUpperCase();
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备系统版本
     */
    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备运行商
     */
    public static String getCarrierName(Context context) {
        String ProvidersName = null;
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = manager.getSubscriberId();
        // Only the prefixes 46000, 46002, 46001 and 46003 map to a name; anything else or a null
        // IMSI gives null.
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
        return ProvidersName;
    }

    /**
     * 获取网络类型
     */
    private static String getNetworkType(Context context) {
        String netType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives "null", wifi gives "wifi". This copy lists fewer 2G and 3G
        // subtypes than DeviceInfo.load, so an HSPA connection yields "" here but "3g" there.
        if (networkInfo == null) {
            netType = "null";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            // 2G的类型
            if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
                netType = "2g";
            }
            // 3G的类型
            else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                netType = "3g";
            }
            // 4G的类型
            else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE ) {
                netType = "4g";
            }
        }
        return netType;
    }

    /**
     * 获取wifi状态: 1 when the active network is wifi, otherwise 0.
     */
    public static int getWifiState(Context context) {
        // Only "wifi" yields 1; mobile, "null" and "" all yield 0.
        return "wifi".equals(getNetworkType(context)) ? 1 : 0;
    }
}
