/*
 * Main disk screen: it embeds a DiskFragment listing, adds a header with back, more, share and
 * browse-type controls, and uploads local files into the folder currently shown. On view creation
 * it reads the user and login ids and the DiskUtil instance. Only when that instance has an api
 * does it show the more button and start the listing at "/"; otherwise it shows resultLlyt
 * instead. Child activities for folder creation, file operations and local file picking report
 * through onActivityResult, which either reloads the listing or starts an upload. Uploads run on a
 * worker thread under a progress dialog and report through mHandler, which closes the dialog and,
 * on success, reloads the listing.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaviro.sled.activity.CreateDiskFolderActivity;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ActionSheetLayout;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileNotFoundException;

public class MyDiskFragment extends CMBaseFragment implements View.OnClickListener {

	private ImageView backImg;  // 返回
	private ImageView moreImg;  // 更多
	private Button shareBtn;  // 分享
	private TextView titleTv;  // 标题

	private View arrowView;
	private PopupWindow browsePopupWindow;
	private LinearLayout browseTypeLlyt;
	private LinearLayout resultLlyt;
	private DiskUtil diskUtil;

	protected ActionSheetLayout actionSheetLayout;
	protected View folderNewView;
	protected View fileNewView;

	private DiskFragment diskFragment = new DiskFragment();

	private String rootPath;
	/**
	 * Browse category from the popup: 0 personal, 1 department, 2 group, 3 share management. It is
	 * passed to DiskFragment.setting on each reload.
	 */
	private int curBrowseType;
	/**
	 * Request codes for child activities. OPERATE_DISK_FILE_REQUEST (11) also serves as a mHandler
	 * message code, which does not clash with the upload message codes 0 and 1.
	 */
	public static final int UPLOAD_LOCAL_FILE_REQUEST = 9;
	public static final int CREATE_DISK_FOLDER_REQUEST = 10;
	public static final int OPERATE_DISK_FILE_REQUEST = 11;

	private static final int UPLOAD_LOCAL_FILE_FAILE = 0;
	private static final int UPLOAD_LOCAL_FILE_SUCCESS = 1;
	private ProgressDialog mProgressDialog;
	private String userId;
	private String loginId;

	/**
	 * Bound to the creating thread's looper, so the upload thread's messages run there. On success
	 * the current folder is reloaded; OPERATE_DISK_FILE_REQUEST carries the path to reload in
	 * msg.obj.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case UPLOAD_LOCAL_FILE_FAILE:
				mProgressDialog.dismiss();
				break;
			case UPLOAD_LOCAL_FILE_SUCCESS:
				mProgressDialog.dismiss();
				refreshUI(diskFragment.diskPath);
				break;
			case OPERATE_DISK_FILE_REQUEST:
				String diskPath = (String) msg.obj;
				refreshUI(diskPath);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_mydisk_layout, null);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// moreImg and resultLlyt must already be bound by initViews, since both are used below.
		userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		loginId = ModuleApiManager.getAuthApi().getLoginInfo().getLoginId();
		diskUtil = DiskUtil.getInstance(getActivity());
		// The api field decides the screen: with it the menu shows and the listing starts at
		// browse type 0; without it only resultLlyt is shown.
		if (diskUtil.api != null) {
			moreImg.setVisibility(View.VISIBLE);
			resultLlyt.setVisibility(View.GONE);
			curBrowseType = 0;
			initDiskFragment();
		} else {
			resultLlyt.setVisibility(View.VISIBLE);
			moreImg.setVisibility(View.GONE);
		}

	}

	private void initDiskFragment() {
		// The listing starts at the root with the current browse type, and commitAllowingStateLoss
		// lets the swap proceed even after the host has saved its state.
		rootPath = "/";
		diskFragment.setting(getActivity(), titleTv, rootPath, curBrowseType);
		diskFragment.loadData(rootPath);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, diskFragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleTv = (TextView) findViewById(R.id.head_bar_title_view);
		backImg = (ImageView) findViewById(R.id.back_img);
		moreImg = (ImageView) findViewById(R.id.more_img);
		shareBtn = (Button) findViewById(R.id.share_btn);
		actionSheetLayout = (ActionSheetLayout) findViewById(R.id.action_sheet_layout);
		fileNewView = findViewById(R.id.photo_new_view);
		folderNewView = findViewById(R.id.folder_new_view);
		browseTypeLlyt = (LinearLayout) findViewById(R.id.browse_type_llyt);
		resultLlyt = (LinearLayout) findViewById(R.id.result_llyt);
		arrowView = findViewById(R.id.arrow_view);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backImg.setOnClickListener(this);
		moreImg.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		titleTv.setOnClickListener(this);
		browseTypeLlyt.setOnClickListener(this);
		fileNewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Local upload is delegated to the disk module API, which is passed the host
				// activity twice.
				ModuleApiManager.getDiskApi().goLocalUpLoad(MyDiskFragment.this.getActivity(), MyDiskFragment.this.getActivity(), 5, 1);
			}
		});
		folderNewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New folders are created in the folder currently listed, and the result comes
				// back under CREATE_DISK_FOLDER_REQUEST.
				Intent intent = new Intent(MyDiskFragment.this.getActivity(), CreateDiskFolderActivity.class);
				intent.putExtra("disk_path", diskFragment.diskPath);
				startActivityForResult(intent, CREATE_DISK_FOLDER_REQUEST);
			}
		});

	}

	/**
	 * 进度对话框
	 */
	private void bindProgressDialog(String message) {
		// One dialog is created lazily and reused, so a later call only updates its title and
		// message; outside taps do not close it during the upload.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage(message);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * Reloads at diskPath with the current browse type, so a type picked in the popup takes effect
	 * at the next reload.
	 */
	private void refreshUI(String diskPath) {
		diskFragment.setting(getActivity(), titleTv, diskPath, curBrowseType);
		diskFragment.loadData(diskPath);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_img) {  // 返回
			diskFragment.backTo();
		} else if (id == R.id.more_img) {  // 显示操作菜单
			// The more button toggles the action sheet open or closed.
			if (actionSheetLayout.isShow()) {
				actionSheetLayout.hide();
			} else {
				actionSheetLayout.show();
			}
		} else if (id == R.id.share_btn) {  // 分享操作
			showSharedOperate();
		} else if (id == R.id.browse_type_llyt) {  // 选择浏览类型
			browsePopupWindow = getTypePopupWindow(R.layout.ui_browse_disk_type_popup_window, true);
			if (browsePopupWindow.isShowing()) {
				browsePopupWindow.dismiss();
			} else {
				// The popup is placed just under the bar at y = screen top + height − top padding;
				// for example top 100, height 48 and padding 8 give 140. x 0 with
				// CENTER_HORIZONTAL centres it.
				int[] location = new int[2];
				browseTypeLlyt.getLocationOnScreen(location);
				browsePopupWindow.showAtLocation(browseTypeLlyt, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						0, location[1] + browseTypeLlyt.getHeight() - browseTypeLlyt.getPaddingTop());
			}
		} else if (id == R.id.head_bar_title_view) {
			showFullPathDialog();
		}
	}

	/**
	 * 显示当前网盘文件夹路径全名称
	 */
	private void showFullPathDialog() {
		String content = "";
		// Root-like paths, by the same three-way test as the folder check, show only 个人文档
		// (personal documents). Any other path has each "/" replaced by " > ", so "/a/b" becomes
		// "个人文档 > a > b".
		if (!diskFragment.diskPath.equalsIgnoreCase("/") && !diskFragment.diskPath.equalsIgnoreCase("/" + loginId.split("@")[0]) && !diskFragment.diskPath.equalsIgnoreCase("/" + loginId)) {
			content = "个人文档" + diskFragment.diskPath.replace("/", " > ");
		} else {
			content = "个人文档";
		}
		new AlertDialog.Builder(getActivity()).setTitle("路径全名称").setMessage(content).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 获取分类浏览dropDown
	 * 
	 * @return PopupWindow
	 */
	private PopupWindow getTypePopupWindow(int layoutId, final boolean isArrow) {
		// A fresh PopupWindow is built from layoutId on every call, because this local always
		// starts out null.
		PopupWindow browseTypePopupWindow = null;
		if (browseTypePopupWindow == null) {
			final View popupView = inflater.inflate(layoutId, null);

			// The subclass rotates arrowView to 180 degrees when the window is shown and back to 0
			// when it is dismissed, over 200 ms; setFillAfter keeps the final angle.
			browseTypePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
				public void showAtLocation(View parent, int gravity, int x, int y) {
					super.showAtLocation(parent, gravity, x, y);
					if (isArrow) {
						Animation animation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(200);
						animation.setFillAfter(true);
						arrowView.startAnimation(animation);// 开始动画
					}
				}

				public void dismiss() {
					super.dismiss();
					if (isArrow) {
						Animation animation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(200);
						animation.setFillAfter(true);
						arrowView.startAnimation(animation);// 开始动画
					}
				}
			};

			// Options are wired only for the browse-type layout. Each one dismisses through the
			// browsePopupWindow field, which onClick assigns before showing, then sets
			// curBrowseType to 0–3 and the matching title.
			if (layoutId == R.layout.ui_browse_disk_type_popup_window) {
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
		// A background drawable together with focusable and outside-touchable lets a tap outside
		// close the window.
		browseTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		browseTypePopupWindow.setFocusable(true);
		browseTypePopupWindow.setOutsideTouchable(true);
		browseTypePopupWindow.setAnimationStyle(R.style.PopDown_Center);
		return browseTypePopupWindow;
	}

	private void showSharedOperate() {

		final ActionSheet actionSheet = new ActionSheet(getActivity());
		// The picked index follows the order of this array, 0 to 5, and the sheet is hidden on any
		// pick.
		actionSheet.show(new String[] { "其它用户", "部门", "群组", "电子邮件", "动态", "复制链接" }, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				// 选择分享方式
				if (index == 0) {

				} else if (index == 1) {

				} else if (index == 2) {

				} else if (index == 3) {

				} else if (index == 4) {

				} else if (index == 5) {

				}
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful child results are acted on.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CREATE_DISK_FOLDER_REQUEST:
			String diskPath = data.getStringExtra("disk_path");
			refreshUI(diskPath);
			break;
		case OPERATE_DISK_FILE_REQUEST:
			// This result reaches refreshUI through mHandler rather than directly, so the reload
			// runs in a later pass of the message loop.
			diskPath = data.getStringExtra("disk_path");
			Message msg = new Message();
			msg.what = OPERATE_DISK_FILE_REQUEST;
			msg.obj = diskPath;
			mHandler.sendMessage(msg);
			break;
		case UPLOAD_LOCAL_FILE_REQUEST:
			// An upload result hands over the chosen local path in "local_path".
			String localPath = data.getStringExtra("local_path");
			upLoadLocalFile(localPath);
			break;
		default:
			break;
		}
	}

	private void upLoadLocalFile(String localPath) {
		// diskUtil is fetched here as well, in case onViewCreated has not set it yet.
		if (diskUtil == null) {
			diskUtil = DiskUtil.getInstance(getActivity());
		}

		final File localFile = new File(localPath);
		// If a file of the same name already exists in the current folder, the user must confirm
		// the overwrite; "否" (no) just closes the dialog.
		if (diskUtil.isExistDisk(diskFragment.diskPath, localFile.getName(), 1)) {
			new AlertDialog.Builder(getActivity()).setTitle("提示！").setMessage("已经存在该文件，是否覆盖？").setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					upLoadFile(localFile);
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else {
			upLoadFile(localFile);
		}
	}

	private void upLoadFile(final File localFile) {
		// The progress dialog is shown on the calling thread before the worker starts.
		bindProgressDialog("正在上传文件...");
		new Thread() {
			public void run() {
				String revision = null;
				try {
					// The upload goes into whatever folder is listed when the thread runs.
					revision = diskUtil.putFile(localFile, diskFragment.diskPath, "user", userId, null);
				} catch (FileNotFoundException e) {
					// Errors are only printed; revision then stays null and the upload counts as
					// failed.
					e.printStackTrace();
				} catch (DropboxException e) {
					e.printStackTrace();
				}
				// A non-null, non-empty revision is the only signal of success.
				if (revision != null && !revision.equals("")) {
					mHandler.sendEmptyMessage(UPLOAD_LOCAL_FILE_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(UPLOAD_LOCAL_FILE_FAILE);
				}
			};
		}.start();
	}

	@Override
	public boolean onBackPressedIntercept() {
		// Back first closes an open action sheet; only when none is open does the listing step up.
		// It returns false in both cases.
		if (actionSheetLayout.isShow()) {
			actionSheetLayout.hide();
		} else {
			diskFragment.backTo();
		}
		return false;
	}
}
