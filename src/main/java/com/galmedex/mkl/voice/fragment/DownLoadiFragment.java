/*
 * Shows the pending download queue, lets the user start or pause downloading, and deletes one task
 * or clears them all. Buttons send broadcasts for the download side. The inner receiver turns
 * progress and finish broadcasts into Handler messages, and handleMessage applies every list and
 * view change on the main thread. The adapter holds a copy of the MyApplication download list, so
 * each removal is applied to both lists. setDelMh must be called before the single-delete dialog
 * is confirmed, and setDf before a finish broadcast arrives.
 */
package com.galmedex.mkl.voice.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.DownLoadiAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.FileUtil;
import com.galmedex.mkl.voice.vo.Voice;

import java.io.File;
import java.util.ArrayList;

public class DownLoadiFragment extends Fragment implements Handler.Callback {
	private ListView downloadilistview;
	private DownLoadiAdapter downLoadiAdapter;
	private Button begindownbtn, delallbtn;
	private View view;
	private AlertDialog confirmDialog, clearDialog;
	private DbUtil dbutil;
	/**
	 * Task picked for single deletion. The confirm dialog's positive button and message 4 both
	 * read it, so it must be set before that dialog is confirmed.
	 */
	private Voice delMh = null;

	/**
	 * Gets downfinish() on each finish message. It is set only through setDf.
	 */
	private DownLoadfFragment df;

