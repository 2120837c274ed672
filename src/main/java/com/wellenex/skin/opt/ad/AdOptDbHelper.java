/*
 * Opens the ad_opt.db SQLite file at version 1 and builds the ad_download_info table when the file
 * is first created. One static instance, made when the class loads, is handed out by getInstance
 * and Companion. Its open methods cache a single SQLiteDatabase in a field and return it until
 * closeDatabase closes it, all under the Unit.INSTANCE lock that AdDownloadDao also holds.
 */
package com.wellenex.skin.opt.ad;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import ad.download.task.AdConfigHolder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AdOptDbHelper extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion();

    private  SQLiteDatabase database;

    private static final AdOptDbHelper instance = new AdOptDbHelper(AdConfigHolder.AdConfig.getContext());

    public AdOptDbHelper(Context context) {
        super(context, "ad_opt.db", null, 1);
    }

    /**
     * Dropping first means the table is always created empty, with taskId unique so each task has
     * at most one row.
     */
    private final void createTable( SQLiteDatabase sqLiteDatabase, String tableName) {
        //根据传入的表名拼接sql语句，再执行
        String dropSql = "DROP TABLE IF EXISTS " + tableName + ";";
        //清除已存在的表
        sqLiteDatabase.execSQL(dropSql);
        //创建表
        String createSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT ,taskId TEXT unique,state TEXT,packageName TEXT,appName TEXT,iconUrl TEXT,downloadUrl TEXT,sdkPath TEXT,manualPath TEXT,reward TEXT,retentionReward TEXT,retentionRewardTime TEXT);";
        //执行创建表操作
        sqLiteDatabase.execSQL(createSql);
    }

    public final void closeDatabase() {
        synchronized (Unit.INSTANCE) {
            if (database != null && database.isOpen()) {
                database.close();
                // Clearing the field lets the next open call fetch a new handle.
                database = null;
            }
        }
    }

    public final SQLiteDatabase openReadableDatabase() {
        synchronized (Unit.INSTANCE) {
            if (database == null || !database.isOpen()) {
                // Asks SQLiteOpenHelper for a handle only when the cached one is missing or
                // closed; for a new file this first runs onCreate.
                database = instance.getReadableDatabase();
            }
            return database;
        }
    }

    public final SQLiteDatabase openWritableDatabase() {
        synchronized (Unit.INSTANCE) {
            if (database == null || !database.isOpen()) {
                database = instance.getWritableDatabase();
            }
            return database;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        this.createTable(db, "ad_download_info");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
    }

    public static final AdOptDbHelper getInstance() {
        return instance;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AdOptDbHelper getInstance() {
            return AdOptDbHelper.getInstance();
        }
    }
}
