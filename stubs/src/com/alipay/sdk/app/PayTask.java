package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (served by no registry). There is no Alipay here: pay answers
 * "not paid" (resultStatus 6001, cancelled by the user) in the SDK's result format. Only test code
 * changes that answer, by reflection on the private field.
 */
public class PayTask {
	private static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={}";
	}
}
