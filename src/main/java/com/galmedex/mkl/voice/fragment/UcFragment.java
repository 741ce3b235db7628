/*
 * Runs the user-center screen: login state, membership badge and expiry, profile picture, and
 * entries to downloads, history, favourites, cache clearing, recommendations and about pages.
 * onCreateView creates a Handler on the UI thread, then initview finds the views, registers a
 * receiver for the pay-change action and, when a userid is set, starts a UserThread with that
 * Handler. Every background job reports back through this one Handler, and handleMessage reads
 * code 10 as user info, 2 as the avatar-upload result and 11 as cache cleared. The avatar flow
 * chains request codes: a gallery pick (1) or camera shot (2) feeds a crop (3), and setPicToView
 * uploads the cropped bitmap.
 */
package com.galmedex.mkl.voice.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.AboutActivity;
import com.galmedex.mkl.voice.DownLoadActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.RecommandActivity;
import com.galmedex.mkl.voice.VoicePayActivity;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.common.Login;
import com.galmedex.mkl.voice.reciver.PointReciver;
import com.galmedex.mkl.voice.thread.UserThread;
import com.galmedex.mkl.voice.util.BitmapUtils;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.FileUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.WebTools;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Implementing Handler.Callback lets myHandler route every message from worker threads into
 * handleMessage here.
 */
public class UcFragment extends Fragment implements Callback{

	private View view;
	/**
	 * Created in onCreateView, which runs on the main thread, so handleMessage runs there too and
	 * may touch views even when a worker thread sent the message.
	 */
	private Handler myHandler;
	
	private LinearLayout localvoice;
	private LinearLayout hisvoice;
	private LinearLayout favvoice;
	private LinearLayout clearcachell;
	private LinearLayout recommandll;
	private LinearLayout aboutll;
	
	private Button btn_login;
	private Button btn_loginout;
	private TextView txtusername;
	private TextView txtvipinfo;
	/**
	 * Within this class it is read and written only under the "userhead" key, which holds the
	 * picture value the server returned.
	 */
	private SharedPreferences sharedPreferences;
	private Login login;
	private PointReciver pointReciver;
	
