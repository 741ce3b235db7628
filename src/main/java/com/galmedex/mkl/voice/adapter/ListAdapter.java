/*
 * Feeds a ListView with rows built from HashMap entries, each showing name, the "zz"/"by" fields,
 * listen count, status and update time, plus a cover image loaded through Universal Image Loader.
 * setListItems must be called before the ListView asks for getCount, and addListItems appends to
 * that same list. When ismore is true the last position becomes a footer row, and binding it calls
 * the ListFragment's loadFragmentData. Tapping the text area opens ViewActivity with the row's
 * map. Tapping the image area passes a Page and the image's screen position to TranslateUtil,
 * together with myHandler, and starts its animation.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.galmedex.mkl.voice.fragment.ListFragment;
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

public class ListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<HashMap> list;
	/**
	 * When true, the last position is bound as a load-more footer; when false, every position, the
	 * last included, is bound as a normal item.
	 */
	private boolean ismore;
	private DisplayImageOptions options;
	private ListFragment listFragment;
	private TranslateUtil translateUtil;
	/**
	 * One listener is shared by every row, so the fade-in happens once per image URI, not once per
	 * row.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private Handler myHandler;

	public ListAdapter(Context context, ListFragment listFragment, Handler myHandler) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.listFragment = listFragment;
		this.myHandler = myHandler;
		translateUtil = new TranslateUtil();

		// Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of 4 for ARGB_8888; freshly loaded images fade in over 300 ms.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	@Override
	public int getCount() {
		// Throws NullPointerException until setListItems has supplied a list.
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so the adapter offers no stable ids.
		return 0;
	}

	public List<HashMap> getListItems() {
		return list;
	}

	public void setListItems(List<HashMap> list) {
		this.list = list;
	}

	public void addListItems(List<HashMap> list) {
		// Adds to the list object passed to setListItems, so the caller's own list grows as well.
		this.list.addAll(list);
	}

	@Override
	public int getItemViewType(int position) {
		// Only the final position is type 1; with 21 items, position 20 is the footer. getView
		// asks for the type only when ismore is true.
		if (position == getCount() - 1) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep item rows and footer rows in separate recycling pools.
		return 2;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		try {
			// Stays 0 when ismore is false, so the last row is then bound as an ordinary item.
			int type = 0;
			if (ismore)
				type = getItemViewType(i);
			// Declared final because the click listeners created below capture it.
			final HashMap map = list.get(i);
			ListItemView listItemView = null;
			ListBottomView listBottomView = null;
			// 加载 数据
			if (view == null) {
				switch (type) {
				case 0:// 普通条目
					listItemView = new ListItemView();
					view = mInflater.inflate(R.layout.fragment_list_item, null);
					listItemView.listviewrl = (RelativeLayout) view.findViewById(R.id.listviewrl);
					listItemView.listviewpic = (ImageView) view.findViewById(R.id.listviewpic);
					listItemView.listviewplaypic = (ImageView) view.findViewById(R.id.listviewplaypic);
					listItemView.listviewll = (LinearLayout) view.findViewById(R.id.listviewll);
					listItemView.listviewbttxt = (TextView) view.findViewById(R.id.listviewbttxt);
					listItemView.listviewzztxt = (TextView) view.findViewById(R.id.listviewzztxt);
					listItemView.listviewsttxt = (TextView) view.findViewById(R.id.listviewsttxt);
					listItemView.listviewzxtxt = (TextView) view.findViewById(R.id.listviewzxtxt);
					view.setTag(R.id.tag_first, listItemView);
					break;
				case 1:
					if (ismore) {
						listBottomView = new ListBottomView();
						view = mInflater.inflate(R.layout.fragment_list_bottom, null);
						listBottomView.loadmoretv = (TextView) view.findViewById(R.id.loadmoretv);
						listBottomView.loadmorepb = (ProgressBar) view.findViewById(R.id.loadmorepb);
						view.setTag(R.id.tag_second, listBottomView);
					}
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case 0:
					// A recycled view can lack tag_first, for example a footer view that comes
					// back after ismore has changed, so a fresh item row is inflated instead of
					// reusing it.
					if (view.getTag(R.id.tag_first) == null) {
						listItemView = new ListItemView();
						view = mInflater.inflate(R.layout.fragment_list_item, null);
						listItemView.listviewrl = (RelativeLayout) view.findViewById(R.id.listviewrl);
						listItemView.listviewpic = (ImageView) view.findViewById(R.id.listviewpic);
						listItemView.listviewplaypic = (ImageView) view.findViewById(R.id.listviewplaypic);
						listItemView.listviewll = (LinearLayout) view.findViewById(R.id.listviewll);
						listItemView.listviewbttxt = (TextView) view.findViewById(R.id.listviewbttxt);
						listItemView.listviewzztxt = (TextView) view.findViewById(R.id.listviewzztxt);
						listItemView.listviewsttxt = (TextView) view.findViewById(R.id.listviewsttxt);
						listItemView.listviewzxtxt = (TextView) view.findViewById(R.id.listviewzxtxt);
						view.setTag(R.id.tag_first, listItemView);
					} else {
						listItemView = (ListItemView) view.getTag(R.id.tag_first);
					}
					break;
				case 1:
					if (ismore) {
						listBottomView = (ListBottomView) view.getTag(R.id.tag_second);
					}
					break;
				default:
					break;
				}
			}
			// 获取数据
			switch (type) {
			case 0:
				listItemView.listviewbttxt.setText(WebTools.show(map.get("name")));
				listItemView.listviewzztxt.setText(WebTools.show(map.get("zz")) + "   " + WebTools.show(map.get("by")));
				listItemView.listviewsttxt.setText("收听：" + WebTools.show(map.get("viewtime")) + "   " + WebTools.show(map.get("zt")));
				listItemView.listviewzxtxt.setText("更新时间：" + WebTools.show(map.get("updatetime")));
				// A recycled ImageView whose tag differs from this row's URL still shows another
				// row's picture, so it is reset to the placeholder before the tag is updated.
				if (listItemView.listviewpic.getTag() == null
						|| !listItemView.listviewpic.getTag().equals(WebTools.showEx(map.get("picurl")))) {
					listItemView.listviewpic
							.setImageResource(R.drawable.friends_sends_pictures_no);
				}
				listItemView.listviewpic.setTag(WebTools.showEx(map.get("picurl")));
				// The load is requested only while the fragment is not scrolling and the view
				// still shows the placeholder, compared through ConstantState. A row bound
				// mid-scroll keeps the placeholder until getView runs for it again.
				if (!listFragment.isIsscroll() && listItemView.listviewpic.getDrawable().getCurrent().getConstantState().equals(context.getResources()
						.getDrawable(R.drawable.friends_sends_pictures_no).getConstantState())) {
					
					ImageLoader.getInstance().displayImage(WebTools.showEx(map.get("picurl")), listItemView.listviewpic, options,
							animateFirstListener);
				}
				// The listener is set again on every bind so that a recycled row opens its current
				// map, not the one it was first built for.
				listItemView.listviewll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), ViewActivity.class);
						intent.putExtra("map", map);

						listFragment.getActivity().startActivity(intent);
					}
				});

				// Final copy so the listener below can read the image's position when it is
				// clicked.
				final ImageView zxpic = listItemView.listviewpic;
				listItemView.listviewrl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Page for the tapped item: type id from the row's "id", page 1,
						// ordercolumn "80".
						Page page = new Page();
						page.setTypeId(WebTools.show(map.get("id")));
						page.setPageNum(1);
						page.setOrdercolumn("80");
						listFragment.setVoiceMap(map);
						// 加入动画，加载播放页面
						int[] location = new int[2];
						// The image's on-screen coordinates become the animation's starting point.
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
					// Runs each time the footer position is bound, so loadFragmentData can be
					// called more than once for the same page.
					listFragment.loadFragmentData();
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
		}
		// Exceptions during binding are swallowed, so whatever view has been built up to that
		// point is returned.
		return view;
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

	public void setIsmore(boolean ismore) {
		this.ismore = ismore;
	}

	static class ListItemView {
		RelativeLayout listviewrl;
		ImageView listviewpic;
		ImageView listviewplaypic;
		LinearLayout listviewll;
		TextView listviewbttxt;
		TextView listviewzztxt;
		TextView listviewsttxt;
		TextView listviewzxtxt;
	}

	static class ListBottomView {
		TextView loadmoretv;
		ProgressBar loadmorepb;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so the set of already-faded URIs is shared across all instances and grows with
		 * each new URI.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				try {
					ImageView imageView = (ImageView) view;
					// Only the first completed load of a URI fades in over 500 ms; later loads of
					// the same URI appear without the animation.
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				} catch (Exception ex) {
				}
			}
		}
	}

}
