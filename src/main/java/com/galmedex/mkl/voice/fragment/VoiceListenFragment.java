/*
 * A fragment that shows the chapter list of one audio title and a playback bar, and drives
 * playback by sending broadcast intents. The caller must set voiceMap (and voicedetailMap for a
 * single download) before the view is built. On creation it either rebuilds the list from the
 * shared playing state in MyApplication (getCvt and getCvlist) or starts a ListThread fetch.
 * Results come back to handleMessage through myHandler. Paging keeps a window of loaded pages
 * between prepage and nextpage. Whenever the list or selection changes while a chapter is
 * selected, the list and paging are copied back into MyApplication and a LISTCHANGED broadcast is
 * sent.
 */
package com.galmedex.mkl.voice.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.TimeCloseActivity;
import com.galmedex.mkl.voice.VoicePayActivity;
import com.galmedex.mkl.voice.adapter.ListenViewAdapter;
import com.galmedex.mkl.voice.adapter.ListenViewJsListAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.common.Login;
import com.galmedex.mkl.voice.music.PlayerInfo;
import com.galmedex.mkl.voice.music.PlayingThread;
import com.galmedex.mkl.voice.music.StrTime;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.view.AutoListView;
import com.galmedex.mkl.voice.vo.Page;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own Handler callback, pull-to-refresh and load-more listener, and click
 * listener for the four player buttons.
 */
