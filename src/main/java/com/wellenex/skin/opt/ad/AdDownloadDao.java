/*
 * Persists download tasks as rows of the ad_download_info table, one row per unique taskId,
 * through the shared AdOptDbHelper. Every method takes the lock on Unit.INSTANCE, which
 * AdOptDbHelper also locks, opens the one cached database, does a single read or write, and closes
 * that database in finally, so no handle survives between calls. Exceptions never escape: writers
 * report them as false, getTask as null and getAllTasks as a shorter list. resolve builds on
 * getTask and deleteTask to drop a finished task together with its files.
 */
package com.wellenex.skin.opt.ad;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import ad.model.AdStatusInfo;

import com.wellenex.skin.opt.DownloadAppData;
import com.wellenex.skin.opt.DownloadState;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AdDownloadDao {

    /**
     * This is the one helper every method here goes through. It keeps a single cached database,
     * and each method ends by closing that handle for everyone, so each method reopens it first.
     */
    private static AdOptDbHelper dbHelper = AdOptDbHelper.Companion.getInstance();

    public static final AdDownloadDao INSTANCE = new AdDownloadDao();

    private AdDownloadDao() {
    }

    /**
     * Removes the row for taskId. The result only tells whether an exception was thrown: a null
     * database or an id with no row still returns true.
     */
    @WorkerThread
    public static final boolean deleteTask(String taskId) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");

        boolean flag = true;
        // Unit.INSTANCE is a JVM-wide singleton, so this lock is shared with AdOptDbHelper's open
        // and close methods. Java locks are reentrant, so those nested calls do not block.
        synchronized (Unit.INSTANCE) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.openWritableDatabase();
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.delete("ad_download_info", "taskId=?", new String[]{taskId});
                }
            } catch (Exception e) {
                flag = false;
            } finally {
                // Runs after the return value is fixed, on success and failure alike, so the next
                // call reopens the database.
                dbHelper.closeDatabase();
            }
            return flag;
        }
    }

    /**
     * Reads the single row for taskId into an AdStatusInfo. Null means no database, no row or a
     * failure while reading, and callers cannot tell these apart.
     */
    @WorkerThread
    public static final AdStatusInfo getTask(String taskId) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        synchronized (Unit.INSTANCE) {
            Cursor cursor = null;
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.openReadableDatabase();
                if (sqLiteDatabase == null) {
                    return null;
                }
                cursor = sqLiteDatabase.query("ad_download_info", null, "taskId=?", new String[]{taskId}, null, null, null, null);
                // taskId is declared unique, so at most one row comes back; moveToNext moves from
                // before the first row onto it.
                if (cursor.getCount() <= 0 || !cursor.moveToNext()) {
                    return null;
                }
                ContentValues rowValues = new ContentValues();
                // 将当前行复制到ContentValues
                DatabaseUtils.cursorRowToContentValues(cursor, rowValues);

                String rowTaskId = rowValues.getAsString("taskId");
                // A null taskId column makes this throw a NullPointerException, which the catch
                // below turns into a null result.
                Intrinsics.checkNotNullExpressionValue(rowTaskId, "rowValues.getAsString(\"taskId\")");

                // The stored code, for example "8", is handed to DownloadAppData to turn back into
                // a DownloadState.
                DownloadState downloadState = DownloadAppData.INSTANCE.parseDownloadState(rowValues.getAsString("state"));
                String packageName = rowValues.getAsString("packageName");
                String appName = rowValues.getAsString("appName");
                String iconUrl = rowValues.getAsString("iconUrl");
                String downloadUrl = rowValues.getAsString("downloadUrl");
                String sdkPath = rowValues.getAsString("sdkPath");
                String manualPath = rowValues.getAsString("manualPath");
                String reward = rowValues.getAsString("reward");
                String retentionReward = rowValues.getAsString("retentionReward");
                String retentionRewardTime = rowValues.getAsString("retentionRewardTime");

                return new AdStatusInfo(rowTaskId, downloadState, packageName, appName, iconUrl, downloadUrl, sdkPath, manualPath, reward, retentionReward, retentionRewardTime, null);
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.closeDatabase();
            }
        }
    }

    /**
     * Reads every row, in the order the query returns them, into a list. An empty table or a
     * missing database gives an empty list.
     */
    @WorkerThread
    public static final List<AdStatusInfo> getAllTasks() {
        // Created before the lock and the try so that rows collected before an exception are still
        // returned.
        List<AdStatusInfo> result = new ArrayList<>();
        synchronized (Unit.INSTANCE) {
            Cursor cursor = null;
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.openReadableDatabase();
                if (sqLiteDatabase != null) {
                    cursor = sqLiteDatabase.query("ad_download_info", null, null, null, null, null, null, null);
                    // moveToNext returns false after the last row, ending the loop; with three
                    // rows the body runs three times.
                    while (cursor.getCount() > 0 && cursor.moveToNext()) {
                        ContentValues rowValues = new ContentValues();
                        // 将当前行复制到ContentValues
                        DatabaseUtils.cursorRowToContentValues(cursor, rowValues);

                        String taskId = rowValues.getAsString("taskId");
                        // A row with a null taskId throws here. The catch ends the loop, so that
                        // row and all later ones are dropped while earlier ones are kept.
                        Intrinsics.checkNotNullExpressionValue(taskId,"rowValues.getAsString(\"taskId\")");

                        DownloadState downloadState = DownloadAppData.INSTANCE.parseDownloadState(rowValues.getAsString("state"));
                        String packageName = rowValues.getAsString("packageName");
                        String appName = rowValues.getAsString("appName");
                        String iconUrl = rowValues.getAsString("iconUrl");
                        String downloadUrl = rowValues.getAsString("downloadUrl");
                        String sdkPath = rowValues.getAsString("sdkPath");
                        String manualPath = rowValues.getAsString("manualPath");
                        String reward = rowValues.getAsString("reward");
                        String retentionReward = rowValues.getAsString("retentionReward");
                        String retentionRewardTime = rowValues.getAsString("retentionRewardTime");

                        AdStatusInfo adStatusInfo = new AdStatusInfo(taskId, downloadState, packageName, appName, iconUrl, downloadUrl, sdkPath, manualPath, reward, retentionReward, retentionRewardTime, null);
                        result.add(adStatusInfo);

                    }
                }
            } catch (Exception e) {
                // 出错时返回已读取的部分
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                dbHelper.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Writes info as a new row, replacing any row that already holds its taskId. Returns false
     * only when an exception was thrown.
     */
    @WorkerThread
    public static final boolean insert(AdStatusInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        boolean flag = true;
        synchronized (Unit.INSTANCE) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("taskId", info.getTaskId());
                // The state is stored as its enum code, so DOWNLOAD_END becomes "4".
                contentValues.put("state", info.getState().getValue());
                contentValues.put("packageName", info.getPackageName());
                contentValues.put("appName", info.getAppName());
                contentValues.put("iconUrl", info.getIconUrl());
                contentValues.put("downloadUrl", info.getDownloadUrl());
                contentValues.put("sdkPath", info.getSdkPath());
                contentValues.put("manualPath", info.getManualPath());
                contentValues.put("reward", info.getReward());
                contentValues.put("retentionReward", info.getRetentionReward());
                contentValues.put("retentionRewardTime", info.getRetentionRewardTime());
                //CONFLICT_REPLACE  表示只要冲突（存在键重复），就替换
                if (sqLiteDatabase != null) {
                   // Because taskId is unique, a repeat insert deletes the old row and adds a new
                   // one, which receives a new _id.
                   sqLiteDatabase.insertWithOnConflict("ad_download_info", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (Exception e) {
                flag= false;
            } finally {
                dbHelper.closeDatabase();
            }

            return flag;
        }
    }

    /**
     * Overwrites only the state column of the row for taskId. The string is stored as given,
     * unchecked against DownloadState; a code such as DownloadState.INSTALL_END.getValue(), "5",
     * is what getTask can parse back.
     */
    @WorkerThread
    public static final boolean updateState(String taskId, String state) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        Intrinsics.checkNotNullParameter(state, "state");
        boolean flag = true;
        synchronized (Unit.INSTANCE) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("state", state);
                if (sqLiteDatabase != null) {
                    // When no row has this taskId nothing changes and the method still returns
                    // true.
                    sqLiteDatabase.update("ad_download_info", contentValues, "taskId=?", new String[]{taskId});
                }
            } catch (Exception e) {
                flag = false;
            } finally {
                dbHelper.closeDatabase();
            }

            return flag;
        }
    }

    /**
     * Rewrites every column of the row found by info's taskId. Unlike insert it never creates a
     * row, so an unknown taskId changes nothing and still returns true.
     */
    @WorkerThread
    public static final boolean updateTask(AdStatusInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        boolean flag = true;
        synchronized (Unit.INSTANCE) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.openWritableDatabase();

                ContentValues contentValues = new ContentValues();
                // taskId is written back with the same value the WHERE clause matches on, so the
                // row keeps its identity and _id.
                contentValues.put("taskId", info.getTaskId());
                contentValues.put("state", info.getState().getValue());
                contentValues.put("packageName", info.getPackageName());
                contentValues.put("appName", info.getAppName());
                contentValues.put("iconUrl", info.getIconUrl());
                contentValues.put("downloadUrl", info.getDownloadUrl());
                contentValues.put("sdkPath", info.getSdkPath());
                contentValues.put("manualPath", info.getManualPath());
                contentValues.put("reward", info.getReward());
                contentValues.put("retentionReward", info.getRetentionReward());
                contentValues.put("retentionRewardTime", info.getRetentionRewardTime());

                if (sqLiteDatabase != null) {
                   sqLiteDatabase.update("ad_download_info", contentValues, "taskId=?", new String[]{info.getTaskId()});
                }
            } catch (Exception e) {
                flag = false;
            } finally {
                dbHelper.closeDatabase();
            }

            return flag;
        }
    }

    /**
     * Settles a task after the server's reward reply: a resolved task that has ended
     * (TASK_NORMAL_END, TASK_ERROR_END) leaves the table, and the files at its sdkPath and
     * manualPath go with it; a task still going on stays. Returns true when the row was removed.
     */
    @WorkerThread
    public static final boolean resolve(String taskId, boolean resolved) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        // getTask takes and releases the lock on its own, before deleteTask takes it again.
        AdStatusInfo task = getTask(taskId);
        // && binds tighter than ||, so the task is kept unless resolved is true, the row exists
        // and its state is TASK_NORMAL_END or TASK_ERROR_END.
        if (!resolved || task == null
                || task.getState() != DownloadState.TASK_NORMAL_END && task.getState() != DownloadState.TASK_ERROR_END) {
            return false;
        }
        for (String path : new String[]{task.getSdkPath(), task.getManualPath()}) {
            if (path != null) {
                // The result of delete is ignored, so a file that cannot be removed does not stop
                // the row from being deleted.
                new File(path).delete();
            }
        }
        return deleteTask(taskId);
    }
}
