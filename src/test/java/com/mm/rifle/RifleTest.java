/*
 * Checks the handler that Rifle.init installs. A Java crash must first reach the app's callback,
 * then the handler installed earlier, and must record the crash start time. A second init with a
 * null callback and no earlier handler must still record the time and call nothing else.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RifleTest {
    @Rule
    public TestEnv env = new TestEnv();

    @Test
    public void uncaughtExceptionReachesTheAppsCallbackAndIsRecorded() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<String> got = new ArrayList<>();
        try {
            // A fake earlier handler, so the test can see init pass the crash on to it.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> got.add("previous " + thread.getName()));
            Rifle.init(RifleEnv.context, "test-app", new CrashConfig("user-1", new CrashCallback() {
                @Override
                public void onCrashStart(CrashType type, String tag) {
                    got.add(type + " " + tag);
                }
            }));
            SharedPreferences preferences = RiflePreferences.getPreferences();
            crash("worker");
            assertEquals(Arrays.asList("JAVA worker", "previous worker"), got);
            assertTrue(preferences.contains(RiflePreferences.KEY_CRASH_START_TIME));

            // Clearing and committing the file lets the next assertion prove that the second crash
            // wrote the key again.
            preferences.edit().clear().commit();
            Thread.setDefaultUncaughtExceptionHandler(null);
            Rifle.init(RifleEnv.context, "test-app", new CrashConfig("user-1", null));
            crash("other");
            assertTrue(preferences.contains(RiflePreferences.KEY_CRASH_START_TIME));
            // Still two entries: the second init replaced the handler and found none before it, so
            // neither the old callback nor the fake handler ran.
            assertEquals(2, got.size());
        } finally {
            // Restores the JVM-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    static void crash(String threadName) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        }, threadName);
        thread.start();
        thread.join();
    }
}
