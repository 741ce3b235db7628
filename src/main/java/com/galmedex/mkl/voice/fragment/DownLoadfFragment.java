/*
 * Lists the downloaded items stored in DbUtil and deletes them one at a time or all together,
 * removing the database entry and the file under external storage. Database reads and deletions
 * run on plain background threads. Each reports to handleMessage through myHandler with a code: 0
 * for the first load, 1 for a refresh after a download, 4 for one item removed and 10 for all
 * cleared. The adapter picks the item to delete through setDelMap and then shows getConfirmDialog.
 */
package com.galmedex.mkl.voice.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.DownLoadfAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.FileUtil;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownLoadfFragment extends Fragment implements Handler.Callback {
	private ListView downloadlistview;

	private DownLoadfAdapter dfListAdapter;
	private View view;
	private Handler myHandler;
	private DbUtil dbutil;
	private AlertDialog confirmDialog;
	private AlertDialog clearDialog;
	private AlertDialog viewDialog;
	/**
	 * The item the confirm dialog will delete. It is set by setDelMap and read only when OK is
	 * pressed.
	 */
	private Voicetype delMh = null;
	private boolean isload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_downloadf, container,
					false);
			downloadlistview = (ListView) view
					.findViewById(R.id.downloadlistview);
			dfListAdapter = new DownLoadfAdapter(getActivity(), this);
			Button delallbtn = (Button) view.findViewById(R.id.delallbtn);
			delallbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The adapter's list stays null until a non-empty load or refresh installs
					// one, so both null and empty mean there is nothing to clear.
					if (dfListAdapter.getListItems() != null) {
						if (dfListAdapter.getListItems().size() > 0) {
							clearDialog.show();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									"暂无下载小说！", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity().getApplicationContext(),
								"暂无下载小说！", Toast.LENGTH_LONG).show();
					}

				}
			});

			myHandler = new Handler(this);

			dbutil = new DbUtil(getActivity());
			// Both dialogs are built here, after the clear button's listener, so a tap on the
			// button already finds clearDialog created.
			initConfirmDialog();
			initClearDialog();

			loadFragmentData();
		} catch (Exception e) {
		}
		return view;
	}

	public void loadFragmentData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					List<Voicetype> list = dbutil.getVoicetype();

					Message msg = new Message();
					msg.obj = list;
					msg.what = 0;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				List<Voicetype> list = (List<Voicetype>) msg.obj;
				if (list != null) {
					// An empty result leaves the ListView without an adapter. A later refresh with
					// message 1 is what attaches it.
					if (list.size() > 0) {
						dfListAdapter.setListItems(list);
						downloadlistview.setAdapter(dfListAdapter);
					}
				}
			}
			if (msg.what == 1) {
				List<Voicetype> list = (List<Voicetype>) msg.obj;
				if (list != null) {
					// An empty refresh is ignored, so the rows already on screen stay in place.
					if (list.size() > 0) {
						// Old items are dropped before the freshly read list is installed in their
						// place.
						if (dfListAdapter.getListItems() != null)
							dfListAdapter.getListItems().clear();
						dfListAdapter.setListItems(list);
						// 首次加载时还没有下载的，列表此时才接上
						if (downloadlistview.getAdapter() == null)
							downloadlistview.setAdapter(dfListAdapter);
						dfListAdapter.notifyDataSetChanged();
					}
				}
			}
			if (msg.what == 4) {
				// Removes the Voicetype the confirm step deleted; it comes with the message, as
				// delMh may have moved on to another row since.
				dfListAdapter.getListItems().remove(msg.obj);
				dfListAdapter.notifyDataSetChanged();
			}
			if (msg.what == 10) {
				// Only reached after every deletion in the clear dialog succeeded.
				dfListAdapter.getListItems().clear();
				dfListAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Reads the downloads table again off the main thread and posts it as message 1, so a newly
	 * finished download shows up in the list.
	 */
	public void downfinish() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					List<Voicetype> list = dbutil.getVoicetype();
					Message msg = new Message();
					msg.obj = list;
					msg.what = 1;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void initConfirmDialog() {
		View confirmView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_confirmsmall, null);
		confirmDialog = new AlertDialog.Builder(getActivity()).create();
		confirmDialog.setView(confirmView, 0, 0, 0, 0);
		TextView confirmTitle = (TextView) confirmView
				.findViewById(R.id.confirmtitle);
		TextView confirmContent = (TextView) confirmView
				.findViewById(R.id.confirmcontent);
		LinearLayout ok = (LinearLayout) confirmView
				.findViewById(R.id.positive_btn_layout);
		confirmTitle.setText("删除");
		confirmContent.setText("删除下载小说？");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// delMh is copied before the thread starts, because setDelMap may point it at
					// another row while the deletion runs.
					final Voicetype delVoice = delMh;
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								dbutil.delvoicetype(delVoice);
								// The file lives at external storage / MyApplication.TAG / data /
								// item name. The same path is built in the clear dialog, so both
								// must stay in step.
								String filepath = MyApplication.TAG
										+ File.separator + "data"
										+ File.separator + delVoice.getName();
								File file = new File(Environment
										.getExternalStorageDirectory(), filepath);
								FileUtil.deleteFile(file);
								Message msg = new Message();
								msg.what = 4;
								msg.obj = delVoice;
								myHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					// The dialog closes at once while the deletion goes on in the background. The
					// row disappears only when message 4 arrives.
					confirmDialog.dismiss();

				} catch (Exception e) {
				}

			}
		});
		LinearLayout notok = (LinearLayout) confirmView
				.findViewById(R.id.negtive_btn_layout);
		notok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					confirmDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

	}

	private void initClearDialog() {
		View confirmView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_confirmsmall, null);
		clearDialog = new AlertDialog.Builder(getActivity()).create();
		clearDialog.setView(confirmView, 0, 0, 0, 0);
		TextView confirmTitle = (TextView) confirmView
				.findViewById(R.id.confirmtitle);
		TextView confirmContent = (TextView) confirmView
				.findViewById(R.id.confirmcontent);
		LinearLayout ok = (LinearLayout) confirmView
				.findViewById(R.id.positive_btn_layout);
		confirmTitle.setText("清空下载");
		confirmContent.setText("清空所有下载小说？");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final List<Voicetype> items = new ArrayList<Voicetype>(
							dfListAdapter.getListItems());
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Works on a copy of the shown list, since a finished download
								// replaces the adapter's list on the main thread meanwhile.
								for (int i = 0; i < items.size(); i++) {
									// If any deletion throws, the loop stops and message 10 is
									// never sent. Items removed up to that point stay on screen
									// until the next refresh.
									dbutil.delvoicetype(items.get(i));
									String filepath = MyApplication.TAG
											+ File.separator
											+ "data"
											+ File.separator
											+ items.get(i).getName();
									File file = new File(Environment
											.getExternalStorageDirectory(),
											filepath);
									FileUtil.deleteFile(file);
								}
								Message msg = new Message();
								msg.what = 10;
								myHandler.sendMessage(msg);
							} catch (Exception e) {
							}
						}
					}).start();
					clearDialog.dismiss();

				} catch (Exception e) {
				}

			}
		});
		LinearLayout notok = (LinearLayout) confirmView
				.findViewById(R.id.negtive_btn_layout);
		notok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					clearDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

	}

	public AlertDialog getConfirmDialog() {
		return confirmDialog;
	}

	/**
	 * Must be called before the confirm dialog's OK is pressed; otherwise that press deletes
	 * whatever item was set before, or nothing if none was.
	 */
	public void setDelMap(Voicetype delMh) {
		this.delMh = delMh;
	}

	public Handler getMyHandler() {
		return myHandler;
	}

}
