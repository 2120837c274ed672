/*
 * Receives requests from the WeChat SDK through WechatCallback. For a show-message request it
 * starts this app's own launch screen, or shows a toast when no launch intent is found, and then
 * closes itself.
 */
package com.lantalix.zjccy.wxapi;

import android.content.Intent;
import android.widget.Toast;

import com.chelun.clshare.sdk.WechatCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;

public class WXEntryActivity extends WechatCallback {

    /**
     * 微信回调
     *
     * @param req 请求参数
     */
    @Override
    public void onReq(BaseReq req) {
        // Other request types get no handling here.
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {

            launchApp((ShowMessageFromWX.Req) req);
        }
    }

    /**
     * 拉起APP
     *
     * @param req 微信的请求
     */
    private void launchApp(ShowMessageFromWX.Req req) {

        WXAppExtendObject appExtendObject = (WXAppExtendObject) req.message.mediaObject;

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // 获取不到启动Intent时提示未安装
        if (intent == null) {
            Toast.makeText(this, "未安装", Toast.LENGTH_LONG).show();
        } else {
            startActivity(intent);
        }
        // Runs on both branches so this callback screen does not stay on top.
        finish();
    }
}
