/*
 * Shows the ranking tab as a scrolling list of category panels, fetched from the server one group
 * at a time. loadFragmentData asks MainThread for the first group, and reaching the bottom of the
 * scroll view or tapping the more row asks for the next one through loadmore; each reply comes
 * back to handleMessage as message 0. loadph parses the reply and builds the views on a separate
 * thread, then message 11 attaches the panel on the main thread, advances categoryindex and starts
 * picture loading from allpiclist. The loaddata flag stops a second group from being requested
 * while one is in flight, and message 80 carries a voice list that replaces the app's current play
 * list.
 */
package com.galmedex.mkl.voice.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.view.BorderScrollView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.ViewActivity;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.MainThread;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.OpenVoiceUtil;
import com.galmedex.mkl.voice.util.TranslateUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主页排行fragment
 */
public class MainPhFragment extends Fragment implements Handler.Callback {
    private View view;
    /**
     * Read once in onCreateView; the width sizes every item picture and play badge, and the height
     * is handed to translateUtil on each picture tap.
     */
    private int screenWidth;
    private int screenHeight;
    private DbUtil dbutil;
    private LinearLayout mainphll;
    private RelativeLayout loadRl;
    private ProgressBar loadpb;
    private TextView loadtxt;
    /**
     * Set by the first loadFragmentData call so later calls fetch nothing; only onCreateView
     * resets it, so a recreated view loads again.
     */
    private boolean isload;

    /**
     * Built by loadph on the parsing thread and attached to mainphll in message 11. Every loadph
     * call assigns a new panel here, holding every category of the group.
     */
    private LinearLayout mainphlayoutpanel;
    /**
     * True while a group is being requested or parsed. loadFragmentData and loadmore set it, and
     * message 11 or a failed group clears it. Once categoryindex passes categorysize, loadmore
     * leaves it true, so further scrolling or taps start nothing.
     */
    private boolean loaddata = false;
    private RelativeLayout rlmore;
    private TextView loadmoretxt;
    private BorderScrollView borderScrollView;
    private DisplayImageOptions options;
    private Handler myHandler;
    /**
     * Pairs of "picurl" and "imgview" for the group being built. loadph clears it first, so it
     * only ever holds the latest group's pictures.
     */
    private List<HashMap> allpiclist;
    /**
     * One-based number of the next group to request; message 11 raises it after each attached
     * group.
     */
    private int categoryindex = 1;//排行分类，一次查一组
    /**
     * Highest group number loadmore will request; with 16, groups 1 to 16 are fetched.
     */
    private int categorysize = 16;//写死
    /**
     * Replaced by a row's own map when its picture is tapped; message 80 then writes the paging
     * keys into that same map and hands it to setCvt.
     */
    private HashMap voiceMap = new HashMap();
    /**
     * One instance shared by every picture tap and reconfigured through its setters each time.
     */
    private TranslateUtil translateUtil;

