/*
 * Binds a list of Voice objects to rows that each hold one button labelled with the voice's title.
 * The list must be supplied through setListItems before the adapter is attached, and getView
 * reuses rows through the ListItemView holder stored as the row's tag.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.vo.Voice;

import java.util.List;

public class LocalViewAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater listContainer;
	private List<Voice> listItems;

	static class ListItemView {
		Button jsbtn;
	}

	public LocalViewAdapter(Context context) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
	}

	/**
	 * Reads the list set by setListItems, so calling this before that throws NullPointerException.
	 */
	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return listItems.get(arg0);
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * A recycled row already carries its ListItemView tag, so only a new row is inflated and has
	 * its button looked up; the title and listener are set on every call because a reused row may
	 * have shown another voice.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// 自定义视图
			Voice voice = listItems.get(position);
			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				// 获取列表项布局文件的视图
				convertView = listContainer.inflate(R.layout.fragment_downloadf_dialog_item, null);
				// 获取控件对象
				listItemView.jsbtn = (Button) convertView.findViewById(R.id.jsbtn);
				// 设置控件集到convertView
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.jsbtn.setText(voice.getTitle());
			listItemView.jsbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		} catch (Exception e) {
		}

		return convertView;
	}

	public List<Voice> getListItems() {
		return listItems;
	}

	public void setListItems(List<Voice> listItems) {
		this.listItems = listItems;
	}
}
