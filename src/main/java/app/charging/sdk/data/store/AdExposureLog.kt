/*
 * Keeps longs in the private ad_exposure_log preferences, reached through AdConfigHolder.context,
 * which must be set first.
 */
package app.charging.sdk.data.store

import ad.download.task.AdConfigHolder
import android.content.Context

/**
 * Persistent key-value log of ad exposures.
 */
object AdExposureLog {
    private val prefs
        get() = AdConfigHolder.context.getSharedPreferences("ad_exposure_log", Context.MODE_PRIVATE)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * A key that was never written reads 0.
     */
    fun getLong(key: String): Long = prefs.getLong(key, 0L)
}
