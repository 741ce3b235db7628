/*
 * Binds UserHistory records to list rows with one item layout and no footer. getView reuses a
 * holder from the plain view tag and shows the name, the author fields, the last title and time,
 * and a local or online label. It loads the cover through Universal Image Loader unless
 * hisFragment's isIsscroll() flag is set. A tap on the row rebuilds a HashMap from the record with
 * the keys FavListAdapter rows read, then calls translateUtil.playTranslate(), passing dbutil and
 * extra settings when the record's state is "0". The delete area asks the fragment to confirm.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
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
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.fragment.HisListFragment;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.TranslateUtil;
import com.galmedex.mkl.voice.vo.Page;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HisListAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private Context context;
	private DisplayImageOptions options;

	/**
	 * Set from outside by setListItems, with no copy, and getCount reads it with no null check.
	 */
	private List<UserHistory> listItems;
	private HisListFragment hisFragment;
	private Handler myHandler;
	/**
	 * Shared by all rows, so each click reconfigures it before playTranslate.
	 */
	private TranslateUtil translateUtil;
	/**
	 * Handed to translateUtil only for records whose state is "0".
	 */
	private DbUtil dbutil;

	public HisListAdapter(Context context, HisListFragment hisFragment,
			Handler myHandler,DbUtil dbutil) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.hisFragment = hisFragment;
		this.myHandler = myHandler;
		translateUtil = new TranslateUtil();
		this.dbutil = dbutil;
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

	

	/**
	 * ListView Item设置
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception while binding is swallowed, and convertView is returned as far as it was
		// built.
		try {
			// 获取对应position的Item的数据
			final UserHistory userHistory = listItems.get(position);
			// 页面
			ListItemView listItemView = null;
			// 自定义Item页面
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.fragment_his_item, null);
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

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			// 设置图片
			listItemView.listviewbttxt.setText(userHistory.getName());
			listItemView.listviewzztxt
					.setText(userHistory.getZz() + "   " + userHistory.getBy());
			listItemView.listviewsttxt.setText("上次听到："
					+ userHistory.getTitle() + "   " + userHistory.getLasttime());
			// Only the exact string "0" counts as local; any other state, null included, is online.
			String stateStr = "0".equals(userHistory.getState()) ? "本地" : "在线";
			listItemView.listviewzxtxt.setText("收听方式：" + stateStr);
			// The plain tag on the picture remembers the picurl last bound; a different value
			// means the view was recycled, so the old cover gives way to the placeholder.
			if (listItemView.listviewpic.getTag() == null
					|| !listItemView.listviewpic.getTag().equals(
							userHistory.getPicurl())) {
				listItemView.listviewpic
						.setImageResource(R.drawable.friends_sends_pictures_no);
			}
			listItemView.listviewpic.setTag(userHistory.getPicurl());
			// Loads only when the fragment's isIsscroll() is false and the view still shows the
			// placeholder, matched by ConstantState, so a cover already loaded is not fetched
			// twice.
			if (!hisFragment.isIsscroll()&&listItemView.listviewpic.getDrawable()
					.getCurrent().getConstantState()
					.equals(context.getResources().getDrawable(R.drawable.friends_sends_pictures_no)
							.getConstantState())) {
				ImageLoader.getInstance().displayImage(userHistory.getPicurl(),
						listItemView.listviewpic, options,
						animateFirstListener);
			}

			final ImageView zxpic = listItemView.listviewpic;
			listItemView.listviewrl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlike FavListAdapter, no page number is set here; typeId and title come
					// from the record's typeid and titleid.
					final Page page = new Page();
					page.setTypeId(userHistory.getTypeid());
					page.setTitle(userHistory.getTitleid());
					page.setOrdercolumn("80");
					// The map carries the keys "id", "name", "zz", "by", "updatetime", "viewtime",
					// "zt" and "picurl" that FavListAdapter reads, plus "js" and "state", so the
					// fragment gets the same shape as an entry there.
					HashMap map = new HashMap<>();
					map.put("id", userHistory.getTypeid());
					map.put("name",  userHistory.getName());
					map.put("zz",  userHistory.getZz());
					map.put("by",  userHistory.getBy());
					map.put("js",  userHistory.getJs());
					map.put("updatetime",  userHistory.getUpadtetime());
					map.put("viewtime",  userHistory.getViewtime());
					map.put("zt",  userHistory.getZt());
					map.put("picurl",  userHistory.getPicurl());
					map.put("state",  userHistory.getState());
					hisFragment.setVoiceMap(map);
					// Both the rebuilt map and the original record are stored on the fragment
					// before translateUtil is configured.
					hisFragment.setSelHistory(userHistory);
					final int location[] = new int[2];
					zxpic.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
					translateUtil.setGifpic(MyApplication.getInstance().frameUtil.getGifpic());
					translateUtil.setContainerpic(MyApplication.getInstance().frameUtil.getContainerpic());
					translateUtil.setX(x);
					translateUtil.setY(y);
					translateUtil.setHeight(AppUtil.getHeight(hisFragment
							.getActivity()));
					translateUtil.setPage(page);
					translateUtil.setMyHandler(myHandler);
					// For a local record (state "0"), translateUtil also receives dbutil and the
					// record's typeid, ishis becomes "2", and the order column changes from "80"
					// to "81" on the Page already given to setPage. Any other state sets only
					// ishis "1", so dbutil and localtypeid keep whatever an earlier click set on
					// the shared instance.
					if("0".equals(userHistory.getState())){
						translateUtil.setDbutil(dbutil);
						translateUtil.setLocaltypeid(userHistory.getTypeid());
						translateUtil.setIshis("2");
						page.setOrdercolumn("81");
					}else{
						translateUtil.setIshis("1");
					}
					
					translateUtil.playTranslate();
					
				}
			});
			listItemView.favlistviewdelll
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Only the record is stored; the fragment's confirm dialog decides
							// what happens next, and listItems is left unchanged here.
							hisFragment.setSelHistory(userHistory);

							hisFragment.getConfirmDialog().show();
						}
					});

		} catch (Exception e) {
		}
		return convertView;
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades a cover in for 500 ms the first time its URI loads. displayedImages is static and
	 * synchronized, so it is shared by every HisListAdapter and survives rebuilding the adapter.
	 * Later loads of the same URI skip this fade.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap, as from a failed load, is ignored.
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
	
	/**
	 * Exposes the fade listener that getView passes with each cover load.
	 */
	public ImageLoadingListener getAnimateFirstListener() {
		return animateFirstListener;
	}

	public List<UserHistory> getListItems() {
		return listItems;
	}

	public void setListItems(List<UserHistory> listItems) {
		this.listItems = listItems;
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

}
