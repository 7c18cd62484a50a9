/*
 * Shows one cloud-disk file passed in the intent as a FileBean and lets the user download,
 * preview, open, save, share or delete it. initViews derives a local path on the SD card from the
 * file's base name and deletes any local copy whose length differs from the expected size. It then
 * posts SET_VIEW_EXIST or SET_VIEW_START to mHandler. Every network call runs on a plain
 * background thread and reports back only through mHandler message codes or runOnUiThread, so
 * views are touched only in those callbacks. The streaming download writes to a ".tmp" sibling and
 * renames it to the final file only when the stream reaches its end.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskFileDownloadModel;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.photoview.PhotoView;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.DialogUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.CommonDialog;
import com.dropbox.client2.DropboxAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Serves as the click listener for the header buttons, the action rows and, once an image preview
 * fails, the content area.
 */
public class OperateDiskFileFragment extends CMBaseFragment implements View.OnClickListener{
	
	private Button downloadBtn,backBtn,otherBtn;
	private View shareView,deleteView,saveView;
	private TextView downloadView,nameTv,timeTv,titleTv,tipTv;
	private ImageView iconIv;
	private LinearLayout infoLlyt,picLlyt,contentLlyt;
	private PhotoView photoIv;
	private ProgressBar progressBar;
	private String localPath,curUserId,extension,diskPath;
	private File file;
	private DiskUtil diskUtil;
	/**
	 * Message codes for mHandler. They and the codes on the next lines share one switch, so each
	 * value must stay distinct.
	 */
	private final static int DELETE_SUCCESS=1,DELETE_FAIL=0,DOWNLOAD_SUCCESS=2,DOWNLOAD_FAIL=3,
							 SET_VIEW_EXIST=15,SET_VIEW_DOWNLOAD=16,SET_VIEW_START=19;
	/**
	 * Request codes for the contact selector, matched again in onActivityResult.
	 */
	private final static int SELECT_USER_REQUEST=10,SELECT_GROUP_REQUEST=11,SELECT_DEPARMENT_REQUEST=12;
	
