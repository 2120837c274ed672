package com.chelun.support.ad.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the ad library's package watcher (the library can't be had here), under the name
 * the app calls it by: OooO0O0.OooO00o(context, listener) calls the listener with the data string
 * ("package:name") of every package-added broadcast.
 */
public final class OooOOOO {
    public static final OooOOOO OooO0O0 = new OooOOOO();

    public void OooO00o(Context context, Function1<? super String, Unit> listener) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.invoke(intent.getDataString());
            }
        }, filter);
    }
}
