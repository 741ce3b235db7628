/*
 * Stores and queries UserHistory, Voicetype, Voice and Mobile rows in the FinalDb database named
 * mhtnewvoice. Every database method opens it with FinalDb.create. The where clauses are built by
 * concatenating quoted values that first pass through escape. Nearly all methods catch every
 * exception. On failure the readers return null, except isDown, which returns "0", and getMobile,
 * which returns an empty Mobile. addUserHistory reads the current maps and the media player from
 * MyApplication and then sets MyApplication.his.
 */
package com.galmedex.mkl.voice.util;

import android.content.Context;
import android.util.Log;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.StrTime;
import com.galmedex.mkl.voice.vo.Mobile;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class DbUtil {
	// 上下文
	private Context context;

	/**
	 * The context is kept only for the FinalDb.create call in each method.
	 */
	public DbUtil(Context context) {
		this.context = context;
	}

	// 转义单引号，用于拼接where条件
	private static String escape(String value) {
		// Doubles each single quote so a value stays inside its quoted literal: it's becomes
		// it''s. A null stays null, and concatenation then writes the text null into the clause.
		return value == null ? null : value.replace("'", "''");
	}

	public void initDataSource() {
		try {
			// The returned handle is discarded; the call only opens the database ahead of later
			// use.
			FinalDb.create(context, "mhtnewvoice", true);

		} catch (Exception e) {
		}
	}

	/**
	 * 获取观看历史列表
	 */
	public List<UserHistory> getUserHistoryList() {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// Sorted by id descending, so higher ids come first.
			return fd.findAll(UserHistory.class, "id desc");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 添加观看历史
	 */
	public void addUserHistory() {
		try {
			HashMap title = MyApplication.getInstance().getCv();
			HashMap typetitle = MyApplication.getInstance().getCvt();
			// typetitle is not checked; if it is null the code below throws, nothing is saved, and
			// his is not set.
			if (title != null && MyApplication.mediaPlayer!=null) {
				UserHistory uh = new UserHistory();
				uh.setTitleid(WebTools.show(title.get("id")));
				uh.setTitle(WebTools.show(title.get("title")));
				uh.setTypeid(WebTools.show(typetitle.get("id")));
				uh.setName(WebTools.show(typetitle.get("name")));
				uh.setZz(WebTools.show(typetitle.get("zz")));
				uh.setBy(WebTools.show(typetitle.get("by")));
				uh.setJs(WebTools.show(typetitle.get("js")));
				uh.setUpadtetime(WebTools.show(typetitle.get("updatetime")));
				uh.setViewtime(WebTools.show(typetitle.get("viewtime")));
				uh.setZt(WebTools.show(typetitle.get("zt")));
				uh.setPicurl(WebTools.show(typetitle.get("picurl")));
				uh.setState(WebTools.show(typetitle.get("state")));
				// The player position is read twice: lastposition keeps the raw value and lasttime
				// keeps its StrTime.getTime form.
				uh.setLastposition(MyApplication.mediaPlayer.getCurrentPosition());
				uh.setLasttime(StrTime.getTime(WebTools.show(MyApplication.mediaPlayer.getCurrentPosition())));
				FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
				String id = uh.getTypeid();
				String state=WebTools.show(typetitle.get("state"));				
				// Deleting the row with the same typeid and state before saving leaves one row per
				// typeid and state pair from this method, so replaying another title of a type
				// replaces that type's earlier row.
				fd.deleteByWhere(UserHistory.class, " typeid = '" + escape(id) + "' and state = '" + escape(state)+"' ");
				fd.save(uh);
			}
			// Set even when title or the player is null; only an exception skips it.
			MyApplication.his=true;
		} catch (Exception e) {
		}

	}

	/**
	 * 删除观看历史
	 */
	public void delUserHistory(String id) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// Removes every history row with that titleid, not just one.
			fd.deleteByWhere(UserHistory.class, " titleid = '" + escape(id) + "' ");

		} catch (Exception e) {
		}
	}

	/**
	 * 清除观看历史
	 */
	public void delUserHistoryAll() {
		try {
			List<UserHistory> aluh = getUserHistoryList();
			// Deletes by each row's titleid. Rows sharing a titleid go on the first pass, and a
			// null list throws into the empty catch.
			for (UserHistory v : aluh) {
				delUserHistory(v.getTitleid());
			}

		} catch (Exception e) {
		}
	}

	/**
	 * 添加栏目
	 */
	public void addVoicetype(Voicetype c) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			String vid = c.getId();
			List<Voicetype> vulist = fd.findAllByWhere(Voicetype.class,
					" id = '" + escape(vid) + "' ");
			// Inserts only when no row has the same id, so an existing category is never
			// overwritten by a newer copy.
			if (vulist == null || vulist.size() <= 0) {
				fd.save(c);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 添加节目
	 */
	public void addVoice(Voice v) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			String vid = v.getId();
			List<Voice> vulist = fd.findAllByWhere(Voice.class, " id = '" + escape(vid)
					+ "' ");
			// Same insert-once rule for programs, keyed on id.
			if (vulist == null || vulist.size() <= 0) {
				fd.save(v);
			}
		} catch (Exception e) {
		}
	}

	public List<Voice> getDownVoice() {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// State '0' rows sorted by typeid, then zj. getDowningVoice does the same for '1', and
			// getVoicetype and getAreadyDown read the '2' rows.
			return fd.findAllByWhere(Voice.class, " state = '0' ",
					"typeid,zj");
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<Voice> getDowningVoice() {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			return fd.findAllByWhere(Voice.class, " state = '1'",
					"typeid,zj");
		}catch (Exception e) {
			return null;
		}
	}

	public void editDownVoiceState(Voice v, String state) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// The passed object is changed before the update, so it holds the new state even if
			// the update throws.
			v.setState(state);
			fd.update(v, " id = '" + escape(v.getId()) +"' ");
		} catch (Exception e) {
		}
	}

	public void editDownVoiceSize(Voice v, int completeSize, int progress) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// Both fields are set on the object first and then written to the row whose id matches
			// v.
			v.setCompeleteSize(completeSize);
			v.setProgress(progress);
			fd.update(v, " id = '" + escape(v.getId()) +"' ");
		} catch (Exception e) {
		}

	}

	/**
	 * 删除歌曲从列表
	 * 
	 * @param v
	 */
	public void delmdlist(Voice v) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			String vid = v.getId();
			fd.deleteByWhere(Voice.class, " id = '" + escape(vid) + "' ");
		} catch (Exception e) {
		}
	}

	/**
	 * 获取下载状态
	 * @param id
	 */
	public String isDown(String id){
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			List<Voice> vulist = fd.findAllByWhere(Voice.class, " id = '" + escape(id)
					+ "' ");
			// Returns the state of the first row with that id. No row, or any failure, gives "0",
			// so callers cannot tell a missing row from a state '0' row.
			if(vulist!=null&&vulist.size()>0){
				Voice v=vulist.get(0);
				return v.getState();
			}else{
				return "0";
			}
		}catch (Exception e) {
			return "0";
		}
	}
	
	/**
	 * 获取节目栏目
	 */
	public List<Voicetype> getVoicetype() {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			List<Voicetype> vulist = fd.findAll(Voicetype.class);
			if(vulist!=null){
				for(int i=0;i<vulist.size();i++){
					String id=vulist.get(i).getId();
					// One extra query per category counts its state '2' programs into mnum; three
					// such rows give mnum 3.
					List<Voice> ts=fd.findAllByWhere(Voice.class, "  state = '2' and typeid = '"+escape(id)+"' ");
					if(ts!=null){
						vulist.get(i).setMnum(ts.size());
					}else{
						vulist.get(i).setMnum(0);
					}
				}
			}
			return vulist;
		} catch (Exception e) {
			return null;
		}

	}
	public List<Voicetype> getVoicetype(String name) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// Exact name match; FileUtil.clearCache uses this to decide whether a data folder is
			// kept.
			return fd.findAllByWhere(Voicetype.class, "  name = '"+escape(name)+"' ");
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * 删除节目栏目
	 * 
	 * @param c
	 */
	public void delvoicetype(Voicetype c) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			String vid = c.getId();
			fd.deleteByWhere(Voicetype.class, " id = '" + escape(vid) + "' ");
			
			// Runs after the category row is removed, deleting every Voice with that typeid.
			fd.deleteByWhere(Voice.class, " typeid = '" + escape(vid) + "' ");
		} catch (Exception e) {
		}
	}

	public void delvoice(Voice v) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			// Prints the unescaped clause to standard output; the delete below uses the escaped
			// value.
			System.out.println(" id = '" + v.getId() + "' ");
			String vid = v.getId();
			fd.deleteByWhere(Voice.class, " id = '" + escape(vid) + "' ");
		} catch (Exception e) {
		}
	}
	
	public List<Voice> getAreadyDown(Voicetype vt) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			String vid=vt.getId();
			return fd.findAllByWhere(Voice.class, " state = '2' and typeid = '" + escape(vid) + "' ","zj");
		} catch (Exception e) {
			return null;
		}

	}
	
	public Mobile getMobile() {
		// Starts from a new Mobile so the method never returns null; the row with id '1' replaces
		// it when found.
		Mobile m = new Mobile();
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			List<Mobile> alos=fd.findAllByWhere(Mobile.class, " id = '1' ");
			if(alos!=null&&alos.size()>0){
				m=alos.get(0);
			}	
		} catch (Exception e) {
		}
		return m;
	}
	
	/**
	 * Settings live in one Mobile row with id '1': an existing row is updated, otherwise the
	 * object gets id "1" and is saved. editUserid follows the same rule for userid.
	 */
	public void editSbid(String sbid) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			Mobile m=getMobile();
			if(m.getId().equals("1")){
				m.setSbid(sbid);
				fd.update(m, " id = '1' ");
				Log.i(MyApplication.TAG, "update:");
			}else{
				m.setSbid(sbid);
				m.setId("1");
				fd.save(m);
				Log.i(MyApplication.TAG, "save:");
			}
		} catch (Exception e) {
		}
	}
	
	public void editUserid(String userid) {
		try {
			FinalDb fd = FinalDb.create(context, "mhtnewvoice", true);
			Mobile m=getMobile();
			if(m.getId().equals("1")){
				m.setUserid(userid);
				fd.update(m, " id = '1' ");
			}else{
				m.setUserid(userid);
				m.setId("1");
				fd.save(m);
			}
		} catch (Exception e) {
		}
	}
}
