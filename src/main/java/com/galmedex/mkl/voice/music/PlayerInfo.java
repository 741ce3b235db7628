/*
 * Mutable holder that the player screen shares with PlayerReciver, PlayerListReciver and
 * PlayingThread: the view references of the bottom player bar plus playback state. The receivers
 * write position, totalms and isplaying on each UPDATE broadcast, while PlayingThread writes curms
 * each second and stops when isrunner turns false. It has no synchronization apart from the
 * volatile isrunner, so the views should only be touched on the main thread.
 */
package com.galmedex.mkl.voice.music;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmedex.mkl.voice.view.CircleImageView;

public class PlayerInfo {

	private TextView tvsongname;//歌名
	private RelativeLayout bottomView;
	private LinearLayout loadvoicell;


	/**
	 * PlayerReciver puts the chapter title here, while PlayerListReciver puts the formatted total
	 * time here.
	 */
	private TextView tvdurction;//总时长
	private TextView tvcurrent;//当前时间

	private CircleImageView playpic;
	private ImageView btprevious;// 上一曲按钮
	private ImageView btplay;// 播放按钮
	private ImageView btnext;// 下一曲按钮
	private SeekBar seekBar;//进度条控件
	private ProgressBar progressBar;

	private ImageView btplaymode;

	/**
	 * Volatile because PlayingThread reads it in its loop while another thread clears it to stop
	 * that loop.
	 */
	private volatile boolean isrunner=true;

	private int progress=0;


	/**
	 * PlayerListReciver fills this from the broadcast's "position" extra and uses it as the list
	 * adapter's selected row.
	 */
	private int position = 0; // 播放进度(时间进度)
	/**
	 * Starts at 1 and is replaced by the "totalms" extra of each UPDATE broadcast, which defaults
	 * to 288888.
	 */
	private  int totalms=1;//音频总毫秒数
	/**
	 * Set only by PlayingThread from mediaPlayer.getCurrentPosition(), once a second while audio
	 * plays.
	 */
	private  int curms=1;//当前毫秒数
	private  String curtitleid = "";
	private  int cpage=1;
	private  int cindex=1;
	/**
	 * Copy of mediaPlayer.isPlaying() taken at the last UPDATE broadcast; it can lag behind the
	 * real player.
	 */
	private boolean isplaying=false;

	private  int nowplaymode;//播放模式

	public  int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getTotalms() {
		return totalms;
	}

	public void setTotalms(int totalms) {
		this.totalms = totalms;
	}

	public int getCurms() {
		return curms;
	}

	public void setCurms(int curms) {
		this.curms = curms;
	}

	public boolean isIsplaying() {
		return isplaying;
	}

	public void setIsplaying(boolean isplaying) {
		this.isplaying = isplaying;
	}

	public ImageView getBtprevious() {
		return btprevious;
	}

	public void setBtprevious(ImageView btprevious) {
		this.btprevious = btprevious;
	}

	public ImageView getBtplay() {
		return btplay;
	}

	public void setBtplay(ImageView btplay) {
		this.btplay = btplay;
	}

	public ImageView getBtnext() {
		return btnext;
	}

	public void setBtnext(ImageView btnext) {
		this.btnext = btnext;
	}

	public CircleImageView getPlaypic() {
		return playpic;
	}

	public void setPlaypic(CircleImageView playpic) {
		this.playpic = playpic;
	}

	public TextView getTvsongname() {
		return tvsongname;
	}

	public void setTvsongname(TextView tvsongname) {
		this.tvsongname = tvsongname;
	}

	public TextView getTvdurction() {
		return tvdurction;
	}

	public void setTvdurction(TextView tvdurction) {
		this.tvdurction = tvdurction;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public boolean isIsrunner() {
		return isrunner;
	}

	/**
	 * Setting false ends PlayingThread's loop within about one second, once its current sleep
	 * finishes.
	 */
	public void setIsrunner(boolean isrunner) {
		this.isrunner = isrunner;
	}

	public int getNowplaymode() {
		return nowplaymode;
	}

	public void setNowplaymode(int nowplaymode) {
		this.nowplaymode = nowplaymode;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public void setSeekBar(SeekBar seekBar) {
		this.seekBar = seekBar;
	}

	public ImageView getBtplaymode() {
		return btplaymode;
	}

	public void setBtplaymode(ImageView btplaymode) {
		this.btplaymode = btplaymode;
	}

	public TextView getTvcurrent() {
		return tvcurrent;
	}

	public void setTvcurrent(TextView tvcurrent) {
		this.tvcurrent = tvcurrent;
	}

	public String getCurtitleid() {
		return curtitleid;
	}

	public void setCurtitleid(String curtitleid) {
		this.curtitleid = curtitleid;
	}

	public int getCpage() {
		return cpage;
	}

	public void setCpage(int cpage) {
		this.cpage = cpage;
	}

	public int getCindex() {
		return cindex;
	}

	public void setCindex(int cindex) {
		this.cindex = cindex;
	}

	public RelativeLayout getBottomView() {
		return bottomView;
	}

	public void setBottomView(RelativeLayout bottomView) {
		this.bottomView = bottomView;
	}

	public LinearLayout getLoadvoicell() {
		return loadvoicell;
	}

	public void setLoadvoicell(LinearLayout loadvoicell) {
		this.loadvoicell = loadvoicell;
	}
}
