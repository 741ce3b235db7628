/*
 * Shows a keyword search screen for voice items: a grid of hot keywords until a search runs, then
 * a result list loaded one page at a time. Worker ListThread jobs post JSON back to myHandler, and
 * handleMessage turns each message code into UI changes. Code 0 applies a result page, code 1 and
 * then code 11 build and attach the hot keywords, and code 80 hands a play list to MyApplication.
 * The shared Page object is reset to page 1 by the search button and advanced after each loaded
 * page, and loadFragmentData requests whatever page it now points at. Once scrolling stops, a
 * scroll listener reloads any row pictures still showing the placeholder.
 */
package com.galmedex.mkl.voice.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.SearchAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Implements Handler.Callback so that the Handler built in onCreateView routes every message to
 * handleMessage. Because handleMessage returns false, the Handler's own default handling also runs
 * afterwards, and for a plain Handler that does nothing.
 */
public class SearchListFragment extends Fragment implements Callback {
    private View view;
    private LinearLayout layout;//标题的返回按钮
    private RelativeLayout loadRl;//正在加载的进度条
    private ProgressBar loadpb;//进度条
    private TextView loadtxt; //文本说明
    private Handler myHandler;//刷新界面用的Handler
    private SearchAdapter listAdapter; //数据和界面的适配器
    private ListView listview;//绑定的列表控件
    /**
     * onScroll keeps start_index and end_index set to the visible adapter range, with end_index
     * exclusive, and the idle handler walks start_index up to end_index.
     */
    private int start_index;//当前在列表最顶上的项
    private int end_index;//当前在列表最底下的项
    private LinearLayout searchhotkeyll; //热门关键词模块
    private EditText keyword;//关键词输入文本框
    private InputMethodManager inputMethodManager; //软键盘控制器
    private DbUtil dbutil;//打开数据库控制器
    /**
     * Any scroll-state change sets this to true, and it goes back to false after each result page
     * is applied.
     */
    private boolean isscroll = false;
    /**
     * Refilled for message 80 with paging values for the first play-list page, then passed to
     * MyApplication through setCvt.
     */
    private HashMap voiceMap=new HashMap();//所要跳转播放的小说的map
    /**
     * Its page number names the page the next request will fetch.
     */
    private Page page;//分页信息


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any exception during setup is swallowed. The returned view may then be only partly
        // wired, or null if inflation failed.
        try {

            view = inflater.inflate(R.layout.fragment_search, container, false);
            dbutil = new DbUtil(getActivity());
            layout = (LinearLayout) view.findViewById(R.id.title_back);
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {

                        // Hides the L3 layer of the shared frame utility and marks l1 as the
                        // current layout. Failures are ignored.
                        MyApplication.getInstance().frameUtil.getL3().setVisibility(View.GONE);
                        MyApplication.getInstance().setCurrentLayout("l1");
                    } catch (Exception e) {

                    }
                }
            });

            loadRl = (RelativeLayout) view.findViewById(R.id.loadRl);
            loadpb = (ProgressBar) view.findViewById(R.id.loadpb);
            loadtxt = (TextView) view.findViewById(R.id.loadtxt);

            // The Handler is created here on the UI thread, so messages sent by the worker threads
            // are handled on that thread.
            myHandler = new Handler(this);
            listAdapter = new SearchAdapter(getActivity(), this, myHandler);
            listview = (ListView) view.findViewById(R.id.listview);

            listview.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView v, int scrollState) {
                    try {

                        // Every state change sets this flag, not only the start of a drag.
                        isscroll = true;
                        if (scrollState == SCROLL_STATE_IDLE) {

                            // Runs once scrolling stops (idle) over the visible range, where
                            // end_index is exclusive. It reloads only rows still showing the
                            // placeholder picture. start_index ends equal to end_index, so
                            // repeated idle events do nothing until onScroll resets the range.
                            while (start_index < end_index) {
                                ImageView iv;
                                try {


                                    // Null entries are the load-more placeholder row that
                                    // handleMessage appends, and they have no picture.
                                    if (null != listAdapter.getListItems().get(start_index)) {

                                        // Rows are found by a tag equal to the picture URL. A row
                                        // that is not laid out gives null, the resulting exception
                                        // is swallowed, and that row is left unchanged.
                                        iv = (ImageView) listview.findViewWithTag(WebTools.showEx(listAdapter
                                                .getListItems().get(start_index).get("picurl")));
                                        // Comparing constant states tells whether the view still
                                        // holds the placeholder drawable, without comparing
                                        // bitmaps.
                                        if (iv.getDrawable().getCurrent().getConstantState().equals(getResources()
                                                .getDrawable(R.drawable.friends_sends_pictures_no)
                                                .getConstantState())) {

                                            ImageLoader.getInstance().displayImage(WebTools.showEx(listAdapter.getListItems().get(start_index)
                                                            .get("picurl")), iv, listAdapter.getOptions(),
                                                    listAdapter.getAnimateFirstListener());
                                        }

                                    }
                                } catch (Exception e) {
                                }
                                // The index advances even after a failure, so one bad row cannot
                                // stall the loop.
                                start_index++;

                            }
                        }
                    }catch(Exception e){

                    }
                }

                @Override
                public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // For example, a first visible row of 4 with 6 rows visible gives the range 4
                    // to 9, with end_index 10.
                    start_index = firstVisibleItem;
                    end_index = firstVisibleItem + visibleItemCount;
                }
            });


            //热门关键词载体
            searchhotkeyll= (LinearLayout) view.findViewById(R.id.searchhotkeyll);

            inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyword = (EditText) view.findViewById(R.id.keyword);

            ImageView searchbtn = (ImageView) view.findViewById(R.id.searchbtn);
            searchbtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    try {

                        String keywordtemp = keyword.getText().toString();
                        // An empty box starts no request. Text made only of spaces is not empty,
                        // so it does start one.
                        if (!keywordtemp.equals("")) {

                            inputMethodManager.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
                            // Resetting to page 1 makes handleMessage replace the old list instead
                            // of appending to it.
                            page.setPageNum(1);
                            page.setTitle(keywordtemp);
                            loadRl.setVisibility(View.VISIBLE);
                            loadtxt.setText("");
                            loadpb.setVisibility(View.VISIBLE);
                            // The hot keywords stay hidden until a page-1 search returns nothing.
                            searchhotkeyll.setVisibility(View.GONE);
                            ListThread listThread = new ListThread(myHandler, "voicesearchlist", page);
                            listThread.start();
                        }
                    } catch (Exception e) {

                    }
                }
            });

            //初始化搜索结果列表的信息
            page = new Page();
            //初始化热门关键词列表
            ListThread listThread = new ListThread(myHandler, "voicehotkeylist");
            listThread.start();


        } catch (Exception e) {

        }

        return view;
    }

