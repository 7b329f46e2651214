/*
 * Collects diagnostic log entries as JSON objects in an in-memory array and hands each batch to
 * RifleApi.uploadLogs. Each record method starts from createBaseLog, adds its own fields and
 * appends through addLog. Uploading swaps the array for an empty one under the same lock as
 * addLog, so each queued entry goes into exactly one batch. upload does this on TaskExecutor, and
 * uploadNow does it on the calling thread.
 */
package com.mm.rifle.log;

import android.text.TextUtils;

import com.mm.rifle.CrashConfig;
import com.mm.rifle.LogUploadManager;
import com.mm.rifle.Logger;
import com.mm.rifle.RifleApi;
import com.mm.rifle.RifleEnv;
import com.mm.rifle.TaskExecutor;
import com.mm.rifle.http.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogUploader implements LogUploadManager.Callback {
    /**
     * All reads and writes go through the synchronized addLog and swapPendingLogs, and the array
     * is replaced on each upload, not cleared.
     */
    public JSONArray pendingLogs = new JSONArray();

    public static CrashLogUploader getInstance() {
        return InstanceHolder.get();
    }

    @Override
    public void upload() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RifleApi.uploadLogs(swapPendingLogs());
            }
        });
    }

    public void uploadNow() {
        RifleApi.uploadLogs(swapPendingLogs());
    }

    @Override
    public void onUploadFinished() {
        //do nothing
    }

    /**
     * Queues a base entry with appLogType 3 and no extra fields.
     */
    public void reportAnr() {
        addLog(createBaseLog(3));
    }

    /**
     * If a put throws, the error is logged and the entry is returned holding only the fields set
     * before it. crashTimeMillis is the time of this call.
     */
    public static JSONObject createBaseLog(int appLogType) {
        JSONObject logEntry = new JSONObject();
        CrashConfig crashConfig = RifleEnv.crashConfig;
        try {
            logEntry.put("appId", RifleEnv.appId);
            logEntry.put("platform", 1);
            logEntry.put("appLogType", appLogType);
            logEntry.put("userId", crashConfig.getUserId());
            logEntry.put("startTimeMillis", crashConfig.getStartTimeMillis());
            logEntry.put("crashTimeMillis", System.currentTimeMillis());
            logEntry.put("appVersion", crashConfig.getDeviceInfo().getAppVersion());
            logEntry.put("sdkVersion", crashConfig.getDeviceInfo().getSdkVersion());
            logEntry.put("sysCode", crashConfig.getDeviceInfo().getSysCode());
            logEntry.put("model", crashConfig.getDeviceInfo().getModel());
        } catch (JSONException e) {
            Logger.error(e);
        }
        return logEntry;
    }

    public static class InstanceHolder {
        public static final CrashLogUploader INSTANCE = new CrashLogUploader();

        public static CrashLogUploader get() {
            return INSTANCE;
        }
    }


    /**
     * The entry carries logType 1, the given abortType and uploaded 2. msg is left out entirely
     * when it is null.
     */
    public void recordAbort(int abortType, String msg) {
        JSONObject log = createBaseLog(1);

        try {
            log.put("logType", 1);
            log.put("abortType", abortType);
            log.put("uploaded", 2);
            if (msg != null) {
                log.put("msg", msg);
            }
            addLog(log);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public void recordUploadResult(boolean success) {
        JSONObject log = createBaseLog(1);
        try {
            log.put("uploaded", 1);
            log.put("uploadType", success ? 1 : 2);
            addLog(log);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * If setting the first two fields fails, the entry is dropped. A body that is not JSON or has
     * no integer code only loses responseCode, and the entry is still queued.
     */
    public void recordUploadResponse(Response response, boolean success) {
        JSONObject log = createBaseLog(1);
        try {
            log.put("uploaded", 0);
            log.put("uploadType", success ? 1 : 2);
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }

        // Only a successful response with a non-empty body is parsed. For example, the body
        // {"code":0} gives responseCode 0.
        if (response != null && response.isSuccessful() && !TextUtils.isEmpty(response.body())) {
            try {
                JSONObject json = new JSONObject(response.body());
                log.put("responseCode", json.getInt("code"));
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        addLog(log);
    }

    public void recordStackFileSize(long fileLen) {
        JSONObject log = createBaseLog(2);
        try {
            log.put("stackFileSize", fileLen);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public final synchronized void addLog(JSONObject log) {
        pendingLogs.put(log);
    }

    /**
     * Returns the current batch and installs a fresh array. Entries added while that batch uploads
     * land in the next batch, so none are lost or sent twice.
     */
    public final synchronized JSONArray swapPendingLogs() {
        JSONArray logs = pendingLogs;
        pendingLogs = new JSONArray();
        return logs;
    }

}
