/*
 * Buffers log lines from the Logger library in a local SQLite table and ships them in batches to a
 * server. log() hands each line to the single-thread dbExecutor, which inserts it with retry_count
 * 0. A second single-thread scheduler runs uploadPendingLogs every 60 seconds, first after 10, and
 * cleanupOldLogs every hour, first after 120. uploadPendingLogs reads up to 10000 eligible rows,
 * oldest first, and passes them with their row ids to uploadLogs, which posts one JSON request.
 * The static uploading flag and LOCK keep batches from overlapping, and close() sets closing so
 * log, writeLog and uploadPendingLogs stop taking work.
 */
package app.remote.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.orhanobut.logger.LogAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现LogAdapter接口的日志适配器类
 */
public final class RobustLogAdapter implements LogAdapter {

    // 日志标签
    private static final String TAG = "WRLogAdapter";

    // 同步锁对象
    public static final Object LOCK = new Object();

    // 是否正在上传日志
    public static final AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Set once by close() and never cleared. Because writeLog checks it too, writes already queued
     * on dbExecutor are dropped after close. LOCK and uploading are static and so shared by every
     * adapter in the process, but this flag belongs to one instance.
     */
    public final AtomicBoolean closing = new AtomicBoolean(false);

    /**
     * The application context, so the adapter does not hold an Activity; it is passed to the
     * database helper and to NetworkUtil.postRequest.
     */
    public final Context context;
    /**
     * The helper's database is shared by the insert and scheduler threads: every read and write
     * takes a reference on it and closes (releases) that reference when done, so one thread's
     * close never closes it under another. close() closes it for good.
     */
    public final LogDatabaseHelper dbHelper;
    public final String serverUrl;
    /**
     * Runs both the upload and the cleanup task on one thread, so the two never interleave within
     * one adapter.
     */
    public final ScheduledExecutorService scheduler;
    /**
     * A separate single thread for inserts, so log() callers never block on SQLite and inserts are
     * stored in the order they were submitted.
     */
    public final ScheduledExecutorService dbExecutor;
    /**
     * Epoch millis are rendered in the device's default time zone; Locale.US keeps the digits
     * ASCII.
     */
    public final SimpleDateFormat timestampFormat;

    /**
     * Work is scheduled at once: the first upload runs about 10 seconds after construction and the
     * first cleanup at 120 seconds, and both threads stay alive until close().
     */
    public RobustLogAdapter(Context context, String serverUrl) {
        this.context = context.getApplicationContext();
        this.serverUrl = serverUrl;
        this.dbHelper = new LogDatabaseHelper(this.context);
        this.dbExecutor = Executors.newSingleThreadScheduledExecutor();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        Log.i(TAG, "初始化RobustNetworkLogAdapterSQLite，服务器URL: " + serverUrl);

        // 初始化数据库
        initDatabase();

        // 启动定期发送任务
        scheduler.scheduleAtFixedRate(this::uploadPendingLogs, 10, 60, TimeUnit.SECONDS);

        // 启动清理过期任务
        scheduler.scheduleAtFixedRate(this::cleanupOldLogs, 120, 3600, TimeUnit.SECONDS);
    }

    /**
     * 初始化SQLite数据库
     */
    public final void initDatabase() {
        // Opening the writable database forces onCreate to build the table and indexes up front,
        // so a schema failure shows in the log at start. Errors are logged, not thrown, and the
        // constructor goes on to schedule its tasks anyway.
        try {
            // 这里只需要获取一个可写数据库连接并确保它能正常打开关闭
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Log.i(TAG, "日志数据库初始化成功");
            // Later getWritableDatabase calls reopen the connection after this close.
            db.close();
        } catch (Exception e) {
            Log.e(TAG, "日志数据库初始化失败: " + e.getMessage());
        }
    }

    /**
     * Every line that reaches this adapter is stored, whatever its priority or tag.
     */
    @Override
    public final boolean isLoggable(int priority, String tag) {
        // 默认记录所有级别的日志
        return true;
    }

