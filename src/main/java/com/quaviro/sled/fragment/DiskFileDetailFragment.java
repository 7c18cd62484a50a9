/*
 * Shows one cloud-disk file and lets the user download, view, upload a copy, share or delete it.
 * The screen is set up in three steps: onCreateView2 reads the model and flags from the intent,
 * initViews picks the picture view or the info view based on whether a complete local copy exists,
 * and initListeners wires the buttons. Download, upload, delete and share each run on a new Thread
 * and post their results back to the UI thread. A download streams into tmpFile, and
 * downloadComplete renames it to file before showPicView tries to decode it as an image. finish
 * sets isCancel, which makes a running download loop return after its current chunk.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskFileDownloadModel;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.IDiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.photoview.PhotoView;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.DiskFileDownloader;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.dropbox.client2.DropboxAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;

public class DiskFileDetailFragment extends CMBaseFragment
{
	/**
	 * Passed in through the "model" intent extra; its hash keys both the downloader and the
	 * download record.
	 */
	protected DiskFileModel diskFileModel;
	
	/**
	 * Partial download target, renamed to file only once the stream has been fully read.
	 */
	protected File tmpFile;
	protected File file;
	protected DiskFileDownloader downloader;
	/**
	 * Written by finish on the UI thread and read by the download thread after each chunk.
	 */
	protected boolean isCancel;
	/**
	 * Progress record for the current download, saved after each chunk.
	 */
	protected DiskFileDownloadModel model;
	
	protected LinearLayout contentLlyt;
	protected View backView, saveView, shareView, deleteView;
	protected TextView downloadView;
	/**
	 * Hides the whole bottom button bar, whatever hasShare and hasDelete say.
	 */
	protected boolean readOnly;
	protected boolean hasShare;
	protected boolean hasDelete;
	protected TextView titleTv;
	protected TextView nameTv;
	protected TextView timeTv;
	protected TextView tipTv;
	protected ProgressBar progressBar;
	protected PhotoView photoIv;
	protected ImageView iconIv;
	protected LinearLayout infoLlyt;
	protected LinearLayout picLlyt;
	protected View bottomLayout;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The "model" extra must be present, because its hash and name are used straight away to
		// build the downloader. The flags default to read-write with share and delete shown.
		Intent intent = getIntent();
		diskFileModel = (DiskFileModel)intent.getSerializableExtra("model");
		downloader = new DiskFileDownloader(diskFileModel.getHash(), diskFileModel.getName());
		readOnly = intent.getBooleanExtra("readOnly", false);
		hasShare = intent.getBooleanExtra("hasShare", true);
		hasDelete = intent.getBooleanExtra("hasDelete", true);
		return inflater.inflate(R.layout.disk_file_detail_activity, null);
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		backView = findViewById(R.id.back_view);
		saveView = findViewById(R.id.save_view);
		shareView = findViewById(R.id.share_view);
		deleteView = findViewById(R.id.delete_view);
		titleTv = (TextView) findViewById(R.id.head_bar_title_view);
		nameTv = (TextView)findViewById(R.id.name_tv);
		timeTv = (TextView)findViewById(R.id.time_tv);
		tipTv = (TextView)findViewById(R.id.tips_view);
		downloadView = (TextView)findViewById(R.id.download_view);
		iconIv = (ImageView)findViewById(R.id.icon_iv);
		infoLlyt = (LinearLayout)findViewById(R.id.info_llyt);
		picLlyt = (LinearLayout)findViewById(R.id.pic_llyt);
		photoIv = (PhotoView) findViewById(R.id.photo_iv);
		bottomLayout = findViewById(R.id.bottom);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setMax(100);
		contentLlyt = (LinearLayout) findViewById(R.id.content);
		shareView.setVisibility(hasShare ? View.VISIBLE : View.GONE);
		deleteView.setVisibility(hasDelete ? View.VISIBLE : View.GONE);
		if(readOnly)
		{
			bottomLayout.setVisibility(View.GONE);
		}
		
		titleTv.setText(diskFileModel.getName());
		
		// Both paths come from the downloader, so the same file name and hash always map to the
		// same local files.
		file = downloader.getFile();
		tmpFile = downloader.getTmpFile();
		
		// A local copy whose length differs from the reported byte count is deleted and treated as
		// absent. For example, with getBytes() of 2048 and a 1024-byte file, the info view and
		// download button are shown instead.
		if(file.exists() && file.length() != diskFileModel.getBytes())
		{
			file.delete();
		}
		
		if(file.exists())
		{
			showPicView();
		}
		else
		{
			showInfoView();
			downloadView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void initListeners()
	{
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		saveView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a downloaded copy can be uploaded, so the picker is not opened until the
				// file exists.
				if(!file.exists())
				{
					Toast.makeText(getActivity(), "请先下载文件!", Toast.LENGTH_LONG).show();
					return;
				}
				ModuleApiManager.getDiskApi().goDiskSave(getActivity(), 2, new IDiskApi.OnSelectedListener() {

					@Override
					public boolean onSelected(final Activity activity, final String directoryPath)
					{
						// Shown before the worker starts and dismissed on the UI handler once the
						// upload finishes, whether it succeeded or failed.
						final ProgressDialog dialog = new ProgressDialog(activity);
						dialog.setMessage("上传到" + getString(R.string._str_disk_name) + "...");
						dialog.show();
						new Thread()
						{
							String errorMsg = null;
							public void run()
							{
								try
								{
									String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
									String eString = ModuleApiManager.getDiskApi().putFile(
											activity, 
											file.getAbsoluteFile(), 
											directoryPath, 
											diskFileModel.getName(),
											"user", 
											userId, null);
									// putFile signals failure either with an empty result or with
									// an exception, and both set the same error message.
									if (TextUtils.isEmpty(eString))
									{
										errorMsg = "上传失败！";
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
									errorMsg = "上传失败！";
								}
								CMBaseApplication.uiHandler.post(new Runnable() {
									
									@Override
									public void run()
									{
										if (dialog.isShowing()) dialog.dismiss();
										if (TextUtils.isEmpty(errorMsg))
										{
											Toast.makeText(getActivity(), "上传成功！", Toast.LENGTH_LONG).show();
											// On success the picker activity passed to onSelected
											// is closed, not this screen.
											activity.finish();
										}
										else
										{
											Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}.start();
						
						// Returning true comes before the upload finishes, so the picker stays
						// open until the posted result runs.
						return true;
					}
					
				});
			}
		});
		shareView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSharedOperate();
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new AlertDialog.Builder(getActivity()).setTitle("确认")
						.setMessage("是否删除该" + getString(R.string._str_disk_name) + "文件？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								deleteDiskFile();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}).show();
			}
		});
		downloadView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The progress bar is shown before download starts, so the first setProgressBar
				// post is visible.
				progressBar.setVisibility(View.VISIBLE);
				showInfoView();
				download();
			}
		});
	}
	
	/**
	 * Info mode hides the picture and the download button, then refreshes the name, size and icon.
	 */
	private void showInfoView()
	{
		picLlyt.setVisibility(View.GONE);
		downloadView.setVisibility(View.GONE);
		infoLlyt.setVisibility(View.VISIBLE);
		setViewData();
	}
	
	private void setViewData()
	{
		if(diskFileModel.getName() != null)
			nameTv.setText("" + diskFileModel.getName());

		// timeTv shows the size string when one is available and falls back to the modified date
		// only when it is not. If neither is set, it shows an empty string.
		String time = "";
		if(diskFileModel.getModifiedDateString() != null)
			time = diskFileModel.getModifiedDateString();
		String size = time;
		if(diskFileModel.getSizeString() != null)
			size = diskFileModel.getSizeString();
		timeTv.setText(size);
		int res;
		if(diskFileModel.isIs_dir())
		{
			res = R.drawable.file_icon_folder;
		}
		else
		{
			res = FileUtil.getFileLargeIconByName(diskFileModel.getName());
		}
		iconIv.setBackgroundResource(res);
	}
	
	private void showPicView()
	{
		tipTv.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Clears any open-externally handler set by an earlier failed load.
		contentLlyt.setOnClickListener(null);
		picLlyt.setVisibility(View.VISIBLE);
		infoLlyt.setVisibility(View.GONE);
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), photoIv, new EmptyImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				// A completed load with a null bitmap is treated the same as a load failure.
				if(loadedImage != null)
				{
					contentLlyt.setOnClickListener(null);
					picLlyt.setVisibility(View.VISIBLE);
					infoLlyt.setVisibility(View.GONE);
				}
				else
				{
					fail();
				}
				super.onLoadingComplete(imageUri, view, loadedImage);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				fail();
				super.onLoadingFailed(imageUri, view, failReason);
			}
			
			// Not an image: show the file info and open the file externally on click
			public void fail()
			{
				contentLlyt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						FileUtil.openFile(getActivity(), file.getAbsolutePath());
					}
				});
				infoLlyt.setVisibility(View.VISIBLE);
				picLlyt.setVisibility(View.GONE);
				setViewData();
			}
		});
	}
	
	protected void download()
	{
		// Network and file I/O run off the UI thread, and UI updates are posted back from
		// downloadCore.
		new Thread() {
			public void run() {
				downloadCore();
			}
		}.start();
	}
	
	protected void downloadCore()
	{
		try
		{
			String url = diskFileModel.getHash();
			// Download records are keyed by the file hash. Only when none exists is a new record
			// created and the temp file recreated empty. The position always restarts at 0.
			model = DiskFileDownloadModel.get(url);
			if(model == null)
			{
				model = new DiskFileDownloadModel();
				model.setUrl(url);
				model.setFileName(diskFileModel.getName());
				model.setPosition(0);
	
				if(tmpFile.exists())
				{
					tmpFile.delete();
				}
				tmpFile.createNewFile();
			}
			// Every download writes from the start, because the FileOutputStream below truncates
			// tmpFile and the saved position is reset to match.
			model.setPosition(0);
			
			LogPrint.debug(HttpRequestClient.TAG, url);
			
			// A saved record keeps its size, and only a new record takes it from the model's byte
			// count.
			if(model.getSize() == 0)
			{
				model.setSize(diskFileModel.getBytes());
			}
			DropboxAPI.DropboxInputStream inputStream = DiskUtil.getInstance(getActivity()).getApi().getStreamByCopyRef(diskFileModel.getHash());
			FileOutputStream outputStream = new FileOutputStream(tmpFile);
			try
			{
				// Reads in 100 KB chunks. The position is saved after each chunk, then progress is
				// recomputed; for example, 51200 of 102400 bytes gives 50.
				byte[] bytes = new byte[100 * 1024];
				int len;
				while ((len = inputStream.read(bytes)) != -1)
				{
					outputStream.write(bytes, 0, len);
					model.setPosition(model.getPosition() + len);
					model.save();
					LogPrint.debug(HttpRequestClient.TAG, "p:" + model.getPosition());
					setProgressBar((int)(model.getPosition() * 100.0 / model.getSize()));
					if(isCancel)
					{
						// On cancel the method returns without calling downloadComplete, so
						// tmpFile is left partial and file is never created. The finally block
						// still closes both streams.
						return;
					}
				}
				downloadComplete();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Rethrown after the streams are closed so the outer catch shows the failure toast
				// and hides the progress bar.
				throw e;
			}
			finally
			{
				inputStream.close();
				outputStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					Toast.makeText(getActivity(), "下载失败...", Toast.LENGTH_LONG).show();
					progressBar.setVisibility(View.GONE);
				}
			});
		}
		
	}
	
	protected void downloadComplete()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				// The rename runs before showPicView so the image loader reads the final path.
				tmpFile.renameTo(file);
				showPicView();
			}
		});	
	}
	
	protected void setProgressBar(final int progress)
	{
		// Posted through the view because downloadCore calls this from its worker thread.
		progressBar.post(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setProgress(progress);
			}
		});
	}

	@Override
	public void finish()
	{
		// Set before finishing so a running download loop stops after its current chunk.
		isCancel = true;
		super.finish();
	}
	
	/**
	 * The dialog is returned without being shown, so the caller decides when it appears.
	 */
	protected ProgressDialog bindProgressDialog(String tip){
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("请稍候");
		progressDialog.setMessage(tip);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}
	
	protected void deleteDiskFile()
	{
		final String diskName = getResources().getString(R.string._str_disk_name);
		final ProgressDialog progressDialog = bindProgressDialog("正在删除"+diskName+"文件...");
		progressDialog.show();
		new Thread()
		{
			@Override
			public void run()
			{
				// The delete call runs on the worker thread, and its boolean result is carried
				// into the UI runnable.
				final boolean result = DiskUtil.getInstance(getActivity()).deleteFile(diskFileModel.getPath());
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.dismiss();
						if (result)
						{
							Toast.makeText(getActivity(), "删除" + diskName + "文件成功！", Toast.LENGTH_SHORT).show();
							// On success, listeners are told through a local broadcast and the
							// caller receives the deleted path under "disk_path" with RESULT_OK.
							CMBaseApplication.Instance.sendLocalBroadcast(new Intent(DiskFileModel.DISK_FILE_CHANGED_ACTION));
							Intent intent = new Intent();
							intent.putExtra("disk_path", diskFileModel.getPath());
							setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						}
						else
						{
							Toast.makeText(getActivity(), "删除" + diskName + "文件失败！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
	
	protected void showSharedOperate()
	{
		final ActionSheet actionSheet = new ActionSheet(getActivity());
		String[] list = new String[]{"其它用户", "群组", "动态"};
		
		// When microblog is disabled, only the first two options are offered, so index 2 can only
		// be chosen while it is enabled.
		if(!ATCompileUtil.MICROBLOG_ENABLED) list = new String[]{"其它用户", "群组"};
		
		actionSheet.show(list, new Method.Action1<Integer>()
		{
			@Override
			public void invoke(Integer index)
			{
				actionSheet.hide();
				if (index == 0)
				{
					// The request code passed here decides in onActivityResult whether the share
					// goes to a user or a group.
					ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(getActivity(), SELECT_USER_REQUEST, "选择联系人", 1, null);
				}
				else if (index == 1)
				{
					ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(getActivity(), SELECT_GROUP_REQUEST, "选择群组", 2, null);
				}
				else if (index == 2)
				{
					ModuleApiManager.getMicroblogApi().shareDiskToWb(getActivity(), getDiskId(), diskFileModel.getName(), diskFileModel.getBytes());
				}
				else if(index == 3)
				{
					
				}
				else if(index == 4)
				{
					
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled. The selected id is shared with type "user" for the
		// user request and "group" for both the group and department requests.
		if (resultCode == Activity.RESULT_OK)
		{
			final String id = data.getStringExtra("id");
        	data.getStringExtra("name");
			
			if (requestCode == SELECT_USER_REQUEST)
			{
				shardDiskFileThread(id, "user");
			}
			else if (requestCode == SELECT_GROUP_REQUEST)
			{
				shardDiskFileThread(id, "group");
			}
			else if (requestCode == SELECT_DEPARMENT_REQUEST)
			{
				shardDiskFileThread(id, "group");
			}
		}
	}
	
	protected void shardDiskFileThread(final String id, final String type)
	{
		new Thread()
		{
			public void run() 
			{
				// A state of 1 is the only success value, and the toast is posted through the
				// application because this runs off the UI thread.
				int state = DiskUtil.getInstance(getActivity()).sharedDiskFile(diskFileModel.getPath(), id, type);
				if(state == 1){
					CMBaseApplication.Instance.postToast("分享文件成功！", 1);
				}
				else{
					CMBaseApplication.Instance.postToast("分享文件失败！", 1);
				}
			}
		}.start();
	}

	protected String getDiskId(){
		String diskId = "";
		// The id is looked up for this file's path within the public group returned by
		// CommonStatic.
		diskId = DiskUtil.getInstance(getActivity()).getDiskId(diskFileModel.getPath(), CommonStatic.getDiskPublicGroupId(), "group");
		return diskId;
	}
	
	/**
	 * Request codes passed to the contact selectors and matched in onActivityResult, so they must
	 * stay distinct.
	 */
	protected static final int SELECT_USER_REQUEST = 10;
	protected static final int SELECT_GROUP_REQUEST = 11;
	protected static final int SELECT_DEPARMENT_REQUEST = 12;
}
