package com.wellenex.skin.videocache

import ad.model.VideoInstanceConfigModel
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.chelun.support.ad.business.OooO.OooO_2
import com.chelun.support.ad.data.OooO00o
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cache of loaded reward-video ads, in the order they were put.
 */
object VideoCacheManager {
    /**
     * Copy-on-write lets readers iterate while puts happen; getAllConfigs returns a snapshot.
     */
    private val configs = CopyOnWriteArrayList<VideoInstanceConfigModel>()
    private val adIds = ConcurrentHashMap<String, String>()

    fun put(config: VideoInstanceConfigModel) {
        configs.add(config)
        val model = config.videoCacheModel
        (model.siblings + model).forEach { adIds[it.key] = config.adId }
        // zip pairs children with subAdId by position and drops the extras of the longer list.
        model.children.zip(config.subAdId).forEach { (child, id) -> adIds[child.key] = id }
    }

    fun getAllConfigs(): List<VideoInstanceConfigModel> = configs.toList()

    /** Ad id by cached model key. */
    fun getMap(): Map<String, String> = adIds

    /**
     * Shows the model's reward ad: onShow once it shows, OooO0OO when it is closed, onError when
     * there is no valid reward ad to show.
     */
    fun play(model: VideoCacheModel, listener: OooO_2) {
        val ad = model.adProvider.getRewardAd() as? TTRewardVideoAd
        // onError is the only callback when the ad is missing or marked invalid.
        if (ad == null || !model.isValid) {
            listener.onError("no reward video for ${model.key}")
            return
        }
        ad.show(object : TTRewardVideoAd.InteractionListener {
            override fun onAdShow() = listener.onShow()

            override fun onAdClose() = listener.OooO0OO(OooO00o())
        })
    }
}
