/*
 * Runs on the main looper once schedule's delay has passed, and only hands a new UploadTask to
 * TaskExecutor.
 */
package com.mm.rifle.symbols;

import com.mm.rifle.TaskExecutor;

public class UploadScheduleTask implements Runnable {
    public final SystemSymbolsUploader uploader;

    public UploadScheduleTask(SystemSymbolsUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        TaskExecutor.execute(new UploadTask(this));
    }
}
