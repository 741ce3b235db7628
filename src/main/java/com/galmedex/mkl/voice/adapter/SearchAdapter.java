/*
 * Feeds search results into a list, each result a HashMap of text fields and a picture URL, and
 * each row opens a detail screen or starts a playback animation when clicked. The last row can
 * become a load-more footer. getView chooses the row kind through getItemViewType only while
 * ismore is set, and reuses views through holders stored under two tag keys. It asks the owning
 * SearchListFragment for more data whenever the footer is bound. Pictures go through the shared
 * ImageLoader with options built once in the constructor, and the first completed display of each
 * URI fades in.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.galmedex.mkl.voice.fragment.SearchListFragment;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.TranslateUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater mInflater;
	private List<HashMap> list;
	private SearchListFragment listFragment;
	private DisplayImageOptions options;
	/**
	 * One listener instance goes with every image request, so its fade-in record covers all rows.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * When true, the last position is drawn as the footer; set through setIsmore.
	 */
	private boolean ismore;
	private Handler myHandler;
	/**
	 * One TranslateUtil is shared by all rows, and each picture-area click overwrites its settings
	 * before playing.
	 */
	private TranslateUtil translateUtil;

	public SearchAdapter(Context context, SearchListFragment listFragment, Handler myHandler) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.listFragment = listFragment;
		this.myHandler = myHandler;
		this.translateUtil = new TranslateUtil();
		// Caches in memory and on disk, decodes to RGB_565 (2 bytes per pixel against 4 for
		// ARGB_8888), and fades each shown bitmap in over 300 ms.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Assumes setListItems was called first; with a null list this throws.
	 */
	public int getCount() {
		return list.size();
	}

	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public List<HashMap> getListItems() {
		return list;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to it, including those made by
	 * addListItems, are seen on both sides.
	 */
	public void setListItems(List<HashMap> list) {
		this.list = list;
	}

	/**
	 * 添加数据
	 *
	 * @param list
	 */
	public void addListItems(List<HashMap> list) {
		// Appends into the list given to setListItems, so that list must exist and support addAll;
		// no change notification is sent here.
		this.list.addAll(list);
	}

	static class ListItemView {
		RelativeLayout listviewrl;
		LinearLayout listviewll;
		ImageView listviewpic;
		ImageView listviewplaypic;
		TextView listviewbttxt;
		TextView listviewzztxt;
		TextView listviewsttxt;
		TextView listviewzxtxt;
	}

	static class ListBottomView {
		TextView loadmoretv;
		ProgressBar loadmorepb;
	}

	/**
	 * Two row kinds, data rows (0) and the footer (1), so the list recycles each kind separately.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Only the final position is the footer: with 10 entries, position 9 returns 1 and positions 0
	 * to 8 return 0.
	 */
	public int getItemViewType(int position) {
		if (position == getCount() - 1) {
			return 1;
		} else {
			return 0;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Without ismore, every position is drawn as a data row, the last one included; with
			// ismore, the footer takes the last entry's place and its map is not shown.
			int type = 0;
			if (ismore) {
				type = getItemViewType(position);
			}
			final HashMap map = list.get(position);
			ListItemView listItemView = null;
			ListBottomView listBottomView = null;
			if (convertView == null) {
				switch (type) {
				case 0:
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
					// The holder is stored under tag_first so the kind of a recycled view can be
					// told by which key holds a holder.
					convertView.setTag(R.id.tag_first, listItemView);
					break;
				case 1:
					if (ismore) {
						listBottomView = new ListBottomView();
						convertView = mInflater.inflate(R.layout.fragment_list_bottom, null);
						listBottomView.loadmoretv = (TextView) convertView.findViewById(R.id.loadmoretv);
						listBottomView.loadmorepb = (ProgressBar) convertView.findViewById(R.id.loadmorepb);
						convertView.setTag(R.id.tag_second, listBottomView);
					}
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case 0:
					// A recycled view without a tag_first holder is a footer view, so a fresh item
					// layout is inflated instead of reusing it.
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
						listBottomView = (ListBottomView) convertView.getTag(R.id.tag_second);
					}
					break;
				default:
					break;
				}
			}
			switch (type) {
			case 0:
				listItemView.listviewbttxt.setText(WebTools.show(map.get("name")));
				listItemView.listviewzztxt.setText(WebTools.show(map.get("zz")) + "   " + WebTools.show(map.get("by")));
				listItemView.listviewsttxt.setText("收听：" + WebTools.show(map.get("viewtime")) + "   " + WebTools.show(map.get("zt")));
				listItemView.listviewzxtxt.setText("更新时间：" + WebTools.show(map.get("updatetime")));
				// The placeholder is set first so a reused row does not keep the previous row's
				// picture, and the tag records which URL this view now stands for.
				listItemView.listviewpic.setImageResource(R.drawable.friends_sends_pictures_no);
				listItemView.listviewpic.setTag(WebTools.showEx(map.get("picurl")));
				// Starts the download only while the fragment reports no scroll in progress and
				// the view still shows the placeholder, compared through the drawables' constant
				// state.
				if (!listFragment.isIsscroll() && listItemView.listviewpic.getDrawable().getCurrent().getConstantState().equals(context.getResources().getDrawable(R.drawable.friends_sends_pictures_no).getConstantState())) {
					ImageLoader.getInstance().displayImage(WebTools.showEx(map.get("picurl")), listItemView.listviewpic, options, animateFirstListener);
				}
				listItemView.listviewll.setOnClickListener(new View.OnClickListener() {
					// 当点击整个item时，则跳转至详细界面
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), ViewActivity.class);
						// The whole row map travels as the extra, which works because HashMap is
						// Serializable.
						intent.putExtra("map", map);
						listFragment.getActivity().startActivity(intent);
					}
				});
				// Held as final so the listener below can read this row's picture position at
				// click time.
				final ImageView zxpic = listItemView.listviewpic;
				listItemView.listviewrl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Requests page 1 of the entries filed under this row's id.
						Page page = new Page();
						page.setTypeId(WebTools.show(map.get("id")));
						page.setPageNum(1);
						page.setOrdercolumn("80");
						listFragment.setVoiceMap(map);
						// The picture's screen coordinates give the start point handed to the
						// translate animation, along with the activity height.
						int[] location = new int[2];
						zxpic.getLocationOnScreen(location);
						int x = location[0];
						int y = location[1];
						translateUtil.setGifpic(MyApplication.getInstance().frameUtil.getGifpic());
						translateUtil.setContainerpic(MyApplication.getInstance().frameUtil.getContainerpic());
						translateUtil.setX(x);
						translateUtil.setY(y);
						translateUtil.setHeight(AppUtil.getHeight(listFragment.getActivity()));
						translateUtil.setPage(page);
						translateUtil.setMyHandler(myHandler);
						translateUtil.playTranslate();
					}
				});
				break;
			case 1:
				if (ismore) {
					// The next load is triggered by binding the footer, so it runs each time the
					// footer row is drawn.
					listFragment.loadFragmentData();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
		// Exceptions during binding are caught above, so the returned view may be only partly
		// bound.
		return convertView;
	}

	/**
	 * Fades a loaded image in over 500 ms only the first time its URI completes; later completions
	 * for the same URI appear at once.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The list is static and synchronized, so the record is shared by every adapter and
		 * guarded for loader callbacks; entries are only added here.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A load with a null bitmap is skipped and not recorded, so that URI can still fade in
			// later.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	public ImageLoadingListener getAnimateFirstListener() {
		return animateFirstListener;
	}

	public boolean isIsmore() {
		return ismore;
	}

	/**
	 * A change here reaches only rows bound afterwards, until the list is redrawn.
	 */
	public void setIsmore(boolean ismore) {
		this.ismore = ismore;
	}
}
