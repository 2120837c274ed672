/*
 * Drives one app reward task through its states for a single activity. A task with its own
 * download URL is downloaded directly; a task without one plays a cached reward video, whose SDK
 * download listener feeds a package checker. Every state change goes through updateState:
 * INSTALL_END and OPEN_END are sent to the server for confirmation first, and any other state is
 * applied to the task in a background coroutine, reported through result on the main thread, and
 * then posted to the server. installTask and startTask set currentTask and playingTask, and the
 * activity's next resume consumes them, confirming an install or, after more than 15 seconds in
 * the opened app, the open step.
 */
package com.wellenex.skin.opt

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.chelun.support.ad.business.OooO.OooO_2
import com.chelun.support.ad.data.OooO00o
import com.wellenex.skin.opt.ad.AdDownloadDao
import com.wellenex.skin.opt.install.SkinPackageChecker
import com.wellenex.skin.videocache.AdPackageResolver
import com.wellenex.skin.videocache.VideoCacheManager
import com.wellenex.skin.videocache.VideoCacheModel
import ad.download.task.AdConfigHolder
import ad.download.task.DownloadAdTaskManager
import ad.download.task.manager.DownloadManager
import ad.model.AdStatusInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * result is called with the task after each accepted change, on the main thread or on the server
 * callback's thread, depending on the path.
 */
class AdTaskHelper(val activity: FragmentActivity, val result: (AdStatusInfo) -> Unit) {
    /**
     * Set by prepareDownload and installTask. On resume it is checked only for a finished install,
     * then cleared.
     */
    var currentTask: AdStatusInfo? = null

    /**
     * Set together with playStartTime by startTask, only after the target app launched. A
     * playStartTime of 0 means no open step is being timed.
     */
    var playingTask: AdStatusInfo? = null
    var playStartTime = 0L

    init {
        // 监听activity#onResume(),activity#onPause()状态,
        // 在onResume 设置 currentTask 为安装完成
        activity.lifecycle.addObserver(object : LifecycleObserver {
            // Runs when the user comes back, for example from the system installer or from the
            // opened app.
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                // 可能为安装
                currentTask?.let { task ->
                    if (task.isFileInstall()) {
                        // Routed by updateState to confirmInstall, so the state only changes once
                        // the server accepts it.
                        updateState(task, DownloadState.INSTALL_END)
                    }
                }
                // 可能为播放
                playingTask?.let { task ->
                    if (playStartTime > 0 && System.currentTimeMillis() - playStartTime > 15 * 1000L) {
                        // 播放完成
                        when (task.state) {
                            // Both INSTALL_END and RETENTION_END lead to OPEN_END, which goes to
                            // confirmOpenEnd. Any other state, such as a task still downloading,
                            // is failed.
                            DownloadState.INSTALL_END ->
                                updateState(task, DownloadState.OPEN_END)

                            DownloadState.RETENTION_END ->
                                updateState(task, DownloadState.OPEN_END)

                            else ->
                                updateState(task, DownloadState.TASK_ERROR_END)
                        }
                    }
                }
                // Cleared on every resume, whether or not anything matched, so one resume consumes
                // the pending install and open.
                currentTask = null
                playingTask = null
                playStartTime = 0
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {

            }
        })
    }

    /**
     * Sets DownloadAdTaskManager disabled for the length of the server request and enabled again
     * as soon as the response arrives, before any branch runs.
     */
    private fun confirmInstall(task: AdStatusInfo) {
        DownloadAdTaskManager.setEnabled(false)

        DownloadAppData.updateTaskState(task.taskId, DownloadState.INSTALL_END.value) { installResponse ->

            DownloadAdTaskManager.setEnabled(true)
            // A null response falls to else. There, as for any code other than 0 or 30005, only
            // the message is copied and the state is left as it was.
            when (installResponse?.code) {
                0 -> {
                    // The state is applied in the background and result runs afterwards on the
                    // main thread, so the listener sees the updated state.
                    GlobalScope.launch {
                        task.updateState(DownloadState.INSTALL_END)
                        launch(Dispatchers.Main) {
                            result.invoke(task)
                        }
                    }
                }

                // On 30005 the task fails directly, and result runs on whatever thread delivered
                // the response.
                30005 -> {
                    task.msg = installResponse.msg
                    task.updateState(DownloadState.TASK_ERROR_END)
                    result.invoke(task)
                }

                else -> {
                    task.msg = installResponse?.msg
                    result.invoke(task)
                }
            }
        }
    }