	private DbUtil dbutil;
	private ImageView portrait;
	private TextView pay_vip;
	private ImageView img_myyouku_vip;
	/**
	 * Built once by initUserheadDialog and shown each time the portrait is tapped.
	 */
	private AlertDialog userheadDialog;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
    	try {
    		view = inflater.inflate(R.layout.fragment_uc, container, false);
        	// The Handler must exist before initview, because initview may start a UserThread that
        	// replies through it.
        	myHandler=new Handler(this);
        	sharedPreferences=view.getContext().getSharedPreferences(MyApplication.TAG+"sb", Context.MODE_PRIVATE);
        	// The Login helper supplies the login dialog for both the pay_vip text and btn_login.
        	login=new Login(this.getActivity());
        	dbutil=new DbUtil(this.getActivity());
        	initview();
        	initlistener();
		} catch (Exception e) {}
    	return view;
    }

    private void initview()
    {
    	try {
    		localvoice=(LinearLayout)view.findViewById(R.id.localvoice);
    		hisvoice=(LinearLayout)view.findViewById(R.id.hisvoice);
    		favvoice=(LinearLayout)view.findViewById(R.id.favvoice);
    		clearcachell=(LinearLayout)view.findViewById(R.id.clearcachell);
    		recommandll=(LinearLayout)view.findViewById(R.id.recommandll);
    		aboutll=(LinearLayout)view.findViewById(R.id.aboutll);
    		
    		btn_login=(Button)view.findViewById(R.id.btn_login);
    		btn_loginout=(Button)view.findViewById(R.id.btn_loginout);
    		txtusername=(TextView)view.findViewById(R.id.txtusername);
    		// The receiver is given this fragment, and onDestroy unregisters it, so these two
    		// calls must stay paired.
    		pointReciver=new PointReciver(this);
    		IntentFilter pointfilter=new IntentFilter();
    		pointfilter.addAction("com.voice.action.PAY_CHANGE");
    		getActivity().registerReceiver(pointReciver, pointfilter);
    		
    		txtvipinfo=(TextView)view.findViewById(R.id.txtvipinfo);
    		pay_vip=(TextView)view.findViewById(R.id.pay_vip);
    		portrait=(ImageView)view.findViewById(R.id.portrait);
    		img_myyouku_vip=(ImageView)view.findViewById(R.id.img_myyouku_vip);
    		
    		// An empty userid means nobody is logged in, so the defaults are shown without
    		// starting any network thread.
    		if(!MyApplication.getInstance().getUser_2().getUserid().equals(""))
    		{
    			UserThread thread=new UserThread(this.myHandler, MyApplication.getInstance().getUser_2(), "getuserinfo");
    			thread.start();
    		}
    		else
    		{
    			portrait.setImageResource(R.drawable.avatar_default);
    			txtvipinfo.setVisibility(View.GONE);
    			img_myyouku_vip.setVisibility(View.GONE);
    		}
    		
    		// The dialog needs getActivity(), which is available because onCreateView runs while
    		// the fragment is attached.
    		initUserheadDialog();
		} catch (Exception e) {}
    }
    
    private void initlistener()
    {
    	pay_vip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The pay screen opens only for a logged-in user; otherwise the same login
					// dialog as btn_login is shown.
					if(MyApplication.getInstance().getUser_2().getUserid().equals(""))
					{
						login.getLoginDialog().show();
					}
					else
					{
						Intent intent=new Intent(v.getContext(),VoicePayActivity.class);
		    	    	startActivity(intent);
					}
				} catch (Exception e) {}
			}
		});
    	
    	portrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					userheadDialog.show();
				} catch (Exception e) {}
			}
		});
    	
    	localvoice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent=new Intent(v.getContext(),DownLoadActivity.class);
					intent.putExtra("current", 0);
					startActivity(intent);
				} catch (Exception e) {}
			}
		});
    	
    	hisvoice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Opening the history and favourites lists is delegated to OpenVoiceUtil,
					// using containers and a manager held by the application's frameUtil; no
					// activity is started here.
					OpenVoiceUtil.openHisList(MyApplication.getInstance().frameUtil.getL6(), MyApplication.getInstance().frameUtil.getManager());
				} catch (Exception e) {}
			}
		});
    	
    	favvoice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					OpenVoiceUtil.openFavList(MyApplication.getInstance().frameUtil.getL5(), MyApplication.getInstance().frameUtil.getManager());
				} catch (Exception e) {}
			}
		});
    	
    	clearcachell.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cache clearing runs off the main thread, and the toast comes later from
				// handleMessage when message 11 arrives. If clearCache throws, only a stack trace
				// is printed and no toast appears.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							FileUtil.clearCache(dbutil);
							Message message=new Message();
							message.what=11;
							myHandler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
    	
    	recommandll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent=new Intent(v.getContext(),RecommandActivity.class);
					startActivity(intent);
				} catch (Exception e) {}
			}
		});
    	
    	aboutll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent=new Intent(v.getContext(),AboutActivity.class);
					startActivity(intent);
				} catch (Exception e) {}
			}
		});
    	
    	btn_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					login.getLoginDialog().show();
				} catch (Exception e) {}
			}
		});
    	
    	btn_loginout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Logging out blanks the in-memory user, the stored userid and the cached
					// "userhead" preference, so the next user is not shown this user's picture.
					MyApplication.getInstance().getUser_2().setUserid("");
					MyApplication.getInstance().getUser_2().setState("");
					MyApplication.getInstance().getUser_2().setFinishtime("");
					// Clears the stored userid as well, so a later start of the app does not find
					// the old user.
					dbutil.editUserid("");
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove("userhead");
					editor.commit();
					txtusername.setText("未注册用户");
					btn_login.setVisibility(View.VISIBLE);
					btn_loginout.setVisibility(View.GONE);
					portrait.setImageResource(R.drawable.avatar_default);
	    			txtvipinfo.setVisibility(View.GONE);
	    			img_myyouku_vip.setVisibility(View.GONE);
				} catch (Exception e) {}
			}
		});
    }

    private void initUserheadDialog()
    {
    	try {
    		// Inflated with no parent because the view becomes the dialog's content.
    		View contentView=getActivity().getLayoutInflater().inflate(R.layout.dialog_userhead, null);
        	userheadDialog=new AlertDialog.Builder(getActivity()).create();
        	userheadDialog.setView(contentView, 0, 0, 0, 0);
    		TextView txtphoto = (TextView) contentView.findViewById(R.id.negtive_btn);
    		txtphoto.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				try {
    					userheadDialog.dismiss();
    					// Request code 1 is the gallery pick, and onActivityResult passes the
    					// picked URI on to the crop step.
    					Intent intent = new Intent(Intent.ACTION_PICK, null);
    					intent.setDataAndType(
    							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    							"image/*");
    					startActivityForResult(intent, 1);
    				} catch (Exception e) {}
    			}
    		});
    		TextView txtcamera = (TextView) contentView.findViewById(R.id.positive_btn);
    		txtcamera.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				try {
    					userheadDialog.dismiss();
    					Intent cameraintent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    					// Creates voice/userhead on external storage before the capture, so the
    					// camera has a folder in which to write temphead.jpg.
    					File path = new File(
    							Environment
    							.getExternalStorageDirectory(),
    							"voice"+ File.separator
    							+ "userhead");
    					if (!path.exists() || !path.isDirectory()) {
    						path.mkdirs();
    					}
    					cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
    							new File(
    									Environment.getExternalStorageDirectory(),
    									"voice"+ File.separator
    									+ "userhead"+File.separator+"temphead.jpg")));
    					// Request code 2 is the camera capture.
    					startActivityForResult(cameraintent, 2);
    				} catch (Exception e) {}
    			}
    		});
		} catch (Exception e) {}
    }
    
    /**
     * Refreshes the header from the in-memory user and the stored "userhead" value. It is public,
     * so code outside this class can call it, and handleMessage calls it after user info arrives.
     */
    public void reloaduc()
    {
    	try {
    		if(!MyApplication.getInstance().getUser_2().getUserid().equals(""))
    		{
    			btn_login.setVisibility(View.GONE);
    			btn_loginout.setVisibility(View.VISIBLE);
    			txtusername.setText(MyApplication.getInstance().getUser_2().getUserid());
    			
    			// The stored value restores the portrait without asking the server again; an empty
    			// value keeps whatever image is showing.
    			String userhead=sharedPreferences.getString("userhead", "");
    			if(!userhead.equals(""))
    			BitmapUtils.loadImage(portrait, userhead);
    			
    			// State "1" marks a member. For example, with state "1" and finishtime "X", the
    			// badge and the expiry line ending in "X" are shown. With state "1" but an empty
    			// finishtime, only the badge is made visible and txtvipinfo is left as it was.
    			if(MyApplication.getInstance().getUser_2().getState().equals("1"))
        		{
    				img_myyouku_vip.setVisibility(View.VISIBLE);
        			if(!MyApplication.getInstance().getUser_2().getFinishtime().equals(""))
        			{
        				txtvipinfo.setVisibility(View.VISIBLE);
            			txtvipinfo.setText("会员到期日期："+MyApplication.getInstance().getUser_2().getFinishtime());
        			}
        		}
        		else
        		{
        			txtvipinfo.setVisibility(View.GONE);
        			img_myyouku_vip.setVisibility(View.GONE);
        		}
    		}
    		else
    		{
    			portrait.setImageResource(R.drawable.avatar_default);
    		}
		} catch (Exception e) {}
    }
    
	@Override
	public boolean handleMessage(Message msg) {
		
		try {
			if(msg.what==10)
			{
				Bundle bd=msg.getData();
				String jsonData=bd.getString("json");
				// Each field passes through WebTools.show before any comparison; an empty reply
				// makes the whole branch do nothing.
				jsonData=WebTools.show(jsonData);
				if(!jsonData.equals(""))
				{
					String status=JsonUtil.getJsonValue(jsonData, "status");
					status=WebTools.show(status);
					// Only status "200" updates the user. A non-empty userhead is shown and saved
					// at once, and state and finishtime are copied into the shared user object.
					if(status.equals("200"))
					{
						SharedPreferences.Editor editor = sharedPreferences.edit();
						String simplehead=JsonUtil.getJsonValue(jsonData, "userhead");
						simplehead=WebTools.show(simplehead);
						if(!simplehead.equals(""))
						{
							BitmapUtils.loadImageHttpUrl(portrait, simplehead);
							editor.putString("userhead", simplehead);
							editor.commit();
						}
						
						String state=JsonUtil.getJsonValue(jsonData, "state");
						state=WebTools.show(state);
						String finishdate=JsonUtil.getJsonValue(jsonData, "finishtime");
						finishdate=WebTools.show(finishdate);

						MyApplication.getInstance().getUser_2().setState(state);
						MyApplication.getInstance().getUser_2().setFinishtime(finishdate);
						// Runs after the user object is updated, so the badge and expiry text
						// reflect the new state and finishtime.
						reloaduc();
					}
				}
			}
			// Code 2 is the reply to the "setuserhead" upload started in setPicToView. Status 200
			// saves the new userhead, 300 shows a failure toast, and any other status shows
			// nothing.
			if(msg.what==2)
			{
				Bundle bd=msg.getData();
				String jsonData=bd.getString("json");
				jsonData=WebTools.show(jsonData);
				if(!jsonData.equals(""))
				{
					String status=JsonUtil.getJsonValue(jsonData, "status");
					status=WebTools.show(status);
					if(status.equals("200"))
					{
						String userhead=JsonUtil.getJsonValue(jsonData, "userhead");
						userhead=WebTools.show(userhead);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("userhead", userhead);
						editor.commit();
						Toast.makeText(getActivity().getApplicationContext(), "设置头像成功！", Toast.LENGTH_LONG).show();
					}
					if(status.equals("300"))
					{
						Toast.makeText(getActivity().getApplicationContext(), "设置头像失败，服务端未找到用户信息！", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				}
			}
			
			// Code 11 comes from the cache-clearing thread.
			if(msg.what==11)
			{
				Toast.makeText(getActivity(), "清除缓存完成！", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {}
		
		// Returning false tells the Handler that the message is not fully handled, so the
		// Handler's own handleMessage also runs, as the Handler.Callback contract defines.
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try {
			// Requests 1 and 2 both lead to startPhotoZoom, and request 3 is the crop result.
			switch (requestCode) {
			case 1:
				startPhotoZoom(data.getData());
				break;
			case 2:
				// Code 2 is the camera capture. The camera gets no data back, so this rebuilds the
				// exact temphead.jpg path passed as EXTRA_OUTPUT. Both paths must stay identical.
				// A cancelled capture starts no crop.
				if (resultCode != Activity.RESULT_OK)
					break;
				File picture = new File(Environment.getExternalStorageDirectory(),
						"voice"+File.separator+"userhead"+File.separator +"temphead.jpg");
				startPhotoZoom(Uri.fromFile(picture));
				break;
			case 3:
				// A crop result with no Intent is ignored, so nothing is uploaded.
				if (data != null) 
				{
					setPicToView(data);
				}
				break;
			}

			// Passes every result on to the Fragment base class after this fragment's own
			// handling.
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {}
	}

	/**
	 * Starts the crop activity for a square 100×100 image (request code 3). With return-data set
	 * to true, the cropped bitmap comes back in the result's "data" extra, which setPicToView
	 * reads.
	 */
	public void startPhotoZoom(Uri uri) 
	{
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// crop为true是设置在开启的intent中设置显示的view可以剪裁
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		} catch (Exception e) {}
	}
	
	private void setPicToView(Intent picdata) 
	{
		try {
			Bundle extras = picdata.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				// The cropped image is shown right away, while the saved "userhead" preference
				// changes only when the upload reply has status 200.
				portrait.setImageBitmap(photo);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Compresses the bitmap to JPEG at quality 60 in memory. The bytes go to a
				// UserThread with the "setuserhead" command, and its reply is handled as message
				// 2.
				photo.compress(CompressFormat.JPEG, 60, baos);
				byte[] data = baos.toByteArray();
				UserThread userThread=new UserThread(myHandler, MyApplication.getInstance().getUser_2(), "setuserhead",data);
				userThread.start();
			}
		} catch (Exception e) {}
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Releases the receiver that initview registered on the activity.
		getActivity().unregisterReceiver(pointReciver);
    }
}
