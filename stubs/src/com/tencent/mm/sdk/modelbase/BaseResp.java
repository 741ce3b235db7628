package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, served by no registry): the response handed
 * to IWXAPIEventHandler.onResp. errCode 0 means success, -2 cancelled by the user.
 */
public class BaseResp {
	public int errCode;
}
