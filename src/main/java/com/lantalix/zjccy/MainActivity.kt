/*
 * Renders a title, the server's tasks in progress and a growing log of helper-reported states into
 * one TextView.
 */
package com.lantalix.zjccy

import ad.download.task.DownloadAdTaskManager
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.wellenex.skin.opt.AdTaskHelper

/**
 * Shows the reward tasks in progress and each task state that AdTaskHelper reports.
 */
class MainActivity : FragmentActivity() {
    lateinit var taskHelper: AdTaskHelper
    private lateinit var text: TextView
    /**
     * tasks is replaced on every fetch, while states only grows for this activity's life.
     */
    private var tasks = ""
    private val states = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        setContentView(text)
        taskHelper = AdTaskHelper(this) { task ->
            states.append("\ntask ${task.taskId}: ${task.state}").append(task.msg?.let { " ($it)" } ?: "")
            show()
        }
        show()
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, so returning to the screen fetches again; a null model shows no task
        // lines.
        DownloadAdTaskManager.getAllInProgressModel { model ->
            tasks = model?.listTask.orEmpty().joinToString("") {
                "\ntask ${it.id}: state ${it.state}, reward ${it.reward}, next ${it.nextReward}"
            }
            show()
        }
    }

    private fun show() {
        // Title first, then the task lines, then the state log.
        text.text = getString(R.string.tasks_title) + tasks + states
    }
}
