package com.lantalix.zjccy

import android.os.Looper
import com.wellenex.skin.opt.DownloadAppData
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import com.wellenex.skin.videocache.VideoCacheModel
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.server.Looping
import java.io.File
import java.time.Duration

class VideoTaskTest : ServerTest() {
    private fun findInstallable(): VideoCacheModel? {
        var found: VideoCacheModel? = null
        var done = false
        // done is kept apart from found because the callback may deliver null; waiting on found
        // alone would time out when nothing matches.
        DownloadAppData.findInstallableVideo { found = it; done = true }
        Looping.until { done }
        return found
    }

    @Test
    fun installableVideoIsFoundUnderItsParent() {
        // The parent is not marked downloaded, and its child, whose ad's app is not installed, is
        // the one returned.
        val parent = cacheVideo(appAd("com.example.other"), false, appAd("com.example.advertised"))
        assertSame(parent.children[0], findInstallable())
    }

    @Test
    fun noInstallableVideoForInstalledAppsOrAnEmptyCache() {
        // An empty cache still runs the callback, with null.
        assertNull(findInstallable())
        // this app has a launcher: its ad is installed already, and the scan stops at it
        cacheVideo(appAd("com.lantalix.zjccy"), true)
        cacheVideo(appAd("com.example.advertised"), true)
        assertNull(findInstallable())
    }

    @Test
    fun rewardVideoTaskPlaysThenFollowsSdkDownload() {
        // The server task starts at status "0" with reward 10 and next reward 5.
        val id = server.createTask(10, 5)
        // The same id is stored locally, with no package name yet.
        val task = storedTask(id, DownloadState.PREPA_DOWNLOAD)
        val ad = appAd("com.example.advertised")
        cacheVideo(ad, true)
        launchMain().get().taskHelper.prepareDownload(task)

        Looping.until { AdDownloadDao.getTask(id)?.state == DownloadState.PLAY_VIDEO && server.status(id) == "1" }
        // updateAdInfo sends its payload as JSON in the data_n form field; the last one must name
        // this task and the ad's package.
        val sent = JSONObject(server.lastRequest["Idlt/updateAdInfo"]!!["data_n"]!!)
        assertEquals(id, sent.getString("taskId"))
        assertEquals("com.example.advertised", sent.getString("packageName"))

        // closed before anything was downloaded: the task waits again, and the server keeps its furthest state
        ad.close()
        // PREPA_DOWNLOAD reports "0", which the server does not store over "1".
        Looping.until { AdDownloadDao.getTask(id)?.state == DownloadState.PREPA_DOWNLOAD && server.status(id) == "1" }

        // the SDK reports the advertised app's download: the checker finds a complete APK
        ad.downloadListener.onDownloadFinished(1, "target/advertised.apk", "Advertised")
        // Needs target/advertised.apk to exist as a complete APK; the local state and the server
        // status move on together.
        Looping.until { AdDownloadDao.getTask(id)?.state == DownloadState.DOWNLOAD_END && server.status(id) == "4" }
        // The package name, null when stored, now comes from the ad.
        assertEquals("com.example.advertised", AdDownloadDao.getTask(id)!!.packageName)
    }

    @Test
    fun stalledSdkDownloadFallsBackToTheAdsUrl() {
        // These bytes are served on GET at app.apk and must match the file the fallback downloads.
        val apk = File("target/advertised.apk").readBytes()
        server.files["app.apk"] = apk
        val id = server.createTask(10, 5)
        val ad = appAd("com.example.advertised", server.url() + "app.apk")
        cacheVideo(ad, true)
        launchMain().get().taskHelper.prepareDownload(storedTask(id, DownloadState.PREPA_DOWNLOAD))
        Looping.until { server.status(id) == "1" }

        // the SDK's file stays partial: after a second the checker finds it stalled
        val partial = File.createTempFile("partial", ".apk").apply { writeText("part") }
        // 4 of 100 bytes: the SDK's download is partial.
        ad.downloadListener.onDownloadActive(100, 4, partial.path, "Advertised")
        // The ad's URL is stored as the task's download URL before the fallback runs.
        Looping.until { AdDownloadDao.getTask(id)?.downloadUrl == server.url() + "app.apk" }
        // The looper clock moves only when idled, so this second of looper time is what lets the
        // stall check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // await loops until the stored task has both ended and has a manual path, then returns
        // that task.
        val stored = await { AdDownloadDao.getTask(id)?.takeIf { it.state == DownloadState.DOWNLOAD_END && it.manualPath != null } }
        assertArrayEquals(apk, File(stored.manualPath!!).readBytes())
    }

    @Test
    fun taskWaitsWhenNoVideoCanBeShown() {
        val id = server.createTask(10, 5)
        val activity = launchMain().get()
        activity.taskHelper.prepareDownload(storedTask(id, DownloadState.PREPA_DOWNLOAD))
        // Nothing is cached after ServerTest expires the cache, so the task stays in
        // PREPA_DOWNLOAD and the screen shows the waiting text.
        Looping.until { activity.screen().contains("task $id: PREPA_DOWNLOAD (暂无下载内容，请稍后再试)") }

        // a video is cached, but the server does not take the ad for a task it doesn't hold
        cacheVideo(appAd("com.example.advertised"), true)
        // The server answers updateAdInfo for an unknown task with code 30005.
        activity.taskHelper.prepareDownload(storedTask("404", DownloadState.PREPA_DOWNLOAD))
        Looping.until { activity.screen().contains("task 404: PREPA_DOWNLOAD (暂无下载内容，请稍后再试)") }
        // The refused ad leaves the stored task where it was.
        assertEquals(DownloadState.PREPA_DOWNLOAD, AdDownloadDao.getTask("404")!!.state)
    }
}
