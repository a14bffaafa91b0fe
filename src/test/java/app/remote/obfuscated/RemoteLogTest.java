/*
 * Checks the remote log path from both ends: what the log adapter stores in wr_logs.db, what the
 * test server receives, how retry counts change after a failed upload, that nothing is stored
 * between deInit and the next init, and what cleanup deletes. Inserts and uploads run on
 * background threads, so tests poll with waitFor instead of asserting right away. A stored row of
 * the form "message|0" is a line that has not yet failed an upload.
 */
package app.remote.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import auto.whiterhino.testing.AppTestBase;
import auto.whiterhino.wrsdk.WRSdk;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class RemoteLogTest extends AppTestBase {
    private static final String INIT_LINE = "WRSdk初始化成功，版本: 0.0.6";

    /** The rows of the phone's log table as "message|retry_count". */
    private List<String> storedRows() {
        // Opens the file by path with its own read-only connection, so reading never takes a
        // reference on the adapter's helper database; try-with-resources closes the cursor and
        // then the database.
        String path = main.getDatabasePath("wr_logs.db").getPath();
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT message, retry_count FROM logs", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getInt(1));
            }
        }
        return rows;
    }

    private List<JSONObject> uploadedLines() {
        List<JSONObject> lines = new ArrayList<>();
        // Each received body holds a logs array like the one uploadLogs builds; entries from every
        // body are merged into one list in the order server.logs() returns them.
        for (JSONObject body : server.logs()) {
            JSONArray logs = body.optJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                lines.add(logs.optJSONObject(i));
            }
        }
        return lines;
    }

    /**
     * Pauses, stops, starts and resumes the activity, then idles; tests use this to set off an
     * upload instead of waiting for the scheduler's periodic run.
     */
    private void toBackgroundAndBack() {
        mainController.pause().stop();
        mainController.start().resume();
        idle();
    }

    @Test
    public void goingToTheBackgroundUploadsTheWaitingLines() throws Exception {
        initSdk(TOKEN);
        waitFor("the init line to be stored", () -> storedRows().contains(INIT_LINE + "|0"));
        toBackgroundAndBack();
        waitFor("the upload", () -> !server.logs().isEmpty());
        // findFirst().get() throws if no uploaded entry carries the init message, which fails the
        // test; the timestamp must match the adapter's yyyy-MM-dd HH:mm:ss.SSS text.
        JSONObject line = uploadedLines().stream().filter(l -> l.optString("message").equals(INIT_LINE)).findFirst().get();
        assertEquals("wrsdk", line.getString("tag"));
        assertEquals(android.util.Log.INFO, line.getInt("priority"));
        assertTrue(line.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertTrue(server.logs().get(0).getJSONObject("device_info").has("sdk_version"));
        waitFor("the sent rows to leave", () -> !storedRows().contains(INIT_LINE + "|0"));
    }

    @Test
    public void failedUploadKeepsTheLinesForTheNextOne() throws Exception {
        initSdk(TOKEN);
        waitFor("the init line to be stored", () -> storedRows().contains(INIT_LINE + "|0"));
        server.stop();
        toBackgroundAndBack();
        // With the server stopped, the test expects the failed upload to keep the row and raise
        // its retry_count from 0 to 1; after a restart the next upload sends it and the row
        // leaves.
        waitFor("a retry to count", () -> storedRows().contains(INIT_LINE + "|1"));

        server.start();
        toBackgroundAndBack();
        waitFor("the upload", () -> uploadedLines().stream().anyMatch(l -> l.optString("message").equals(INIT_LINE)));
        waitFor("the sent rows to leave", () -> !storedRows().contains(INIT_LINE + "|1"));
    }

    @Test
    public void lineStoredWhileAnUploadReadsTheTableLeavesTheUploadWhole() {
        initSdk(TOKEN);
        waitFor("the init line to be stored", () -> storedRows().contains(INIT_LINE + "|0"));
        // Once the upload has counted the rows, the insert thread stores a line before the upload
        // reads them.
        AtomicBoolean stored = new AtomicBoolean();
        PrintStream stream = ShadowLog.stream;
        // The first time the upload prints its row count, this stream logs a new line and then
        // waits for an empty task on the single-threaded dbExecutor, which can only finish after
        // the insert queued before it. The row thus exists after the count but before the select,
        // so the upload must include it; compareAndSet limits this to one run.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("数据库中共有") && stored.compareAndSet(false, true)) {
                    LogUtil.log("wrsdk", 2, "during the upload");
                    try {
                        LogUtil.logAdapter.dbExecutor.submit(() -> { }).get();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            toBackgroundAndBack();
        } finally {
            // Restored in finally so a failure does not leave later tests with the hooked stream.
            ShadowLog.stream = stream;
        }
        assertTrue(stored.get());
        waitFor("the upload to end", () -> !RobustLogAdapter.uploading.get());
        assertTrue(uploadedLines().stream().anyMatch(l -> l.optString("message").equals("during the upload")));
    }

    @Test
    public void deInitClosesTheLogAndInitOpensIt() {
        initSdk(TOKEN);
        waitFor("the init line to be stored", () -> storedRows().contains(INIT_LINE + "|0"));
        // The test expects the line logged between deInit and the next init to be dropped, while
        // the second init stores its own init line, giving two rows at retry 0.
        WRSdk.deInit();
        LogUtil.log("wrsdk", 2, "after deInit");
        initSdk(TOKEN);
        waitFor("the second init line", () -> storedRows().stream().filter(r -> r.equals(INIT_LINE + "|0")).count() == 2);
        assertFalse(storedRows().contains("after deInit|0"));
    }

    @Test
    public void cleanupDropsRowsRetriedFiveTimesOrOlderThanAWeek() {
        initSdk(TOKEN);
        long now = System.currentTimeMillis();
        try (SQLiteDatabase db = LogUtil.logAdapter.dbHelper.getWritableDatabase()) {
            String insert = "INSERT INTO logs (priority, tag, message, timestamp, retry_count) VALUES (4, 'wrsdk', ?, ?, ?)";
            // Retry 4 is below the limit of 5 and stays; retry 5 is deleted; the old row is 8 days
            // back (691,200,000 ms), past the 7-day cutoff of 604,800,000 ms, so it is deleted
            // too.
            db.execSQL(insert, new Object[] {"fresh", now, 4});
            db.execSQL(insert, new Object[] {"retried", now, 5});
            db.execSQL(insert, new Object[] {"old", now - 8L * 24 * 3600 * 1000, 0});
        }
        LogUtil.logAdapter.cleanupOldLogs();
        List<String> rows = storedRows();
        assertTrue(rows.contains("fresh|4"));
        assertFalse(rows.contains("retried|5"));
        assertFalse(rows.contains("old|0"));
    }
}