public class VoiceListenFragment extends Fragment implements Handler.Callback, AutoListView.OnRefreshListener, AutoListView.OnLoadListener,View.OnClickListener {
	private View view;
	private HashMap voiceMap;
	private HashMap voicedetailMap;
	private PlayerInfo playInfo;
	private AutoListView listview;
	private ListenViewJsListAdapter listenViewJsListAdapter;
	private GridView viewjslistview;
	private TextView voicejstxt;
	private ListenViewAdapter listAdapter;
	public Intent broadcastIntent;
	private Handler myHandler;
	/**
	 * Page number just below the first loaded page; 0 means nothing is left above.
	 */
	private int prepage=0; 
	/**
	 * Page number just after the last loaded page; onLoad requests it only while it is not above
	 * the total page count.
	 */
	private int nextpage=0;
	/**
	 * Page number of the current list, mirrored from page after a full load or a restore and
	 * exposed through getCpage.
	 */
	private int cpage=1;
	private Page page;
	private LinearLayout jslls;
	/**
	 * Whether the page grid is expanded; showjs and hidejs keep it in step with the grid height.
	 */
	private boolean jsshow=false;
	private ImageView btn_clock;
	private DbUtil dbutil;
	private RelativeLayout loadRl;
	private ProgressBar loadpb;
	private TextView loadtxt;
	private AlertDialog confirmDialog;
	private AlertDialog downAllDialog;
	private AlertDialog downConfirmDialog;
	private int pagecount=2;
	/**
	 * Builds the view, wires all listeners, and then restores or fetches the list. initPlayerInfo
	 * must run before the restore branch, because that branch writes into playInfo.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		 // Any exception in setup is printed and the partly built view is still returned. Fields
		 // set after the failing step stay null.
		 try{
			   view=inflater.inflate(R.layout.fragment_listen, container,false);
			   loadRl=(RelativeLayout) view.findViewById(R.id.loadRl);
			   loadpb=(ProgressBar) view.findViewById(R.id.loadpb);
			   loadtxt=(TextView) view.findViewById(R.id.loadtxt);
				 dbutil=new DbUtil(getActivity());
				 // voiceMap must already be set through setVoiceMap, or this put throws and the
				 // rest of the setup is skipped.
				 voiceMap.put("state", "1");
				 btn_clock=(ImageView) view.findViewById(R.id.btn_clock);
				 btn_clock.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) { 
						Intent intent=new Intent(v.getContext(),TimeCloseActivity.class);
						startActivity(intent);
					}});
				listview=(AutoListView) view.findViewById(R.id.voiceList);
				listview.setOnRefreshListener(this);
				listview.setOnLoadListener(this);
				listAdapter=new ListenViewAdapter(getActivity(),voiceMap,this,dbutil); 
				// Gates playback per item. Items whose "vid" is "0" play for anyone. Other items
				// play only when ishy() is "1". Otherwise the login dialog opens when there is no
				// user id, or the membership dialog opens when there is one.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) { 
						 try{
						 // The list position is one above the adapter index, so each lookup uses
						 // position-1. For example, a click at position 3 plays adapter item 2.
						 if(position<=listAdapter.getCount()){
						 List listitem=listAdapter.getListItems();
						 if(!((HashMap)listitem.get(position-1)).get("vid").equals("0")){
							 if(ishy().equals("1")){
								 goplay(position-1) ; 
							 }else{
								 if(MyApplication.getInstance().getUser_2().getUserid().equals("")){
								     Login lg=new Login(getActivity());
								     lg.getLoginDialog().show();
							 }else{
								 confirmDialog.show();
							 }
							 }
						 }else{
							 goplay(position-1) ; 
						 }
						
						 }
						 }catch(Exception ex){
							 
							 
						 }
					}
				});
				// The label shows voiceMap "js" wrapped in fixed text.
				voicejstxt=(TextView) view.findViewById(R.id.voicejstxt);
				voicejstxt.setText("共"+WebTools.show(voiceMap.get("js"))+"集");
				viewjslistview=(GridView) view.findViewById(R.id.viewjslistview);
				listenViewJsListAdapter=new ListenViewJsListAdapter(getActivity(),this);
				jslls=(LinearLayout) view.findViewById(R.id.jslls);
				RelativeLayout showjsrl=(RelativeLayout) view.findViewById(R.id.showjsrl);
				showjsrl.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						try{
							if(jsshow){
								hidejs();
							}else{
								showjs();
							}
						}catch(Exception ex){}
						
						
					}});
				RelativeLayout downallrl=(RelativeLayout) view.findViewById(R.id.downallrl);
				 
				// Members get a confirmation for a batch download. Others get the login or
				// membership dialog, as with a single item.
				downallrl.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						try{
							if(ishy().equals("1")){
								plxztip();
							}else{
								 if(MyApplication.getInstance().getUser_2().getUserid().equals("")){
									   Login lg=new Login(getActivity());
								        lg.getLoginDialog().show();
								}else{
									downAllDialog.show();
								}
							}
						}catch(Exception ex){}
					}
					
				});
				// The handler is created on the UI thread, so messages posted from ListThread and
				// the download thread are handled there.
				myHandler=new Handler(this);
				
				// The first request is for page 1 of this title's id, with order column "0".
				page=new Page();
				page.setTypeId(WebTools.show(voiceMap.get("id")));
			    page.setPageNum(1);
		        page.setOrdercolumn("0");
		        
		        initPlayerInfo();
		        initPlayerViewListener();
		    HashMap cvt=  MyApplication.getInstance().getCvt();
		    HashMap cv= MyApplication.getInstance().getCv();
		    // Restore only when the shared playing title has this title's id and its state is not
		    // "0". Otherwise the list is fetched from the network.
		    if(cvt!=null&&WebTools.show(voiceMap.get("id")).equals(WebTools.show(cvt.get("id")))&&!WebTools.show( MyApplication.getInstance().getCvt().get("state")).equals("0")){
				// The shared list is copied item by item, so later adapter edits do not change the
				// list object itself.
				List listItems=new ArrayList();
				for(int i=0;i<MyApplication.getInstance().getCvlist().size();i++){ 
							listItems.add( MyApplication.getInstance().getCvlist().get(i));
		          }
		        listAdapter.setListItems(listItems);
		        listview.setAdapter(listAdapter);
		    
		        
		        // The paging window is taken from the values goplay or handleMessage stored
		        // earlier. The list view's record marker is set to the first loaded page,
		        // prepage+1.
		        prepage=WebTools.paserInt(WebTools.show(cvt.get("prepage")));
				nextpage=WebTools.paserInt(WebTools.show(cvt.get("nextpage")));
		        page.setTotalpage(WebTools.paserInt(WebTools.show(cvt.get("totalpage"))));
			    page.setPageNum(WebTools.paserInt(WebTools.show(cvt.get("pagenum"))));
			    page.setPageSize(WebTools.paserInt(WebTools.show(cvt.get("pagesize"))));
			    listview.setResultSize(nextpage-1, page.getTotalpage());
			    listview.setIsRecord(prepage +1);
		        
		        
		        // The position comes from the shared state and the duration from the shared
		        // current chapter. The selection is restored so the playing row stays highlighted.
		        playInfo.setPosition(WebTools.paserInt(WebTools.show(cvt.get("position"))));
 		        playInfo.setTotalms(WebTools.paserInt(WebTools.show(cv.get("totalms"))));
		        playInfo.getTvdurction().setText(StrTime.getTime(String.valueOf(playInfo.getTotalms())));
		        listAdapter.setSelectedPosition(playInfo.getPosition());
		        // The play button image follows the real state of the shared MediaPlayer, not the
		        // saved flag.
		        if (MyApplication.mediaPlayer.isPlaying()) {
					playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
					playInfo.setIsplaying(true);
				} else {
					playInfo.setIsplaying(false);
					playInfo.getBtplay().setImageResource(  R.drawable.desktop_playbt);
				}
		   List<HashMap> jsitems= new ArrayList<HashMap>();
		   // One grid entry per page, numbered from 1. For example, totalpage 3 gives entries with
		   // js 1, 2 and 3.
		   for(int i=1;i<=page.getTotalpage();i++){
			   HashMap json=new HashMap(); 
			   json.put("js", i);  
 			   jsitems.add(json);
		   } 
		    cpage=page.getPageNum();
		    listenViewJsListAdapter.setListItems(jsitems);
			viewjslistview.setAdapter(listenViewJsListAdapter);
 
			// The loading overlay is hidden here only on the restore path. On the fetch path,
			// handleMessage hides it.
			loadRl.setVisibility(View.GONE); 
		    }else{
			   ListThread listthread=new ListThread(myHandler,"voicelist",page);
			   listthread.start();
			   }
			// The three dialogs are built last and only used later from click handlers.
			initConfirmDialog();
			initDownAllDialog();
			initDownConfirmDialog();	

	    	  if (MyApplication.getInstance().getUser_2().getState()
                      .equals("1")) { 
	    		
              }	
	    	
		 }catch(Exception ex){
			 System.out.println(">>>>>>>>>>>>>"+ex.getMessage());
		 }
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The ticker started in onCreateView ends with its view; a new view starts its own.
		try{
			playInfo.setIsrunner(false);
		}catch(Exception ex){}
	}
	
	/**
	 * Returns "1" when the current user's state is "1". Returns "0" otherwise, including when
	 * reading the user throws.
	 */
	public String ishy(){
		try{
			 if (MyApplication.getInstance().getUser_2().getState()
                  .equals("1")) { return "1";}else{return "0";}
		}catch(Exception ex){
			return "0";
		}
	}
	
