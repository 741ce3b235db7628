/*
 * Row type for one listening-history entry. It holds the book's identity and descriptive fields as
 * strings, a state string, and the last playback position and time. The int id stays 0 on a new
 * instance until the database assigns one.
 */
package com.galmedex.mkl.voice.vo;

/**
 * 收听记录（FinalDb 表）：id 由数据库分配，state 0 本地，其他在线
 */
public class UserHistory {
	/**
	 * Starts at 0 until the database assigns a value.
	 */
	private int id;
	private String titleid = "";
	private String title = "";
	private String typeid = "";
	private String name = "";
	private String zz = "";
	private String by = "";
	private String js = "";
	private String upadtetime = "";
	private String viewtime = "";
	private String zt = "";
	private String picurl = "";
	/**
	 * Defaults to "", which is not "0".
	 */
	private String state = "";
	/**
	 * Defaults to 0 until a position is stored.
	 */
	private int lastposition;
	/**
	 * Kept as a string, and no format is checked here.
	 */
	private String lasttime = "";

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getTitleid() {
		return titleid;
	}
	public void setTitleid(String titleid) {
		this.titleid = titleid;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTypeid() {
		return typeid;
	}
	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getZz() {
		return zz;
	}
	public void setZz(String zz) {
		this.zz = zz;
	}

	public String getBy() {
		return by;
	}
	public void setBy(String by) {
		this.by = by;
	}

	public String getJs() {
		return js;
	}
	public void setJs(String js) {
		this.js = js;
	}

	public String getUpadtetime() {
		return upadtetime;
	}
	public void setUpadtetime(String upadtetime) {
		this.upadtetime = upadtetime;
	}

	public String getViewtime() {
		return viewtime;
	}
	public void setViewtime(String viewtime) {
		this.viewtime = viewtime;
	}

	public String getZt() {
		return zt;
	}
	public void setZt(String zt) {
		this.zt = zt;
	}

	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	public int getLastposition() {
		return lastposition;
	}
	public void setLastposition(int lastposition) {
		this.lastposition = lastposition;
	}

	public String getLasttime() {
		return lasttime;
	}
	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}
}
