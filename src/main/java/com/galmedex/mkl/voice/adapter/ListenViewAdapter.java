/*
 * Binds episode rows for a VoiceListenFragment. Each row's title gets the voicetype's name
 * appended, the selected position is highlighted, and a VIP icon shows when "vid" is not "0". A
 * download button's look and action follow the row's "isdown" value of "0", "1" or "2". Tapping
 * download on a "0" row either starts the download through the fragment (setVoicedetailMap, then
 * downvoice) or shows the fragment's confirm dialog; the dialog appears when "vid" is not "0" and
 * ishy() is not "1". Once a row is downloading or downloaded, the button opens DownLoadActivity
 * with "current" set to 1 or 0.
 */
package com.galmedex.mkl.voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.DownLoadActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.fragment.VoiceListenFragment;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;
import java.util.List;

public class ListenViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private DbUtil dbutil;
	private HashMap voicetype;
	private List<HashMap> list;
	private VoiceListenFragment vf;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;// 选中的位置

	public ListenViewAdapter(Context context, HashMap voicetype, VoiceListenFragment vf, DbUtil dbutil) {
		this.context = context;
		this.voicetype = voicetype;
		this.vf = vf;
		this.dbutil = dbutil;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Always null; callers reach row data through getListItems instead.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public List<HashMap> getListItems() {
		return list;
	}

	public void setListItems(List<HashMap> list) {
		this.list = list;
	}

	public void addListItems(List<HashMap> list) {
		this.list.addAll(list);
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		try {
			final HashMap map = list.get(i);
			ViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.fragment_listen_item, null);
				holder = new ViewHolder();
				holder.voicelisttitle = (TextView) view.findViewById(R.id.listenlisttitle);
				holder.listendowntxt = (TextView) view.findViewById(R.id.listendowntxt);
				holder.listenlistll = (RelativeLayout) view.findViewById(R.id.listenlistll);
				holder.listendownll = (LinearLayout) view.findViewById(R.id.listendownll);
				holder.listenvipimg = (ImageView) view.findViewById(R.id.listenvipimg);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.voicelisttitle.setText(WebTools.show(map.get("title")) + "_" + WebTools.show(voicetype.get("name")));
			// Only the row at selectedPosition gets the highlight colour; every other row is reset
			// to black, because recycled views keep their old colour.
			if (selectedPosition == i) {
				holder.voicelisttitle.setTextColor(Color.parseColor("#25BFA0"));
			} else {
				holder.voicelisttitle.setTextColor(Color.BLACK);
			}
			if (WebTools.show(map.get("vid")).equals("0")) {
				holder.listenvipimg.setVisibility(View.GONE);
			} else {
				holder.listenvipimg.setVisibility(View.VISIBLE);
			}
			
			// 控制下载显示
			if (WebTools.show(map.get("isdown")).equals("0")) { // 下载按钮
				// "0" shows the download style, and its listener decides on tap whether the
				// download may start.
				holder.listendownll.setBackgroundResource(R.drawable.corners_downbg);
				holder.listendowntxt.setText("  下载  ");
				holder.listendowntxt.setTextColor(Color.parseColor("#68D3D7"));

				// The holder is captured so the tap can restyle this same row at once, without the
				// list being rebound.
				final ViewHolder viewHolder = holder;
				holder.listendownll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (WebTools.show(map.get("vid")).equals("0")) {
							// Writing "1" into the shared map keeps the downloading state when the
							// row is bound again later.
							map.put("isdown", "1");
							vf.setVoicedetailMap(map);
							vf.downvoice();
							viewHolder.listendownll.setBackgroundResource(R.drawable.corners_delbg);
							viewHolder.listendowntxt.setTextColor(Color.parseColor("#EC7352"));
							viewHolder.listendowntxt.setText("下载中");
							// The listener is swapped so that further taps open the download
							// screen instead of starting the download again.
							viewHolder.listendownll.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(v.getContext(), DownLoadActivity.class);
									intent.putExtra("current", 1);
									vf.getActivity().startActivity(intent);
								}
							});
						} else { // vid
							if (vf.ishy().equals("1")) { // 是vip可以直接下载
								map.put("isdown", "1");
								vf.setVoicedetailMap(map);
								vf.downvoice();
								viewHolder.listendownll.setBackgroundResource(R.drawable.corners_delbg);
								viewHolder.listendowntxt.setTextColor(Color.parseColor("#EC7352"));
								viewHolder.listendowntxt.setText("下载中");
								viewHolder.listendownll.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(v.getContext(), DownLoadActivity.class);
										intent.putExtra("current", 1);
										vf.getActivity().startActivity(intent);
									}
								});
							} else {
								// Otherwise the confirm dialog is shown and the map is left
								// unchanged, so the button keeps its download state.
								vf.getConfirmDialog().show();
							}
						}
					}
				});
			}
			// Each state is tested separately; since the "0" branch changes the map only on tap,
			// at most one of the three matches during a bind.
			if (WebTools.show(map.get("isdown")).equals("1")) {
				holder.listendownll.setBackgroundResource(R.drawable.corners_delbg);
				holder.listendowntxt.setTextColor(Color.parseColor("#EC7352"));
				holder.listendowntxt.setText("下载中");
				holder.listendownll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), DownLoadActivity.class);
						intent.putExtra("current", 1);
						vf.getActivity().startActivity(intent);
					}
				});
			}
			if (WebTools.show(map.get("isdown")).equals("2")) {
				holder.listendownll.setBackgroundResource(R.drawable.corners_delbg);
				holder.listendowntxt.setTextColor(Color.parseColor("#EC7352"));
				holder.listendowntxt.setText("已下载");
				holder.listendownll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), DownLoadActivity.class);
						// "current" is 0 for finished downloads and 1 for downloads in progress.
						intent.putExtra("current", 0);
						vf.getActivity().startActivity(intent);
					}
				});
			}
		} catch (Exception ex) {
		}
		// Exceptions during binding are swallowed, and the view is returned as far as it got.
		return view;
	}

	static class ViewHolder {
		TextView voicelisttitle;
		TextView listendowntxt;
		RelativeLayout listenlistll;
		LinearLayout listendownll;
		ImageView listenvipimg;
	}

}
