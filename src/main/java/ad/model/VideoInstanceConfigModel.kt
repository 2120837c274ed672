/*
 * Bundles ad identifiers, a nullable loadType and a VideoCacheModel in read-only properties.
 */
package ad.model

import com.wellenex.skin.videocache.VideoCacheModel

data class VideoInstanceConfigModel (
    val adKey: String,
    val adId: String,
    val subAdId: List<String>,
    val loadType: Int?,
    val videoCacheModel: VideoCacheModel
)
