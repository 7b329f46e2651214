/*
 * Holds what the app passes for crash reporting, a user id and a callback, together with the time
 * this object was created and device facts built on first use. getDeviceInfo creates its
 * DeviceInfo lazily from RifleEnv.context, so it must not run before Rifle.init or a test has set
 * that context. DeviceInfo reads the app's version name once, while the SDK level and model come
 * from Build on each call.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The app's settings for crash reporting: its user id and callback, and the device fields that
 * every log entry carries.
 */
public class CrashConfig {
    public String userId;
    public CrashCallback crashCallback;
    /**
     * Set when the object is constructed, not when Rifle.init runs.
     */
    public long startTimeMillis = System.currentTimeMillis();
    public DeviceInfo deviceInfo;

    public CrashConfig(String userId, CrashCallback crashCallback) {
        this.userId = userId;
        this.crashCallback = crashCallback;
    }

    public String getUserId() {
        return userId;
    }

    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(RifleEnv.context);
        }
        return deviceInfo;
    }

    public static class DeviceInfo {
        public static final String SDK_VERSION = "1.0.0";

        public String appVersion;

        public DeviceInfo(Context context) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(e);
            }
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getSdkVersion() {
            return SDK_VERSION;
        }

        public int getSysCode() {
            return Build.VERSION.SDK_INT;
        }

        public String getModel() {
            return Build.MODEL;
        }
    }
}
