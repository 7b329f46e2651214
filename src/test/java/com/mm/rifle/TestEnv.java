package com.mm.rifle;

import com.mm.rifle.referee.HostResolver;
import com.mm.rifle.stub.BackendStub;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * Starts the backend's stand-in and points the library at it, as the README's example does.
 */
public class TestEnv {
    public static BackendStub start() throws Exception {
        BackendStub backend = new BackendStub();
        RifleApi.apiBaseUrl = backend.apiBaseUrl();
        RifleApi.refereeUrl = backend.refereeUrl();
        RifleEnv.context = RuntimeEnvironment.getApplication();
        RifleEnv.appId = "test-app";
        RifleEnv.crashConfig = new CrashConfig("user-1", null);
        return backend;
    }

    /**
     * Waits until the executor has run everything queued so far.
     */
    public static void drain() throws Exception {
        TaskExecutor.EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    public static void fetchConfig() throws Exception {
        drain();
        HostResolver.getInstance().fetchConfig();
        drain();
    }
}
