/*
 * Sends a WeChat pay request. RegisterApp creates and registers the API handle. Pay fills a PayReq
 * from KeyLibs and the prepay id, signs it and sends it through that handle. RegisterApp must run
 * first, since Pay uses api, which is null until then.
 */
package com.galmedex.mkl.wxpay;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 微信支付：用 KeyLibs 的参数和预付单 id 组成支付请求，签名后发给微信
 */
public class WeixinPay {
	private IWXAPI api;

	// 向微信注册应用
	public void RegisterApp(Context context, String appId) {
		api = WXAPIFactory.createWXAPI(context, appId);
		api.registerApp(appId);
	}

	/**
	 * 前两个参数调用方传 null，不使用
	 */
	public void Pay(Object arg0, Object arg1, String prepayId) {
		PayReq req = new PayReq();
		req.appId = KeyLibs.weixin_appId;
		req.partnerId = KeyLibs.weixin_mchId;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		// A random UUID without its four dashes: 32 hex characters.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// 参数按名称排序，拼上商户密钥后取 MD5（大写）
		req.sign = md5("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + KeyLibs.weixin_privateKey);
		api.sendReq(req);
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// Two uppercase hex digits per byte, so the 16 digest bytes give 32 characters.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
