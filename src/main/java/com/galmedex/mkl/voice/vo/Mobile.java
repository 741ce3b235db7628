/*
 * Plain data object for the device row. Its three string fields start as "" rather than null.
 */
package com.galmedex.mkl.voice.vo;

/**
 * 本机（FinalDb 表，只有 id 为 1 的一行）：sbid 设备号，userid 上次登录的用户
 */
public class Mobile {
	private String id = "";
	private String sbid = "";
	private String userid = "";

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getSbid() {
		return sbid;
	}
	public void setSbid(String sbid) {
		this.sbid = sbid;
	}

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
}
