/*
 * Shows the listening history read through DbUtil in a list, and lets the user delete one entry,
 * clear all entries, or start playback from an entry. Database reads and deletes run on new
 * threads and report back through myHandler with codes 0 (list loaded), 1 (one entry removed) and
 * 2 (all cleared). handleMessage applies these results to the adapter and views on the handler's
 * thread. Codes 80 to 83 carry a voice list, either as JSON or as Voice objects, which is copied
 * into the application-wide cvt map and cvlist before list-changed and jump broadcasts go out; 82
 * and 83 also open an activity. selHistory is set from outside and names the entry that the delete
 * dialog and these playback codes act on.
 */
package com.galmedex.mkl.voice.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.LocalActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.ViewActivity;
import com.galmedex.mkl.voice.adapter.HisListAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.galmedex.mkl.voice.vo.Voice;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Implementing Handler.Callback lets onCreateView build myHandler as new Handler(this), so every
 * message posted to it, from any thread, ends up in handleMessage on the thread that created the
 * fragment's views.
 */
public class HisListFragment extends Fragment implements Handler.Callback {
    private View view;
    private ListView hislistview;
    private HisListAdapter hisListAdapter;

    private LinearLayout layout;

    /**
     * Assigned only on the loader threads and read in handleMessage and the clear dialog. It stays
     * null until the first load finishes, or for good if that load throws.
     */
    private List<UserHistory> hislist;

    /**
     * start_index and end_index form a half-open range of visible adapter positions, written by
     * onScroll and walked by the idle branch of onScrollStateChanged.
     */
    private int start_index;
    private int end_index;

    /**
     * Becomes true on the first scroll-state change and is set back to false only by reload;
     * outside code reads it through isIsscroll.
     */
    private boolean isscroll = false;

    private AlertDialog confirmDialog;//删除操作确认
    private AlertDialog clearDialog;//清空记录

    private Handler myHandler;
    private DbUtil dbutil;
    private RelativeLayout loadRl;
    private TextView loadtxt;
    private ProgressBar loadpb;

    private Page page;

    private UserHistory selHistory;
    /**
     * Raw map of paging fields filled by codes 80 and 82 and handed to the application by setCvt;
     * codes 81 and 83 pass it on as last filled, or empty if neither has run.
     */
    private HashMap voiceMap = new HashMap();

