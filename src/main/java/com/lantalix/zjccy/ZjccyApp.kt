/*
 * Sets AdConfigHolder's context and config at process start, before any ad code reads them.
 */
package com.lantalix.zjccy

import ad.download.task.AdConfigHolder
import android.app.Application

class ZjccyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AdConfigHolder.context = this
        AdConfigHolder.config = AdConfigHolder.AdConfig(R.mipmap.ic_launcher)
    }
}
