/*
 * Shows the files passed in the launching intent in a swipeable full-screen pager: images go in
 * zoomable views filled by image loaders, and entries with the mp4 extension go in embedded video
 * players. initData reads the start index, the read-only flag and the file list. initViews builds
 * the counter, the pager and the option button. The adapter's setPrimaryItem keeps currIndex in
 * step with the page on screen, and imageOperate uses it to choose which file the option menu acts
 * on. Menu actions, shown according to build flags, need a local copy found on disk or in the
 * image disc cache; copies and uploads run on background threads and report back on the UI thread.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.QDecoderHandler;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.BaseImageView;
import com.quaviro.sled.view.BaseViewPager;
import com.quaviro.sled.view.MyVideoView;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimeType;

public class ImageBrowserFragment extends CMBaseFragment{
	protected TextView headTitle;
	
	/**
	 * Zero-based index of the shown page; it starts from the intent extra and is then updated by
	 * setPrimaryItem, while refreshUI and imageOperate read it.
	 */
	protected int currIndex;
 
	protected List<FileModel> dataList;
	/**
	 * Size of dataList taken once in initData, used only for the counter text.
	 */
	protected int count;
	
	protected BaseViewPager viewPager;
	protected boolean readOnly;
	protected View backView;
	protected View optionView;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.initData();
		return inflater.inflate(R.layout.activity_image_browser, null);
	}


	protected void initData(){
		// Extras read here are currIndex (default 0), readOnly (default false) and fileData, which
		// must be a serializable List of FileModel.
		Intent intent = getIntent();
		currIndex = intent.getIntExtra("currIndex", 0);
		readOnly = intent.getBooleanExtra("readOnly", false);
		dataList = (List<FileModel>)intent.getSerializableExtra("fileData");
		
		// Missing extra falls back to an empty list, so getCount returns 0 and later code can size
		// the list without a null check.
		if (dataList == null) {
			dataList = new ArrayList<FileModel>();
		}
		
		count = dataList.size();
	}	
	
	

	@Override
	protected void initViews() {
		super.initViews();
		
		backView = findViewById(R.id.btn_back);
		optionView = this.findViewById(R.id.btn_more);
		headTitle = (TextView) findViewById(R.id.current_number);
		
		// Runs before the pager exists, so the counter shows the intent index at first; for
		// example currIndex 2 with 5 files shows "3/5".
		this.refreshUI();
		viewPager = (BaseViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Only the option button is toggled here; the counter is refreshed through the
				// adapter's setPrimaryItem instead.
				setOptionViewVisible(position);
			}
		});
		viewPager.setCurrentItem(currIndex);
		// setOptionViewVisible below also hides the button in read-only mode, so this line covers
		// the empty-list case it skips.
		if(readOnly) optionView.setVisibility(View.INVISIBLE);
		
		// Guarded because setOptionViewVisible calls dataList.get, which would throw on an empty
		// list.
		if (dataList.size() > 0) {
			setOptionViewVisible(currIndex);
		}
	}
	
	public void refreshUI(){
		// With an empty list this reads "1/0", since currIndex stays 0 and count is 0.
		headTitle.setText((currIndex+1)+"/"+count);
	}

	/**
	 * Builds a new page view on each instantiateItem call with no recycling, and tracks which
	 * image page is primary.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Image view of the primary page; it is left unchanged when the primary page is a video
		 * layout, so it can still point at the last image page.
		 */
		protected BaseImageView currView;

		@Override
		public int getCount() {
			return dataList.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity of view and key
			// is the whole test.
			return view.equals(object);
		}
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// ViewPager calls setPrimaryItem often, so this guard limits the zoom reset, the
			// failure toast and the counter update to a real page change or the first call.
			if(currIndex != position || currView == null){
				// Resets the zoom of the page being left, so returning to it starts unzoomed.
				if(currView != null) 
					currView.getPhotoView().reset();
				
				currIndex = position;
				
				if (object instanceof BaseImageView) {
					currView = (BaseImageView) object;
					// A page whose full image already failed gets the toast again as soon as it
					// becomes primary, and the option button is hidden for it.
					if (!currView.isLoadSuccess()) {
						Toast.makeText(ImageBrowserFragment.this.getActivity(), "图片加载失败,请检查网络!",
								Toast.LENGTH_SHORT).show();
						optionView.setVisibility(View.INVISIBLE);
					}
				}
				ImageBrowserFragment.this.refreshUI();
			}
		}
		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {
			final View convertView = getView(position);
			collection.addView(convertView, 0);
			return convertView;
		}
		
		protected View getView(final int position) {
			View convertView;
			final FileModel fileModel = dataList.get(position);
			// Case-sensitive match, so only the exact extension "mp4" takes the video branch.
			if("mp4".equals(fileModel.getExtension())){
				// A post's clip (BlogItemViewOld) comes by its address alone, with no located type: the player fetches it from there.
				if(fileModel.getLocatedType() == 0){
					fileModel.setDiskId(fileModel.getFilePath());
					fileModel.setLocatedType(FileModel.FILE_STORAGE);
				}
				FrameLayout layout = new FrameLayout(getActivity());
				MyVideoView video = new MyVideoView(getActivity());
				video.init(fileModel);
				
				// Width follows the pager and height is three quarters of it, with integer
				// division first: width 1080 gives 1080/4*3 = 810.
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(viewPager.getMeasuredWidth(), viewPager.getMeasuredWidth() / 4 * 3);
				flp.gravity = Gravity.CENTER;
				video.setLayoutParams(flp);
				
				layout.addView(video);
				convertView = layout;
			}else{
				convertView = new BaseImageView(getActivity());
				final BaseImageView iv = (BaseImageView) convertView;
				// Loading waits for the first layout pass so the photo view has its size before
				// images are decoded into it.
				iv.getPhotoView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself so the loads start only once per page view.
						iv.getPhotoView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						String thumbPath = fileModel.getThumbPath();
						// The thumbnail goes in first through the default loader as a quick
						// preview; an existing local path is wrapped as a file URI, anything else
						// is passed as it stands.
						if(!StringUtil.isNullOrWhiteSpace(thumbPath)){
							boolean isExistsFile = false;
							try{
								isExistsFile = new File(thumbPath).exists();
							}catch (Exception e) {
								e.printStackTrace();
							}
							String url = thumbPath;
							if(isExistsFile) url = ImageDownloader.Scheme.FILE.wrap(thumbPath);
							
							ImageLoader.getInstance().displayImage(url, iv.getPhotoView());	
						}
						
						String path = fileModel.getFilePath();
						// Only local files get the file scheme; other paths must already be URIs
						// the loader understands.
						if(fileModel.getLocatedType() == FileModel.LOCALFILE){
							path = ImageDownloader.Scheme.FILE.wrap(path);
						}
						
						// Scale type NONE keeps the full image at its own size, cached both in
						// memory and on disc.
						DisplayImageOptions options = new DisplayImageOptions.Builder()
								 .cacheInMemory() // 设置下载的图片是否缓存在内存中
			                     .cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
			                     .imageScaleType(ImageScaleType.NONE)
			                     .build();
						// The full image is loaded into the same photo view and replaces the
						// thumbnail; the listener records success or failure on the page.
						BGImageLoader.getInstance().displayImage(
								path, new ImageViewAware(iv.getPhotoView()),
								options,
								getImageLoadingListener(iv), null);
					}
				});
				// A tap on an image page closes the browser; video pages get no such handler here.
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			
			
			return convertView;
		}
		
		/**
		 * Links the outcome of a full image load to the page view's progress bar, its success flag
		 * and the shared option button.
		 */
		protected ImageLoadingListener getImageLoadingListener(final BaseImageView iv){
			return new EmptyImageLoadingListener(){
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// The toast and the hidden button depend on currView, the primary page, not on
					// iv, the page whose load failed.
					iv.setLoadSuccess(false);
					iv.getProgressBar().setVisibility(View.GONE);
					if(currView != null && !currView.isLoadSuccess()){
						Toast.makeText(BaseApplication.Instance, "图片加载失败,请检查网络!",
								Toast.LENGTH_SHORT).show();
						optionView.setVisibility(View.INVISIBLE);
					}
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					iv.getProgressBar().setVisibility(View.GONE);
					iv.getPhotoView().setVisibility(View.VISIBLE);
					// The button is shown on success and then hidden again for read-only mode or a
					// URI ending in mp4.
					optionView.setVisibility(View.VISIBLE);
					
					if(readOnly || imageUri.endsWith("mp4"))
						optionView.setVisibility(View.INVISIBLE);
				}
			};
		}
	}

	protected void setOptionViewVisible(int position){
		// Shown first, then hidden for read-only mode or an mp4 entry; position must be a valid
		// index into dataList.
		optionView.setVisibility(View.VISIBLE);
		FileModel fileModel = dataList.get(position);
		if (readOnly || "mp4".equals(fileModel.getExtension())) {
			optionView.setVisibility(View.INVISIBLE);
		}
	}
	

	@Override
	protected void initListeners() {
		super.initListeners();
		
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		optionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any Throwable raised while building or showing the menu is logged and dropped,
				// so the screen stays open.
				try {
					imageOperate();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	protected void imageOperate(){
		final FileModel fileModel = dataList.get(currIndex);
		// Null when the file exists neither at its path nor in the disc cache, and each action
		// below then shows a failure toast.
		final File localFile = tryGetFile(fileModel.getFilePath());
		List<String> menuList = new ArrayList<String>();
		// menuList and actionList are parallel: the sheet index of an entry selects the action at
		// the same index, so each label add must be paired with exactly one action add.
		final List<Method.Action> actionList = new ArrayList<Method.Action>();
		
		menuList.add("保存图片");
		actionList.add(new Method.Action() {
			@Override
			public void invoke() {
				if(localFile != null){
					saveImageFile(localFile);
				}else {
					Toast.makeText(getActivity(), "由于图片加载失败,无法保存到本地", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The disk entry appears only when the disk build flag is on and the file has a non-empty
		// disk id.
		if(ATCompileUtil.DISK_ENABLED && !TextUtils.isEmpty(fileModel.getDiskId())){
			final String savDisk = "保存到" + getString(R.string._str_disk_name);
			menuList.add(savDisk);
			if (ATCompileUtil.IS_NEW_DISK) {
				actionList.add(new Method.Action() {
					@Override
					public void invoke() {
						// The directory picker opens only if the image is local, cached, or can be
						// shared by id.
						if(canUploadToNewDisk(fileModel)){
							BaseActivity context = getBaseActivity();
							Intent intent = ModuleApiManager.getDisk2Api()
									.makeSelectDirectoryIntent(
											getActivity());
							context.startActivityForResult(intent,
									context.new ActivityResultAction() {
										@Override
										public void run(Integer requestCode,
												Integer resultCode, Intent data) {
											// Needs RESULT_OK; the chosen directory comes in
											// fullPath and permission in uploadAble, which
											// defaults to false when absent.
											if (resultCode == Activity.RESULT_OK) {
												final String dir = data
														.getStringExtra("fullPath");
												boolean uploadAble = data
														.getBooleanExtra(
																"uploadAble",
																false);
												if (!uploadAble) {
													Toast.makeText(
																	getActivity(),
																	"没有上传权限!",
																	Toast.LENGTH_SHORT)
															.show();
												} else {
													// The dialog cannot be cancelled, so it stays up
													// until the worker thread posts its result.
													final ProgressDialog progressDialog = new ProgressDialog(
															getActivity());
													progressDialog
															.setMessage("上传中...");
													progressDialog
															.setCancelable(false);
													progressDialog.show();

													new Thread() {
														// Written by the worker thread and read only in the
														// runnable it posts afterwards, which is how failure
														// reaches the UI.
														Exception ex;
														@Override
														public void run() {
															super.run();
															try {
																uploadNewDisk(fileModel,dir);
															} catch (Exception e) {
																ex = e;
																e.printStackTrace();
															}
															// Dialog updates must run on the UI thread, hence
															// the post through the application's handler.
															BaseApplication.uiHandler
																	.post(new Runnable() {
																		@Override
																		public void run() {
																			if (ex == null) {
																				progressDialog
																						.success("上传成功！",
																								null);
																			} else {
																				progressDialog
																						.error(CustomException
																								.formatMessage(
																										ex,
																										"上传失败！"),
																								null);
																			}
																		}
																	});
														}
													}.start();
												}
											}
										}
									});						
						}else{
							Toast.makeText(getActivity(), "请先下载该图片再上传!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else{
				actionList.add(new Method.Action() {
					@Override
					public void invoke() {
						if(localFile != null){
							String name = fileModel.getFilename();
							// Falls back to the local file's own name when the model has no file
							// name.
							if(TextUtils.isEmpty(name)) name = localFile.getName();
							ModuleApiManager.getDiskApi().goDiskSave(getActivity(),2,0,localFile.getAbsolutePath(),name);
						}else {
							Toast.makeText(getActivity(), "由于图片加载失败,无法"+savDisk, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
		if(ATCompileUtil.MICROBLOG_ENABLED){
			menuList.add("发布到动态");
			actionList.add(new Method.Action() {
				@Override
				public void invoke() {
					if(localFile != null){
						Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(getActivity());
						intent.putExtra("picPath", localFile.getAbsolutePath());
						startActivity(intent);
					}else {
						Toast.makeText(getActivity(), "由于图片加载失败,无法发送到动态", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		menuList.add("尝试识别二维码");
		actionList.add(new Method.Action() {
			@Override
			public void invoke() {
				if (localFile != null) {
					QDecoderHandler.tryHandlerImage(getActivity(), localFile.getAbsolutePath());
				} else {
					Toast.makeText(getActivity(), "由于图片加载失败,无法识别二维码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		final String[] menuItems = new String[menuList.size()];
		final String[] list = menuList.toArray(menuItems);
		final ActionSheet actionSheet = new ActionSheet(getActivity());
		// The sheet hides first, then runs the action matching the tapped index.
		actionSheet.show(list, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				actionList.get(index).invoke();
			}
		});
	}
	
	/**
	 * 判断文件是否可以上传到新版盘（远程图片需已缓存到本地）
	 * @param fileModel
	 * @return
	 */
	protected boolean canUploadToNewDisk(FileModel fileModel){
		// Local files can always be uploaded. A remote path with a scheme other than UNKNOWN or
		// STORE can be uploaded only once its disc cache entry exists. UNKNOWN and STORE pass,
		// because uploadNewDisk shares those by id.
		boolean canUpload = true;
		
		if(fileModel.getLocatedType() != FileModel.LOCALFILE){
			ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(fileModel.getFilePath());
			//远程地址的图片，需要先缓存到本地
			if(scheme != ImageDownloader.Scheme.UNKNOWN
					&& scheme != ImageDownloader.Scheme.STORE){
				File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(fileModel.getFilePath());
				canUpload = file.exists();
			}
		}
		return canUpload;
	}
	
	protected void uploadNewDisk(FileModel fileModel, String dir) throws Exception{
		// Scheme is taken from the disk id, not from the file path that canUploadToNewDisk checks.
		ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(fileModel.getDiskId());
		// Remote files whose disk id is a bare id or a STORE URI are shared on the server by id,
		// with no file sent from the device.
		if(fileModel.getLocatedType() != FileModel.LOCALFILE && (scheme == ImageDownloader.Scheme.UNKNOWN || scheme == ImageDownloader.Scheme.STORE)){
			//截取出存储文件的id，直接共享到新版盘
			String fileId = scheme.crop(fileModel.getDiskId());
			String targetPath = dir + "/"+fileModel.getFilename();
			// Appends .jpg unless present: name "photo" gives dir + "/photo.jpg", while "a.png"
			// gives "a.png.jpg".
			if(!targetPath.endsWith(".jpg")){
				targetPath += ".jpg";
			}
			FileStorageClient.getInstance().shareToNewDisk(fileId, targetPath);
		}else{
			File file = null;
			if(fileModel.getLocatedType() == FileModel.LOCALFILE){
				file = new File(fileModel.getFilePath());
			}else{
				// Remote images are read from the disc cache entry that canUploadToNewDisk checked
				// for.
				file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(fileModel.getFilePath());
			}
			String name = fileModel.getFilename();
			if(TextUtils.isEmpty(name)) name = file.getName();
			String ext = FileUtil.getFileExtentions(name);
			// With no extension in the name, only the image header is decoded to learn its MIME
			// type; "image/png" gives subtype "png", so the name gets ".png" appended.
			if(TextUtils.isEmpty(ext)){
				BitmapFactory.Options options = new BitmapFactory.Options();  
				options.inJustDecodeBounds = true;  
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if(!TextUtils.isEmpty(options.outMimeType)){
					MimeType mimeType = new MimeType(options.outMimeType);
					if("image".equals(mimeType.getPrimaryType())){
						ext = mimeType.getSubType();
					}
				}
				if(!TextUtils.isEmpty(ext)){
					name+="."+ext;
				}
			}

			// Reuses any stored record for the same local path and target directory instead of
			// adding a duplicate, then refreshes its name and size before saving and queueing it.
			UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(file.getAbsolutePath(), dir);
			if(uploadDiskModel == null){
				uploadDiskModel = new UploadDiskModel();
				uploadDiskModel.setLocalPath(file.getAbsolutePath());
				uploadDiskModel.setTargetDir(dir);
			}
			uploadDiskModel.setName(name);
			uploadDiskModel.setSize(file.length());
			uploadDiskModel.save();
			DiskSdkClient.getInstance().upload(uploadDiskModel, null);
		}
	}
	
	/**
	 * Tries the path as a file first, then the disc cache entry for the same string; returns null
	 * when neither exists.
	 */
	private File tryGetFile(String path){
		File localFile = new File(path);
		if(localFile == null || !localFile.exists()){
			localFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(path);
			localFile = localFile != null && localFile.exists() ? localFile : null;
		}
		return localFile;
	}
	
	private void saveImageFile(final File localFile){
		// A null directory means no usable external storage, so nothing is copied.
		final String dcimPath = DirectoryUtil.getDCIMDirectory();
		if(dcimPath == null){
			Toast.makeText(getActivity().getApplicationContext(), "请检查SD卡环境。", Toast.LENGTH_SHORT).show();
		}else{
			final Activity activity = getActivity();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The name comes from DateUtil and always ends in .jpeg, whatever the source
					// format.
					final String path = dcimPath + "/IMG_" + DateUtil.generateFileName() + ".jpeg";
					FileUtil.copyFile(activity, localFile.getAbsolutePath(), path);
					// Scanning the copy makes it show up in the device gallery.
					updateGallery(activity.getApplicationContext(),path);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity.getApplicationContext(), "已保存至: " + path, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Asks the media scanner to index one file; the completion callback only logs the path and
	 * content URI, and any exception is printed and swallowed.
	 */
	public static void updateGallery(Context cntx, String filename )
	{
		try
		{
			MediaScannerConnection.scanFile( cntx
				           , new String[] { filename }
				           , null
				           , new MediaScannerConnection.OnScanCompletedListener()
				             {
	                            public void onScanCompleted(String path, Uri uri)
	                            {
	                               LogPrint.debug("ExternalStorage", "Scanned " + path + ":");
	                               LogPrint.debug("ExternalStorage", "-> uri=" + uri);
	                            }
	                         } 
			             );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
