package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, served by no registry): the request type that
 * IWXAPI.sendReq takes.
 */
public abstract class BaseReq {
}
