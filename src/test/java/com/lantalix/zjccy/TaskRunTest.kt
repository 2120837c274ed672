/*
 * Drives MainActivity's AdTaskHelper against a test server under Robolectric. Each test puts a
 * task both on the server and in AdDownloadDao, runs one helper step, then polls with
 * Looping.until. Polling stops once the local state and the server's recorded status agree. Status
 * strings are the DownloadState values that serverTask reports.
 */
package com.lantalix.zjccy

import ad.model.AdStatusInfo
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import com.wellenex.skin.opt.install.SkinPackageChecker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.Looping
import java.io.File
import java.time.Duration

class TaskRunTest : ServerTest() {
    /**
     * createTask(10, 5) sets the reward and next reward that the screen later shows. Reporting
     * state.value makes the server start where the stored copy does.
     */
    private fun serverTask(state: DownloadState, packageName: String? = null, manualPath: String? = null): AdStatusInfo {
        val id = server.createTask(10, 5).also { server.report(it, state.value) }
        return storedTask(id, state, packageName, manualPath)
    }

    /**
     * Writes into files/downloads, the folder DownloadManager saves into and the one the installer
     * URI below names.
     */
    private fun downloadedFile(name: String) =
        File(RuntimeEnvironment.getApplication().filesDir, "downloads/$name").apply { parentFile!!.mkdirs(); writeText("apk") }

    private fun state(task: AdStatusInfo) = AdDownloadDao.getTask(task.taskId)?.state

    @Test
    fun directDownloadSavesTheFileForTheTask() {
        val apk = File("target/advertised.apk").readBytes()
        server.files["app.apk"] = apk
        val task = serverTask(DownloadState.PREPA_DOWNLOAD).copy(downloadUrl = server.url() + "app.apk")
        val controller = launchMain()
        val helper = controller.get().taskHelper
        helper.prepareDownload(task)
        // Waits for both the end state and the saved path; the saved bytes must then equal the
        // served APK.
        Looping.until { state(task) == DownloadState.DOWNLOAD_END && AdDownloadDao.getTask(task.taskId)!!.manualPath != null }
        assertArrayEquals(apk, File(AdDownloadDao.getTask(task.taskId)!!.manualPath!!).readBytes())

        // back from the installer: the sync finds the server at the task's furthest state
        Looping.until { server.status(task.taskId) == "4" }
        // A full stop and restart reruns MainActivity.onStart, which fetches the tasks in progress
        // again.
        controller.pause().stop().restart().start().resume()
        Looping.until { controller.get().screen().contains("task ${task.taskId}: state 4") }
        // Server at 4 and local DOWNLOAD_END agree, so the sync changes neither side.
        assertEquals(DownloadState.DOWNLOAD_END, state(task))
        assertEquals("4", server.status(task.taskId))

        val broken = serverTask(DownloadState.PREPA_DOWNLOAD).copy(downloadUrl = server.url() + "missing.apk")
        helper.prepareDownload(broken)
        // The missing file fails the download, and the task ends with status 9 on the server and
        // no local row.
        Looping.until { server.status(broken.taskId) == "9" && state(broken) == null }
    }

    @Test
    fun packageCheckerFollowsTheFile() {
        val activity = launchMain().get()
        val results = mutableListOf<Int>()
        val checker = SkinPackageChecker(activity) { results.add(it) }
        val apk = File("target/advertised.apk").copyTo(File.createTempFile("advertised", ".apk"), true)
        // setPackageName is given the file's path here.
        checker.setPackageName(apk.path)
        checker.startCheck()
        activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.advertised")))
        shadowOf(Looper.getMainLooper()).idle()
        // A complete APK followed by the install broadcast yields 3, then 6.
        assertEquals(listOf(3, 6), results)

        // a file that is not yet an APK: growing, then stalled
        results.clear()
        // The file is 4 bytes when the check starts and 8 after appending, then stays 8 through
        // the second second.
        apk.writeText("part")
        checker.startCheck()
        apk.appendText("more")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(2, 5), results)

