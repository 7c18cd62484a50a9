/*
 * Hosts a disk browser screen that embeds a DiskMainFragmentOld list and, depending on operateType
 * and saveType, lets the user upload a local file, create a folder, or save a file into the folder
 * currently shown. onViewCreated first pops any pending selection listener, then setLayoutView
 * mounts the inner list only when diskUtil.api is non-null. Uploads and saves run on background
 * threads and report back through message codes to mHandler, which dismisses the progress dialog,
 * shows a toast and then refreshes the list or finishes the activity. Results from launched
 * activities arrive in onActivityResult and are forwarded into the same handler; the target folder
 * is read from diskMainFragment.path.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.quaviro.sled.activity.CreateDiskFolderActivity;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.module.IDiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.ActionSheetLayout;
import com.quaviro.sled.view.CommonDialog;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Stack;

public class DiskMainFragment extends FileManagerBaseFragment implements View.OnClickListener {
	//文件管理默认从本地上传文件返回
	private static final int UPLOAD_LOCAL_FILE_REQUEST = 9;
	protected View fileNewView;
	protected View folderNewView;
	protected ActionSheetLayout actionSheetLayout;

	/**
	 * Codes 0, 1, 105 and 106 are handler message codes only, while 10 and 11 serve both as
	 * request codes and as handler message codes, so none of these values may coincide.
	 */
	private static final int UPLOAD_LOCAL_FILE_FAILE = 0;
	private static final int UPLOAD_LOCAL_FILE_SUCCESS = 1;
	private static final int CREATE_DISK_FOLDER_REQUEST = 10;
	public static final int OPERATE_DISK_FILE_REQUEST = 11;
	private static final int SAVE_FILE_FAIL = 105;
	private static final int SAVE_FILE_SUCCESS = 106;

	/**
	 * Static and shared across instances: a caller pushes a listener before this fragment's view
	 * is created, and each new instance takes one off the top in onViewCreated.
	 */
	public static Stack<IDiskApi.OnSelectedListener> onSelectedListenerStack = new Stack<>();
	protected IDiskApi.OnSelectedListener onSelectedListener;

	/**
	 * The inner list's path field is the current disk folder; upload, new folder and save all
	 * target it.
	 */
	private DiskMainFragmentOld diskMainFragment = new DiskMainFragmentOld();
	private PopupWindow browsePopupWindow;
	/**
	 * Static; written in setLayoutView from the login info and read by the worker threads when
	 * they call putFile and putFileAndShare.
	 */
	public static String userId;
	private DiskUtil diskUtil;
	/**
	 * Takes the values 0 to 3 from the browse-type popup and is passed into initMainFragment.
	 */
	private int curBrowseType;
	private LinearLayout browseTypeLlyt;
	private LinearLayout operateLlyt;
	private View arrowView;

	/**
	 * targetType is read only when operateType is 1, and saveType only when it is 2; a missing
	 * save_type extra leaves saveType at -1, which matches no branch in dealCopyFile, so that save
	 * reports SAVE_FILE_FAIL.
	 */
	private String targetType;
	private int saveType;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With an empty stack the listener stays null, and the OK button goes straight to the save
		// logic.
		if(onSelectedListenerStack.size() > 0)
			onSelectedListener = onSelectedListenerStack.pop();
		setLayoutView();
	}

	@Override
	protected void setLayoutView() {
		String diskName = getString(R.string._str_disk_name);
		titleTv.setText("我的" + diskName);
		userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		diskUtil = DiskUtil.getInstance(getActivity());
		// 个人文档
		curBrowseType = 0;
		// Without a disk API handle, only the result layout is shown and no inner list fragment is
		// attached.
		if(diskUtil.api != null){
			resultLlyt.setVisibility(View.GONE);
			initMainFragment(diskName, "/", curBrowseType, "disk", operateType);
		} else {
			resultLlyt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setViews() {

		browseTypeLlyt = (LinearLayout) findViewById(R.id.browse_type_llyt);
		operateLlyt = (LinearLayout) findViewById(R.id.operate_llyt);
		arrowView = findViewById(R.id.arrow_view);
		actionSheetLayout = (ActionSheetLayout) findViewById(R.id.action_sheet_layout);
		fileNewView = findViewById(R.id.file_new_view);
		folderNewView = findViewById(R.id.folder_new_view);

		// Mode 1 hides the more button, mode 2 shows the OK button and removes the more button,
		// and modes 0 and 3 keep the layout's defaults.
		if(operateType != 0) {
			if(operateType == 1) {
				targetType = getIntent().getStringExtra("targetType");
				moreImg.setVisibility(View.INVISIBLE);
			} else if(operateType == 2) {
				saveType = getIntent().getIntExtra("save_type", -1);
				okBtn.setVisibility(View.VISIBLE);
				moreImg.setVisibility(View.GONE);
			} else if(operateType == 3) {
				//nothing
			}
		}
	}

	@Override
	protected void setListeners() {
		backImg.setOnClickListener(this);
		moreImg.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		browseTypeLlyt.setOnClickListener(this);

		fileNewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionSheetLayout.hide();
				// The picker's result comes back under UPLOAD_LOCAL_FILE_REQUEST and is handled in
				// onActivityResult.
				ModuleApiManager.getDiskApi().goLocalUpLoad(getActivity(), getActivity(), 5,
						UPLOAD_LOCAL_FILE_REQUEST);
			}
		});
		folderNewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionSheetLayout.hide();
				Intent intent =  new Intent(getActivity(), CreateDiskFolderActivity.class);
				// The current folder is passed so that the new folder is created there; the
				// disk_path returned by the child activity is the path that gets refreshed.
				intent.putExtra("disk_path", diskMainFragment.path);
				startActivityForResult(intent, CREATE_DISK_FOLDER_REQUEST);
			}
		});
	}

	@Override
	protected void initMainFragment(String root_tag, String path, int cur_browse_type, String browseLoactionType, int operate_type) {
		// The inner fragment is configured before the transaction adds it, so it already has its
		// root tag, path and modes when it attaches; commitAllowingStateLoss still commits after
		// the host has saved its state.
		diskMainFragment.setting(getActivity(), root_tag, titleTv, path, cur_browse_type, browseLoactionType, operate_type);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, diskMainFragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
	}

	private PopupWindow getTypePopupWindow(int layoutId, final boolean isArrow){
		// The local starts as null on every call, so each call inflates and builds a fresh window.
		PopupWindow browseTypePopupWindow = null;
		if(browseTypePopupWindow == null){
			View popupView = inflater.inflate(layoutId, null);
			// Overriding show and dismiss turns the arrow from 0 to 180 degrees and back over 200
			// ms; setFillAfter keeps the arrow at the final angle.
			browseTypePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
				@Override
				public void showAtLocation(View parent, int gravity, int x, int y) {
					super.showAtLocation(parent, gravity, x, y);
					if(isArrow){
						Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(200);
						animation.setFillAfter(true);
						arrowView.startAnimation(animation);
					}
				}
				@Override
				public void dismiss() {
					super.dismiss();
					if(isArrow){
						Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(200);
						animation.setFillAfter(true);
						arrowView.startAnimation(animation);
					}
				}
			};

			// Only the browse-type layout gets item handlers; each one dismisses the window
			// through the browsePopupWindow field, which onClick assigns before showing it, and
			// then sets curBrowseType to a value from 0 to 3.
			if(layoutId == R.layout.ui_browse_disk_type_popup_window){
				popupView.findViewById(R.id.document_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						browsePopupWindow.dismiss();
						curBrowseType = 0;
						titleTv.setText("个人文档");
					}
				});
				popupView.findViewById(R.id.department_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						browsePopupWindow.dismiss();
						curBrowseType = 1;
						titleTv.setText("部门文档");
					}
				});
				popupView.findViewById(R.id.group_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						browsePopupWindow.dismiss();
						curBrowseType = 2;
						titleTv.setText("群组文档");
					}
				});
				popupView.findViewById(R.id.share_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						browsePopupWindow.dismiss();
						curBrowseType = 3;
						titleTv.setText("分享管理");
					}
				});
			}
		}
		// A background drawable combined with focusable and outside-touchable lets a touch outside
		// the window dismiss it.
		browseTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		browseTypePopupWindow.setFocusable(true);
		browseTypePopupWindow.setOutsideTouchable(true);
		browseTypePopupWindow.setAnimationStyle(R.style.PopDown_Center);

		return browseTypePopupWindow;
	}

	@Override
	protected void dealCoverOperate(final String path) {
		dealCopyFile(path);
	}

	@Override
	protected void dealCopyOperate(final String path) {
		dealCopyFile(path);
	}

	/**
	 * Runs the save off the UI thread. saveType 0 uploads and shares the file at savePath under
	 * the save_name extra, 1 copies it into the current folder, and 2 saves it to disk. A caught
	 * exception leaves content null, and null or empty content posts SAVE_FILE_FAIL.
	 */
	private void dealCopyFile(final String path){
		new Thread(){
			@Override
			public void run() {
				String content = null;
				try {
					if (saveType == 0) {
						String saveName = getIntent().getStringExtra("save_name");
						File localFile = new File(FileManagerBaseFragment.savePath);
						content = diskUtil
								.putFileAndShare(localFile, diskMainFragment.path, saveName,
										"user", userId, null);
					} else if (saveType == 1) {
						content = diskUtil.copyFileDesignationDirectory(diskMainFragment.path,
								FileManagerBaseFragment.savePath);
					} else if (saveType == 2) {
						content = diskUtil.saveFileToDisk(FileManagerBaseFragment.savePath,
								diskMainFragment.path);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (DropboxException e) {
					e.printStackTrace();
				}

				if (content == null || content.equals("")) {
					mHandler.sendEmptyMessage(SAVE_FILE_FAIL);
				} else {
					mHandler.sendEmptyMessage(SAVE_FILE_SUCCESS);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.back_img){
			// goBack returns true only at the root, so back finishes the activity there and
			// otherwise moves up one folder.
			if(diskMainFragment.goBack()){
				getActivity().finish();
			}
		} else if (viewId == R.id.more_img) {
			if(actionSheetLayout.isShow()) {
				actionSheetLayout.hide();
			} else {
				actionSheetLayout.show();
			}
		} else if(viewId == R.id.ok_btn){
			if(NetworkUtil.checkNetwork(getActivity())){
				// A non-null listener gets the first chance; when it returns true, the save is
				// skipped.
				if(onSelectedListener == null || !onSelectedListener.onSelected(getActivity(), diskMainFragment.path)){
					// Only saveType 0 checks for a name clash in the current folder and asks
					// through showCopyDialog; every other type copies directly.
					if(saveType == 0) {
						File localFile = new File(savePath);
						if (diskUtil.isExistDisk(diskMainFragment.path, localFile.getName(), 1))
							showCopyDialog(savePath);
						else {
							copyFile(savePath);
						}
					}else {
						copyFile(savePath);
					}
				}
			} else {
				Toast.makeText(getActivity(), "当前网络不可用，请检查网络设置！", Toast.LENGTH_SHORT).show();
			}
		} else if(viewId == R.id.browse_type_llyt) {
			browsePopupWindow = getTypePopupWindow(R.layout.ui_browse_disk_type_popup_window, true);
			if(browsePopupWindow.isShowing()){
				browsePopupWindow.dismiss();
			}else{
				int[] pos = new int[2];
				browseTypeLlyt.getLocationOnScreen(pos);
				// The y offset places the popup's top at the bar's bottom minus its top padding,
				// for example 100 + 48 - 8 = 140 pixels.
				browsePopupWindow.showAtLocation(browseTypeLlyt, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, pos[1] + browseTypeLlyt.getHeight() - browseTypeLlyt.getPaddingTop());
			}
		}
	}

	/**
	 * Created on the thread that builds the fragment, so handleMessage runs there while the worker
	 * threads only post codes to it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Drops the message once the fragment is detached, because the toasts and getString
			// need an activity.
			if (getActivity() == null) {
				return;
			}

			switch (msg.what) {
				case UPLOAD_LOCAL_FILE_FAILE:
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "上传文件失败！", Toast.LENGTH_SHORT).show();
					break;

				case UPLOAD_LOCAL_FILE_SUCCESS:

					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "上传文件成功！！", Toast.LENGTH_SHORT).show();
					diskMainFragment.refreshUI(diskMainFragment.path);
					break;

				// msg.obj carries the disk path that the child activity returned.
				case CREATE_DISK_FOLDER_REQUEST:
					String disk_Path = (String) msg.obj;
					diskMainFragment.refreshUI(disk_Path);
					break;

				case OPERATE_DISK_FILE_REQUEST:
					String diskPath = (String) msg.obj;
					diskMainFragment.refreshUI(diskPath);
					break;

				case SAVE_FILE_FAIL:
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "保存文件到"+getString(R.string._str_disk_name)+"失败！", Toast.LENGTH_SHORT).show();
					break;

				case SAVE_FILE_SUCCESS:
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), "保存文件到" + getString(R.string._str_disk_name) + "成功！", Toast.LENGTH_SHORT).show();
					getActivity().finish();
					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled child activity changes nothing.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == CREATE_DISK_FOLDER_REQUEST) {
				String diskPath = data.getStringExtra("disk_path");
				Message msg = new Message();
				msg.what = CREATE_DISK_FOLDER_REQUEST;
				msg.obj = diskPath;
				mHandler.sendMessage(msg);
			} else if (requestCode == OPERATE_DISK_FILE_REQUEST) {

				String diskPath = data.getStringExtra("disk_path");
				Message msg = new Message();
				msg.what = OPERATE_DISK_FILE_REQUEST;
				msg.obj = diskPath;
				mHandler.sendMessage(msg);

			} else if (requestCode == UPLOAD_LOCAL_FILE_REQUEST) {

				String localPath = data.getStringExtra("local_path");
				// The upload targets whichever folder is shown when the picker returns.
				upLoadLocalFile(diskMainFragment.path, localPath);
			}

		}

	}

	/**
	 * Creates diskUtil if setLayoutView has not yet set it. On a name clash the upload starts only
	 * after the user confirms the dialog.
	 */
	private void upLoadLocalFile(final String disk_path, final String localPath) {

		if (diskUtil == null) {
			diskUtil = DiskUtil.getInstance(getActivity());
		}

		final File localFile = new File(localPath);

		if (diskUtil.isExistDisk(disk_path, localFile.getName(), 1)) {

			new CommonDialog(activity).showCommonDialog("提示", "已经存在该文件，是否覆盖？", new Method.Action1<String>() {

				@Override
				public void invoke(String t) {
					upLoadFile(disk_path, localFile);
				}
			});

		} else {

			upLoadFile(disk_path, localFile);
		}
	}

	private void upLoadFile(final String disk_path, final File localFile) {

		// The progress dialog is shown before the thread starts, and the handler dismisses it on
		// both the success and the failure code.
		bindProgressDialog("正在上传文件...");

		new Thread() {
			@Override
			public void run() {

				String content = null;
				try {
					content = diskUtil.putFile(localFile, disk_path, "user", userId, null);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (DropboxException e) {
					e.printStackTrace();
				}

				if (content == null || content.equals("")) {
					mHandler.sendEmptyMessage(UPLOAD_LOCAL_FILE_FAILE);
				} else {
					mHandler.sendEmptyMessage(UPLOAD_LOCAL_FILE_SUCCESS);
				}

			}

		}.start();

	}

	@Override
	public boolean onBackPressedIntercept() {
		// The method returns true in both branches, so the host never handles back itself. An open
		// action sheet is closed first; otherwise onBack moves up one folder, and at the root it
		// returns false, which finishes the activity.
		boolean isIntercept = true;
		if(actionSheetLayout.isShow()) {
			actionSheetLayout.hide();
		} else {
			boolean result = diskMainFragment.onBack();
			if(!result)
				getActivity().finish();
			isIntercept = true;
		}

		return isIntercept;
	}

}
