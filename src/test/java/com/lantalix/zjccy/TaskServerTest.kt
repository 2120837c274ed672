/*
 * Exercises DownloadAdTaskManager against a test server, covering several calls. It lists and
 * reconciles tasks in progress, creates a task from a cached ad, refreshes one task and reports
 * status and events. It also checks the answers given when no server is reachable. Callbacks
 * arrive asynchronously, so each test waits with await or Looping.until.
 */
package com.lantalix.zjccy

import ad.core.base.net.ApiFactory
import ad.download.task.AdTaskCountLambda
import ad.download.task.DownloadAdTaskManager
import ad.download.task.TaskResponseCallback
import ad.model.AllInProgressTaskModel
import ad.model.ApiResponse
import ad.model.ProgressTask
import ad.model.RewardData
import app.api.AdApi
import com.wellenex.skin.opt.DownloadState
import com.wellenex.skin.opt.ad.AdDownloadDao
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import stub.server.Looping

class TaskServerTest : ServerTest() {
    @Test
    fun mainActivityShowsTasksInProgress() {
        val id = server.createTask(10, 5)
        storedTask(id, DownloadState.PREPA_DOWNLOAD)
        val activity = launchMain().get()
        // A stored PREPA_DOWNLOAD shows as state 0, and createTask(10, 5) shows as reward 10, next
        // 5.
        Looping.until { activity.screen().contains("task $id: state 0, reward 10, next 5") }
    }

    @Test
    fun inProgressModelFollowsServer() {
        val newTask = server.createTask(10, 5)
        val lostTask = server.createTask(10, 5).also { server.report(it, "4") }
        val movedOn = server.createTask(30, 0).also { server.report(it, "4") }
        val behind = server.createTask(10, 5).also { server.report(it, "2") }
        val waiting = server.createTask(10, 5)
        // movedOn is stored behind the server (DOWNLOAD_ING vs 4), behind is stored ahead of it
        // (INSTALL_END vs 2) and waiting is stored equal. newTask and lostTask have no local row.
        storedTask(movedOn, DownloadState.DOWNLOAD_ING)
        storedTask(behind, DownloadState.INSTALL_END)
        storedTask(waiting, DownloadState.PREPA_DOWNLOAD)
        var model: AllInProgressTaskModel? = null
        DownloadAdTaskManager.getAllInProgressModel { model = it }

        val tasks = await { model }.listTask
        // Only movedOn and waiting are listed. newTask is stored locally but left out of this
        // list.
        assertEquals(listOf(movedOn, waiting), tasks.map { it.id })
        assertEquals(ProgressTask(movedOn, "4", "30", "86400", "0", null, ""), tasks[0])
        Looping.until {
            // lostTask and behind end with 9 on the server. movedOn's row is raised to
            // DOWNLOAD_END to match the server's 4, and behind's row is deleted.
            AdDownloadDao.getTask(newTask)?.state == DownloadState.PREPA_DOWNLOAD &&
                server.status(lostTask) == "9" && server.status(behind) == "9" &&
                AdDownloadDao.getTask(movedOn)?.state == DownloadState.DOWNLOAD_END
        }
        assertNull(AdDownloadDao.getTask(behind))
        assertEquals("0", server.status(waiting))
    }

    @Test
    fun createTaskChainStoresPreparedTask() {
        // The cached ad's fields become the data_n of Idlt/create, checked below.
        cacheVideo(appAd("com.example.advertised"), true)
        var task: ProgressTask? = null
        DownloadAdTaskManager.checkCanCreateAdTask(AdTaskCountLambda { task = it })

        val created = await { task }
        // A new task comes back at state 0 with reward 10 and is stored as PREPA_DOWNLOAD.
        assertEquals("0", created.state)
        assertEquals("10", created.reward)
        Looping.until { AdDownloadDao.getTask(created.id)?.state == DownloadState.PREPA_DOWNLOAD }
        val sent = JSONObject(server.lastRequest["Idlt/create"]!!["data_n"]!!)
        assertEquals("ad-1", sent.getString("ad"))
        assertEquals("Example Co", sent.getString("adCompany"))
        assertEquals("Advertised", sent.getString("adAppName"))
        assertEquals("com.example.advertised", sent.getString("adBundle"))
        assertEquals("http://dl", sent.getString("adDownloadUrl"))
    }