    /**
     * Builds the view and wires its listeners but starts no request; data loading waits for
     * loadFragmentData. Exceptions anywhere in setup are dropped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            // Cleared on every view creation so the new view fetches its first group again.
            isload = false;

            dbutil = new DbUtil(getActivity());

            screenWidth = AppUtil.getWidth(getActivity());
            screenHeight = AppUtil.getHeight(getActivity());

            view = inflater.inflate(R.layout.fragment_main_ph, container, false);

            // 搜索跳转 others use
            LinearLayout searchll = (LinearLayout) view.findViewById(R.id.searchll);
            searchll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        OpenVoiceUtil.openSearchList(MyApplication.getInstance().frameUtil.getL3(), MyApplication.getInstance().getFrameUtil().getManager());
                    } catch (Exception e) {
                    }
                }
            });

            mainphll = (LinearLayout) view.findViewById(R.id.mainphll);
            loadRl = (RelativeLayout) view.findViewById(R.id.loadRl);
            loadpb = (ProgressBar) view.findViewById(R.id.loadpb);
            loadtxt = (TextView) view.findViewById(R.id.loadtxt);
            //滑动到底部监听
            borderScrollView = (BorderScrollView) view.findViewById(R.id.scroll_view);
            borderScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {
                @Override
                public void onTop() {

                }

                @Override
                public void onBottom() {
                    try {
                        // The guard keeps a second request from starting while a group is still
                        // being fetched or parsed.
                        if (!loaddata) {
                            loadmore();
                        }
                    } catch (Exception e) {
                    }
                }

            });
            rlmore=(RelativeLayout) view.findViewById(R.id.rlmore);
            rlmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same guard as the scroll listener, so a tap during a load does nothing.
                        if (!loaddata) {
                            loadmore();
                        }
                    } catch (Exception e) {
                    }
                }
            });
            loadmoretxt=(TextView) view.findViewById(R.id.loadmoretxt);
            // The more row stays hidden until message 11 attaches the first group.
            rlmore.setVisibility(View.GONE);//更多隐藏

            allpiclist = new ArrayList<HashMap>();//动态pic 展示数据

            // common 图片 options
            options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))    // 加载时淡入300
                    .build();
            // A Handler built with a callback uses the looper of the creating thread, the main
            // thread here, so messages posted from worker threads run handleMessage on the UI
            // thread.
            myHandler = new Handler(this);
            translateUtil = new TranslateUtil();
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Requests group categoryindex, or once every group is in, shows the end text instead.
     * Example: after group 16 is attached categoryindex is 17, so 17 <= 16 fails and no thread
     * starts.
     */
    private void loadmore() {
        try {
            loaddata = true;
            if (categoryindex <= categorysize) {
                MainThread mainThread = new MainThread(myHandler, "mainph",categoryindex);
                mainThread.start();
            } else {
                loadmoretxt.setText("已经到底了！");
            }
        } catch (Exception e) {
        }
    }


