/*
 * Receives the result of one log upload: success deletes the sent rows from the logs table, and
 * failure adds one to their retry_count. Both database jobs are queued on the adapter's
 * dbExecutor. The shared RobustLogAdapter.uploading flag is cleared straight away on the calling
 * thread, so another upload can start before the delete or update has run.
 */
package app.remote.obfuscated;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class LogUploadHandler implements NetworkUtil.RequestCallback {

    /**
     * The caller's list is kept, not copied, and is read later on the executor thread.
     */
    public final List<Long> logs;
    public final RobustLogAdapter adapter;

    public LogUploadHandler(RobustLogAdapter adapter, ArrayList<Long> logIds) {
        this.adapter = adapter;
        logs = logIds;
    }

    public final void onSendSuccess() {
        Log.i("WRLogAdapter", "成功发送 " + logs.size() + " 条日志");
        // Deletion is queued rather than done here, so this callback returns without waiting on
        // SQLite.
        adapter.dbExecutor.submit(() -> {
            deleteSentLogs(logs);
        });

        RobustLogAdapter.uploading.set(false);
    }

    public final void onSendFailure(int errorCode, String errorMessage) {
        Log.w("WRLogAdapter", "发送日志失败. 错误码: " + errorCode + ", 错误信息: " + errorMessage);
        adapter.dbExecutor.submit(() -> {
            incrementRetryCount(logs);
        });

        RobustLogAdapter.uploading.set(false);
    }

    /**
     * 从数据库中删除已发送的日志
     * 
     * @param logsToDelete
     *            已发送的日志ID列表
     */
    private void deleteSentLogs(List<Long> logsToDelete) {
        // An empty list returns before any database is opened or a reference is taken.
        if (logsToDelete.isEmpty()) {
            return;
        }

        // Every path releases its reference in the finally block. Errors are logged and not
        // rethrown.
        SQLiteDatabase writableDatabase = adapter.dbHelper.getWritableDatabase();
        writableDatabase.acquireReference();
        try {
            // 构建ID列表
            StringBuilder idBuilder = new StringBuilder();
            // Joins ids with commas and no trailing one, e.g. [3, 7, 9] gives 3,7,9 and the clause
            // id IN (3,7,9).
            for (int i = 0; i < logsToDelete.size(); i++) {
                idBuilder.append(logsToDelete.get(i));
                if (i < logsToDelete.size() - 1) {
                    idBuilder.append(",");
                }
            }

            // 构建删除语句
            String deleteSql = "id IN (" + idBuilder.toString() + ")";

            // 执行删除
            int deletedRows = writableDatabase.delete("logs", deleteSql, null);

            // The count can be below the list size when some ids are already gone.
            Log.d("WRLogAdapter", "从数据库中删除了 " + deletedRows + " 条日志");
        } catch (Exception e) {
            // When the delete fails, the rows stay in the table.
            Log.e("WRLogAdapter", "删除日志失败: " + e.getMessage(), e);
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * 更新失败日志的重试计数
     * 
     * @param logsToUpdate
     *            失败的日志ID列表
     */
    private void incrementRetryCount(List<Long> logsToUpdate) {
        if (logsToUpdate.isEmpty()) {
            return;
        }

        SQLiteDatabase writableDatabase = adapter.dbHelper.getWritableDatabase();
        // As in deleteSentLogs, close() in finally gives back this extra reference, even when the
        // update throws.
        writableDatabase.acquireReference();
        try {
            // 构建ID列表
            StringBuilder idBuilder = new StringBuilder();
            for (int i = 0; i < logsToUpdate.size(); i++) {
                idBuilder.append(logsToUpdate.get(i));
                if (i < logsToUpdate.size() - 1) {
                    idBuilder.append(",");
                }
            }

            ContentValues updateValues = new ContentValues();
            updateValues.put("retry_count", "(retry_count + 1)");

            // 更新记录
            String updateSql = "UPDATE logs SET retry_count = retry_count + 1 WHERE id IN ("
                    + idBuilder.toString() + ")";
            // The increment runs in SQL, so each row adds one to its own stored count, e.g. 2
            // becomes 3.
            writableDatabase.execSQL(updateSql);

            // This logs the list size, not the rows changed, since execSQL returns no count.
            Log.d("WRLogAdapter", "更新了 " + logsToUpdate.size() + " 条日志的重试计数");
        } catch (Exception e) {
            Log.e("WRLogAdapter", "更新重试计数失败: " + e.getMessage(), e);
        } finally {
            writableDatabase.close();
        }
    }
}
