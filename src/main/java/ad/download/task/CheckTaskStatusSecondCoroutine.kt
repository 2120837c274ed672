/*
 * Works like CheckTaskStatusCoroutine: one suspending AdDownloadDao update of the given status.
 */
package ad.download.task

import ad.model.AdStatusInfo
import com.wellenex.skin.opt.ad.AdDownloadDao

class CheckTaskStatusSecondCoroutine  (private val status: AdStatusInfo) {
    suspend fun execute() {
        AdDownloadDao.updateTask(status)
    }
}