    @Override
    public final void log(final int priority, final String tag, final String message) {
        if ( closing.get() ) {
            return;
        }

        Log.d(TAG, "收到日志: 优先级=" + priority + ", 标签=" + tag + ", 内容=" + message);
        dbExecutor.submit(() -> {
            writeLog(priority, tag, message);
        });
    }

    private void writeLog(int priority, String tag, String message) {
        // Checked again on the executor thread, because a task queued before close() can still run
        // after closing is set.
        if ( closing.get() ) {
            Log.w(TAG, "日志系统正在关闭，不再保存新日志");
            return;
        }
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            // Paired with the db.close() in finally, which also runs on the early return for an
            // empty message below.
            db.acquireReference();

            // 保持一致的默认标签
            if (tag==null || tag.isEmpty()) {
                // A null or empty tag is stored as TAG, so every uploaded row carries a tag.
                tag = TAG;
            }

            // 检查日志内容是否为空
            if (message==null || message.isEmpty()) {
                Log.w(TAG, "收到空日志消息，已跳过保存");
                return;
            }

            Log.d(TAG, "准备保存日志: 标签=" + tag + ", 内容=" + message);

            ContentValues values = new ContentValues();
            values.put(LogDatabaseHelper.COLUMN_PRIORITY, priority);
            values.put(LogDatabaseHelper.COLUMN_TAG, tag);
            values.put(LogDatabaseHelper.COLUMN_MESSAGE, message);
            // Stored as epoch milliseconds; the upload ordering and the 7-day cleanup both compare
            // against this value.
            values.put(LogDatabaseHelper.COLUMN_TIMESTAMP, System.currentTimeMillis());
            // New rows start at 0 so they pass the retry_count < 5 filter of the upload query.
            values.put(LogDatabaseHelper.COLUMN_RETRY_COUNT, 0);

            long rowId = db.insert(LogDatabaseHelper.TABLE_LOGS, null, values);

            // insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so > 0 separates the
            // two cases.
            if (rowId > 0) {
                Log.d(TAG, "日志已保存到SQLite数据库，ID: " + rowId);
            } else {
                Log.e(TAG, "保存日志到SQLite失败");
            }

        } catch (Exception e) {
            Log.e(TAG, "保存日志到SQLite异常: " + e.getMessage(), e);

        } finally {
            // 确保数据库连接被正确关闭
            if (db!=null && db.isOpen()) {
                try {
                    db.close();
                } catch (Exception e) {
                    Log.e(TAG, "关闭数据库连接异常: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 上传待处理的日志
     */
    public final void uploadPendingLogs() {
        if ( closing.get() ) {
            Log.w(TAG, "日志系统正在关闭，不再处理日志发送");
            return;
        }

        // 同一时间只允许一个上传任务
        if ( !uploading.compareAndSet(false, true) ) {
            // Because uploading is static, this compareAndSet gates uploads across all adapters. A
            // run that finds it true, for example while an earlier request is still in flight, is
            // skipped rather than queued; the next attempt comes with the next scheduled tick.
            Log.d(TAG, "已有日志上传任务正在执行，本次上传任务已跳过");
            return;
        }

        // 同步锁，确保同一时间只有一个任务执行
        synchronized (LOCK) {
            Log.d(TAG, "执行定期日志发送任务");

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = dbHelper.getReadableDatabase();
                db.acquireReference();

                // 统计日志总数
                Cursor tableInfo = db.rawQuery("SELECT COUNT(*) FROM logs", null);
                int rowCount = 0;
                if (tableInfo.moveToFirst()) {
                    rowCount = tableInfo.getInt(0);
                }
                tableInfo.close();

                Log.i(TAG, "数据库中共有 " + rowCount + " 条日志");
                // An empty table is a cheap early exit that clears uploading and skips the batch
                // query.
                if (rowCount==0) {
                    if (db.isOpen()) {
                        db.close();
                        // Nulling db stops the finally block from releasing this reference a
                        // second time.
                        db = null;
                    }
                    uploading.set(false);
                    return;
                }

                // 查询重试次数少于5次的待发送日志
                cursor = db.query(
                        LogDatabaseHelper.TABLE_LOGS,
                        new String[]{
                                LogDatabaseHelper.COLUMN_ID,
                                LogDatabaseHelper.COLUMN_PRIORITY,
                                LogDatabaseHelper.COLUMN_TAG,
                                LogDatabaseHelper.COLUMN_MESSAGE,
                                LogDatabaseHelper.COLUMN_TIMESTAMP
                        },
                        LogDatabaseHelper.COLUMN_RETRY_COUNT + " < ?",
                        new String[]{String.valueOf(5)},
                        null, null,
                        LogDatabaseHelper.COLUMN_TIMESTAMP + " ASC",
                        String.valueOf(10000)
                );

                // The query above takes rows with retry_count below 5, oldest first, capped at
                // 10000. With 12000 eligible rows, this batch holds the oldest 10000 and the other
                // 2000 wait for a later run. Both lists are filled in the same loop, so index i of
                // each refers to the same row.
                ArrayList<LogEntry> logEntries = new ArrayList<>();
                ArrayList<Long> logIds = new ArrayList<>();

                Log.d(TAG, "查询到 " + cursor.getCount() + " 条待发送日志");

                while (cursor.moveToNext()) {
                    // Column indexes are looked up by name, so the projection order above does not
                    // matter.
                    long id = cursor.getLong(cursor.getColumnIndex(LogDatabaseHelper.COLUMN_ID));
                    int priority = cursor.getInt(cursor.getColumnIndex(LogDatabaseHelper.COLUMN_PRIORITY));
                    String tag = cursor.getString(cursor.getColumnIndex(LogDatabaseHelper.COLUMN_TAG));
                    String message = cursor.getString(cursor.getColumnIndex(LogDatabaseHelper.COLUMN_MESSAGE));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(LogDatabaseHelper.COLUMN_TIMESTAMP));

                    logEntries.add(new LogEntry(priority, tag, message, timestamp));
                    logIds.add(id);
                    Log.v(TAG, "准备发送日志 ID: " + id + ", 优先级: " + priority + ", 标签: " + tag);
                }
                cursor.close();

                // This can happen even when the count was not zero, if every row has reached 5
                // retries. Like every other early exit after the flag is taken, this path clears
                // uploading.
                if (logEntries.isEmpty()) {
                    Log.d(TAG, "没有找到需要发送的日志");
                    uploading.set(false);
                    return;
                }

                // From here on, uploading stays set after this method returns unless uploadLogs
                // fails to build the JSON.
                uploadLogs(logEntries, logIds);

            } catch (Exception e) {
                Log.e(TAG, "查询日志失败: " + e.getMessage(), e);
                // Clearing the flag on failure lets the next scheduled run try again instead of
                // staying blocked.
                uploading.set(false);

            } finally {
                // The database reference is released here even if the upload request is still
                // running. logIds carries the row ids needed later.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (db!=null && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "关闭数据库连接异常: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * 上传日志到服务器
     */
    public final void uploadLogs(final ArrayList<LogEntry> entries, final ArrayList<Long> logIds) {
        // Builds one body for the whole batch, {"logs":[...],"device_info":{...}}, where each log
        // has priority, tag, message and a formatted timestamp.
        try {
            // 构建日志JSON数组
            JSONArray logArray = new JSONArray();
            for (LogEntry entry : entries) {
                JSONObject logObj = new JSONObject();
                logObj.put("priority", entry.priority);
                logObj.put("tag", entry.tag);
                logObj.put("message", entry.message);
                // For example, timestamp 0 renders as 1970-01-01 00:00:00.000 when the default
                // time zone is UTC.
                logObj.put("timestamp", timestampFormat.format(new Date(entry.timestamp)));
                logArray.put(logObj);
            }

            // 构建请求包
            JSONObject requestData = new JSONObject();
            requestData.put("logs", logArray);

            // 添加设备信息
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("os_version", Build.VERSION.RELEASE);
            deviceInfo.put("sdk_version", Build.VERSION.SDK_INT);

            requestData.put("device_info", deviceInfo);

            // The request goes to NetworkUtil with a LogUploadHandler that holds this adapter and
            // the row ids, so the outcome for these rows is handled there.
            Log.i(TAG, "发送 " + entries.size() + " 条日志到服务器: " + serverUrl);

            // 发送到服务器
            NetworkUtil.postRequest(context, serverUrl, requestData, new LogUploadHandler(this, logIds));

        } catch (JSONException e) {
            Log.e(TAG, "构建日志JSON失败: " + e.getMessage(), e);
            // Only a JSON failure resets uploading here; without this, no further batch could
            // start.
            uploading.set(false);
        }
    }

    /**
     * 清理过期日志（超过7天或重试次数过多的日志）
     */
    public final void cleanupOldLogs() {
        // Runs on the scheduler thread, the same thread as uploadPendingLogs.
        Log.d(TAG, "执行日志清理任务");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Released by the close in finally, which also runs when a delete throws.
        db.acquireReference();
        try {
            // 计算7天前的时间戳
            long cutoffTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);

            // cutoffTime is now minus 604,800,000 ms (7 × 24 × 60 × 60 × 1000), which fits in an
            // int before widening. Rows with an older timestamp are deleted whatever their retry
            // count.
            int deleted1 = db.delete(
                    LogDatabaseHelper.TABLE_LOGS,
                    LogDatabaseHelper.COLUMN_TIMESTAMP + " < ?",
                    new String[]{String.valueOf(cutoffTime)}
            );

            // 清理重试次数过多的日志（达到5次）
            int deleted2 = db.delete(
                    LogDatabaseHelper.TABLE_LOGS,
                    LogDatabaseHelper.COLUMN_RETRY_COUNT + " >= ?",
                    new String[]{String.valueOf(5)}
            );

            // Rows at 5 or more retries are already skipped by the upload query; the second delete
            // keeps them from piling up in the table.
            Log.i(TAG, "清理了 " + deleted1 + " 条过期日志和 " + deleted2 + " 条重试失败的日志");

        } catch (Exception e) {
            Log.e(TAG, "清理日志失败: " + e.getMessage(), e);
        } finally {
            db.close();
        }
    }

    /**
     * 日志条目数据类
     */
    public static final class LogEntry {
        /**
         * An immutable copy of one row; timestamp stays in epoch millis until uploadLogs formats
         * it.
         */
        public final int priority;
        public final String tag;
        public final String message;
        public final long timestamp;

        public LogEntry(int priority, String tag, String message, long timestamp) {
            this.priority = priority;
            this.tag = tag;
            this.message = message;
            this.timestamp = timestamp;
        }
    }

    /**
     * 优雅关闭适配器，工作线程完成后再关闭调度器，然后关闭数据库连接
     */
    public final void close() {
        // 防止重复关闭
        if ( !closing.compareAndSet(false, true) ) {
            Log.w(TAG, "日志适配器已经在关闭过程中，避免重复关闭");
            return;
        }

        // Shutdown order: wait for an in-flight upload, stop the scheduler so no new batch or
        // cleanup starts, stop dbExecutor, whose queued writes return early because closing is
        // already set, then release the database.
        Log.d(TAG, "刷新剩余日志并关闭");

        if ( uploading.get() ) {
            Log.i(TAG, "等待正在执行的上传任务完成");
            try {
                // 最多等待3秒，让现有上传任务完成
                int maxWait = 30; // 30 * 100ms = 3秒
                // Polls every 100 ms for at most 30 rounds, about 3 seconds, and then carries on
                // even if uploading is still true.
                while ( maxWait > 0 && uploading.get() ) {
                    Thread.sleep(100);
                    maxWait--;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on with the shutdown without waiting
                // further.
                Thread.currentThread().interrupt();
            }
        }

        // 关闭调度线程池
        if ( scheduler!=null && !scheduler.isShutdown() ) {
            try {
                scheduler.shutdown();
                // Allows up to 3 seconds for a running task to finish, then shutdownNow interrupts
                // it and waits up to 3 seconds more.
                if ( !scheduler.awaitTermination(3, TimeUnit.SECONDS) ) {
                    scheduler.shutdownNow();
                    if ( !scheduler.awaitTermination(3, TimeUnit.SECONDS) ) {
                        Log.w(TAG, "调度器无法完全关闭");
                    }
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
                Log.e(TAG, "关闭调度器时被中断: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "关闭调度器时发生异常: " + e.getMessage());
            }
        }

        // 关闭数据库执行器
        if ( dbExecutor!=null && !dbExecutor.isShutdown() ) {
            try {
                dbExecutor.shutdown();
                // The same two-stage wait as for the scheduler. shutdown still lets queued writes
                // run, but each one returns at its closing check.
                if ( !dbExecutor.awaitTermination(3, TimeUnit.SECONDS) ) {
                    dbExecutor.shutdownNow();
                    if ( !dbExecutor.awaitTermination(3, TimeUnit.SECONDS) ) {
                        Log.w(TAG, "数据库执行器无法完全关闭");
                    }
                }
            } catch (InterruptedException e) {
                dbExecutor.shutdownNow();
                Thread.currentThread().interrupt();
                Log.e(TAG, "关闭数据库执行器时被中断: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "关闭数据库执行器时发生异常: " + e.getMessage());
            }
        }

        // 最后的尝试性数据库获取和关闭
        try {
            // The count is used only for the log message below, and then the reference obtained
            // here is closed.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if ( db!=null && db.isOpen() ) {

                try {
                    Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + LogDatabaseHelper.TABLE_LOGS, null);
                    int remainingLogs = 0;
                    if ( cursor.moveToFirst() ) {
                        remainingLogs = cursor.getInt(0);
                    }
                    cursor.close();

                    if ( remainingLogs > 0 ) {
                        Log.i(TAG, "关闭前尝试发送剩余的 " + remainingLogs + " 条日志");
                    }

                    // 安全地关闭数据库连接
                    db.close();
                } catch (Exception e) {
                    Log.e(TAG, "关闭前获取日志数量失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭前访问数据库失败: " + e.getMessage());
        }

        Log.i(TAG, "日志适配器已关闭");
    }

    /**
     * 数据库帮助类
     */
    public static final class LogDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Any change to this version runs onUpgrade, which drops the table and with it every
         * unsent log.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "wr_logs.db";

        // 表名
        private static final String TABLE_LOGS = "logs";

        // 列名
        private static final String COLUMN_ID = "id";
        private static final String COLUMN_PRIORITY = "priority";
        private static final String COLUMN_TAG = "tag";
        private static final String COLUMN_MESSAGE = "message";
        private static final String COLUMN_TIMESTAMP = "timestamp";
        private static final String COLUMN_RETRY_COUNT = "retry_count";

        // 创建表SQL
        private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_LOGS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_PRIORITY + " INTEGER," +
                COLUMN_TAG + " TEXT," +
                COLUMN_MESSAGE + " TEXT," +
                COLUMN_TIMESTAMP + " INTEGER," +
                COLUMN_RETRY_COUNT + " INTEGER" +
                ");";

        // 创建索引SQL
        private static final String CREATE_INDEX_TIMESTAMP = "CREATE INDEX idx_timestamp ON " + TABLE_LOGS + " (" + COLUMN_TIMESTAMP + ");";
        /**
         * The timestamp index serves the oldest-first ordering and the 7-day delete; the
         * retry_count index serves the retry filter and the retry cleanup.
         */
        private static final String CREATE_INDEX_RETRY_COUNT = "CREATE INDEX idx_retry_count ON " + TABLE_LOGS + " (" + COLUMN_RETRY_COUNT + ");";

        public LogDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_INDEX_TIMESTAMP);
            db.execSQL(CREATE_INDEX_RETRY_COUNT);
            Log.i(TAG, "创建日志数据库表和索引成功");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
            onCreate(db);
            Log.i(TAG, "升级日志数据库表完成");
        }
    }
}
