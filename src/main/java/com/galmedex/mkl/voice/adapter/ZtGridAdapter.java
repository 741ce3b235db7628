/*
 * Fills a grid of topic tiles from HashMaps, each tile showing a name and a picture fetched from
 * the server address plus the entry's relative picture path. A click on a tile hands its name and
 * keyword, together with the application's shared frame objects, to OpenVoiceUtil. The list must
 * be set through setListItems before use, and tiles are reused through a ListItemView holder
 * stored as the view's tag.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.http.HttpUtil;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

public class ZtGridAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater listContainer;
	private List<HashMap> listItems;
	private DisplayImageOptions options;
	private int screenWidth;

	static class ListItemView {
		LinearLayout flgridviewll;
		ImageView flgridviewimage;
		TextView flgridviewtext;
	}

	public ZtGridAdapter(Context context, int screenWidth) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.screenWidth = screenWidth;
		// resetViewBeforeLoading clears a reused tile before its new picture arrives. Images are
		// cached on disk only, and EXACTLY decodes each one scaled to the target view size.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Throws NullPointerException if setListItems has not been called.
	 */
	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return listItems.get(arg0);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// 自定义视图
			final HashMap map = listItems.get(position);
			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				// 获取列表项布局文件的视图
				convertView = listContainer.inflate(R.layout.fragment_main_zt_item, null);
				listItemView.flgridviewll = (LinearLayout) convertView.findViewById(R.id.flgridviewll);
				listItemView.flgridviewimage = (ImageView) convertView.findViewById(R.id.flgridviewimage);
				listItemView.flgridviewtext = (TextView) convertView.findViewById(R.id.flgridviewtext);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.flgridviewtext.setText(WebTools.showEx(map.get("name")));
			// The placeholder shows until the load finishes; unlike the search list, the picture
			// is requested on every bind, scrolling or not.
			listItemView.flgridviewimage.setImageResource(R.drawable.friends_sends_pictures_no);
			// The full URL is HttpUtil.getServer() followed directly by picurl; a path such as
			// img/1.png is appended with no separator added.
			listItemView.flgridviewimage.setTag(HttpUtil.getServer() + WebTools.showEx(map.get("picurl")));
			ImageLoader.getInstance().displayImage(HttpUtil.getServer() + WebTools.showEx(map.get("picurl")), listItemView.flgridviewimage, options);
			listItemView.flgridviewll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener is rebuilt on each bind so it captures this position's map, not
					// the map of the row the reused view showed before.
					OpenVoiceUtil.openByZtList(MyApplication.getInstance().frameUtil.getL4(), MyApplication.getInstance().frameUtil.getManager(), WebTools.show(map.get("name")), WebTools.show(map.get("keyword")));
				}
			});
		} catch (Exception e) {
		}
		return convertView;
	}

	public List<HashMap> getListItems() {
		return listItems;
	}

	public void setListItems(List<HashMap> listItems) {
		this.listItems = listItems;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
