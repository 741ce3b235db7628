/*
 * Shows downloaded Voicetype entries as rows with a name and a downloaded count. Each row has two
 * click targets. The row body opens LocalActivity with a HashMap rebuilt from the Voicetype. The
 * delete area hands the Voicetype to the DownLoadfFragment and then shows that fragment's confirm
 * dialog. setListItems must be called before the list asks for rows.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.LocalActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.fragment.DownLoadfFragment;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.util.HashMap;
import java.util.List;

public class DownLoadfAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer;
	private List<Voicetype> listItems;
	private DownLoadfFragment dfFragment;

	public DownLoadfAdapter(Context context, DownLoadfFragment dfFragment) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.dfFragment = dfFragment;
	}

	@Override
	public int getCount() {
		// listItems is null until setListItems is called.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			final ListItemView listItemView;
			// Declared final so both click handlers capture this row's Voicetype. They are
			// reattached on every bind, so a recycled row acts on its current item.
			final Voicetype voicetype = listItems.get(position);
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.fragment_downloadf_item, null);
				listItemView.dflistviewll = (LinearLayout) convertView
						.findViewById(R.id.dflistviewll);
				listItemView.dflistviewtextname = (TextView) convertView
						.findViewById(R.id.dflistviewtextname);
				listItemView.dflistviewtextgx = (TextView) convertView
						.findViewById(R.id.dflistviewtextgx);
				listItemView.dflistviewdelll = (LinearLayout) convertView
						.findViewById(R.id.dflistviewdelll);
				// Only one layout is used, so the holder is stored under the plain tag.
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.dflistviewtextname.setText(voicetype.getName());
			// getMnum is appended after the label, giving text like 已下载：12.
			listItemView.dflistviewtextgx.setText("已下载：" + voicetype.getMnum());
			listItemView.dflistviewll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(),
							LocalActivity.class);
					// Copies five fields into a map under the keys id, name, picurl, zz and by,
					// and passes it as the "map" extra. This is the same key the list adapter uses
					// when it opens ViewActivity.
					HashMap map = new HashMap();
					map.put("id", voicetype.getId());
					map.put("name", voicetype.getName());
					map.put("picurl", voicetype.getPicurl());
					map.put("zz", voicetype.getZz());
					map.put("by", voicetype.getBy());
					intent.putExtra("map", map);
					dfFragment.getActivity().startActivity(intent);
				}
			});
			listItemView.dflistviewdelll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pending item is stored on the fragment before the dialog is shown, so it
					// is already in place when the dialog appears.
					dfFragment.setDelMap(voicetype);
					dfFragment.getConfirmDialog().show();
				}
			});
		} catch (Exception e) {
		}
		return convertView;
	}

	public List<Voicetype> getListItems() {
		return listItems;
	}

	public void setListItems(List<Voicetype> listItems) {
		this.listItems = listItems;
	}

	static class ListItemView {
		LinearLayout dflistviewll;
		TextView dflistviewtextname;
		TextView dflistviewtextgx;
		LinearLayout dflistviewdelll;
	}

}
