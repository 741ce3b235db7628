/*
 * Shows the user's favorites as a paged list, loads cover images once scrolling stops, deletes one
 * entry or all entries, and turns a fetched voice list into the app-wide play list. Worker threads
 * get myHandler or a wrapping handler, and their replies reach handleMessage, which branches on
 * msg.what: 0 for a list page, 4 for a single delete, 5 for clear all, 80 for a voice list. The
 * shared page object decides whether a reply replaces or extends the adapter's items. Most steps
 * sit in try blocks with empty catches, so a failure leaves the screen as it was.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.FavListAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.thread.ViewThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own Handler.Callback, so replies posted to myHandler are processed on the thread
 * that created it.
 */
public class FavListFragment extends Fragment implements Handler.Callback{
	
	private View view;
	private DbUtil dbutil;							//数据库操作
	/**
	 * 列表控件
	 */
	private LinearLayout layout;
	private RelativeLayout loadRl;
	private ListView favlistview;
	private TextView loadtxt;
	private ProgressBar loadpb;
	private FavListAdapter favListAdapter;				//favlistview的adpter
	/**
	 * 存储分页的page对象
	 */
	private Page page;
	/**
	 * 消息处理机制
	 */
	private Handler myHandler;
	/**
	 * 临时存储
	 */
	private HashMap delMap = null;
	/**
	 * Set true after any page that returned items and false when the first page comes back empty;
	 * the clear-all button sends a request only while it is true.
	 */
	private boolean isclean = false;
	/**
	 * True from any scroll state change until the next successful page or reload; read through
	 * isIsscroll.
	 */
	private boolean isscroll = false;
	/**
	 * Paging state given to MyApplication.setCvt when a voice list arrives; the same map is
	 * refilled on each such reply and can be replaced through setVoiceMap.
	 */
	private HashMap voiceMap = new HashMap();
	/**
	 * 图片加载变量
	 */
	private int start_index;
	/**
	 * Set by onScroll to the first visible position and one past the last, e.g. first visible 4
	 * with 6 visible gives 4 and 10. The idle pass advances start_index up to end_index, so a
	 * second idle state without scrolling has nothing to do.
	 */
	private int end_index;
	/**
	 * 确认框
	 */
	private AlertDialog confirmDialog;
	private AlertDialog clearDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try
		{
			view = inflater.inflate(R.layout.fragment_fav, container, false);
			dbutil = new DbUtil(getActivity());
			loadRl = (RelativeLayout)view.findViewById(R.id.loadRl);
			loadpb = (ProgressBar)view.findViewById(R.id.loadpb);
			loadtxt = (TextView)view.findViewById(R.id.loadtxt);
			layout = (LinearLayout)view.findViewById(R.id.title_back);
			// Hides the view returned by getL5 and sets "l1" as the current layout.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						MyApplication.getInstance().frameUtil.getL5().setVisibility(View.GONE);
						MyApplication.getInstance().setCurrentLayout("l1");
					}
					catch(Exception e)
					{
					}
				}
			});
			initConfirmDialog();
			initClearDialog();
			Button clearallbtn = (Button)view.findViewById(R.id.clearallbtnll);
			clearallbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearDialog.show();
				}
			});
			/**
			 * 初始化收藏列表控件
			 */
			favlistview  = (ListView)view.findViewById(R.id.favlistview);
		    // Each idle state walks the visible range and reloads only the images that still show
		    // the placeholder.
		    favlistview.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					try
					{
						isscroll = true;
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						  {
			            	// Null items are the trailing "more" marker and are skipped. Views are
			            	// found by a tag equal to the item's picurl, and any exception, such
			            	// as a view not being found, ends the pass.
			            	while(start_index < end_index)
			            	{
			            		if(favListAdapter.getListItems().get(start_index) != null)
			            		{
			            			ImageView imageView = (ImageView)favlistview.findViewWithTag(WebTools.showEx(favListAdapter.getListItems().get(start_index).get("picurl")));
									// Comparing constant states tells whether the view still holds
									// the placeholder drawable, so images already shown are not
									// requested again.
									if(imageView.getDrawable().getCurrent().getConstantState().equals(getResources().getDrawable(R.drawable.friends_sends_pictures_no).getConstantState()))
									{
									  ImageLoader.getInstance().displayImage(WebTools.showEx(favListAdapter.getListItems().get(start_index).get("picurl")), imageView, favListAdapter.getOptions(), favListAdapter.getAnimateFirstListener());
									}
								}
			            		start_index++;
			            	}
						 }
					}
					catch(Exception e)
					{
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					  start_index = firstVisibleItem;
					  end_index = firstVisibleItem+visibleItemCount;
				}
			});
			// Created during view creation; ListThread and the clear-all ViewThread send their
			// replies through it.
			myHandler = new Handler(this);
			favListAdapter = new FavListAdapter(getActivity(), this, myHandler);
			page = new Page();
		    page.setPageNum(1);
		    // The first request goes out with page number 1, so its reply replaces the list.
		    loadFragmentData();
		}
		catch(Exception e)
		{
			
		}
		return view;
	}
	
	/**
	 * Uses the shared page object; since only handleMessage advances the page number, a second
	 * call before a reply arrives requests the same page number.
	 */
	public void loadFragmentData(){
		new ListThread(myHandler, "favlist", page).start();
	}
	
	/**
	 * 重新加载
	 * */
	public void reload(){
		try
		{
			isscroll = false;
			MyApplication.fav = false;
			page.setPageNum(1);
			loadRl.setVisibility(View.VISIBLE);
			loadtxt.setText("");
			loadpb.setVisibility(View.VISIBLE);
			new ListThread(myHandler, "favlist", page).start();
		}
		catch(Exception e)
		{
			
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		try
		{
			if(msg.what == 0)
			{
				String json = WebTools.show(msg.getData().getString("json"));
				if(!json.equals(""))
				{
					    List<HashMap> data = JsonUtil.getJsonListByKey(json, "favlist");
					    if(data!=null&&data.size()>0)
					    {
					    	// The page number saved here chooses between replacing the items (page
					    	// 1) and appending to them. When more pages remain, a null item is
					    	// appended as the "more" marker; on later pages the old marker is
					    	// removed before the new items, which may carry their own marker, are
					    	// added. With totalpage 3: page 1 shows items plus null, page 2 swaps
					    	// the null for items plus null, and page 3 appends items with no null
					    	// and turns ismore off.
					    	int pageNum = page.getPageNum();
					    	page.setTotalpage(WebTools.paserInt(JsonUtil.getJsonValue(json, "totalpage")));
					    	if(page.getPageNum()<page.getTotalpage())
					    	{
					    		data.add(null);
					    		favListAdapter.setIsmore(true);
					    	}else{
					    		favListAdapter.setIsmore(false);
					    	}
					    	if(pageNum == 1)
					    	{
					    		favListAdapter.setListItems(data);
						    	favlistview.setAdapter(favListAdapter);
						    	loadRl.setVisibility(View.GONE);
					    	}else{
					    		//删除最后空记录
					    		favListAdapter.getListItems().remove(favListAdapter.getListItems().size()-1);
					    		//数据加入集合
					    		favListAdapter.addListItems(data);
					    		favListAdapter.notifyDataSetChanged();
					    	}
					    	// The page number advances only after a non-empty reply, so an empty
					    	// or failed page is requested again next time.
					    	page.setPageNum(page.getPageNum()+1);
					    	isscroll = false;
					    	isclean = true;
					    }else{
					    	// An empty first page means no favorites and stops the spinner; an
					    	// empty later page only shows an error toast and keeps the list.
					    	if(page.getPageNum() == 1)
					    	{
					    		loadtxt.setText("您还没有收藏小说！");
				    			loadpb.setVisibility(View.GONE);
				    			isclean = false;
					    	}else{
					    		Toast.makeText(getActivity().getApplicationContext(), "获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
					    	}
					    }
				}
				else if(page.getPageNum() == 1){
					loadtxt.setText("获取服务器数据出现错误！");
					loadpb.setVisibility(View.GONE);
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				}
			}
			
			/**
			 * 单个删除
			 * **/
			if(msg.what == 4)
			{
				String json = WebTools.show(msg.getData().getString("json"));
				if(!json.equals(""))
				{
					String status = WebTools.show(JsonUtil.getJsonValue(json, "status"));
					// Only status "200" counts as success; any other status leaves the list
					// unchanged and shows no message.
					if(status.equals("200"))
				    {
						// This removes the entry the request was sent for. setDelMap must be called
						// before the confirm dialog is accepted, because that button reads delMap.
						favListAdapter.getListItems().remove(msg.obj);
						favListAdapter.notifyDataSetChanged();
				    }
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				}
			}
			/**
			 * 清空收藏
			 * **/
			if(msg.what == 5)
			{
				String json = WebTools.show(msg.getData().getString("json"));
				if(!json.equals(""))
				{
					String status = WebTools.show(JsonUtil.getJsonValue(json, "status"));
					// Only status "200" empties the list the adapter returns; other statuses
					// change nothing.
					if(status.equals("200"))
				    {
						favListAdapter.getListItems().clear();
						favListAdapter.notifyDataSetChanged();
				    }
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				}
			}
			
			/**
			 * 查看章节内容
			 * **/
			if(msg.what == 80)
			{
				String json = WebTools.show(msg.getData().getString("json"));
				if(!json.equals(""))
				{
				    // A null voice list stops here with a toast; an empty one still continues and
				    // empties the shared play list.
				    List<HashMap> data = JsonUtil.getJsonListByKey(json, "voicelist");
				    if(data == null)
				    {
				    	Toast.makeText(getActivity().getApplicationContext(), "获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				    	return false;
				    }
				    for(int i = 0 ; i < data.size() ; i++)
				    {
				    	// Each entry gets an "isdown" value from the local database, looked up by
				    	// its id.
				    	data.get(i).put("isdown", dbutil.isDown(WebTools.show(data.get(i).get("id"))));
				    }
				    // The paging state always starts at page 1, with 0 and 2 as the neighbouring
				    // pages, and takes totalpage from this reply.
				    voiceMap.put("prepage", "0");
			    	voiceMap.put("nextpage", "2");
			    	voiceMap.put("pagenum", "1");
			    	voiceMap.put("totalpage", JsonUtil.getJsonValue(json, "totalpage"));
			    	voiceMap.put("state", "1");
				    // The history record is written only while something is playing, and before
				    // setCvt replaces the current paging state.
				    if(MyApplication.mediaPlayer != null)
					{
					  if(MyApplication.mediaPlayer.isPlaying())
					  {
						try
						 {
					      dbutil.addUserHistory();
						 }catch(Exception e)
						 {
								
						 }
					 }
					}
				    MyApplication.getInstance().setCvt(voiceMap);
				    /**
				     * 将当前的列表变给播放列表
				     */
					MyApplication.getInstance().getCvlist().clear();
					for(int i = 0; i< data.size();i++)
					{
						MyApplication.getInstance().getCvlist().add(data.get(i));
					}
					Intent changeIntent = new Intent("com.voice.action.LISTCHANGED");
					changeIntent.putExtra("change", 1);
					getActivity().sendBroadcast(changeIntent);
					Intent intent = new Intent("com.voice.action.JUMP");
					intent.putExtra("position", 0);															//跳转到指定位置
					getActivity().sendBroadcast(intent);
				}
			}
			
		}
		catch(Exception e)
		{
			
		}
		// Returning false lets Handler run its own handleMessage, which does nothing for a plain
		// Handler built with a callback.
		return false;
	}
	
	/**
	 * 单一删除确认框
	 * */
	private void initConfirmDialog(){
    	// Builds the single-delete dialog from dialog_confirmsmall with no padding; this class
    	// only exposes it through getConfirmDialog and never shows it.
    	LayoutInflater inflater=getActivity().getLayoutInflater();
    	View view = inflater.inflate(R.layout.dialog_confirmsmall, null);
    	confirmDialog = new AlertDialog.Builder(getActivity()).create();
    	confirmDialog.setView(view,0,0,0,0);
    	TextView confirmtitle = (TextView)view.findViewById(R.id.confirmtitle);
    	confirmtitle.setText("删除");
    	TextView confirmcontent = (TextView)view.findViewById(R.id.confirmcontent);
    	confirmcontent.setText("删除本小说收藏信息？");
		LinearLayout positive_btn_layout = (LinearLayout)view.findViewById(R.id.positive_btn_layout);
		positive_btn_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					// The row goes with the reply, as delMap may have moved on to another row by then.
					final HashMap delFav = delMap;
					// The wrapping handler passes every reply it receives to this fragment's
					// handleMessage, so the branch taken still depends on msg.what.
					new ViewThread(new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							msg.obj = delFav;
							return FavListFragment.this.handleMessage(msg);
						}
					}), "favdel", WebTools.show(delFav.get("id"))).start();
					confirmDialog.dismiss();
				}
				catch(Exception e)
				{
					
				}
			}
		});
		LinearLayout negtive_btn_layout = (LinearLayout)view.findViewById(R.id.negtive_btn_layout);
		negtive_btn_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					confirmDialog.dismiss();
				}
				catch(Exception e)
				{
					
				}
			}
		});
	}
	/**
	 * 清空收藏确认框
	 * */
	private void initClearDialog(){
		// Inflates a separate copy of the same dialog layout, so this dialog's buttons are
		// independent of the delete dialog's.
		LayoutInflater inflater=getActivity().getLayoutInflater();
    	View view = inflater.inflate(R.layout.dialog_confirmsmall, null);
    	clearDialog = new AlertDialog.Builder(getActivity()).create();
    	clearDialog.setView(view,0,0,0,0);
    	TextView confirmtitle = (TextView)view.findViewById(R.id.confirmtitle);
    	confirmtitle.setText("清空收藏");
    	TextView confirmcontent = (TextView)view.findViewById(R.id.confirmcontent);
    	confirmcontent.setText("清空所有收藏信息？");
		LinearLayout positive_btn_layout = (LinearLayout)view.findViewById(R.id.positive_btn_layout);
		positive_btn_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					// With no loaded favorites no request is sent; the dialog closes in both
					// cases.
					if(isclean)
					{
					  new ViewThread(myHandler, "favdelall", "").start();
					  clearDialog.dismiss();
					}
					else
					{
					  Toast.makeText(FavListFragment.this.view.getContext(), "暂无收藏信息！", Toast.LENGTH_LONG).show();
					  clearDialog.dismiss();
					}
				}
				catch(Exception e)
				{
					
				}
			}
		});
		LinearLayout negtive_btn_layout = (LinearLayout)view.findViewById(R.id.negtive_btn_layout);
		negtive_btn_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					clearDialog.dismiss();
				}
				catch(Exception e)
				{
					
				}
			}
		});
	}
	
	public AlertDialog getConfirmDialog() {
		return confirmDialog;
	}

	public void setDelMap(HashMap delMap) {
		this.delMap = delMap;
	}

	public boolean isIsscroll() {
		return isscroll;
	}

	public HashMap getVoiceMap() {
		return voiceMap;
	}

	public void setVoiceMap(HashMap voiceMap) {
		this.voiceMap = voiceMap;
	}

}
