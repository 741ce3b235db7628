/*
 * Splits a raw payment result of the form key={...};key={...} into items and keeps the
 * resultStatus and result values. Both stay "" when the input is null or the key is absent.
 */
package com.galmedex.mkl.alipay;

/**
 * 支付宝支付结果：resultStatus={...};result={...};memo={...}，resultStatus 为 "9000" 表示成功
 */
public class PayResult {
	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// 在 "};下一项={" 处分开，项的内容里可以有大括号
		String[] items = rawResult.split("\\};(?=\\w+=\\{)");
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			// The split consumes only the "};" between items, so the last item still carries its
			// closing brace and it is trimmed here. Example: "resultStatus={9000};memo={}" splits
			// into "resultStatus={9000" and "memo={}", and the second becomes "memo={".
			if (i == items.length - 1 && item.endsWith("}")) {
				item = item.substring(0, item.length() - 1);
			}
			if (item.startsWith("resultStatus={")) {
				resultStatus = item.substring("resultStatus={".length());
			}
			// "resultStatus={" does not start with "result={", because the seventh character
			// differs, so the two checks never match the same item.
			if (item.startsWith("result={")) {
				result = item.substring("result={".length());
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
