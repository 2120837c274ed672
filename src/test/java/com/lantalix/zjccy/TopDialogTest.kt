package com.lantalix.zjccy

import app.charging.sdk.data.store.AdExposureLog
import app.charging.sdk.data.store.AdSlot
import app.charging.ui.TopDialogActivity
import app.charging.ui.TopDialogFragment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.server.Looping
import java.time.Duration

class TopDialogTest : ServerTest() {
    /** The host as Android launches it. */
    private fun launch() = Robolectric.buildActivity(TopDialogActivity::class.java).setup().get()

    /** Gives the notice reply time to arrive. */
    private fun settle() {
        // The sleep is real time, so the reply can reach the app's network thread; idling the
        // looper then runs whatever that thread posted back to the main thread.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the first fragment as the card; the cast throws if another fragment sits at index 0.
     */
    private val TopDialogActivity.card get() = supportFragmentManager.fragments[0] as TopDialogFragment

    /** Touch events at (dx, dy) from (100, 300). */
    private fun View.touch(vararg points: Triple<Int, Float, Float>) = points.forEach { (action, dx, dy) ->
        val time = SystemClock.uptimeMillis()
        // Down time and event time are the same uptime; for example, Triple(ACTION_UP, 15f, 3f)
        // lands at (115, 303).
        dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f + dx, 300f + dy, 0))
    }

    /**
     * Checks that the card is still open first and closed after millis of looper time, so a close
     * must wait on a delay rather than happen at once.
     */
    private fun closesWithin(activity: TopDialogActivity, millis: Long) {
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cardShowsAppAndANoticeFromServer() {
        // Queued before launch, so the card's first notice request gets this single notice.
        server.notices.add(mapOf("title" to "新任务", "content" to "领取今日奖励"))
        val card = launch().card
        assertEquals("ZJCCY", card.tvTitle.text.toString())
        // The notice arrives asynchronously, so the test waits until the title shows it.
        Looping.until { card.tvContentTitle.text.toString() == "新任务" }
        assertEquals("领取今日奖励", card.tvContent.text.toString())
        // One showing sets the last-shown time and brings the show count to 1 in a fresh run.
        assertTrue(AdExposureLog.getLong(AdSlot.TopDialog.LAST_TIME) > 0)
        assertEquals(1L, AdExposureLog.getLong(AdSlot.TopDialog.SHOW_COUNT))
    }

    @Test
    fun cardKeepsLayoutTextsWithoutNotices() {
        val empty = launch().card
        // Waits until the server has seen the notice request, then lets its empty list reach the
        // card; the title keeps the layout's text.
        Looping.until { server.lastRequest.containsKey("common/notice") }
        settle()
        assertEquals("今日提醒", empty.tvContentTitle.text.toString())
        // With the server stopped, the notice request fails, and the content keeps the layout's
        // text.
        server.stop()
        val card = launch().card
        settle()
        assertEquals("点击打开应用，查看最新任务", card.tvContent.text.toString())
    }

    @Test
    fun tapOpensTheApp() {
        val activity = launch()
        // A press and release 5 px apart on the card's layout counts as a tap: it starts
        // MainActivity and finishes the host.
        activity.findViewById<View>(R.id.cl_top_dialog)!!.touch(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_UP, 0f, 5f))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keySwipeDragAndTimerCloseTheCard() {
        val pressed = launch()
        // Back key: the card closes within 1.1 s of looper time.
        pressed.card.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        closesWithin(pressed, 1100)

        val swiped = launch()
        // After this 15 px sideways swipe and 600 ms the card is still open, as closesWithin's
        // first check asserts; the 25 px swipe then closes it within 600 ms.
        swiped.card.rootView.touch(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_UP, 15f, 3f))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        swiped.card.rootView.touch(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_UP, 25f, 3f))
        closesWithin(swiped, 600)

        val dragged = launch()
        // An upward drag of 8 then 12 px closes the card within 1.1 s.
        dragged.findViewById<View>(R.id.cl_top_dialog)!!
            .touch(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_MOVE, 0f, -8f), Triple(MotionEvent.ACTION_UP, 0f, -12f))
        closesWithin(dragged, 1100)

        // Left alone, the card closes on its timer within 11.1 s.
        closesWithin(launch(), 11_100)
    }
}
