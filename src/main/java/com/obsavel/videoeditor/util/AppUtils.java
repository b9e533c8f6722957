/*
 * Static helpers that return device, package, locale and screen facts as strings or numbers. Most
 * read Build or Locale directly, and version lookups share one PackageManager query. Any lookup
 * that can fail returns 0 or an empty string instead of throwing.
 */
package com.obsavel.videoeditor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obsavel.videoeditor.VideoEditorApplication;

import java.util.Locale;

/**
 * Device, app and language facts.
 */
public class AppUtils {

    /** The device language as "lang-COUNTRY", e.g. "zh-CN". */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // With no country set, the result ends in a dash, for example "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /** Mail body of a feedback: app version, device and OS. */
    public static String getFeedbackText(Context context) {
        // The three leading newlines leave empty lines at the top of the mail, above the device
        // facts. Typical output is "App: 2.1 (21)", then "Device: <maker> <model>" and "Android:
        // 13 (API 33)".
        return "\n\n\nApp: " + getAppVersion(context) + " (" + getVersionCode(context) + ")"
                + "\nDevice: " + getPhoneProductor() + " " + getPhoneModel()
                + "\nAndroid: " + getOsVersion() + " (API " + getSdkVersion() + ")"
                + "\nLanguage: " + getLanguage();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Any lookup failure becomes null, so the two version getters return 0 or "".
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The CPU name from the supported ABIs, e.g. "ARMEABI-V7A" or "X86_64". */
    public static String getCpuName() {
        // Only the first, preferred ABI is used. CPU_ABI is the fallback if the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0].toUpperCase(Locale.US) : Build.CPU_ABI.toUpperCase(Locale.US);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsId(Context context) {
        // The ANDROID_ID setting, or "" when it is null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The device id; "" without the phone permission. */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission the call throws, and the catch below turns that into "".
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The CPU instruction sets the device supports. */
    public static String getCpuCommand() {
        StringBuilder sb = new StringBuilder();
        // Joins every supported ABI in preference order, for example
        // "arm64-v8a,armeabi-v7a,armeabi".
        for (String abi : Build.SUPPORTED_ABIS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(abi);
        }
        return sb.toString();
    }

    public static String getPhoneProductor() {
        return Build.MANUFACTURER;
    }

    public static String getExportPath(Context context) {
        // The context is not consulted; the path comes from the application class.
        return VideoEditorApplication.getOutputPath();
    }

    public static boolean isTablet(Context context) {
        // Both large and xlarge screen layouts count as tablets, because the size bucket values
        // increase with size.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** JSON key of a track title in the current language, e.g. "zh-CN". */
    public static String getLanguageKeyPrimary() {
        // Gives the same key as getLanguage, with the language and country joined by a dash.
        return getLanguage();
    }

    /** Fallback JSON key: the language alone, e.g. "zh". */
    public static String getLanguageKeySecondary() {
        return Locale.getDefault().getLanguage();
    }
}