    @Test
    fun noTaskIsCreatedWhenServerAllowsNone() {
        cacheVideo(appAd("com.example.advertised"), true)
        // With taskLimit 0, the callback gets null and no Idlt/create request is made.
        server.taskLimit = 0
        var answered = false
        var task: ProgressTask? = null
        DownloadAdTaskManager.checkCanCreateAdTask(AdTaskCountLambda { task = it; answered = true })
        Looping.until { answered }
        assertNull(task)
        assertNull(server.lastRequest["Idlt/create"])

        // a code-0 reply without data answers null too
        answered = false
        val call = ApiFactory.create(AdApi::class.java).createRecord("com.lantalix.zjccy", "{}", 0L)
        // The call is never executed: onResponse gets a success reply built right here.
        TaskResponseCallback({ task = it; answered = true }, ProgressTask("", "", "", "", "", "", ""))
            .onResponse(call, Response.success(ApiResponse(0, "ok", null)))
        assertTrue(answered)
        assertNull(task)
    }

    @Test
    fun refreshTaskComparesOneTaskWithServer() {
        val id = server.createTask(10, 5).also { server.report(it, "2") }
        storedTask(id, DownloadState.PREPA_DOWNLOAD)
        var refreshed: ProgressTask? = null
        DownloadAdTaskManager.refreshTask(id) { refreshed = it }
        assertEquals("2", await { refreshed }.state)
        // With the server at 2 and local at PREPA_DOWNLOAD, the callback gets 2 and the row is
        // raised to DOWNLOAD_ING.
        Looping.until { AdDownloadDao.getTask(id)?.state == DownloadState.DOWNLOAD_ING }

        // unknown locally: the server is told the task ended in error
        val stray = server.createTask(10, 5)
        var answered = false
        DownloadAdTaskManager.refreshTask(stray) { refreshed = it; answered = true }
        Looping.until { answered && server.status(stray) == "9" }
        // The callback gets null, and the server records 9.
        assertNull(refreshed)
    }

    @Test
    fun taskStatusAndEventReachServer() {
        val id = server.createTask(10, 5)
        var reply: ApiResponse<Any>? = null
        DownloadAdTaskManager.reportTaskStatus(id, "6") { reply = it }
        assertEquals(0, await { reply }.code)
        assertEquals("6", server.status(id))

        reply = null
        DownloadAdTaskManager.reportTaskStatus("404", "6") { reply = it }
        // An unknown id yields code 30005 with the server's message rather than a null reply.
        assertEquals(30005, await { reply }.code)
        assertEquals("任务已结束", reply!!.msg)

        val task = storedTask(id, DownloadState.OPEN_END)
        var reward: ApiResponse<RewardData>? = null
        DownloadAdTaskManager.reportTaskEvent(task) { reward = it }
        // An OPEN_END task's event returns RewardData(10, 4) for a task created with reward 10.
        assertEquals(RewardData(10, 4), await { reward }.data)
    }

    @Test
    fun failedRequestsGiveNull() {
        server.stop()
        // server is replaced by a new server that is stopped too, so every request below fails.
        server = startServer().also { it.stop() }
        val answers = mutableListOf<Any?>()
        DownloadAdTaskManager.reportTaskStatus("1", "2") { answers.add(it) }
        DownloadAdTaskManager.reportTaskEvent(storedTask("1", DownloadState.OPEN_END)) { answers.add(it) }
        DownloadAdTaskManager.refreshTask("1") { answers.add(it) }
        DownloadAdTaskManager.checkCanCreateAdTask { answers.add(it) }
        DownloadAdTaskManager.getAllInProgressModel { answers.add(it!!.listTask) }
        Looping.until { answers.size == 5 }
        // On failure, status, event and refresh answer null, the create check answers 0 and the
        // in-progress model answers an empty list.
        assertTrue(answers.containsAll(listOf(null, null, null, 0, emptyList<ProgressTask>())))
        // environment is a process-wide static, so it goes back to release for later tests.
        ApiFactory.environment = "release"
    }
}
