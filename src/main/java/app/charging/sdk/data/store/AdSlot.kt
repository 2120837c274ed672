package app.charging.sdk.data.store

/**
 * AdExposureLog keys, by ad slot.
 */
object AdSlot {
    /**
     * These values are stored key names; renaming one loses the counts already stored.
     */
    object TopDialog {
        const val LAST_TIME = "top_dialog_last_time"
        const val SHOW_COUNT = "top_dialog_show_count"
    }
}
