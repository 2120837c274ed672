/*
 * Tests how WXEntryActivity handles requests that arrive in its launching intent. open writes a
 * request into a Bundle with the WeChat SDK's toBundle and only creates the activity. The
 * WechatCallback base parses that Bundle in onCreate and passes the request to onReq.
 */
package com.lantalix.zjccy

import android.content.Intent
import android.os.Bundle
import com.lantalix.zjccy.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private fun open(req: BaseReq): WXEntryActivity {
        // toBundle writes the command type that the base reads to choose which request class to
        // build.
        val intent = Intent().putExtras(Bundle().also { req.toBundle(it) })
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
    }

    @Test
    fun showMessageRequestOpensTheApp() {
        // A show-message request starts MainActivity and finishes the entry activity.
        val shown = open(ShowMessageFromWX.Req().apply { message = WXMediaMessage(WXAppExtendObject("info", "")) })
        assertEquals(MainActivity::class.java.name, shadowOf(shown).nextStartedActivity.component!!.className)
        assertTrue(shown.isFinishing)

        // A launch request starts nothing and leaves the activity open.
        val launched = open(LaunchFromWX.Req())
        assertNull(shadowOf(launched).nextStartedActivity)
        assertFalse(launched.isFinishing)
    }
}
