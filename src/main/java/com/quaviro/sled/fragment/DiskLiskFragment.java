/*
 * Supplies BaseListFragment with a cloud-disk folder listing and the actions for each operation
 * mode. initData turns one metadata request into FileBeans, with folders first. Browse mode opens
 * a file screen. Send-message and choice modes fetch a disk id on a worker thread, then return it
 * with the file's name, size and extension as the activity result and close the activity.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

public class DiskLiskFragment extends BaseListFragment
{
	public DiskUtil diskUtil;

	@Override
	protected List<FileBean> initData(String path)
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
			// Lists up to 1000 children; any exception is only logged, leaving ent null and the
			// returned list empty.
			ent = diskUtil.api.metadata(path, 1000, null, true, null);
		} catch (DropboxException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Folders go into data at once and files are appended afterwards, so folders come first.
		// Mode 8 drops files, and a set mime keeps only files with no dot or whose extension
		// FileUtil maps to that mime.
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
								// The extension is the text after the last dot: "a.tar.gz" gives
								// "gz".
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

	@Override
	protected void dealOperateBrowseType(FileBean bean)
	{
		Intent intent = NormalFragmentActivity.makeIntent(mContext, OperateDiskFileFragment.class);
		intent.putExtra("file_bean", bean);
		// path is the folder being listed; the file's own path travels inside the bean.
		intent.putExtra("disk_path", path);
		getActivity().startActivityForResult(intent, 11);
	}

	@Override
	protected void dealOperateLookType()
	{
		// 暂无
	}

	@Override
	protected void dealOperateUpLoadType(FileBean bean)
	{
		// 该界面不做处理。
	}

	@Override
	protected void dealOperateSaveType()
	{
		// 暂无
	}

	@Override
	protected void dealOperateSendMsgType(final FileBean bean)
	{
		new CommonDialog(getActivity()).showCommonDialog("选择文件",
			"是否发送文件\n" + bean.getFile_name() + "？", new Method.Action1<String>()
			{
				@Override
				public void invoke(String p1)
				{
					// Once the user confirms, getDiskId runs off the UI thread.
					new Thread()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent();
							try
							{
								// The id is requested for DiskMainFragment.userId with the "user"
								// kind. If it throws, exception is true and disk_url is absent,
								// but the other extras are still returned.
								intent.putExtra("disk_url",
									diskUtil.getDiskId(bean.getFile_path(), DiskMainFragment.userId,
										"user"));
								intent.putExtra("exception", false);
							} catch (Exception e)
							{
								intent.putExtra("exception", true);
								e.printStackTrace();
							}
							intent.putExtra("is_local", false);
							intent.putExtra("name", bean.getFile_name());
							intent.putExtra("size", bean.getFile_size());
							intent.putExtra("extension", FileUtil.getFileExtentions(bean.getFile_name()));
							Activity activity = getActivity();
							// If the fragment was detached meanwhile, no result is set and nothing
							// closes.
							if (activity != null)
							{
								activity.setResult(Activity.RESULT_OK, intent);
								activity.finish();
							}
						}
					}.start();
				}
			});
	}

	/**
	 * 选择将云端文件到朋友或者群组，必须将diskId发送过去。
	 */
	@Override
	protected void dealOperateChoiceType(final FileBean bean)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent();
				try
				{
					// Uses the public group id from CommonStatic with the "group" kind.
					String diskId = diskUtil.getDiskId(bean.getFile_path(), CommonStatic.getDiskPublicGroupId(),
						"group");
					// An empty id only shows a toast and returns, so the activity stays open with
					// no result set.
					if (TextUtils.isEmpty(diskId))
					{
						CMBaseApplication.Instance.postToast("获取diskId失败！",
							Toast.LENGTH_LONG);
						return;
					}
					intent.putExtra("disk_url", diskId);
					intent.putExtra("exception", false);
				} catch (Exception e)
				{
					// Unlike an empty id, an exception still finishes the activity, with exception
					// true and no disk_url.
					intent.putExtra("exception", true);
					e.printStackTrace();
				}
				intent.putExtra("is_local", false);
				intent.putExtra("name", bean.getFile_name());
				intent.putExtra("size", bean.getFile_size());
				intent.putExtra("extension", FileUtil.getFileExtentions(bean.getFile_name()));
				Activity activity = getActivity();
				if (activity != null)
				{
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		}.start();
	}
}