/**
 * Starts the same search-list request as the search button but does not reset page. After a load,
 * it therefore fetches the following page for the current title.
 */
public void loadFragmentData(){
    try {

        ListThread lt = new ListThread(myHandler, "voicesearchlist", page);
        lt.start();
        } catch (Exception e) {

        }
        }

@Override
public boolean handleMessage(Message msg) {
        try {


        // Search result page. An empty reply changes nothing.
        if (msg.what == 0) {


        String content = WebTools.show(msg.getData().getString("json"));
        if (!content.equals("")) {


        List<HashMap> voicelist = JsonUtil.getJsonListByKey(content, "voicelist");


        if (voicelist != null && voicelist.size() > 0) {

        // pagenum keeps the number of the page just fetched, because page is advanced only after
        // the list is applied.
        int pagenum = page.getPageNum();
        page.setTotalpage(WebTools.paserInt(JsonUtil.getJsonValue(content, "totalpage")));
        // When more pages remain, a null item is appended as the load-more row. Example with
        // totalpage 3: pages 1 and 2 end with null, while page 3 does not and turns ismore off.
        if (page.getPageNum() < page.getTotalpage()) {

        voicelist.add(null);

        listAdapter.setIsmore(true);
        } else {
        listAdapter.setIsmore(false);
        }

        // Page 1 replaces the adapter's data, re-attaches the adapter and hides the loading panel.
        if (pagenum == 1) {
        listAdapter.setListItems(voicelist);
        listview.setAdapter(listAdapter);
        loadRl.setVisibility(View.GONE);
        } else {
        // A later page first drops the trailing null row left by the previous page and then
        // appends its items. This relies on the previous page having ended with that placeholder.
        listAdapter.getListItems().remove(listAdapter.getListItems().size() - 1);
        listAdapter.addListItems(voicelist);
        listAdapter.notifyDataSetChanged();
        }
        page.setPageNum(page.getPageNum() + 1);
        isscroll = false;
        } else {

        // When the first page finds nothing, the list is cleared, the hot keywords come back, and
        // a fixed notice goes into loadtxt with the spinner hidden. loadRl stays visible so the
        // notice shows. An empty later page changes nothing.
        if (page.getPageNum() == 1) {


        listview.setAdapter(null);
        searchhotkeyll.setVisibility(View.VISIBLE);
        loadtxt.setText("\u672a\u627e\u5230\u60a8\u641c\u7d22\u7684\u5c0f\u8bf4\u4fe1\u606f\uff01");
        loadpb.setVisibility(View.GONE);
        }

        }
        }
        }


        // Hot keyword reply: the grid is built on a new thread and posted back as message 11, so
        // it is added to searchhotkeyll only on the handler thread. An empty reply just hides the
        // loading panel.
        if (msg.what == 1) {

        final String content = WebTools.show(msg.getData().getString("json"));
        if (!content.equals("")) {

        new Thread(new Runnable() {


        @Override
        public void run() {

        try {

        LinearLayout loadhotkeymodule = loadhotkey(content);
        Message msg = new Message();
        msg.what = 11;
        msg.obj = loadhotkeymodule;
        myHandler.sendMessage(msg);
        } catch (Exception e) {
        e.printStackTrace();
        }
        }
        }).start();

        } else {
        loadRl.setVisibility(View.GONE);
        }
        }


        // Adds the built grid under the hot keyword container and hides the loading panel.
        if (msg.what == 11) {
        loadRl.setVisibility(View.GONE);
        searchhotkeyll.addView((LinearLayout) msg.obj);
        }

        // Play list reply: each entry gets an isdown flag, looked up in the database by its id,
        // before the list becomes the app's current play list.
        if (msg.what == 80) {


        String content = WebTools.show(msg.getData().getString("json"));
        if (!content.equals("")) {


        List<HashMap> voiceplaylist = JsonUtil.getJsonListByKey(content, "voicelist");
        for (int i = 0; i < voiceplaylist.size(); i++) {

        voiceplaylist.get(i).put("isdown", dbutil.isDown(WebTools.show(voiceplaylist.get(i).get("id"))));
        }
        // Marks the list as page 1 of totalpage, with neighbouring pages 0 and 2 and state 1.
        voiceMap.put("prepage", "0");
        voiceMap.put("nextpage", "2");
        voiceMap.put("pagenum", "1");
        voiceMap.put("totalpage", JsonUtil.getJsonValue(content, "totalpage"));
        voiceMap.put("state", "1");

        // If something is still playing, a history entry is written before the play list is
        // replaced. A failure there does not stop the switch.
        if (MyApplication.mediaPlayer != null && MyApplication.mediaPlayer
        .isPlaying()) {

        try {


        dbutil.addUserHistory();

        } catch (Exception e) {
        }
        }
        MyApplication.getInstance().setCvt(voiceMap);
        // The shared list is cleared and refilled in place rather than replaced by a new list.
        MyApplication.getInstance().getCvlist().clear();
        for (int i = 0; i < voiceplaylist.size(); i++) {

        MyApplication.getInstance().getCvlist().add(voiceplaylist.get(i));
        }


        // Two broadcasts follow: first one announcing the changed list with change 1, then one
        // with action JUMP and position 0.
        Intent intent = new Intent("com.voice.action.LISTCHANGED");
        intent.putExtra("change", 1);
        getActivity().sendBroadcast(intent);

        Intent intent2 = new Intent("com.voice.action.JUMP");
        intent2.putExtra("position", 0);
        getActivity().sendBroadcast(intent2);
        }
        }
        } catch (Exception e) {
        }
        return false;
        }


