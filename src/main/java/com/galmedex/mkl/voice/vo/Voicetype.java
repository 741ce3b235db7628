/*
 * Plain bean for one downloaded book with no logic beyond getters and setters. The strings start
 * empty and mnum starts at 0, so unset fields read as blank rather than null.
 */
package com.galmedex.mkl.voice.vo;

/**
 * 下载的小说（FinalDb 表）
 */
public class Voicetype {
	private String id = "";
	private String name = "";
	private String picurl = "";
	/**
	 * The fields by and zz are held as opaque strings; nothing here reads them.
	 */
	private String by = "";
	private String zz = "";
	private int mnum;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getBy() {
		return by;
	}
	public void setBy(String by) {
		this.by = by;
	}

	public String getZz() {
		return zz;
	}
	public void setZz(String zz) {
		this.zz = zz;
	}

	public int getMnum() {
		return mnum;
	}
	public void setMnum(int mnum) {
		this.mnum = mnum;
	}
}
