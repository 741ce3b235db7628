/*
 * Renders the page-range chooser for VoiceListenFragment. Each item's "js" value is a 1-based page
 * number, and its label shows the episode range for that page at 20 episodes per page. Tapping any
 * page other than the fragment's current one gives the fragment's Page that number and ordercolumn
 * "3", shows the loading layout, calls loadData, records the new current page and hides the
 * chooser.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.fragment.VoiceListenFragment;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;
import java.util.List;

public class ListenViewJsListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<HashMap> listItems;
	private VoiceListenFragment vf;

	public ListenViewJsListAdapter(Context context, VoiceListenFragment vf) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.vf = vf;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return listItems.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		try {
			HashMap map = listItems.get(i);
			ListItemView listItemView = null;
			if (view == null) {
				listItemView = new ListItemView();
				view = listContainer.inflate(R.layout.fragment_listen_jsitem, null);
				listItemView.jslistviewll = (RelativeLayout) view.findViewById(R.id.jslistviewll);
				listItemView.jslistviewtext = (TextView) view.findViewById(R.id.jslistviewtext);
				view.setTag(listItemView);
			} else {
				listItemView = (ListItemView) view.getTag();
			}
			// The page number comes from the item's "js" entry and is final so the click listener
			// can capture it.
			final int pageNum = WebTools.paserInt(WebTools.showEx(map.get("js")));
			String text = "";
			// The item whose number equals the item count is treated as the last page and ends at
			// the fragment's total "js". With 3 items and a total of 47, page 2 reads "21-40" and
			// page 3 reads "41-47".
			if (pageNum == listItems.size()) { // 最后一个
				text = String.valueOf((pageNum - 1) * 20 + 1) + "-" + vf.getVoiceMap().get("js");
			} else {
				text = String.valueOf((pageNum - 1) * 20 + 1) + "-" + String.valueOf(pageNum * 20);
			}
			listItemView.jslistviewtext.setText(text);
			// The current page gets listbgborder1 and loses any listener of a recycled view. Other
			// pages become clickable.
			if (pageNum == vf.getCpage()) {
				listItemView.jslistviewll.setBackgroundResource(R.drawable.listbgborder1);
				listItemView.jslistviewll.setOnClickListener(null);
			} else {
				listItemView.jslistviewll.setBackgroundResource(R.drawable.listbgborder);
				listItemView.jslistviewll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The fragment's Page number and ordercolumn are set before loadData is
						// called.
						vf.getPage().setPageNum(pageNum);
						vf.getPage().setOrdercolumn("3");
						vf.getLoadRl().setVisibility(View.VISIBLE);
						vf.loadData();
						// The current page is recorded after loading starts, so this item becomes
						// the non-clickable current page the next time it is bound.
						vf.setCpage(pageNum);
						vf.hidejs();
					}
				});
			}
		} catch (Exception e) {
		}
		// Binding errors are swallowed and the view is returned as built so far.
		return view;
	}

	public List<HashMap> getListItems() {
		return listItems;
	}

	public void setListItems(List<HashMap> listItems) {
		this.listItems = listItems;
	}

	static class ListItemView {
		RelativeLayout jslistviewll;
		TextView jslistviewtext;
	}

}
