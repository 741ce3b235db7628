/*
 * Receives the WeChat SDK's payment reply. onCreate builds an API handle with the current KeyLibs
 * app id and passes it the launching intent. The SDK then calls onResp, which rebroadcasts the
 * result code and closes the screen.
 */
package com.galmedex.mkl.voice.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmedex.mkl.wxpay.KeyLibs;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回到这里，转为 WXPAY_FINISH 广播（errCode 0 为成功），由 WxReciver 接收
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, KeyLibs.weixin_appId);
		// 没有支付结果时直接关闭
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent("com.voice.action.WXPAY_FINISH");
		intent.putExtra("errCode", resp.errCode);
		sendBroadcast(intent);
		// Closing here means the screen lives only for the hand-off.
		finish();
	}
}
