/*
 * Receives the intents the WeChat SDK sends back and passes them through an IWXAPI built with
 * WXShareImpl.APP_ID. Responses go to the current WXShareImpl before the activity closes. Intents
 * the SDK can't handle, and incoming requests, finish the activity at once, so it never stays on
 * screen.
 */
package com.quaviro.sled.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaviro.sdk.share.impl.WXShareImpl;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调界面：微信分享完成后打开应用包名下的wxapi.WXEntryActivity，
 * 这里把结果交给最近一次的WXShareImpl（setRep），再关闭自己。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXShareImpl.APP_ID, false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for a reused instance. The new intent is then handled
        // as in onCreate.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // With no instance the response is dropped, but the activity still finishes.
        WXShareImpl share = WXShareImpl.getInstance();
        if (share != null) {
            share.setRep(resp);
        }
        finish();
    }
}
