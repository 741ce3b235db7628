/*
 * Shows download tasks (Voice) as rows with a combined title and a progress bar set from the
 * Voice's progress. The delete area shows a toast while MyApplication.isdown is true. Otherwise it
 * records the Voice on the DownLoadiFragment and shows that fragment's confirm dialog.
 * setListItems must be called before the list asks for rows.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.fragment.DownLoadiFragment;
import com.galmedex.mkl.voice.vo.Voice;

import java.util.List;

public class DownLoadiAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer;
	private List<Voice> listItems;
	private DownLoadiFragment diFragment;

	public DownLoadiAdapter(Context context, DownLoadiFragment diFragment) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.diFragment = diFragment;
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
			// Final so the delete handler captures this row's Voice. The handler is replaced on
			// every bind, so recycled rows act on their current item.
			final Voice voice = listItems.get(position);
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.fragment_downloadi_item, null);
				listItemView.downloadill = (LinearLayout) convertView.findViewById(R.id.downloadill);
				listItemView.dilistviewdelll = (LinearLayout) convertView.findViewById(R.id.dilistviewdelll);
				listItemView.downloadtitle = (TextView) convertView.findViewById(R.id.downloadtitle);
				listItemView.downloadpb = (ProgressBar) convertView.findViewById(R.id.downloadpb);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			// The tag is set on every bind. After recycling, the bar is therefore tagged with the
			// id of the voice it now shows, not an earlier one.
			listItemView.downloadpb.setTag(voice.getId());
			// Progress is taken from the Voice each time the row is bound, so the bar reflects
			// whatever value the Voice holds at that bind.
			listItemView.downloadpb.setProgress(voice.getProgress());
			// Joins the two fields with an underscore, for example a name of A and a title of B
			// gives A_B.
			listItemView.downloadtitle.setText(voice.getName() + "_" + voice.getTitle());
			listItemView.dilistviewdelll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting is refused while MyApplication.isdown is true.
					if(MyApplication.isdown){
						Toast.makeText(diFragment.getActivity().getApplicationContext(), "请先暂停下载任务！", Toast.LENGTH_LONG).show();
					}else{
						// Records the Voice on the fragment first, so it is in place before the
						// confirm dialog appears.
						diFragment.setDelMh(voice);
						diFragment.getConfirmDialog().show();
					}
				}
			});
		} catch (Exception e) {
		}
		return convertView;
	}

	public List<Voice> getListItems() {
		return listItems;
	}

	/**
	 * Stores the caller's list reference as is, with no copy made here.
	 */
	public void setListItems(List<Voice> listItems) {
		this.listItems = listItems;
	}

	static class ListItemView {
		LinearLayout downloadill;
		LinearLayout dilistviewdelll;
		TextView downloadtitle;
		ProgressBar downloadpb;

	}
}
