/*
 * Holds state shared across the app: static flags and one MediaPlayer that any class reaches
 * directly, plus user, points, layout, play mode and download-list data reached through
 * getInstance(). Login fills in the user from getUser_2() and its state. LoadJs reads that state
 * together with getPoints() to decide whether a paid action is allowed. The static context is set
 * only once the system calls onCreate.
 */
package com.galmedex.mkl.voice.base;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.galmedex.mkl.voice.music.PlayerInfo;
import com.galmedex.mkl.voice.util.FrameUtil;
import com.galmedex.mkl.voice.vo.User;
import com.galmedex.mkl.voice.vo.Voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application
{
	public static boolean local = false;// 本地音乐播放
	public static boolean his = false;// 播放记录播放
	public static boolean fav = false;// 我的喜欢播放
	public static String TAG = "voice";
	public static Context context;
	/**
	 * Created when the class loads, so every caller shares this one player object.
	 */
	public static MediaPlayer mediaPlayer = new MediaPlayer();
	public static boolean isdown = false;// 下载开始
	public static MyApplication instance;
	private String userId = "";
	/**
	 * Starts as an empty User, so getUser_2() returns an object even before any login, unless
	 * setUser(null) is called.
	 */
	private User user = new User();
	public FrameUtil frameUtil = new FrameUtil();
	public PlayerInfo mplayerinfo=new PlayerInfo();
	public String currentLayout="l1";//当前显示的Fragment
	/**
	 * Compared by LoadJs.subcount against a cost to decide whether a non-VIP user may use a
	 * feature.
	 */
	private int points=0;	
	private HashMap cvt=null;
	private List<HashMap> cvlist = new ArrayList<HashMap>();
	private HashMap cv=null;
	private int playmode=0;//0顺序播放1随机播放2单曲循环
	private List<Voice> downloadlist = new ArrayList<Voice>();
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The application context outlives any activity, so it is kept in a static for code that
		// has no Context of its own.
		context = getApplicationContext();
	}
	/**
	 * Returns the stored instance; on the first call with none stored it builds one with new, and
	 * later calls get that same object.
	 */
	public static MyApplication getInstance()
	{
		if (instance == null)
			instance = new MyApplication();
		return instance;
	}
	public String getUserId_2()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	public User getUser_2()
	{
		return user;
	}
	public void setUser(User user)
	{
		this.user = user;
	}
	public FrameUtil getFrameUtil(){
		return frameUtil;
	}
	public void setFrameUtil(FrameUtil frameUtil){
		this.frameUtil = frameUtil;
	}
	public String getCurrentLayout() {
		return currentLayout;
	}
	public void setCurrentLayout(String currentLayout) {
		this.currentLayout = currentLayout;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public HashMap getCvt() {
		return cvt;
	}
	public void setCvt(HashMap cvt) {
		this.cvt = cvt;
	}
	public List<HashMap> getCvlist() {
		return cvlist;
	}
	public void setCvlist(List<HashMap> cvlist) {
		this.cvlist = cvlist;
	}
	public HashMap getCv() {
		return cv;
	}
	public void setCv(HashMap cv) {
		this.cv = cv;
	}
	public PlayerInfo getMplayerinfo() {
		return mplayerinfo;
	}
	public void setMplayerinfo(PlayerInfo mplayerinfo) {
		this.mplayerinfo = mplayerinfo;
	}
	/**
	 * @return the playmode
	 */
	public int getPlaymode() {
		return playmode;
	}
	/**
	 * @param playmode the playmode to set
	 */
	public void setPlaymode(int playmode) {
		this.playmode = playmode;
	}
	/**
	 * 可暂停下载列表
	 * @return the downloadlist
	 */
	public List<Voice> getDownloadlist() {
		return downloadlist;
	}
	/**
	 * 可暂停下载列表
	 * @param downloadlist the downloadlist to set
	 */
	public void setDownloadlist(List<Voice> downloadlist) {
		this.downloadlist = downloadlist;
	}
	
}
