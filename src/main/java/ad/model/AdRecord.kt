package ad.model

/**
 * One row of event_action; the names are the table's columns.
 */
data class AdRecord(
    val adKey: String?,
    val source: String?,
    val siteSet: String?,
    val reportAction: String?,
    val type: String?,
    val bundle: String?,
    val adDisplayType: String?,
    val descAd: String?,
    val material: String?,
    val scheme: String?,
    val downloadUrl: String?,
    val h5Local: String?,
    val adAppName: String?,
    val adAppBundle: String?,
    val adAppVersion: String?,
    val adAppCompany: String?,
    val uuid: String?,
    @JvmField var time: String?
)
