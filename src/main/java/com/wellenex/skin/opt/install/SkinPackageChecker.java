/*
 * Checks a skin package named by packageName and reports integer codes through resultCallback.
 * startCheck builds a SkinModel and reports 6 once targetPackage has a launch intent; otherwise it
 * branches on the model state. State 1 goes to requestInstallCheck, which queries an id, waits one
 * second on the main looper, queries again, reports 5 or 2 and then calls startCheck again.
 * setPackageName must run before startCheck. targetPackage is filled by startCheck and read by the
 * callback registered in the constructor.
 */
package com.wellenex.skin.opt.install;

import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.chelun.support.ad.utils.OooOOOO;

import ad.download.task.AdConfigHolder;

import java.util.Objects;

/**
 * 皮肤包下载 安装 核心 逻辑部分
 */
public final class SkinPackageChecker {
    private final Activity activity;
    /**
     * Receives every result code; invoked from startCheck and from the asynchronous query and
     * registered callbacks.
     */
    private Function1<? super Integer, Unit> resultCallback;
    private final Handler handler;
    /**
     * Null until startCheck sees state 0, so the registered callback cannot match before then.
     */
    private String targetPackage;
    private String packageName;

    public SkinPackageChecker(final Activity activity, Function1<? super Integer, Unit> result) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(result, "result");
        this.activity = activity;
        resultCallback = result;
        // The callback handed to OooOOOO.OooO0O0.OooO00o gets a string; a leading "package:" (8
        // characters) is dropped before it is compared with targetPackage.
        OooOOOO.OooO0O0.OooO00o(AdConfigHolder.AdConfig.getApp(), new Function1() {
            public final void onPackageAdded(String str) {
                if (str != null && str.startsWith("package:")) {
                    str = str.substring(8);
                }
                // Objects.equals treats two nulls as equal, but a null targetPackage only matches
                // a null string.
                if (Objects.equals(str, SkinPackageChecker.this.targetPackage)) {
                    resultCallback.invoke(Integer.valueOf(6));
                }
            }

            @Override
            public Object invoke(Object o) {
                onPackageAdded((String) o);
                return Unit.INSTANCE;
            }
        });
        handler = new Handler(Looper.getMainLooper());
    }

    public final Activity getActivity() {
        return this.activity;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final void startCheck() {
        String str = this.packageName;
        // A name that is null or blank reports 1, and nothing is checked.
        if (str == null || StringsKt.isBlank(str)) {
            this.resultCallback.invoke(Integer.valueOf(1));
            return;
        }
        SkinModel skinModel = new SkinModel(this.packageName);
        // On a first call targetPackage is still null, so this test is false and the state
        // decides.
        if (isPackageInstalled(this.targetPackage)) {
            this.resultCallback.invoke(Integer.valueOf(6));
            return;
        }
        int state = skinModel.getState();
        if (state != 0) {
            if (state == 1) {
                requestInstallCheck( skinModel);
                return;
            } else if (state != 2) {
                return;
            } else {
                this.resultCallback.invoke(Integer.valueOf(4));
                // Clearing the name makes the next startCheck report 1 until setPackageName is
                // called again.
                this.packageName = null;
                return;
            }
        }
        this.targetPackage = skinModel.getPackageName();
        if (isPackageInstalled(this.targetPackage)) {
            this.resultCallback.invoke(Integer.valueOf(6));
        } else {
            this.resultCallback.invoke(Integer.valueOf(3));
        }
    }

    public final void setPackageName(String str) {
        this.packageName = str;
    }

    /**
     * A null name counts as not installed, without asking the PackageManager.
     */
    private final boolean isPackageInstalled(String str) {
        if (str == null) {
            return false;
        }
        PackageManager packageManager = AdConfigHolder.AdConfig.getApp().getPackageManager();
        // A package without a launch intent counts as not installed even when present.
        return packageManager.getLaunchIntentForPackage(str) != null;
    }

    /**
     * Takes the id from a first query and compares it with a second query one second later.
     */
    private final void requestInstallCheck(final SkinModel model) {
        model.queryId(this.activity, new Function1() {
            public final void onResult(final String str) {
                // A null or blank first id skips the wait and goes to code 4 below.
                boolean empty = str == null || StringsKt.isBlank(str);
                if (!empty) {
                    // 定时等待，然后对比结果，对比接口的id
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            model.queryId(getActivity(), new Function1() {

                                public final void onResult(String id) {
                                    // Equal ids report 5 and unequal ids report 2; either way
                                    // startCheck reruns and reads the model state again.
                                    if (Objects.equals(id, str)) {
                                        SkinPackageChecker.this.resultCallback.invoke(Integer.valueOf(5));

                                        SkinPackageChecker.this.startCheck();
                                    } else {
                                        SkinPackageChecker.this.resultCallback.invoke(Integer.valueOf(2));
                                        SkinPackageChecker.this.startCheck();
                                    }
                                }

                                @Override
                                public Object invoke(Object o) {
                                    onResult((String) o);
                                    return Unit.INSTANCE;
                                }
                            });
                        }
                    }, 1000);
                    return;
                }
                // Code 4 here matches the state 2 path in startCheck, including clearing the
                // package name.
                SkinPackageChecker.this.resultCallback.invoke(Integer.valueOf(4));
                SkinPackageChecker.this.setPackageName(null);
            }

            @Override
            public Object invoke(Object obj) {
                onResult((String) obj);
                return Unit.INSTANCE;
            }
        });
    }
}
