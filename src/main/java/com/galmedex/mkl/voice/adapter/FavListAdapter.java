/*
 * Binds a list of HashMap entries to list rows, with an optional footer row at the end. getView
 * reuses recycled views through holders kept in keyed view tags and fills the text fields from the
 * map. It loads the cover through Universal Image Loader unless favFragment's isIsscroll() flag is
 * set. Three click targets call back into favFragment: one opens ViewActivity, one configures the
 * shared translateUtil and calls playTranslate(), and one asks for deletion. setIsmore decides
 * whether the last entry is drawn as the footer, and binding that footer calls
 * favFragment.loadFragmentData().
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
import com.galmedex.mkl.voice.fragment.FavListFragment;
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

public class FavListAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private Context context;
	private DisplayImageOptions options;

	/**
	 * Holds the list object given to setListItems, not a copy; addListItems appends into that same
	 * object, and getCount dereferences it with no null check, so setListItems must run before the
	 * list is shown.
	 */
	private List<HashMap> listItems;
	private FavListFragment favFragment;
	private Handler myHandler;
	/**
	 * One TranslateUtil is shared by every row, and each click on a row's listviewrl overwrites
	 * its fields before calling playTranslate.
	 */
	private TranslateUtil translateUtil;
	/**
	 * When true, the entry at the last position is drawn as the footer instead of an item: with 11
	 * entries, positions 0 to 9 are items and position 10 is the footer.
	 */
	private boolean ismore;

	public FavListAdapter(Context context, FavListFragment favFragment,
			Handler myHandler) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.favFragment = favFragment;
		this.myHandler = myHandler;
		translateUtil = new TranslateUtil();
		// Cover options: memory and disk caching, RGB_565 bitmaps (two bytes a pixel instead of
		// four for ARGB_8888), EXIF orientation honoured, and a 300 ms fade on display.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types give the ListView separate recycle pools, so recycled footer views and
		// item views are kept apart.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// While ismore is set the last position is type 1, the footer; all others are type 0, as
		// getView draws them.
		return ismore && position == getCount() - 1 ? 1 : 0;
	}

	/**
	 * ListView Item设置
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Everything is inside one try block; any exception is dropped and convertView is returned
		// as far as it was built, which is null if the failure comes before inflation.
		try {
			// 获取对应position的Item的数据
			final HashMap map = listItems.get(position);
			// 页面
			ListItemView listItemView = null;
			ListBottomView listBottomView = null;
			int type = 0;
			if (ismore) {
				type = getItemViewType(position);
			}
			// 自定义Item页面
			if (convertView == null) {
				switch (type) {
				case 0:
					listItemView = new ListItemView();
					convertView = listContainer.inflate(
							R.layout.fragment_fav_item, null);
					listItemView.listviewrl = (RelativeLayout) convertView
							.findViewById(R.id.listviewrl);
					listItemView.listviewpic = (ImageView) convertView
							.findViewById(R.id.listviewpic);
					listItemView.listviewplaypic = (ImageView) convertView
							.findViewById(R.id.listviewplaypic);
					listItemView.listviewll = (LinearLayout) convertView
							.findViewById(R.id.listviewll);
					listItemView.listviewbttxt = (TextView) convertView
							.findViewById(R.id.listviewbttxt);
					listItemView.listviewzztxt = (TextView) convertView
							.findViewById(R.id.listviewzztxt);
					listItemView.listviewsttxt = (TextView) convertView
							.findViewById(R.id.listviewsttxt);
					listItemView.listviewzxtxt = (TextView) convertView
							.findViewById(R.id.listviewzxtxt);
					listItemView.favlistviewdelll = (LinearLayout) convertView
							.findViewById(R.id.favlistviewdelll);

					convertView.setTag(R.id.tag_first, listItemView);
					break;
				case 1:
					if (ismore) {
						listBottomView = new ListBottomView();
						convertView = listContainer.inflate(
								R.layout.fragment_list_bottom, null);
						listBottomView.loadmoretv = (TextView) convertView
								.findViewById(R.id.loadmoretv);
						listBottomView.loadmorepb = (ProgressBar) convertView
								.findViewById(R.id.loadmorepb);
						convertView.setTag(R.id.tag_second, listBottomView);
					}

					break;
				default:
					break;
				}

			} else {
				switch (type) {
				case 0:
					// A recycled view with no item holder under tag_first is not reused; a fresh
					// item layout is inflated and returned in its place.
					if (convertView.getTag(R.id.tag_first) == null) {
						listItemView = new ListItemView();
						convertView = listContainer.inflate(
								R.layout.fragment_fav_item, null);
						listItemView.listviewrl = (RelativeLayout) convertView
								.findViewById(R.id.listviewrl);
						listItemView.listviewpic = (ImageView) convertView
								.findViewById(R.id.listviewpic);
						listItemView.listviewplaypic = (ImageView) convertView
								.findViewById(R.id.listviewplaypic);
						listItemView.listviewll = (LinearLayout) convertView
								.findViewById(R.id.listviewll);
						listItemView.listviewbttxt = (TextView) convertView
								.findViewById(R.id.listviewbttxt);
						listItemView.listviewzztxt = (TextView) convertView
								.findViewById(R.id.listviewzztxt);
						listItemView.listviewsttxt = (TextView) convertView
								.findViewById(R.id.listviewsttxt);
						listItemView.listviewzxtxt = (TextView) convertView
								.findViewById(R.id.listviewzxtxt);
						listItemView.favlistviewdelll = (LinearLayout) convertView
								.findViewById(R.id.favlistviewdelll);
						convertView.setTag(R.id.tag_first, listItemView);
					} else {
						listItemView = (ListItemView) convertView
								.getTag(R.id.tag_first);
					}
					break;
				case 1:
					if (ismore) {
						listBottomView = (ListBottomView) convertView
								.getTag(R.id.tag_second);
					}
					break;
				default:
					break;
				}
			}
			switch (type) {
			case 0:
				// 设置图片
				listItemView.listviewbttxt.setText(WebTools.show(map
						.get("name")));
				listItemView.listviewzztxt.setText(WebTools.show(map
						.get("zz")) + "   " + WebTools.show(map.get("by")));
				listItemView.listviewsttxt.setText("收听："
						+ WebTools.show(map.get("viewtime")) + "   "
						+ WebTools.show(map.get("zt")));
				listItemView.listviewzxtxt.setText("更新时间："
						+ WebTools.show(map.get("updatetime")));
				// The picture's plain tag records which picurl the view last showed; when it
				// differs, the view was recycled from another entry, so its old cover is replaced
				// by the placeholder first.
				if (listItemView.listviewpic.getTag() == null
						|| !listItemView.listviewpic.getTag().equals(
								WebTools.showEx(map.get("picurl")))) {
					listItemView.listviewpic
							.setImageResource(R.drawable.friends_sends_pictures_no);
				}
				listItemView.listviewpic.setTag(WebTools.showEx(map.get("picurl")));
				// The load starts only when isIsscroll() is false and the view still shows the
				// placeholder, compared through the drawables' ConstantState; a view already
				// showing this entry's cover is not reloaded, and rows bound while the flag is set
				// keep the placeholder.
				if (!favFragment.isIsscroll()&&listItemView.listviewpic.getDrawable()
						.getCurrent().getConstantState()
						.equals(context.getResources().getDrawable(R.drawable.friends_sends_pictures_no)
								.getConstantState())) {
					ImageLoader.getInstance().displayImage(
							WebTools.showEx(map.get("picurl")),
							listItemView.listviewpic, options,
							animateFirstListener);
				}

				listItemView.listviewll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(v.getContext(),
								ViewActivity.class);
						// The whole entry map travels as the "map" extra, through the Serializable
						// overload of putExtra.
						it.putExtra("map", map);
						favFragment.getActivity().startActivity(it);

					}
				});
				final ImageView zxpic = listItemView.listviewpic;
				listItemView.listviewrl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Builds the request from the entry's "id" with page number 1 and order
						// column "80", then records the map on the fragment.
						final Page page = new Page();
						page.setTypeId(WebTools.show(map
								.get("id")));
						page.setPageNum(1);
						page.setOrdercolumn("80");
						favFragment.setVoiceMap(map);
						final int location[] = new int[2];
						// getLocationOnScreen fills location with the picture's left and top in
						// screen pixels; these values and the activity height from
						// AppUtil.getHeight are passed to translateUtil.
						zxpic.getLocationOnScreen(location);
						int x = location[0];
						int y = location[1];
						translateUtil.setGifpic(MyApplication.getInstance().frameUtil.getGifpic());
						translateUtil.setContainerpic(MyApplication.getInstance().frameUtil.getContainerpic());
						translateUtil.setX(x);
						translateUtil.setY(y);
						translateUtil.setHeight(AppUtil.getHeight(favFragment
								.getActivity()));
						translateUtil.setPage(page);
						translateUtil.setMyHandler(myHandler);

						translateUtil.playTranslate();
						
					}
				});
				listItemView.favlistviewdelll
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deletion is two-step: the entry is stored on the fragment with
								// setDelMap, then the fragment's confirm dialog is shown;
								// listItems is not changed here.
								favFragment.setDelMap(map);
								favFragment.getConfirmDialog().show();
							}
						});
				break;
			case 1:
				if (ismore) {
					// This runs every time the footer row is bound, so bringing the footer into
					// view is what calls loadFragmentData.
					favFragment.loadFragmentData();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	public ImageLoadingListener getAnimateFirstListener() {
		return animateFirstListener;
	}

	// Item View组件
	static class ListItemView {

		ImageView listviewpic;
		ImageView listviewplaypic;
		TextView listviewbttxt;
		RelativeLayout listviewrl;
		TextView listviewzztxt;
		TextView listviewsttxt;
		LinearLayout listviewll;
		TextView listviewzxtxt;
		LinearLayout favlistviewdelll;

	}

	static class ListBottomView {

		TextView loadmoretv;
		ProgressBar loadmorepb;

	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades a cover in for 500 ms only the first time a URI finishes loading. displayedImages is
	 * static and synchronized, so the record is shared by every FavListAdapter and outlives each
	 * one. Later loads of the same URI skip this extra fade.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				try {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public List<HashMap> getListItems() {
		return listItems;
	}

	public void setListItems(List<HashMap> listItems) {
		this.listItems = listItems;
	}

	/**
	 * Appends in place and does not call notifyDataSetChanged, so the caller must do that for the
	 * list to redraw.
	 */
	public void addListItems(List<HashMap> listItems) {
		this.listItems.addAll(listItems);
	}

	public boolean isIsmore() {
		return ismore;
	}

	public void setIsmore(boolean ismore) {
		this.ismore = ismore;
	}

}
