package app.charging.sdk.track

import app.charging.sdk.data.store.AdExposureLog
import app.charging.sdk.data.store.AdSlot

/**
 * Exposure tracking of the top notice card: counts its shows.
 */
object AdTracker {
    fun onShow() {
        val key = AdSlot.TopDialog.SHOW_COUNT
        // Read and write are separate steps, so calls at the same time can lose a count.
        AdExposureLog.putLong(key, AdExposureLog.getLong(key) + 1)
    }
}
