/*
 * Shows the category grid, and it loads lazily: onCreateView only builds the views and the
 * Handler. The first loadFragmentData call starts a MainThread request for "mainfl", and its reply
 * reaches handleMessage, which fills the grid or shows an error text.
 */
package com.galmedex.mkl.voice.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.FlGridAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.MainThread;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;
import java.util.List;

public class MainFlFragment extends Fragment implements Handler.Callback {

	private View view;
	private Handler myHandler;
	// 列表数据
	private GridView flgridview;
	private RelativeLayout loadRl;
	private ProgressBar loadpb;
	private TextView loadtxt;
	private FlGridAdapter flGridAdapter;
	// 搜索
	private LinearLayout searchll;
	// 是否加载数据
	private boolean isload;

	public MainFlFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			isload = false;
			view = inflater.inflate(R.layout.fragment_main_fl, container, false);

			searchll = (LinearLayout) view.findViewById(R.id.searchll);
			searchll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Opens the search list in the third layer, using the application's frame
					// manager.
					OpenVoiceUtil.openSearchList(MyApplication.getInstance()
							.frameUtil.getL3(), MyApplication
							.getInstance().getFrameUtil().getManager());
				}
			});

			loadRl = (RelativeLayout) view.findViewById(R.id.loadRl);
			loadpb = (ProgressBar) view.findViewById(R.id.loadpb);
			loadtxt = (TextView) view.findViewById(R.id.loadtxt);
			flgridview = (GridView) view.findViewById(R.id.flgridview);
			// The adapter is given the screen width from AppUtil.
			flGridAdapter = new FlGridAdapter(getActivity(),
					AppUtil.getWidth(getActivity()));

			// loadFragmentData passes this handler to the thread, so it should only be called
			// after onCreateView.
			myHandler = new Handler(this);
		} catch (Exception e) {
		}
		return view;
	}

	public void loadFragmentData() {
		try {
			// The flag is set before the thread starts, so a second page selection while the first
			// request is in flight does not start another.
			if (!isload) {
				isload = true;
				new MainThread(myHandler, "mainfl").start();
			}
		} catch (Exception e) {
		}
	}

	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				// An empty reply and an empty category list give the same error text. The spinner
				// is hidden and the grid is left without an adapter.
				String temp = WebTools.show(msg.getData().getString("json"));
				if (!temp.equals("")) {
					List<HashMap> jsonlist = JsonUtil.getJsonListByKey(temp,
							"categorylist");
					if (jsonlist != null && jsonlist.size() > 0) {
						flGridAdapter.setListItems(jsonlist);
						flgridview.setAdapter(flGridAdapter);
						loadRl.setVisibility(View.GONE);
					} else {
						loadtxt.setText("获取服务器数据出现错误！");
						loadpb.setVisibility(View.GONE);
					}
				} else {
					loadtxt.setText("获取服务器数据出现错误！");
					loadpb.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
	}

}