	//播放控制条
			public void initPlayerInfo() {
				// A fresh broadcastIntent and PlayerInfo are made for each new view, so the
				// buttons are bound to the current layout.
				try{
					broadcastIntent = new Intent();
					playInfo = new PlayerInfo();
					playInfo.setSeekBar((SeekBar)view.findViewById(R.id.my_seekbar) );
					playInfo.setTvcurrent((TextView)view.findViewById(R.id.tv_current_time));
					playInfo.setTvdurction((TextView)view.findViewById(R.id.tv_durrction));
					
					playInfo.setBtprevious((ImageView)view.findViewById(R.id.btn_previous));
					playInfo.setBtplay((ImageView)view.findViewById(R.id.btn_play));
					playInfo.setBtnext((ImageView)view.findViewById(R.id.btn_next));
					playInfo.setBtplaymode((ImageView)view.findViewById(R.id.btnplay_mode));

					
					// Play mode 1 keeps its image. Any other stored value is normalized to 0.
					if(MyApplication.getInstance().getPlaymode()==1){
						playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmodeonly);
					}else{
						MyApplication.getInstance().setPlaymode(0);
						playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmode);
					}
					
				 
					// The flag is set before the thread starts. PlayingThread gets playInfo and a
					// handler on this fragment, and onDestroyView clears the same flag.
					playInfo.setIsrunner(true);
					PlayingThread  playthread=new PlayingThread(new Handler(this),playInfo);
					playthread.start();
				  }catch(Exception ex){}
			}
			
			/**
			 * Binds the seek bar and the four player buttons. playInfo must already hold the
			 * views, so this runs after initPlayerInfo.
			 */
			private void initPlayerViewListener() {
				playInfo.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						try{
							// Only user drags of at least 5 units seek, and only when a chapter is
							// selected. For example, a move from 40 to 43 is ignored, and a move
							// from 40 to 46 sends SEEK with seekcurr 46.
							if (fromUser&&Math.abs(progress - playInfo.getProgress()) >=5&&( listAdapter.getSelectedPosition() != -1)) 
							{
								playInfo.setProgress(progress);
								broadcastIntent = new Intent ("com.voice.action.SEEK");
								broadcastIntent.putExtra("seekcurr", playInfo.getProgress());
								getActivity().sendBroadcast(broadcastIntent);
								seekBar.setProgress(playInfo.getProgress());
		 					}
						}catch(Exception ex){}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}});
				playInfo.getBtplay().setOnClickListener(this); 
				playInfo.getBtprevious().setOnClickListener(this); 
				playInfo.getBtnext().setOnClickListener(this); 
				playInfo.getBtplaymode().setOnClickListener(this); 
			}


			//播放动作
			@Override
			public void onClick(View v) {
				// Each case changes the local button image and flag first, then broadcasts the
				// action.
				switch (v.getId()) {
					
					case R.id.btn_play:
						try{
						// Play and pause do nothing until a chapter is selected, which is shown by
						// a selected position other than -1.
						if (listAdapter.getSelectedPosition() != -1) {
				 			if (playInfo.isIsplaying()== false) {
								playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
								broadcastIntent.setAction("com.voice.action.PLAY");
								playInfo.setIsplaying(true);
							} else {
								broadcastIntent.setAction("com.voice.action.PAUSE");
								playInfo.setIsplaying(false);
								playInfo.getBtplay().setImageResource(  R.drawable.desktop_playbt);
							}
							getActivity().sendBroadcast(broadcastIntent);
						}
						}catch(Exception ex){}
						break;
					case R.id.btn_previous: 
						try{	
						// Previous needs a row above the selection. Next needs a row below it, up
						// to getCount()-1.
						if (listAdapter.getSelectedPosition() != -1&&listAdapter.getSelectedPosition()>0) {
                            HashMap  nvoice=(HashMap)listAdapter.getListItems().get(listAdapter.getSelectedPosition()-1);
                            // The neighbour row gets the same "vid" and membership gate as an item
                            // click. Only the action name differs.
                            if (nvoice.get("vid").equals("0")) {
							playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
							playInfo.setIsplaying(true);
							
							broadcastIntent.setAction("com.voice.action.PREVIOUS");
								getActivity().sendBroadcast(broadcastIntent);
                            }else{
					     		 if(this.ishy().equals("1")){
								playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
								playInfo.setIsplaying(true);
								
								broadcastIntent.setAction("com.voice.action.PREVIOUS");
									getActivity().sendBroadcast(broadcastIntent);
 								 }else{
									 if(MyApplication.getInstance().getUser_2().getUserid().equals("")){
										 Login lg=new Login(getActivity());
									        lg.getLoginDialog().show();
								 }else{
									 confirmDialog.show();
								 }
								 }
					     	}
						}
						
						}catch(Exception ex){}
						break;
					case R.id.btn_next:  
						try{	
						if (listAdapter.getSelectedPosition() != -1&&listAdapter.getSelectedPosition()<listAdapter.getCount()-1) {
							 HashMap  nvoice=(HashMap)listAdapter.getListItems().get(listAdapter.getSelectedPosition()+1);
   		                    
					     	if (nvoice.get("vid").equals("0")) {
					     		playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
								playInfo.setIsplaying(true);
								
								broadcastIntent.setAction("com.voice.action.NEXT");
									getActivity().sendBroadcast(broadcastIntent);
					     	}else{
					     		 if(this.ishy().equals("1")){
					     			playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
									playInfo.setIsplaying(true);
									
									broadcastIntent.setAction("com.voice.action.NEXT");
										getActivity().sendBroadcast(broadcastIntent);
								 }else{
									 if(MyApplication.getInstance().getUser_2().getUserid().equals("")){
										   Login lg=new Login(getActivity());
									        lg.getLoginDialog().show();
								 }else{
									 confirmDialog.show();
								 }
								 }
					     	}
						}
						 }catch(Exception ex){}
						break;
					case R.id.btnplay_mode:  
						try{
						// Play mode cycles by increment: 0 becomes 1, and 1 becomes 2, which is
						// reset to 0. The final value is broadcast as play_mode.
						MyApplication.getInstance().setPlaymode(MyApplication.getInstance().getPlaymode()+1);
						if(MyApplication.getInstance().getPlaymode()==1){
							playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmodeonly);//单集播放
							Toast.makeText(getActivity(), "已设置为单集播放模式", Toast.LENGTH_LONG).show();
						}else{
							MyApplication.getInstance().setPlaymode(0);
							playInfo.getBtplaymode().setImageResource(R.drawable.desktop_playmode);//自动播放下一集
							Toast.makeText(getActivity(), "已设置为自动播放下一集模式", Toast.LENGTH_LONG).show();
						}
						
						broadcastIntent.setAction("com.voice.action.PALY_MODE");
						broadcastIntent.putExtra("play_mode",MyApplication.getInstance().getPlaymode());
						getActivity().sendBroadcast(broadcastIntent);
						}catch(Exception ex){}
						break;
					
				}
			}
			
			/**
			 * Starts playback of adapter index position. It first saves the paging window into
			 * voiceMap and publishes voiceMap as the shared playing title.
			 */
			public void goplay(int position){
				try{
					// pagenum is stored as prepage+1, the first page in the list. For example,
					// prepage 1 and nextpage 4 mean pages 2 and 3 are loaded.
					voiceMap.put("prepage", prepage);
	    			voiceMap.put("nextpage", nextpage);
	    			voiceMap.put("pagenum", prepage+1);
	    			voiceMap.put("totalpage", page.getTotalpage());
	    			voiceMap.put("pagesize", page.getPageSize());
	    			// If something is already playing, a history entry is recorded before the
	    			// switch. A failure there does not stop the jump.
	    			if(MyApplication.mediaPlayer!=null){
	    				if(MyApplication.mediaPlayer.isPlaying()){
	    					try{
	    						dbutil.addUserHistory();
	    					}catch(Exception ex){}
	    				}
					}	
	    			MyApplication.getInstance().setCvt(voiceMap);
	    			// When nothing in this list was selected, the shared list is replaced with
	    			// this list, and LISTCHANGED with change 1 is sent before JUMP.
	    			if(listAdapter.getSelectedPosition()==-1){ 
 	    				MyApplication.getInstance().getCvlist().clear();
 	    				for(int i=0;i<listAdapter.getListItems().size();i++){ 
 	    						MyApplication.getInstance().getCvlist().add(listAdapter.getListItems().get(i));
 	    				}  
 	 					Intent  pintent = new Intent ("com.voice.action.LISTCHANGED");
 	 					pintent.putExtra("change", 1);
  	 					getActivity().sendBroadcast(pintent);
	    			}    
		 			  
		 			Intent it = new Intent ("com.voice.action.JUMP");
  					it.putExtra("position", position);
 					getActivity().sendBroadcast(it);
 					
					playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
					playInfo.setIsplaying(true);
				}catch(Exception ex){}
			}
			
			/**
			 * Jumps to a chapter with a resume point: position and last_position go out together
			 * in one JUMP_TIME broadcast.
			 */
			public void goplay(int position,int last_position){
				try{ 
 	 			Intent it = new Intent ("com.voice.action.JUMP_TIME");
 					it.putExtra("position", position);
 					it.putExtra("lastposition", last_position);
 					getActivity().sendBroadcast(it);
 					playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);	
 					playInfo.setIsplaying(true);
				}catch(Exception ex){}
			}
	/**
	 * Handles the results of every background task by message code. The codes are checked one
	 * after another with separate ifs, and any exception is swallowed. It returns false, so the
	 * Handler's own handleMessage also runs.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try{
			// Code 0 is the initial load. It replaces the list, sets the paging window around the
			// requested page, and rebuilds the page grid. An empty reply shows an error text and
			// hides the spinner.
			if(msg.what == 0)
	    	{
				String json=WebTools.show( msg.getData().getString("json"));
				if(!json.equals("")){
				List<HashMap> jsonlist=JsonUtil.getJsonListByKey(json, "voicelist");
				for(int i=0;i<jsonlist.size();i++){
					   
					    HashMap jsonitem=jsonlist.get(i);
					    String vid= WebTools.show(jsonitem.get("id"));
						// Each item gets an "isdown" flag from the local database. The batch
						// download later reads this flag.
						jsonitem.put("isdown",dbutil.isDown(vid));
				 }
	 			listAdapter.setListItems(jsonlist);
	 			listview.setAdapter(listAdapter); 
	   			page.setTotalpage(WebTools.paserInt(JsonUtil.getJsonValue(json, "totalpage")));
	   			page.setPageSize(WebTools.paserInt(JsonUtil.getJsonValue(json, "pagesize")));
				listview.setResultSize(page.getPageNum(), page.getTotalpage());
	   		    listview.setIsRecord(page.getPageNum());
	   		     // For example, a load of page 3 gives prepage 2, nextpage 4 and cpage 3.
	   		     prepage=page.getPageNum()-1;
	   			 nextpage=page.getPageNum()+1;
	   			 cpage=page.getPageNum();
	   		     List<HashMap> jsitems= new ArrayList<HashMap>();
	   		   for(int i=1;i<=page.getTotalpage();i++){
	   			   HashMap json1=new HashMap();
	   			   json1.put("js", i);  
	  			   jsitems.add(json1); 
	   		   } 
	   		 
	 			listenViewJsListAdapter.setListItems(jsitems);
	 			viewjslistview.setAdapter(listenViewJsListAdapter);
	   			loadRl.setVisibility(View.GONE); 
	   			 
				}else{
					loadtxt.setText("获取服务器数据出现错误！");
	     			loadpb.setVisibility(View.GONE);
				}
	
	    	}
	    	// Code 1 appends the next page.
	    	if(msg.what == 1)
	    	{
	    		System.out.println(" load data ");
	    		String json=WebTools.show( msg.getData().getString("json"));
	    		if(!json.equals("")){
	    		List<HashMap> jsonlist=JsonUtil.getJsonListByKey(json, "voicelist");
	    	 
 	    		for(int i=0;i<jsonlist.size();i++){
					    HashMap jsonitem=jsonlist.get(i);
					    String vid= WebTools.show(jsonitem.get("id"));
						jsonitem.put("isdown",dbutil.isDown(vid));
				 }
	    		
	 			// The result size uses nextpage before the increment, which is the page just
	 			// appended.
	 			listview.setResultSize(nextpage, page.getTotalpage());
	 			listview.onLoadComplete();
	 			listAdapter.addListItems(jsonlist);
 	 			listAdapter.notifyDataSetChanged();
	 			nextpage++;
	 			// If a chapter is selected, the shared list, position and paging are republished
	 			// so the player sees the longer list.
	 			if(listAdapter.getSelectedPosition()!=-1){
	 				MyApplication.getInstance().getCvlist().clear();
	 				for(int i=0;i<listAdapter.getListItems().size();i++){ 
	 						MyApplication.getInstance().getCvlist().add(listAdapter.getListItems().get(i));
	 				}  
	 	  			Intent  intent = new Intent ("com.voice.action.LISTCHANGED");
	 	  			intent.putExtra("change", 0);
	 	  			intent.putExtra("current", listAdapter.getSelectedPosition());
	 	  			getActivity().sendBroadcast(intent);
	 				MyApplication.getInstance().getCvt().put("position", listAdapter.getSelectedPosition());
	 				voiceMap.put("prepage", prepage);
	    			voiceMap.put("nextpage", nextpage);
	    			voiceMap.put("pagenum", prepage+1);
	    			voiceMap.put("totalpage", page.getTotalpage());
	    			voiceMap.put("pagesize", page.getPageSize());
	    			MyApplication.getInstance().setCvt(voiceMap);
	 			}
	 			
	    		}
	    	}
			// Code 2 prepends the previous page, and the selected index is shifted by the number
			// of new rows.
			if(msg.what == 2)
	    	{
	    		String json=WebTools.show( msg.getData().getString("json"));
	    		if(!json.equals("")){
	    		List<HashMap> jsonlist=JsonUtil.getJsonListByKey(json, "voicelist");
   	    		for(int i=0;i<jsonlist.size();i++){
					    HashMap jsonitem=jsonlist.get(i);
					    String vid= WebTools.show(jsonitem.get("id"));
						jsonitem.put("isdown",dbutil.isDown(vid));
				 } 
	    		
	    		int size=jsonlist.size();
	 			// The old rows are added after the new ones. For example, 20 fetched rows and a
	 			// selection at 5 make the new selection 25.
	 			jsonlist.addAll(listAdapter.getListItems());
	 			listview.onRefreshComplete();
	 			listview.setIsRecord(prepage);
	 			listAdapter.setListItems(jsonlist);
  	 			listAdapter.notifyDataSetChanged();
	 			// prepage is decremented after setIsRecord has used the old value, so the window
	 			// now starts one page lower.
	 			prepage--;
	 			
	 			if(listAdapter.getSelectedPosition()!=-1){
	 				listAdapter.setSelectedPosition(listAdapter.getSelectedPosition()+size);
	 				MyApplication.getInstance().getCvlist().clear();
	 				for(int i=0;i<listAdapter.getListItems().size();i++){ 
	 						MyApplication.getInstance().getCvlist().add(listAdapter.getListItems().get(i));
	 				}
	 	  			Intent  intent = new Intent ("com.voice.action.LISTCHANGED");
	 	  			intent.putExtra("change", 0);
					intent.putExtra("current", listAdapter.getSelectedPosition());
					getActivity().sendBroadcast(intent); 
	 				
	 				MyApplication.getInstance().getCvt().put("position", listAdapter.getSelectedPosition());
	 				voiceMap.put("prepage", prepage);
	    			voiceMap.put("nextpage", nextpage);
	    			voiceMap.put("pagenum", prepage+1);
	    			voiceMap.put("totalpage", page.getTotalpage());
	    			voiceMap.put("pagesize", page.getPageSize());
	    			MyApplication.getInstance().setCvt(voiceMap);

	 			}
	    		}
	    	}
			// Code 3 replaces the list with a fresh page for the current page number, clears the
			// selection, and scrolls to the top. It rebinds neither adapter and does not change
			// cpage.
			if(msg.what == 3)
	    	{
				String json=WebTools.show( msg.getData().getString("json"));
				if(!json.equals("")){
				List<HashMap> jsonlist=JsonUtil.getJsonListByKey(json, "voicelist");
				for(int i=0;i<jsonlist.size();i++){
					 
					    HashMap jsonitem=jsonlist.get(i);
					    String vid= WebTools.show(jsonitem.get("id"));
						jsonitem.put("isdown",dbutil.isDown(vid));
				 }
	 			listAdapter.setListItems(jsonlist);
	  			page.setTotalpage(WebTools.paserInt(JsonUtil.getJsonValue(json, "totalpage")));
	   			listview.setResultSize(page.getPageNum(), page.getTotalpage());
	   		    listview.setIsRecord(page.getPageNum());
	   		     prepage=page.getPageNum()-1;
	   			 nextpage=page.getPageNum()+1;
   			
	   			listAdapter.setSelectedPosition(-1);
	   			listAdapter.notifyDataSetChanged();
	   			listview.setSelection(0);
	   			listenViewJsListAdapter.notifyDataSetChanged(); 
	   			loadRl.setVisibility(View.GONE); 
		    
		    
}else{
	loadtxt.setText("获取服务器数据出现错误！");
	loadpb.setVisibility(View.GONE);
}
	
	    	}
	    	
			// Code 10 follows a single-chapter download request. Code 11 follows the batch request
			// and also redraws rows, because their "isdown" flags changed.
			if(msg.what == 10)
	    	{
				Intent  intent = new Intent ("com.voice.action.DOWNLOADFILE_CHANGE"); 
					getActivity().sendBroadcast(intent); 
	    	}
			if(msg.what == 11)
	    	{
				Intent  intent = new Intent ("com.voice.action.DOWNLOADFILE_CHANGE"); 
					getActivity() .sendBroadcast(intent); 
					listAdapter.notifyDataSetChanged();
	    	}
	    	
	    	// Code 20 updates the seek bar and elapsed time while playing.
	    	if(msg.what==20){
	    		try{
	    			if(playInfo.isIsplaying()){
	    				// Progress is a percentage in integer math. For example, curms 30000 and
	    				// totalms 120000 give 25. A totalms of 0 throws, and the inner catch
	    				// prints it.
	    				int locationtime = (playInfo.getCurms()*100) / playInfo.getTotalms();
	    				playInfo.getSeekBar().setProgress(locationtime);
	    				playInfo.getTvcurrent().setText(StrTime.gettim(playInfo.getCurms())); 
	    				
	    			}
 					} catch (Exception e) {e.printStackTrace(); }
	    	}
		}catch(Exception ex){}
		
		return false;
	}
	/**
	 * Pull-to-refresh requests page prepage with order column "2", and only when a page exists
	 * above (prepage is at least 1).
	 */
	@Override
	public void onRefresh() { 
		try{
			 page.setOrdercolumn("2");
			 if(prepage>=1){
		         page.setPageNum(prepage);
		         loadData(); 
			     }
		   }catch(Exception ex){}
	}

	/**
	 * Load-more requests page nextpage with order column "1" while it is within the total page
	 * count.
	 */
	@Override
	public void onLoad() { 
		try{
			 page.setOrdercolumn("1");
			 if(nextpage<=page.getTotalpage()){
		         page.setPageNum(nextpage);
		         loadData(); 
			 }
		   }catch(Exception ex){}
	}
	/**
	 * Fetches the page page currently points to. The reply comes back to handleMessage through
	 * myHandler.
	 */
	public void loadData(){
		try{
		ListThread listthread=new ListThread(myHandler,"voicelist",page);
		listthread.start();
		}catch(Exception ex){}
	}
	//后台加载完成返回前页面
	public void lastvoiceloadfinish(){
		try{
			HashMap cvt= MyApplication.getInstance().getCvt();
		    if(cvt!=null&&WebTools.show(voiceMap.get("id")).equals(WebTools.show(cvt.get("id")))&&!WebTools.show( MyApplication.getInstance().getCvt().get("state")).equals("0")){
				List listItems=new ArrayList();
				for(int i=0;i<MyApplication.getInstance().getCvlist().size();i++){ 
							listItems.add( MyApplication.getInstance().getCvlist().get(i));
		          }
		         
		        // The shared nextpage is one above the page just loaded in the background.
		        listview.setResultSize(WebTools.paserInt(WebTools.show(cvt.get("nextpage")))-1, WebTools.paserInt(WebTools.show(cvt.get("totalpage"))));
		        listview.onLoadComplete(); //滚动完成改为初始状态
	            // The adapter's own list is cleared and refilled, so the adapter keeps the same
	            // list object.
	            listAdapter.getListItems().clear();
	            listAdapter.addListItems(listItems);
		        listAdapter.setSelectedPosition(playInfo.getPosition());
		        listAdapter.notifyDataSetChanged();
		    
		        
		        page.setTotalpage(WebTools.paserInt(WebTools.show(cvt.get("totalpage"))));
			    page.setPageNum(WebTools.paserInt(WebTools.show(cvt.get("pagenum"))));
			    page.setPageSize(WebTools.paserInt(WebTools.show(cvt.get("pagesize")))); 
		        prepage=WebTools.paserInt(WebTools.show(cvt.get("prepage")));
				nextpage=WebTools.paserInt(WebTools.show(cvt.get("nextpage")));
				cpage=page.getPageNum();
				
			    
			    
		    }
		}catch(Exception ex){}
	}
	 
	
	public HashMap getVoiceMap() {
		return voiceMap;
	}
	public void setVoiceMap(HashMap voiceMap) {
		this.voiceMap = voiceMap;
	}


 


	public HashMap getVoicedetailMap() {
		return voicedetailMap;
	}


	public void setVoicedetailMap(HashMap voicedetailMap) {
		this.voicedetailMap = voicedetailMap;
	}


	public ListenViewAdapter getListAdapter() {
		return listAdapter;
	}


	public PlayerInfo getPlayInfo() {
		return playInfo;
	}


	public Page getPage() {
		return page;
	}


	public void setPage(Page page) {
		this.page = page;
	}


	public int getCpage() {
		return cpage;
	}


	public void setCpage(int cpage) {
		this.cpage = cpage;
	}
	
	
	/**
	 * Expands the page grid to 200dp, converted to pixels for this screen.
	 */
	public void showjs(){
		try{
			int pixw=DipPixUtil.dip2px(getActivity(), 200.0F);
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewjslistview.getLayoutParams();
			params2.height = pixw;
			viewjslistview.setLayoutParams(params2);
			jsshow=true;
		}catch(Exception ex){
			
			
		}
	}
	
	/**
	 * Collapses the grid by setting its height to 0, leaving it in the layout.
	 */
	public void hidejs(){
		try{
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewjslistview.getLayoutParams();
			params2.height = 0;
			viewjslistview.setLayoutParams(params2);
			jsshow=false;
		}catch(Exception ex){}
	}
	
	/**
	 * The membership prompt for a chapter. The left button only closes it. The right button opens
	 * login when there is no user id, or opens VoicePayActivity when there is one.
	 */
	private void initConfirmDialog(){
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		confirmDialog=new AlertDialog.Builder(getActivity()).create();
		confirmDialog.setView(v, 0, 0, 0, 0);
		
		TextView confirmtitle=(TextView) v.findViewById(R.id.confirmtitle);
		confirmtitle.setText("收听提示");
		TextView confirmcontent=(TextView) v.findViewById(R.id.confirmcontent);
		confirmcontent.setText("开通vip会员后可收听、下载本集小说");
		TextView positive_btn=(TextView) v.findViewById(R.id.positive_btn);
		positive_btn.setText("取消");
		LinearLayout positive_btn_layout=(LinearLayout) v.findViewById(R.id.positive_btn_layout);
		positive_btn_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		 		try{
	  				confirmDialog.dismiss();
	 		    }catch(Exception ex){}
			}
		});
		
        TextView negtive_btn=(TextView) v.findViewById(R.id.negtive_btn);
        negtive_btn.setText("会员充值");
		LinearLayout negtive_btn_layout=(LinearLayout) v.findViewById(R.id.negtive_btn_layout);
		negtive_btn_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { 
				try{
					confirmDialog.dismiss();
				 	 if(MyApplication.getInstance().getUser_2().getUserid().equals("")){
						   Login lg=new Login(getActivity());
					        lg.getLoginDialog().show();
					}else{
						Intent intent=new Intent(v.getContext(),VoicePayActivity.class);
						getActivity().startActivity(intent);
					}
				}catch(Exception ex){}
			}
		});
		
   }
	  
	/**
	 * Same two-button layout as the chapter prompt, but with the batch download text. Both buttons
	 * close the dialog first.
	 */
	private void initDownAllDialog(){
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		downAllDialog=new AlertDialog.Builder(getActivity()).create();
		downAllDialog.setView(v, 0, 0, 0, 0);
		
		TextView confirmtitle=(TextView) v.findViewById(R.id.confirmtitle);
		confirmtitle.setText("收听提示");
		TextView confirmcontent=(TextView) v.findViewById(R.id.confirmcontent);
		confirmcontent.setText("开通vip会员后可批量下载小说");
		TextView positive_btn=(TextView) v.findViewById(R.id.positive_btn);
		positive_btn.setText("取消");
		LinearLayout positive_btn_layout=(LinearLayout) v.findViewById(R.id.positive_btn_layout);
		positive_btn_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		 		try{
	  				downAllDialog.dismiss();
	 		    }catch(Exception ex){}
			}
		});
		
        TextView negtive_btn=(TextView) v.findViewById(R.id.negtive_btn);
        negtive_btn.setText("会员充值");
		LinearLayout negtive_btn_layout=(LinearLayout) v.findViewById(R.id.negtive_btn_layout);
		negtive_btn_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					downAllDialog.dismiss();
					if(MyApplication.getInstance().getUser_2().getUserid().equals("")){
						   Login lg=new Login(getActivity());
					        lg.getLoginDialog().show();
					}else{
						Intent intent=new Intent(v.getContext(),VoicePayActivity.class);
						getActivity().startActivity(intent);
					}
				}catch(Exception ex){}
	 		}
		});
		
  }
	
	
	
	/**
	 * Batch download confirmation. The positive button saves the title, queues every row not yet
	 * downloaded, and posts code 11.
	 */
	private void initDownConfirmDialog(){
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirmsmall, null);
		downConfirmDialog=new AlertDialog.Builder(getActivity()).create();
		downConfirmDialog.setView(v, 0, 0, 0, 0);
		
		TextView confirmtitle=(TextView) v.findViewById(R.id.confirmtitle);
		confirmtitle.setText("批量下载");
		TextView confirmcontent=(TextView) v.findViewById(R.id.confirmcontent);
		confirmcontent.setText("批量下载列表所有小说？");
		 
		LinearLayout positive_btn_layout=(LinearLayout) v.findViewById(R.id.positive_btn_layout);
		positive_btn_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		 		try{
		 		   Voicetype voicetype= new Voicetype();
		   		   voicetype.setId(WebTools.show(voiceMap.get("id")));
		   		   voicetype.setName(WebTools.show(voiceMap.get("name")));
		   		   voicetype.setPicurl(WebTools.show(voiceMap.get("picurl")));
		   		   voicetype.setBy(WebTools.show(voiceMap.get("by")));
		   		   voicetype.setZz(WebTools.show(voiceMap.get("zz")));
		   	       dbutil.addVoicetype(voicetype);
		   	       
		   	    // Only rows whose "isdown" is "0" are added, each with state "0", and then each is
		   	    // marked "1". Pressing it again adds nothing for rows already marked.
		   	    for(int i=0;i<listAdapter.getListItems().size();i++){
				     HashMap vitem=listAdapter.getListItems().get(i);
				     
				 	if(  vitem.get("isdown").equals("0")){
				 		Voice voice= new Voice();
	          	        voice.setId(   WebTools.show(vitem.get("id")));
	          	        voice.setTitle(WebTools.show(vitem.get("title")));
	          	        voice.setZj(WebTools.paserInt(WebTools.show(vitem.get("zj"))));
	          	        voice.setDownurl( WebTools.show(vitem.get("downurl")));
	          	        voice.setTypeid( WebTools.show(voiceMap.get("id")));
	          	        voice.setName( WebTools.show(voiceMap.get("name")));
	          	        voice.setState("0");
	          	      dbutil.addVoice(voice); 
				 	 vitem.put("isdown", "1"); 
				 	  
				     }
		   	     } 
	   	      // The work runs on the UI thread. The message makes handleMessage broadcast the
	   	      // change and redraw the rows.
	   	      Message msg = new Message();
	   	      msg.what=11;
	   	      myHandler.sendMessage(msg);
		   	      downConfirmDialog.dismiss();
	 		    }catch(Exception ex){}
			}
		});
		
        
		LinearLayout negtive_btn_layout=(LinearLayout) v.findViewById(R.id.negtive_btn_layout);
		negtive_btn_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					downConfirmDialog.dismiss();
				}catch(Exception ex){}
	 		}
		});
		
  }
	
	/**
	 * Shows the batch dialog with the first and last loaded titles appended, for example "A-B" for
	 * first title A and last title B.
	 */
	public void plxztip(){
		try{
			downConfirmDialog.show();
			// The lookup runs after show(), because the dialog's views exist only once it has been
			// created. On an empty list, get(0) throws after the dialog is already showing with
			// its default text.
			TextView confirmcontent=(TextView) downConfirmDialog.findViewById(R.id.confirmcontent);
		    HashMap starthash=listAdapter.getListItems().get(0);
		    HashMap endhash=listAdapter.getListItems().get(listAdapter.getListItems().size()-1);
		     String   content= WebTools.show(starthash.get("title"))+"-"+ WebTools.show(endhash.get("title"));
			confirmcontent.setText("批量下载列表所有小说？"+content);
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	
	
	/**
	 * Saves the title and the single chapter from voicedetailMap on a new thread, then posts code
	 * 10 so the broadcast is sent from the UI thread.
	 */
	public void downvoice(){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				 try{
				   Voicetype voicetype= new Voicetype();
				   voicetype.setId(WebTools.show(voiceMap.get("id")));
				   voicetype.setName(WebTools.show(voiceMap.get("name")));
				   voicetype.setPicurl(WebTools.show(voiceMap.get("picurl")));
				   voicetype.setBy(WebTools.show(voiceMap.get("by")));
				   voicetype.setZz(WebTools.show(voiceMap.get("zz")));
   			       dbutil.addVoicetype(voicetype);
 			     	
   			     Voice voice= new Voice();
				 voice.setId(   WebTools.show(voicedetailMap.get("id")));
		         voice.setTitle(WebTools.show(voicedetailMap.get("title")));
		         voice.setZj(WebTools.paserInt(WebTools.show(voicedetailMap.get("zj"))));
 		         voice.setDownurl( WebTools.show(voicedetailMap.get("downurl")));
 		         voice.setTypeid( WebTools.show(voiceMap.get("id")));
		         voice.setName( WebTools.show(voiceMap.get("name")));
		         voice.setState("0");
		         dbutil.addVoice(voice); 
		         Message msg = new Message();
		         msg.what=10;
				 myHandler.sendMessage(msg); 
				 }catch(Exception ex){
					 ex.printStackTrace();
				 }
			}
			
		}).start();
		 
		   
	 }


	public AlertDialog getConfirmDialog() {
		return confirmDialog;
	}


	public RelativeLayout getLoadRl() {
		return loadRl;
	}
	
			 
	

}
