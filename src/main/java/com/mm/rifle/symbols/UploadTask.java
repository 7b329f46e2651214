/*
 * Runs one round of system symbol upload, only on wifi and only when enabled in preferences. It
 * loads the pending symbols, asks the server which still need uploading, records the rest, and
 * uploads whatever remains.
 */
package com.mm.rifle.symbols;

import com.mm.rifle.Logger;
import com.mm.rifle.NetworkUtils;
import com.mm.rifle.RifleApi;
import com.mm.rifle.RifleEnv;
import com.mm.rifle.RiflePreferences;

import java.util.Arrays;

public class UploadTask implements Runnable {
    public final UploadScheduleTask scheduleTask;

    public UploadTask(UploadScheduleTask scheduleTask) {
        this.scheduleTask = scheduleTask;
    }

    @Override
    public void run() {
        try {
            if (!"wifi".equals(NetworkUtils.getNetworkType(RifleEnv.context))) {
                return;
            }

            if (!RiflePreferences.isSystemSymbolsUploadEnabled()) {
                return;
            }
            Symbols[] symbols = scheduleTask.uploader.loadSymbols();
            if (symbols == null) {
                Logger.debug("symbolsArray: null");
                return;
            }

            Symbols[] checkedSymbols = RifleApi.checkSystemSymbols(symbols);
            if (checkedSymbols == null) {
                Logger.debug("check system symbols error");
                return;
            }
            Logger.debug("checkSystemSymbolsIsUpload: result: %s", Arrays.toString(checkedSymbols));
            // Reconciling before the empty check means symbols the server already has are recorded
            // even when nothing is left to upload.
            scheduleTask.uploader.reconcileSymbols(symbols, checkedSymbols);
            if (checkedSymbols.length == 0) {
                return;
            }

            Symbols[] uploaded = RifleApi.uploadSystemSymbols(checkedSymbols);
            Logger.debug("uploaded: %s", Arrays.toString(uploaded));

            // Only the symbols returned by the upload call are marked uploaded, so any others are
            // offered again on a later run.
            scheduleTask.uploader.saveUploadedPreference(uploaded);
        } catch (Throwable t) {
            Logger.error(t);
        }

    }
}
