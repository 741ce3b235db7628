/*
 * Mutable holder for list request parameters and paging state. HttpUtil.post sends its seven
 * request fields, and ListThread takes its message code from ordercolumn. All string fields start
 * as "".
 */
package com.galmedex.mkl.voice.vo;

/**
 * 请求和分页参数：title 按调用者的用途装关键字、状态、章节 id 或评论内容，ordercolumn 装回复代码或排序列
 */
public class Page {
	private String categoryId = "";
	private String categoryName = "";
	private String title = "";
	private String typeId = "";
	/**
	 * ListThread parses this with WebTools.paserInt to choose its message code, besides sending it
	 * as a form field.
	 */
	private String ordercolumn = "";
	/**
	 * pageNum starts at 1, while pageSize and totalpage stay 0 until set.
	 */
	private int pageNum = 1;
	/**
	 * A pageSize of 0 is still sent as "0" by HttpUtil.post.
	 */
	private int pageSize;
	private int totalpage;

	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTypeId() {
		return typeId;
	}
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getOrdercolumn() {
		return ordercolumn;
	}
	public void setOrdercolumn(String ordercolumn) {
		this.ordercolumn = ordercolumn;
	}

	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * totalpage is not among the fields HttpUtil.post sends.
	 */
	public int getTotalpage() {
		return totalpage;
	}
	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}
}
