/*
 * A process-wide registry of log uploaders. upload calls each registered uploader's upload and
 * then its onUploadFinished, one uploader after another on the caller's thread.
 */
package com.mm.rifle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the registered log uploaders and asks each of them to upload.
 */
public class LogUploadManager {
    /**
     * Registering the same uploader twice keeps one entry, and iteration works on a snapshot, so a
     * registration during upload does not disturb the loop.
     */
    public final Set<Callback> callbacks = new CopyOnWriteArraySet<>();

    public interface Callback {
        void upload();

        void onUploadFinished();
    }

    public static LogUploadManager getInstance() {
        return LogUploadManagerHolder.get();
    }

    public void register(Callback callback) {
        callbacks.add(callback);
    }

    public void upload() {
        for (Callback callback : callbacks) {
            callback.upload();
            callback.onUploadFinished();
        }
    }

    public static class LogUploadManagerHolder {
        public static final LogUploadManager INSTANCE = new LogUploadManager();

        public static LogUploadManager get() {
            return INSTANCE;
        }
    }
}
