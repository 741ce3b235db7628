/*
 * Lists locally stored Voice items for LocalActivity, labelling each with its title plus the name
 * given at construction and highlighting selectedPosition. A tap on a row's delete area hands that
 * Voice to the activity through setDelVoice and shows the activity's confirm dialog, leaving the
 * deletion itself to the activity.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.LocalActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.vo.Voice;

import java.util.List;

public class LocalListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<Voice> listItems;
	private LocalActivity la;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;
	/**
	 * Appended to every row title after an underscore.
	 */
	private String name; 

	public LocalListAdapter(Context context, LocalActivity la, String name) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.la = la;
		this.name = name;
	}

	@Override
	public int getCount() {
		// Throws NullPointerException until setListItems has supplied a list.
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
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		try {
			final Voice voice = listItems.get(i);
			ListItemView listItemView = null;
			if (view == null) {
				listItemView = new ListItemView();
				view = listContainer.inflate(R.layout.activity_locallisten_item, null);
				listItemView.listenlistll = (LinearLayout) view.findViewById(R.id.listenlistll);
				listItemView.locallistviewdelll = (LinearLayout) view.findViewById(R.id.locallistviewdelll);
				listItemView.listenlisttitle = (TextView) view.findViewById(R.id.listenlisttitle);
				view.setTag(listItemView);
			} else {
				listItemView = (ListItemView) view.getTag();
			}

			listItemView.listenlisttitle.setText(voice.getTitle() + "_" + name);
			// Set again on every bind so that a recycled row deletes its current Voice, not the
			// one it first showed.
			listItemView.locallistviewdelll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					la.setDelVoice(voice);
					la.getConfirmDialog().show();
				}
			});
			// Non-selected rows are reset to black, because recycled views keep their previous
			// colour.
			if (selectedPosition == i) {
				listItemView.listenlisttitle.setTextColor(Color.parseColor("#25BFA0"));
			} else {
				listItemView.listenlisttitle.setTextColor(Color.BLACK);
			}
		} catch (Exception e) {
		}
		// Exceptions are swallowed, and the partly bound view is returned.
		return view;
	}

	public List<Voice> getListItems() {
		return listItems;
	}

	public void setListItems(List<Voice> listItems) {
		this.listItems = listItems;
	}

	static class ListItemView {
		LinearLayout listenlistll;
		LinearLayout locallistviewdelll;
		TextView listenlisttitle;
	}

}
