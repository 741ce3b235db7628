/*
 * ListView with a fixed header row and footer row for paging in both directions. A downward pull
 * that starts at the top and is released past 60 dp calls the refresh listener for the previous
 * page. Scrolling the footer into view calls the load listener for the next page. The owner
 * reports loaded pages through setIsRecord and setResultSize, and must call onRefreshComplete or
 * onLoadComplete to clear the busy flags, which block further requests until then.
 */
package com.galmedex.mkl.voice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galmedex.mkl.voice.util.DipPixUtil;

/**
 * 分页列表：第一行是固定的头部，在顶部下拉松开时加载上一页；数据行之后是底部，出现时加载下一页
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
	private TextView headerText;
	private TextView footerText;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	/**
	 * These flags are set here and cleared only by the complete methods, and either one blocks
	 * both gestures.
	 */
	private boolean refreshing = false;
	private boolean loading = false;
	// 已载入的第一页，大于 1 时还有上一页
	private int recordPage = 1;
	// 已载入的最后一页和总页数
	private int resultPage = 0;
	private int totalPage = 0;
	// 按下时在顶部，记下按下的位置
	private boolean atTop = false;
	private float downY;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadListener {
		public void onLoad();
	}

	public AutoListView(Context context) {
		super(context);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headerText = new TextView(context);
		footerText = new TextView(context);
		// Header and footer are not selectable, so they are never clicked as items, but they still
		// count in the positions and totals ListView reports.
		addHeaderView(row(context, headerText), null, false);
		addFooterView(row(context, footerText), null, false);
		setOnScrollListener(this);
		showHeader();
		showFooter();
	}

	// 外层不隐藏，只隐藏文字，头部始终占第一行
	private LinearLayout row(Context context, TextView text) {
		// 10 dp padding on every side gives the hidden-text rows and the messages the same
		// spacing.
		int pad = DipPixUtil.dip2px(context, 10);
		text.setGravity(Gravity.CENTER);
		text.setPadding(pad, pad, pad, pad);
		LinearLayout layout = new LinearLayout(context);
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private void showHeader() {
		// With the text GONE the header row stays at position 0, which is what the top check in
		// dispatchTouchEvent relies on.
		headerText.setVisibility(recordPage > 1 ? View.VISIBLE : View.GONE);
		headerText.setText(refreshing ? "正在加载..." : "下拉加载上一页");
	}

	private void showFooter() {
		// The footer stays hidden until a total above 0 is set. resultPage 2 of totalPage 5 shows
		// "上拉加载更多", and 5 of 5 shows "已全部加载".
		footerText.setVisibility(totalPage > 0 ? View.VISIBLE : View.GONE);
		if (loading) {
			footerText.setText("正在加载...");
		} else if (resultPage < totalPage) {
			footerText.setText("上拉加载更多");
		} else {
			footerText.setText("已全部加载");
		}
	}

	private boolean canRefresh() {
		return !refreshing && !loading && recordPage > 1 && onRefreshListener != null;
	}

	private boolean pulled(MotionEvent ev) {
		// The pull must exceed 60 dp, which is 120 px at density 2, and must have started at the
		// top on ACTION_DOWN.
		return atTop && ev.getY() - downY > DipPixUtil.dip2px(getContext(), 60);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// At the top means the first visible position is 0 and its top is not scrolled above
			// the list padding. An empty list counts as at the top.
			atTop = getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
			break;
		case MotionEvent.ACTION_MOVE:
			if (canRefresh()) {
				// Only the header text changes while moving; the event still reaches super, so the
				// list scrolls as usual.
				headerText.setText(pulled(ev) ? "松开加载上一页" : "下拉加载上一页");
			}
			break;
		case MotionEvent.ACTION_UP:
			// The refresh fires only on release. A release short of the threshold just restores
			// the header text.
			if (canRefresh() && pulled(ev)) {
				refreshing = true;
				showHeader();
				onRefreshListener.onRefresh();
			} else {
				showHeader();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			showHeader();
			break;
		}
		// Every event goes on to ListView, so scrolling and clicks behave as usual.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 底部出现且还有下一页
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& !loading && !refreshing && resultPage < totalPage && onLoadListener != null) {
			loading = true;
			showFooter();
			onLoadListener.onLoad();
		}
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * pageNum 已载入的最后一页，totalPage 总页数
	 */
	public void setResultSize(int pageNum, int totalPage) {
		this.resultPage = pageNum;
		this.totalPage = totalPage;
		showFooter();
	}

	/**
	 * 已载入的第一页
	 */
	public void setIsRecord(int pageNum) {
		this.recordPage = pageNum;
		showHeader();
	}

	/**
	 * Must follow every onLoad, otherwise loading stays true and neither listener fires again.
	 */
	public void onLoadComplete() {
		loading = false;
		showFooter();
	}

	public void onRefreshComplete() {
		refreshing = false;
		showHeader();
	}
}
