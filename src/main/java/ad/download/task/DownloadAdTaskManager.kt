/*
 * Keeps reward download-ad tasks in step between the server and the local task store in
 * AdDownloadDao. Each server call is built through ApiFactory with bundle() and a record() payload
 * stamped with the current time in seconds. Retrofit callback classes turn each response into a
 * plain lambda call, and most of them turn failures into null or 0. For task sync, a server state
 * is checked against the stored state with isProgressEnough and launchStatusChangeCheck. Forward
 * progress is saved locally and returned as a ProgressTask, and other outcomes go to
 * DownloadAppData.updateTaskState. Database writes run in GlobalScope coroutines and are not
 * awaited, so callbacks can fire before a write finishes.
 */
package ad.download.task

import ad.model.AdInfoResult
import ad.model.AdStatusInfo
import ad.model.AllInProgressTaskModel
import ad.model.ApiResponse
import ad.model.CheckTaskUpdateState
import ad.model.FrontData
import ad.model.ProgressTask
import ad.model.RewardData
import ad.model.UnfinishedData
import ad.core.base.net.ApiFactory
import ad.download.task.record.AdRecordBuilder
import app.api.AdApi
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.wellenex.skin.opt.DownloadAppData
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import com.wellenex.skin.videocache.AdPackageResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * 管理激励任务的工具类。
 * 1. getAllInProgressModel 检测本地任务是否需要恢复，汇总进行中的激励任务。
 * 2. synSingleProgressTask 同步单个任务的进度。
 */
object DownloadAdTaskManager {
    // 获取所有进行中的激励任务，并与本地记录同步
    fun getAllInProgressModel(callback: (AllInProgressTaskModel?) -> Unit) {
        // launchLoad is passed to taskList as its result handler, and the model is built in a
        // coroutine. The callback therefore fires later, on the main thread, and not before this
        // method returns.
        DownloadAppData.taskList(TaskListLoadCallback(callback)::launchLoad)
    }


    /**
     * The callback gets canCreate from the response data, or 0 on network failure or on a response
     * code other than 0. The same second-based time goes into the record and into the separate
     * argument.
     */
    fun checkCanCreateAdTask(callback: (Int) -> Unit) {
        val time = System.currentTimeMillis() / 1000
        ApiFactory.create(AdApi::class.java).createPreRecord(bundle(), record(time), time)
            .enqueue(CanCreateCallback(callback))
    }

    /**
     * 刷新单个任务：向服务器查询该任务，再交给 TaskListResponseHandler 比对本地记录
     */
    fun refreshTask(taskId: String, callback: ((ProgressTask?) -> Unit)?) {
        // The time is read once so that the record and the call argument carry the same second.
        val time = System.currentTimeMillis() / 1000
        // The handler keeps the task id and the callback. TaskDataCallback gives it null on
        // failure or a non-zero code, and that makes the handler call back with null.
        val handler = TaskListResponseHandler(taskId, callback)
        ApiFactory.create(AdApi::class.java).fetchUnfinished(bundle(), record(time, "taskId" to taskId), time)
            .enqueue(TaskDataCallback(handler::handleTaskList))
    }

    /**
     * Sends the task id together with the package name, app name, version and publisher resolved
     * from the reward video ad. Any of these values may be null, because record takes nullable
     * values.
     */
    fun reportAdInfo(task: AdStatusInfo, rewardAd: TTRewardVideoAd, callback: ((AdInfoResult?) -> Unit)?) {
        val time = System.currentTimeMillis() / 1000
        val data = record(
            time,
            "taskId" to task.taskId,
            "packageName" to AdPackageResolver.resolvePackageName(rewardAd),
            "appName" to AdPackageResolver.resolveAppName(rewardAd),
            "appVersion" to AdPackageResolver.resolveAppVersion(rewardAd),
            "publisher" to AdPackageResolver.resolvePublisher(rewardAd)
        )
        // ResultCallback passes on the response body as it is, or null on network failure.
        ApiFactory.create(AdApi::class.java).updateAdInfo(bundle(), data, time).enqueue(ResultCallback(callback))
    }

