/*
 * Fills grid cells from a list of HashMap entries, each cell showing the entry's "name" and a
 * picture fetched from HttpUtil.getServer() joined to its "picurl". Recycled cells reuse a holder
 * kept in the plain view tag. Tapping a cell hands the entry's id and name to
 * OpenVoiceUtil.openList, together with the frame's L2 and manager.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class FlGridAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private Context context;
	private int screenWidth;
	private DisplayImageOptions options;
	
	private List<HashMap> listItems;

	public FlGridAdapter(Context context, int screenWidth) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.screenWidth = screenWidth;
		// These options enable disk caching but not memory caching, clear the view before each
		// load, and decode to the target view's size (ImageScaleType.EXACTLY).
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	public int getCount() {
		// listItems starts null, so setListItems must be called before the grid is attached.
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
		// Any exception while binding is dropped, and convertView is returned as it stands.
		try {

			// 获取对应position的Item的数据
			final HashMap map = listItems.get(position);
			// 页面
			ListItemView listItemView = null;
			// 自定义Item页面
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.fragment_main_fl_item, null);
				listItemView.flgridviewll = (RelativeLayout) convertView.findViewById(R.id.flgridviewll);
				listItemView.flgridviewimage = (ImageView) convertView.findViewById(R.id.flgridviewimage);
				listItemView.flgridviewtext = (TextView) convertView.findViewById(R.id.flgridviewtext);
				
	
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
		
			// 设置图片
			listItemView.flgridviewtext.setText(WebTools.showEx(map.get("name")));
			// Each bind sets the placeholder and starts a new load with no tag check, so every
			// rebind of a cell, even for the same entry, requests the picture again from the image
			// loader.
			listItemView.flgridviewimage.setImageResource(R.drawable.friends_sends_pictures_no);
			listItemView.flgridviewimage.setTag(HttpUtil.getServer()+WebTools.showEx(map.get("picurl")));
			ImageLoader.getInstance().displayImage(
					HttpUtil.getServer()+WebTools.showEx(map.get("picurl")), listItemView.flgridviewimage,options);
			
			listItemView.flgridviewll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener captures this entry's map at bind time, so a recycled cell
					// opens whichever entry it was last bound to.
					OpenVoiceUtil.openList(MyApplication.getInstance().frameUtil.getL2(), MyApplication.getInstance().frameUtil.getManager(), WebTools.show(map.get("id")), WebTools.show(map.get("name")));
					
				}
			});
		} catch (Exception e) {
		}
		return convertView;
	}

	

	// Item View组件
	static class ListItemView {
		RelativeLayout flgridviewll;
		ImageView flgridviewimage;
		TextView flgridviewtext;
	}

	

	public List<HashMap> getListItems() {
		return listItems;
	}

	public void setListItems(List<HashMap> listItems) {
		this.listItems = listItems;
	}

}
