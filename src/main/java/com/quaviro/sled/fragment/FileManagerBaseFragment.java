/*
 * Abstract base for file-management screens. onCreateView2 reads operate_type from the intent;
 * type 1 stores the target id and type 2 stores the save path in static fields shared by every
 * instance. initViews binds the header views and then calls the subclass's setViews, and
 * initListeners calls setListeners. Copying goes through copyFile, which shows a progress dialog
 * and then calls dealCopyOperate; showCopyDialog asks before overwriting and then calls
 * dealCoverOperate.
 */
package com.quaviro.sled.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.disk.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;

/**
 * 文件管理基类Fragment
 * 
 */
public abstract class FileManagerBaseFragment extends CMBaseFragment {
	/**
	 * 操作类型
	 */
	public int operateType;
	public TextView titleTv;// 标题栏
	public ImageView backImg;// 返回按钮
	public ImageView moreImg;
	public Button okBtn;// 确定按钮
	public LinearLayout resultLlyt;
	public ProgressDialog mProgressDialog;

	/**
	 * Static fields keep the value from the last intent that set them; other operate types leave
	 * them unchanged.
	 */
	public static String currTalkWithId;// 当前聊天对象id
	public static String savePath;// 当前需要保存的路径

	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Intent intent=getIntent();
		// Defaults to 0 when the extra is absent.
		operateType = intent.getIntExtra("operate_type", 0);
		if(operateType == 0){
		}else if(operateType == 1){
			currTalkWithId = intent.getStringExtra("targetId");
		}else if(operateType == 2){
			savePath = intent.getStringExtra("save_path");
		}else if(operateType == 3){
		}
		return inflater.inflate(R.layout.activity_main_layout, null);
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleTv = (TextView) findViewById(R.id.head_bar_title_view);
		backImg = (ImageView) findViewById(R.id.back_img);
		moreImg = (ImageView) findViewById(R.id.more_img);
		okBtn = (Button) findViewById(R.id.ok_btn);
		resultLlyt = (LinearLayout) findViewById(R.id.result_llyt);
		// Called after every view is looked up, so subclasses may use these fields in setViews.
		setViews();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		setListeners();
	}

	protected void bindProgressDialog(String message) {
		// Only the first call creates the dialog; later calls reuse it, resetting its title and
		// message.
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage(message);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	public void showCopyDialog(final String path){
		CommonDialog dialog = new CommonDialog(getActivity());
		dialog.showCommonDialog("提示信息", "该文件已经存在，是否覆盖？",
				new Method.Action1<String>() {

					@Override
					public void invoke(String arg0) {
						// The callback's argument is ignored; the path comes from showCopyDialog's
						// parameter.
						dealCoverOperate(path);
					}
				});
	}

	/**
	 * 显示保存进度并进行复制操作
	 * @param path	被保存文件的路径
	 */
	public void copyFile(final String path){
		bindProgressDialog("正在保存文件...");
		dealCopyOperate(path);
	}

	// 初始化界面
	protected abstract void setViews();

	// 初始化监听事件
	protected abstract void setListeners();

	protected abstract void setLayoutView();

	protected abstract void initMainFragment(String id,String caption,int fragmentType,String path, int type);

	// 复制文件
	protected abstract void dealCopyOperate(String path);

	// 覆盖已存在的同名文件
	protected abstract void dealCoverOperate(String path);
}
