/*
 * Shows a paged list of audio items for one category and lets the user filter it by status and
 * sort order. Each request runs on a ListThread that posts its reply back to this fragment's
 * Handler, and handleMessage applies it: page one replaces the list, and later pages are appended.
 * While more pages remain, a trailing null row marks "load more". The Page object is shared state
 * that must be set through setPage before the view is created, because onCreateView, the filters,
 * reload and handleMessage all read or change its page number, title and sort column. A message
 * with what 80 instead replaces the application's play list and broadcasts the change.
 */
package com.galmedex.mkl.voice.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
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
import com.galmedex.mkl.voice.adapter.ListAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class ListFragment extends Fragment implements Handler.Callback {

	private View view;
	private TextView title;
	private LinearLayout layout;
	private Handler myHandler;
	// 列表数据
	private RelativeLayout loadRl;
	private ProgressBar loadpb;
	private TextView loadtxt;
	private ListAdapter listAdapter;
	private ListView listview;
	private Page page;
	/**
	 * Set true on any scroll-state change and back to false once a page result has been applied;
	 * within this code it is only read through isIsscroll.
	 */
	private boolean isscroll = false;
	/**
	 * Visible row range from onScroll, with end exclusive: the first visible row is 3 and 5 rows
	 * are shown, so the range is 3 to 8. The idle pass moves start_index up to end_index, so a
	 * second idle event without scrolling does nothing.
	 */
	private int start_index, end_index;
	// 音频的跳转
	private HashMap voiceMap = new HashMap();
	// 本地数据库操作
	private DbUtil dbutil;
	// 过滤
	private LinearLayout filterll;
	private TextView zttxtall, zttxtlz, zttxtwj;
	private TextView pxtxtzx, pxtxtrq, pxtxttj;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_list, container, false);
			dbutil = new DbUtil(getActivity());
			// 设置标题和返回按钮
			title = (TextView) view.findViewById(R.id.title_text);
			// page must already be set; if it is null, the exception lands in the outer catch and
			// the inflated view is returned with no listeners and no data request.
			title.setText(page.getCategoryName());
			layout = (LinearLayout) view.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						// Back hides the second-level layer and records "l1" as the current
						// layout; any failure is ignored.
						MyApplication.getInstance().frameUtil.getL2()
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
			listAdapter = new ListAdapter(getActivity(), this, myHandler);
			listview = (ListView) view.findViewById(R.id.listview);
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					try {
						isscroll = true;
						// When scrolling stops, each visible non-null row is checked. Its
						// ImageView is found by a tag equal to the WebTools.showEx form of its
						// picurl. If that view still shows the placeholder drawable, the image
						// loader fetches the real picture with the adapter's options and listener.
						// The null "load more" row is skipped.
						if (arg1 == SCROLL_STATE_IDLE) {
							// The loop advances the field start_index itself, not a local copy, so
							// after the pass start_index equals end_index.
							for (; start_index < end_index; start_index++) {
								if (listAdapter.getListItems().get(start_index) != null) {
									ImageView pic = (ImageView) listview
											.findViewWithTag(WebTools
													.showEx(listAdapter
															.getListItems()
															.get(start_index)
															.get("picurl")));
									if (pic.getDrawable()
											.getCurrent()
											.getConstantState()
											.equals(getResources()
													.getDrawable(
															R.drawable.friends_sends_pictures_no)
													.getConstantState())) {
										ImageLoader
												.getInstance()
												.displayImage(
														WebTools.showEx(listAdapter
																.getListItems()
																.get(start_index)
																.get("picurl")),
														pic,
														listAdapter
																.getOptions(),
														listAdapter
																.getAnimateFirstListener());
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}

				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {
					start_index = arg1;
					// For example, first visible row 10 with 6 rows on screen gives the range 10
					// to 16.
					end_index = arg1 + arg2;
				}
			});

			// 过滤
			filterll = (LinearLayout) view.findViewById(R.id.filterll);
			((Button) view.findViewById(R.id.filterbtnll))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View arg0) {
							try {
								// Toggles the filter panel with a 500 ms fade. Clickability
								// follows visibility, and the listeners below only act while the
								// panel is not GONE. setFillAfter keeps the final alpha after the
								// animation.
								if (filterll.getVisibility() == View.GONE) {
									AlphaAnimation alphaAnimation = new AlphaAnimation(
											0, 1);
									alphaAnimation.setFillAfter(true);
									alphaAnimation.setDuration(500);
									filterll.startAnimation(alphaAnimation);
									filterll.setVisibility(View.VISIBLE);
									filterll.setClickable(true);
								} else {
									AlphaAnimation alphaAnimation = new AlphaAnimation(
											1, 0);
									alphaAnimation.setDuration(500);
									alphaAnimation.setFillAfter(true);
									filterll.startAnimation(alphaAnimation);
									filterll.setVisibility(View.GONE);
									filterll.setClickable(false);
								}
							} catch (Exception e) {
							}
						}
					});

			zttxtall = (TextView) view.findViewById(R.id.zttxtall);
			zttxtlz = (TextView) view.findViewById(R.id.zttxtlz);
			zttxtwj = (TextView) view.findViewById(R.id.zttxtwj);

			// The status value goes into page.setTitle: "" means all, "连载中" means ongoing and "完结"
			// means finished. Each listener also gets the label it highlights.
			zttxtall.setOnClickListener(new ZttxListener("", zttxtall));
			zttxtlz.setOnClickListener(new ZttxListener("连载中", zttxtlz));
			zttxtwj.setOnClickListener(new ZttxListener("完结", zttxtwj));

			pxtxtzx = (TextView) view.findViewById(R.id.pxtxtzx);
			pxtxtrq = (TextView) view.findViewById(R.id.pxtxtrq);
			pxtxttj = (TextView) view.findViewById(R.id.pxtxttj);

			// Sort keys passed to page.setOrdercolumn; each listener highlights its own label.
			pxtxtzx.setOnClickListener(new PxtxListener("updatetime", pxtxtzx));
			pxtxtrq.setOnClickListener(new PxtxListener("viewtime", pxtxtrq));
			pxtxttj.setOnClickListener(new PxtxListener("tj", pxtxttj));

			// The first request uses whatever page number the Page already holds; it is not reset
			// here.
			loadFragmentData();
		} catch (Exception e) {
		}
		return view;
	}

	/**
	 * Starts a request for the Page as it stands, with no change to the loading UI or the page
	 * number.
	 */
	public void loadFragmentData() {
		try {
			new ListThread(myHandler, "voicetypelist", page).start();
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the fragment for the current Page. It shows the spinner, clears the sort column and
	 * title to "", and highlights the first sort label and the "all" status label. It hides the
	 * filter panel and then requests data. The page number is left as the caller set it, and
	 * handleMessage replaces the list only when that number is 1.
	 */
	public void reload() {
		try {
			title.setText(page.getCategoryName());
			loadRl.setVisibility(View.VISIBLE);
			loadtxt.setText("");
			loadpb.setVisibility(View.VISIBLE);
			page.setOrdercolumn("");
			resetPxTextView();
			pxtxtzx.setTextColor(Color.parseColor("#25BFA0"));
			page.setTitle("");
			resetZtTextView();
			zttxtall.setTextColor(Color.parseColor("#25BFA0"));
			filterll.setVisibility(View.GONE);
			filterll.setClickable(false);
			new ListThread(myHandler, "voicetypelist", page).start();
		} catch (Exception e) {
		}
	}

	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				// what 0 carries a list page under the "json" key. An empty string after
				// WebTools.show counts as failure.
				String temp = WebTools.show(msg.getData().getString("json"));
				if (!temp.equals("")) {
					List<HashMap> jsonlist = JsonUtil.getJsonListByKey(temp,
							"voicelist");
					if (jsonlist != null && jsonlist.size() > 0) {
						// The page number is captured before totalpage changes and decides between
						// replacing the list and appending to it.
						int loadnum = page.getPageNum();
						page.setTotalpage(WebTools.paserInt(JsonUtil
								.getJsonValue(temp, "totalpage")));
						// With pageNum 2 and totalpage 5, a null row is appended and ismore is
						// true. With pageNum 5 of 5, no marker row is added.
						if (page.getPageNum() < page.getTotalpage()) {// 需要显示加载更多
							jsonlist.add(null);
							listAdapter.setIsmore(true);
						} else {
							listAdapter.setIsmore(false);
						}
						if (loadnum == 1) {
							listAdapter.setListItems(jsonlist);
							listview.setAdapter(listAdapter);
							loadRl.setVisibility(View.GONE);
						} else {
							// Drops the previous page's trailing null marker before appending. The
							// marker is always present here, because this branch only runs when
							// the previous page had pageNum below totalpage.
							listAdapter.getListItems().remove(
									listAdapter.getListItems().size() - 1);
							listAdapter.addListItems(jsonlist);
							listAdapter.notifyDataSetChanged();
						}
						// The page number advances only after a non-empty page, so a failed
						// request retries the same page next time.
						page.setPageNum(page.getPageNum() + 1);
						isscroll = false;
					} else {
						// On the first page the list is taken away and the error replaces the
						// loading spinner. On later pages the list stays and a toast is shown.
						if (page.getPageNum() == 1) {
							listview.setAdapter(null);
							loadRl.setVisibility(View.VISIBLE);
							loadtxt.setText("获取服务器数据出现错误！");
							loadpb.setVisibility(View.GONE);
						} else {
							Toast.makeText(getActivity().getApplicationContext(),
									"获取服务器数据出现错误！", Toast.LENGTH_LONG)
									.show();
						}
					}
				} else {
					// For an empty reply, only the loading text and spinner change, whatever the
					// page number.
					loadtxt.setText("获取服务器数据出现错误！");
					loadpb.setVisibility(View.GONE);
				}
			}
			if (msg.what == 80) {
				String temp = WebTools.show(msg.getData().getString("json"));
				if (!temp.equals("")) {
					List<HashMap> jsonlist = JsonUtil
							.getJsonListByKey(temp, "voicelist");
					// Marks each item with isdown, taken from dbutil.isDown on its id.
					for (int i = 0; i < jsonlist.size(); i++) {
						jsonlist.get(i)
								.put("isdown",
										dbutil.isDown(WebTools
												.show(jsonlist
														.get(i).get("id"))));
					}
					// Play-list paging state is set to page 1, with previous 0, next 2 and the
					// reply's totalpage.
					voiceMap.put("prepage", "0");
					voiceMap.put("nextpage", "2");
					voiceMap.put("pagenum", "1");
					voiceMap.put("totalpage", JsonUtil.getJsonValue(temp,
							"totalpage"));
					voiceMap.put("state", "1");

					// History is recorded only if audio is still playing before the play list is
					// replaced.
					if (MyApplication.mediaPlayer != null
							&& MyApplication.mediaPlayer.isPlaying()) {
						try {
							dbutil.addUserHistory();
						} catch (Exception e) {
						}
					}
					MyApplication.getInstance().setCvt(voiceMap);
					// The application's list is cleared and refilled in place instead of being
					// replaced, so any holder of that list object sees the new items.
					MyApplication.getInstance().getCvlist().clear();
					for (int i = 0; i < jsonlist.size(); i++) {
						MyApplication.getInstance().getCvlist()
								.add(jsonlist.get(i));
					}

					// First a list-changed broadcast, then a jump-to-position-0 broadcast, both
					// through the hosting activity.
					Intent bdcintent = new Intent("com.voice.action.LISTCHANGED");
					bdcintent.putExtra("change", 1);
					getActivity().sendBroadcast(bdcintent);
					Intent bdcintent2 = new Intent("com.voice.action.JUMP");
					bdcintent2.putExtra("position", 0);
					getActivity().sendBroadcast(bdcintent2);
				}
			}
		} catch (Exception e) {
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Sets every status label to black so the caller can highlight exactly one.
	 */
	private void resetZtTextView() {
		try {
			zttxtall.setTextColor(Color.parseColor("#000000"));
			zttxtlz.setTextColor(Color.parseColor("#000000"));
			zttxtwj.setTextColor(Color.parseColor("#000000"));
		} catch (Exception e) {
		}
	}

	/**
	 * Sets every sort label to black so the caller can highlight exactly one.
	 */
	private void resetPxTextView() {
		try {
			pxtxtzx.setTextColor(Color.parseColor("#000000"));
			pxtxtrq.setTextColor(Color.parseColor("#000000"));
			pxtxttj.setTextColor(Color.parseColor("#000000"));
		} catch (Exception e) {
		}
	}

	/**
	 * Applies a status filter only while the panel is visible. It resets to page 1 so the reply
	 * replaces the list, keeps the current sort column, then fades the panel out.
	 */
	public class ZttxListener implements View.OnClickListener {

		private String zt = "";
		private TextView tv;

		public ZttxListener(String zt, TextView tv) {
			this.zt = zt;
			this.tv = tv;
		}

		public void onClick(View arg0) {
			try {
				if (filterll.getVisibility() != View.GONE) {
					resetZtTextView();
					tv.setTextColor(Color.parseColor("#25BFA0"));
					page.setPageNum(1);
					page.setTitle(zt);
					new ListThread(myHandler, "voicetypelist", page).start();
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
					alphaAnimation.setDuration(500);
					alphaAnimation.setFillAfter(true);
					filterll.startAnimation(alphaAnimation);
					filterll.setVisibility(View.GONE);
					filterll.setClickable(false);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same flow as ZttxListener, except it changes only the sort column and keeps the status
	 * title.
	 */
	public class PxtxListener implements View.OnClickListener {

		private String px = "";
		private TextView tv;

		public PxtxListener(String px, TextView tv) {
			this.px = px;
			this.tv = tv;
		}

		public void onClick(View arg0) {
			try {
				if (filterll.getVisibility() != View.GONE) {
					resetPxTextView();
					tv.setTextColor(Color.parseColor("#25BFA0"));
					page.setPageNum(1);
					page.setOrdercolumn(px);
					new ListThread(myHandler, "voicetypelist", page).start();
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
					alphaAnimation.setDuration(500);
					alphaAnimation.setFillAfter(true);
					filterll.startAnimation(alphaAnimation);
					filterll.setVisibility(View.GONE);
					filterll.setClickable(false);
				}
			} catch (Exception e) {
			}
		}
	}

	public Page getPage() {
		return page;
	}

	/**
	 * Must be called before onCreateView, which reads the category name from this Page.
	 */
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
