/*
 * Data holder for a user. UserThread sends its userid and userpwd, and HttpUtil.post reads the
 * userid of MyApplication's user. Fields start as "", so a fresh instance has an empty userid.
 */
package com.galmedex.mkl.voice.vo;

/**
 * 登录的用户：userid 为空表示未登录，state 1 为会员
 */
public class User {
	private String userid = "";
	private String userpwd = "";
	/**
	 * state is kept as text and compared as text, not parsed as a number.
	 */
	private String state = "";
	private String finishtime = "";

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserpwd() {
		return userpwd;
	}
	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	public String getFinishtime() {
		return finishtime;
	}
	public void setFinishtime(String finishtime) {
		this.finishtime = finishtime;
	}
}
