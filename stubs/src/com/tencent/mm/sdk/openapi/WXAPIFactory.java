package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, served by no registry). There is no WeChat
 * here: a payment request is answered at once by starting the app's own
 * &lt;package&gt;.wxapi.WXPayEntryActivity with the result, which is "not paid" (errCode -2, cancelled).
 * Only test code changes that answer, by reflection on the private field.
 */
public class WXAPIFactory {
	private static final String EXTRA_ERRCODE = "_wxapi_stub_errcode";
	private static int payErrCode = -2;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof PayReq)) {
					return false;
				}
				String pkg = context.getPackageName();
				Intent intent = new Intent();
				intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
				intent.putExtra(EXTRA_ERRCODE, payErrCode);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
