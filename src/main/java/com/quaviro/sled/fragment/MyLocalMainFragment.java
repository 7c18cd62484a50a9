/*
 * Browses local external storage and, in upload mode, saves a chosen file into the folder being
 * browsed. The list itself lives in a LocalFileMainFragmentOld, which initMainFragment configures
 * and places in list_layout. This fragment reads that child's path as the target for saves and new
 * folders, and it asks the child to step back on back presses. A save first checks the target
 * folder for a file with the same name: a match goes to showCopyDialog, and otherwise copyFile
 * runs. The copy runs on a worker thread and reports through mHandler, which dismisses the
 * progress dialog, shows a toast and closes the activity on success.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.quaviro.sled.activity.CreateDiskFolderActivity;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.io.FileUtil;

import java.io.File;

public class MyLocalMainFragment extends FileManagerBaseFragment implements
		View.OnClickListener {

	private int curBrowseType; // 当前浏览类型，列表或图标或相册
	private boolean sdCardExist; // 是否设置SDCARD存在
	private View operateLlyt;
	private View saveView;
	private View newFolderView;
	private static final int SAVE_FILE_FAIL = 105;
	private static final int SAVE_FILE_SUCCESS = 106;
	private LocalFileMainFragmentOld localFileMainFragment = new LocalFileMainFragmentOld();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setLayoutView();
	}

	@Override
	protected void setLayoutView() {

		curBrowseType = 0;

		// 判断存储卡是否存在
		sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		// 加载主布局
		if (sdCardExist) {
			// The list root is the external storage directory, with browse type 0 and location
			// type "local". When storage is not mounted, the result layout is shown instead and no
			// child fragment is added.
			initMainFragment(
					"根目录",
					Environment.getExternalStorageDirectory().getPath(),
					curBrowseType, "local",
					operateType);
		} else {
			resultLlyt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setViews() {
		titleTv.setText("文件管理");
		resultLlyt.setVisibility(View.GONE);
		operateLlyt = findViewById(R.id.bottom_oprate_llyt);
		saveView = findViewById(R.id.save_llyt);
		newFolderView = findViewById(R.id.new_folder_llyt);
		// operateType 2 is the only mode that hides okBtn and shows the bottom bar holding the
		// save and new folder views. Every other listed mode only makes moreImg invisible.
		if (operateType == 0) {// 普通模式
			moreImg.setVisibility(View.INVISIBLE);
		} else if (operateType == 1) {
			moreImg.setVisibility(View.INVISIBLE);
		} else if (operateType == 2) {// 文件系统上传文件
			okBtn.setVisibility(View.INVISIBLE);
			moreImg.setVisibility(View.GONE);
			operateLlyt.setVisibility(View.VISIBLE);
		} else if (operateType == 3) {
			moreImg.setVisibility(View.INVISIBLE);
		} else if (operateType == 4) {
			moreImg.setVisibility(View.INVISIBLE);
		} else if (operateType == 5) {
			moreImg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void setListeners() {
		backImg.setOnClickListener(this);
		moreImg.setOnClickListener(this);
		saveView.setOnClickListener(this);
		newFolderView.setOnClickListener(this);
	}

	@Override
	protected void initMainFragment(String rootTag, String path,
			int browseType, String browseLocationType, int operateType) {
		localFileMainFragment.setting(getActivity(), rootTag, titleTv, path,
				browseType, browseLocationType, operateType);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, localFileMainFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commitAllowingStateLoss does not throw if the activity state is already saved, but the
		// change may then be lost on restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == backImg.getId()) {
			// Back first asks the child list to go up, and only a false result closes the
			// activity. onBackPressedIntercept applies the same rule to the system back key.
			if (!localFileMainFragment.goBack()) {
				getActivity().finish();
			}
		} else if (i == R.id.save_llyt) {
			dealOnClickSave();
		} else if (i == R.id.new_folder_llyt) {
			Intent intent = new Intent(getActivity(),
					CreateDiskFolderActivity.class);
			intent.putExtra("isLocalFile", true);
			intent.putExtra("disk_path", localFileMainFragment.path);
			startActivityForResult(intent,
					getBaseActivity().new ActivityResultAction() {

						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							// Reloads the current folder whatever the result code, so a cancelled
							// create also refreshes the list.
							localFileMainFragment
									.refreshUI(localFileMainFragment.path);
						}
					});
		}
	}

	/**
	 * 保存文件
	 */
	private void dealOnClickSave() {
		File localFile = new File(savePath);
		File currentFile = new File(localFileMainFragment.path);
		// Example: if savePath is /x/a.txt and the current folder already holds a.txt, the names
		// match and the user is asked through showCopyDialog.
		if (isExistLocal(currentFile, localFile.getName())) {
			showCopyDialog(savePath);
		} else {
			copyFile(savePath);
		}
	}

	private boolean isExistLocal(File curFile, String filename) {
		if (curFile.isDirectory()) {
			File[] files = curFile.listFiles();
			// A null listing or an empty folder means there is no clash, and a curFile that is not
			// a directory also returns false.
			if (files == null || files.length == 0) {
				return false;
			}
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.getName().equals(filename)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void dealCoverOperate(String path) {
		File copyFile = new File(path);
		// Deletes the file of the same name in the current folder before copying over it.
		File delete = new File(localFileMainFragment.path + "/"
				+ copyFile.getName());
		FileUtil.deleteFile(getActivity(), delete);
		copyFile(path);
	}

	@Override
	protected void dealCopyOperate(final String path) {
		new Thread() {
			@Override
			public void run() {
				int result = FileUtil.copy(getActivity(), path,
						localFileMainFragment.path);
				// A FileUtil.copy result of 0 counts as success, and any other value is reported
				// as a failure.
				if (result == 0) {
					mHandler.sendEmptyMessage(SAVE_FILE_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(SAVE_FILE_FAIL);
				}
			}
		}.start();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The copy thread can finish after the fragment is detached, when getActivity() is
			// null, and the message is then dropped.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case SAVE_FILE_FAIL:
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), "文件保存失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			case SAVE_FILE_SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), "文件保存成功！", Toast.LENGTH_SHORT)
						.show();
				getActivity().finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean onBackPressedIntercept() {
		return localFileMainFragment.goBack();
	}
}
