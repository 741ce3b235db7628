/*
 * Shows the detail screen for one audio item, described by a HashMap passed to setVoiceMap,
 * together with a paged list of comments. onCreateView inflates the layout and fills the header
 * from the map. It then starts background ViewThread requests, whose replies come back through
 * handleMessage keyed by msg.what. The shared Page object carries the next comment page, the total
 * page count and any comment text being posted. loaddata keeps scroll events and taps from
 * overlapping page loads. Like, favorite and post-comment actions each start their own request,
 * and their replies update the screen or show a toast.
 */
package com.galmedex.mkl.voice.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.view.BorderScrollView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ViewThread;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own Handler.Callback, so every background reply is handled on the thread that
 * created myHandler in onCreateView, where views may be changed.
 */
public class VoiceViewFragment extends Fragment implements Handler.Callback {

	private View view;
	private AlertDialog commentDialog;
	private ImageView voiceviewpic;
	private TextView zannum,voiceviewzz, voiceviewby, voiceviewzt, voiceviewjs,
			voiceviewgxrq, voiceviewviewtime, voicedes;
	private RelativeLayout zanrl, favrl,rlmore;
	private LinearLayout plll, commentll;
	private BorderScrollView borderScrollView;


	/**
	 * Item data keyed by strings such as id, des and picurl. It must be set through setVoiceMap
	 * before onCreateView, because the header fill and every request read it.
	 */
	private HashMap voiceMap;
	private Handler myHandler;
	/**
	 * Shared by every comment request and by handleMessage. pageNum is the next page to fetch,
	 * totalpage is taken from each reply, and title carries the text of a comment being posted.
	 */
	private Page page;

