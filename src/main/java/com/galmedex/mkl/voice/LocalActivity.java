/*
 * Shows the downloaded episodes of one book, passed in the intent extra "map", together with seek
 * bar, play, previous, next and play-mode controls. At start it either restores the list and
 * position from the app-wide current book (MyApplication cvt, cv, cvlist) when that is the same
 * book, or loads the episodes from DbUtil on a background thread. Controls only send broadcasts
 * such as PLAY, PAUSE, NEXT, PREVIOUS, SEEK and JUMP. Results come back to handleMessage as
 * messages: what 0 for the loaded list, what 20 for progress ticks from PlayingThread, and what 4
 * after a deletion chosen in the confirm dialog.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.adapter.LocalListAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.LocalPlayerListReciver;
import com.galmedex.mkl.voice.music.PlayerInfo;
import com.galmedex.mkl.voice.music.PlayingThread;
import com.galmedex.mkl.voice.music.StrTime;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.FileUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本地播放主界面
 */
public class LocalActivity extends Activity  implements Handler.Callback,
		View.OnClickListener {
	private ListView listview;

	private LocalListAdapter localListAdapter;

	private DbUtil dbutil;
	private PlayerInfo playInfo;
	public Intent broadcastIntent;
	private Handler myHandler;
	
	private LocalPlayerListReciver localPlayerListReciver;
	/**
	 * Map of the book being shown. goplay stores this same map as the app-wide cvt, which the
	 * restore check in onCreate compares against.
	 */
	private HashMap voiceMap;
	private LinearLayout layout;
	private TextView title_text; 
	private AlertDialog confirmDialog;
	
	private HashMap voicedetailMap ; 
	
	/**
	 * Episode picked for deletion, set from outside through setDelVoice and read when the dialog's
	 * positive button is pressed.
	 */
	private Voice delVoice = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_locallisten);
			voiceMap = (HashMap)this.getIntent().getExtras().get("map");
			
			// cvt becomes this map in goplay, and the restore branch below accepts cvt only while
			// its "state" is "0".
			voiceMap.put("state","0"); 
			title_text = (TextView) this.findViewById(R.id.title_text);
			title_text.setText(WebTools.show(voiceMap.get("name"))) ;
			layout = (LinearLayout) this.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalActivity.this.finish();
				}
			});
			ImageView btclose = (ImageView)this.findViewById(R.id.btn_clock);
			btclose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(v.getContext(),TimeCloseActivity.class);// 新建一个显示意图
					LocalActivity.this.startActivity(intent);// 显示Activity
				}
			});
			dbutil=new DbUtil(this);
			myHandler = new Handler(this);
			initPlayerInfo();
			initPlayerViewListener();
			this.localPlayerListReciver = new LocalPlayerListReciver(this);
			
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("com.voice.action.UPDATE");
			intentfilter.addAction("com.voice.locallistchange");
			this.registerReceiver(this.localPlayerListReciver, intentfilter);
			listview=(ListView)this.findViewById(R.id.voiceList);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position <= localListAdapter.getCount()) {
						goplay(position);
					}
				}
			});
			localListAdapter = new LocalListAdapter(this,this,WebTools.show(this.voiceMap.get("name")));
			HashMap cvt = MyApplication.getInstance().getCvt();
			HashMap cv = MyApplication.getInstance().getCv(); 
			// Restore only when the app-wide current book has this book's id and state "0". The
			// list is rebuilt from cvlist so row indices match the player's list, and the selected
			// row comes from cvt "position". For example, "3" selects row 3.
			if(cvt!=null && WebTools.show(this.voiceMap.get("id")).equals(WebTools.show(cvt.get("id"))) 
					&& WebTools.show(MyApplication.getInstance().getCvt().get("state")).equals("0")){
				List<Voice> list = new ArrayList<Voice>();
				for (int i=0;i<MyApplication.getInstance().getCvlist().size();i++){
					Voice voice = new Voice(); 
					voice.setId(WebTools.show(MyApplication.getInstance().getCvlist().get(i).get("id")));
					voice.setTitle(WebTools.show(MyApplication.getInstance().getCvlist().get(i).get("title")));
					voice.setName(WebTools.show(voiceMap.get("name")));
					voice.setDownurl(WebTools.show(MyApplication.getInstance().getCvlist().get(i).get("downurl")));
					list.add(voice);
				}
				localListAdapter.setListItems(list);
				listview.setAdapter(localListAdapter);
				// position and totalms are kept as strings in the maps, so they are parsed back to
				// ints here.
				playInfo.setPosition(WebTools.paserInt(WebTools.show(cvt.get("position"))));  
				playInfo.setTotalms(WebTools.paserInt(WebTools.show(cv.get("totalms")))); 
				playInfo.getTvdurction().setText(StrTime.getTime(String.valueOf(playInfo.getTotalms()))); 
				localListAdapter.setSelectedPosition(playInfo.getPosition()); 
				if(MyApplication.mediaPlayer.isPlaying()){
					playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
					playInfo.setIsplaying(true); 
				}else{
					playInfo.setIsplaying(false); 
					playInfo.getBtplay().setImageResource(R.drawable.desktop_playbt);
				}
			}else{
				// Any other book is loaded asynchronously, and the adapter is attached later in
				// handleMessage.
				loadFragmentData(); 
			}
			// Built once here. Callers show it through getConfirmDialog after setting delVoice.
			this.initConfirmDialog();
		} catch (Exception e) {
			
		}
	}
	/**
	 * Gathers the player views into playInfo, shows the current play mode, and starts
	 * PlayingThread with a Handler on this activity so its ticks reach handleMessage.
	 */
	public void initPlayerInfo() {
		try {
			broadcastIntent=new Intent();	
			playInfo = new PlayerInfo(); 
			playInfo.setSeekBar((SeekBar) findViewById(R.id.my_seekbar));
			playInfo.setTvcurrent((TextView) findViewById(R.id.tv_current_time));
			playInfo.setTvdurction((TextView) findViewById(R.id.tv_durrction));
			playInfo.setBtprevious((ImageView) findViewById(R.id.btn_previous));
			playInfo.setBtplay((ImageView) findViewById(R.id.btn_play));
			playInfo.setBtnext((ImageView) findViewById(R.id.btn_next));
			playInfo.setBtplaymode((ImageView) findViewById(R.id.btnplay_mode));
			if(MyApplication.getInstance().getPlaymode()==1){
				playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmodeonly);
			}else{
				// Any mode other than 1 is forced to 0, so only the two modes 0 and 1 exist.
				MyApplication.getInstance().setPlaymode(0); 
				playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmode);
			}
			// The runner flag is set before the thread starts and cleared in onDestroy. The
			// thread's Handler is bound to this activity, so its messages arrive in handleMessage.
			playInfo.setIsrunner(true);
			PlayingThread playingthread = new PlayingThread(new Handler(this),this.playInfo);  
			playingthread.start();
		} catch (Exception e) {
		}
	}
	private void initPlayerViewListener() {
		playInfo.getSeekBar().setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						try {
							// Seeks only on user drags that move at least 5 from the last recorded
							// progress, and only with an episode selected. For example, if the
							// last value was 40, then 42 is ignored and 45 is sent. The value is
							// the same percent scale that handleMessage sets.
							if (fromUser == true && Math.abs(progress - playInfo.getProgress())>=5 &&  localListAdapter.getSelectedPosition()!=-1) {
								playInfo.setProgress(progress);
								broadcastIntent =new Intent("com.voice.action.SEEK"); 
								broadcastIntent.putExtra("seekcurr", playInfo.getProgress());
								sendBroadcast(broadcastIntent);
								seekBar.setProgress(playInfo.getProgress());
							}
						} catch (Exception e) {
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		playInfo.getBtplay().setOnClickListener(this);
		playInfo.getBtprevious().setOnClickListener(this);
		playInfo.getBtnext().setOnClickListener(this);
		playInfo.getBtplaymode().setOnClickListener(this); 
	}
	/**
	 * The database query runs off the UI thread. Its result goes to myHandler as what 0, so the
	 * adapter is only touched on the main thread.
	 */
	public void loadFragmentData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Voicetype voicetype = new Voicetype(); 
					voicetype.setId(WebTools.show(voiceMap.get("id"))); 
					List<Voice> delist = dbutil.getAreadyDown(voicetype);
					Message msg = new Message();
					msg.obj = delist;
					msg.what = 0;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.btnplay_mode:
					// The mode steps from 0 to 1 (single episode). From 1 it becomes 2, which
					// falls into the else branch and is reset to 0 (auto next).
					MyApplication.getInstance().setPlaymode(MyApplication.getInstance().getPlaymode()+1); 
					if(MyApplication.getInstance().getPlaymode() ==1){
						playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmodeonly);
						Toast.makeText(this, "已设置为单集播放模式", Toast.LENGTH_LONG).show();
					}else{
						MyApplication.getInstance().setPlaymode(0); 
						playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmode);
						Toast.makeText(this, "已设置为自动播放下一集模式", Toast.LENGTH_LONG).show();
					}
					// broadcastIntent is a shared field, so extras put on it earlier, such as
					// seekcurr from the seek listener, stay on the same object.
					broadcastIntent.setAction("com.voice.action.PALY_MODE");
					broadcastIntent.putExtra("play_mode",MyApplication.getInstance().getPlaymode());
					sendBroadcast(broadcastIntent); 
					break;
				case R.id.btn_previous:
					// Previous needs a selected row above 0. Next, below, needs a row before the
					// last one. For example, with 5 items and row 4 selected, next does nothing.
					if(this.localListAdapter.getSelectedPosition()!=-1 && this.localListAdapter.getSelectedPosition()>0){
						playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
						playInfo.setIsplaying(true); 
						broadcastIntent.setAction("com.voice.action.PREVIOUS");
						sendBroadcast(broadcastIntent);
					}
					break;
				case R.id.btn_play: 
					// With no row selected there is nothing to play or pause.
					if(localListAdapter.getSelectedPosition()==-1) {
						break;
					}
					// Toggles on playInfo's own isplaying flag rather than on the media player's
					// state.
					if (!playInfo.isIsplaying()) { 
						playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
						broadcastIntent.setAction("com.voice.action.PLAY");
						playInfo.setIsplaying(true);
					} else {
						broadcastIntent.setAction("com.voice.action.PAUSE");
						playInfo.setIsplaying(false);
						playInfo.getBtplay().setImageResource(R.drawable.desktop_playbt);
					}
					sendBroadcast(broadcastIntent);
					break;
				case R.id.btn_next:
					if(localListAdapter.getSelectedPosition()!=-1 && localListAdapter.getSelectedPosition()<localListAdapter.getCount()-1){
						playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
						playInfo.setIsplaying(true);
						broadcastIntent.setAction("com.voice.action.NEXT");
						sendBroadcast(broadcastIntent);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Records listening history if something is playing, then makes this book the app-wide current
	 * one. If no row is selected, this book's list is not yet the playlist. In that case the
	 * adapter items are copied into cvlist and LISTCHANGED (change 1) is broadcast before JUMP, so
	 * the jump index refers to the new list.
	 */
	public void goplay(int pos) {
		try {
			if(MyApplication.mediaPlayer!=null && MyApplication.mediaPlayer.isPlaying()){
				try {
					dbutil.addUserHistory();
				} catch (Exception e) {
					
				}
			}
			MyApplication.getInstance().setCvt(this.voiceMap);
			if (localListAdapter.getSelectedPosition()==-1) {
				MyApplication.getInstance().getCvlist().clear();
				for (int i=0;i<localListAdapter.getListItems().size();i++){
					HashMap detailmap = new HashMap(); 
					detailmap.put("id", localListAdapter.getListItems().get(i).getId());
					detailmap.put("downurl", localListAdapter.getListItems().get(i).getDownurl());
					detailmap.put("title", localListAdapter.getListItems().get(i).getTitle());
					MyApplication.getInstance().getCvlist().add(detailmap);
				}
				Intent intent = new Intent("com.voice.action.LISTCHANGED");
				intent.putExtra("change",1);
				sendBroadcast(intent);
			}
			Intent intent = new Intent("com.voice.action.JUMP");
			intent.putExtra("position", pos);
			sendBroadcast(intent);
			playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
			playInfo.setIsplaying(true);
		} catch (Exception e) {
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		try {
			// A null or empty result leaves the adapter unattached.
			if (msg.what == 0) {
				List<Voice> dvlist = (List<Voice>) msg.obj;
				if (dvlist != null && dvlist.size() > 0) {
					localListAdapter.setListItems(dvlist);
					listview.setAdapter(localListAdapter);
				}
			}
			if (msg.what == 20) {
				try {
					if (playInfo.isIsplaying()) { 
						// The percent comes from elapsed and total ms. For example, 30000 of
						// 120000 gives 25. A totalms of 0 throws ArithmeticException, and the
						// catch below skips that tick.
						int percent = playInfo.getCurms() * 100 / playInfo.getTotalms();
						playInfo.getSeekBar().setProgress(percent);
						playInfo.getTvcurrent().setText(StrTime.gettim(playInfo.getCurms()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (msg.what == 4) {
				// Sent by the delete thread after the row and files are gone. The item is removed
				// by equality with the voice it carries, as delVoice may have moved on since.
				int d = localListAdapter.getListItems().indexOf(msg.obj);
				localListAdapter.getListItems().remove(msg.obj) ; 
				// 本书在播放时，播放列表也删去这一集
				int sel = localListAdapter.getSelectedPosition();
				// A selected row means this list mirrors cvlist index for index, so d also indexes
				// cvlist. For example, deleting row 1 while row 3 is selected moves the selection
				// to 2 and cvt position to 2. If d equals sel, the index is kept and now names the
				// following item. If d is greater than sel, nothing shifts.
				if (d != -1 && sel != -1) {
					MyApplication.getInstance().getCvlist().remove(d);
					if (d < sel) {
						localListAdapter.setSelectedPosition(--sel);
						MyApplication.getInstance().getCvt().put("position", sel);
					}
					Intent intent = new Intent("com.voice.action.LISTCHANGED");
					intent.putExtra("current", sel);
					sendBroadcast(intent);
				}
				localListAdapter.notifyDataSetChanged(); 
			}
		} catch (Exception e) {
		}
		return false;
	}
	public LocalListAdapter getLocalListAdapter() {
		return localListAdapter;
	}
	public PlayerInfo getPlayInfo() {
		return playInfo;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		playInfo.setIsrunner(false);
		// Matches the registration done in onCreate.
		this.unregisterReceiver(this.localPlayerListReciver);  
	}
	private void initConfirmDialog() {
		View confirmdialog = getLayoutInflater().inflate(R.layout.dialog_confirmsmall, null);
		confirmDialog = new AlertDialog.Builder(this).create();
		confirmDialog.setView(confirmdialog, 0, 0, 0, 0);
		TextView confirmtitle = (TextView) confirmdialog.findViewById(R.id.confirmtitle);
		confirmtitle.setText("删除");
		TextView confirmcontent = (TextView) confirmdialog.findViewById(R.id.confirmcontent);
		confirmcontent.setText("删除本集下载小说？");
		LinearLayout positivebtn = (LinearLayout) confirmdialog.findViewById(R.id.positive_btn_layout);
		positivebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A final copy is taken so the worker thread uses the voice chosen at click
					// time.
					final Voice delv = delVoice;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								dbutil.delvoice(delv);
								// Files sit under external storage at TAG/data/<name>/<title>. For
								// example, name "A" and title "B" give <external>/TAG/data/A/B.
								String path = MyApplication.TAG+File.separator+ "data"
										+File.separator+delv.getName()+File.separator+delv.getTitle();
								File d = new File(Environment.getExternalStorageDirectory(),path); 
								FileUtil.deleteFile(d);
								// Posted only after both the database row and the files are
								// deleted. If either step throws, no message is sent and the list
								// stays as it was.
								Message msg = new Message(); 
								msg.what = 4; 
								msg.obj = delv;
								myHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
					confirmDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		LinearLayout nevitalbtn = (LinearLayout) confirmdialog.findViewById(R.id.negtive_btn_layout);
		nevitalbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					confirmDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
	}
	public AlertDialog getConfirmDialog() {
		return confirmDialog;
	}
	public void setConfirmDialog(AlertDialog confirmDialog) {
		this.confirmDialog = confirmDialog;
	}
	public Voice getDelVoice() {
		return delVoice;
	}
	public void setDelVoice(Voice delVoice) {
		this.delVoice = delVoice;
	}
	public HashMap getVoiceMap() {
		return voiceMap;
	}
}