        // the file goes away between two looks
        results.clear()
        // Deleting the file yields 2, then 4, within one second.
        apk.delete()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(2, 4), results)
    }

    @Test
    fun installTaskOpensInstallerThenConfirmsInstall() {
        val controller = launchMain()
        val task = serverTask(DownloadState.DOWNLOAD_END, "com.example.advertised", downloadedFile("a.apk").path)
        controller.get().taskHelper.installTask(task)
        val installer = shadowOf(controller.get()).nextStartedActivity
        // The installer gets a content URI for downloads/a.apk through the app's TTFileProvider,
        // with the APK MIME type.
        assertEquals(Uri.parse("content://com.lantalix.zjccy.TTFileProvider/downloads/a.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)

        installApp("com.example.advertised")
        // The resume after installApp moves the task to INSTALL_END and the server to 5.
        controller.pause().resume()
        Looping.until { state(task) == DownloadState.INSTALL_END && server.status(task.taskId) == "5" }
    }

    @Test
    fun startTaskEndsInOpenEndAfterPlaying() {
        installApp("com.example.advertised")
        val task = serverTask(DownloadState.INSTALL_END, "com.example.advertised")
        val controller = launchMain()
        controller.get().taskHelper.startTask(task)
        assertEquals("com.example.advertised", shadowOf(controller.get()).nextStartedActivity.`package`)
        // back in the activity after 15 s of play (the helper reads the wall clock)
        controller.get().taskHelper.playStartTime -= 16_000
        controller.pause().resume()
        Looping.until { state(task) == DownloadState.OPEN_END && server.status(task.taskId) == "6" }

        // a task that the server has ended
        val ended = storedTask("404", DownloadState.INSTALL_END, "com.example.advertised")
        controller.get().taskHelper.startTask(ended)
        controller.get().taskHelper.playStartTime -= 16_000
        controller.pause().resume()
        Looping.until { controller.get().screen().contains("task 404: TASK_ERROR_END (任务已结束)") }
        assertEquals(DownloadState.TASK_ERROR_END, state(ended))
    }

    @Test
    fun queryTaskStatusFollowsRewardReply() {
        val file = downloadedFile("c.apk")
        val task = serverTask(DownloadState.OPEN_END, manualPath = file.path)
        val activity = launchMain().get()
        activity.taskHelper.queryTaskStatus(task)
        // The first query moves OPEN_END to RETENTION_END (7). The second ends the task with 8 and
        // removes its row and file.
        Looping.until { state(task) == DownloadState.RETENTION_END && server.status(task.taskId) == "7" }
        activity.taskHelper.queryTaskStatus(task)
        Looping.until { server.status(task.taskId) == "8" && state(task) == null && !file.exists() }

        // installed but not yet opened: the reply keeps the task, now OPEN_END
        val installed = serverTask(DownloadState.INSTALL_END)
        activity.taskHelper.queryTaskStatus(installed)
        // The reply raises an INSTALL_END task to OPEN_END and 6 instead of removing it.
        Looping.until { server.status(installed.taskId) == "6" && state(installed) == DownloadState.OPEN_END }

        server.stop()
        activity.taskHelper.queryTaskStatus(task)
        // With the server stopped, the helper reports TASK_NORMAL_END with its network-error
        // message.
        Looping.until { activity.screen().contains("task ${task.taskId}: TASK_NORMAL_END (网络异常，请重试)") }
    }

    @Test
    fun failTaskRemovesTaskAndFiles() {
        val file = downloadedFile("b.apk")
        val task = serverTask(DownloadState.DOWNLOAD_END, manualPath = file.path)
        launchMain().get().taskHelper.failTask(task)
        // failTask reports 9 and removes both the row and the downloaded file.
        Looping.until { server.status(task.taskId) == "9" && state(task) == null }
        assertFalse(file.exists())
        assertNull(AdDownloadDao.getTask(task.taskId))
    }
}
