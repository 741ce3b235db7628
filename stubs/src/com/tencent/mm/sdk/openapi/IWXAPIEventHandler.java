package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, served by no registry): receives what
 * IWXAPI.handleIntent finds in an intent from WeChat.
 */
public interface IWXAPIEventHandler {
	void onResp(BaseResp resp);
}
