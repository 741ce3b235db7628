/*
 * Plain bean for one downloadable chapter, with getters and setters only. Every string field
 * starts as an empty string and the three ints start at 0, so a new instance reads as blank until
 * filled. The download manager's queue adapter hands out these objects, and DownloadJobsTest reads
 * their ids from it.
 */
package com.galmedex.mkl.voice.vo;

/**
 * 下载的节目（FinalDb 表）：state 0 排队，1 下载中，2 已下载
 */
public class Voice {
	private String id = "";
	private String title = "";
	private String name = "";
	private String downurl = "";
	private String typeid = "";
	/**
	 * Kept as text, so callers compare against the strings, not numbers.
	 */
	private String state = "";
	private int zj;
	private int compeleteSize;
	private int progress;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getDownurl() {
		return downurl;
	}
	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public String getTypeid() {
		return typeid;
	}
	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	public int getZj() {
		return zj;
	}
	public void setZj(int zj) {
		this.zj = zj;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}
	public void setCompeleteSize(int compeleteSize) {
		this.compeleteSize = compeleteSize;
	}

	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
}