    /**
     * Mirrors confirmInstall for the open step.
     */
    private fun confirmOpenEnd(task: AdStatusInfo) {
        DownloadAdTaskManager.setEnabled(false)

        DownloadAppData.updateTaskState(task.taskId, DownloadState.OPEN_END.value) { openResponse ->

            DownloadAdTaskManager.setEnabled(true)
            // Same handling as confirmInstall, for OPEN_END.
            when (openResponse?.code) {
                0 -> {
                    GlobalScope.launch {
                        task.updateState(DownloadState.OPEN_END)
                        launch(Dispatchers.Main) {
                            result.invoke(task)
                        }
                    }
                }

                30005 -> {
                    task.msg = openResponse.msg
                    task.updateState(DownloadState.TASK_ERROR_END)
                    result.invoke(task)
                }

                else -> {
                    task.msg = openResponse?.msg
                    result.invoke(task)
                }
            }
        }
    }

    /**
     * Used by the checker fallback. A failure here is a recoverable DOWNLOAD_ERROR, while
     * prepareDownload's own listener ends the task instead.
     */
    private fun downloadByUrl(task: AdStatusInfo) {
        DownloadManager.download(AdConfigHolder.AdConfig.getAppPackage(), task.downloadUrl, object : DownloadManager.DownloadListener {
            override fun onError() {
                updateState(task, DownloadState.DOWNLOAD_ERROR)
            }

            override fun onProgress(progress: Int) {
                // updateState always accepts DOWNLOAD_ING, so progress events get through whatever
                // the current state is.
                updateState(task, DownloadState.DOWNLOAD_ING)
            }

            override fun onComplete(file: File) {
                updateState(task, DownloadState.DOWNLOAD_END)
            }

            override fun onManualComplete(file: File) {
                // 手动标记完成
                task.updateManual(file.path)
                // A manual completion records the file path but reports DOWNLOAD_ING, not
                // DOWNLOAD_END.
                updateState(task, DownloadState.DOWNLOAD_ING)
            }
        })
    }

