/*
 * Rifle.init stores the app's context, id and config in RifleEnv. It installs a default
 * uncaught-exception handler that tells the app's callback first and then passes the crash to
 * whatever handler was set before. Finally it starts the log upload, symbols and host-address
 * jobs.
 */
package com.mm.rifle;

import android.content.Context;

import com.mm.rifle.log.CrashLogUploader;
import com.mm.rifle.referee.HostResolver;
import com.mm.rifle.symbols.CrashCallbackDelegate;
import com.mm.rifle.symbols.SystemSymbolsUploader;

/**
 * The library's start, called once by the app.
 */
public class Rifle {
    public static void init(Context context, String appId, CrashConfig crashConfig) {
        // Keeps the application context rather than the one passed in, which may be an Activity.
        RifleEnv.context = context.getApplicationContext();
        RifleEnv.appId = appId;
        RifleEnv.crashConfig = crashConfig;

        final CrashCallbackDelegate callback = new CrashCallbackDelegate(crashConfig.getCrashCallback());
        // Read before it is replaced so the crash still reaches the earlier handler; when there
        // was none, the dying thread just ends after the callback.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                callback.onCrashStart(CrashType.JAVA, thread.getName());
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });

        LogUploadManager.getInstance().register(CrashLogUploader.getInstance());
        SystemSymbolsUploader.getInstance().schedule();
        HostResolver.getInstance().refreshIfExpired();
    }
}
