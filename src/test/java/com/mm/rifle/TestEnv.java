package com.mm.rifle;

import com.mm.rifle.referee.HostResolver;
import com.mm.rifle.stub.BackendStub;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * Starts the backend's stand-in, points the library at it, as the README's example does, and
 * fetches its host config.
 */
public class TestEnv extends ExternalResource {
    public BackendStub backend;

    @Override
    protected void before() throws Exception {
        backend = new BackendStub();
        RifleApi.apiBaseUrl = backend.apiBaseUrl();
        RifleApi.refereeUrl = backend.refereeUrl();
        RifleEnv.context = RuntimeEnvironment.getApplication();
        RifleEnv.appId = "test-app";
        RifleEnv.crashConfig = new CrashConfig("user-1", null);
        // The executor is static and shared, so work left by an earlier test finishes before the
        // fetch.
        drain();
        HostResolver.getInstance().fetchConfig();
        drain();
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /**
     * Waits until the executor has run everything queued so far.
     */
    public static void drain() throws Exception {
        // One thread runs tasks in order, so this empty task finishing means all earlier ones have
        // finished. After 30 s it throws.
        TaskExecutor.EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }
}
