/*
 * Shows a dialog that swaps between a login form and a registration form inside one container. It
 * sends the entered credentials on a UserThread and handles the reply on the UI thread through
 * handleMessage. Both forms write the name and password into the shared user from MyApplication
 * before the thread starts. The reply handler either confirms that user, storing its id through
 * DbUtil and closing the dialog, or clears its id again. A successful reply also sends the
 * com.voice.action.PAY_CHANGE broadcast.
 */
package com.galmedex.mkl.voice.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.UserThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;

public class Login implements Handler.Callback {
	private Activity activity;
	private LinearLayout dialogloginll;
	private View loginpanelview, registview, loginview;
	private AlertDialog loginDialog;
	private DbUtil dbutil;
	private Handler myHandler;
	private SharedPreferences sharedPreferences;
	public Login(Activity activity) {
		this.activity = activity;
		this.dbutil = new DbUtil(activity);
		// Handler built on the constructing thread with this as its callback, so replies from
		// UserThread arrive in handleMessage on that thread.
		myHandler = new Handler(this);
		sharedPreferences = this.activity.getSharedPreferences("voicesb",Context.MODE_PRIVATE);
		initLoginDialog();
	}
	private void initLoginDialog() {
		LayoutInflater mInflater = activity.getLayoutInflater();
		loginpanelview = mInflater.inflate(R.layout.dialog_loginregistpanel,
				null);
		dialogloginll = (LinearLayout) loginpanelview
				.findViewById(R.id.dialogloginll);
		// setView with zero padding lets the panel fill the dialog; the login form is the first
		// one added.
		loginDialog = new AlertDialog.Builder(activity).create();
		loginDialog.setView(loginpanelview, 0, 0, 0, 0);
		loginview = mInflater.inflate(R.layout.dialog_login, null);
		TextView registtxt=(TextView)loginview.findViewById(R.id.registtxt);
		registtxt.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				try {
					// registview is assigned later in initLoginDialog, but this only runs on a
					// click, after it exists.
					dialogloginll.removeAllViews();
					dialogloginll.addView(registview);
				} catch (Exception e) {
				}
			}
		});
		final EditText loginname = (EditText) loginview.findViewById(R.id.loginname);
		final EditText loginpwd = (EditText) loginview.findViewById(R.id.loginpwd);
		Button loginbtn = (Button) loginview.findViewById(R.id.loginbtn);
		loginbtn.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				try {
					String name = loginname.getText().toString();
					String pwd = loginpwd.getText().toString();
					// Login sends the name and password without the length checks that
					// registration applies.
					MyApplication.getInstance().getUser_2().setUserid(name);
					MyApplication.getInstance().getUser_2().setUserpwd(pwd);
					new UserThread(myHandler,
							MyApplication.getInstance().getUser_2(), "login").start();
				} catch (Exception e) {
				}
			}
		});
		dialogloginll.addView(loginview);
		registview = mInflater.inflate(R.layout.dialog_regist, null);
		TextView logintxt=(TextView)registview.findViewById(R.id.logintxt);
		logintxt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					dialogloginll.removeAllViews();
					dialogloginll.addView(loginview);
				} catch (Exception e) {
				}				
			}
		});
		final EditText regname = (EditText) registview.findViewById(R.id.regname);
		final EditText regpwd = (EditText) registview.findViewById(R.id.regpwd);
		Button regbtn = (Button) registview.findViewById(R.id.regbtn);
		regbtn.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				try {
					String name = regname.getText().toString();
					String pwd = regpwd.getText().toString();
					// Registration rules: a name of 3 to 20 characters with no space and a
					// password of 6 to 20; the first rule that fails shows a toast and nothing is
					// sent.
					if (name.length()<3) {
						Toast.makeText(activity, "用户名至少要3个字符！",Toast.LENGTH_SHORT).show();
					}else if(name.length()>20){
						Toast.makeText(activity, "用户名不能大于20个字符！",Toast.LENGTH_SHORT).show();
					}else if (name.indexOf(" ")!=-1){
						Toast.makeText(activity, "用户名不能有空格！",Toast.LENGTH_SHORT).show();
					}
					else {
						if (pwd.length()<6) {
							Toast.makeText(activity, "密码至少要6个字符！",Toast.LENGTH_SHORT).show();
						}else if(pwd.length()>20){
							Toast.makeText(activity, "密码不能大于20个字符！",Toast.LENGTH_SHORT).show();
						}else {
							MyApplication.getInstance().getUser_2().setUserid(name);
							MyApplication.getInstance().getUser_2().setUserpwd(pwd);
							new UserThread(myHandler,
									MyApplication.getInstance().getUser_2(), "register").start();
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
	@Override
	public boolean handleMessage(Message msg) {
		// 用户友好提示
		try {
			// what 0 carries the registration reply and what 1 the login reply, each with the
			// server text under the key json.
			if (msg.what == 0) {
				String result = WebTools.show(msg.getData().getString("json"));
				// An empty result means no usable reply, so the user id set before sending is
				// cleared.
				if (result.equals("") == false) {
					String status = WebTools.show(JsonUtil.getJsonValue(result,"status"));
					// Status 200 is success and 300 a refusal; any other status leaves the dialog
					// open and shows no message.
					if (status.equals("200")) {
						// 关闭登录窗口
						dbutil.editUserid(MyApplication.getInstance().getUser_2().getUserid());
						loginDialog.dismiss();
						// A newly registered user starts in state 0, the non-VIP state, for which
						// subcount then checks points.
						MyApplication.getInstance().getUser_2().setState("0");
						//发送支付状态变更广播
						Intent paychangebroad=new Intent("com.voice.action.PAY_CHANGE");
						activity.sendBroadcast(paychangebroad);
						Toast.makeText(activity.getApplicationContext(), "注册成功！",
								Toast.LENGTH_LONG).show();
					}
					if (status.equals("300")) {
						MyApplication.getInstance().getUser_2().setUserid("");
						Toast.makeText(activity.getApplicationContext(), "账号已被注册，请更换一个账号试试！",
								Toast.LENGTH_LONG).show();
					}
				} else {
					MyApplication.getInstance().getUser_2().setUserid("");
					Toast.makeText(activity, "获取服务器数据出现错误！",Toast.LENGTH_LONG).show();
				}
			}
			if (msg.what == 1) {
				String result = WebTools.show(msg.getData().getString("json"));
				if (result.equals("") == false) {
					String status = WebTools.show(JsonUtil.getJsonValue(
							result, "status"));
					if (status.equals("200")) {
						// 关闭登录窗口
						SharedPreferences.Editor editor=sharedPreferences.edit();
						dbutil.editUserid(MyApplication.getInstance().getUser_2().getUserid());
						loginDialog.dismiss();
						String userhead=WebTools.show(JsonUtil.getJsonValue(result, "userhead"));
						if(!userhead.equals("")){
							editor.putString("userhead",userhead);
							editor.commit();
						}
						String userstate=WebTools.show(JsonUtil.getJsonValue(result, "state"));//获取用户状态0为普通用户1为开通了VIP用户
						String finish=WebTools.show(JsonUtil.getJsonValue(result, "finishtime"));//获取到期时间
						// These replace the values on the shared user that subcount later reads.
						MyApplication.getInstance().getUser_2().setState(userstate);
						MyApplication.getInstance().getUser_2().setFinishtime(finish);
						Intent paychangebroad=new Intent("com.voice.action.PAY_CHANGE");
						activity.sendBroadcast(paychangebroad);
						Toast.makeText(activity.getApplicationContext(), "登录成功！",Toast.LENGTH_LONG).show();
					}
					if (status.equals("300")) {
						MyApplication.getInstance().getUser_2().setUserid("");
						Toast.makeText(activity.getApplicationContext(),"用户名密码错误！", Toast.LENGTH_LONG).show();
					}
				} else {
					MyApplication.getInstance().getUser_2().setUserid("");
					Toast.makeText(activity, "获取服务器数据出现错误！",Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
		}
		// Returning false lets the Handler run its own handleMessage too, which for a plain
		// Handler does nothing.
		return false;
	}
	public AlertDialog getLoginDialog() {
		return loginDialog;
	}
}
