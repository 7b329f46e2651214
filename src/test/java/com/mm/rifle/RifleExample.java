/*
 * Runs the library end to end on Robolectric against a BackendStub. It points RifleApi at the
 * stub, initialises Rifle with a printing callback, queues log entries and uploads them, prepares
 * what the symbols job waits for, crashes a worker thread, and prints what the stub received.
 */
package com.mm.rifle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mm.rifle.log.CrashLogUploader;
import com.mm.rifle.stub.BackendStub;
import com.mm.rifle.symbols.SystemSymbolsUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

/**
 * The README's example: plays an app that embeds the library, on Robolectric, against the
 * backend's stand-in. It prints what happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RifleExample {
    @Test
    public void run() throws Exception {
        BackendStub backend = new BackendStub();
        // Set before Rifle.init, so requests started from init go to the stub.
        RifleApi.apiBaseUrl = backend.apiBaseUrl();
        RifleApi.refereeUrl = backend.refereeUrl();

        Application app = RuntimeEnvironment.getApplication();
        Rifle.init(app, "example-app", new CrashConfig("user-42", new CrashCallback() {
            @Override
            public void onCrashStart(CrashType type, String tag) {
                System.out.println("callback: crash of type " + type + " on thread " + tag);
            }
        }));

        CrashLogUploader logs = CrashLogUploader.getInstance();
        logs.reportAnr();
        logs.recordAbort(6, "abort in native code");
        logs.recordUploadResult(true);
        // Runs each registered uploader; init registered CrashLogUploader.
        LogUploadManager.getInstance().upload();

        // The host's part of the symbols job: Wi-Fi, the main looper past 5 s, and the built
        // native library in place of a device library that this machine lacks.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SystemSymbolsUploader.systemLibPaths[0] = new File("target/native/librifle.so").getAbsolutePath();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Waits until the single executor thread has run every task queued so far.
        TestEnv.drain();

        // The crash goes through the handler init installed: the printing callback runs first,
        // then any handler that was set before init.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("example crash");
        }, "example-worker");
        worker.start();
        // join returns only after the uncaught-exception handler has finished, because the handler
        // runs on the dying thread itself.
        worker.join();

        System.out.println("stand-in served host config: " + backend.configsServed);
        System.out.println("stand-in received log batches: " + backend.logBatches);
        System.out.println("stand-in checked symbols: " + backend.uuidsChecked);
        System.out.println("stand-in stored symbols: " + backend.storedSymbols.keySet());
        backend.stop();
    }
}
