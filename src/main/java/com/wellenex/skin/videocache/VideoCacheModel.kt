package com.wellenex.skin.videocache

/**
 * One cached reward-video ad, with the ads loaded beside it (children under it, siblings in its
 * slot). adInfo, cacheInfo and adProvider each give the cached ad object.
 */
class VideoCacheModel(
    val key: String,
    val adType: String,
    ad: Any?,
    var isDownloaded: Boolean,
    var isValid: Boolean,
    val children: List<VideoCacheModel> = emptyList(),
    val siblings: List<VideoCacheModel> = emptyList()
) {
    /**
     * Created once, so adInfo, cacheInfo and adProvider always wrap the same ad object.
     */
    val adInfo = CachedAd(ad)
    val cacheInfo get() = adInfo
    val adProvider get() = adInfo

    class CachedAd(val ad: Any?) {
        val adData get() = ad

        fun getRewardAd(): Any? = ad
    }
}
