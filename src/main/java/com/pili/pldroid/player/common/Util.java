/*
 * Answers the player's questions about the device and the app, each from one Android system
 * service or from the package manager. Every method needs only a Context and keeps no state. Where
 * a service has nothing to report, the result becomes "None", "", null or a text default, and the
 * javadoc of each method says which.
 */
package com.pili.pldroid.player.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * What the player asks of the device, through the Android services.
 */
public class Util {

    /** "WIFI", "MOBILE", "None" with no active network, "Unknown" for any other. */
    public static String netType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, so the result is
        // "None".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return "None";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                // Any other connection type, such as TYPE_ETHERNET, falls here.
                return "Unknown";
        }
    }

    /** {SSID, RSSI}. */
    public static String[] getWifiInfo(Context ctx) {
        // Takes the service from the application context, not from the caller's context.
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // The SSID is passed on as the platform gives it, and the RSSI is turned into decimal
        // text, such as "-55".
        return new String[]{info.getSSID(), String.valueOf(info.getRssi())};
    }

    /** {operator name, signal dBm}, "" where unknown. */
    public static String[] getPhoneInfo(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String dbm = "";
        // getSignalStrength can return null, and then the dBm stays "".
        SignalStrength strength = tm.getSignalStrength();
        if (strength != null) {
            for (CellSignalStrength cell : strength.getCellSignalStrengths()) {
                // Only the first cell's value is used, and the break ends the loop after it. An
                // empty list leaves "".
                dbm = String.valueOf(cell.getDbm());
                break;
            }
        }
        // A null operator name becomes "" through replaceNull.
        return new String[]{replaceNull(tm.getNetworkOperatorName()), dbm};
    }

    /** The id that the "sdk-id" option stores, null when none. */
    public static String getDeviceId(Context ctx) {
        // Reads the "deviceId" entry from the private "qos" preferences.
        return ctx.getSharedPreferences("qos", Context.MODE_PRIVATE).getString("deviceId", null);
    }

    public static String appName(Context ctx) {
        return ctx.getPackageName();
    }

    public static String appVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package name the manager cannot find gives null, not an exception.
            return null;
        }
    }

    public static String replaceNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isNumber(String s) {
        // The match must cover the whole string: "-12" passes, while "1.5", "+3" and "" fail. No
        // range check is made, so digits too big for an int still pass.
        return s != null && s.matches("-?\\d+");
    }
}