	/**
	 * Created on the thread running onCreateView. Receiver callbacks and the clear-all worker
	 * thread post here, so adapter and view updates run on that thread.
	 */
	private Handler myHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater
					.inflate(R.layout.fragment_downloadi, container, false);
			dbutil = new DbUtil(getActivity());
			downloadilistview = (ListView) view
					.findViewById(R.id.downloadilistview);
			// The fragment passes itself to the adapter; getConfirmDialog and setDelMh are its
			// public entry points for deleting one task.
			downLoadiAdapter = new DownLoadiAdapter(getActivity(), this);
			// 用副本：下载线程会改动下载列表
			downLoadiAdapter.setListItems(new ArrayList<Voice>(MyApplication.getInstance()
					.getDownloadlist()));
			downloadilistview.setAdapter(downLoadiAdapter);
			begindownbtn = (Button) view.findViewById(R.id.begindownbtn);
			// The label follows the global isdown flag, so a recreated view shows the current
			// state.
			if (MyApplication.isdown) {
				begindownbtn.setText("暂停");
			} else {
				begindownbtn.setText("下载");
			}
			begindownbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (downLoadiAdapter.getListItems() != null
								&& downLoadiAdapter.getListItems().size() > 0) {
							// Only the label and a broadcast change here; isdown itself is not
							// written in this class.
							if (MyApplication.isdown) {
								begindownbtn.setText("下载");
								Intent intent = new Intent(
										"com.voice.action.DOWNLOAD_STOP");
								getActivity().sendBroadcast(intent);
							} else {
								begindownbtn.setText("暂停");
								Intent intent = new Intent(
										"com.voice.action.DOWNLOAD_BEGIN");
								getActivity().sendBroadcast(intent);
								downLoadiAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(getActivity()
									.getApplicationContext(), "暂无下载任务！",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {

					}
				}
			});
			delallbtn = (Button) view.findViewById(R.id.delallbtn);
			delallbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (downLoadiAdapter.getListItems() != null
								&& downLoadiAdapter.getListItems().size() > 0) {
							// Clearing is refused while isdown is true, so the user has to pause
							// first.
							if (MyApplication.isdown) {
								Toast.makeText(getActivity()
										.getApplicationContext(), "请先暂停下载任务！",
										Toast.LENGTH_LONG).show();
							} else {
								clearDialog.show();
							}
						} else {
							Toast.makeText(getActivity()
									.getApplicationContext(), "暂无下载任务！",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {

					}

				}
			});

			// Both dialogs are built here, before either button can show them.
			initConfirmDialog();
			initClearDialog();
			downLoadListChangeReciever = new DownLoadListChangeReciever();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.voice.action.DOWNLOADLIST_CHANGE");
			filter.addAction("com.voice.action.DOWNLOAD_FINISH");
			getActivity().registerReceiver(downLoadListChangeReciever, filter);
			myHandler = new Handler(this);
		} catch (Exception e) {

		}
		return view;
	}

	private DownLoadListChangeReciever downLoadListChangeReciever;

	/**
	 * Returns the receiver registered in onCreateView; it is null until that method has run.
	 */
	public DownLoadListChangeReciever getDownLoadListChangeReciever() {
		return downLoadListChangeReciever;
	}

	/**
	 * The private constructor means only this fragment creates instances.
	 */
	public class DownLoadListChangeReciever extends BroadcastReceiver {

		private DownLoadListChangeReciever() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 下载中的更新进度
				if ("com.voice.action.DOWNLOADLIST_CHANGE".equals(intent
						.getAction())) {
					String id = intent.getStringExtra("id");
					// A missing progress extra defaults to 0.
					float progress = intent.getFloatExtra("progress", 0);
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putFloat("progress", progress);
					bundle.putString("id", id);
					message.setData(bundle);
					// The message codes are 1 for progress, 0 for a finished download, 4 for
					// single delete and 10 for clear all.
					message.what = 1;
					myHandler.sendMessage(message);
				}
				// 下载完成，下载列表更新，完成列表更新
				if ("com.voice.action.DOWNLOAD_FINISH".equals(intent
						.getAction())) {
					String typeid = intent.getStringExtra("typeid");
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("typeid", typeid);
					message.setData(bundle);
					message.what = 0;
					myHandler.sendMessage(message);
				}

			} catch (Exception e) {

			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 0) {
				// 下载列表
				downLoadiAdapter.setListItems(new ArrayList<Voice>(MyApplication.getInstance()
						.getDownloadlist()));
				downLoadiAdapter.notifyDataSetChanged();
				df.downfinish();

			}
			if (msg.what == 1) {
				Bundle b = msg.getData();
				String id = b.getString("id");
				float progress = b.getFloat("progress");
				try {
					// Each row's bar is found by a tag equal to the task id. A row without a view
					// gives null, and its update is skipped.
					ProgressBar bar = (ProgressBar) downloadilistview
							.findViewWithTag(id);

					if (bar != null) {
						// The cast truncates, so a progress of 99.9 shows as 99.
						bar.setProgress((int) progress);
					}
				} catch (Exception e) {

				}
			}
			if (msg.what == 4) {
				// 删除一个下载任务
				downLoadiAdapter.getListItems().remove(delMh);
				downLoadiAdapter.notifyDataSetChanged();
				MyApplication.getInstance().getDownloadlist().remove(delMh);
				Intent intent = new Intent("com.voice.action.DOWNLOAD_DEL");
				getActivity().sendBroadcast(intent);
			}
			if (msg.what == 10) {
				// 清空下载任务
				downLoadiAdapter.getListItems().clear();
				downLoadiAdapter.notifyDataSetChanged();
				MyApplication.getInstance().getDownloadlist().clear();
				Intent intent = new Intent("com.voice.action.DOWNLOAD_DEL");
				getActivity().sendBroadcast(intent);
			}
		} catch (Exception e) {

		}
		// Returning false passes the message on to Handler.handleMessage, which does nothing on a
		// plain Handler.
		return false;
	}

	/**
	 * Builds the single-delete dialog. Callers show it through getConfirmDialog after calling
	 * setDelMh.
	 */
	private void initConfirmDialog() {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_confirmsmall, null);
		confirmDialog = new AlertDialog.Builder(getActivity()).create();
		confirmDialog.setView(view, 0, 0, 0, 0);
		((TextView) view.findViewById(R.id.confirmtitle)).setText("删除");
		((TextView) view.findViewById(R.id.confirmcontent)).setText("删除本下载？");
		((LinearLayout) view.findViewById(R.id.positive_btn_layout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// 数据库删除下载列表里的此记录，
							// 列表删除此记录，重新加载，
							// 删除磁盘上此记录的一个文件夹
							dbutil.delmdlist(delMh);
							// For name "A" and title "B", the folder is TAG/data/A/B under
							// external storage.
							String path = MyApplication.TAG + File.separator
									+ "data" + File.separator + delMh.getName()
									+ File.separator + delMh.getTitle();
							File file = new File(Environment
									.getExternalStorageDirectory(), path);
							FileUtil.deleteFile(file);

							Message message = new Message();
							message.what = 4;
							myHandler.sendMessage(message);
							confirmDialog.dismiss();
						} catch (Exception e) {

						}
					}
				});
		((LinearLayout) view.findViewById(R.id.negtive_btn_layout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							confirmDialog.dismiss();
						} catch (Exception e) {

						}
					}
				});
	}

	/**
	 * Builds the clear-all dialog from the same layout as the confirm dialog, with different text.
	 */
	private void initClearDialog() {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_confirmsmall, null);
		clearDialog = new AlertDialog.Builder(getActivity()).create();
		clearDialog.setView(view, 0, 0, 0, 0);
		((TextView) view.findViewById(R.id.confirmtitle)).setText("清空下载任务");
		((TextView) view.findViewById(R.id.confirmcontent)).setText("清空所有下载任务？");
		((LinearLayout) view.findViewById(R.id.positive_btn_layout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// 数据库删除所有下载列表记录，
							// 列表全部删除，重新加载，
							// 删除磁盘上所有下载记录的文件夹
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// Each index yields one folder path, in the same form as
										// single delete, and one database removal.
										for (int i = 0; i < downLoadiAdapter
												.getListItems().size(); i++) {
											String path = MyApplication.TAG
													+ File.separator + "data"
													+ File.separator
													+ downLoadiAdapter
															.getListItems()
															.get(i).getName()
													+ File.separator
													+ downLoadiAdapter
															.getListItems()
															.get(i).getTitle();
											File file = new File(
													Environment
															.getExternalStorageDirectory(),
													path);
											FileUtil.deleteFile(file);
											dbutil.delmdlist(downLoadiAdapter
													.getListItems().get(i));
										}

										Message message = new Message();
										message.what = 10;
										myHandler.sendMessage(message);
									} catch (Exception e) {

									}
								}
							}).start();
							// The dialog closes at once, while the worker thread may still be
							// deleting.
							clearDialog.dismiss();
						} catch (Exception e) {

						}
					}
				});
		((LinearLayout) view.findViewById(R.id.negtive_btn_layout))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearDialog.dismiss();
					}
				});
	}

	/**
	 * Lets the adapter show the single-delete dialog.
	 */
	public AlertDialog getConfirmDialog() {
		return confirmDialog;
	}

	/**
	 * Records which task the confirm dialog will delete.
	 */
	public void setDelMh(Voice delMh) {
		this.delMh = delMh;
	}

	/**
	 * Supplies the fragment that is told about finished downloads.
	 */
	public void setDf(DownLoadfFragment df) {
		this.df = df;
	}
}
