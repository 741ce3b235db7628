/*
 * Builds a recommendation home screen entirely from views created in code, then adds more
 * categories as the user scrolls. onCreateView starts a MainThread, and handleMessage parses the
 * first-page reply in its what 0 branch. A worker thread then fills mainlayoutpanel with ad,
 * topic, broadcaster and three item-list sections and posts message 10, which attaches the panel
 * and starts picture loads. Reaching the bottom or tapping the more row calls loadmore for
 * category categoryindex; loadTj builds that reply on a worker thread and message 11 attaches it.
 * Every builder records each picture view and its URL in allpiclist for those two messages to
 * load, and message 80 replaces the application's current item list and announces it by broadcast.
 */
package com.galmedex.mkl.voice.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.view.BorderScrollView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.ViewActivity;
import com.galmedex.mkl.voice.WebViewActivity;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.common.DownloadApk;
import com.galmedex.mkl.voice.http.HttpUtil;
import com.galmedex.mkl.voice.thread.MainThread;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.TranslateUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handler.Callback lets a single handleMessage serve three kinds of sender: the request threads,
 * the worker threads that build views, and anything else given myHandler. The what value of a
 * message picks the branch.
 */
public class MainTjFragment extends Fragment implements Handler.Callback {

	/**
	 * Scroll container whose bottom-edge callback is one of the two triggers for loadmore.
	 */
	private BorderScrollView borderScrollView;

	/**
	 * Spinner of the initial loading area; a failed main reply hides it and leaves the error text
	 * in loadtxt.
	 */
	private ProgressBar loadpb;

	/**
	 * Text of the initial loading area; it is overwritten with the error message when the main
	 * reply is empty or cannot be built.
	 */
	private TextView loadtxt;

	// 主界面容器
	private LinearLayout maintjll;

	/**
	 * Loading area that stays visible until message 10 attaches the first page.
	 */
	private RelativeLayout loadRl;

	/**
	 * Load-more row, hidden in initview and shown by message 10; a tap on it calls loadmore behind
	 * the same loaddata guard as the scroll listener.
	 */
	private RelativeLayout rlmore;

	/**
	 * Label inside the more row; loadmore replaces it with the end-of-list notice once
	 * categoryindex passes categorysize.
	 */
	private TextView loadmoretxt;

	// 是否正在加载数据
	private boolean loaddata = false;

	/**
	 * Root view inflated in onCreateView; initview finds every fixed child through it, so it has
	 * to be set first.
	 */
	private View view;

	// 消息处理
	private Handler myHandler;

	/**
	 * Screen width in pixels; every picture size in the builders is a fraction of it, e.g. 1080
	 * gives 360 px tall ad pictures, 270 px tall topic and broadcaster pictures and 180 px
	 * thumbnails before dp margins.
	 */
	private int screenWidth;
	/**
	 * Screen height, handed to translateUtil on every thumbnail tap.
	 */
	private int screenHeight;

	/**
	 * Built once in initview and passed to every displayImage call in messages 10 and 11.
	 */
	private DisplayImageOptions options;

	// 放所有图片
	private List<HashMap> allpiclist;

	/**
	 * 下载管理
	 */
	private DownloadApk dapk;

	/**
	 * 数据库操作类
	 */
	private DbUtil dbutil;

	// 当前播放音频
	private HashMap voiceMap = new HashMap();

	/**
	 * One instance serves every thumbnail tap; each tap sets its pictures, position, height, page
	 * and handler again before playTranslate.
	 */
	private TranslateUtil translateUtil;

	// 下一次加载的分类序号
	private int categoryindex = 1;

	/**
	 * Upper bound for category indexes. It is 16 until message 0 overwrites it with categorysize
	 * from the reply. With 3, loadmore requests indexes 1, 2 and 3, and a fourth call only sets
	 * the end text.
	 */
	private int categorysize = 16;

	/**
	 * Ad section, created only when the reply's ad list is non-empty.
	 */
	private LinearLayout adlayoutpanel;

	/**
	 * Two-column topic grid, created only when the zt list is non-empty.
	 */
	private LinearLayout ztlayoutpanel;

	/**
	 * Container of the whole first page. loadAd creates it, the other builders append their
	 * sections to it, and message 10 attaches it to maintjll, so loadAd has to run first.
	 */
	private LinearLayout mainlayoutpanel;

	/**
	 * Four-column broadcaster grid, created only when the by list is non-empty.
	 */
	private LinearLayout bylayoutpanel;

	/**
	 * Holds the section that loadUpdateList built most recently. Each of its three calls adds its
	 * panel to mainlayoutpanel before the next call replaces this reference.
	 */
	private LinearLayout zxlayoutpanel;

	/**
	 * Panel built by loadTj for the latest category reply; message 11 attaches it only if it
	 * received children.
	 */
	private LinearLayout tjlayoutpanel;

