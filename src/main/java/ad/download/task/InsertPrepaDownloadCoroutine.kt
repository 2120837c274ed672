/*
 * Stores a newly granted task as a row in the PREPA_DOWNLOAD state, keyed by its task id as a
 * string.
 */
package ad.download.task

import ad.model.AdStatusInfo
import ad.model.AdTaskData
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao

class InsertPrepaDownloadCoroutine (private val taskData: AdTaskData) {
    suspend fun execute() {
        // Only the id, state, reward and next reward are set here; the other seven fields start as
        // null.
        AdDownloadDao.insert(
            AdStatusInfo(
                taskData.taskId.toString(),
                DownloadState.PREPA_DOWNLOAD,
                null,
                null,
                null,
                null,
                null,
                null,
                taskData.reward.toString(),
                taskData.nextReward.toString(),
                null
            )
        )
    }
}
