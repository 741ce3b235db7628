/*
 * Shows the topic tab as a grid. loadFragmentData starts one MainThread request for "mainzt", and
 * its reply comes back to handleMessage as message 0 on the main thread. A non-empty "ztlist"
 * fills ZtGridAdapter, sets it on the grid and hides the loading overlay; an empty reply or an
 * empty list shows the error text and hides the spinner instead. There is no paging and no retry,
 * since isload stays true after the first request.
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
import com.galmedex.mkl.voice.adapter.ZtGridAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.MainThread;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;
import java.util.List;

public class MainZtFragment extends Fragment implements Handler.Callback{
    private View view;
    private LinearLayout searchll;
    private RelativeLayout loadRl;
    private ProgressBar loadpb;
    private TextView loadtxt;
    private GridView flgridview;
    private ZtGridAdapter ztGridAdapter;
    private Handler myHandler;
    /**
     * Set by the first loadFragmentData call; only onCreateView clears it, so a recreated view
     * fetches again.
     */
    private boolean isload;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            isload = false;
            view = inflater.inflate(R.layout.fragment_main_zt, container, false);
            // 搜索跳转 others use
            searchll = (LinearLayout) view.findViewById(R.id.searchll);
            searchll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        OpenVoiceUtil.openSearchList(MyApplication.getInstance().frameUtil.getL3(), MyApplication.getInstance().getFrameUtil().getManager());
                    } catch (Exception e) {
                    }
                }
            });

            loadRl=(RelativeLayout) view.findViewById(R.id.loadRl);
            loadpb=(ProgressBar) view.findViewById(R.id.loadpb);
            loadtxt=(TextView) view.findViewById(R.id.loadtxt);

            flgridview=(GridView)view.findViewById(R.id.flgridview);
            // The adapter is built with the screen width up front but only set on the grid once a
            // list arrives.
            ztGridAdapter = new ZtGridAdapter(getActivity(), AppUtil.getWidth(getActivity()));
            // Created on the main thread, so replies from MainThread run handleMessage on the UI
            // thread.
            myHandler = new Handler(this);
        } catch (Exception e) {
        }
        return view;
    }

    public void loadFragmentData(){//防止重复加载
        try {
            if (!isload) {
                isload = true;
                MainThread mainThread = new MainThread(myHandler, "mainzt");
                // 启动线程
                mainThread.start();
            }
        } catch (Exception e) {
        }
    }



    public boolean handleMessage(Message msg) {
        try {
            // Only message 0 is handled; any other message is ignored and false is returned.
            if(msg.what==0){
                Bundle bdIn = msg.getData();
                String json = WebTools.show(bdIn.getString("json"));

                if (!json.equals("")) {
                    List<HashMap> list= JsonUtil.getJsonListByKey(json,"ztlist");
                    // A null or empty list is treated the same as an empty reply.
                    if(list!=null&&list.size()>0){
                        ztGridAdapter.setListItems(list);
                        flgridview.setAdapter(ztGridAdapter);
                        loadRl.setVisibility(View.GONE);
                    }else{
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
        return false;
    }
}
