package com.wellenex.skin.opt.install;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.io.File;

import ad.download.task.AdConfigHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The package file that the ad SDK reports for a download.
 */
public final class SkinModel {
    private final String fileName;
    private String packageName;

    public SkinModel(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 0: the file is a complete APK (getPackageName() then names its package); 1: the file is there
     * but is not yet a readable APK; 2: there is no such file.
     */
    public int getState() {
        // Checked first so that a missing file (2) is told apart from an unreadable one (1).
        if (!new File(fileName).isFile()) {
            return 2;
        }
        // This returns null while the archive is incomplete or corrupt, which gives state 1.
        PackageInfo info = AdConfigHolder.AdConfig.getApp().getPackageManager().getPackageArchiveInfo(fileName, 0);
        if (info == null || info.packageName == null) {
            return 1;
        }
        // getPackageName() stays null until a getState() call returns 0.
        packageName = info.packageName;
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Calls back on the activity's thread with an id of the file that changes while it grows (its
     * length), or "" when the file is gone.
     */
    public void queryId(Activity activity, Function1<? super String, Unit> callback) {
        File file = new File(fileName);
        // Two calls that give equal ids mean the file's length did not change between them.
        String id = file.isFile() ? String.valueOf(file.length()) : "";
        // The id is computed on the calling thread; only the callback is posted.
        activity.runOnUiThread(() -> callback.invoke(id));
    }
}
