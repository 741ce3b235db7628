/*
 * Shows one category's voice list page by page and hands a chosen list over to the app-wide
 * playback list. onCreateView builds the views and the scroll-driven image loading, then starts a
 * ListThread on the shared Page. Results come back through handleMessage on the main thread: code
 * 0 adds a page to the adapter and code 80 replaces MyApplication's current voice list and
 * broadcasts the change. Page is both read and advanced here, so setPage must be called before the
 * view is created or reloaded.
 */
package com.galmedex.mkl.voice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.ByZtListAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.ImageLoader;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;

import java.util.HashMap;
import java.util.List;

public class ByListFragment extends Fragment implements Handler.Callback {
	private ListView listview;
	private TextView title;
	private LinearLayout layout;// 返回按钮布局
	private Handler myHandler;
	private ProgressBar loadpb;
	private RelativeLayout loadRl;
	private TextView loadtxt;
	private ByZtListAdapter listAdapter;
	private Page page;
	private ImageLoader mImageLoader;
	// 开始加载图片的位置
	private int start_index;
	// 结束加载图片的位置
	private int end_index;
	private DbUtil dbutil;
	private LinearLayout filterbtnll;
	private View view;
	// 判断是否滚动
	private boolean isscroll = false;
	/**
	 * Paging state published with a replacement list through setCvt; the same map instance is
	 * reused and overwritten on each code 80 message.
	 */
	private HashMap voiceMap = new HashMap();

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_byztlist, container,
					false);
			dbutil = new DbUtil(getActivity());
			// 标题
			title = (TextView) view.findViewById(R.id.title_text);
			// Needs page already set; if it is null the exception is swallowed by the outer catch
			// and every step below is skipped, leaving a view with no handler, adapter or scroll
			// listener.
			title.setText(page.getCategoryName());
			// 返回按钮
			layout = (LinearLayout) view.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						MyApplication.getInstance().frameUtil.getL4()
								.setVisibility(View.GONE);
						MyApplication.getInstance().setCurrentLayout("l1");
					} catch (Exception e) {
					}
				}
			});
			myHandler = new Handler(this);
			loadRl = (RelativeLayout) view.findViewById(R.id.loadRl);
			loadpb = (ProgressBar) view.findViewById(R.id.loadpb);
			loadtxt = (TextView) view.findViewById(R.id.loadtxt);
			mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
			listAdapter = new ByZtListAdapter(getActivity(), this, myHandler);
			listview = (ListView) view.findViewById(R.id.listview);
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					try {
						isscroll = true;
						// 如果滚动停止了，就开始当前显示项加载图片
						if (scrollState == SCROLL_STATE_IDLE) {
							// Walks the visible window [start_index, end_index) recorded by
							// onScroll, and consumes it, so the same rows are not loaded again
							// until the next scroll moves it. With firstVisibleItem 4 and 5 rows
							// visible, items 4 to 8 are loaded.
							while (start_index < end_index) {
								// A null entry is the "more" placeholder that handleMessage
								// appends, and it has no picture to load.
								if (listAdapter.getListItems()
										.get(start_index) != null) {

									// The image view is found by a tag equal to the shown picture
									// URL, so the adapter must tag each row's ImageView with that
									// same WebTools.showEx value.
									ImageView imageView = (ImageView) listview
											.findViewWithTag(WebTools
													.showEx(listAdapter
															.getListItems()
															.get(start_index)
															.get("picurl")));

									mImageLoader
											.loadImage(
													WebTools.showEx(listAdapter
															.getListItems()
															.get(start_index)
															.get("picurl")),
													imageView);

								}
								start_index++;
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					start_index = firstVisibleItem;
					end_index = firstVisibleItem + visibleItemCount;
				}
			});
			loadFragmentData();
		} catch (Exception e) {
		}
		return view;
	}

	public void loadFragmentData() {
		try {
			new ListThread(myHandler, "voicesearchlist", page).start();
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike loadFragmentData it also resets the title and shows the loading overlay again.
	 * Numbering continues from whatever pageNum the Page holds, and handleMessage only replaces
	 * the list when that number is 1.
	 */
	public void reload() {
		try {
			title.setText(page.getCategoryName());
			loadRl.setVisibility(View.VISIBLE);
			loadtxt.setText("");
			loadpb.setVisibility(View.VISIBLE);
			new ListThread(myHandler, "voicesearchlist", page).start();

		} catch (Exception e) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				// 返回的数据
				String json = WebTools.show(msg.getData().getString("json"));
				if (!json.equals("")) {
					List<HashMap> list = JsonUtil.getJsonListByKey(json,
							"voicelist");

					if (list != null && list.size() > 0) {

						// Keeps the number of the page just received, before it is advanced below,
						// to choose between replacing and appending.
						int pn = page.getPageNum();
						page.setTotalpage(WebTools.paserInt(JsonUtil
								.getJsonValue(json, "totalpage")));
						// When more pages remain, a trailing null is added as the row for loading
						// more. With pageNum 1 and totalpage 3 the first page ends in null and
						// pageNum becomes 2. Page 2 drops that null and adds its items plus a new
						// null. On page 3, 3 < 3 is false, so no null is added and pageNum becomes
						// 4.
						if (page.getPageNum() < page.getTotalpage()) {
							list.add(null);
							listAdapter.setIsmore(true);
						} else {
							listAdapter.setIsmore(false);
						}

						if (pn == 1) {
							listAdapter.setListItems(list);
							listview.setAdapter(listAdapter);
							loadRl.setVisibility(View.GONE);
						} else {
							// Removes the null placeholder left by the previous page so that it
							// does not end up in the middle of the list.
							listAdapter.getListItems().remove(
									listAdapter.getListItems().size() - 1);
							listAdapter.addListItems(list);
							listAdapter.notifyDataSetChanged();
						}
						// 当前页码赋值
						page.setPageNum(page.getPageNum() + 1);
						// 重置isscroll
						isscroll = false;

					} else {
						// On the first page the error replaces the loading overlay. Later pages
						// already have a list on screen, so a toast is used instead.
						if (page.getPageNum() == 1) {
							loadtxt.setText("获取服务器数据出现错误！");
							loadpb.setVisibility(View.GONE);
						} else {
							Toast.makeText(getActivity()
									.getApplicationContext(), "获取服务器数据出现错误！",
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (page.getPageNum() == 1) {
					loadtxt.setText("获取服务器数据出现错误！");
					loadpb.setVisibility(View.GONE);

				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				}
			}
			if (msg.what == 80) {
				// 返回的数据
				String json = WebTools.show(msg.getData().getString("json"));
				if (!json.equals("")) {
					List<HashMap> list = JsonUtil.getJsonListByKey(json,
							"voicelist");
					if (list == null) {
						Toast.makeText(getActivity().getApplicationContext(),
								"获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
						return false;
					}
					for (int i = 0; i < list.size(); i++) {
						// Each item is marked with whether its id is already stored locally,
						// before it is handed to the shared list.
						list.get(i).put("isdown", dbutil.isDown(WebTools.show(list.get(i)
								.get("id"))));
					}
					// Presents the new list as page 1 with neighbours 0 and 2, using the server's
					// total page count.
					voiceMap.put("prepage", "0");
					voiceMap.put("nextpage", "2");
					voiceMap.put("pagenum", "1");
					voiceMap.put("totalpage",
							JsonUtil.getJsonValue(json, "totalpage"));
					voiceMap.put("state", "1");
					// History is recorded for the voice still playing before the shared list is
					// replaced below.
					if (MyApplication.mediaPlayer != null) {
						if (MyApplication.mediaPlayer.isPlaying()) {
							try {
								dbutil.addUserHistory();
							} catch (Exception e) {

							}
						}
					}
					MyApplication.getInstance().setCvt(voiceMap);

					// Contents are cleared and refilled rather than the list object being swapped,
					// so holders of the Cvlist reference see the new items.
					MyApplication.getInstance().getCvlist().clear();

					for (int i = 0; i < list.size(); i++) {
						MyApplication.getInstance().getCvlist().add(list.get(i));
					}

					// The list-changed broadcast goes out before the jump to position 0, so
					// receivers update their list before moving to its first item.
					Intent changeintent = new Intent("com.voice.action.LISTCHANGED");
					changeintent.putExtra("change", 1);
					getActivity().sendBroadcast(changeintent);
					Intent jumpintent = new Intent("com.voice.action.JUMP");
					jumpintent.putExtra("position", 0);
					getActivity().sendBroadcast(jumpintent);

				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public boolean isIsscroll() {
		return isscroll;
	}

	public void setIsscroll(boolean isscroll) {
		this.isscroll = isscroll;
	}

	public HashMap getVoiceMap() {
		return voiceMap;
	}

	public void setVoiceMap(HashMap voiceMap) {
		this.voiceMap = voiceMap;
	}

}
