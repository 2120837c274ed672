package ad.model

import com.wellenex.skin.opt.DownloadState

/**
 * A task's new DownloadState, with forward true when it is the stored state or a later one.
 */
data class CheckTaskUpdateState(val forward: Boolean, val state: DownloadState) {
    override fun toString(): String {
        return "CheckTaskUpdateState(forward=$forward, state=$state)"
    }
}