    /**
     * Asks the server for the task's reward. TaskStateCallback forwards the body and then marks
     * the task resolved in the local store.
     */
    fun reportTaskEvent(task: AdStatusInfo, callback: (ApiResponse<RewardData>?) -> Unit) {
        val time = System.currentTimeMillis() / 1000
        ApiFactory.create(AdApi::class.java).fetchReward(bundle(), record(time, "taskId" to task.taskId), time)
            .enqueue(TaskStateCallback(callback, task))
    }

    /**
     * Reports a task id with a state string. GenericResultCallback passes on the body, or null on
     * failure.
     */
    fun reportTaskStatus(taskId: String, state: String, callback: ((ApiResponse<Any>?) -> Unit)?) {
        val time = System.currentTimeMillis() / 1000
        ApiFactory.create(AdApi::class.java).doTask(bundle(), record(time, "taskId" to taskId, "state" to state), time)
            .enqueue(GenericResultCallback(callback))
    }

    // 等待服务器确认安装或打开时暂停任务处理
    @Volatile
    private var enabled = true

    /**
     * The flag is volatile, so a write from one thread is seen by readers on other threads.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * The package name of the context held by AdConfigHolder. It is the first argument of every
     * server call in this object.
     */
    internal fun bundle(): String = AdConfigHolder.context.packageName

    /** The data_n payload of an Idlt call: the fields given, timed in seconds. */
    internal fun record(time: Long, vararg fields: Pair<String, String?>): String {
        // A new builder is made for each call, so separate records share no builder state.
        val record = AdRecordBuilder(AdConfigHolder.context)
        record.setTime(time)
        // Fields are put in argument order, and null values are handed to put unchanged.
        fields.forEach { (key, value) -> record.put(key, value) }
        return record.build()
    }

    /**
     * Bridges the callback check into a suspend call for the list loop. launchStatusChangeCheck
     * calls back synchronously with a non-null result, so the coroutine resumes at once with that
     * value.
     */
    private suspend fun awaitStatusChange(
        task: AdStatusInfo,
        status: String
    ): CheckTaskUpdateState? {
        return suspendCancellableCoroutine {
            launchStatusChangeCheck(task, status) { result ->
                it.resume(result)
            }
        }
    }

    /**
     * Parses the status string into a DownloadState and calls back at once on the same thread.
     * forward is true when the stored state's value is <= the parsed one; for example, equal
     * states give true.
     */
    private fun launchStatusChangeCheck(
        task: AdStatusInfo,
        status: String,
        callback: (CheckTaskUpdateState) -> Unit
    ) {
        // Server statuses arrive as strings, so they are parsed here before the comparison.
        val state = DownloadAppData.parseDownloadState(status)
        callback(CheckTaskUpdateState(checkTaskProgress(task.state, state), state))
    }

    /**
     * Callers use this before launchStatusChangeCheck to drop tasks whose server status is behind
     * the stored state. A false result leads them to report TASK_ERROR_END.
     */
    fun isProgressEnough(lastState: Int, currentState: Int): Boolean {
        // Both values go through toDownloadState and are then compared. Equal values count as
        // enough, so an unchanged state passes.
        return toDownloadState(lastState).value <= toDownloadState(currentState).value
    }

    /**
     * Turns the int into a decimal string, so int states go through the same parser as status
     * strings.
     */
    private fun toDownloadState(state: Int): DownloadState = DownloadAppData.parseDownloadState(state.toString())

    /**
     * Fire-and-forget insert. The caller goes on without waiting for the write.
     */
    private fun saveTask(task: AdStatusInfo) {
        GlobalScope.launch {
            AdDownloadDao.insert(task)
        }
    }

    /**
     * onComplete runs only after AdDownloadDao.resolve returns. It runs inside the GlobalScope
     * coroutine, not on the caller's thread.
     */
    fun resolveTask(taskId: String, resolved: Boolean, onComplete: (() -> Unit)? = null) {
        GlobalScope.launch {
            AdDownloadDao.resolve(taskId, resolved)
            onComplete?.invoke()
        }
    }

    /**
     * The same <= rule as isProgressEnough, applied to states that are already parsed.
     */
    private fun checkTaskProgress(lastState: DownloadState, currentState: DownloadState): Boolean  {
        return lastState.value <= currentState.value
    }

