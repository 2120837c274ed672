/*
 * Takes a download count and asks DownloadAppData for an installable video, passing the count, the
 * callback and a blank ProgressTask on to ReportAdLambda.
 */
package ad.download.task

import ad.model.ProgressTask
import com.wellenex.skin.opt.DownloadAppData

class AdTaskCountLambda (private val callback: (ProgressTask?) -> Unit) : (Int) -> Unit {
    override fun invoke(count: Int) {
        onDownloadCount(count)

    }

    fun onDownloadCount(count: Int) {
        val task = ProgressTask("", "", "", "", "", "", "")
        DownloadAppData.findInstallableVideo(ReportAdLambda(count,callback,task))

    }
}
