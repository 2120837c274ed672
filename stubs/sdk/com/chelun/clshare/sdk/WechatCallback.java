package com.chelun.clshare.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Stand-in for the share SDK's WeChat callback activity (sign-in and share services are not rebuilt
 * here): on create it hands the request that its launching intent carries to onReq, built with the
 * WeChat SDK's own classes. It does not check that the caller is the WeChat app.
 */
public abstract class WechatCallback extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        BaseReq req = null;
        int type = extras.getInt("_wxapi_command_type");
        if (type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            req = new ShowMessageFromWX.Req(extras);
        } else if (type == ConstantsAPI.COMMAND_LAUNCH_BY_WX) {
            req = new LaunchFromWX.Req(extras);
        }
        if (req != null) {
            onReq(req);
        }
    }

    @Override
    public void onResp(BaseResp resp) {
    }
}