	/**
	 * initview has to run before the thread is created because it makes myHandler; a thread
	 * started earlier would be given null. Any exception is swallowed, and the possibly partly
	 * wired view is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_main_tj, container, false);
			dbutil = new DbUtil(getActivity());
			// 搜索框
			LinearLayout searchll = (LinearLayout) view.findViewById(R.id.searchll);
			// Opens the search list through OpenVoiceUtil with the frame's L3 target and manager;
			// exceptions from it are caught and dropped.
			searchll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						OpenVoiceUtil.openSearchList(MyApplication.getInstance().frameUtil.getL3(),
								MyApplication.getInstance().getFrameUtil().getManager());
					} catch (Exception e) {
					}
				}
			});

			// The download helper is kept for onDestroy, which unregisters the receiver it holds.
			dapk = new DownloadApk(getActivity());

			initview();
			// The request tagged main reports to myHandler; its JSON is parsed in the what 0
			// branch of handleMessage, which also reads categorysize.
			MainThread thread = new MainThread(myHandler, "main");
			thread.start();
		} catch (Exception e) {
		}
		return view;
	}

	/**
	 * 初始化界面控制对象
	 */
	private void initview() {
		// The Handler is made here, on the thread running onCreateView, so its messages are
		// handled on that thread's looper. That is where messages 10 and 11 change the view tree.
		try {
			screenWidth = AppUtil.getWidth(getActivity());
			screenHeight = AppUtil.getHeight(getActivity());

			// Shared by the builders and message handlers: each entry maps picurl to a URL and
			// imgview to the ImageView that should show it.
			allpiclist = new ArrayList<HashMap>();

			myHandler = new Handler(this);
			maintjll = (LinearLayout) view.findViewById(R.id.maintjll);

			loadRl = (RelativeLayout) view.findViewById(R.id.loadRl);
			loadpb = (ProgressBar) view.findViewById(R.id.loadpb);
			loadtxt = (TextView) view.findViewById(R.id.loadtxt);

			rlmore = (RelativeLayout) view.findViewById(R.id.rlmore);
			rlmore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loaddata check stops a tap from starting a second request while one is
					// in flight.
					if (!loaddata) {
						loadmore();
					}
				}
			});
			loadmoretxt = (TextView) view.findViewById(R.id.loadmoretxt);
			rlmore.setVisibility(View.GONE);

			borderScrollView = (BorderScrollView) view.findViewById(R.id.scroll_view);
			// onTop is left empty; only reaching the bottom edge pages in more content.
			borderScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {
				@Override
				public void onTop() {
				}

				@Override
				public void onBottom() {
					if (!loaddata) {
						loadmore();
					}
				}
			});

			// 图片加载配置
			options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			translateUtil = new TranslateUtil();
		} catch (Exception e) {
		}
	}

	/**
	 * 加载下一个分类推荐
	 */
	private void loadmore() {
		try {
			// loaddata stays true from this point until message 11 or a failed reply arrives. That
			// blocks duplicate requests from the scroll listener and the "more" row firing
			// together. Once categoryindex passes categorysize the flag is never cleared, so the
			// end-of-list text is set once and later events are ignored.
			loaddata = true;
			// Indexes are 1-based: categoryindex starts at 1 and is compared with <=, so the last
			// index requested equals categorysize.
			if (categoryindex <= categorysize) {
				// A new Handler on this same callback, so its replies land in this fragment's
				// handleMessage. The thread tagged mainvoice is given the index of the single
				// category to fetch.
				MainThread thread = new MainThread(new Handler(this), "mainvoice", categoryindex);
				thread.start();
			} else {
				loadmoretxt.setText("已经到底了！");
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				// The bundle value under json is passed through WebTools.show, and an empty result
				// counts as a failed request.
				final String json = WebTools.show(msg.getData().getString("json"));

				if (!json.equals("")) {
					// categorysize is read before the views are built, so loadmore uses the
					// reply's bound from the first scroll onward.
					categorysize = WebTools.paserInt(JsonUtil.getJsonValue(json, "categorysize"));
					// 后台线程构建界面
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Order matters: loadAd creates mainlayoutpanel and each later
								// call appends below it. This gives, top to bottom: ad, hot list,
								// topics, latest updates, broadcasters, new arrivals.
								loadAd(json);
								List<HashMap> phlist = JsonUtil.getJsonListByKey(json, "phlist");
								loadUpdateList(phlist, "热门推荐");
								loadZt(json);
								List<HashMap> updatelist = JsonUtil.getJsonListByKey(json, "updatelist");
								loadUpdateList(updatelist, "最新更新");
								loadBy(json);
								List<HashMap> zxlist = JsonUtil.getJsonListByKey(json, "zxlist");
								loadUpdateList(zxlist, "新书上架");

								// Message 10 is still sent when some sections were skipped or
								// failed, because each builder catches its own exceptions; only
								// errors in the list lookups or the send reach the catch below.
								Message message = new Message();
								message.what = 10;
								myHandler.sendMessage(message);
							} catch (Exception e) {
								loadtxt.setText("获取服务器数据出现错误！");
								loadpb.setVisibility(View.GONE);
							}
						}
					}).start();
				} else {
					loadtxt.setText("获取服务器数据出现错误！");
					loadpb.setVisibility(View.GONE);
				}
			}

			if (msg.what == 1) {
				// Same empty-string test as message 0; an empty result falls through to the else
				// branch, which reopens the gate.
				final String json = WebTools.show(msg.getData().getString("json"));
				if (!json.equals("")) {
					// 后台线程构建界面
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// loadTj rethrows its failures, so the catch below runs when this
								// reply's views cannot be built.
								loadTj(json);
								Message message = new Message();
								message.what = 11;
								myHandler.sendMessage(message);
							} catch (Exception e) {
								e.printStackTrace();
								// A reply that cannot be built counts as a failed one.
								myHandler.sendEmptyMessage(1);
							}
						}
					}).start();
				} else {
					// A failed category reopens the gate, so the next scroll or tap asks again.
					loaddata = false;
				}
			}

			if (msg.what == 10) {
				// Attaches the prebuilt first page, hides the loading area and reveals the more
				// row.
				maintjll.addView(mainlayoutpanel);
				loadRl.setVisibility(View.GONE);
				rlmore.setVisibility(View.VISIBLE);

				// Walks allpiclist from its last entry to its first, tagging each view with its
				// URL and starting an asynchronous load. The list is not cleared here; the next
				// loadTj clears it before adding its own entries.
				for (int j = allpiclist.size() - 1; j >= 0; j--) {
					HashMap hm = allpiclist.get(j);
					ImageView iv = (ImageView) hm.get("imgview");
					iv.setTag(WebTools.show(hm.get("picurl")));
					ImageLoader.getInstance().displayImage(WebTools.show(hm.get("picurl")), iv, options);
				}
			}

			if (msg.what == 11) {
				// A reply with no category adds nothing.
				if (tjlayoutpanel.getChildCount() > 0) {
					maintjll.addView(tjlayoutpanel);
				}
				// Clearing the flag here is what allows the next scroll-to-bottom or tap to
				// request the next category. categoryindex advances only after a page has been
				// built.
				loaddata = false;
				categoryindex++;

				// At this point allpiclist holds only the pictures of this category, because
				// loadTj cleared it, so earlier sections are not reloaded.
				for (int j = allpiclist.size() - 1; j >= 0; j--) {
					HashMap hm = allpiclist.get(j);
					ImageView iv = (ImageView) hm.get("imgview");
					iv.setTag(WebTools.show(hm.get("picurl")));
					ImageLoader.getInstance().displayImage(WebTools.show(hm.get("picurl")), iv, options);
				}
			}

			if (msg.what == 80) {
				// Replaces the application's current list with the voicelist of the reply. Each
				// item first gets an isdown flag from dbutil, looked up by its id.
				final String json = WebTools.show(msg.getData().getString("json"));
				if (!json.equals("")) {
					List<HashMap> updateList = JsonUtil.getJsonListByKey(json, "voicelist");
					for (int i = 0; i < updateList.size(); i++) {
						updateList.get(i).put("isdown", dbutil
								.isDown(WebTools.show(updateList.get(i).get("id"))));
					}

					// voiceMap is either the initial empty map or, after a thumbnail tap, that
					// item's own map from its section list, so these writes land in that item. It
					// gets page 1 with previous 0 and next 2, totalpage from the reply and state
					// 1.
					voiceMap.put("prepage", "0");
					voiceMap.put("nextpage", "2");
					voiceMap.put("pagenum", "1");
					voiceMap.put("totalpage", JsonUtil.getJsonValue(json, "totalpage"));
					voiceMap.put("state", "1");

					// History is written only while the player is playing, and before setCvt and
					// the list swap, so it runs while the application still holds the previous
					// item and list. A failure here is dropped so the swap still happens.
					if (MyApplication.mediaPlayer != null && MyApplication.mediaPlayer.isPlaying()) {
						try {
							dbutil.addUserHistory();
						} catch (Exception e) {
						}
					}

					MyApplication.getInstance().setCvt(voiceMap);
					// The application's list is cleared and refilled in place rather than
					// replaced, so any holder of that list object sees the new items.
					MyApplication.getInstance().getCvlist().clear();
					for (int i = 0; i < updateList.size(); i++) {
						MyApplication.getInstance().getCvlist().add(updateList.get(i));
					}

					// 列表改变通知
					Intent it = new Intent("com.voice.action.LISTCHANGED");
					it.putExtra("change", 1);
					getActivity().sendBroadcast(it);

					Intent intent = new Intent("com.voice.action.JUMP");
					intent.putExtra("position", 0);
					getActivity().sendBroadcast(intent);
				}
			}

		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Creates mainlayoutpanel and, when the reply has at least one ad, a titled card showing that
	 * ad as a full-width picture. It runs on the worker thread; its views use the application
	 * context and are attached later by message 10.
	 */
	private void loadAd(final String json) {
		try {
			// 主容器
			mainlayoutpanel = new LinearLayout(getActivity().getApplicationContext());
			LinearLayout.LayoutParams mainps = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			mainlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
			mainlayoutpanel.setOrientation(LinearLayout.VERTICAL);
			mainlayoutpanel.setLayoutParams(mainps);

			// 广告列表
			final List<HashMap> adlist = JsonUtil.getJsonListByKey(json, "ad");

			// dp sizes converted to pixels for this screen; line5 and line6 are both 20 dp, and
			// line6 sets the header height of this card.
			int line1 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 1);
			int line2 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 2);
			int line3 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 5);
			int line4 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 8);
			int line5 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 20);
			int line6 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 20);

			// Only adlist.get(0) is shown; later ads are ignored. With no ads the section is
			// skipped, and mainlayoutpanel exists but stays without an ad card.
			if (adlist.size() > 0) {
				final HashMap map = adlist.get(0);

				adlayoutpanel = new LinearLayout(getActivity().getApplicationContext());
				LinearLayout.LayoutParams paramsb1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				adlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
				adlayoutpanel.setOrientation(LinearLayout.VERTICAL);
				adlayoutpanel.setBackgroundColor(Color.WHITE);
				paramsb1.setMargins(0, 0, 0, line3);
				adlayoutpanel.setLayoutParams(paramsb1);

				/** 分割线 */
				android.widget.LinearLayout.LayoutParams linepr2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line1);
				ImageView line2txt = new ImageView(getActivity().getApplicationContext());
				line2txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line2txt.setLayoutParams(linepr2);
				adlayoutpanel.addView(line2txt);

				/** 箭头和标题 */
				RelativeLayout catetitlerl = new RelativeLayout(getActivity().getApplicationContext());
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						line6);
				catetitlerl.setLayoutParams(rparams);

				RelativeLayout.LayoutParams arrowrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				arrowrparams.setMargins(line4, line3, 0, 0);
				arrowrparams.addRule(RelativeLayout.CENTER_VERTICAL);

				ImageView arrowiv = new ImageView(getActivity().getApplicationContext());
				arrowiv.setImageResource(R.drawable.tjarrow);
				arrowiv.setLayoutParams(arrowrparams);
				catetitlerl.addView(arrowiv);

				RelativeLayout.LayoutParams ptparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ptparams.setMargins(line5, 0, 0, 0);
				ptparams.addRule(RelativeLayout.CENTER_VERTICAL);

				TextView catetitletxt = new TextView(getActivity().getApplicationContext());
				catetitletxt.setText("应用推荐");
				catetitletxt.setTextColor(Color.parseColor("#ff000000"));
				catetitletxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				catetitletxt.setLayoutParams(ptparams);
				catetitlerl.addView(catetitletxt);
				adlayoutpanel.addView(catetitlerl);

				LinearLayout.LayoutParams linepr3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, line1);
				ImageView linetxt3 = new ImageView(getActivity().getApplicationContext());
				linetxt3.setBackgroundColor(Color.parseColor("#F7F7F7"));
				linetxt3.setLayoutParams(linepr3);
				adlayoutpanel.addView(linetxt3);

				/**
				 * 内容
				 */
				android.widget.LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
				LinearLayout textLayout = new LinearLayout(getActivity().getApplicationContext());
				textLayout.setGravity(Gravity.CENTER_VERTICAL);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				textLayout.setLayoutParams(linearparams);

				android.widget.LinearLayout.LayoutParams picparamsl1 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, screenWidth / 3);
				final ImageView picview = new ImageView(getActivity().getApplicationContext());
				picview.setImageResource(R.drawable.friends_sends_pictures_no);
				picview.setScaleType(ScaleType.FIT_XY);
				picview.setLayoutParams(picparamsl1);// 设置ImageView对象布局
				picview.setPadding(line2, line2, line2, line2);// 设置间距
				textLayout.addView(picview);

				textLayout.setBackgroundResource(R.drawable.listbg);
				textLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An ad of type 1 opens WebViewActivity with its url and name extras; type
						// 2 and every other type do nothing on tap.
						if (WebTools.show(map.get("types")).equals("1")) {
							Intent webintent = new Intent(v.getContext(), WebViewActivity.class);
							webintent.putExtra("url", WebTools.show(map.get("url")));
							webintent.putExtra("name", WebTools.show(map.get("name")));
							startActivity(webintent);
						}
						if (WebTools.show(map.get("types")).equals("2")) {
						}
					}
				});

				HashMap hmtj = new HashMap();
				// Ad, topic and broadcaster picture paths are joined to HttpUtil.getServer(); the
				// item and category lists use their picurl as given.
				hmtj.put("picurl", HttpUtil.getServer() + WebTools.show(adlist.get(0).get("picurl")));
				hmtj.put("imgview", picview);

				allpiclist.add(hmtj);

				adlayoutpanel.addView(textLayout);

				mainlayoutpanel.addView(adlayoutpanel);

			}

		} catch (Exception e) {
		}
	}

	/**
	 * Appends a two-column grid of topic pictures when the reply has any; a tap opens a list for
	 * that topic's name and keyword.
	 */
	private void loadZt(final String json) {
		try {
			// 主容器
			LinearLayout.LayoutParams mainps = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Repeats the container settings of loadAd and relies on loadAd having already created
			// mainlayoutpanel.
			mainlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
			mainlayoutpanel.setOrientation(LinearLayout.VERTICAL);
			mainlayoutpanel.setLayoutParams(mainps);

			// 专题列表
			final List<HashMap> ztlist = JsonUtil.getJsonListByKey(json, "zt");

			int line1 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 2);
			int line2 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 5);

			if (ztlist.size() > 0) {

				ztlayoutpanel = new LinearLayout(getActivity().getApplicationContext());
				LinearLayout.LayoutParams paramsb1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				ztlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
				ztlayoutpanel.setOrientation(LinearLayout.VERTICAL);
				ztlayoutpanel.setBackgroundColor(Color.WHITE);
				paramsb1.setMargins(0, 0, 0, line2);
				ztlayoutpanel.setLayoutParams(paramsb1);

				// *循环列表

				LinearLayout linear = null;

				// Filler cells that complete the last row: (2 - n % 2) % 2 is 1 for an odd count
				// and 0 for an even one, e.g. 3 topics give 4 cells in 2 rows. The outer % 2 keeps
				// an even count from adding a whole empty row.
				int padcount = (2 - ztlist.size() % 2) % 2;

				for (int j = 0; j < ztlist.size() + padcount; j++) {
					LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					// A row starts at each even index and is added to the panel at that same
					// index, before its second cell. Later cells still show because the same row
					// object keeps receiving them.
					if (j % 2 == 0) {
						linear = new LinearLayout(getActivity().getApplicationContext());
						linear.setGravity(Gravity.CENTER_VERTICAL);
						linear.setOrientation(LinearLayout.HORIZONTAL);
						linear.setLayoutParams(linearparams);
					}

					android.widget.LinearLayout.LayoutParams paramsk1 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
					// Every cell, filler included, has weight 1, so both columns stay the same
					// width.
					LinearLayout textLayout = new LinearLayout(getActivity().getApplicationContext());
					textLayout.setGravity(Gravity.CENTER_VERTICAL);
					textLayout.setOrientation(LinearLayout.VERTICAL);
					textLayout.setLayoutParams(paramsk1);

					if (j < ztlist.size()) {
						android.widget.LinearLayout.LayoutParams picparamsl1 = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, (screenWidth / 2) / 2);
						final ImageView picview = new ImageView(getActivity().getApplicationContext());
						picview.setImageResource(R.drawable.friends_sends_pictures_no);
						picview.setScaleType(ScaleType.FIT_XY);
						picview.setLayoutParams(picparamsl1);// 设置ImageView对象布局

						picview.setPadding(line1, line1, line1, line1);// 设置间距
						textLayout.addView(picview);

						textLayout.setBackgroundResource(R.drawable.listbg);
						// The index is copied into a final local so each anonymous listener
						// captures its own topic.
						final int fi = j;
						textLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OpenVoiceUtil.openByZtList(MyApplication.getInstance().frameUtil.getL4(),
										MyApplication.getInstance().frameUtil.getManager(),
										WebTools.show(ztlist.get(fi).get("name")),
										WebTools.show(ztlist.get(fi).get("keyword")));
							}
						});

						HashMap hmtj = new HashMap();
						hmtj.put("picurl", HttpUtil.getServer() + WebTools.show(ztlist.get(j).get("picurl")));
						hmtj.put("imgview", picview);
						allpiclist.add(hmtj);
					}
					linear.addView(textLayout);

					if (j % 2 == 0) {
						ztlayoutpanel.addView(linear);
					}

				}

				mainlayoutpanel.addView(ztlayoutpanel);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Appends a titled four-column grid of broadcaster pictures with names when the reply has any;
	 * a tap opens a list by the entry's name and keyword, as topic taps do.
	 */
	private void loadBy(final String json) {
		try {
			final List<HashMap> bylist = JsonUtil.getJsonListByKey(json, "by");

			int line1 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 1);
			int line2 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 5);
			int line3 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 8);
			int line4 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 20);

			if (bylist.size() > 0) {

				bylayoutpanel = new LinearLayout(getActivity().getApplicationContext());
				LinearLayout.LayoutParams paramsb1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				bylayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
				bylayoutpanel.setOrientation(LinearLayout.VERTICAL);
				bylayoutpanel.setBackgroundColor(Color.WHITE);
				paramsb1.setMargins(0, 0, 0, line2);
				bylayoutpanel.setLayoutParams(paramsb1);

				/** 分割线 */
				android.widget.LinearLayout.LayoutParams linepr2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line1);
				ImageView line2txt = new ImageView(getActivity().getApplicationContext());
				line2txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line2txt.setLayoutParams(linepr2);
				bylayoutpanel.addView(line2txt);

				/** 箭头和标题 */
				RelativeLayout catetitlerl = new RelativeLayout(getActivity().getApplicationContext());
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						line4 * 2);
				catetitlerl.setLayoutParams(rparams);

				RelativeLayout.LayoutParams arrowrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				arrowrparams.setMargins(line3, line2, 0, 0);
				arrowrparams.addRule(RelativeLayout.CENTER_VERTICAL);

				ImageView arrowiv = new ImageView(getActivity().getApplicationContext());
				arrowiv.setImageResource(R.drawable.tjarrow);
				arrowiv.setLayoutParams(arrowrparams);
				catetitlerl.addView(arrowiv);

				RelativeLayout.LayoutParams ptparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ptparams.setMargins(line4, 0, 0, 0);
				ptparams.addRule(RelativeLayout.CENTER_VERTICAL);

				TextView catetitletxt = new TextView(getActivity().getApplicationContext());
				catetitletxt.setText("播音推荐");
				catetitletxt.setTextColor(Color.parseColor("#ff000000"));
				catetitletxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				catetitletxt.setLayoutParams(ptparams);
				catetitlerl.addView(catetitletxt);
				bylayoutpanel.addView(catetitlerl);

				android.widget.LinearLayout.LayoutParams linepr3 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line1);
				ImageView line3txt = new ImageView(getActivity().getApplicationContext());
				line3txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line3txt.setLayoutParams(linepr3);
				bylayoutpanel.addView(line3txt);

				// *循环列表

				LinearLayout linear = null;

				// (4 - n % 4) % 4 filler cells complete the last row of four, e.g. 5 entries get 3
				// fillers and 8 cells in 2 rows, while 8 entries get none.
				int padcount = (4 - bylist.size() % 4) % 4;

				for (int j = 0; j < bylist.size() + padcount; j++) {
					LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, 1);
					// Same row pattern as the topic grid: a new row at each multiple of four,
					// added to the panel when its first cell is added.
					if (j % 4 == 0) {
						linear = new LinearLayout(getActivity().getApplicationContext());
						linear.setGravity(Gravity.CENTER_VERTICAL);
						linear.setOrientation(LinearLayout.HORIZONTAL);
						linear.setLayoutParams(linearparams);
					}

					LinearLayout recommend = new LinearLayout(getActivity().getApplicationContext());
					android.widget.LinearLayout.LayoutParams paramsk1 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
					recommend.setGravity(Gravity.CENTER_VERTICAL);
					recommend.setOrientation(LinearLayout.VERTICAL);
					recommend.setLayoutParams(paramsk1);

					if (j < bylist.size()) {
						android.widget.LinearLayout.LayoutParams picparamsl1 = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, screenWidth / 4);
						final ImageView picview = new ImageView(getActivity().getApplicationContext());
						picview.setImageResource(R.drawable.friends_sends_pictures_no);
						picview.setScaleType(ScaleType.FIT_XY);
						picview.setLayoutParams(picparamsl1);// 设置ImageView对象布局
						picview.setPadding(line2, line2, line2, line2);// 设置间距
						recommend.addView(picview);

						HashMap hmtj = new HashMap();
						hmtj.put("picurl", HttpUtil.getServer() + WebTools.show(bylist.get(j).get("picurl")));
						hmtj.put("imgview", picview);
						allpiclist.add(hmtj);

						android.widget.LinearLayout.LayoutParams paramsk3 = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						TextView name = new TextView(getActivity().getApplicationContext());
						// Gravity becomes CENTER once a picture and name are added, so filled
						// cells centre their content while filler cells keep CENTER_VERTICAL.
						recommend.setGravity(Gravity.CENTER);
						name.setText(WebTools.show(bylist.get(j).get("name")));
						name.setTextColor(Color.parseColor("#ff000000"));
						name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
						name.setSingleLine(true);
						name.setLayoutParams(paramsk3);
						recommend.addView(name);
						recommend.setBackgroundResource(R.drawable.listbg);

						final int fi = j;
						recommend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OpenVoiceUtil.openByZtList(MyApplication.getInstance().frameUtil.getL4(),
										MyApplication.getInstance().frameUtil.getManager(),
										WebTools.show(bylist.get(fi).get("name")),
										WebTools.show(bylist.get(fi).get("keyword")));
							}
						});

					}

					linear.addView(recommend);

					if (j % 4 == 0) {
						bylayoutpanel.addView(linear);
					}

				}

				mainlayoutpanel.addView(bylayoutpanel);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * 更新列表
	 * 
	 */
	private void loadUpdateList(final List<HashMap> updatelist, final String typesname) {
		try {
			int line1 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 1);
			int line2 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 5);
			int line3 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 8);
			int line4 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 15);
			int line5 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 20);

			if (updatelist.size() > 0) {
				zxlayoutpanel = new LinearLayout(getActivity().getApplicationContext());
				LinearLayout.LayoutParams paramsb1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				zxlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
				zxlayoutpanel.setOrientation(LinearLayout.VERTICAL);
				zxlayoutpanel.setBackgroundColor(Color.WHITE);
				paramsb1.setMargins(0, 0, 0, line2);
				zxlayoutpanel.setLayoutParams(paramsb1);

				/** 分割线 */
				android.widget.LinearLayout.LayoutParams linepr2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line1);
				ImageView line2txt = new ImageView(getActivity().getApplicationContext());
				line2txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line2txt.setLayoutParams(linepr2);
				zxlayoutpanel.addView(line2txt);

				/** 箭头和标题 */
				RelativeLayout catetitlerl = new RelativeLayout(getActivity().getApplicationContext());
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						line5 * 2);
				catetitlerl.setLayoutParams(rparams);

				RelativeLayout.LayoutParams arrowrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				arrowrparams.setMargins(line3, line2, 0, 0);
				arrowrparams.addRule(RelativeLayout.CENTER_VERTICAL);

				ImageView arrowiv = new ImageView(getActivity().getApplicationContext());
				arrowiv.setImageResource(R.drawable.tjarrow);
				arrowiv.setLayoutParams(arrowrparams);
				catetitlerl.addView(arrowiv);

				RelativeLayout.LayoutParams ptparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ptparams.setMargins(line5, 0, 0, 0);
				ptparams.addRule(RelativeLayout.CENTER_VERTICAL);

				TextView catetitletxt = new TextView(getActivity().getApplicationContext());
				catetitletxt.setText(typesname);
				catetitletxt.setTextColor(Color.parseColor("#ff000000"));
				catetitletxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				catetitletxt.setLayoutParams(ptparams);
				catetitlerl.addView(catetitletxt);

				RelativeLayout.LayoutParams ptmparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ptmparams.setMargins(0, 0, line5, 0);
				ptmparams.addRule(RelativeLayout.CENTER_VERTICAL);
				ptmparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				TextView catetitlemtxt = new TextView(getActivity().getApplicationContext());
				catetitlemtxt.setText("更多");
				catetitlemtxt.setTextColor(Color.parseColor("#ff000000"));
				catetitlemtxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				catetitlemtxt.setLayoutParams(ptmparams);
				catetitlerl.addView(catetitlemtxt);

				RelativeLayout.LayoutParams drparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				drparams.setMargins(0, 0, line2, 0);
				drparams.addRule(RelativeLayout.CENTER_VERTICAL);
				drparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				ImageView arrowmoreiv = new ImageView(getActivity().getApplicationContext());
				arrowmoreiv.setImageResource(R.drawable.mm_submenu);
				arrowmoreiv.setScaleType(ScaleType.MATRIX);
				arrowmoreiv.setLayoutParams(drparams);
				catetitlerl.addView(arrowmoreiv);

				catetitlerl.setBackgroundResource(R.drawable.listbg);

				catetitlerl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The section title is passed as both name and keyword to the list opener.
						OpenVoiceUtil.openByZtList(MyApplication.getInstance().frameUtil.getL4(),
								MyApplication.getInstance().frameUtil.getManager(), typesname, typesname);
					}
				});

				zxlayoutpanel.addView(catetitlerl);

				android.widget.LinearLayout.LayoutParams linepr3 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line1);
				ImageView line3txt = new ImageView(getActivity().getApplicationContext());
				line3txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line3txt.setLayoutParams(linepr3);
				zxlayoutpanel.addView(line3txt);

				// *循环列表

				for (int j = 0; j < updatelist.size(); j++) {

					LinearLayout linear = new LinearLayout(getActivity().getApplicationContext());
					LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					linear.setGravity(Gravity.CENTER_VERTICAL);
					linear.setOrientation(LinearLayout.HORIZONTAL);
					linear.setLayoutParams(linearparams);
					linear.setPadding(line2, line2, line2, line2);
					linear.setBackgroundResource(R.drawable.border);

					/** 图片内部容器 **/
					RelativeLayout updaterl1 = new RelativeLayout(getActivity().getApplicationContext());
					RelativeLayout.LayoutParams picupdaterparams1 = new RelativeLayout.LayoutParams(
							screenWidth / 6 + line2, screenWidth / 6 + line4);
					updaterl1.setLayoutParams(picupdaterparams1);

					final ImageView updateiv1 = new ImageView(getActivity().getApplicationContext());
					updateiv1.setImageResource(R.drawable.friends_sends_pictures_no);
					updateiv1.setScaleType(ScaleType.FIT_XY);
					updateiv1.setLayoutParams(picupdaterparams1);// 设置ImageView对象布局
					updaterl1.addView(updateiv1);

					HashMap hm1 = new HashMap();
					hm1.put("picurl", WebTools.show(updatelist.get(j).get("picurl")));
					hm1.put("imgview", updateiv1);
					allpiclist.add(hm1);

					// Play badge, a twelfth of the width square, pinned to the bottom right corner
					// of the thumbnail.
					RelativeLayout.LayoutParams playparams1 = new RelativeLayout.LayoutParams(screenWidth / 12,
							screenWidth / 12);
					playparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					playparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					ImageView playiv1 = new ImageView(getActivity().getApplicationContext());
					playiv1.setImageResource(R.drawable.play2);
					playiv1.setLayoutParams(linearparams);
					playiv1.setLayoutParams(playparams1);
					updaterl1.addView(playiv1);

					final int fi = j;

					updaterl1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Builds a Page for the tapped item (its id, page 1, ordercolumn 80)
							// and starts translateUtil's animation from the thumbnail, handing it
							// myHandler. voiceMap is pointed at this item's own map, and message
							// 80 later writes the paging keys into it.
							Page page = new Page();
							page.setTypeId(WebTools.show(updatelist.get(fi).get("id")));
							page.setPageNum(1);
							page.setOrdercolumn("80");

							// 播放进度框数据设置
							voiceMap = updatelist.get(fi);

							int location[] = new int[2];
							// 获取控件坐标
							updateiv1.getLocationOnScreen(location);

							// Screen coordinates are read at tap time, so they follow the current
							// scroll position.
							int startX = location[0];
							int startY = location[1];

							translateUtil.setGifpic(MyApplication.getInstance().frameUtil.getGifpic());
							translateUtil
									.setContainerpic(MyApplication.getInstance().frameUtil.getContainerpic());
							translateUtil.setX(startX);
							translateUtil.setY(startY);
							translateUtil.setHeight(screenHeight);
							translateUtil.setPage(page);
							translateUtil.setMyHandler(myHandler);
							// 执行动画往上移动
							translateUtil.playTranslate();
						}
					});

					linear.addView(updaterl1);

					android.widget.LinearLayout.LayoutParams paramsk1 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, screenWidth / 6 + line4, 1);
					LinearLayout textLayout = new LinearLayout(getActivity().getApplicationContext());
					textLayout.setOrientation(LinearLayout.VERTICAL);
					textLayout.setLayoutParams(paramsk1);
					paramsk1.setMargins(line2, 0, 0, 0);

					android.widget.LinearLayout.LayoutParams paramst1 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView title = new TextView(getActivity().getApplicationContext());
					title.setText(WebTools.show(updatelist.get(j).get("name")));
					title.setTextColor(Color.parseColor("#ff000000"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					title.setSingleLine(true);
					title.setLayoutParams(paramst1);
					textLayout.addView(title);

					android.widget.LinearLayout.LayoutParams paramst2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView voiceat = new TextView(getActivity().getApplicationContext());
					voiceat.setText(WebTools.show(updatelist.get(j).get("zz")) + " "
							+ WebTools.show(updatelist.get(j).get("by")));
					voiceat.setTextColor(Color.parseColor("#ff000000"));
					voiceat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					voiceat.setSingleLine(true);
					voiceat.setLayoutParams(paramst2);
					textLayout.addView(voiceat);

					android.widget.LinearLayout.LayoutParams paramst3 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView voiceup = new TextView(getActivity().getApplicationContext());
					voiceup.setText("收听：" + WebTools.show(updatelist.get(j).get("viewtime")) + " "
							+ WebTools.show(updatelist.get(j).get("zt")));
					voiceup.setTextColor(Color.parseColor("#ff000000"));
					voiceup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					voiceup.setSingleLine(true);
					voiceup.setLayoutParams(paramst3);
					textLayout.addView(voiceup);

					android.widget.LinearLayout.LayoutParams paramst4 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView voicetime = new TextView(getActivity().getApplicationContext());
					voicetime.setText("更新时间：" + WebTools.show(updatelist.get(j).get("updatetime")));
					voicetime.setTextColor(Color.parseColor("#ff000000"));
					voicetime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					voicetime.setSingleLine(true);
					voicetime.setLayoutParams(paramst4);
					textLayout.addView(voicetime);

					textLayout.setBackgroundResource(R.drawable.listbg);

					textLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The item's HashMap goes to ViewActivity whole, under the extra map.
							Intent viweintent = new Intent(v.getContext(), ViewActivity.class);
							viweintent.putExtra("map", updatelist.get(fi));
							startActivity(viweintent);
						}
					});

					linear.addView(textLayout);

					zxlayoutpanel.addView(linear);

					android.widget.LinearLayout.LayoutParams linepr4 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, line2);
					ImageView line2txt4 = new ImageView(getActivity().getApplicationContext());
					line2txt4.setBackgroundColor(Color.parseColor("#F7F7F7"));
					line2txt4.setLayoutParams(linepr4);
					zxlayoutpanel.addView(line2txt4);
				}

				mainlayoutpanel.addView(zxlayoutpanel);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Builds tjlayoutpanel for one category reply. The tj array may hold several categories, each
	 * with its items embedded as a JSON string under tjlist. Unlike the other builders, it
	 * rethrows any exception as RuntimeException, so the worker in message 1 sees the failure.
	 */
	private void loadTj(final String json) {
		try {
			final List<HashMap> tjlist = JsonUtil.getJsonListByKey(json, "tj");

			int line1 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 1);
			int line2 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 5);
			int line4 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 15);

			int line3 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 8);
			int line5 = DipPixUtil.dip2px(getActivity().getApplicationContext(), 20);

			// Cleared before adding, so message 11 walks only this reply's pictures.
			allpiclist.clear();

			// Each category in "tj" gets a header and its item rows in tjlayoutpanel, the one
			// panel of this reply.
			tjlayoutpanel = new LinearLayout(getActivity().getApplicationContext());
			LinearLayout.LayoutParams paramsb1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			tjlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
			tjlayoutpanel.setOrientation(LinearLayout.VERTICAL);
			tjlayoutpanel.setBackgroundColor(Color.WHITE);
			paramsb1.setMargins(0, 0, 0, line2);
			tjlayoutpanel.setLayoutParams(paramsb1);
			for (int z = 0; z < tjlist.size(); z++) {
				// Each category's items are parsed from the string stored in its entry, separately
				// from the outer reply.
				final List<HashMap> voicehot = JsonUtil.getJsonList(WebTools.show(tjlist.get(z).get("tjlist")));
				/** 分割线 */
				android.widget.LinearLayout.LayoutParams linepr2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line1);
				ImageView line2txt = new ImageView(getActivity().getApplicationContext());
				line2txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line2txt.setLayoutParams(linepr2);
				tjlayoutpanel.addView(line2txt);

				/** 箭头和标题 */
				RelativeLayout catetitlerl = new RelativeLayout(getActivity().getApplicationContext());
				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						line5 * 2);
				catetitlerl.setLayoutParams(rparams);

				RelativeLayout.LayoutParams arrowrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				arrowrparams.setMargins(line3, line2, 0, 0);
				arrowrparams.addRule(RelativeLayout.CENTER_VERTICAL);

				ImageView arrowiv = new ImageView(getActivity().getApplicationContext());
				arrowiv.setImageResource(R.drawable.tjarrow);
				arrowiv.setLayoutParams(arrowrparams);
				catetitlerl.addView(arrowiv);

				RelativeLayout.LayoutParams ptparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ptparams.setMargins(line5, 0, 0, 0);
				ptparams.addRule(RelativeLayout.CENTER_VERTICAL);

				TextView catetitletxt = new TextView(getActivity().getApplicationContext());
				// The title is the category name with the recommendation suffix, read directly
				// from the entry without WebTools.show.
				catetitletxt.setText(tjlist.get(z).get("categoryname") + "推荐");
				catetitletxt.setTextColor(Color.parseColor("#ff000000"));
				catetitletxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				catetitletxt.setLayoutParams(ptparams);
				catetitlerl.addView(catetitletxt);

				RelativeLayout.LayoutParams ptmparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				ptmparams.setMargins(0, 0, line5, 0);
				ptmparams.addRule(RelativeLayout.CENTER_VERTICAL);
				ptmparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				TextView catetitlemtxt = new TextView(getActivity().getApplicationContext());
				catetitlemtxt.setText("更多");
				catetitlemtxt.setTextColor(Color.parseColor("#ff000000"));
				catetitlemtxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				catetitlemtxt.setLayoutParams(ptmparams);
				catetitlerl.addView(catetitlemtxt);

				RelativeLayout.LayoutParams drparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				drparams.setMargins(0, 0, line2, 0);
				drparams.addRule(RelativeLayout.CENTER_VERTICAL);
				drparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				ImageView arrowmoreiv = new ImageView(getActivity().getApplicationContext());
				arrowmoreiv.setImageResource(R.drawable.mm_submenu);
				arrowmoreiv.setScaleType(ScaleType.MATRIX);
				arrowmoreiv.setLayoutParams(drparams);
				catetitlerl.addView(arrowmoreiv);

				catetitlerl.setBackgroundResource(R.drawable.listbg);

				final int fi = z;
				// A tap on the header opens the full category list through the L2 target by
				// categoryid and categoryname.
				catetitlerl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						OpenVoiceUtil.openList(MyApplication.getInstance().frameUtil.getL2(),
								MyApplication.getInstance().frameUtil.getManager(),
								WebTools.show(tjlist.get(fi).get("categoryid")),
								WebTools.show(tjlist.get(fi).get("categoryname")));
					}
				});

				tjlayoutpanel.addView(catetitlerl);

				android.widget.LinearLayout.LayoutParams linepr3 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, line2);
				ImageView line3txt = new ImageView(getActivity().getApplicationContext());
				line3txt.setBackgroundColor(Color.parseColor("#F7F7F7"));
				line3txt.setLayoutParams(linepr3);
				tjlayoutpanel.addView(line3txt);

				// *循环列表

				for (int j = 0; j < voicehot.size(); j++) {

					LinearLayout linear = new LinearLayout(getActivity().getApplicationContext());
					LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					linear.setGravity(Gravity.CENTER_VERTICAL);
					linear.setOrientation(LinearLayout.HORIZONTAL);
					linear.setLayoutParams(linearparams);
					linear.setPadding(line2, line2, line2, line2);
					linear.setBackgroundResource(R.drawable.border);

					/** 图片内部容器 **/
					RelativeLayout updaterl1 = new RelativeLayout(getActivity().getApplicationContext());
					RelativeLayout.LayoutParams picupdaterparams1 = new RelativeLayout.LayoutParams(
							screenWidth / 6 + line2, screenWidth / 6 + line4);
					updaterl1.setLayoutParams(picupdaterparams1);

					final ImageView updateiv1 = new ImageView(getActivity().getApplicationContext());
					updateiv1.setImageResource(R.drawable.friends_sends_pictures_no);
					updateiv1.setScaleType(ScaleType.FIT_XY);
					updateiv1.setLayoutParams(picupdaterparams1);// 设置ImageView对象布局
					updaterl1.addView(updateiv1);

					HashMap hm1 = new HashMap();
					hm1.put("picurl", WebTools.show(voicehot.get(j).get("picurl")));
					hm1.put("imgview", updateiv1);
					allpiclist.add(hm1);

					RelativeLayout.LayoutParams playparams1 = new RelativeLayout.LayoutParams(screenWidth / 12,
							screenWidth / 12);
					playparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					playparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					ImageView playiv1 = new ImageView(getActivity().getApplicationContext());
					playiv1.setImageResource(R.drawable.play2);
					playiv1.setLayoutParams(linearparams);
					playiv1.setLayoutParams(playparams1);
					updaterl1.addView(playiv1);

					final int fj = j;
					// Same tap behaviour as in loadUpdateList: a Page for this item, voiceMap
					// pointed at its map, and the animation started from the thumbnail's screen
					// position.
					updaterl1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Page page = new Page();
							page.setTypeId(WebTools.show(voicehot.get(fj).get("id")));
							page.setPageNum(1);
							page.setOrdercolumn("80");

							// 播放进度框数据设置
							voiceMap = voicehot.get(fj);

							int location[] = new int[2];
							// 获取控件坐标
							updateiv1.getLocationOnScreen(location);

							int startX = location[0];
							int startY = location[1];

							translateUtil.setGifpic(MyApplication.getInstance().frameUtil.getGifpic());
							translateUtil
									.setContainerpic(MyApplication.getInstance().frameUtil.getContainerpic());
							translateUtil.setX(startX);
							translateUtil.setY(startY);
							translateUtil.setHeight(screenHeight);
							translateUtil.setPage(page);
							translateUtil.setMyHandler(myHandler);
							// 执行动画往上移动
							translateUtil.playTranslate();
						}
					});

					linear.addView(updaterl1);

					android.widget.LinearLayout.LayoutParams paramsk1 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, screenWidth / 6 + line4, 1);
					LinearLayout textLayout = new LinearLayout(getActivity().getApplicationContext());
					textLayout.setOrientation(LinearLayout.VERTICAL);
					textLayout.setLayoutParams(paramsk1);
					paramsk1.setMargins(line2, 0, 0, 0);

					android.widget.LinearLayout.LayoutParams paramst1 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView title = new TextView(getActivity().getApplicationContext());
					title.setText(WebTools.show(voicehot.get(j).get("name")));
					title.setTextColor(Color.parseColor("#ff000000"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					title.setSingleLine(true);
					title.setLayoutParams(paramst1);
					textLayout.addView(title);

					android.widget.LinearLayout.LayoutParams paramst2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView voiceat = new TextView(getActivity().getApplicationContext());
					voiceat.setText(WebTools.show(voicehot.get(j).get("zz")) + " "
							+ WebTools.show(voicehot.get(j).get("by")));
					voiceat.setTextColor(Color.parseColor("#ff000000"));
					voiceat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					voiceat.setSingleLine(true);
					voiceat.setLayoutParams(paramst2);
					textLayout.addView(voiceat);

					android.widget.LinearLayout.LayoutParams paramst3 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView voiceup = new TextView(getActivity().getApplicationContext());
					voiceup.setText("收听：" + WebTools.show(voicehot.get(j).get("viewtime")) + " "
							+ WebTools.show(voicehot.get(j).get("zt")));
					voiceup.setTextColor(Color.parseColor("#ff000000"));
					voiceup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					voiceup.setSingleLine(true);
					voiceup.setLayoutParams(paramst3);
					textLayout.addView(voiceup);

					android.widget.LinearLayout.LayoutParams paramst4 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
					TextView voicetime = new TextView(getActivity().getApplicationContext());
					voicetime.setText("更新时间：" + WebTools.show(voicehot.get(j).get("updatetime")));
					voicetime.setTextColor(Color.parseColor("#ff000000"));
					voicetime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					voicetime.setSingleLine(true);
					voicetime.setLayoutParams(paramst4);
					textLayout.addView(voicetime);

					textLayout.setBackgroundResource(R.drawable.listbg);

					textLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent viweintent = new Intent(v.getContext(), ViewActivity.class);
							// The item's HashMap goes to ViewActivity whole, as in loadUpdateList.
							viweintent.putExtra("map", voicehot.get(fj));
							startActivity(viweintent);
						}
					});

					linear.addView(textLayout);

					tjlayoutpanel.addView(linear);

					android.widget.LinearLayout.LayoutParams linepr4 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, line2);
					ImageView line2txt4 = new ImageView(getActivity().getApplicationContext());
					line2txt4.setBackgroundColor(Color.parseColor("#F7F7F7"));
					line2txt4.setLayoutParams(linepr4);
					tjlayoutpanel.addView(line2txt4);
				}
			}
		} catch (Exception e) {
			// Wrapping the failure lets the calling worker thread treat it as a failed reply
			// instead of sending message 11 with a half-built panel.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver held by dapk is unregistered while the fragment is still attached, so
		// getActivity() is available here.
		getActivity().unregisterReceiver(dapk.getCompleteReceiver());
	}
}
