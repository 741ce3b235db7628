/*
 * Shows a list of HashMap rows as cards, with an optional load-more footer as the last row.
 * getView picks the row type, reuses or inflates the layout, fills it from the row's map and sets
 * two click handlers. One handler opens ViewActivity with the map. The other passes the picture's
 * screen position, a Page and the Handler to a shared TranslateUtil. When ismore is true, binding
 * the last position asks the ByListFragment to load more data. setListItems must be called before
 * the list asks for rows, since every count and lookup reads list.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.ViewActivity;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.fragment.ByListFragment;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.ImageLoader;
import com.galmedex.mkl.voice.util.TranslateUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;

import java.util.HashMap;
import java.util.List;

public class ByZtListAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap> list;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	/**
	 * When true, the last position becomes the footer row. When false, getView forces type 0, so
	 * every row, the last included, is drawn as a normal card.
	 */
	private boolean ismore;
	private ByListFragment listFragment;
	private Handler myHandler;
	/**
	 * One instance is shared by every row's click handler. Each click overwrites all of its
	 * settings before playTranslate runs.
	 */
	private TranslateUtil translateUtil;

	public ByZtListAdapter(Context context, ByListFragment listFragment,
			Handler myHandler) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		this.listFragment = listFragment;
		this.myHandler = myHandler;
		this.translateUtil = new TranslateUtil();
	}

	@Override
	public int getCount() {
		// list stays null until setListItems is called, so this throws if the list view asks for a
		// count first.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List<HashMap> getListItems() {
		return list;
	}
	
	/**
	 * Stores the caller's list reference as is. Later changes to that list, or to this adapter
	 * through addListItems, affect the same object.
	 */
	public void setListItems(List<HashMap> list) {
		this.list = list;
	}

	public void addListItems(List<HashMap> list) {
		this.list.addAll(list);
	}

	/**
	 * Only the last position is type 1. With 20 items, position 19 returns 1 and positions 0 to 18
	 * return 0. getView consults this only when ismore is true.
	 */
	public int getItemViewType(int position) {
		if (position == this.getCount() - 1) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType returns, 0 and 1, so recycled views are kept
		// apart by type.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Defaults to the card type, so turning ismore off shows the last entry as a card and
			// no footer.
			int type = 0;
			if (ismore) {
				type = this.getItemViewType(position);
			}
			ListItemView listItemView = null;
			ListBottomView listBottomView = null;
			// Declared final so the click listeners created below capture this row's map. The
			// listeners are replaced on every bind, so a recycled view never acts on an earlier
			// row.
			final HashMap map = list.get(position);
			if (convertView == null) {
				// 构造item指定的布局
				switch (type) {
				// 正常的项目
				case 0:
					listItemView = new ListItemView();
					convertView = mInflater.inflate(R.layout.fragment_list_item,
							null);
					listItemView.listviewrl = (RelativeLayout) convertView.findViewById(R.id.listviewrl);
					listItemView.listviewpic = (ImageView) convertView.findViewById(R.id.listviewpic);
					listItemView.listviewplaypic = (ImageView) convertView.findViewById(R.id.listviewplaypic);
					listItemView.listviewll = (LinearLayout) convertView.findViewById(R.id.listviewll);
					listItemView.listviewbttxt = (TextView) convertView.findViewById(R.id.listviewbttxt);
					listItemView.listviewzztxt = (TextView) convertView.findViewById(R.id.listviewzztxt);
					listItemView.listviewsttxt = (TextView) convertView.findViewById(R.id.listviewsttxt);
					listItemView.listviewzxtxt = (TextView) convertView.findViewById(R.id.listviewzxtxt);
					// The card holder and the footer holder use separate tag keys (tag_first and
					// tag_second), so either kind can be found on a view without a cast failing.
					convertView.setTag(R.id.tag_first, listItemView);
					break;
				// 项目下边的加载更多
				case 1:
					if (ismore) {
						listBottomView = new ListBottomView();
						convertView = mInflater.inflate(
								R.layout.fragment_list_bottom, null);
						listBottomView.loadmoretv = (TextView) convertView
								.findViewById(R.id.loadmoretv);
						listBottomView.loadmorepb = (ProgressBar) convertView
								.findViewById(R.id.loadmorepb);
						convertView.setTag(R.id.tag_second, listBottomView);
					}
					break;
				}
			} else {
				switch (type) {
					case 0:
						// A recycled view may have been built as the footer, which carries only
						// tag_second. In that case a fresh card layout is inflated instead of
						// reusing it.
						if (convertView.getTag(R.id.tag_first) == null) {
							listItemView = new ListItemView();
							convertView = mInflater.inflate(R.layout.fragment_list_item, null);
							listItemView.listviewrl = (RelativeLayout) convertView.findViewById(R.id.listviewrl);
							listItemView.listviewpic = (ImageView) convertView.findViewById(R.id.listviewpic);
							listItemView.listviewplaypic = (ImageView) convertView.findViewById(R.id.listviewplaypic);
							listItemView.listviewll = (LinearLayout) convertView.findViewById(R.id.listviewll);
							listItemView.listviewbttxt = (TextView) convertView.findViewById(R.id.listviewbttxt);
							listItemView.listviewzztxt = (TextView) convertView.findViewById(R.id.listviewzztxt);
							listItemView.listviewsttxt = (TextView) convertView.findViewById(R.id.listviewsttxt);
							listItemView.listviewzxtxt = (TextView) convertView.findViewById(R.id.listviewzxtxt);
							convertView.setTag(R.id.tag_first, listItemView);
						} else {
							listItemView = (ListItemView) convertView.getTag(R.id.tag_first);
						}
						break;
					case 1:
						if (ismore) {
							listBottomView = (ListBottomView) convertView
									.getTag(R.id.tag_second);
						}
						break;
				}
			}
			switch (type) {
				case 0:
					// The next four lines fill the card from the keys name, zz, by, viewtime, zt
					// and updatetime, each passed through WebTools.show.
					listItemView.listviewbttxt.setText(WebTools.show(map.get("name")));
					listItemView.listviewzztxt.setText(WebTools.show(map.get("zz"))
							+ "   " + WebTools.show(map.get("by")));
					listItemView.listviewsttxt.setText("收听："+ WebTools.show(map.get("viewtime"))
							+ "   " + WebTools.show(map.get("zt")));
					listItemView.listviewzxtxt.setText("更新时间："
							+ WebTools.show(map.get("updatetime")));
					// Resets to the placeholder first, so a recycled view does not keep showing
					// the previous row's picture while the new one loads.
					listItemView.listviewpic.setImageResource(R.drawable.friends_sends_pictures_no);
					// The tag is set to the picture URL whether or not a load starts below.
					listItemView.listviewpic.setTag(WebTools.showEx(map.get("picurl")));
					// While the fragment reports scrolling, no image load is started, and the
					// placeholder stays until the row is bound again.
					if (!listFragment.isIsscroll()) {
						mImageLoader.loadImage(WebTools.showEx(map.get("picurl")), listItemView.listviewpic);
					}
					listItemView.listviewll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(v.getContext(), ViewActivity.class);
							intent.putExtra("map", map);
							listFragment.getActivity().startActivity(intent);
						}
					});
					// Captured as final so the click handler can read this picture's on-screen
					// position at the moment of the click.
					final ImageView zxpic = listItemView.listviewpic;
					listItemView.listviewrl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Builds a first-page request keyed by the row's id, with order column
							// "80".
							Page page = new Page();
							page.setTypeId(WebTools.show(map.get("id")));
							page.setPageNum(1);
							page.setOrdercolumn("80");
							listFragment.setVoiceMap(map);
							// getLocationOnScreen fills location with x at index 0 and y at index
							// 1.
							int[] location = new int[2];
							zxpic.getLocationOnScreen(location);
							int x = location[0];
							int y = location[1];
							translateUtil.setGifpic(MyApplication.getInstance().frameUtil
									.getGifpic());
							translateUtil.setContainerpic(MyApplication
									.getInstance().frameUtil.getContainerpic());
							translateUtil.setX(x);
							translateUtil.setY(y);
							translateUtil.setHeight(AppUtil
									.getHeight(listFragment.getActivity()));
							translateUtil.setPage(page);
							translateUtil.setMyHandler(myHandler);
							// Must come after every setter above, because the shared TranslateUtil
							// still holds the previous click's values until they are overwritten.
							translateUtil.playTranslate();
						}
					});
					break;
				case 1:
					if (ismore) {
						// Runs on every bind of the footer, so each time the last row appears, the
						// fragment is asked to load more data.
						listFragment.loadFragmentData();
					}
					break;
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	public boolean isIsmore() {
		return ismore;
	}

	public void setIsmore(boolean ismore) {
		this.ismore = ismore;
	}

	static class ListItemView {
		RelativeLayout listviewrl;
		ImageView       listviewpic;
		ImageView       listviewplaypic;
		LinearLayout    listviewll;
		TextView        listviewbttxt;
		TextView        listviewzztxt;
		TextView        listviewsttxt;
		TextView        listviewzxtxt;
	}

	static class ListBottomView {
		TextView loadmoretv;
		ProgressBar loadmorepb;
	}
}