    /**
     * 获取单个任务进行状态
     */
    fun synSingleProgressTask(taskId: String, status: String, callback: ((ProgressTask?) -> Unit)?)  {
        // The lookup runs in a coroutine, so the callback runs on that coroutine's thread and not
        // on the main thread.
        GlobalScope.launch {
            val taskInDb = AdDownloadDao.getTask(taskId)
            // A task with no local row yields null and nothing is reported through
            // updateTaskState.
            if (taskInDb == null) {
                callback?.invoke(null)
                return@launch
            }
            // SingleProgressCallback either saves the forward state or reports the state,
            // depending on the check.
            val progressCallback = SingleProgressCallback(taskInDb, callback, taskId)
            // The given status is checked against the stored row, not against a fresh server row.
            launchStatusChangeCheck(taskInDb, status, progressCallback::onStateResult)
        }
    }

    /**
     * Handles the unfinished-task list that taskList delivers. It reconciles each server entry
     * with the local store, then hands the collected progress to the callback.
     */
    class TaskListLoadCallback(val callback: (AllInProgressTaskModel) -> Unit) {
        fun launchLoad(data: UnfinishedData?) {
            // Only forward-moving tasks are added here. Tasks that are adopted, dropped or
            // reported are left out.
            val resultList = arrayListOf<ProgressTask>()

            val result = AllInProgressTaskModel(resultList)
            runCatching {
                // The loop runs inside a coroutine, so the suspending awaitStatusChange can be
                // used. Tasks are handled one at a time in list order.
                GlobalScope.launch {
                    // When data is null the loop does nothing, and the callback still gets a model
                    // with an empty list.
                    data?.list?.forEach {
                        val taskId = it.id
                        // A task is matched to its local row by the server entry's id.
                        val taskInDb = AdDownloadDao.getTask(taskId)
                        /// 任务不在数据库中
                        /// 其他状态的最新进度，则丢弃，告诉服务器丢弃此任务
                        if (taskInDb == null) {
                            // A task with no local row is only adopted if the server says
                            // PREPA_DOWNLOAD. Any other status is reported as TASK_ERROR_END and
                            // skipped.
                            if (it.status != DownloadState.PREPA_DOWNLOAD.value) {
                                DownloadAppData.updateTaskState(
                                    it.id,
                                    DownloadState.TASK_ERROR_END.value
                                )
                                return@forEach
                            }
                            /// 准备下载的新任务，保存到本地
                            saveTask(
                                AdStatusInfo(
                                    it.id,
                                    DownloadState.PREPA_DOWNLOAD,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    it.reward,
                                    it.nextReward,
                                    it.retention_countdown
                                )
                            )
                        } else {
                            /// 任务在数据库中。
                            /// 本地进度较大则报告
                            if (!isProgressEnough(taskInDb.state.value.toInt(), it.status.toInt())) {
                                // Example: a stored state above the server's status fails the
                                // check and is reported as TASK_ERROR_END. Equal states pass and
                                // go on to the status check.
                                DownloadAppData.updateTaskState(
                                    it.id,
                                    DownloadState.TASK_ERROR_END.value
                                )
                                return@forEach
                            }
                            /// 本地进度较小则做检测，检测之后，要不就是更新，要不就是上报
                            val progress = awaitStatusChange(taskInDb, it.status)
                            // From the shown check the result is always non-null, so this branch
                            // is the one that runs.
                            if (progress != null) {
                                // A forward result is returned to the caller and saved. Any other
                                // result is reported, unless both states are PREPA_DOWNLOAD.
                                if (progress.forward) {
                                    /// 成功获取，使用结果告知调用者
                                    resultList.add(
                                        ProgressTask(
                                            taskId,
                                            progress.state.value,
                                            it.reward,
                                            it.retention_countdown,
                                            it.nextReward,
                                            taskInDb.iconUrl,
                                            ""
                                        )
                                    )

                                    /// 更新本地。
                                    taskInDb.state = progress.state
                                    // The server's reward, countdown and next reward overwrite the
                                    // stored values. retention_countdown maps to
                                    // retentionRewardTime and nextReward maps to retentionReward.
                                    taskInDb.reward = it.reward
                                    taskInDb.retentionRewardTime = it.retention_countdown
                                    taskInDb.retentionReward = it.nextReward
                                    // The updated row is inserted without waiting, so the callback
                                    // may fire before the write lands.
                                    saveTask(taskInDb)
                                } else {
                                    // A task still waiting to download on both sides is left alone
                                    // and is not reported.
                                    if (taskInDb.state == DownloadState.PREPA_DOWNLOAD &&
                                        progress.state == DownloadState.PREPA_DOWNLOAD) {
                                        /// 还是下载准备，不进行上报
                                    } else {
                                        /// 上报。
                                        DownloadAppData.updateTaskState(
                                            it.id,
                                            progress.state.value
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Runs after the whole list has been processed, on the main thread, so the
                    // model holds all forward tasks.
                    launch(Dispatchers.Main) {
                        callback(result)
                    }
                }
            }
        }

    }

    /**
     * Turns the create-permission reply into an int for the caller.
     */
    class CanCreateCallback(
        private val callback: (Int) -> Unit
    ) :
        Callback<ApiResponse<FrontData>> {
        override fun onFailure(
            call: Call<ApiResponse<FrontData>>,
            t: Throwable
        ) {
            /// 失败则认为不能创建
            callback(0)
        }

        override fun onResponse(
            call: Call<ApiResponse<FrontData>>,
            response: Response<ApiResponse<FrontData>>
        ) {
            // Only code 0 is accepted; any other code, or no body, gives 0.
            if (response.body()?.code == 0) {
                response.body()?.data?.let {
                    callback(it.canCreate)
                }
            } else {
                callback(0)
            }
        }
    }

    /**
     * Folds network failures and non-zero codes into null, so handlers cannot tell a failed call
     * from a missing payload.
     */
    class TaskDataCallback(val callback: (UnfinishedData?) -> Unit) :
        Callback<ApiResponse<UnfinishedData>> {
        override fun onFailure(
            call: Call<ApiResponse<UnfinishedData>>,
            t: Throwable
        ) {
            callback(null)
        }

        override fun onResponse(
            call: Call<ApiResponse<UnfinishedData>>,
            response: Response<ApiResponse<UnfinishedData>>
        ) {
            // On code 0 the data is passed on as it is, and it may itself be null.
            if (response.body()?.code == 0) {
                callback(response.body()?.data)
            } else {
                callback(null)
            }
        }
    }

    /**
     * Handles the check result for synSingleProgressTask. The stored row's reward fields are used
     * because no server row is involved.
     */
    class SingleProgressCallback(
        private val task: AdStatusInfo,
        private val callback: ((ProgressTask?) -> Unit)?,
        private val taskId: String
    ) {
        fun onStateResult(result: CheckTaskUpdateState) {
            // Forward: the new state is written to the row, saved asynchronously and returned.
            // Otherwise the state is reported and the caller gets null.
            if (result.forward) {
                task.state = result.state
                GlobalScope.launch {
                    AdDownloadDao.insert(task)
                }
                callback?.invoke(
                    ProgressTask(
                        taskId,
                        result.state.value,
                        task.reward,
                        task.retentionRewardTime,
                        task.retentionReward,
                        task.iconUrl,
                        null
                    ))
            } else {
                // The parsed state is reported as it is, not as TASK_ERROR_END.
                DownloadAppData.updateTaskState(taskId, result.state.value)
                callback?.invoke(null)
            }
        }

    }

    /**
     * Delivers the reward reply and then clears the task from the pending set.
     */
    class TaskStateCallback(
        private val callback: (ApiResponse<RewardData>?) -> Unit,
        private val task: AdStatusInfo,
    ) : Callback<ApiResponse<RewardData>> {
        override fun onFailure(
            call: Call<ApiResponse<RewardData>>,
            t: Throwable
        ) {
            callback.invoke(null)
        }

        override fun onResponse(
            call: Call<ApiResponse<RewardData>>,
            response: Response<ApiResponse<RewardData>>
        ) {
            callback.invoke(response.body())
            // This runs for every response that reaches onResponse, even when the body is null or
            // the code is non-zero. Network failures skip it.
            resolveTask(task.taskId, true)
        }
    }


    /**
     * 查询任务列表结果回调类
     */
    class TaskListResponseHandler(
        private val taskId: String,
        private val callback: ((ProgressTask?) -> Unit)?
    ) {

        /**
         * Runs on the Retrofit callback thread. On Android that is the main thread by default, and
         * the database lookup is made directly on it.
         */
        fun handleTaskList(unfinishedData: UnfinishedData?) {
            if (unfinishedData != null) {
                val task = AdDownloadDao.getTask(taskId)
                // When the server returns rows, only the first one is used for this task.
                if (unfinishedData.list.isNotEmpty()) {
                    if (task != null) {
                        // The server row's status must not be behind the stored state before the
                        // status check runs.
                        val isCorrect = isProgressEnough(
                            task.state.value.toInt(),
                            unfinishedData.list[0].status.toInt()
                        )
                        if (isCorrect) {
                            // The callback's forward flag decides the branch: true copies the
                            // server row's rewards and countdown into the stored task and reports
                            // progress, false reports the given state as an error and yields null.
                            launchStatusChangeCheck(task, unfinishedData.list[0].status) { value ->
                                if (value.forward) {
                                    // Inside run, reward, nextReward and retention_countdown refer
                                    // to the server row, and they overwrite the stored values.
                                    unfinishedData.list[0].run {
                                        task.retentionReward = nextReward
                                        task.retentionRewardTime = retention_countdown
                                        task.reward = reward
                                        task.state = value.state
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
                                    DownloadAppData.updateTaskState(taskId, value.state.value)
                                    callback?.invoke(null)
                                }
                            }
                        } else {
                            // The server row is behind the stored state, so the task is ended with
                            // TASK_ERROR_END.
                            DownloadAppData.updateTaskState(
                                taskId,
                                DownloadState.TASK_ERROR_END.value
                            )
                            callback?.invoke(null)
                        }
                    } else {
                        // The server has the task but there is no local row, so it is ended as
                        // TASK_ERROR_END.
                        DownloadAppData.updateTaskState(
                            taskId,
                            DownloadState.TASK_ERROR_END.value
                        )
                        callback?.invoke(null)
                    }
                } else {
                    // With no server row, the stored state is checked against its own value. If
                    // parsing gives back the same state, the equal values pass, and progress is
                    // returned with the stored rewards.
                    if (task != null) {
                        launchStatusChangeCheck(task, task.state.value) { value ->
                            if (value.forward) {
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
                                DownloadAppData.updateTaskState(taskId, value.state.value)
                                callback?.invoke(null)
                            }
                        }
                    } else {
                        // The task is known neither to the server nor locally, so it is ended as
                        // TASK_ERROR_END.
                        DownloadAppData.updateTaskState(
                            taskId,
                            DownloadState.TASK_ERROR_END.value
                        )
                        callback?.invoke(null)
                    }
                }
            } else {
                // A failed call or non-zero code yields null, and nothing is reported.
                callback?.invoke(null)
            }
        }
    }

    /**
     * 更新本地数据库
     */
    fun updateLocalDB(adStatusInfo: AdStatusInfo) {
        // Inserts a new AdStatusInfo that holds the same eleven field values in constructor order.
        // The write is asynchronous and this method returns before it completes.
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

    /**
     * Passes on whatever body Retrofit returns. That is null for non-2xx responses and also on
     * network failure.
     */
    class ResultCallback(private val callback: ((AdInfoResult?) -> Unit)?) : Callback<AdInfoResult?> {
        override fun onFailure(call: Call<AdInfoResult?>, t: Throwable) {
            callback?.invoke(null)
        }

        override fun onResponse(
            call: Call<AdInfoResult?>,
            response: Response<AdInfoResult?>
        ) {
            callback?.invoke(response.body())
        }

    }

    /**
     * Works like ResultCallback for the doTask reply: it passes on the body on any response, or
     * null on failure.
     */
    class GenericResultCallback(private val callback: ((ApiResponse<Any>?) -> Unit)?) :
        Callback<ApiResponse<Any>?> {
        override fun onFailure(call: Call<ApiResponse<Any>?>, t: Throwable) {
            callback?.invoke(null)
        }

        override fun onResponse(
            call: Call<ApiResponse<Any>?>,
            response: Response<ApiResponse<Any>?>
        ) {
            callback?.invoke(response.body())
        }
    }
}
