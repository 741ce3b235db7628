/*
 * Holds references for callers to set and read back: a FragmentManager and its current
 * FragmentTransaction, twelve FrameLayouts l1 to l12, containerpic, gifpic and list_show_album. It
 * does no work beyond storing them. setManager also begins a transaction from the new manager. A
 * caller must run setManager, or supply a transaction through setTransation, before getTransation
 * returns anything.
 */
package com.galmedex.mkl.voice.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FrameUtil {
	//碎片层管理
	private FragmentManager manager;
	
	//事务层管理
	private FragmentTransaction transation;
	
	//主模块框架布局
	private FrameLayout l1;	
	private FrameLayout l2;
	private FrameLayout l3;
	private FrameLayout l4;
	private FrameLayout l5;
	private FrameLayout l6;
	private FrameLayout l7;	
	private FrameLayout l8;
	private FrameLayout l9;
	private FrameLayout l10;
	private FrameLayout l11;
	private FrameLayout l12;
	
	//弹出视图
	private FrameLayout containerpic;
	private ImageView gifpic;
	
	//专辑展示
	private ImageView list_show_album;

	public FragmentManager getManager() {
		return manager;
	}

	public void setManager(FragmentManager manager) {
		this.manager = manager;
		// Beginning a transaction here replaces any earlier one, so an earlier transaction is no
		// longer reachable from this object.
		this.transation = manager.beginTransaction();
	}

	public FragmentTransaction getTransation() {
		// Null until setManager or setTransation has run.
		return transation;
	}

	public void setTransation(FragmentTransaction transation) {
		// Replaces the transaction setManager began; the manager field is left unchanged.
		this.transation = transation;
	}

	public FrameLayout getL1() {
		return l1;
	}

	public void setL1(FrameLayout l1) {
		this.l1 = l1;
	}

	public FrameLayout getL2() {
		return l2;
	}

	public void setL2(FrameLayout l2) {
		this.l2 = l2;
	}

	public FrameLayout getL3() {
		return l3;
	}

	public void setL3(FrameLayout l3) {
		this.l3 = l3;
	}

	public FrameLayout getL4() {
		return l4;
	}

	public void setL4(FrameLayout l4) {
		this.l4 = l4;
	}

	public FrameLayout getL5() {
		return l5;
	}

	public void setL5(FrameLayout l5) {
		this.l5 = l5;
	}

	public FrameLayout getL6() {
		return l6;
	}

	public void setL6(FrameLayout l6) {
		this.l6 = l6;
	}

	public FrameLayout getL7() {
		return l7;
	}

	public void setL7(FrameLayout l7) {
		this.l7 = l7;
	}

	public FrameLayout getL8() {
		return l8;
	}

	public void setL8(FrameLayout l8) {
		this.l8 = l8;
	}

	public FrameLayout getL9() {
		return l9;
	}

	public void setL9(FrameLayout l9) {
		this.l9 = l9;
	}

	public FrameLayout getL10() {
		return l10;
	}

	public void setL10(FrameLayout l10) {
		this.l10 = l10;
	}

	public FrameLayout getL11() {
		return l11;
	}

	public void setL11(FrameLayout l11) {
		this.l11 = l11;
	}

	public FrameLayout getL12() {
		return l12;
	}

	public void setL12(FrameLayout l12) {
		this.l12 = l12;
	}

	public FrameLayout getContainerpic() {
		return containerpic;
	}

	public void setContainerpic(FrameLayout containerpic) {
		this.containerpic = containerpic;
	}

	public ImageView getGifpic() {
		return gifpic;
	}

	public void setGifpic(ImageView gifpic) {
		this.gifpic = gifpic;
	}

	public ImageView getList_show_album() {
		return list_show_album;
	}

	public void setList_show_album(ImageView list_show_album) {
		this.list_show_album = list_show_album;
	}
}
