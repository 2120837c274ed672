package ad.download.task

import android.app.Application
import android.content.Context

/**
 * Holds the application context and the host's ad config; the Application fills it before any
 * ad code runs.
 */
object AdConfigHolder {
    /**
     * Reading this before the Application sets it throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    var config: AdConfig? = null

    fun getApp(): Application = context.applicationContext as Application

    /**
     * smdidProvider defaults to null, so a host may leave it out.
     */
    class AdConfig(val iconRes: Int, val smdidProvider: (() -> String?)? = null) {
        companion object {
            @JvmStatic
            fun getApp(): Application = AdConfigHolder.getApp()

            @JvmStatic
            fun getContext(): Context = context

            @JvmStatic
            fun getAppPackage(): String = context.packageName
        }
    }
}
