package ad.model

import com.wellenex.skin.opt.DownloadState

/**
 * Pairs a DownloadState with a flag; the flag's meaning is set by whoever builds the value.
 */
data class CheckTaskUpdateState(val boolean: Boolean, val state: DownloadState) {
    override fun toString(): String {
        return "CheckTaskUpdateState(boolean=$boolean, state=$state)"
    }
}