	private boolean loaddata = false;
	private TextView loadmoretxt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Any exception here is swallowed and whatever view was built is still returned. initview
		// must run before initdata, which writes into the text views that initview looks up.
		try {
			view = inflater
					.inflate(R.layout.fragment_view, container, false);
			initview();
			initdata();
			plll = (LinearLayout) view.findViewById(R.id.plll);
			commentll = (LinearLayout) view.findViewById(R.id.commentll);
			// Comments start at page 1, and each non-empty getvoicecomment reply moves pageNum on
			// by one.
			page = new Page();
			page.setPageNum(1);
			rlmore = (RelativeLayout) view.findViewById(R.id.rlmore);
			rlmore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (loaddata == false) {
							loadmore();
						}
					} catch (Exception ex) {
					}
				}
			});
			loadmoretxt = (TextView) view.findViewById(R.id.loadmoretxt);
			// Stays hidden until loadcommentlist renders at least one comment row.
			rlmore.setVisibility(View.GONE);
			borderScrollView = (BorderScrollView) view
					.findViewById(R.id.scroll_view);
			// Reaching the bottom of the scroll view triggers the same guarded load as tapping the
			// more row.
			borderScrollView
					.setOnBorderListener(new BorderScrollView.OnBorderListener() {

						@Override
						public void onTop() {
						}

						@Override
						public void onBottom() {
							try {
								if (loaddata == false) {
									loadmore();
								}
							} catch (Exception ex) {
							}
						}
					});
			initCommentDialog();
			// Created before any request starts, so every ViewThread has a target for its reply.
			// The click listeners read this field only when tapped.
			myHandler = new Handler(this);
			ViewThread vt1 = new ViewThread(myHandler, "getvoiceview", WebTools
					.show(voiceMap.get("id")));
			vt1.start();
			// Page 1 of the comments is requested alongside the item details, and the two replies
			// may arrive in either order.
			ViewThread vt2 = new ViewThread(myHandler, "getvoicecomment",
					WebTools.show(voiceMap.get("id")), page);
			vt2.start();
		} catch (Exception ex) {
		}
		return view;
	}

	private void initCommentDialog() {
		// Built once and reused for every post, so the input view and its button listener exist
		// only once.
		View dialogview = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_comment, null);
		commentDialog = new AlertDialog.Builder(getActivity()).create();
		commentDialog.setView(dialogview, 0, 0, 0, 0);
		final EditText comment_input = (EditText) dialogview
				.findViewById(R.id.comment_input);
		Button btn_push_comment = (Button) dialogview
				.findViewById(R.id.btn_push_comment);
		btn_push_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty input sends nothing, but the dialog is dismissed either way. The text
					// travels in page's title, so the post request gets the same Page object that
					// paging uses.
					String title = comment_input.getText().toString();
					if (!title.equals("")) {
						page.setTitle(title);
						ViewThread vt = new ViewThread(myHandler, "comment",
								WebTools.show(voiceMap.get("id")), page);
						vt.start();
					}
					commentDialog.dismiss();
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Fetches the next comment page. loaddata is set before the request and cleared when its reply
	 * arrives, even an empty or failed one. This stops the scroll-bottom event and the more-button
	 * tap from firing duplicate requests.
	 */
	private void loadmore() {
		try {
			// Requests are made only while plll is visible.
			if (plll.getVisibility() == View.VISIBLE) {
				loaddata = true;
				// With totalpage 3, pages 1, 2 and 3 are fetched and pageNum reaches 4, so the
				// next call shows the end-of-list text instead of requesting.
				if (page.getPageNum() <= page.getTotalpage()) {
					ViewThread vt = new ViewThread(myHandler,
							"getvoicecomment", WebTools.show(voiceMap
									.get("id")), page);
					vt.start();
				} else {
					loadmoretxt.setText("已经到底了！");
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Each like or favorite tap starts a new request with no local guard. A reply with status 300
	 * is shown as a toast saying it was already done.
	 */
	private void initview() {
		try {
			voiceviewpic = (ImageView) view.findViewById(R.id.voiceviewpic);
			zanrl = (RelativeLayout) view.findViewById(R.id.zanrl);
			zanrl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewThread vt = new ViewThread(myHandler, "zan", WebTools
							.show(voiceMap.get("id")));
					vt.start();
				}
			});
			favrl = (RelativeLayout) view.findViewById(R.id.favrl);
			favrl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewThread vt = new ViewThread(myHandler, "fav", WebTools
							.show(voiceMap.get("id")));
					vt.start();
				}
			});
			Button commentsub = (Button) view.findViewById(R.id.commentsub);
			commentsub.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					commentDialog.show();
				}
			});
			voiceviewzz = (TextView) view.findViewById(R.id.voiceviewzz);
			voiceviewby = (TextView) view.findViewById(R.id.voiceviewby);
			voiceviewzt = (TextView) view.findViewById(R.id.voiceviewzt);
			voiceviewjs = (TextView) view.findViewById(R.id.voiceviewjs);
			voiceviewgxrq = (TextView) view.findViewById(R.id.voiceviewgxrq);
			voiceviewviewtime = (TextView) view
					.findViewById(R.id.voiceviewviewtime);
			voicedes = (TextView) view.findViewById(R.id.voicedes);
			zannum = (TextView) view.findViewById(R.id.zannum);
		} catch (Exception ex) {
		}
	}

	/**
	 * Header labels wrap map values with fixed prefixes and suffixes. If des gives an empty string
	 * through show, a placeholder description is shown instead.
	 */
	private void initdata() {
		try {
			voiceviewzz.setText(WebTools.showEx(voiceMap.get("zz")));
			voiceviewby.setText(WebTools.showEx(voiceMap.get("by")));
			voiceviewzt.setText(WebTools.showEx(voiceMap.get("zt")));
			voiceviewjs.setText("集数:" + WebTools.showEx(voiceMap.get("js"))
					+ "集");
			voiceviewgxrq.setText("更新:"
					+ WebTools.showEx(voiceMap.get("updatetime")));
			voiceviewviewtime.setText("播放:"
					+ WebTools.showEx(voiceMap.get("viewtime")) + "次");
			ImageLoader.getInstance().displayImage(
					WebTools.showEx(voiceMap.get("picurl")), voiceviewpic);
			if (!WebTools.show(voiceMap.get("des")).equals("")) {
				voicedes.setText(WebTools.show(voiceMap.get("des")));
			} else {
				voicedes.setText("小说暂无详情介绍");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts over: fields are refilled and comments restart from page 1. The description shows the
	 * local text, or a placeholder, until the getvoiceview reply supplies "des".
	 */
	public void reload() {
		voicedes.setText("小说暂无详细介绍");
		initdata();
		ViewThread task = new ViewThread(new Handler(this), "getvoiceview", WebTools
				.show(voiceMap.get("id")));
		task.start();

		page.setPageNum(1);
		// Rows from earlier pages are removed so that page 1 is not shown twice after the reset.
		commentll.removeAllViews();
		ViewThread vt = new ViewThread(myHandler, "getvoicecomment", WebTools
				.show(voiceMap.get("id")), page);
		vt.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 查看
		if (msg.what == 0) {
			String json = WebTools.show(msg.getData().getString("json"));
			if (!json.equals("")) {
				String status = WebTools.show(JsonUtil.getJsonValue(json,
						"status"));
				if (status.equals("0")) {
					Toast.makeText(MyApplication.context,
							"获取服务器数据出现错误！", Toast.LENGTH_LONG).show();
				}
				if (status.equals("200")) {
					if (!WebTools.show(JsonUtil.getJsonValue(json, "des"))
							.equals("")) {
						voicedes.setText(WebTools.show(JsonUtil.getJsonValue(
								json, "des")));
					}
					if (!WebTools.show(JsonUtil.getJsonValue(json, "zannum"))
							.equals("")) {
						zannum.setText(WebTools.show(JsonUtil.getJsonValue(
								json, "zannum")));
					}
				}
			}
		}
		// 点赞
		if (msg.what == 1) {
			String json = WebTools.show(msg.getData().getString("json"));
			if (!json.equals("")) {
				String status = WebTools.show(JsonUtil.getJsonValue(json,
						"status"));
				if (status.equals("200")) {
					// A success increments the shown count locally instead of refetching it, for
					// example 12 becomes 13.
					zannum.setText(String.valueOf(WebTools.paserInt(zannum
							.getText().toString()) + 1));
				}
				if (status.equals("300")) {
					Toast.makeText(MyApplication.context,
							"您已经赞过了！", Toast.LENGTH_LONG).show();
				}
			}
		}
		// 收藏
		if (msg.what == 3) {
			String json = WebTools.show(msg.getData().getString("json"));
			if (!json.equals("")) {
				String status = WebTools.show(JsonUtil.getJsonValue(json,
						"status"));
				if (status.equals("200")) {
					// Sets an application-wide flag in MyApplication on a successful favorite.
					MyApplication.fav = true;
					Toast.makeText(MyApplication.context,
							"收藏小说成功！", Toast.LENGTH_LONG).show();
				}
				if (status.equals("300")) {
					Toast.makeText(MyApplication.context,
							"您已经收藏了该小说！", Toast.LENGTH_LONG).show();
				}
			}
		}
		// 评论
		if (msg.what == 10) {
			loaddata = false;
			String json = WebTools.show(msg.getData().getString("json"));
			if (!json.equals("")) {
				// Each non-empty reply stores the server's totalpage and advances pageNum, so
				// after page 1 of 3 the next request asks for page 2.
				String totalpages = JsonUtil.getJsonValue(json, "totalpage");
				page.setTotalpage(WebTools.paserInt(totalpages));
				int pagenum = page.getPageNum();
				page.setPageNum(pagenum + 1);
				loadcommentlist(json);
			}
		}
		// 发表评论
		if (msg.what == 11) {
			String json = WebTools.show(msg.getData().getString("json"));
			if (!json.equals("")) {
				String status = WebTools.show(JsonUtil.getJsonValue(json,
						"status"));
				if (status.equals("200")) {
					// A successful post reply is rendered by the same row builder, and its
					// actionreturn decides whether the rows go on top.
					loadcommentlist(json);
				}
			}
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Builds one row per comment. An empty or missing list adds nothing.
	 */
	private void loadcommentlist(String json) {
		try {
			List<HashMap> commentlist = JsonUtil.getJsonListByKey(json,
					"commentlist");
			String actionreturn = WebTools.show(JsonUtil.getJsonValue(json,
					"actionreturn"));

			// Spacing is converted from dp to pixels once per call and reused for every row.
			int px1 = DipPixUtil.dip2px(getActivity()
					.getApplicationContext(), 1);
			int px3 = DipPixUtil.dip2px(getActivity()
					.getApplicationContext(), 3);
			int px4 = DipPixUtil.dip2px(getActivity()
					.getApplicationContext(), 4);
			int px8 = DipPixUtil.dip2px(getActivity()
					.getApplicationContext(), 8);
			int px10 = DipPixUtil.dip2px(getActivity()
					.getApplicationContext(), 10);

			if (commentlist != null) {
				if (commentlist.size() > 0) {
					for (int i = 0; i < commentlist.size(); i++) {
						// 底层容器
						RelativeLayout rl = new RelativeLayout(
								getActivity().getApplicationContext());
						RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						rl.setPadding(0, 0, px10, px10);
						rl.setBackgroundColor(Color.WHITE);
						rl.setLayoutParams(rlparams);

						// 作者
						RelativeLayout.LayoutParams title = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						title.setMargins(px8, px10, 0, 0);
						TextView comment_author = new TextView(
								getActivity().getApplicationContext());
						// Fixed ids let the BELOW and ALIGN_LEFT rules place the content under the
						// author and the time under the content. Repeating the same ids in every
						// row works because each row is its own RelativeLayout.
						comment_author.setId(R.id.comment_author);
						comment_author.setText(WebTools.show(commentlist.get(i)
								.get("userid")));
						comment_author.setSingleLine(true);
						comment_author.setTextColor(Color
								.parseColor("#ff666666"));
						comment_author.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP, 15);
						comment_author.setLayoutParams(title);
						rl.addView(comment_author);

						// 正文
						RelativeLayout.LayoutParams info = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						info.setMargins(px8, px3, 0, 0);
						info.addRule(RelativeLayout.BELOW,
								comment_author.getId());
						TextView comment_content = new TextView(
								getActivity().getApplicationContext());
						comment_content.setId(R.id.comment_content);
						comment_content.setText(WebTools.show(commentlist.get(i)
								.get("title")));
						comment_content.setTextColor(Color
								.parseColor("#ff888888"));
						comment_content.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP, 15);
						comment_content.setLayoutParams(info);
						rl.addView(comment_content);

						// 发表时间
						RelativeLayout.LayoutParams second = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						second.setMargins(0, px4, 0, 0);
						second.addRule(RelativeLayout.BELOW,
								comment_content.getId());
						second.addRule(RelativeLayout.ALIGN_LEFT,
								comment_content.getId());
						TextView comment_time = new TextView(getActivity()
								.getApplicationContext());
						comment_time.setText(WebTools.show(commentlist.get(i)
								.get("postdate")));
						comment_time.setSingleLine(true);
						comment_time.setTextColor(Color
								.parseColor("#ffb9b9b9"));
						comment_time.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP, 15);
						comment_time.setLayoutParams(second);
						rl.addView(comment_time);

						// An actionreturn of 1 inserts each row at index 0, so a batch of rows A
						// then B ends up shown as B above A. Any other value appends rows in
						// server order.
						if (actionreturn.equals("1")) {
							commentll.addView(rl, 0);
						} else {
							commentll.addView(rl);
						}

						// The divider has no position rule, so RelativeLayout puts it at the row's
						// top-left and draws a 1 dp line across the top of each row.
						RelativeLayout.LayoutParams divider = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, px1);
						ImageView iv_divide = new ImageView(getActivity()
								.getApplicationContext());
						iv_divide.setBackgroundColor(Color
								.parseColor("#F7F7F7"));
						iv_divide.setLayoutParams(divider);
						rl.addView(iv_divide);
					}
					// Reached only when at least one row was built, so an empty reply leaves the
					// more row hidden.
					loaddata = false;
					rlmore.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
		}
	}

	public HashMap getVoiceMap() {
		return voiceMap;
	}

	public void setVoiceMap(HashMap voiceMap) {
		this.voiceMap = voiceMap;
	}

}
