/*
 * Reacts to the video found for a download. When there was a download count and a video, it builds
 * a record of the ad's package details, city and time and posts it to the server. The reply goes
 * to TaskResponseCallback along with the shared ProgressTask, and any other outcome hands null to
 * the callback.
 */
package ad.download.task

import ad.download.task.record.AdRecordBuilder
import ad.core.base.net.ApiFactory
import ad.core.base.util.CityUtils
import app.api.AdApi
import com.wellenex.skin.videocache.AdPackageResolver
import com.wellenex.skin.videocache.VideoCacheManager
import com.wellenex.skin.videocache.VideoCacheModel
import ad.model.ProgressTask

class ReportAdLambda (private val downloadCount: Int, private val callback: (ProgressTask?) -> Unit,private val task: ProgressTask) : (VideoCacheModel?) -> Unit {
    override fun invoke(video: VideoCacheModel?) {
        reportAdInfo(video)

    }

    fun reportAdInfo(info: VideoCacheModel?) {
        // A count of zero or a missing video skips the report and falls through to callback(null)
        // at the end.
        if (this.downloadCount != 0 && info != null) {
            try {
                // Seconds since the epoch. The same value is used as the record time, as the
                // timestamp field and as the request argument, so all three agree.
                val time = System.currentTimeMillis() / 1000
                val ad = info.cacheInfo.adData
                val api = ApiFactory.create(AdApi::class.java)
                val packageName = AdConfigHolder.context.packageName
                val openRecord =
                    AdRecordBuilder(AdConfigHolder.context)
                openRecord.setTime(time)
                openRecord.put(
                    "city",
                    CityUtils.getCity(AdConfigHolder.context)
                )
                // The ad entry is looked up in VideoCacheManager's map by the video's key.
                openRecord.put("ad", VideoCacheManager.getMap().get(info.key))
                openRecord.put("adType", info.adType)
                openRecord.put("smdid", AdConfigHolder.config?.smdidProvider?.invoke())
                openRecord.put("adCompany", AdPackageResolver.getCompany(ad))
                openRecord.put("adAppName", AdPackageResolver.getAppName(ad))
                openRecord.put("adBundle", AdPackageResolver.getBundle(ad))
                openRecord.put("adIcon", AdPackageResolver.getIcon(ad))
                openRecord.put("adVersion", AdPackageResolver.getVersion(ad))
                openRecord.put("adDesc", AdPackageResolver.getDesc(ad))
                openRecord.put("adDownloadUrl", AdPackageResolver.getDownloadUrl(ad))
                openRecord.putLong("timestamp", time)
                api.createRecord(packageName, openRecord.build(), time)
                    .enqueue(TaskResponseCallback(callback, task))
                // Returning here leaves the final callback to TaskResponseCallback.
                return
            } catch (e: Exception) {
                // Any exception thrown while building or sending the record is reported as null
                // instead of escaping.
                callback.invoke(null)
                return
            }
        }
        callback(null)
    }
}
