/*
 * Holds one ad download task's state and file paths and acts on them: it checks whether the
 * downloaded APK is on disk and whether its package is installed, and it can launch the app or
 * start the system installer. updateState sets the field and writes to AdDownloadDao on the
 * calling thread, so it must run off the main thread. updateSDKInfo and updateManual set their
 * fields inside a GlobalScope coroutine and then persist the whole object, so the fields change
 * some time after the call returns.
 */
package ad.model

import ad.download.task.AdConfigHolder
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.WorkerThread
import androidx.core.content.FileProvider
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Most fields are var and change in place; equals and hashCode cover every constructor field,
 * including msg, which toString leaves out.
 */
data class AdStatusInfo(
    val taskId: String,
    var state: DownloadState,
    var packageName: String?,
    var appName: String?,
    var iconUrl: String?,
    var downloadUrl: String?,
    //csj sdk得到的文件路径
    var sdkPath: String?,
    var manualPath: String?,

    var reward: String?,
    //保留奖励
    var retentionReward: String?,
    //保留奖励开启时间
    var retentionRewardTime: String?,

    var msg: String? = null
) {
    override fun toString(): String {
        return "AdStatusInfo(taskId='$taskId', state=$state, packageName=$packageName, appName=$appName, iconUrl=$iconUrl, downloadUrl=$downloadUrl, sdkPath=$sdkPath, manualPath=$manualPath, reward=$reward, retentionReward=$retentionReward, retentionRewardTime=$retentionRewardTime)"
    }

    /**
     * Either path alone is enough; null or blank paths are skipped before a File is built, so the
     * !! never throws here.
     */
    fun isFileValid(): Boolean {
        if (!sdkPath.isNullOrBlank() && File(sdkPath!!).exists()) {
            return true
        }
        if (!manualPath.isNullOrBlank() && File(manualPath!!).exists()) {
            return true
        }
        return false
    }

    /**
     * getLaunchIntentForPackage returns null when the package is absent or has no launcher
     * activity, so an installed app with no launcher counts as not installed.
     */
    fun isFileInstall(): Boolean {
        packageName ?: return false
        val info = AdConfigHolder.getApp().packageManager.getLaunchIntentForPackage(packageName!!)
        return info != null
    }

    /**
     * A null packageName returns false without a lookup; any exception while starting the launch
     * intent is caught and reported as false.
     */
    fun startApp(context: Activity): Boolean {
        try {
            packageName ?: return false
            val info = AdConfigHolder.getApp().packageManager.getLaunchIntentForPackage(packageName!!)
            context.startActivity(info)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * When both paths exist, manualPath wins because it is checked second; if neither exists,
     * false is returned and no installer is started.
     */
    fun install(context: Activity): Boolean {
        var file = ""
        if (!sdkPath.isNullOrBlank() && File(sdkPath!!).exists()) {
            file = sdkPath!!
        }
        if (!manualPath.isNullOrBlank() && File(manualPath!!).exists()) {
            file = manualPath!!
        }
        // An empty string here means that neither path pointed to an existing file.
        if (file.isEmpty()) {
            return false
        }
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            // From API 24, handing a file Uri to another app throws FileUriExposedException, so a
            // FileProvider content Uri with read permission is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24,使用FileProvider兼容安装apk
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If building the content Uri fails, no installer is started and false is returned.
                try {
                    val contentUri: Uri =
                        FileProvider.getUriForFile(
                            context,
                            AdConfigHolder.context.packageName + ".TTFileProvider",
                            File(file)
                        )
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            } else {
                // Before API 24 a plain file Uri is accepted by the installer.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setDataAndType(
                    Uri.fromFile(File(file)),
                    "application/vnd.android.package-archive"
                )
            }
            // If no activity handles the APK intent, the outer catch turns the exception into
            // false.
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    @WorkerThread
    fun updateState(state: DownloadState) {
        this.state = state
        // The in-memory field is set first, then the numeric state.value is stored under taskId.
        AdDownloadDao.updateState(taskId, state.value)
    }

    fun updateSDKInfo(
        packageName: String?, appName: String?, iconUrl: String?,
        downloadUrl: String?, sdkPath: String?
    ) {
        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, is tied to no
        // lifecycle, and the assignments happen off the caller's thread.
        GlobalScope.launch {
            this@AdStatusInfo.packageName = packageName
            this@AdStatusInfo.appName = appName
            this@AdStatusInfo.iconUrl = iconUrl
            this@AdStatusInfo.downloadUrl = downloadUrl
            this@AdStatusInfo.sdkPath = sdkPath
            AdDownloadDao.updateTask(this@AdStatusInfo)
        }
    }

    fun updateManual(manualPath: String?) {
        GlobalScope.launch {
            this@AdStatusInfo.manualPath = manualPath
            AdDownloadDao.updateTask(this@AdStatusInfo)
        }
    }
}