	private final static int DOWNLOAD_SUCCESS_CODE=13,DOWNLOAD_FILA_CODE=14,SHARE_SUCCESS_CODE=17,SHARE_FAIL_CODE=18;
	private FileBean item;
	private ProgressDialog mProgressDialog;
	private String fileName;
	private long size;
	/**
	 * Default label, replaced from a string resource in onCreateView2 before any message text uses
	 * it.
	 */
	String diskName = "云盘";
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initViews dereferences item without a null check, so the "file_bean" extra must be
		// present.
		item=(FileBean) getIntent().getSerializableExtra("file_bean");
		diskName = getString(R.string._str_disk_name);
		diskPath = getIntent().getStringExtra("disk_path");
		return inflater.inflate(R.layout.activity_operate_disk_file_layout, null);
	}
	
	protected void initViews() {
		super.initViews();
		if (diskUtil == null) {
			diskUtil = DiskUtil.getInstance(getActivity());
		}
		curUserId=ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		fileName=item.getFile_name();
		size=item.getFile_size();
		extension=FileUtil.getFileExtentions(item.getFile_name());
		backBtn=(Button) findViewById(R.id.back_btn);
		otherBtn=(Button) findViewById(R.id.other_btn);
		downloadBtn=(Button) findViewById(R.id.download_btn);
		saveView=findViewById(R.id.save_llyt);
		shareView=findViewById(R.id.share_llyt);
		deleteView=findViewById(R.id.delete_llyt);
		titleTv=(TextView) findViewById(R.id.head_bar_title_view);
		nameTv=(TextView) findViewById(R.id.name_tv);
		timeTv=(TextView) findViewById(R.id.time_tv);
		tipTv=(TextView) findViewById(R.id.tips_view);
		downloadView=(TextView) findViewById(R.id.download_view);
		iconIv=(ImageView) findViewById(R.id.icon_iv);
		infoLlyt=(LinearLayout) findViewById(R.id.info_llyt);
		picLlyt=(LinearLayout) findViewById(R.id.pic_llyt);
		photoIv=(PhotoView) findViewById(R.id.photo_iv);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		progressBar.setMax(100);
		contentLlyt=(LinearLayout) findViewById(R.id.content);
		titleTv.setText(""+item.getFile_name());
		// Only the base name is kept, so a remote path "docs/a/report.pdf" becomes "report.pdf"
		// directly under the SD card directory.
		localPath=DirectoryUtil.getSDCardDirectory()+"/"+localFileName(item.getFile_name());
		file = new File(localPath);
		// Partial data goes to this sibling so localPath holds only a completed download.
		tmpFile = new File(localPath+".tmp");
		//如果文件大小有问题就删除
		if(file.exists() && file.length() != item.getFile_size()) {
			file.delete();
		}
		// The view switch is posted rather than called, so it runs on a later pass of the
		// handler's looper, after initViews returns.
		if(file.exists()){
			mHandler.sendEmptyMessage(SET_VIEW_EXIST);
		}else{
			mHandler.sendEmptyMessage(SET_VIEW_START);
		}
	}

	/**
	 * Strips directory parts with File.getName(). "." becomes "_" and ".." becomes "__", so the
	 * result never names the directory itself or its parent. A null name becomes "null" through
	 * String.valueOf.
	 */
	private static String localFileName(String name) {
		String baseName = new File(String.valueOf(name)).getName();
		if (".".equals(baseName) || "..".equals(baseName)) {
			baseName = baseName.replace('.', '_');
		}
		return baseName;
	}

	/**
	 * The download prompt is hidden here, so SET_VIEW_START has to make it visible again after
	 * calling this.
	 */
	private void showInfoView(){
		picLlyt.setVisibility(View.GONE);
		downloadView.setVisibility(View.GONE);
		infoLlyt.setVisibility(View.VISIBLE);
		setViewData();
	}
	
	/**
	 * timeTv receives the size formatted by FileUtil.getFileSize, not a date. A file_type of 0
	 * selects the folder icon, and any other type picks an icon from the file name.
	 */
	private void setViewData(){
		if(item!=null){
			if (item.getFile_name()!=null){
				nameTv.setText(""+item.getFile_name());
			}
			String date="",time="";
			if (item.getFile_date()!=null){
				date=item.getFile_date();
			}
			if (item.getFile_time()!=null){
				time=item.getFile_time();
			}
			String dateTime=date+time;
			String formatTime = FileUtil.getFileSize(item.getFile_size());
			timeTv.setText(formatTime);
			int res=0;
			if(item.getFile_type()==0){
				res=R.drawable.file_icon_folder;
			}else{
				res=FileUtil.getFileLargeIconByName(item.getFile_name());
			}
			iconIv.setBackgroundResource(res);
		}
	}
	
	private void showPicView(){
		this.tipTv.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		picLlyt.setVisibility(View.VISIBLE);
		infoLlyt.setVisibility(View.GONE);
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(localPath), photoIv, new EmptyImageLoadingListener(){
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage!=null){
					picLlyt.setVisibility(View.VISIBLE);
					infoLlyt.setVisibility(View.GONE);
				} else {
					this.fail();
				}
				super.onLoadingComplete(imageUri, view, loadedImage);
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				this.fail();
				super.onLoadingFailed(imageUri, view, failReason);
			}

			public void fail(){
				// Registering here is what makes the R.id.content branch of onClick reachable, so
				// an undecodable file can still be opened with an external app.
				contentLlyt.setOnClickListener(OperateDiskFileFragment.this);
				infoLlyt.setVisibility(View.VISIBLE);
				picLlyt.setVisibility(View.GONE);
				setViewData();
			}
		});
	}
	
	protected void initListeners() {
		super.initListeners();
		backBtn.setOnClickListener(this);
		otherBtn.setOnClickListener(this);
		saveView.setOnClickListener(this);
		shareView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		// The download prompt bypasses onClick and posts SET_VIEW_DOWNLOAD, letting the handler
		// show the progress bar before download() starts.
		downloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(SET_VIEW_DOWNLOAD);
			}
		});
	}
	
	/**
	 * Runs downloadCore off the UI thread because the stream reads block.
	 */
	protected void download(){
		new Thread(){
			public void run() {
				downloadCore();
			};
		}.start();
	}

	protected DiskFileDownloadModel model;
	protected File tmpFile;
	private boolean isCancel;
	/**
	 * Looks up a saved DiskFileDownloadModel keyed by the disk URL. With no record, it creates one
	 * and recreates an empty temp file. Either way, the FileOutputStream below truncates tmpFile.
	 */
	protected void downloadCore(){
		try{
			String url = ModuleApiManager.getDiskApi().getDiskUrlByDiskPath(getDiskId(), "user");
			model = DiskFileDownloadModel.get(url);
			if(model == null) {
				model = new DiskFileDownloadModel();
				model.setUrl(url);
				model.setFileName(fileName);
				model.setPosition(0);
				if(tmpFile.exists())
					tmpFile.delete();
				tmpFile.createNewFile();
			}
			// The stream is read from byte 0 into a truncated temp file, so the count restarts too.
			model.setPosition(0);
			LogPrint.debug(HttpRequestClient.TAG, url);
			// The progress denominator falls back to the size from FileBean. For example, 250000
			// of 1000000 bytes gives (int)(25.0) = 25 on a 0–100 bar.
			if(model.getSize() == 0){
				model.setSize(item.getFile_size());
			}
			DropboxAPI.DropboxInputStream is = diskUtil.getApi().getFileStream(item.getFile_path(),null);
			FileOutputStream fos = new FileOutputStream(tmpFile);
			try {
				int len = -1;
				// Uses a 100 KB buffer. Each chunk saves the model and posts a progress update.
				byte[] b = new byte[1024 * 100];
				while (true) {
					len = is.read(b);
					if (len != -1) {
						fos.write(b, 0, len);
						model.setPosition(model.getPosition() + len);
						model.save();
						LogPrint.debug(HttpRequestClient.TAG, "p:"
								+ model.getPosition());
						setProgressBar((int) (model.getPosition() * 100.0 / model
								.getSize()));
					} else {
						// downloadComplete is reached only at end of stream. A cancel breaks out
						// earlier, leaving the temp file unrenamed and localPath absent.
						downloadComplete();
						break;
					}
					// isCancel is set by finish(). It is checked after each chunk is written, so a
					// cancel takes effect within one more read.
					if(isCancel)
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The rethrow sends control to the outer catch after the finally block closes both
				// streams. The outer catch shows the failure toast and posts DOWNLOAD_FILA_CODE.
				throw e;
			}finally {
				is.close();
				fos.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getActivity(), "下载失败...",
							Toast.LENGTH_LONG).show();
					mHandler.sendEmptyMessageDelayed(DOWNLOAD_FILA_CODE, 1000);
				}
			});
		}
	}
	
	/**
	 * The rename happens before DOWNLOAD_SUCCESS_CODE is posted, so showPicView finds the file at
	 * localPath.
	 */
	protected void downloadComplete(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tmpFile.renameTo(file);
				mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_CODE);
			}
		});
		
	}
	
	/**
	 * Called from the download thread, so the update is posted to the view's thread.
	 */
	protected void setProgressBar(final int progress) {
		progressBar.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});
	}
	
	/**
	 * Raises the flag that stops the download loop before the activity closes.
	 */
	public void finish() {
		this.isCancel = true;
		super.finish();
	}
	
	/**
	 * Reuses a single dialog and only replaces its message. The handler's DOWNLOAD_SUCCESS,
	 * DOWNLOAD_FAIL and DELETE_* cases dismiss it, and only the paths that call this method send
	 * those codes.
	 */
	private void bindProgressDialog(String message) {
		if(mProgressDialog==null) {
			mProgressDialog=new ProgressDialog(getActivity());
		}
		this.mProgressDialog.setTitle("请稍候");
		this.mProgressDialog.setMessage(message);
		this.mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	Handler mHandler =new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is detached are dropped, because every case
			// needs the activity.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			// Result of downloadDiskFile. It opens the file externally, unlike
			// DOWNLOAD_SUCCESS_CODE, which comes from the streaming path and shows the preview.
			case DOWNLOAD_SUCCESS:
				contentLlyt.setOnClickListener(OperateDiskFileFragment.this);
				mProgressDialog.dismiss();
				if(!getActivity().isFinishing())
					FileUtil.openFile(getActivity(), localPath);
				break;
			case DOWNLOAD_FAIL:
				mProgressDialog.dismiss();
				if(!getActivity().isFinishing())
					Toast.makeText(getActivity(), "下载"+diskName+"文件失败！", Toast.LENGTH_SHORT).show();
				break;
			case DELETE_SUCCESS:
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), "删除"+diskName+"文件成功！", Toast.LENGTH_SHORT).show();
				// Broadcasts the change and returns diskPath to the caller, so the folder listing
				// can refresh, before closing the screen.
				CMBaseApplication.Instance.sendLocalBroadcast(new Intent(DiskFileModel.DISK_FILE_CHANGED_ACTION));
				Intent intent = new Intent();
				intent.putExtra("disk_path", diskPath);
				setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				break;
			case DELETE_FAIL:
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), "删除"+diskName+"文件失败！", Toast.LENGTH_SHORT).show();
				break;
			case SET_VIEW_EXIST:
				saveView.setVisibility(View.VISIBLE);
				showPicView();
				break;
			case SET_VIEW_DOWNLOAD:
				progressBar.setVisibility(View.VISIBLE);
				showInfoView();
				download();
				break;
			// showInfoView hides the download prompt, so it is shown again after that call.
			case SET_VIEW_START:
				showInfoView();
				downloadView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case DOWNLOAD_SUCCESS_CODE:
				saveView.setVisibility(View.VISIBLE);
				showPicView();
				break;
			case DOWNLOAD_FILA_CODE:
				progressBar.setVisibility(View.GONE);
				break;
			case SHARE_SUCCESS_CODE:
				Toast.makeText(getActivity(), "分享文件成功！", Toast.LENGTH_SHORT).show();
				break;
			case SHARE_FAIL_CODE:
				Toast.makeText(getActivity(), "分享文件失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	/**
	 * Maps the boolean from deleteFile to DELETE_SUCCESS or DELETE_FAIL.
	 */
	private void deleteDiskFile(){
		bindProgressDialog("正在删除"+diskName+"文件...");
		new Thread(){
			public void run() {
				if (diskUtil==null) {
					diskUtil = DiskUtil.getInstance(getActivity());
				}
				boolean result=diskUtil.deleteFile(item.getFile_path());
				if(result){
					mHandler.sendEmptyMessage(DELETE_SUCCESS);
				} else{
					mHandler.sendEmptyMessage(DELETE_FAIL);
				}
			};
		}.start();
	}
	
	/**
	 * Fetches the file by disk id into localPath in one call. Both a false result and an exception
	 * end as DOWNLOAD_FAIL.
	 */
	private void downloadDiskFile(){
		bindProgressDialog("正在下载"+diskName+"文件...");
		new Thread(){
			public void run() {
				try {
					if(diskUtil==null) {
						diskUtil = DiskUtil.getInstance(getActivity());
					}
					boolean result=diskUtil.getFile(localPath,getDiskId());
					if(result){
						mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
					}else{
						mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			};
		}.start();
	}
	
	/**
	 * Opens the local copy if it exists. Otherwise it downloads, but only when an SD card
	 * directory is available.
	 */
	protected void openFile(){
		File file=new File(localPath);
		if (file.exists()) {
			FileUtil.openFile(getActivity(), localPath);
		} else {
			if(DirectoryUtil.getSDCardDirectory()!=null){
				downloadDiskFile();
			} else {
				Toast.makeText(getActivity(), "请插入SDCard，下载文件失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void onClick(View v) {
		int id=v.getId();
		if (id==R.id.back_btn) {
			setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		} else if(id==R.id.save_llyt){//另存为
			CommonDialog dialog = new CommonDialog(getActivity());
			// The message shows the folder that already holds the file. Confirming hands the
			// absolute path to the disk module's local-save screen.
			dialog.showCommonDialog("文件另存为", "该文件已保存在 "+file.getParent()+" ,是否仍要另外保存？", new Method.Action1<String>() {
				@Override
				public void invoke(String arg) {
					ModuleApiManager.getDiskApi().goLocalSave(getActivity(), 2, file.getAbsolutePath());
				}
			});
		} else if(id==R.id.share_llyt){//分享
			showSharedOperate();
		} else if(id==R.id.delete_llyt){//删除
			CommonDialog dialog = new CommonDialog(getActivity());
			dialog.showCommonDialog("文件删除", "确认删除该"+diskName+"文件？", new Method.Action1<String>() {
				@Override
				public void invoke(String arg) {
					deleteDiskFile();
				}
			});
			
		} else if(id==R.id.download_btn) {//下载
			if(DirectoryUtil.getSDCardDirectory()!=null){
				downloadDiskFile();
			} else {
				Toast.makeText(getActivity(), "请插入SDCard，下载文件失败！", Toast.LENGTH_SHORT).show();
			}
		} else if(id==R.id.other_btn){//其他
			DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
		} else if(id==R.id.content) {//打开文件
			FileUtil.openFile(getActivity(), localPath);
		}
	}
	
	private void showSharedOperate(){
		final ActionSheet actionSheet = new ActionSheet(getActivity());
		// Indexes 0 and 1 open the contact selector for a user or a group. Index 2, the microblog
		// share, can only be picked when MICROBLOG_ENABLED keeps the three-item array.
		String[] strings = new String[]{"其他用户","群组","动态"};
		
		if(!ATCompileUtil.MICROBLOG_ENABLED){
			strings = new String[]{"其他用户","群组"};
		}
		
		actionSheet.show(strings, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				if(index==0){
					ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(getActivity(), SELECT_USER_REQUEST,"选择联系人",1,null);
				}else if(index==1){
					ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(getActivity(), SELECT_GROUP_REQUEST,"选择群组",2,null);
				}else if(index==2){
					ModuleApiManager.getMicroblogApi().shareDiskToWb(getActivity(), getDiskId(), fileName, size);
				}else if(index==3){
				}else if(index==4){
				}
			}
		});
	}
	
	/**
	 * Acts only on RESULT_OK and reads "id" from data as the share target. Group and department
	 * selections both share with target type "group".
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==Activity.RESULT_OK) {
			String toUserId=data.getStringExtra("id");
			
			String name=data.getStringExtra("name");
			if(requestCode==SELECT_USER_REQUEST){//选择联系人
				shardDiskFileThread(toUserId,"user");
			}else if(requestCode==SELECT_GROUP_REQUEST){//选择群组
				shardDiskFileThread(toUserId,"group");
			}else if(requestCode==SELECT_DEPARMENT_REQUEST){//选择部门
				shardDiskFileThread(toUserId,"group");
			}
		}
	}
	
	/**
	 * Only a return value of 1 from sharedDiskFile counts as success. Any other value posts
	 * SHARE_FAIL_CODE.
	 */
	private void shardDiskFileThread(final String targetId, final String targetType){
		new Thread(){
			public void run() {
				int result=diskUtil.sharedDiskFile(item.getFile_path(), targetId,targetType);
				if (result==1) {
					mHandler.sendEmptyMessage(SHARE_SUCCESS_CODE);
				}else {
					mHandler.sendEmptyMessage(SHARE_FAIL_CODE);
				}
			};
		}.start();
	}

	/**
	 * Builds the disk id from the file path and the public group id with type "group". The
	 * streaming URL, downloadDiskFile and the microblog share all use it.
	 */
	protected String getDiskId(){
		return diskUtil.getDiskId(item.getFile_path(), CommonStatic.getDiskPublicGroupId(), "group");
	}
}
