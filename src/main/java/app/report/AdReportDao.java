/*
 * Stores ad event records in the event_action SQLite table and reads them back, using the
 * advertised app's package (adAppBundle) as the lookup key. One shared instance gets its helper
 * once, in a static initializer, from the app context held by AdConfigHolder, so that context must
 * be set before this class is first used. Each operation takes the helper's cached connection and
 * closes it in a finally block. Errors are swallowed: writes return quietly or with -1, single
 * lookups give null, and queryAll gives the rows built so far.
 */
package app.report;

import kotlin.jvm.internal.Intrinsics;

import ad.download.task.AdConfigHolder;
import ad.model.AdRecord;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class AdReportDao {

    /**
     * The only instance, since the constructor is private.
     */
    public static final AdReportDao INSTANCE = new AdReportDao();

    private static AdReportDbHelper dbHelper;

    static {
        // Runs once at class load, so the app context must already be available when the class is
        // first touched.
        Context context = AdConfigHolder.AdConfig.getApp();
        dbHelper = AdReportDbHelper.getInstance(context);
    }

    private AdReportDao() {

    }

    /**
     * Counts a package as installed only if it has a launch intent, so an installed package with
     * no launcher activity gives false. A null bundle returns false without asking PackageManager.
     */
    public final boolean isAppInstalled(String bundle) {
        if (bundle == null) {
            return false;
        }
        PackageManager pm = AdConfigHolder.AdConfig.getApp().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(bundle);
        return launchIntent != null;
    }

    /**
     * Removes every row for the package, not just one. A database error is ignored, and the
     * connection is still closed.
     */
    public final void deleteByPackage(String pgm) {
        Intrinsics.checkNotNullParameter(pgm, "pgm");
        try {
            dbHelper.getWritableDb().delete("event_action", "adAppBundle=?", new String[]{pgm});
        } catch (Exception e) {
        } finally {
            dbHelper.closeDatabase();
        }
    }

    /**
     * Rewrites the rows whose adAppBundle matches the record's, the same key the query and delete
     * use.
     */
    public final void update(AdRecord info) {
        Intrinsics.checkNotNullParameter(info, "info");
        try {
            SQLiteDatabase db = dbHelper.getWritableDb();

            // Every column is overwritten from the record, including adAppBundle with the value it
            // is matched on; _id is never set and so keeps its value.
            ContentValues values = new ContentValues();
            values.put("adKey", info.getAdKey());
            values.put("source", info.getSource());
            values.put("siteSet", info.getSiteSet());
            values.put("reportAction", info.getReportAction());
            values.put("type", info.getType());
            values.put("bundle", info.getBundle());
            values.put("adDisplayType", info.getAdDisplayType());
            values.put("descAd", info.getDescAd());
            values.put("material", info.getMaterial());
            values.put("scheme", info.getScheme());
            values.put("downloadUrl", info.getDownloadUrl());
            values.put("h5Local", info.getH5Local());
            values.put("adAppName", info.getAdAppName());
            values.put("adAppBundle", info.getAdAppBundle());
            values.put("adAppVersion", info.getAdAppVersion());
            values.put("adAppCompany", info.getAdAppCompany());
            values.put("uuid", info.getUuid());
            values.put("time", info.time);

            // Matches every row with that adAppBundle, so when repeated inserts have left
            // duplicates, all of them receive the same values.
            db.update("event_action", values, "adAppBundle=?", new String[]{info.getAdAppBundle()});
        } catch (Exception e) {
        } finally {
            dbHelper.closeDatabase();
        }
    }

    /**
     * Always appends a new row, even when one for the same adAppBundle already exists. Returns the
     * new _id, or -1 when SQLite rejects the row or an exception is caught.
     */
    public final long insert(AdRecord info) {
        Intrinsics.checkNotNullParameter(info, "info");
        // Opened outside the try, so a failure to open the database reaches the caller instead of
        // returning -1; the finally block still closes it.
        SQLiteDatabase db = dbHelper.getWritableDb();
        long id = -1L;
        try {
            ContentValues values = new ContentValues();
            values.put("adKey", info.getAdKey());
            values.put("source", info.getSource());
            values.put("siteSet", info.getSiteSet());
            values.put("reportAction", info.getReportAction());
            values.put("type", info.getType());
            values.put("bundle", info.getBundle());
            values.put("adDisplayType", info.getAdDisplayType());
            values.put("descAd", info.getDescAd());
            values.put("material", info.getMaterial());
            values.put("scheme", info.getScheme());
            values.put("downloadUrl", info.getDownloadUrl());
            values.put("h5Local", info.getH5Local());
            values.put("adAppName", info.getAdAppName());
            values.put("adAppBundle", info.getAdAppBundle());
            values.put("adAppVersion", info.getAdAppVersion());
            values.put("adAppCompany", info.getAdAppCompany());
            values.put("uuid", info.getUuid());
            values.put("time", info.time);

            id = db.insert("event_action", null, values);

        } catch (Exception e) {
        } finally {
            dbHelper.closeDatabase();
        }
        return id;
    }


    /**
     * Returns only the first matching row in cursor order, or null when nothing matches or the
     * read fails. The cursor and connection are closed in finally, even after an early return.
     */
    public final AdRecord queryByPackage(String pgm) {
        Intrinsics.checkNotNullParameter(pgm, "pgm");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDb();
            cursor = db.query("event_action", null, "adAppBundle=?", new String[]{pgm}, null, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // Copies the current row into a map keyed by column name, so values are taken by
                // name rather than position; _id is copied but not used.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // Arguments must stay in the AdRecord constructor's order. getAsString turns any
                // stored number, such as adDisplayType or time, back into text.
                AdRecord info = new AdRecord(values.getAsString("adKey"),
                        values.getAsString("source"),
                        values.getAsString("siteSet"),
                        values.getAsString("reportAction"),
                        values.getAsString("type"),
                        values.getAsString("bundle"),
                        values.getAsString("adDisplayType"),
                        values.getAsString("descAd"),
                        values.getAsString("material"),
                        values.getAsString("scheme"),
                        values.getAsString("downloadUrl"),
                        values.getAsString("h5Local"),
                        values.getAsString("adAppName"),
                        values.getAsString("adAppBundle"),
                        values.getAsString("adAppVersion"),
                        values.getAsString("adAppCompany"),
                        values.getAsString("uuid"),
                        values.getAsString("time"));
                return info;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.closeDatabase();
        }
    }


    /**
     * Reads every row in table order into a new list; an empty table gives an empty list. The
     * database is opened before the try, so an open failure reaches the caller.
     */
    public final List<AdRecord> queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDb();
        List<AdRecord> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("event_action", null, null, null, null, null, null, null);
            // moveToNext advances one row per pass and returns false after the last row, which
            // ends the loop.
            while (cursor.getCount() > 0 && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                AdRecord info = new AdRecord(values.getAsString("adKey"),
                        values.getAsString("source"),
                        values.getAsString("siteSet"),
                        values.getAsString("reportAction"),
                        values.getAsString("type"),
                        values.getAsString("bundle"),
                        values.getAsString("adDisplayType"),
                        values.getAsString("descAd"),
                        values.getAsString("material"),
                        values.getAsString("scheme"),
                        values.getAsString("downloadUrl"),
                        values.getAsString("h5Local"),
                        values.getAsString("adAppName"),
                        values.getAsString("adAppBundle"),
                        values.getAsString("adAppVersion"),
                        values.getAsString("adAppCompany"),
                        values.getAsString("uuid"),
                        values.getAsString("time"));
                list.add(info);
            }
        } catch (Exception ex) {
            // Only logs the error; the rows built before the failure are still returned.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.closeDatabase();
        }
        return list;
    }
}
