package ad.download.task

import ad.model.AdInfoResult
import ad.model.AdStatusInfo
import ad.model.ApiResponse
import ad.model.ProgressTask
import ad.model.UnfinishedData
import com.wellenex.skin.opt.DownloadAppData
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object DownloadAdTaskManager {

    /**
     * 查询任务列表结果回调类
     */
    class TaskListResponseHandler(
        private val taskId: String,
        private val callback: ((ProgressTask?) -> Unit)?
    ) {

        fun handleTaskList(unfinishedData: UnfinishedData?) {
            if (unfinishedData != null) {
                val task = AdDownloadDao.getTask(taskId)
                if (unfinishedData.list.isNotEmpty()) {
                    if (task != null) {
                        // Only the first row of the list is compared; a server status that does
                        // not pass isProgressEnough against the stored state ends the task with
                        // TASK_ERROR_END.
                        val isCorrect = isProgressEnough(
                            task.state.value.toInt(),
                            unfinishedData.list[0].status.toInt()
                        )
                        if (isCorrect) {
                            // The callback's boolean decides the branch: true copies the server
                            // row's rewards and countdown into the stored task and reports
                            // progress, false reports the given state as an error and yields null.
                            handleStatusCode(task, unfinishedData.list[0].status) { value ->
                                if (value.boolean) {
                                    unfinishedData.list[0].run {
                                        task.retentionReward = nextReward
                                        task.retentionRewardTime = retention_countdown
                                        task.reward = reward
                                        task.state = value.state
                                        // The insert runs in a fire-and-forget coroutine, so the
                                        // callback below may fire before the row is written.
                                        GlobalScope.launch {
                                            AdDownloadDao.insert(task)
                                        }
                                        callback?.invoke(
                                            ProgressTask(
                                                taskId,
                                                value.state.value,
                                                reward,
                                                retention_countdown,
                                                nextReward,
                                                task.iconUrl,
                                                null
                                            )
                                        )
                                    }
                                } else {
                                    DownloadAppData.reportTaskError(taskId, value.state.value)
                                    callback?.invoke(null)
                                }
                            }
                        } else {
                            DownloadAppData.reportTaskError(
                                taskId,
                                DownloadState.TASK_ERROR_END.value
                            )
                            callback?.invoke(null)
                        }
                    } else {
                        // A server row with no local task behind it is reported as TASK_ERROR_END
                        // rather than recreated.
                        DownloadAppData.reportTaskError(
                            taskId,
                            DownloadState.TASK_ERROR_END.value
                        )
                        callback?.invoke(null)
                    }
                } else {
                    // An empty list means the server returned nothing for this task, so the stored
                    // state alone is checked and its saved rewards are reported unchanged.
                    if (task != null) {
                        checkTaskState(task) { value ->
                            if (value.boolean) {
                                task.state = value.state
                                GlobalScope.launch {
                                    AdDownloadDao.insert(task)
                                }
                                callback?.invoke(
                                    ProgressTask(
                                        taskId,
                                        value.state.value,
                                        task.reward,
                                        task.retentionRewardTime,
                                        task.retentionReward,
                                        task.iconUrl,
                                        null
                                    )
                                )
                            } else {
                                DownloadAppData.reportTaskError(taskId, value.state.value)
                                callback?.invoke(null)
                            }
                        }
                    } else {
                        DownloadAppData.reportTaskError(
                            taskId,
                            DownloadState.TASK_ERROR_END.value
                        )
                        callback?.invoke(null)
                    }
                }
            } else {
                // A null payload ends with a null callback and reports no error.
                callback?.invoke(null)
            }
        }
    }

    /**
     * 更新本地数据库
     */
    fun updateLocalDB(adStatusInfo: AdStatusInfo) {
        // A fresh AdStatusInfo is built from each field before the insert, and the write is not
        // awaited.
        GlobalScope.launch {
            AdDownloadDao.insert(
                AdStatusInfo(
                    adStatusInfo.taskId,
                    adStatusInfo.state,
                    adStatusInfo.packageName,
                    adStatusInfo.appName,
                    adStatusInfo.iconUrl,
                    adStatusInfo.downloadUrl,
                    adStatusInfo.sdkPath,
                    adStatusInfo.manualPath,
                    adStatusInfo.reward,
                    adStatusInfo.retentionReward,
                    adStatusInfo.retentionRewardTime
                )
            )
        }
    }

    class ResultCallback(private val callback: ((AdInfoResult?) -> Unit)?) : Callback<AdInfoResult?> {
        override fun onFailure(call: Call<AdInfoResult?>, t: Throwable) {
            callback?.invoke(null)
        }

        override fun onResponse(
            call: Call<AdInfoResult?>,
            response: Response<AdInfoResult?>
        ) {
            // body() is null for non-2xx responses, so the callback also gets null there, the same
            // as on a transport failure.
            callback?.invoke(response.body())
        }

    }

    class GenericResultCallback(private val callback: ((ApiResponse<Any>?) -> Unit)?) :
        Callback<ApiResponse<Any>?> {
        override fun onFailure(call: Call<ApiResponse<Any>?>, t: Throwable) {
            callback?.invoke(null)
        }

        override fun onResponse(
            call: Call<ApiResponse<Any>?>,
            response: Response<ApiResponse<Any>?>
        ) {
            // A non-2xx response yields a null body, which callers cannot tell apart from a
            // transport failure.
            callback?.invoke(response.body())
        }
    }
}
