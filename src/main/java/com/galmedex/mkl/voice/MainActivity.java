/*
 * Builds the app's main screen: it registers the layout containers and bottom player views in
 * shared application state, starts the playback and download services, and opens the main view in
 * the first container. Taps on the player bar become broadcasts (PLAY, PAUSE, PREVIOUS, NEXT).
 * Previous and next are gated by the neighbouring item's "vid", by ishy and by login state. Worker
 * threads report through myHandler, whose handleMessage switches on msg.what to fill the bottom
 * bar, the pay key fields, or the current play list, then broadcasts LISTCHANGED and JUMP_TIME.
 * onCreate must build playInfo before anything that reads it, and the Back key walks the visible
 * container back to "l1" or asks to exit.
 */
package com.galmedex.mkl.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.common.Login;
import com.galmedex.mkl.voice.music.MusicPlayerService;
import com.galmedex.mkl.voice.music.PlayerInfo;
import com.galmedex.mkl.voice.music.PlayerReciver;
import com.galmedex.mkl.voice.permission.PermissionHelper;
import com.galmedex.mkl.voice.permission.PermissionInterface;
import com.galmedex.mkl.voice.permission.PermissionUtil;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.thread.PayThread;
import com.galmedex.mkl.voice.util.AsyncBitmapLoader;
import com.galmedex.mkl.voice.util.BitmapUtils;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.MyCatchException;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.view.CircleImageView;
import com.galmedex.mkl.voice.vo.Mobile;
import com.galmedex.mkl.voice.vo.Page;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;
import com.galmedex.mkl.wxpay.KeyLibs;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi") public class MainActivity extends FragmentActivity implements  Handler.Callback, View.OnClickListener,PermissionInterface {
	/**
	 * VIP prompt built once by initConfirmDialog; previous/next show it when a logged-in user who
	 * is not VIP reaches an item whose "vid" is not "0".
	 */
	private AlertDialog confirmDialog;
	/**
	 * Exit prompt built by initCloseConfirmDialog and shown by finishactivity when Back is pressed
	 * while the current layout is "l1".
	 */
	private AlertDialog confirmCloseDialog;
	/**
	 * Registered in onCreate for "com.voice.action.UPDATE" and unregistered in onDestroy; it is
	 * built with the same playInfo and dbutil this activity uses.
	 */
	private PlayerReciver playerReciver;
	/**
	 * One Intent reused for every player-control broadcast; only its action is overwritten before
	 * each sendBroadcast.
	 */
	private Intent broadcastIntent;
	/**
	 * Holds the bottom bar views plus the isplaying and isrunner flags; the same instance goes to
	 * MyApplication and to the receiver, so all three see one state.
	 */
	private PlayerInfo playInfo;
	private DbUtil dbutil;
	/**
	 * Filled by the worker thread started in onCreate and stays null until that thread has run, so
	 * the play button's history branch only works after message 0 has been posted.
	 */
	private List<UserHistory> hislist;
	/**
	 * Created on the main thread with this activity as its Callback, so messages sent from worker
	 * threads are handled by handleMessage on the main thread.
	 */
	private Handler myHandler;
	/**
	 * Newest history entry; set by message 0 and by the play button, then read by messages 80 and
	 * 81 for lastposition and titleid.
	 */
	private UserHistory userHistory;
	/**
	 * Reused for every resume: the play button writes the history fields into it, message 80 adds
	 * the paging keys, and the same object is passed to setCvt each time.
	 */
	private HashMap map=new HashMap();
	private PermissionHelper mHelper;
	/**
	 * Requested at startup through mHelper; requestPermissionsFail replaces it with only the
	 * permissions still denied.
	 */
	private String[] mPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All setup runs inside one try with an empty catch, so a failing step silently skips
		// every step after it; keep the order shown, because later steps read fields set by
		// earlier ones.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);//设置界面
			// Configures the global ImageLoader before any view below can ask it to load an image.
			initImageLoader(getApplicationContext());
			mHelper = new PermissionHelper(this, this);
			// Must exist before initData and before the receiver is built, since both use it.
			dbutil=new DbUtil(MainActivity.this);
			//=============框架============
			MyApplication.getInstance().frameUtil.setL1((FrameLayout)findViewById(R.id.container1));
			MyApplication.getInstance().frameUtil.setL2((FrameLayout)findViewById(R.id.container2));
			MyApplication.getInstance().frameUtil.setL3((FrameLayout)findViewById(R.id.container3));
			MyApplication.getInstance().frameUtil.setL4((FrameLayout)findViewById(R.id.container4));
			MyApplication.getInstance().frameUtil.setL5((FrameLayout)findViewById(R.id.container5));
			MyApplication.getInstance().frameUtil.setL6((FrameLayout)findViewById(R.id.container6));
			MyApplication.getInstance().frameUtil.setL7((FrameLayout)findViewById(R.id.container7));
			//=================配图===================
			MyApplication.getInstance().frameUtil.setContainerpic((FrameLayout) findViewById(R.id.containerpic));
			MyApplication.getInstance().frameUtil.setGifpic((ImageView) findViewById(R.id.gifpic));
			
			//======管理类=============
			MyApplication.getInstance().frameUtil.setList_show_album((ImageView)findViewById(R.id.list_show_album));
			// The fragment manager is stored next to the containers; OpenVoiceUtil.openMain reads
			// both back from frameUtil below.
			MyApplication.getInstance().frameUtil.setManager(getSupportFragmentManager());
			// Both services are started here, but only DownloadService is stopped in onDestroy;
			// MusicPlayerService is stopped only from the exit dialog.
			startService(new Intent(MainActivity.this,MusicPlayerService.class));
			startService(new Intent(MainActivity.this,DownloadService.class));
			//////////////////初始化数据/////////////////////////
			initPlayInfo();
			initPlayInfoListener();
			// Sets the user id from the local Mobile record before any later code reads it.
			initData();
			MyApplication.getInstance().setMplayerinfo(playInfo);
			broadcastIntent=new Intent();
			playerReciver=new PlayerReciver(playInfo, dbutil, this);
			IntentFilter intentFilter = new IntentFilter();
			// The receiver gets only this action; other player broadcasts sent from this activity
			// are not routed to it here.
			intentFilter.addAction("com.voice.action.UPDATE");
			registerReceiver(playerReciver, intentFilter);
			//===========打开收听发现界面===========
			OpenVoiceUtil.openMain(MyApplication.getInstance().frameUtil.getL1(), MyApplication.getInstance().frameUtil.getManager());
			// Both dialogs are built up front so that click handlers and the Back key can show
			// them later without building them again.
			initConfirmDialog();
			initCloseConfirmDialog();
			////////底部收听条/////////////////////
			LinearLayout bottomlinearLayout=(LinearLayout)findViewById(R.id.bottomlinearLayout);
			bottomlinearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Tapping the bottom bar opens the current item: state "0" goes to
					// LocalActivity, anything else to ViewActivity, and the whole current map is
					// passed as extra "map"; with no current map or an empty id nothing happens.
					if(MyApplication.getInstance().getCvt()!=null)
					{
						String id=WebTools.show(MyApplication.getInstance().getCvt().get("id"));
						if(!id.equals(""))
						{
							String state=WebTools.show(MyApplication.getInstance().getCvt().get("state"));
							if(state.equals("0"))//以下载的
							{
								Intent intent = new Intent(v.getContext(), LocalActivity.class);
								intent.putExtra("map", MyApplication.getInstance().getCvt());
								startActivity(intent);
							}
							else
							{
								Intent intent = new Intent(v.getContext(), ViewActivity.class);
								intent.putExtra("map", MyApplication.getInstance().getCvt());
								startActivity(intent);
							}
						}
					}
				}
			});
			// The handler must be assigned before the history thread starts, because that thread
			// posts to it.
			myHandler=new Handler(this);
			// Reads play history off the main thread; the list is stored in hislist and message 0
			// then updates the views on the main thread.
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						hislist=dbutil.getUserHistoryList();
						Message msg=new Message();
						msg.what=0;
						myHandler.sendMessage(msg);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}).start();
			// Fetches pay parameters in the background and reports back through myHandler.
			new PayThread(myHandler,"getwxappId").start();
			// Permissions are requested after the views, services and handler are in place; the
			// result comes back in onRequestPermissionsResult.
			mHelper.requestPermissions();
			MyCatchException.getInstance().init(getApplicationContext());
			// The mainstart broadcast is sent only when MyApplication already holds a current map.
			HashMap mcv=MyApplication.getInstance().getCvt();
			System.out.println(".....................................MainActivity oncreate");
			if(mcv!=null)
			{
				System.out.println(".................................com.voice.action.mainstart");
				sendBroadcast(new Intent("com.voice.action.mainstart"));
			}
		}
		catch(Exception ex){}
	}
	/**设置imgloader图片加载属性*/
	public static void initImageLoader(Context context) 
	{
		try
		{
			
			// Global image loader setup: thread priority NORM_PRIORITY - 2 = 3, one cached size
			// per image in memory, MD5 disk file names, LIFO so the newest request loads first.
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
			config.threadPriority(Thread.NORM_PRIORITY - 2);
			config.denyCacheImageMultipleSizesInMemory();//防止存在内存的同一图片设置多个分辨率
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());//将保存的时候的URI名称用MD5 加密
			// 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
			config.diskCacheSize(50 * 1024 * 1024); //最大缓存大小50M
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			config.writeDebugLogs(); // Remove for release app
			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config.build());
		}
		catch(Exception ex){}
	}
	// 初始化播放
	private void initPlayInfo() {
		// Binds the bottom bar views into a fresh PlayerInfo; every id used here must exist in
		// activity_main.
		playInfo=new PlayerInfo();
		playInfo.setBtprevious((ImageView) findViewById(R.id.btnPrevious_player));
		playInfo.setBtplay((ImageView) findViewById(R.id.btnPlay_player));
		playInfo.setBtnext((ImageView) findViewById(R.id.btnNext_player));
		playInfo.setPlaypic((CircleImageView) findViewById(R.id.list_show_album));
		playInfo.setTvsongname((TextView) findViewById(R.id.list_song_name));
		playInfo.setTvdurction((TextView) findViewById(R.id.list_song_durction));
		playInfo.setBottomView((RelativeLayout) findViewById(R.id.bottomView));
		playInfo.setLoadvoicell((LinearLayout) findViewById(R.id.loadvoicell));
	}
	private void initPlayInfoListener()
	{
		// All four views share this activity as listener, so onClick tells them apart by view id.
		playInfo.getBtprevious().setOnClickListener(this);
		playInfo.getBtplay().setOnClickListener(this);
		playInfo.getBtnext().setOnClickListener(this);
		playInfo.getPlaypic().setOnClickListener(this);
	}
	private void initData()
	{
		try
		{
			// If this read or getSbid throws, the empty catch leaves the user id unset in
			// MyApplication.
			Mobile mb=dbutil.getMobile();
			String sbid=mb.getSbid();
			// With no stored sbid, a new id is generated, saved through dbutil and used as the
			// user id; otherwise the stored one is used, so the id stays the same across launches.
			if(sbid.equals(""))
			{
				sbid=getMyUUID();
				Log.i(MyApplication.TAG, "sbid:"+sbid);
				dbutil.editSbid(sbid);
				MyApplication.getInstance().setUserId(sbid);
			}
			else
				MyApplication.getInstance().setUserId(sbid);
			String userid=mb.getUserid();
			// A stored login id is copied into user_2; an empty one leaves user_2 as it is, which
			// the click handlers treat as logged out.
			if(!userid.equals(""))
			{
				MyApplication.getInstance().getUser_2().setUserid(userid);
			}
		}
		catch(Exception ex)
		{}
	}
	private String getMyUUID()
	{
		try
		{
			// A random UUID string is 36 characters; removing its four hyphens leaves 32 hex
			// characters. On any exception "" is returned, which initData would then save.
			UUID uuid =UUID.randomUUID(); 
	        String str = uuid.toString(); 
	        String uuidStr=str.replace("-", "");
	    	return uuidStr;
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	@Override
	public void onClick(View v) 
	{
		// Dispatches on the id of the tapped player view; ids not listed here fall through doing
		// nothing.
		switch(v.getId())
		{
			case R.id.btnPrevious_player://上一条
				try
				{
					// The guard reads getCv, but the state and position below are read from
					// getCvt.
					if(MyApplication.getInstance().getCv()!=null)
					{
						String id=WebTools.show(MyApplication.getInstance().getCv().get("id"));
						if(!id.equals(""))
						{
							String state=WebTools.show(MyApplication.getInstance().getCvt().get("state"));
							// Downloaded items skip every check: the button shows pause and
							// isplaying is set to true before the PREVIOUS broadcast is handled.
							if(state.equals("0"))//以下载的
							{
								//================开始================
								playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
								playInfo.setIsplaying(true);
								broadcastIntent.setAction("com.voice.action.PREVIOUS");
								sendBroadcast(broadcastIntent);
								(playInfo.getPlaypic()).clearAnimation();//停止旋转
							}
							else
							{
								// The previous item is the one at position-1 in the current list;
								// for position 3 the code checks item 2, and at position 0 nothing
								// happens.
								int position=WebTools.paserInt(WebTools.show(MyApplication.getInstance().getCvt().get("position")));
								if(position==0)
								{
									
								}
								else
								{
									HashMap mcv=(HashMap)MyApplication.getInstance().getCvlist().get(position-1);
									// A missing "vid" key throws here; the catch below swallows
									// it, so the tap does nothing.
									String vid=(mcv.get("vid")).toString();
									// "vid" equal to "0" plays without checks; any other value
									// needs ishy() to return "1", else the login dialog (no user
									// id) or the VIP dialog (logged in) is shown.
									if(vid.equals("0"))
									{
										//================开始================
										playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
										playInfo.setIsplaying(true);
										broadcastIntent.setAction("com.voice.action.PREVIOUS");
										sendBroadcast(broadcastIntent);
										(playInfo.getPlaypic()).clearAnimation();//停止旋转
									}
									else
									{
										String isvip=ishy();
										if(isvip.equals("1"))//是vip
										{
											//================开始================
											playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
											playInfo.setIsplaying(true);
											broadcastIntent.setAction("com.voice.action.PREVIOUS");
											sendBroadcast(broadcastIntent);
											(playInfo.getPlaypic()).clearAnimation();//停止旋转
										}
										else
										{
											//是否登录
											if(MyApplication.getInstance().getUser_2().getUserid().equals(""))
											{
												Login log=new Login(MainActivity.this);
												log.getLoginDialog().show();
											}
											else
											{
												confirmDialog.show();
											}
										}
									}
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					
				}
				break;
			case R.id.btnPlay_player://播放
				try
				{
					// With a current item, the button toggles: when not playing it sends PLAY and
					// shows the pause icon, when playing it sends PAUSE and shows the play icon.
					if(MyApplication.getInstance().getCv()!=null
							&& !WebTools.show(MyApplication.getInstance().getCv().get("id")).equals(""))
					{
						if(!playInfo.isIsplaying())//未播放
						{
							//================播放================
							playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
							broadcastIntent.setAction("com.voice.action.PLAY");
							sendBroadcast(broadcastIntent);
							playInfo.setIsplaying(true);
						}
						else//播放中
						{
							//================暂停中================
							broadcastIntent.setAction("com.voice.action.PAUSE");
							sendBroadcast(broadcastIntent);
							playInfo.setIsplaying(false);
							playInfo.getBtplay().setImageResource(R.drawable.desktop_playbt);
						}
					}
					else
					{
						// With no current item, playback resumes from the newest history entry
						// only; an empty history does nothing.
						if(hislist.size()>0)
						{
							Page pagenew=new Page();
							userHistory=hislist.get(0);
							pagenew.setTypeId(userHistory.getTypeid());
							pagenew.setTitle(userHistory.getTitleid());
							// Page fields come from the history entry; the order column is passed
							// as "80" unchanged.
							pagenew.setOrdercolumn("80");
							//==============零时数据============开始
							map.put("id", userHistory.getTypeid());
							map.put("name", userHistory.getName());
							map.put("zz", userHistory.getZz());
							map.put("by", userHistory.getBy());
							map.put("js", userHistory.getJs());
							map.put("updatetime", userHistory.getUpadtetime());
							map.put("viewtime", userHistory.getViewtime());
							map.put("zt", userHistory.getZt());
							map.put("picurl", userHistory.getPicurl());
							map.put("state", userHistory.getState());
							//=====================
							String state=userHistory.getState();
							// Downloaded books ("0") are read from the local database on a worker
							// thread and posted as what 81 with the list in obj; other books are
							// fetched by ListThread, which reports through myHandler.
							if(state.equals("0"))
							{
								new Thread(new Runnable(){
									@Override
									public void run() 
									{
										try
										{
											Voicetype v=new Voicetype();
											v.setId(userHistory.getTypeid());
											List<Voice> voicelist=dbutil.getAreadyDown(v);
        									Message msg=new Message();
        									msg.obj=voicelist;
        									msg.what=81;
        									myHandler.sendMessage(msg);
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
										}
									}
								}).start();
							}
							else
							{
								//--单本顺序
								new ListThread(myHandler, "voicehislist", pagenew).start();
							}
						}
					}
				}
				catch(Exception ex)
				{
					
				}
				break;
			case R.id.btnNext_player://下一条
				try
				{
					if(MyApplication.getInstance().getCv()!=null)
					{
						String id=WebTools.show(MyApplication.getInstance().getCv().get("id"));
						if(!id.equals(""))
						{
							// Next mirrors previous: downloaded items send NEXT directly,
							// otherwise the item at position+1 is checked.
							String state=WebTools.show(MyApplication.getInstance().getCvt().get("state"));
							if(state.equals("0"))//以下载的
							{
								//================开始================
								
								playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
								playInfo.setIsplaying(true);
								broadcastIntent.setAction("com.voice.action.NEXT");
								sendBroadcast(broadcastIntent);
								(playInfo.getPlaypic()).clearAnimation();//停止旋转
							}
							else
							{
								int position=WebTools.paserInt(WebTools.show(MyApplication.getInstance().getCvt().get("position")));
								List ls0=MyApplication.getInstance().getCvlist();
								int sz=ls0.size();
								// At the last index nothing happens; with 10 items that is
								// position 9. With an empty list sz-1 is -1, get(position+1)
								// throws, and the catch swallows it.
								if(position==sz-1)
								{
									
								}
								else
								{
									HashMap mcv=(HashMap)MyApplication.getInstance().getCvlist().get(position+1);
									String vid=(mcv.get("vid")).toString();
									if(vid.equals("0"))
									{
										//================开始================
										
										playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
										playInfo.setIsplaying(true);
										broadcastIntent.setAction("com.voice.action.NEXT");
										sendBroadcast(broadcastIntent);
										(playInfo.getPlaypic()).clearAnimation();//停止旋转
									}
									else
									{
										String isvip=ishy();
										if(isvip.equals("1"))//是vip
										{
											//================开始================
											playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
											playInfo.setIsplaying(true);
											broadcastIntent.setAction("com.voice.action.NEXT");
											sendBroadcast(broadcastIntent);
											(playInfo.getPlaypic()).clearAnimation();//停止旋转
										}
										else
										{
											//是否登录
											if(MyApplication.getInstance().getUser_2().getUserid().equals(""))
											{
												Login log=new Login(MainActivity.this);
												log.getLoginDialog().show();
											}
											else
											{
												confirmDialog.show();
											}
											
										}
									}
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					
				}
				break;
			//======list_show_album封面=================
			case R.id.list_show_album:
				try
				{
					if(MyApplication.getInstance().getCvt()!=null)
					{
						// Same as tapping the bottom bar: state "0" opens LocalActivity, anything
						// else ViewActivity, each with the current map.
						String id=WebTools.show(MyApplication.getInstance().getCvt().get("id"));
						if(!id.equals(""))
						{
							String state=WebTools.show(MyApplication.getInstance().getCvt().get("state"));
							if(state.equals("0"))//以下载的
							{
								Intent intent = new Intent(v.getContext(), LocalActivity.class);
								intent.putExtra("map", MyApplication.getInstance().getCvt());
								startActivity(intent);
							}
							else
							{
								Intent intent = new Intent(v.getContext(), ViewActivity.class);
								intent.putExtra("map", MyApplication.getInstance().getCvt());
								startActivity(intent);
							}
						}
					}
				}
				catch(Exception ex){}
				break;
		}	
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The what values are checked in separate ifs, and any exception in a branch is swallowed,
		// which drops the rest of that message.
		try
    	{
	        if(msg.what==0)//上次听过的
	        {
				// Shows the newest history entry in the bottom bar: title in the duration view,
				// name in the song name view, and its cover picture.
				if(hislist.size()>0)
				{
					userHistory=hislist.get(0);
					(playInfo.getTvdurction()).setText(userHistory.getTitle());
					(playInfo.getTvsongname()).setText(userHistory.getName());
					loadImage(playInfo.getPlaypic(), userHistory.getPicurl(), this);
				}
	        }
	        if(msg.what==4)//获得微信预付id参数
	        {
	        	String datasj=msg.getData().getString("json");
				datasj=WebTools.show(datasj);
	        	if(!datasj.equals(""))
	        	{
	        		// Only a "200" status copies the three values into the static KeyLibs fields;
	        		// any other reply leaves the earlier values in place.
	        		String status=WebTools.show(JsonUtil.getJsonValue(datasj, "status"));
	        		if(status.equals("200"))
	        		{
	        			KeyLibs.weixin_appId=WebTools.show(JsonUtil.getJsonValue(datasj, "weixin_appId"));
	        			KeyLibs.weixin_mchId=WebTools.show(JsonUtil.getJsonValue(datasj, "weixin_mchId"));
	        			KeyLibs.weixin_privateKey=WebTools.show(JsonUtil.getJsonValue(datasj, "weixin_privateKey"));
	        		}
	        	}
	        }
	        if(msg.what==80)//顺序收听
	        {
	        	String datasj=msg.getData().getString("json");
				datasj=WebTools.show(datasj);
	        	if(!datasj.equals(""))
	        	{
	        		// Each item is marked with "isdown" from the local database before the list
	        		// becomes current.
	        		List<HashMap> voicelist=JsonUtil.getJsonListByKey(datasj, "voicelist");
					for(int i=0;i<voicelist.size();i++)
					{
						String id=WebTools.show(voicelist.get(i).get("id"));
						voicelist.get(i).put("isdown", dbutil.isDown(id));
					}
					int pagenum=WebTools.paserInt(JsonUtil.getJsonValue(datasj, "pagenum"));
					int position=WebTools.paserInt(JsonUtil.getJsonValue(datasj, "position"));
					//===============分页
					map.put("prepage", pagenum-1);
					map.put("nextpage", pagenum+1);
					map.put("pagenum", pagenum);
					map.put("totalpage", JsonUtil.getJsonValue(datasj, "totalpage"));
					map.put("pagesize", JsonUtil.getJsonValue(datasj, "pageSize"));
					//============列表
					map.put("position", position);
					MyApplication.getInstance().setCvt(map);
					//===========集合==============
					MyApplication.getInstance().getCvlist().clear();
					for(int i=0;i<voicelist.size();i++)
					{
						MyApplication.getInstance().getCvlist().add(voicelist.get(i));
					}
					//=========发广播
					Intent changeintent = new Intent("com.voice.action.LISTCHANGED");
					changeintent.putExtra("change", 1);
					sendBroadcast(changeintent);
					Intent jumpintent = new Intent("com.voice.action.JUMP_TIME");
					jumpintent.putExtra("position", position);
					jumpintent.putExtra("lastposition", userHistory.getLastposition());
					sendBroadcast(jumpintent);
				}
	    	}
	        if(msg.what==81)//顺序收听--单本顺序
	        {
	        	// A null or empty list changes nothing; otherwise the map filled by the play
	        	// button becomes current.
	        	List<Voice> voicelist=(List<Voice>)msg.obj;
	        	if(voicelist!=null)
	        	{
	        		if(voicelist.size()>0)
	        		{
	        			MyApplication.getInstance().setCvt(map);
						//=========集合
						MyApplication.getInstance().getCvlist().clear();
						// position ends at the last index whose id matches the history titleid, or
						// 0 if none does; ids [a, b, c] with titleid b give 1.
						int position=0;
						for(int i=0;i<voicelist.size();i++)
						{
							HashMap v=new HashMap<>();
							v.put("id", voicelist.get(i).getId());
							v.put("downurl", voicelist.get(i).getDownurl());
							v.put("title", voicelist.get(i).getTitle());
							MyApplication.getInstance().getCvlist().add(v);
							if(userHistory.getTitleid().equals(voicelist.get(i).getId()))
							{
								position=i;
							}
						}
						//=========发广播
						Intent changeintent = new Intent("com.voice.action.LISTCHANGED");
						changeintent.putExtra("change", 1);
						sendBroadcast(changeintent);
						Intent jumpintent = new Intent("com.voice.action.JUMP_TIME");
						jumpintent.putExtra("position", position);
						jumpintent.putExtra("lastposition", userHistory.getLastposition());
						sendBroadcast(jumpintent);
	        		}
	        	}
	        }
    	}
    	catch(Exception ex)
    	{
    		
    	}
		// Returning false tells Handler that this callback did not fully handle the message, so
		// Handler.handleMessage also runs.
		return false;
	}
	// 加载图片
	private void loadImage(ImageView playpic, String picurl, Context context) {
		// An empty url shows icon100 directly. Otherwise a non-null bitmap returned by loadBitmap
		// is shown at once, a null one is replaced by icon100, and both are drawn through
		// createCircleImage with 50.
		System.out.println(">>>>>>>>>>>>>>>>loadImage");
		try {
			if (WebTools.show(picurl).equals("")) {
				playpic.setImageResource(R.drawable.icon100);
			} else {
				final int roundPx = 50;// 圆角
				AsyncBitmapLoader asyncImageLoader = new AsyncBitmapLoader();
				Bitmap bitmap = asyncImageLoader.loadBitmap(playpic, picurl,
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								// When AsyncBitmapLoader calls back, the bitmap it passes replaces
								// the image already on the view.
								imageView.setImageBitmap(BitmapUtils.createCircleImage(bitmap, roundPx));
							}
						});
				if (bitmap == null) {
					Bitmap bt = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.icon100);
					playpic.setImageBitmap(BitmapUtils.createCircleImage(bt,
							roundPx));
				} else {
					playpic.setImageBitmap(BitmapUtils.createCircleImage(
							bitmap, roundPx));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		try
		{
			super.onResume();
			// isrunner is true only between onResume and onStop; the receiver shares this playInfo
			// and can read the flag.
			playInfo.setIsrunner(true);
		}
		catch(Exception ex){}
	}
	
	@Override
	protected void onStop() {
		try
		{
			playInfo.setIsrunner(false);
			super.onStop();
		}
		catch(Exception ex)
		{}

	}
	
	
	@Override
	protected void onDestroy() {
		try
		{
			super.onDestroy();
			// If onCreate failed before registering the receiver, this call throws and the catch
			// skips the rest of the cleanup.
			unregisterReceiver(playerReciver);
			//播放中退出时记忆
			if(MyApplication.mediaPlayer!=null)
			{
				// History is saved only while the shared media player is actually playing.
				if(MyApplication.mediaPlayer.isPlaying())
				{
					try
					{
						dbutil.addUserHistory();
					}
					catch(Exception ex){}
				}
			}
			//=======关闭下载程序========
			if(MyApplication.isdown)//在下载中
			{
				// A download in progress is told to stop before DownloadService is stopped;
				// MusicPlayerService is not stopped here.
				sendBroadcast(new Intent("com.voice.action.DOWNLOAD_STOP"));
			}
			//=======销毁下载程序============
			stopService(new Intent(MainActivity.this,DownloadService.class));
			sendBroadcast(new Intent("com.voice.action.maindestroy"));
		}
		catch(Exception ex)
		{
			
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		try
		{
	    	//监听到返回按钮点击事件
	    	if(keyCode==KeyEvent.KEYCODE_BACK)
	    	{
				// The "l1" check comes first because later branches set the layout back to "l1"; a
				// single Back press therefore hides one container and never also opens the exit
				// dialog.
				if(MyApplication.getInstance().getCurrentLayout().equals("l1"))
				{
					finishactivity();
				}
				if(MyApplication.getInstance().getCurrentLayout().equals("l2"))
				{
					MyApplication.getInstance().frameUtil.getL2().setVisibility(View.GONE);//L隐藏
					MyApplication.getInstance().setCurrentLayout("l1");
				}
				if(MyApplication.getInstance().getCurrentLayout().equals("l3"))
				{
					MyApplication.getInstance().frameUtil.getL3().setVisibility(View.GONE);//L隐藏
					MyApplication.getInstance().setCurrentLayout("l1");
				}
				if(MyApplication.getInstance().getCurrentLayout().equals("l4"))
				{
					MyApplication.getInstance().frameUtil.getL4().setVisibility(View.GONE);//L隐藏
					MyApplication.getInstance().setCurrentLayout("l1");
				}
				if(MyApplication.getInstance().getCurrentLayout().equals("l5"))
				{
					MyApplication.getInstance().frameUtil.getL5().setVisibility(View.GONE);//L隐藏
					MyApplication.getInstance().setCurrentLayout("l1");
				}
				if(MyApplication.getInstance().getCurrentLayout().equals("l6"))
				{
					MyApplication.getInstance().frameUtil.getL6().setVisibility(View.GONE);//L隐藏
					MyApplication.getInstance().setCurrentLayout("l1");
				}
	    	}
		}
		catch(Exception ex){}
		// false is returned whatever the key, and super.onKeyDown is never called.
		return false;
    }
    
    public void finishactivity()
    {
    	// Needs initCloseConfirmDialog to have run in onCreate, since confirmCloseDialog is null
    	// before that.
    	confirmCloseDialog.show();
    }
    private void initCloseConfirmDialog()
    {
    	View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirmsmall, null);
		confirmCloseDialog = new AlertDialog.Builder(MainActivity.this).create();
		confirmCloseDialog.setView(dialogView, 0, 0, 0, 0);
		((TextView) dialogView.findViewById(R.id.confirmtitle)).setText("退出提示");
		((TextView) dialogView.findViewById(R.id.confirmcontent)).setText(
				"确定要退出当前应用吗？");
		((TextView) dialogView.findViewById(R.id.positive_btn)).setText("确定退出");
		LinearLayout positivebitton=((LinearLayout) dialogView
				.findViewById(R.id.positive_btn_layout));
		positivebitton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Exit saves history if playing, finishes, stops both services, then kills its
					// own process; System.exit(10) runs only if killProcess has not already ended
					// the process.
					if(MyApplication.mediaPlayer!=null)
					{
						if(MyApplication.mediaPlayer.isPlaying())
						{
							try
							{
								dbutil.addUserHistory();
							}
							catch(Exception ex){}
						}
					}
					MainActivity.this.finish();
					stopService(new Intent(MainActivity.this,MusicPlayerService.class));
					stopService(new Intent(MainActivity.this,DownloadService.class));
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
				catch(Exception ex){}
			}
		});
		((TextView) dialogView.findViewById(R.id.negtive_btn)).setText("隐藏后台");
		LinearLayout negtivebitton=((LinearLayout) dialogView
				.findViewById(R.id.negtive_btn_layout));
		negtivebitton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Hiding opens the home screen instead of finishing, so this activity and the
					// playback service stay alive in the background.
					Intent i= new Intent(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_HOME);
					MainActivity.this.startActivity(i);
					confirmCloseDialog.dismiss();
				}
				catch(Exception ex){}
			}
		});
    }
    public String ishy()
    {
    	// Returns "1" only when user_2's state is "1"; any other state, or an exception such as a
    	// null user, gives "0".
    	String result="0";
    	try
    	{
    		String state=MyApplication.getInstance().getUser_2().getState();
			if(state.equals("1"))//1是vip 0不是vip
			{
				result="1";
			}
			else
			{
				
			}
    	}
    	catch(Exception ex){result="0";}
    	return result;
    }
    private void initConfirmDialog()
	{
		// The positive slot is labelled as cancel and just dismisses; the negative slot dismisses,
		// then shows the login dialog or, when logged in, opens VoicePayActivity.
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		confirmDialog = new AlertDialog.Builder(MainActivity.this).create();
		confirmDialog.setView(dialogView, 0, 0, 0, 0);
		((TextView) dialogView.findViewById(R.id.confirmtitle)).setText("收听提示");
		((TextView) dialogView.findViewById(R.id.confirmcontent)).setText(
				"开通vip会员后可收听本集小说，您可点击会员充值成为vip会员");
		((TextView) dialogView.findViewById(R.id.positive_btn)).setText("取消");
		LinearLayout positivebitton=((LinearLayout) dialogView
				.findViewById(R.id.positive_btn_layout));
		positivebitton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					confirmDialog.dismiss();
				}
				catch(Exception ex){}
			}
		});
		((TextView) dialogView.findViewById(R.id.negtive_btn)).setText("会员充值");
		LinearLayout negtivebitton=((LinearLayout) dialogView
				.findViewById(R.id.negtive_btn_layout));
		negtivebitton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					confirmDialog.dismiss();
					//是否登录
					if(MyApplication.getInstance().getUser_2().getUserid().equals(""))
					{
						Login log=new Login(MainActivity.this);
						log.getLoginDialog().show();
					}
					else
					{
						//进入vip页面
						Intent intent = new Intent(v.getContext(), VoicePayActivity.class);
						startActivity(intent);
					}
				}
				catch(Exception ex){}
			}
		});
		
	}

	/*****************
	 * 请求权限
	 *******************/
	@Override
	public String[] getPermissions() {
		// Returns the current array, which requestPermissionsFail may have narrowed to the denied
		// permissions.
		return mPermissions;
	}
	@Override
	public void requestPermissionsSuccess() {
		System.out.println(">>>>>>>>>>>>>requestPermissionsSuccess>>>>>>>>>>>>>>");
	}
	@Override
	public void requestPermissionsFail() {
		try
		{
			// Only the permissions still denied are kept and named in the dialog text, with a
			// prompt to change them in the app permission settings.
			mPermissions= PermissionUtil.getDeniedPermissions(this, mPermissions);
			String permissionText= PermissionUtil.permissionText(mPermissions);
			String text=permissionText+"请在应用权限管理进行设置！";
			PermissionUtil.PermissionDialog(this, text);
		}
		catch(Exception ex){}
	}
	@Override
	public int getPermissionsRequestCode() {
		// Request code 0 identifies this activity's permission request to mHelper.
		return 0;//请求权限ID
	}
	/**
	 * 权限申请返回结果
	 * @param requestCode 申请码
	 * @param permissions 申请的权限
	 * @param grantResults 结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] 
			permissions, int[] grantResults) {
		try
		{
			System.out.println(">>>>>>>>>>>>>onRequestPermissionsResult>>>>>>>>>>>>>>");
			// The helper handles the result first; only results it does not claim are passed on to
			// the superclass.
			if (mHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
				//权限请求结果，并已经处理了该回调
				System.out.println(">>>>>>>>>>>>>requestPermissionsResult>>>>>>>>>>>>>>");
				return;
			}
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
		}
		catch(Exception ex){}
	}
}
