/*
 * Checks that PayResult reads resultStatus and result from key={value}; pairs in any order, keeps
 * braces nested inside result intact, and gives an empty status for null input.
 */
package com.galmedex.mkl.alipay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayResultTest {
	@Test
	public void readsStatusAndResultAlsoWhenTheResultHoldsBraces() {
		PayResult plain = new PayResult("resultStatus={9000};memo={};result={partner=\"1\"&success=\"true\"}");
		assertEquals("9000", plain.getResultStatus());
		assertEquals("partner=\"1\"&success=\"true\"", plain.getResult());
		PayResult json = new PayResult("memo={处理中};result={{\"a\":{\"b\":1}}};resultStatus={8000}");
		assertEquals("8000", json.getResultStatus());
		assertEquals("{\"a\":{\"b\":1}}", json.getResult());
		assertEquals("", new PayResult(null).getResultStatus());
	}
}
