/*
 * Robolectric tests of two local stores: the AdDownloadDao task table and the AdReportDao event
 * records. Each test starts after clearTasks.
 */
package com.lantalix.zjccy

import ad.model.AdRecord
import app.report.AdReportDao
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCloseGuard
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    @Before
    fun setUp() = clearTasks()

    @Test
    fun downloadStoreKeepsTasks() {
        // storedTask returns what it stored, so the whole value must read back equal.
        val first = storedTask("t1", DownloadState.PREPA_DOWNLOAD, "com.example.a")
        storedTask("t2", DownloadState.PLAY_VIDEO)
        assertEquals(first, AdDownloadDao.getTask("t1"))

        // updateState takes the state's raw value, and getTask turns it back into the enum.
        AdDownloadDao.updateState("t1", DownloadState.DOWNLOAD_ING.value)
        assertEquals(DownloadState.DOWNLOAD_ING, AdDownloadDao.getTask("t1")!!.state)

        val changed = first.copy(state = DownloadState.DOWNLOAD_END, manualPath = "/data/a.apk", reward = "20")
        AdDownloadDao.updateTask(changed)
        assertEquals(changed, AdDownloadDao.getTask("t1"))
        // getAllTasks keeps insertion order, so updating t1 does not move it behind t2.
        assertEquals(listOf("t1", "t2"), AdDownloadDao.getAllTasks().map { it.taskId })

        AdDownloadDao.deleteTask("t1")
        assertNull(AdDownloadDao.getTask("t1"))
        assertEquals(listOf("t2"), AdDownloadDao.getAllTasks().map { it.taskId })
        // every lookup closes its cursor
        assertEquals(listOf<String>(), ShadowCloseGuard.getErrors().map { it.toString() }.filter { "AbstractCursor" in it })
    }

    @Test
    fun resolveKeepsTasksStillGoingOn() {
        // resolve answers false and keeps the row in three cases: a task still going on, an ended
        // task when the flag is false, and an unknown id. Only "done" with true gives true and
        // removes both its file and its row.
        storedTask("open", DownloadState.OPEN_END)
        storedTask("installed", DownloadState.INSTALL_END)
        val file = File.createTempFile("ended", ".apk")
        storedTask("done", DownloadState.TASK_NORMAL_END, manualPath = file.path)
        assertFalse(AdDownloadDao.resolve("open", true))
        assertFalse(AdDownloadDao.resolve("installed", true))
        assertFalse(AdDownloadDao.resolve("done", false))
        assertTrue(AdDownloadDao.resolve("done", true))
        assertFalse(file.exists())
        assertFalse(AdDownloadDao.resolve("missing", true))
        assertEquals(listOf("open", "installed"), AdDownloadDao.getAllTasks().map { it.taskId })
    }

    /**
     * Records differ only in adAppBundle and uuid, and time starts at "100".
     */
    private fun record(bundle: String, uuid: String) = AdRecord(
        "key", "source", "site", "show", "reward", "com.lantalix.zjccy", "1", "desc", "material",
        "scheme", "http://dl", "http://h5", "App", bundle, "1.0", "Co", uuid, "100"
    )

    @Test
    fun reportStoreKeepsRecords() {
        val dao = AdReportDao.INSTANCE
        // insert answers a positive row id.
        assertTrue(dao.insert(record("com.example.a", "u1")) > 0)
        dao.insert(record("com.example.b", "u2"))
        // queryByPackage matches on adAppBundle and gives null when no row matches.
        assertEquals(record("com.example.a", "u1"), dao.queryByPackage("com.example.a"))
        assertNull(dao.queryByPackage("com.example.none"))

        // update rewrites the rows of the record's package only
        dao.update(record("com.example.b", "u3").apply { time = "200" })
        // Rows keep insertion order. b's row now carries u3 and time 200, while a's row keeps u1
        // and 100.
        assertEquals(listOf("u1", "u3"), dao.queryAll().map { it.uuid })
        assertEquals(listOf("100", "200"), dao.queryAll().map { it.time })

        dao.insert(record("com.example.a", "u4"))
        // Both a rows, u1 and u4, go at once.
        dao.deleteByPackage("com.example.a")
        assertEquals(listOf("com.example.b"), dao.queryAll().map { it.adAppBundle })
    }
}
