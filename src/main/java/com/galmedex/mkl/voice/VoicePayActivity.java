/*
 * Runs a membership top-up screen where the user picks one of four price rows and either Alipay
 * (the default) or WeChat Pay, then pays. Network work is done by PayThread instances that report
 * back through myHandler. handleMessage dispatches on msg.what: 0 replaces the shown prices, 2
 * starts Alipay from server order info, 3 fills the WeChat PayReq and launches WeChat Pay, 10
 * carries the Alipay result, and 1 stores the new membership expiry and broadcasts
 * "com.voice.action.PAY_CHANGE". A successful Alipay result, or status 0 passed to wxfinish,
 * starts a "payresult" request with the same user id and price. A receiver for
 * "com.voice.action.WXPAY_FINISH" lives from onCreate until onDestroy.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.galmedex.mkl.alipay.PayResult;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.PayThread;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.wxpay.KeyLibs;
import com.galmedex.mkl.wxpay.WeixinPay;
import com.galmedex.mkl.wxpay.WxReciver;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class VoicePayActivity extends Activity implements Handler.Callback,
		android.view.View.OnClickListener {
	private LinearLayout ll_prop_1, ll_prop_2, ll_prop_3, ll_prop_4,
			ll_prop_ali, ll_prop_wx;
	private ImageView iv_radio_selected_1, iv_radio_selected_2,
			iv_radio_selected_3, iv_radio_selected_4, iv_radio_selected_ali,
			iv_radio_selected_wx;
	private TextView tv_prop_price_1, tv_prop_price_2, tv_prop_price_3,
			tv_prop_price_4;
	private Button btn_pay;
	private String propPrice = "";
	private Handler myHandler;
	private String userId = "";
	/**
	 * Prices in the order of the four rows. When the server sends new prices, handleMessage uses
	 * the selected price's position in this array to carry the selection over, then replaces the
	 * array.
	 */
	String[] paytime = { "20", "40", "70", "100" };
	private WxReciver wxReciver;
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI msgApi;
	/**
	 * Shared between the what 3 branch, which fills it on the main thread, and PayWeixin, whose
	 * background runnable reads prepayId from it.
	 */
	private PayReq req = new PayReq();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Window features must be requested before content is set, so this comes before
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.activity_pay);

			// 注册广播，返回支付结果
			wxReciver = new WxReciver(this);
			IntentFilter sf = new IntentFilter();
			sf.addAction("com.voice.action.WXPAY_FINISH");
			registerReceiver(wxReciver, sf);

			// The user id is read once here and sent with every order and result request.
			userId = MyApplication.getInstance().getUser_2().getUserid();
			TextView title_text = (TextView) VoicePayActivity.this
					.findViewById(R.id.title_text);
			title_text.setText("会员充值");

			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.title_back);
			linearlayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 执行返回操作
					VoicePayActivity.this.finish();
				}
			});
			initViews();
			setEvents();
			// The handler is created on the main thread before the first request starts, so the
			// "getpaytype" reply can be delivered to handleMessage.
			myHandler = new Handler(this);
			PayThread paythread_1 = new PayThread(myHandler, "getpaytype");
			paythread_1.start();
		} catch (Exception e) {
		}
	}

	/**
	 * @category 初始化显示控件
	 */
	private void initViews() {
		try {
			ll_prop_1 = (LinearLayout) findViewById(R.id.ll_prop_1);
			ll_prop_2 = (LinearLayout) findViewById(R.id.ll_prop_2);
			ll_prop_3 = (LinearLayout) findViewById(R.id.ll_prop_3);
			ll_prop_4 = (LinearLayout) findViewById(R.id.ll_prop_4);

			ll_prop_ali = (LinearLayout) findViewById(R.id.ll_prop_ali);
			ll_prop_wx = (LinearLayout) findViewById(R.id.ll_prop_wx);

			tv_prop_price_1 = (TextView) findViewById(R.id.prop_price_1);
			tv_prop_price_2 = (TextView) findViewById(R.id.prop_price_2);
			tv_prop_price_3 = (TextView) findViewById(R.id.prop_price_3);
			tv_prop_price_4 = (TextView) findViewById(R.id.prop_price_4);

			// Until the user taps a row, the fourth price is used with the "元" suffix stripped, so
			// "100元" becomes "100".
			propPrice = tv_prop_price_4.getText().toString().replace("元", "");

			iv_radio_selected_1 = (ImageView) findViewById(R.id.radio_selected_1);
			iv_radio_selected_2 = (ImageView) findViewById(R.id.radio_selected_2);
			iv_radio_selected_3 = (ImageView) findViewById(R.id.radio_selected_3);
			iv_radio_selected_4 = (ImageView) findViewById(R.id.radio_selected_4);

			iv_radio_selected_ali = (ImageView) findViewById(R.id.radio_selected_ali);
			iv_radio_selected_wx = (ImageView) findViewById(R.id.radio_selected_wx);

			btn_pay = (Button) findViewById(R.id.btn_prop_pay);
		} catch (Exception e) {
		}
	}

	/**
	 * @category 设置点击按钮事件
	 */
	private void setEvents() {
		ll_prop_1.setOnClickListener(this);
		ll_prop_2.setOnClickListener(this);
		ll_prop_3.setOnClickListener(this);
		ll_prop_4.setOnClickListener(this);
		ll_prop_ali.setOnClickListener(this);
		ll_prop_wx.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			// Each price row stores its own price and shows only its own radio marker; the two
			// payment rows do the same for paytype.
			switch (v.getId()) {
			case R.id.ll_prop_1:
				propPrice = tv_prop_price_1.getText().toString().replace("元", "");
				iv_radio_selected_1.setVisibility(View.VISIBLE);
				iv_radio_selected_2.setVisibility(View.INVISIBLE);
				iv_radio_selected_3.setVisibility(View.INVISIBLE);
				iv_radio_selected_4.setVisibility(View.INVISIBLE);
				break;

			case R.id.ll_prop_2:
				propPrice = tv_prop_price_2.getText().toString().replace("元", "");
				iv_radio_selected_1.setVisibility(View.INVISIBLE);
				iv_radio_selected_2.setVisibility(View.VISIBLE);
				iv_radio_selected_3.setVisibility(View.INVISIBLE);
				iv_radio_selected_4.setVisibility(View.INVISIBLE);
				break;

			case R.id.ll_prop_3:
				propPrice = tv_prop_price_3.getText().toString().replace("元", "");
				iv_radio_selected_1.setVisibility(View.INVISIBLE);
				iv_radio_selected_2.setVisibility(View.INVISIBLE);
				iv_radio_selected_3.setVisibility(View.VISIBLE);
				iv_radio_selected_4.setVisibility(View.INVISIBLE);
				break;

			case R.id.ll_prop_4:
				propPrice = tv_prop_price_4.getText().toString().replace("元", "");
				iv_radio_selected_1.setVisibility(View.INVISIBLE);
				iv_radio_selected_2.setVisibility(View.INVISIBLE);
				iv_radio_selected_3.setVisibility(View.INVISIBLE);
				iv_radio_selected_4.setVisibility(View.VISIBLE);
				break;

			case R.id.ll_prop_ali:
				iv_radio_selected_ali.setVisibility(View.VISIBLE);
				iv_radio_selected_wx.setVisibility(View.INVISIBLE);
				paytype = "ali";
				break;
			case R.id.ll_prop_wx:
				iv_radio_selected_ali.setVisibility(View.INVISIBLE);
				iv_radio_selected_wx.setVisibility(View.VISIBLE);
				paytype = "wx";
				break;
			case R.id.btn_prop_pay:
				// 确定按钮点击事件,向服务器发送请求，之后得到服务器返回的签名信息
				if (paytype.equals("wx")) {
					PayThread paythread = new PayThread(myHandler,
							"wxpayorder", userId, propPrice);
					paythread.start();
				} else {
					PayThread paythread = new PayThread(myHandler, "payorder",
							userId, propPrice);
					paythread.start();

				}

				break;

			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration from onCreate before the activity is destroyed.
		unregisterReceiver(wxReciver);
		super.onDestroy();
	}

	/**
	 * 调用微信支付功能
	 */
	private void PayWeixin() {
		try {
			// 先向微信注册应用
			final WeixinPay payManager = new WeixinPay();
			// The app id is registered with WeChat before Pay is called on the background thread.
			payManager.RegisterApp(this, KeyLibs.weixin_appId);
			System.out.println(">>>>>>>>注册appId>>");
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// The what 3 branch fills req before calling this method, so prepayId holds
					// the server's value.
					payManager.Pay(null, null, req.prepayId);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a 15-character key from a 10-digit month-to-second timestamp followed by the leading
	 * characters of a random int. For example, "0312153045" + "1234567890" gives
	 * "031215304512345"; a negative int puts "-" at position 10.
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * Status 0 counts as success and asks the server to record the top-up for the current user and
	 * price; any other status only shows a failure toast.
	 */
	public void wxfinish(int status) {
		try {
			if (status == 0) {
				// 做成功支付后的处理动作
				System.out.println(">>>>>>>>>>>>>" + status);
				// 微信支付成功，调用已方服务器接口，成功充值功能
				PayThread paythread_2 = new PayThread(myHandler, "payresult",
						userId, propPrice);
				paythread_2.start();
			} else {
				// 做支付失败的处理动作
				Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * *服务器充值接口返回值的处理
	 * 
	 * *
	 */

	// 支付宝充值方式
	private String paytype = "ali";

	/**
	 * Returning false lets the Handler's own handleMessage run after this one; myHandler is a
	 * plain Handler, whose default does nothing.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				Bundle bundle = msg.getData();
				// 处理服务器返回结果
				String json = WebTools.show(bundle.getString("json"));
				if (!json.equals("")) {
					// 处理得到服务器返回的结果
					String status = WebTools.show(JsonUtil.getJsonValue(json,
							"status"));
					if (status.equals("200")) {
						String newPayTime = JsonUtil.getJsonValue(json,
								"newpaytime");
						// 已选的一项改用服务器的价格
						int selected = Arrays.asList(paytime).indexOf(propPrice);
						paytime = newPayTime.split(",");
						tv_prop_price_1.setText(paytime[0] + "元");
						tv_prop_price_2.setText(paytime[1] + "元");
						tv_prop_price_3.setText(paytime[2] + "元");
						tv_prop_price_4.setText(paytime[3] + "元");
						propPrice = paytime[selected];
					}
				} else {
					Toast.makeText(this, "获取服务器数据出现错误！", Toast.LENGTH_LONG)
							.show();
				}
			}
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				// 处理服务器返回结果
				String json = WebTools.show(bundle.getString("json"));
				if (!json.equals("")) {
					// 处理得到服务器返回的结果
					String status = WebTools.show(JsonUtil.getJsonValue(json,
							"status"));
					if (status.equals("200")) {
						String finishtime = WebTools.show(JsonUtil
								.getJsonValue(json, "finishtime"));
						// Marks the cached user as a member ("1") with the server's expiry date,
						// and the broadcast that follows lets other screens refresh.
						MyApplication.getInstance().getUser_2().setState("1");
						MyApplication.getInstance().getUser_2()
								.setFinishtime(finishtime);
						Toast.makeText(getApplicationContext(),
								"充值成功！您的会员到期日期为" + finishtime, Toast.LENGTH_LONG)
								.show();
						Intent mintent_1 = new Intent(
								"com.voice.action.PAY_CHANGE");
						sendBroadcast(mintent_1);
					} else {
						// A status other than "200" here gives a toast that still reports the
						// top-up as successful but says updating the user state failed and asks
						// the user to contact support.
						Toast.makeText(this, "充值成功！更新用户状态错误，请联系客服！",
								Toast.LENGTH_LONG).show();

					}
				} else {
					Toast.makeText(this, "获取服务器数据出现错误！", Toast.LENGTH_LONG)
							.show();
				}
			}
			if (msg.what == 2) {
				Bundle bundle = msg.getData();
				// 处理服务器返回结果
				String json = WebTools.show(bundle.getString("json"));
				if (!json.equals("")) {
					// 处理得到服务器返回的结果
					String status = WebTools.show(JsonUtil.getJsonValue(json,
							"status"));
					if (status.equals("200")) {
						final String payinfo = WebTools.show(JsonUtil
								.getJsonValue(json, "payinfo"));
						// PayTask.pay blocks until the Alipay flow ends, so it runs on a separate
						// thread and the result comes back to the main thread as a what 10
						// message.
						Runnable payRunnable = new Runnable() {
							@Override
							public void run() {
								// 构造PayTask 对象
								PayTask alipay = new PayTask(
										VoicePayActivity.this);
								// 调用支付接口
								String result = alipay.pay(payinfo, true);
								// 向主线程发启消息
								Message msgResult = new Message();
								// what是消息的ID
								msgResult.what = 10;
								// 设置msg的obj参数将支付结果传过去
								msgResult.obj = result;
								myHandler.sendMessage(msgResult);// 发消息给主线程
							}
						};

						Thread payThread = new Thread(payRunnable);
						payThread.start();

					} else {
						Toast.makeText(this, "获取服务器数据出现错误！", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, "获取服务器数据出现错误！", Toast.LENGTH_LONG)
							.show();
				}

			}
			// 微信处理结果
			if (msg.what == 3) {
				Bundle bundle = msg.getData();
				// 处理服务器返回结果
				String json = WebTools.show(bundle.getString("json"));
				if (!json.equals("")) {
					// 处理得到服务器返回的结果
					String status = WebTools.show(JsonUtil.getJsonValue(json,
							"status"));
					if (status.equals("200")) {
						// Every PayReq field is copied from the server reply, but only prepayId is
						// passed on to WeixinPay.Pay in PayWeixin.
						req.appId = WebTools.show(JsonUtil.getJsonValue(json,
								"appId"));
						req.partnerId = WebTools.show(JsonUtil.getJsonValue(
								json, "partnerId"));
						req.prepayId = WebTools.show(JsonUtil.getJsonValue(
								json, "prepayId"));
						req.packageValue = WebTools.show(JsonUtil
								.getJsonValue(json, "packageValue"));
						req.nonceStr = WebTools.show(JsonUtil.getJsonValue(json,
								"nonceStr"));
						req.timeStamp = WebTools.show(JsonUtil.getJsonValue(
								json, "timeStamp"));
						req.sign = WebTools.show(JsonUtil.getJsonValue(json,
								"sign"));
						PayWeixin();
					} else {
						Toast.makeText(this, "获取服务器数据出现错误！", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, "获取服务器数据出现错误！", Toast.LENGTH_LONG)
							.show();
				}

			}

			if (msg.what == 10) {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();// 同步返回需要验证的信息

				String resultStatus = payResult.getResultStatus();
				System.out.println(">>>>>>>" + resultStatus);
				// Only "9000" is handled as success; any other value, including a missing status,
				// shows the failure toast.
				if (TextUtils.equals(resultStatus, "9000")) {
					// 支付成功后，当接受到支付返回，调用已方服务器接口，进行成功充值的处理
					PayThread paythread_2 = new PayThread(myHandler,
							"payresult", userId, propPrice);
					paythread_2.start();

				} else {
					Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
