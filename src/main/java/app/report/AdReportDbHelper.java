/*
 * Opens ad_report.db (schema version 1), which holds the event_action table, through a single
 * process-wide helper created lazily with double-checked locking. The helper caches one
 * SQLiteDatabase in a field: getReadableDb and getWritableDb reuse it while it is open and
 * otherwise open a new one through the singleton. closeDatabase closes it and clears the field, so
 * each get is meant to be followed by a close.
 */
package app.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class AdReportDbHelper extends SQLiteOpenHelper {

    private static AdReportDbHelper instance;
    private static final Object lock = new Object();
    private SQLiteDatabase database = null;

    public AdReportDbHelper(@Nullable Context context) {
        super(context, "ad_report.db", null, 1);
    }

    /**
     * The first caller's context builds the helper; contexts passed by later calls are ignored.
     */
    public static AdReportDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AdReportDbHelper(context);
                }
            }
        }
        return instance;
    }

    public void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public SQLiteDatabase getReadableDb() {
        if (database == null || !database.isOpen()) {
            // Opens through the static instance, not this, so getInstance must have run first.
            database = instance.getReadableDatabase();
        }
        return database;
    }

    public SQLiteDatabase getWritableDb() {
        if (database == null || !database.isOpen()) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file has no schema yet, so on a new database the drop finds
        // no table.
        String sql = String.format("DROP TABLE IF EXISTS %s;", "event_action");
        db.execSQL(sql);
        // Column names must match the keys the DAO writes and reads; every column is TEXT, so
        // numbers are stored in TEXT-affinity columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS event_action (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "adKey TEXT,"
                + "source TEXT,"
                + "siteSet TEXT,"
                + "reportAction TEXT,"
                + "type TEXT,"
                + "bundle TEXT,"
                + "adDisplayType TEXT,"
                + "descAd TEXT,"
                + "material TEXT,"
                + "scheme TEXT,"
                + "downloadUrl TEXT,"
                + "h5Local TEXT,"
                + "adAppName TEXT,"
                + "adAppBundle TEXT,"
                + "adAppVersion TEXT,"
                + "adAppCompany TEXT,"
                + "uuid TEXT,"
                + "time TEXT);");
    }

    /**
     * With the version fixed at 1 and this body empty, schema changes made in onCreate do not
     * reach databases that already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
