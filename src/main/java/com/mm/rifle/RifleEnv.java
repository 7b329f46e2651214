package com.mm.rifle;

import android.content.Context;

/**
 * What the app hands to Rifle.init, read by the rest of the library.
 */
public class RifleEnv {
    /**
     * Null until Rifle.init sets them; the tests set them directly.
     */
    public static Context context;
    public static String appId;
    public static CrashConfig crashConfig;
}
