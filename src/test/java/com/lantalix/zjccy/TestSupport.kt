package com.lantalix.zjccy

import ad.core.base.net.ApiFactory
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ad.model.AdStatusInfo
import ad.model.VideoInstanceConfigModel
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import com.wellenex.skin.videocache.VideoCacheManager
import com.wellenex.skin.videocache.VideoCacheModel
import stub.server.AdStubServer
import stub.server.Looping

/** The stand-in server, with the app's API setting pointed at it. */
fun startServer(): AdStubServer = AdStubServer().start().also { ApiFactory.environment = it.url() }

/** A run against the stand-in server, from an empty task table and an expired video cache. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    /**
     * Set anew in startFresh before every test and stopped after it, so no test sees another
     * test's tasks or requests.
     */
    lateinit var server: AdStubServer

    @Before
    fun startFresh() {
        // The task table and the video cache outlive a single test, so both are reset before the
        // server starts.
        clearTasks()
        expireCache()
        // Each start binds a free port, so this also points the app's API setting at this test's
        // server.
        server = startServer()
    }

    @After
    fun stopServer() = server.stop()
}

/** A task stored locally, as the app keeps it. */
fun storedTask(id: String, state: DownloadState, packageName: String? = null, manualPath: String? = null) =
    AdStatusInfo(id, state, packageName, null, null, null, null, manualPath, "10", "5", "86400")
        .also { AdDownloadDao.insert(it) }

/**
 * Interaction type 4 marks an app-download ad. The default URL is not served; a test that needs
 * the download fallback passes a server URL.
 */
fun appAd(packageName: String, downloadUrl: String = "http://dl") =
    TTRewardVideoAd(4, packageName, "Advertised", "1.2", "Example Co", "http://icon", "An app", downloadUrl)

/** Puts one reward-video config in the cache; its parent holds parentAd, its one child childAd. */
fun cacheVideo(parentAd: Any?, parentReady: Boolean, childAd: Any? = null): VideoCacheModel {
    // A child counts as ready exactly when it holds an ad.
    val child = VideoCacheModel("child", "reward", childAd, childAd != null, true)
    val parent = VideoCacheModel("parent", "reward", parentAd, parentReady, true, listOf(child))
    VideoCacheManager.put(VideoInstanceConfigModel("parent", "ad-1", listOf("ad-1-sub"), null, parent))
    return parent
}

/** The cache lives as long as the process: expire what earlier tests put in it. */
fun expireCache() = VideoCacheManager.getAllConfigs().forEach { config ->
    val model = config.videoCacheModel
    (model.children + model.siblings + model).forEach { it.isDownloaded = false }
}

/**
 * Looping.until returns only once a read gave non-null, so the last value kept is never null here;
 * otherwise until throws first.
 */
fun <T> await(read: () -> T?): T {
    var value: T? = null
    Looping.until { read().also { value = it } != null }
    return value!!
}

/** The database helper outlives a test's application: start each test from an empty table. */
fun clearTasks() = AdDownloadDao.getAllTasks().forEach { AdDownloadDao.deleteTask(it.taskId) }

/**
 * setup() runs the activity through create, start and resume, so the app's start work is already
 * queued.
 */
fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * This assumes the content view's first child is a TextView; any other layout fails with a
 * ClassCastException.
 */
fun MainActivity.screen() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

/** An installed app with a launcher activity. */
fun installApp(packageName: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // A package alone has no launch entry; the activity and its MAIN/LAUNCHER filter make a launch
    // intent for the package resolvable.
    pm.installPackage(PackageInfo().apply { this.packageName = packageName })
    val launcher = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(launcher)
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
