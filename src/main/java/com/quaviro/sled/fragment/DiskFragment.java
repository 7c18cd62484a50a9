/*
 * Lists one folder of the user's cloud disk in a ListView with a search header, lets the user open
 * folders or files or tick entries, and moves back up the tree. The host calls setting to supply
 * the context, title view, start path and browse mode, then attaches the fragment so that
 * onCreateView builds the header and adapter, then calls loadData. initData does the fetch on a
 * worker thread and also sets curEntry. Its result is copied into allData and diskData on the UI
 * thread, and mHandler then updates the title, the empty-result view and the adapter. Search
 * filters allData into diskData, which is the list the adapter shows.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.DiskAdapter;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DialogUtil;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.CommonListView;
import com.quaviro.sled.view.SearchBarView;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiskFragment extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * The first two codes follow a folder load and also dismiss the progress dialog; the two
	 * search codes only redraw and toggle the empty-result view.
	 */
	private static final int REQUEST_DISKDATA_FAIL = 0;
	private static final int REQUEST_DISKDATA_SUCCESS = 1;
	private static final int SEARCH_RESULT_NO_CODE = 10;
	private static final int SEARCH_RESULT_YES_CODE = 11;
	/**
	 * Static, so a value set through either setting overload is shared by every DiskFragment and
	 * read by initData and clickItem. Mode 7 makes clicks toggle check marks, mode 8 drops files
	 * from listings, and setting defaults it to 6.
	 */
	public static int operateType;

	private LinearLayout rootView;
	private Context mContext;
	public DiskAdapter diskAdapter;
	/**
	 * Full listing of the current folder, kept apart from diskData so that clearing the search box
	 * can restore it.
	 */
	private List<FileBean> allData = new ArrayList<FileBean>();
	/**
	 * Backing list of diskAdapter: it is only cleared and refilled in place, followed by
	 * notifyDataSetChanged, and is never reassigned.
	 */
	private List<FileBean> diskData = new ArrayList<FileBean>();
	private CommonListView listView;
	public String diskPath;
	private ProgressDialog mProgressDialog;
	private SearchBarView searchView;
	private TextView titleTv;
	private LinearLayout resultLlyt;
	private TextView resultTv;
	private String mime;
	private int browseType;
	/**
	 * Metadata of the folder being shown, written by initData on the worker thread. It is null
	 * before the first load and after a failed request, and setTitleTv and backTo read it to
	 * detect the root.
	 */
	public DropboxAPI.Entry curEntry;
	public String loginId;
	/**
	 * Beans ticked while operateType is 7, in click order; their paths match the keys set in the
	 * adapter's checked map.
	 */
	public List<FileBean> checkList = new ArrayList<FileBean>();

	private DiskUtil diskUtil = null;

	/**
	 * The views are built from the application context here, so listView and resultLlyt exist
	 * before onCreateView; mContext and titleTv stay null until setting runs.
	 */
	public DiskFragment()
	{
		LayoutInflater inflater = LayoutInflater.from(CMBaseApplication.Instance);
		rootView = (LinearLayout) inflater.inflate(R.layout.disk_list_fragment, null);
		listView = (CommonListView) rootView.findViewById(R.id.list_view);
		resultLlyt = (LinearLayout) rootView.findViewById(R.id.result_llyt);
	}

	private void setTitleTv()
	{
		if (curEntry != null)
		{
			// The root is "/", "/" plus the part of loginId before "@", or "/" plus the whole
			// loginId; for loginId "u@d" the paths "/", "/u" and "/u@d" all count as root. loginId
			// must already be set by onCreateView.
			if (curEntry.path.equalsIgnoreCase("/") || curEntry.path.equalsIgnoreCase("/" + loginId.split("@")[0])
				|| curEntry.path.equalsIgnoreCase("/" + loginId))
			{
				// Root titles by browseType: 0 personal, 1 department, 2 group, 3 share
				// management. Any other value leaves the title unchanged.
				if (browseType == 0)
				{
					titleTv.setText("个人文档");
				} else if (browseType == 2)
				{
					titleTv.setText("群组文档");
				} else if (browseType == 1)
				{
					titleTv.setText("部门文档");
				} else if (browseType == 3)
				{
					titleTv.setText("分享管理");
				}
			} else
			{
				if (curEntry.path.contains("/"))
				{
					titleTv.setText(FileUtil.getFileName(curEntry.path));
				} else
				{
					titleTv.setText(FileUtil.getFileName(curEntry.path));
				}
			}
		} else
		{

			titleTv.setText("个人文档");
		}
	}

	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Once the fragment is detached, messages are ignored, and each case also skips its
			// work while the activity is finishing.
			if (getActivity() == null)
			{
				return;
			}
			switch (msg.what)
			{
			// An empty listing arrives here too, so the empty-result view shows for both a failed
			// request and an empty folder.
			case REQUEST_DISKDATA_FAIL:
				if (!getActivity().isFinishing())
				{
					setTitleTv();
					resultLlyt.setVisibility(View.VISIBLE);
					updateAdapter();
				}
				break;
			case REQUEST_DISKDATA_SUCCESS:
				if (!getActivity().isFinishing())
				{
					setTitleTv();
					resultLlyt.setVisibility(View.GONE);
					updateAdapter();
				}
				break;
			case SEARCH_RESULT_NO_CODE:
				if (!getActivity().isFinishing())
				{
					diskAdapter.notifyDataSetChanged();
					resultLlyt.setVisibility(View.VISIBLE);
				}
				break;
			case SEARCH_RESULT_YES_CODE:
				if (!getActivity().isFinishing())
				{
					diskAdapter.notifyDataSetChanged();
					resultLlyt.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};

	private void updateAdapter()
	{
		// The dismiss works only if bindProgressDialog ran first, which loadData and refresh both
		// ensure; it runs even while the activity is finishing.
		mProgressDialog.dismiss();
		if (!getActivity().isFinishing())
		{
			diskAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Must run before the view is created, because bindListView builds the search bar and adapter
	 * from mContext and setTitleTv writes to titleTv.
	 */
	public void setting(Context mContext, TextView titlteTv, String diskPath, int browseType)
	{
		this.mContext = mContext;
		this.diskPath = diskPath;
		this.browseType = browseType;
		this.titleTv = titlteTv;
		// Resets the shared mode on every call, which is why the five-argument overload assigns
		// its own value afterwards.
		operateType = 6;
	}

	public void setting(Context mContext, TextView titlteTv, String diskPath, int browseType, int operateType)
	{
		setting(mContext, titlteTv, diskPath, browseType);
		this.operateType = operateType;
	}

	private void addListViewHeader(ListView lv)
	{
		searchView = new SearchBarView(mContext);
		searchView.setHint("搜索");

		searchView.addTextChangedListener(new TextWatcher()
		{
			// Keeps the previous query so that an edit leaving the text unchanged does not filter
			// again.
			String lastWhereValue = "";

			@Override
			public void onTextChanged(CharSequence newTextBoxValue, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence newTextBoxValue, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable newTextBoxValue)
			{
				String newWhereValue = newTextBoxValue.toString();
				if (!newWhereValue.equals(lastWhereValue))
				{
					lastWhereValue = newWhereValue;
					List<FileBean> d;
					String result = searchView.getText().toString();
					// An empty box passes allData itself, and dealSearchResult copies it, so
					// clearing diskData there does not empty allData.
					if (result != null && !result.equals(""))
					{
						d = searchData(searchView.getText().toString());
					} else
					{
						d = allData;
					}
					dealSearchResult(d);
				}
			}
		});

		searchView.getTextboxView().setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				searchView.getTextboxView().requestFocus();
				InputMethodManager.showSoftInput(v);
			}
		});

		// As a non-selectable header the search bar takes list position 0, which onItemClick skips
		// and clickItem offsets by.
		lv.addHeaderView(searchView, null, false);
	}

	private List<FileBean> searchData(final String whereValue)
	{
		final List<FileBean> d = new ArrayList<FileBean>();
		// afterTextChanged runs on the UI thread, where runOnUiThread executes the Runnable at
		// once, so d is already filled when it is returned.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (allData != null && allData.size() > 0)
				{
					for (int i = 0; i < allData.size(); i++)
					{
						FileBean bean = allData.get(i);
						// Case-sensitive substring match on the file name: the query "re" keeps
						// "report.pdf" but not "Report.pdf".
						if (bean.getFile_name().contains(whereValue))
						{
							d.add(bean);
						}
					}
				}
			}
		});

		return d;
	}

	private void dealSearchResult(List<FileBean> d)
	{
		diskData.clear();
		diskData.addAll(d);
		if (diskData.size() > 0)
		{
			mHandler.sendEmptyMessage(SEARCH_RESULT_YES_CODE);
		} else
		{
			mHandler.sendEmptyMessage(SEARCH_RESULT_NO_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Title and back navigation compare paths against loginId, so it is read before anything
		// else uses it.
		loginId = ModuleApiManager.getAuthApi().getLoginInfo().getLoginId();
		bindListView(listView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	private void bindListView(ListView lv)
	{
		addListViewHeader(lv);
		diskAdapter = new DiskAdapter(mContext, diskData);
		lv.setAdapter(diskAdapter);
		lv.setOnItemClickListener(this);
	}

	public void loadData(final String path)
	{
		bindProgressDialog("正在加载数据...");
		// The request runs off the UI thread, and its result is copied into the lists on the UI
		// thread before mHandler dismisses the dialog.
		new Thread()
		{
			public void run()
			{
				final List<FileBean> d = initData(path);
				Activity activity = getActivity();
				if (activity == null)
				{
					return;
				}
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						diskData.clear();
						allData.clear();
						allData.addAll(d);
						diskData.addAll(d);
						if (diskData != null && diskData.size() > 0)
						{
							mHandler.sendEmptyMessage(REQUEST_DISKDATA_SUCCESS);
						} else
						{
							mHandler.sendEmptyMessage(REQUEST_DISKDATA_FAIL);
						}
					}
				});
			}
		}.start();
	}

	public void updateDiskFragment(String path)
	{
		loadData(path);
	}

	private void bindProgressDialog(String message)
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(mContext);
		}
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage(message);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * Fetches at most 1000 entries. Folders come first in server order, followed by the files that
	 * pass the filters. A failed request is only logged: it leaves an empty list and sets curEntry
	 * to null. When mime is set, a file is kept only if FileUtil maps the text after the last dot
	 * of its name to mime; for example "/docs/a.pdf" gives "pdf". Names with no dot are always kept.
	 */
	private List<FileBean> initData(String disk_path)
	{
		List<FileBean> data = new ArrayList<FileBean>();
		List<FileBean> files = new ArrayList<FileBean>();
		if (diskUtil == null)
		{
			diskUtil = DiskUtil.getInstance(mContext);
		}
		DropboxAPI.Entry ent = null;
		try
		{
			// Lists the folder's children (list true), up to 1000 entries, with no hash or
			// revision; any exception leaves ent null.
			ent = diskUtil.api.metadata(disk_path, 1000, null, true, null);
		} catch (DropboxException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// A failed request also sets this to null, so setTitleTv falls back to the personal title
		// and backTo closes the activity.
		curEntry = ent;
		if (ent != null && ent.contents != null && ent.contents.size() > 0)
		{
			for (int i = 0; i < ent.contents.size(); i++)
			{
				DropboxAPI.Entry et = ent.contents.get(i);
				FileBean bean = new FileBean();
				bean.setFile_name(et.fileName());
				bean.setFile_date(DateUtil.getNewDate(et.modified));
				bean.setFile_path(et.path);
				if (et.isDir)
				{
					bean.setFile_type(0);
					data.add(bean);
				} else
				{
					if (operateType != 8)
					{
						bean.setFile_size(et.bytes);
						bean.setFile_type(1);
						if (mime != null && !mime.equals(""))
						{
							if (et.fileName().contains("."))
							{
								// Another case: "a.tar.gz" gives "gz", and "notes." gives an empty
								// extension.
								String type = et.fileName().substring(et.fileName().lastIndexOf(".") + 1, et.fileName().length());
								if (FileUtil.FileType(type).equals(mime))
								{
									files.add(bean);
								}
							} else
							{
								files.add(bean);
							}
						} else
						{
							files.add(bean);
						}
					}
				}
			}
		}
		data.addAll(files);
		return data;
	}

	/**
	 * Position includes the header, so 0 is the search bar and is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
	{
		boolean hasFooter;
		if (listView.getFooterViewsCount() > 0)
		{
			hasFooter = true;
		} else
		{
			hasFooter = false;
		}
		if (hasFooter)
		{
			// With a footer, the position equal to the visible child count minus one is ignored as
			// well.
			if (position != 0 && position != listView.getChildCount() - 1)
			{
				clickItem(position, view);
			}
		} else
		{
			if (position != 0)
			{
				clickItem(position, view);
			}
		}

	}

	private void clickItem(int position, View v)
	{
		// In mode 7 a click toggles the row in both the adapter's map, keyed by file path, and
		// checkList, then tells the parent to update. The parent fragment must be an
		// EditDiskFileFragment or the cast fails.
		if (operateType == 7)
		{
			Map<String, Boolean> checkedMap = diskAdapter.getCheckedMap();
			FileBean bean = diskData.get(position - listView.getHeaderViewsCount());
			LinearLayout llyt = (LinearLayout) v;
			// The check box is read as the fourth child of the row layout, so the row layout must
			// keep it at that index.
			CheckedTextView checkbox = (CheckedTextView) llyt.getChildAt(3);
			if (checkbox.isChecked())
			{
				checkedMap.put(bean.getFile_path(), false);
				removeByName(bean.getFile_path());
			} else
			{
				checkedMap.put(bean.getFile_path(), true);
				checkList.add(bean);
			}
			diskAdapter.notifyDataSetChanged();
			EditDiskFileFragment fragment = (EditDiskFileFragment) getParentFragment();
			fragment.mHandler.sendEmptyMessage(EditDiskFileFragment.UPDATE_CODE);
		} else
		{
			// Subtracting 1 accounts for the single search header.
			FileBean itemBean = diskData.get(position - 1);
			diskPath = itemBean.getFile_path();
			if (itemBean.getFile_type() == 0)
			{
				if (NetworkUtil.checkNetwork(mContext))
				{
					loadData(diskPath);
				} else
				{
					DialogUtil.showDialog(mContext, "提示", "当前网络不可用，请检查你的网络设置。",
						"确定");
				}
			} else
			{
				Intent intent = NormalFragmentActivity.makeIntent(mContext, OperateDiskFileFragment.class);
				intent.putExtra("file_bean", itemBean);
				intent.putExtra("disk_path", diskPath);
				// Started through the activity, so the result for request code 11 goes to the
				// activity's onActivityResult.
				getActivity().startActivityForResult(intent, 11);
			}
		}

	}

	private void removeByName(String path)
	{
		// remove(int) is used because the index is an int; a path not in checkList yields -1, and
		// remove then throws IndexOutOfBoundsException.
		checkList.remove(findCheckedPositionByName(path));
	}

	private int findCheckedPositionByName(String name)
	{
		int i = -1;
		for (FileBean bean : checkList)
		{
			i++;
			if (name.equals(bean.getFile_path()))
			{
				return i;
			}
		}
		return -1;
	}

	public List<FileBean> returnCheckList()
	{
		return checkList;
	}

	/**
	 * At the disk root, or with no entry loaded, the activity closes. Elsewhere the search is
	 * cleared and the parent folder reloads, or the activity closes if the API client is null.
	 * Without network only a toast is shown. When curEntry is not a folder, nothing happens.
	 */
	public void backTo()
	{
		if (curEntry != null)
		{
			if (!curEntry.isDir)
			{
				return;
			}
			if (curEntry.path.equalsIgnoreCase("/") || curEntry.path.equalsIgnoreCase("/" + loginId.split("@")[0])
				|| curEntry.path.equalsIgnoreCase("/" + loginId))
			{
				getActivity().finish();
			} else
			{
				if (!NetworkUtil.checkNetwork(mContext))
				{
					Toast.makeText(mContext, "当前网络不可用，请检查你的网络设置", Toast.LENGTH_SHORT).show();
				} else
				{
					// Clearing the text fires afterTextChanged, which puts allData back in the
					// list before the reload replaces it.
					searchView.getTextboxView().setText("");
					if (!curEntry.path.equals("/"))
					{
						if (diskUtil == null)
						{
							diskUtil = DiskUtil.getInstance(mContext);
						}
						// If diskUtil has no api client the parent cannot be fetched, so the
						// screen closes.
						if (diskUtil.api == null)
						{
							getActivity().finish();
						} else
						{
							refresh();
						}
					}
				}
			}
		} else
		{
			getActivity().finish();
		}
	}

	/**
	 * Moves up one level: fetches the parent of curEntry to set curEntry and diskPath, then
	 * initData lists that same path again and resets curEntry. The lists and handler are then
	 * updated as in loadData.
	 */
	public void refresh()
	{
		bindProgressDialog("正在加载数据...");
		new Thread()
		{
			public void run()
			{
				try
				{
					curEntry = diskUtil.api.metadata(curEntry.parentPath(), 1000, null, true, null);
					diskPath = curEntry.path;
					final List<FileBean> d = initData(diskPath);
					Activity activity = getActivity();
					if (activity == null)
					{
						return;
					}
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							diskData.clear();
							allData.clear();
							allData.addAll(d);
							diskData.addAll(d);
							if (diskData != null && diskData.size() > 0)
							{
								mHandler.sendEmptyMessage(REQUEST_DISKDATA_SUCCESS);
							} else
							{
								mHandler.sendEmptyMessage(REQUEST_DISKDATA_FAIL);
							}
						}
					});
				} catch (DropboxException e)
				{
					e.printStackTrace();
					// The failure is handled on the handler's thread, which shows the empty-result
					// view and dismisses the dialog.
					mHandler.sendEmptyMessage(REQUEST_DISKDATA_FAIL);
				}
			};
		}.start();
	}
}
