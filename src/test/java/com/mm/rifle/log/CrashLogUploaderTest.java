/*
 * Queues log entries on CrashLogUploader, uploads them through LogUploadManager, and checks that
 * the stub received a single batch. The entries must keep call order and carry the shared app,
 * user, platform and system fields.
 */
package com.mm.rifle.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mm.rifle.LogUploadManager;
import com.mm.rifle.TestEnv;
import com.mm.rifle.http.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashLogUploaderTest {
    @Rule
    public TestEnv env = new TestEnv();

    @Test
    public void queuedEntriesAreUploadedInOneBatch() throws Exception {
        CrashLogUploader uploader = CrashLogUploader.getInstance();
        uploader.reportAnr();
        uploader.recordAbort(6, "abort message");
        uploader.recordAbort(6, null);
        uploader.recordUploadResult(false);
        uploader.recordUploadResponse(new Response(200, "{\"code\":7}"), true);
        uploader.recordUploadResponse(new Response(200, "not json"), false);
        uploader.recordStackFileSize(1024);

        LogUploadManager.getInstance().register(uploader);
        LogUploadManager.getInstance().upload();
        // Waits for work queued on the executor before the stub's batches are read.
        TestEnv.drain();

        assertEquals(1, env.backend.logBatches.size());
        JSONArray batch = env.backend.logBatches.get(0);
        assertEquals(6, batch.length());
        for (int i = 0; i < batch.length(); i++) {
            JSONObject entry = batch.getJSONObject(i);
            assertEquals("test-app", entry.getString("appId"));
            assertEquals("user-1", entry.getString("userId"));
            assertEquals(1, entry.getInt("platform"));
            // Only the first entry, from reportAnr, has a different appLogType.
            assertEquals(i == 0 ? 3 : 1, entry.getInt("appLogType"));
            assertEquals(35, entry.getInt("sysCode"));
        }
        assertEquals("abort message", batch.getJSONObject(1).getString("msg"));
        // A null abort message leaves the msg key out instead of storing null.
        assertFalse(batch.getJSONObject(2).has("msg"));
        assertEquals(2, batch.getJSONObject(3).getInt("uploadType"));
        assertEquals(7, batch.getJSONObject(4).getInt("responseCode"));
        // A body that is not JSON gives no responseCode field.
        assertFalse(batch.getJSONObject(5).has("responseCode"));
        // The queue is empty after the upload succeeds.
        assertEquals(0, uploader.pendingLogs.length());
    }
}