    // 展示激励视频
    private fun showRewardVideo(task: AdStatusInfo, videoModel: VideoCacheModel) {
        // The ad info is reported first, and the video plays only when the server answers with
        // code 0.
        DownloadAdTaskManager.reportAdInfo(task, videoModel.adProvider.getRewardAd() as TTRewardVideoAd) {
            if (it != null && it.code == 0) {
                // 检查包文件状态
                val packageChecker = SkinPackageChecker(activity) { state ->
                    when (state) {
                        // Checker states 4 and 5 fall back to a direct download, but only when
                        // downloadUrl is present.
                        4, 5 -> {
                            if (task.downloadUrl != null) {
                                // 有taskId和downloadUrl，直接下载
                                downloadByUrl(task)
                            } else {
                                updateState(task, DownloadState.TASK_ERROR_END)
                            }
                        }
                        // Checker states 2, 3 and 6 map to downloading, downloaded and installed.
                        // Any other state is ignored.
                        2 ->
                            updateState(task, DownloadState.DOWNLOAD_ING)

                        3 ->
                            updateState(task, DownloadState.DOWNLOAD_END)

                        6 ->
                            updateState(task, DownloadState.INSTALL_END)

                        else ->
                            Unit
                    }
                }
                // 监听下载，检查包状态
                if (videoModel.adProvider.getRewardAd() is TTRewardVideoAd) {
                    val rewardVideo = videoModel.adProvider.getRewardAd() as TTRewardVideoAd
                    // The SDK download callbacks supply the package file name that the checker
                    // needs.
                    rewardVideo.setDownloadListener(object : TTAppDownloadListener {
                        override fun onDownloadActive(
                            totalBytes: Long, currBytes: Long, fileName: String?,
                            appName: String?,
                        ) {
                            updateState(task, DownloadState.DOWNLOAD_ING)
                            // This block is repeated in the active, finished and installed
                            // callbacks. Whichever callback first finds the checker without a
                            // package name records the SDK info and starts the check; later
                            // callbacks skip it while a name is set.
                            if (packageChecker.getPackageName().isNullOrBlank()) {
                                task.updateSDKInfo(
                                    AdPackageResolver.resolveAppId(rewardVideo),
                                    AdPackageResolver.resolveAppName(rewardVideo),
                                    AdPackageResolver.getIcon(rewardVideo),
                                    AdPackageResolver.getDownloadUrl(rewardVideo),
                                    fileName
                                )
                                packageChecker.setPackageName(fileName)
                                packageChecker.startCheck()
                            }
                        }

                        override fun onDownloadFailed(
                            totalBytes: Long,
                            currBytes: Long,
                            fileName: String?,
                            appName: String?,
                        ) {

                        }

                        override fun onDownloadPaused(
                            totalBytes: Long, currBytes: Long, fileName: String?,
                            appName: String?,
                        ) {

                        }

                        override fun onDownloadFinished(
                            fileSize: Long,
                            fileName: String?,
                            appName: String?,
                        ) {
                            if (packageChecker.getPackageName().isNullOrBlank()) {
                                task.updateSDKInfo(
                                    AdPackageResolver.resolveAppId(rewardVideo),
                                    AdPackageResolver.resolveAppName(rewardVideo),
                                    AdPackageResolver.getIcon(rewardVideo),
                                    AdPackageResolver.getDownloadUrl(rewardVideo),
                                    fileName
                                )
                                packageChecker.setPackageName(fileName)
                                packageChecker.startCheck()
                            }
                        }

                        override fun onInstalled(fileName: String?, appName: String?) {
                            if (packageChecker.getPackageName().isNullOrBlank()) {
                                task.updateSDKInfo(
                                    AdPackageResolver.resolveAppId(rewardVideo),
                                    AdPackageResolver.resolveAppName(rewardVideo),
                                    AdPackageResolver.getIcon(rewardVideo),
                                    AdPackageResolver.getDownloadUrl(rewardVideo),
                                    fileName
                                )
                                packageChecker.setPackageName(fileName)
                                packageChecker.startCheck()
                            }
                        }

                        override fun onIdle() {

                        }
                    })
                }
                // 播放视频
                AdOptManager.setRewardShowing(true)
                VideoCacheManager.play(videoModel, object : OooO_2 {
                    override fun onShow() {
                        // Moving to PLAY_VIDEO lets the next updateState through whatever its
                        // value, because of updateState's guard.
                        updateState(task, DownloadState.PLAY_VIDEO)
                    }

                    override fun OooO00o() {

                    }

                    override fun onError(error: String?) {
                        AdOptManager.setRewardShowing(false)
                    }

                    override fun OooO0Oo(ad: OooO00o) {

                    }

                    override fun OooO0O0() {

                    }

                    override fun onSuccess() {

                    }

                    override fun onSkippedVideo() {

                    }

                    override fun OooO0OO(ad: OooO00o) {
                        // Runs videoEndCheck, which may reset the task to PREPA_DOWNLOAD.
                        videoEndCheck(task.taskId)
                        AdOptManager.setRewardShowing(false)
                    }
                })
            } else {
                task.msg = "暂无下载内容，请稍后再试"
                // When the ad report fails or returns a non-zero code, the task goes back to
                // PREPA_DOWNLOAD with a message for the listener.
                updateState(task, DownloadState.PREPA_DOWNLOAD)
            }
        }
    }

    // 任务失败
    fun failTask(taskState: AdStatusInfo) {
        updateState(taskState, DownloadState.TASK_ERROR_END)
    }

    // 准备下载应用
    fun prepareDownload(info: AdStatusInfo) {
        // Recorded so that a later resume can confirm an install.
        currentTask = info
        // 启动试玩任务
        if (info.downloadUrl != null) {
            DownloadManager.download(AdConfigHolder.AdConfig.getAppPackage(), info.downloadUrl, object : DownloadManager.DownloadListener {
                override fun onError() {
                    // A failed direct download ends the task here, unlike downloadByUrl.
                    updateState(info, DownloadState.TASK_ERROR_END)
                }

                override fun onProgress(progress: Int) {
                    updateState(info, DownloadState.DOWNLOAD_ING)
                }

                override fun onComplete(file: File) {
                    updateState(info, DownloadState.DOWNLOAD_END)
                }

                override fun onManualComplete(file: File) {
                    // 手动标记完成
                    info.updateManual(file.path)
                    updateState(info, DownloadState.DOWNLOAD_ING)
                }
            })
        } else { // 激励视频
            // With no downloadable video the task stays at PREPA_DOWNLOAD with a message.
            DownloadAppData.findInstallableVideo { videoModel ->
                videoModel?.let {
                    // 拉起视频广告
                    showRewardVideo(info, videoModel)
                } ?: run {
                    info.msg = "暂无下载内容，请稍后再试"
                    updateState(info, DownloadState.PREPA_DOWNLOAD)
                }
            }
        }
    }

