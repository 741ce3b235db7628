/*
 * Static, mutable and process-wide; WeixinPay and WXPayEntryActivity read them at call time.
 */
package com.galmedex.mkl.wxpay;

/**
 * 微信支付参数，启动时从服务器取得（MainActivity getwxappId）
 */
public class KeyLibs {
	public static String weixin_appId = "";
	public static String weixin_mchId = "";
	public static String weixin_privateKey = "";
}
