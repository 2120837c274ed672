/*
 * Wraps one suspending update of a stored task's status through AdDownloadDao.
 */
package ad.download.task

import ad.model.AdStatusInfo
import com.wellenex.skin.opt.ad.AdDownloadDao

class CheckTaskStatusCoroutine (private val status: AdStatusInfo) {
    suspend fun execute() {
        AdDownloadDao.updateTask(status)
    }
}
