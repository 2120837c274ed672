/*
 * Tracks app-download reward ad tasks: it turns state strings into DownloadState values and back
 * into report codes, finds a cached ad whose app is downloaded but not installed, fetches
 * unfinished tasks from the server and reports task state changes. findInstallableVideo scans
 * VideoCacheManager configs in a coroutine and hands the result over on the IO dispatcher.
 * updateTaskState first removes local files and the AdDownloadDao record for the two task-ending
 * states, then reports the state through DownloadAdTaskManager. Install checks go through the
 * package manager of the app held by AdConfigHolder.
 */
package com.wellenex.skin.opt

import ad.download.task.AdConfigHolder
import ad.download.task.DownloadAdTaskManager
import ad.model.AdStatusInfo
import ad.model.ApiResponse
import ad.model.UnfinishedData
import ad.core.base.net.ApiFactory
import app.api.AdApi
import androidx.annotation.WorkerThread
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.wellenex.skin.opt.ad.AdDownloadDao
import com.wellenex.skin.videocache.AdPackageResolver
import com.wellenex.skin.videocache.VideoCacheManager
import com.wellenex.skin.videocache.VideoCacheModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DownloadAppData {
    /**
     * 判断应用是否已经安装
     */
    @WorkerThread
    private fun isAdAppInstalled(ad: TTRewardVideoAd): Boolean {
        // The package name comes from AdPackageResolver, so an unresolved (null) name counts as
        // not installed.
        return isPackageInstalled(AdPackageResolver.resolvePackageName(ad))
    }

    fun parseDownloadState(state: String?): DownloadState {
        // Maps the string codes "0" to "9" onto states, so "4" gives DOWNLOAD_END, while null or
        // any other string gives NOTHING.
        return when (state) {
            "0" -> DownloadState.PREPA_DOWNLOAD
            "1" -> DownloadState.PLAY_VIDEO
            "2" -> DownloadState.DOWNLOAD_ING
            "3" -> DownloadState.DOWNLOAD_ERROR
            "4" -> DownloadState.DOWNLOAD_END
            "5" -> DownloadState.INSTALL_END
            "6" -> DownloadState.OPEN_END
            "7" -> DownloadState.RETENTION_END
            "8" -> DownloadState.TASK_NORMAL_END
            "9" -> DownloadState.TASK_ERROR_END
            else -> DownloadState.NOTHING
        }
    }

    ///查询当前已下载,未安装的广告
    fun findInstallableVideo(result: (VideoCacheModel?) -> Unit) {
        // The scan stops at the first downloaded, valid TTRewardVideoAd, checking the parent
        // first, then its children, then its siblings. If that ad is not interaction type 4, or
        // its app is already installed, the scan still ends and the result stays null.
        GlobalScope.launch {
            var installAbleVideo: VideoCacheModel? = null
            val all = VideoCacheManager.getAllConfigs()
            out@ for (config in all) {
                val parent = config.videoCacheModel

                if (parent.isDownloaded && parent.isValid && parent.adInfo.ad is TTRewardVideoAd) {
                    val ttRewardVideoAd = parent.adInfo.ad as TTRewardVideoAd
                    if (ttRewardVideoAd.interactionType == 4) {
                        //如果App广告且未安装
                        if (!isAdAppInstalled(ttRewardVideoAd)) {
                            installAbleVideo = parent
                        }
                    }
                    // This plain break sits directly in the labelled loop, so like break@out it
                    // ends the whole scan.
                    break
                } else {
                    val children = parent.children
                    for (child in children) {
                        if (child.isDownloaded && child.isValid && child.adInfo.ad is TTRewardVideoAd) {
                            val ttRewardVideoAd = child.adInfo.ad as TTRewardVideoAd
                            if (ttRewardVideoAd.interactionType == 4) {
                                //如果App广告且未安装
                                if (!isAdAppInstalled(ttRewardVideoAd)) {
                                    installAbleVideo = child
                                }
                            }
                            break@out
                        }
                    }
                    val siblings = parent.siblings
                    for (child in siblings) {
                        if (child.isDownloaded && child.isValid && child.adInfo.ad is TTRewardVideoAd) {
                            val ttRewardVideoAd = child.adInfo.ad as TTRewardVideoAd
                            if (ttRewardVideoAd.interactionType == 4) {
                                //如果App广告且未安装
                                if (!isAdAppInstalled(ttRewardVideoAd)) {
                                    installAbleVideo = child
                                }
                            }

                            break@out
                        }
                    }
                }
            }
            // Whatever thread the scan ran on, the callback runs in a new IO coroutine, and it
            // gets null when nothing matched.
            GlobalScope.launch(Dispatchers.IO) {
                result(installAbleVideo)
            }
        }

    }

    /**
     * 查询未完成的任务列表，服务器回复后交给 callback（失败时为 null）
     */
    fun taskList(callback: (UnfinishedData?) -> Unit) {
        // The same seconds-based timestamp goes both into the record and into the request, so the
        // two stay consistent. The enqueued callback receives null on failure.
        val time = System.currentTimeMillis() / 1000
        ApiFactory.create(AdApi::class.java)
            .fetchUnfinished(DownloadAdTaskManager.bundle(), DownloadAdTaskManager.record(time), time)
            .enqueue(DownloadAdTaskManager.TaskDataCallback(callback))
    }

    /**
     * 判断包是否已安装
     */
    fun isPackageInstalled(packageName: String?): Boolean {
        if (packageName == null) {
            return false
        }
        val packageManager = AdConfigHolder.getApp().packageManager
        // This treats a package as installed only if it has a launch intent, so an installed
        // package with no launcher activity counts as not installed.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        return intent != null
    }

    @WorkerThread
    fun getDownloadTask(taskId: String): AdStatusInfo? {
        return AdDownloadDao.getTask(taskId)
    }

    fun stateToCode(state: String): String? {

        // This is not the inverse of parseDownloadState: DOWNLOAD_END ("4" there) reports as "1".
        // PREPA_DOWNLOAD and DOWNLOAD_ERROR both report "0", and states such as PLAY_VIDEO or
        // DOWNLOAD_ING give null.
        return when (state) {
            DownloadState.PREPA_DOWNLOAD.value -> "0"
            DownloadState.DOWNLOAD_ERROR.value -> "0"
            DownloadState.DOWNLOAD_END.value -> "1"
            DownloadState.INSTALL_END.value -> "2"
            DownloadState.OPEN_END.value -> "3"
            DownloadState.RETENTION_END.value -> "4"
            DownloadState.TASK_NORMAL_END.value -> "5"
            DownloadState.TASK_ERROR_END.value -> "6"

            else -> null
        }

    }


    /**
     * 更新上报
     */
    fun updateTaskState(
        taskId: String,
        state: String,
        callback: ((ApiResponse<Any>?) -> Unit)? = null
    ) {
        GlobalScope.launch {
            // Only the two task-ending states clean up the local files and the stored task record.
            // Other states are just reported.
            if (state == DownloadState.TASK_ERROR_END.value
                || state == DownloadState.TASK_NORMAL_END.value
            ) {
                val task = getDownloadTask(taskId)
                // runCatching keeps a failed file check or delete from stopping the DAO delete
                // that follows.
                runCatching {
                    val manualPath = task?.manualPath
                    if (manualPath != null && File(manualPath).exists()) {
                        File(manualPath).delete()
                    }
                    val sdkPath = task?.sdkPath
                    if (sdkPath != null && File(sdkPath).exists()) {
                        File(sdkPath).delete()
                    }
                }
                AdDownloadDao.deleteTask(taskId)
            }


            // The report is launched for every state, after any cleanup, in its own IO coroutine.
            // The optional callback is passed through to DownloadAdTaskManager.
            GlobalScope.launch(Dispatchers.IO) {

                DownloadAdTaskManager.reportTaskStatus(taskId, state, callback)
            }

        }
    }
}