    /**
     * Starts the first group request at most once per created view. It does not check loaddata,
     * and its MainThread gets its own Handler around this same callback, so the reply still
     * reaches handleMessage.
     */
    public void loadFragmentData() {//防止重复加载
        try {
            if (!isload) {
                isload = true;
                loaddata = true;
                MainThread mainThread = new MainThread(new Handler(this), "mainph",categoryindex);
                // 启动线程
                mainThread.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on msg.what: 0 is a group reply, 11 a finished panel, 80 a voice list. Returning
     * false lets the Handler's own handleMessage run, which does nothing for a plain Handler. Any
     * exception is dropped.
     */
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == 0) {
                // The reply JSON travels in the message bundle under "json".
                Bundle bdIn = msg.getData();
                //访问后台 获取json 弄到解析线程中进行缓存，不卡顿
                final String json = WebTools.show(bdIn.getString("json"));

                if (!json.equals("")) {
                    // Only after loadph returns normally does this thread post message 11, so the
                    // panel is complete when the main thread attaches it.
                    Thread loadphThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadph(json);
                                // A fresh Message with only what set; message 11 reads nothing
                                // else from it.
                                Message doneMsg = new Message();
                                doneMsg.what = 11;
                                myHandler.sendMessage(doneMsg);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that cannot be built counts as a failed group.
                                myHandler.sendEmptyMessage(0);
                            }

                        }

                    });
                    loadphThread.start();

                } else {
                    // An error is shown only for the first group. A later failed group leaves the
                    // groups already shown in place. Either way the next scroll or tap asks again.
                    loaddata = false;
                    if (categoryindex == 1) {
                        loadtxt.setText("获取服务器数据出现错误！");
                        loadpb.setVisibility(View.GONE);
                    }

                }

            }
            if (msg.what == 11) {
                // The categoryindex check below must come before the increment, so that only the
                // first group hides the loading overlay. A group with no category adds nothing.
                if (mainphlayoutpanel.getChildCount() > 0) {
                    mainphll.addView(mainphlayoutpanel);
                }
                // categoryindex still names the group just attached here, so only the first group
                // hides the loading overlay.
                if (categoryindex == 1) {
                    loadRl.setVisibility(View.GONE);
                }
                // Shown after every attached group, so the user can tap for the next one.
                rlmore.setVisibility(View.VISIBLE);//显示更多
                categoryindex++;
                loaddata = false;
                //加载图片 倒着加载！
                for (int i = allpiclist.size() - 1; i >= 0; i--) {
                    // Only the group just built is in allpiclist, so pictures of earlier groups
                    // are not requested again. Each view is tagged with its URL before
                    // displayImage loads into it.
                    HashMap map = allpiclist.get(i);
                    final ImageView picImg = (ImageView) map.get("imgview");//回显位置
                    picImg.setTag(WebTools.show(map.get("picurl")));
                    final ImageLoader imageLoader = ImageLoader.getInstance();
                    // Uses the shared options: reset before loading, disk cache, exact scaling,
                    // RGB_565 and a 300 ms fade-in.
                    imageLoader.displayImage(WebTools.show(map.get("picurl")), picImg, options);
                }

            }
            if (msg.what == 80) {//查询子类 异步Key80处理
                Bundle bdIn = msg.getData();
                String json = WebTools.show(bdIn.getString("json"));

                if (!json.equals("")) {
                    // Each voice gets an "isdown" value from dbutil.isDown, looked up by its "id".
                    List<HashMap> list = JsonUtil.getJsonListByKey(json, "voicelist");//转list json
                    for (int i = 0; i < list.size(); i++) {//确定有没有下载
                        String isdown = dbutil.isDown(WebTools.show(list.get(i).get("id")));
                        list.get(i).put("isdown", isdown);
                    }
                    // Paging starts at page 1 of totalpage, with prepage 0 and nextpage 2; state
                    // is set to "1".
                    voiceMap.put("prepage", "0");
                    voiceMap.put("nextpage", "2");
                    voiceMap.put("pagenum", "1");
                    voiceMap.put("totalpage", JsonUtil.getJsonValue(json, "totalpage"));
                    voiceMap.put("state", "1");

                    //记录播放历史
                    if (MyApplication.mediaPlayer != null && MyApplication.mediaPlayer.isPlaying()) {
                        try {
                            dbutil.addUserHistory();
                        } catch (Exception e) {
                        }
                    }

                    // The play list is replaced in place, cleared and then refilled in the reply's
                    // order.
                    MyApplication.getInstance().setCvt(voiceMap);
                    MyApplication.getInstance().getCvlist().clear();
                    for (int i = 0; i < list.size(); i++) {
                        MyApplication.getInstance().getCvlist().add(list.get(i));
                    }
                    //发送广播给播放按钮 从0开始播放列表 动态
                    Intent intent = new Intent("com.voice.action.LISTCHANGED");
                    // The list is filled before either broadcast, so receivers of LISTCHANGED and
                    // JUMP see the new entries.
                    intent.putExtra("change", 1);//needplay 是否播放
                    getActivity().sendBroadcast(intent);//从列级页面跳转
                    Intent intent2 = new Intent("com.voice.action.JUMP");//通知跳转
                    // Position 0 points the jump at the first voice of the new list.
                    intent2.putExtra("position", 0);
                    getActivity().sendBroadcast(intent2);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Runs on a worker thread. It reads "categoryphlist" and uses each category's "types" as its
     * item rows. Each row starts with a placeholder picture, and the picture view is recorded in
     * allpiclist for message 11. A failure is passed on to the caller, so no half-built panel is
     * attached.
     */
    private void loadph(String json) {

        // Any failure here is rethrown at the end, so the worker thread's catch posts message 0
        // instead of 11.
        try {
            //解析phfl
            final List<HashMap> phlist = JsonUtil.getJsonListByKey(json, "categoryphlist");
            // Spacing sizes are converted from dp to pixels once and reused for every view below.
            int onepx = DipPixUtil.dip2px(getActivity().getApplicationContext(), 1);
            int fivepx = DipPixUtil.dip2px(getActivity().getApplicationContext(), 5);
            int fifteenpx = DipPixUtil.dip2px(getActivity().getApplicationContext(), 15);
            int eightpx = DipPixUtil.dip2px(getActivity().getApplicationContext(), 8);
            int twentypx = DipPixUtil.dip2px(getActivity().getApplicationContext(), 20);
            // Cleared on the worker thread; message 11 reads it only after this method has
            // returned.
            allpiclist.clear();
            //总layout 一个排行allpanel
            mainphlayoutpanel = new LinearLayout(getActivity().getApplicationContext());
            LinearLayout.LayoutParams mainparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mainphlayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
            mainphlayoutpanel.setOrientation(LinearLayout.VERTICAL);
            mainphlayoutpanel.setBackgroundColor(Color.WHITE);
            // The 5 dp bottom margin separates one group's panel from the next.
            mainparams.setMargins(0, 0, 0, fivepx);
            mainphlayoutpanel.setLayoutParams(mainparams);
            for (int i = 0; i < phlist.size(); i++) {
                // A category's "types" value is itself a JSON string, parsed here into that
                // category's item rows.
                final List<HashMap> tjlist = JsonUtil.getJsonList(WebTools.show(phlist.get(i).get("types")));//推荐

                //一条线
                LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, onepx);
                // A 1 dp grey line tops each category.
                ImageView vimage = new ImageView(getActivity().getApplicationContext());
                vimage.setBackgroundColor(Color.parseColor("#F7F7F7"));
                vimage.setLayoutParams(vparams);
                mainphlayoutpanel.addView(vimage);
                //分类名 +排行
                RelativeLayout phtitlelayout = new RelativeLayout(getActivity().getApplicationContext());
                // Title row height is twice twentypx, that is 40 dp.
                phtitlelayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, twentypx * 2));

                RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imgparams.setMargins(eightpx, fivepx, 0, 0);
                imgparams.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView jtimage = new ImageView(getActivity().getApplicationContext());
                jtimage.setImageResource(R.drawable.tjarrow);
                jtimage.setLayoutParams(imgparams);
                phtitlelayout.addView(jtimage);

                RelativeLayout.LayoutParams phtxtparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                phtxtparams.setMargins(twentypx, 0, 0, 0);
                phtxtparams.addRule(RelativeLayout.CENTER_VERTICAL);
                TextView photxt = new TextView(getActivity().getApplicationContext());
                // The title is the category name followed by "排行".
                photxt.setText(phlist.get(i).get("categoryname") + "排行");
                photxt.setTextColor(Color.parseColor("#ff000000"));
                photxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                photxt.setLayoutParams(phtxtparams);
                phtitlelayout.addView(photxt);

                RelativeLayout.LayoutParams morephtxtparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The "更多" text sits 20 dp from the right edge.
                morephtxtparams.setMargins(0, 0, twentypx, 0);
                morephtxtparams.addRule(RelativeLayout.CENTER_VERTICAL);
                morephtxtparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);//右对齐
                TextView morephtxt = new TextView(getActivity().getApplicationContext());
                morephtxt.setText("更多");
                morephtxt.setTextColor(Color.parseColor("#ff000000"));
                morephtxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                morephtxt.setLayoutParams(morephtxtparams);
                phtitlelayout.addView(morephtxt);

                RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The submenu icon sits 5 dp from the right edge, so it lies to the right of the
                // "更多" text.
                mparams.setMargins(0, 0, fivepx, 0);
                mparams.addRule(RelativeLayout.CENTER_VERTICAL);
                mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);//右对齐

                ImageView mimage = new ImageView(getActivity().getApplicationContext());
                mimage.setImageResource(R.drawable.mm_submenu);
                mimage.setScaleType(ScaleType.MATRIX);
                mimage.setLayoutParams(mparams);
                phtitlelayout.addView(mimage);

                phtitlelayout.setBackgroundResource(R.drawable.listbg);
                // A final copy of i, so each title listener keeps its own category.
                final int phindex = i;
                phtitlelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the category's list, passing its "categoryid" and "categoryname".
                        OpenVoiceUtil.openList(MyApplication.getInstance().frameUtil.getL2(), MyApplication.getInstance().frameUtil.getManager(),
                                WebTools.show(phlist.get(phindex).get("categoryid"))
                                , WebTools.show(phlist.get(phindex).get("categoryname")));
                    }
                });
                mainphlayoutpanel.addView(phtitlelayout);
                //中间分割线
                LinearLayout.LayoutParams v2params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, fivepx);
                // A 5 dp grey strip separates the title from the first item row.
                ImageView vimage2 = new ImageView(getActivity().getApplicationContext());
                vimage2.setBackgroundColor(Color.parseColor("#F7F7F7"));
                vimage2.setLayoutParams(v2params);
                mainphlayoutpanel.addView(vimage2);
                //推荐数据 字

                for (int m = 0; m < tjlist.size(); m++) {

                    LinearLayout lylayout = new LinearLayout(getActivity().getApplicationContext());
                    LinearLayout.LayoutParams lyparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lylayout.setGravity(Gravity.CENTER_VERTICAL);
                    lylayout.setOrientation(LinearLayout.HORIZONTAL);
                    lylayout.setLayoutParams(lyparams);
                    // A 5 dp padding on all sides surrounds each item row.
                    lylayout.setPadding(fivepx, fivepx, fivepx, fivepx);
                    lylayout.setBackgroundResource(R.drawable.border);

                    //pic +译入译出 !

                    RelativeLayout picRl = new RelativeLayout(getActivity().getApplicationContext());//pic 倒影 空间大
                    // Picture box is screenWidth / 6 wide plus 5 dp and screenWidth / 6 tall plus
                    // 15 dp. Example: on a 720 px wide screen both start from 120 px before the dp
                    // extras are added.
                    RelativeLayout.LayoutParams picrlparams = new RelativeLayout.LayoutParams(screenWidth / 6 + fivepx, screenWidth / 6 + fifteenpx);
                    picRl.setLayoutParams(picrlparams);

                    final ImageView picImg = new ImageView(getActivity().getApplicationContext());
                    // Placeholder picture until message 11 loads the real one.
                    picImg.setImageResource(R.drawable.friends_sends_pictures_no);
                    picImg.setScaleType(ScaleType.FIT_XY);
                    // Shares the container's params object, so the picture fills the whole box and
                    // FIT_XY stretches it to match.
                    picImg.setLayoutParams(picrlparams);
                    picRl.addView(picImg);

                    //allpiclist 异步加载图片 mime_bg
                    HashMap picmap = new HashMap();
                    picmap.put("picurl", WebTools.show(tjlist.get(m).get("picurl")));
                    // The view reference is kept so message 11 can load the picture into it after
                    // the panel is attached.
                    picmap.put("imgview", picImg);
                    allpiclist.add(picmap);

                    // The play badge is a square of screenWidth / 12, 60 px on a 720 px screen,
                    // pinned to the box's bottom-right corner.
                    RelativeLayout.LayoutParams trimage2params = new RelativeLayout.LayoutParams(screenWidth / 12, screenWidth / 12);
                    trimage2params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);//右对齐
                    trimage2params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);//下对齐
                    ImageView trimage2 = new ImageView(getActivity().getApplicationContext());
                    trimage2.setImageResource(R.drawable.play2);
                    trimage2.setLayoutParams(lyparams);//防止变形
                    trimage2.setLayoutParams(trimage2params);
                    picRl.addView(trimage2);

                    // A final copy of m, so each listener reads its own row from tjlist.
                    final int index = m;
                    picRl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //传入译入译出数据
                            Page page = new Page();//pagenum 1
                            // The Page asks for page 1 of the tapped item's "id", with ordercolumn
                            // "80".
                            page.setTypeId(WebTools.show(tjlist.get(index).get("id")));
                            page.setPageNum(1);
                            page.setOrdercolumn("80");
                            // Message 80 later writes its paging keys into this row map through
                            // voiceMap.
                            voiceMap = tjlist.get(index);//赋值 播放失败 自增

                            //获取详情页获脚位置
                            int[] mLocation = new int[2];
                            // The picture's on-screen position, together with the screen height,
                            // is handed to translateUtil.
                            picImg.getLocationOnScreen(mLocation);
                            int mX = mLocation[0];
                            int mY = mLocation[1];

                            translateUtil.setGifpic(MyApplication.getInstance().frameUtil.getGifpic());
                            translateUtil.setContainerpic(MyApplication.getInstance().frameUtil.getContainerpic());
                            translateUtil.setX(mX);
                            translateUtil.setY(mY);
                            translateUtil.setHeight(screenHeight);
                            translateUtil.setPage(page);
                            // myHandler is passed in so anything translateUtil posts arrives in
                            // handleMessage on the main thread.
                            translateUtil.setMyHandler(myHandler);
                            // Called only after every setter above, since it uses the values just
                            // set.
                            translateUtil.playTranslate();
                        }
                    });

                    lylayout.addView(picRl);
                    //上对齐
                    LinearLayout.LayoutParams trtxtparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, screenWidth / 6 + fifteenpx, 1);
                    LinearLayout lyrighttxt = new LinearLayout(getActivity().getApplicationContext());
                    lyrighttxt.setOrientation(LinearLayout.VERTICAL);
                    lyrighttxt.setLayoutParams(trtxtparams);
                    // The margin still applies although set after setLayoutParams, because the
                    // view holds this same params object.
                    trtxtparams.setMargins(fivepx, 0, 0, 0);

                    LinearLayout.LayoutParams namephParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
                    TextView titletxt = new TextView(getActivity().getApplicationContext());
                    titletxt.setText(WebTools.show(tjlist.get(m).get("name")));
                    titletxt.setTextColor(Color.parseColor("#ff000000"));
                    titletxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    titletxt.setSingleLine(true);
                    titletxt.setLayoutParams(namephParams);
                    lyrighttxt.addView(titletxt);

                    LinearLayout.LayoutParams zzphParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
                    TextView zztxt = new TextView(getActivity().getApplicationContext());
                    // Shows the "zz" and "by" values joined by a space.
                    zztxt.setText(WebTools.show(tjlist.get(m).get("zz")) + " " + WebTools.show(tjlist.get(m).get("by")));
                    zztxt.setTextColor(Color.parseColor("#ff000000"));
                    zztxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    zztxt.setSingleLine(true);
                    zztxt.setLayoutParams(zzphParams);
                    lyrighttxt.addView(zztxt);

                    LinearLayout.LayoutParams viewtimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
                    TextView viewtimetxt = new TextView(getActivity().getApplicationContext());
                    // Shows the "viewtime" count after "收听：", then the "zt" value.
                    viewtimetxt.setText("收听：" + WebTools.show(tjlist.get(m).get("viewtime")) + " " + WebTools.show(tjlist.get(m).get("zt")));
                    viewtimetxt.setTextColor(Color.parseColor("#ff000000"));
                    viewtimetxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    viewtimetxt.setSingleLine(true);
                    viewtimetxt.setLayoutParams(viewtimeParams);
                    lyrighttxt.addView(viewtimetxt);

                    LinearLayout.LayoutParams updatetimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
                    TextView updatetimetxt = new TextView(getActivity().getApplicationContext());
                    // Shows the "updatetime" value after "更新时间：".
                    updatetimetxt.setText("更新时间：" + WebTools.show(tjlist.get(m).get("updatetime")));
                    updatetimetxt.setTextColor(Color.parseColor("#ff000000"));
                    updatetimetxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    updatetimetxt.setSingleLine(true);
                    updatetimetxt.setLayoutParams(updatetimeParams);
                    lyrighttxt.addView(updatetimetxt);

                    lyrighttxt.setBackgroundResource(R.drawable.listbg);
                    // Tapping the text column opens ViewActivity for the row; tapping the picture
                    // plays it.
                    lyrighttxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ViewActivity.class);
                            // Every value in the row map must be serializable to go into the extra.
                            intent.putExtra("map", tjlist.get(index));
                            startActivity(intent);
                        }
                    });
                    lylayout.addView(lyrighttxt);
                    mainphlayoutpanel.addView(lylayout);


                    //中间分割线
                    LinearLayout.LayoutParams vimage3params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, fivepx);
                    // A 5 dp grey strip follows every item row.
                    ImageView vimage3 = new ImageView(getActivity().getApplicationContext());
                    vimage3.setBackgroundColor(Color.parseColor("#F7F7F7"));
                    vimage3.setLayoutParams(vimage3params);
                    mainphlayoutpanel.addView(vimage3);

                }
            }
        } catch (Exception e) {
            // Wrapping keeps the method free of a throws clause while still passing the failure to
            // the caller.
            throw new RuntimeException(e);
        }
    }

}