    // 启动安装任务
    fun installTask(taskState: AdStatusInfo) {
        // Set before install is launched, so the resume after the installer closes can check
        // isFileInstall.
        currentTask = taskState
        // A false return from install fails the task straight away, and currentTask stays set
        // until the next resume.
        if (!taskState.install(activity)) {
            updateState(taskState, DownloadState.TASK_ERROR_END)
        }
    }

    // 打开目标应用
    fun startTask(taskState: AdStatusInfo) {
        // 启动
        if (!taskState.startApp(activity)) {
            updateState(taskState, DownloadState.TASK_ERROR_END)
        } else {
            // The start time is stamped only after a successful launch, for the 15-second check in
            // onResume.
            playingTask = taskState
            playStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Maps the server status text to a state. Example: "4" gives RETENTION_END, while null or an
     * unlisted value such as "7" gives TASK_ERROR_END.
     */
    private fun parseStatus(status: String?): DownloadState {
        when (status) {
            "5" -> return DownloadState.TASK_NORMAL_END
            "6" -> return DownloadState.TASK_ERROR_END
            "3" -> return DownloadState.OPEN_END
            "4" -> return DownloadState.RETENTION_END
        }
        return DownloadState.TASK_ERROR_END
    }

    // 查询任务状态
    fun queryTaskStatus(task: AdStatusInfo) {
        DownloadAdTaskManager.reportTaskEvent(task) {
            if (it == null) {
                task.msg = "网络异常，请重试"
                // Re-submits the current state so that the listener receives the message. If that
                // state is INSTALL_END or OPEN_END, this calls the server confirmation again.
                updateState(task, task.state)
            } else {
                if (it.code == 0) {
                    // If data or status is null, parseStatus gets null and the task ends as
                    // TASK_ERROR_END.
                    val status = it.data?.status?.toString()
                    updateState(task, parseStatus(status))
                } else {
                    // 上报失败
                    task.msg = it.msg
                    updateState(task, task.state)
                }
            }
        }
    }

    /**
     * INSTALL_END and OPEN_END return early and wait for the server. Any other state passes only
     * if the task is in PLAY_VIDEO, the new state is DOWNLOAD_ING, or the new value is at least
     * the current one. For example, a new value of 3 against a current 5 is dropped with no
     * callback.
     */
    fun updateState(stateInfo: AdStatusInfo, state: DownloadState) {
        if (state == DownloadState.INSTALL_END) {
            confirmInstall(stateInfo)
            return
        }
        if (state == DownloadState.OPEN_END) {
            confirmOpenEnd(stateInfo)
            return
        }
        if (stateInfo.state == DownloadState.PLAY_VIDEO ||
            state == DownloadState.DOWNLOAD_ING ||
            state == DownloadState.OPEN_END ||
            state.value.toInt() >= stateInfo.state.value.toInt()) {
            // The order is: apply the state in the background, report it on the main thread, then
            // post it to the server.
            GlobalScope.launch {
                stateInfo.updateState(state)
                launch(Dispatchers.Main) {
                    result.invoke(stateInfo)
                    DownloadAppData.updateTaskState(stateInfo.taskId, state.value) {
                        // A 30005 reply overrides the accepted state with TASK_ERROR_END and calls
                        // result a second time, so one change can produce two callbacks. Null
                        // replies and other codes are ignored.
                        if (it != null && it.code == 30005) {
                            // 失败
                            stateInfo.msg = it.msg
                            stateInfo.updateState(DownloadState.TASK_ERROR_END)
                            result.invoke(stateInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * The task is reloaded from the DAO in the background, and nothing happens if it is not found.
     */
    fun videoEndCheck(taskId: String) {
        GlobalScope.launch {
            AdDownloadDao.getTask(taskId)?.let { taskInfo ->
                launch(Dispatchers.Main) {
                    // When the stored task has no download URL, SDK path or manual path, nothing
                    // was downloaded during the video, so the task is reset on the main thread to
                    // wait for another attempt.
                    if (taskInfo.downloadUrl == null &&
                        taskInfo.sdkPath == null &&
                        taskInfo.manualPath == null) {
                        // 视频播放完成，重置任务状态为准备下载
                        updateState(taskInfo, DownloadState.PREPA_DOWNLOAD)
                    }
                }
            }
        }
    }
}