    /**
     * Inflates fragment_his, wires the back area, dialogs, scroll listener and adapter, then
     * starts the first load. Everything sits in one try block, so an exception stops setup at that
     * step and the view inflated so far is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            view = inflater.inflate(R.layout.fragment_his, container,false);
            loadRl = (RelativeLayout) view.findViewById(R.id.loadRl);
            loadpb = (ProgressBar) view.findViewById(R.id.loadpb);
            loadtxt = (TextView) view.findViewById(R.id.loadtxt);

            layout = (LinearLayout) view.findViewById(R.id.title_back);
            // Hides the view returned by getL6 and records "l1" as the current layout in the
            // application; any failure is ignored.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        MyApplication.getInstance().frameUtil.getL6().setVisibility(View.GONE);
                        MyApplication.getInstance().setCurrentLayout("l1");
                    }catch (Exception ee){

                    }
                }
            });

            initConfirmDialog();
            initClearDialog();

            Button clearall_btn = (Button) view.findViewById(R.id.clearallbtnll);
            clearall_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.show();
                }
            });

            hislistview = (ListView)view.findViewById(R.id.hislistview);
            // Image loading is deferred while the list scrolls: onScroll only records the visible
            // range, and the loads happen once scrolling becomes idle.
            hislistview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    try{
                        isscroll = true;
                        //滑动状态停止，图片放开下载
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // The loop advances start_index itself, so a second idle event with no
                            // onScroll in between finds start_index equal to end_index and does
                            // nothing. Any exception, such as no view carrying the tag, ends the
                            // pass for the remaining rows.
                            while (start_index < end_index) {
                                if (hisListAdapter.getListItems().get(start_index)!=null) {
                                    ImageView imageView = (ImageView) hislistview.findViewWithTag(WebTools.showEx(hisListAdapter.getListItems().get(start_index).getPicurl()));
                                    // A row is loaded only while its ImageView still shows the
                                    // friends_sends_pictures_no placeholder, found by comparing
                                    // drawable constant states; rows that already hold an image
                                    // are skipped.
                                    if (imageView.getDrawable().getCurrent().getConstantState().equals(getResources().getDrawable(R.drawable.friends_sends_pictures_no).getConstantState())) {
                                        ImageLoader.getInstance().displayImage(WebTools.showEx(hisListAdapter.getListItems().get(start_index).getPicurl()), imageView, hisListAdapter.getOptions(), hisListAdapter.getAnimateFirstListener());
                                    }
                                }
                                start_index ++;
                            }
                        }
                    }catch(Exception e){
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Example: firstVisibleItem 10 and visibleItemCount 6 give start_index 10 and
                    // end_index 16, so the idle pass checks positions 10 to 15.
                    start_index = firstVisibleItem;
                    end_index = firstVisibleItem+visibleItemCount;
                }
            });

            // dbutil and myHandler must exist before the adapter, which takes both.
            // loadFragmentData runs last because its thread posts code 0, and handleMessage needs
            // hisListAdapter and the views.
            dbutil = new DbUtil(getActivity());
            myHandler = new Handler(this);
            hisListAdapter = new HisListAdapter(getActivity(), this, myHandler, dbutil);

            page = new Page();
            page.setPageNum(1);

            loadFragmentData();

        }catch (Exception e){
        }

        return view;
    }

    /**
     * Reads the whole history on a new thread and posts code 0. hislist is assigned before
     * sendMessage, so handleMessage sees the new list; a failed read posts nothing and leaves the
     * spinner as it was.
     */
    public void loadFragmentData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    hislist = dbutil.getUserHistoryList();
                    Message m = new Message();
                    m.what = 0;
                    myHandler.sendMessage(m);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same load as loadFragmentData, but first resets isscroll and clears the application-wide his
     * flag.
     */
    public void reload(){
        isscroll = false;
        MyApplication.his = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    hislist = dbutil.getUserHistoryList();
                    Message m = new Message();
                    m.what = 0;
                    myHandler.sendMessage(m);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * All branches are separate ifs on message.what, and any exception in one, such as a null
     * selHistory, is caught and skips the rest of that message. Codes 0 to 2 come from this
     * fragment's threads; 80 to 83 come from other holders of myHandler, which is also handed to
     * the adapter.
     */
    @Override
    public boolean handleMessage(Message message) {
        try{
            // Code 0 means hislist was just reloaded; a null hislist throws here and is swallowed,
            // leaving the view unchanged.
            if (message.what == 0) {
                // When the list is empty, the old rows are taken away and loadRl is shown again
                // with the empty-state text; only the spinner is hidden.
                if (hislist.size() > 0) {
                    hisListAdapter.setListItems(hislist);
                    // The adapter is set again on every load, so the ListView rebuilds its rows
                    // from the new items.
                    hislistview.setAdapter(hisListAdapter);

                    loadRl.setVisibility(View.GONE);
                }else{
                    hislistview.setAdapter(null);
                    loadtxt.setText("无收听记录！");
                    loadRl.setVisibility(View.VISIBLE);
                    loadpb.setVisibility(View.GONE);
                }
            }

            if(message.what == 1){
                // Removes the entry whose title id the confirm dialog deleted; it comes with the
                // message, as selHistory may have moved on to another row since.
                hisListAdapter.getListItems().remove(message.obj);
                hisListAdapter.notifyDataSetChanged();
            }

            if(message.what == 2){
                // Code 2 follows delUserHistoryAll and empties the adapter's rows without another
                // database read.
                hisListAdapter.getListItems().clear();
                hisListAdapter.notifyDataSetChanged();
            }

            // Code 80: the "json" string in the message data is passed through WebTools.show, and
            // an empty result skips all work. Otherwise the voice list becomes the application's
            // current list and playback is told where to jump.
            if(message.what==80){
                String json = message.getData().getString("json");
                json = WebTools.show(json);
                if(!json.equals("")) {
                    List<HashMap> list = JsonUtil.getJsonListByKey(json, "voicelist");
                    for(int i=0;i<list.size();i++){
                        // Each voice map gets an "isdown" flag from dbutil.isDown, keyed by its id
                        // as returned by WebTools.show.
                        list.get(i).put("isdown",dbutil.isDown(WebTools.show(list.get(i).get("id"))));
                    }

                    // pagenum and position are parsed with WebTools.paserInt. Example: pagenum 3
                    // stores prepage 2, nextpage 4 and pagenum 3, while totalpage and pagesize are
                    // kept as the JSON gave them.
                    int pagenum = WebTools.paserInt(JsonUtil.getJsonValue(json,"pagenum"));
                    int towatchposition = WebTools.paserInt(JsonUtil.getJsonValue(json,"position"));

                    voiceMap.put("prepage",pagenum-1);
                    voiceMap.put("nextpage",pagenum+1);
                    voiceMap.put("pagenum",pagenum);
                    voiceMap.put("totalpage",JsonUtil.getJsonValue(json,"totalpage"));
                    voiceMap.put("pagesize",JsonUtil.getJsonValue(json,"pageSize"));
                    voiceMap.put("position",towatchposition);

                    // addUserHistory runs only while the shared mediaPlayer exists and is playing,
                    // before the list is replaced; a failure there is ignored so the swap still
                    // happens.
                    if(MyApplication.mediaPlayer!=null&&MyApplication.mediaPlayer.isPlaying()){
                        try{
                            dbutil.addUserHistory();
                        }catch (Exception e){

                        }
                    }

                    // cvt receives this fragment's own voiceMap instance, so later writes to
                    // voiceMap also show through the application's cvt.
                    MyApplication.getInstance().setCvt(voiceMap);

                    // cvlist is emptied and refilled in place rather than replaced, so anything
                    // holding the same list object sees the new items.
                    MyApplication.getInstance().getCvlist().clear();
                    for(int i=0;i<list.size();i++){
                        MyApplication.getInstance().getCvlist().add(list.get(i));
                    }

                    // Both broadcasts go out only after cvt and cvlist are filled; the jump
                    // carries the parsed position and the selected entry's last position.
                    Intent intent = new Intent("com.voice.action.LISTCHANGED");
                    intent.putExtra("change", 1);
                    getActivity().sendBroadcast(intent);

                    Intent intent_jump = new Intent("com.voice.action.JUMP_TIME");
                    intent_jump.putExtra("position", towatchposition);
                    // selHistory must be set before codes 80 to 83 arrive; if it is null, this
                    // throws after the list-changed broadcast, and the jump is never sent.
                    intent_jump.putExtra("lastposition", selHistory.getLastposition());
                    getActivity().sendBroadcast(intent_jump);

                }
            }

            //查看列表播放
            if(message.what==82){
                // Code 82 repeats code 80 except that it never calls addUserHistory, and
                // afterwards it opens ViewActivity.
                String json = message.getData().getString("json");
                json = WebTools.show(json);
                if(!json.equals("")) {
                    List<HashMap> list = JsonUtil.getJsonListByKey(json, "voicelist");
                    for(int i=0;i<list.size();i++){
                        list.get(i).put("isdown",dbutil.isDown(WebTools.show(list.get(i).get("id"))));
                    }

                    int pagenum = WebTools.paserInt(JsonUtil.getJsonValue(json,"pagenum"));
                    int towatchposition = WebTools.paserInt(JsonUtil.getJsonValue(json,"position"));

                    voiceMap.put("prepage",pagenum-1);
                    voiceMap.put("nextpage",pagenum+1);
                    voiceMap.put("pagenum",pagenum);
                    voiceMap.put("totalpage",JsonUtil.getJsonValue(json,"totalpage"));
                    voiceMap.put("pagesize",JsonUtil.getJsonValue(json,"pageSize"));
                    voiceMap.put("position",towatchposition);

                    MyApplication.getInstance().setCvt(voiceMap);

                    MyApplication.getInstance().getCvlist().clear();
                    for(int i=0;i<list.size();i++){
                        MyApplication.getInstance().getCvlist().add(list.get(i));
                    }

                    Intent intent = new Intent("com.voice.action.LISTCHANGED");
                    intent.putExtra("change", 1);
                    getActivity().sendBroadcast(intent);

                    Intent intent_jump = new Intent("com.voice.action.JUMP_TIME");
                    intent_jump.putExtra("position", towatchposition);
                    intent_jump.putExtra("lastposition", selHistory.getLastposition());
                    getActivity().sendBroadcast(intent_jump);

                    // ViewActivity receives the application's cvt map as the "map" extra, which
                    // here is voiceMap.
                    Intent intentlist = new Intent(getActivity(), ViewActivity.class);
                    intentlist.putExtra("map",MyApplication.getInstance().getCvt());
                    startActivity(intentlist);
                }
            }

            // Code 81 carries a List of Voice in message.obj; a null or empty list does nothing.
            // Each voice is turned into a map holding only id, downurl and title.
            if(message.what==81){
                List<Voice> list = (List<Voice>)message.obj;
                if(list!=null&&list.size()>0) {

                    MyApplication.getInstance().setCvt(voiceMap);
                    MyApplication.getInstance().getCvlist().clear();
                    // curposition is the index of the voice whose id equals selHistory's title id.
                    // Example: ids [7, 9, 12] with title id 9 give 1. With no match it stays 0,
                    // and with repeated ids the last match wins.
                    int curposition = 0;
                    for (int i = 0; i < list.size(); i++) {
                        HashMap map = new HashMap();
                        map.put("id", list.get(i).getId());
                        map.put("downurl", list.get(i).getDownurl());
                        map.put("title", list.get(i).getTitle());
                        MyApplication.getInstance().getCvlist().add(map);
                        if(selHistory.getTitleid().equals(list.get(i).getId())){
                            curposition = i;
                        }
                    }
                    Intent intent = new Intent("com.voice.action.LISTCHANGED");
                    intent.putExtra("change", 1);
                    getActivity().sendBroadcast(intent);

                    Intent intent_jump = new Intent("com.voice.action.JUMP_TIME");
                    intent_jump.putExtra("position", curposition);
                    intent_jump.putExtra("lastposition", selHistory.getLastposition());
                    getActivity().sendBroadcast(intent_jump);
                }
            }

            //查看列表播放
            if(message.what==83){
                // Code 83 repeats code 81 and then opens LocalActivity with cvt as the "map"
                // extra.
                List<Voice> list = (List<Voice>)message.obj;
                if(list!=null&&list.size()>0) {

                    MyApplication.getInstance().setCvt(voiceMap);
                    MyApplication.getInstance().getCvlist().clear();
                    int curposition = 0;
                    for (int i = 0; i < list.size(); i++) {
                        HashMap map = new HashMap();
                        map.put("id", list.get(i).getId());
                        map.put("downurl", list.get(i).getDownurl());
                        map.put("title", list.get(i).getTitle());
                        MyApplication.getInstance().getCvlist().add(map);
                        if(selHistory.getTitleid().equals(list.get(i).getId())){
                            curposition = i;
                        }
                    }
                    Intent intent = new Intent("com.voice.action.LISTCHANGED");
                    intent.putExtra("change", 1);
                    getActivity().sendBroadcast(intent);

                    Intent intent_jump = new Intent("com.voice.action.JUMP_TIME");
                    intent_jump.putExtra("position", curposition);
                    intent_jump.putExtra("lastposition", selHistory.getLastposition());
                    getActivity().sendBroadcast(intent_jump);

                    Intent intent1 = new Intent(getActivity(),LocalActivity.class);
                    intent1.putExtra("map",MyApplication.getInstance().getCvt());
                    startActivity(intent1);
                }
            }
        }catch(Exception e){

        }
        // Returning false lets the Handler run its own handleMessage too; a plain Handler built
        // with a callback does nothing there.
        return false;
    }

    /**
     * Builds the single-entry delete dialog once; getConfirmDialog exposes it so others can show
     * it after setting selHistory.
     */
    private void initConfirmDialog(){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View checkDialogView = inflater.inflate(R.layout.dialog_confirmsmall, null);
        confirmDialog = new AlertDialog.Builder(getActivity()).create();
        // The custom view is set with zero padding on all sides, so the layout fills the dialog
        // frame.
        confirmDialog.setView(checkDialogView, 0, 0, 0, 0);
        TextView dialog_title = (TextView)checkDialogView.findViewById(R.id.confirmtitle);
        dialog_title.setText("删除");

        TextView check_content =  (TextView)checkDialogView.findViewById(R.id.confirmcontent);
        check_content.setText("删除本小说收听记录信息？");

        LinearLayout ll_ok = (LinearLayout) checkDialogView.findViewById(R.id.positive_btn_layout);
        ll_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // selHistory is copied at tap time so the worker deletes, and code 1 removes,
                    // the entry confirmed here even if selHistory changes before the thread runs.
                    final UserHistory delHistory = selHistory;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                dbutil.delUserHistory(delHistory.getTitleid());
                                Message m = new Message();
                                m.what = 1;
                                m.obj = delHistory;
                                myHandler.sendMessage(m);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    // The dialog closes at once, without waiting for the delete; a failed delete
                    // sends no code 1, so the row stays.
                    confirmDialog.dismiss();
                }catch (Exception e){

                }
            }
        });

        LinearLayout ll_no = (LinearLayout) checkDialogView.findViewById(R.id.negtive_btn_layout);
        ll_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    confirmDialog.dismiss();
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Builds the clear-all dialog from the same layout as the delete dialog, changing only its
     * texts and the positive action.
     */
    private void initClearDialog(){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View checkDialogView = inflater.inflate(R.layout.dialog_confirmsmall, null);
        clearDialog = new AlertDialog.Builder(getActivity()).create();
        clearDialog.setView(checkDialogView, 0, 0, 0, 0);
        TextView dialog_title = (TextView)checkDialogView.findViewById(R.id.confirmtitle);
        dialog_title.setText("清空记录");

        TextView check_content =  (TextView)checkDialogView.findViewById(R.id.confirmcontent);
        check_content.setText("清空所有收听记录？");

        LinearLayout ll_ok = (LinearLayout) checkDialogView.findViewById(R.id.positive_btn_layout);
        ll_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses hislist from the last load. While that load is pending, or
                // after it failed, hislist is null and there is nothing to clear yet.
                if(hislist!=null&&hislist.size()>0) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On success, code 2 empties the adapter; if the delete
                                    // throws, no message is sent and the list is left as it was.
                                    dbutil.delUserHistoryAll();
                                    Message m = new Message();
                                    m.what = 2;
                                    myHandler.sendMessage(m);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        clearDialog.dismiss();
                    } catch (Exception e) {

                    }
                }else{
                    // The toast uses the fragment view's context, and the dialog is closed either
                    // way.
                    Toast.makeText(view.getContext(), "暂无收听历史！", Toast.LENGTH_LONG).show();
                    clearDialog.dismiss();
                }
            }
        });

        LinearLayout ll_no = (LinearLayout) checkDialogView.findViewById(R.id.negtive_btn_layout);
        ll_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    clearDialog.dismiss();
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Null until onCreateView has run initConfirmDialog.
     */
    public AlertDialog getConfirmDialog() {
        return confirmDialog;
    }

    /**
     * Reflects whether any scroll-state change has happened since creation or the last reload.
     */
    public boolean isIsscroll() {
        return isscroll;
    }

    /**
     * Returns the live map, not a copy; changes made through it reach cvt once setCvt has been
     * called with it.
     */
    public HashMap getVoiceMap() {
        return voiceMap;
    }

    /**
     * Replacing the map affects only later setCvt calls; a map already given to the application
     * keeps the old instance.
     */
    public void setVoiceMap(HashMap voiceMap) {
        this.voiceMap = voiceMap;
    }

    /**
     * The entry last set from outside, or null if none has been set.
     */
    public UserHistory getSelHistory() {
        return selHistory;
    }

    /**
     * Must be called before the delete dialog is confirmed and before any of codes 80 to 83 is
     * posted, since both read this field.
     */
    public void setSelHistory(UserHistory selHistory) {
        this.selHistory = selHistory;
    }
}
