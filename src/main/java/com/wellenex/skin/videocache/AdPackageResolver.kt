package com.wellenex.skin.videocache

import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/**
 * What an ad says of the app it advertises; null for anything that is not a reward-video ad.
 */
object AdPackageResolver {
    /**
     * The resolve functions need a TTRewardVideoAd. The get functions below take any object and
     * give null for null or any other type.
     */
    fun resolvePackageName(ad: TTRewardVideoAd): String? = getBundle(ad)

    // An Android app's id is its package name.
    fun resolveAppId(ad: TTRewardVideoAd): String? = getBundle(ad)

    fun resolveAppName(ad: TTRewardVideoAd): String? = getAppName(ad)

    fun resolveAppVersion(ad: TTRewardVideoAd): String? = getVersion(ad)

    fun resolvePublisher(ad: TTRewardVideoAd): String? = getCompany(ad)

    fun getCompany(ad: Any?): String? = (ad as? TTRewardVideoAd)?.developerName

    fun getAppName(ad: Any?): String? = (ad as? TTRewardVideoAd)?.appName

    fun getBundle(ad: Any?): String? = (ad as? TTRewardVideoAd)?.packageName

    fun getIcon(ad: Any?): String? = (ad as? TTRewardVideoAd)?.iconUrl

    fun getVersion(ad: Any?): String? = (ad as? TTRewardVideoAd)?.appVersion

    fun getDesc(ad: Any?): String? = (ad as? TTRewardVideoAd)?.description

    fun getDownloadUrl(ad: Any?): String? = (ad as? TTRewardVideoAd)?.downloadUrl
}