/**
 * Builds the hot keyword grid from the hotkeylist array in content, with four cells per row. It
 * returns an empty layout when the list is empty and null on any exception.
 */
private LinearLayout loadhotkey(String content) {

        try {

        // These sizes are in dp and are converted to pixels below for the current screen.
        int padding_small = 5;
        int padding = 10;
        int btn_heigth = 35;

        final List<HashMap> list = JsonUtil.getJsonListByKey(content,
        "hotkeylist");

        int b_padding_small = DipPixUtil.dip2px(
        getActivity()
        .getApplicationContext(),
        padding_small);

        int b_padding = DipPixUtil.dip2px(
        getActivity()
        .getApplicationContext(),
        padding);

        int b_btn_heigth = DipPixUtil.dip2px(
        getActivity()
        .getApplicationContext(),
        btn_heigth);

        LinearLayout hotkeyll = new LinearLayout(getActivity()
        .getApplicationContext());
        LinearLayout.LayoutParams lp_hotkeyll = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
        hotkeyll.setGravity(Gravity.CENTER_VERTICAL);
        hotkeyll.setOrientation(LinearLayout.VERTICAL);
        hotkeyll.setLayoutParams(lp_hotkeyll);

        int colcount = 4;
        // Pads the last row with empty cells so that every row has four cells. Example: 10
        // keywords give 10 % 4 = 2 and (4 - 2) % 4 = 2 padding cells, 12 cells in three rows. 8
        // keywords give (4 - 0) % 4 = 0, so there is no padding.
        int needbtncount = list.size() % colcount;//需要多少个
        int btncount = (colcount - needbtncount) % colcount;
        LinearLayout cll = null;
        for (int i = 0; i < list.size() + btncount; i++) {
        LinearLayout.LayoutParams lp_cll = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT);
        // A new row starts at every fourth cell and is added to the grid straight away. Cells
        // added to it later still show.
        if (i % colcount == 0) {

        cll = new LinearLayout(getActivity()
        .getApplicationContext());
        cll.setOrientation(LinearLayout.HORIZONTAL);
        cll.setLayoutParams(lp_cll);
        }


        // Width weight 1 splits each row evenly between its four cells, padding cells included, so
        // buttons line up across rows.
        LinearLayout.LayoutParams lp_hotkeymenu = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        // Margins are 5 dp on the left, right and bottom, and 10 dp on top.
        lp_hotkeymenu.setMargins(b_padding_small, b_padding,
        b_padding_small, b_padding_small);


        LinearLayout hotkeymenu = new LinearLayout(getActivity()
        .getApplicationContext());

        hotkeymenu.setOrientation(LinearLayout.VERTICAL);
        hotkeymenu.setLayoutParams(lp_hotkeymenu);
        // Only real keywords get a button; padding cells stay empty.
        if (i < list.size()) {
        LinearLayout.LayoutParams lp_btn = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, b_btn_heigth);


        Button btn = new Button(getActivity()
        .getApplicationContext());
        hotkeymenu.setGravity(Gravity.CENTER);
        btn.setText(WebTools.show(list.get(i).get("name")));
        btn.setTextSize(12);
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundResource(R.drawable.style_btn_download);
        btn.setLayoutParams(lp_btn);

        // Copied to a final local so the click listener can index the list.
        final int fi = i;

        btn.setOnClickListener(new OnClickListener() {


        public void onClick(View v) {
        // This only fills the keyword box; the search button must still be pressed to search.
        keyword.setText(WebTools.show(list.get(fi).get("name")));
        }
        });
        hotkeymenu.addView(btn);
        }
        cll.addView(hotkeymenu);
        if (i % colcount == 0) {
        hotkeyll.addView(cll);
        }

        }
        return hotkeyll;
        } catch (Exception ee) {
        return null;

        }
        }


    /**
     * page is shared with the search button, handleMessage and loadFragmentData, so replacing it
     * changes what the next request fetches.
     */
    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }


    public boolean isIsscroll() {
        return isscroll;
    }

    public void setIsscroll(boolean isscroll) {
        this.isscroll = isscroll;
    }

    public HashMap getVoiceMap() {
        return voiceMap;
    }

    /**
     * Message 80 writes into whichever map is current when it arrives.
     */
    public void setVoiceMap(HashMap voiceMap) {
        this.voiceMap = voiceMap;
    }
}
