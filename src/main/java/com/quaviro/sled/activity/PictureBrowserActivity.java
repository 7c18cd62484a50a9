/*
 * Displays a picture in one of two modes chosen by the "is_view" extra. In view mode it shows a
 * chat message's original image if the file exists locally. Otherwise it shows the thumbnail while
 * the original downloads in the background into a temp file, which is then renamed, recorded on
 * the message and displayed. In edit mode it shows the image at the "path" extra and lets the user
 * rotate, zoom and pick a quality. On confirm it returns the path and quality code as the activity
 * result. Zoom buttons and touch gestures share one ZoomState that the image view observes.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.dynamic.picture.MicroblogDynamicPictureActivity;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.MD5Util;
import com.quaviro.sled.util.MessageCommon;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ImageZoomView;
import com.quaviro.sled.view.SimpleZoomListener;
import com.quaviro.sled.view.ZoomState;
import com.dropbox.client2.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureBrowserActivity extends CMBaseActivity implements View.OnClickListener {

	private View btnOk;
	private View btnRotate;
	private View btnBack;
	private View btnIn;
	private View btnOut;
	private View btnMore;
	private ImageZoomView mOrigImgView;
	private ImageView mThumbnail;
	private View bottomLayout;
	private View thumbnailLayout;
	private View operateLayout;
	private TextView picQuality;

	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;

	/**
	 * Full-size image currently displayed; replaced on each rotation and recycled in onDestroy.
	 */
	private Bitmap bitmap;
	private MessageModel message;
	/**
	 * True when opened for a message's picture (requires the "message" extra); false when
	 * previewing the image at the "path" extra.
	 */
	private boolean isView = false;
	private boolean isEdit = false;
	/**
	 * Last path given to showOrigImg; returned unchanged on confirm when the picture was not
	 * rotated.
	 */
	private String path;
	private TextView mLoadProgTv;
	private ProgressBar mLoadPb;
	
	/**
	 * Quality code sent back on confirm, defaulting to standard; changed only through
	 * choosePicQuality.
	 */
	protected int imageDefinition = 2;
	/**
	 * Set once the bitmap is rotated, so confirm writes a new JPEG instead of returning the
	 * original path.
	 */
	protected boolean hasHandle = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_browser);
		this.isView = getIntent().getBooleanExtra("is_view", false);
		this.isEdit = getIntent().getBooleanExtra("isEdit", false);
		this.message = (MessageModel) getIntent().getParcelableExtra("message");
		initView();
		// Any exception from initData is printed and swallowed, leaving the views as initView set
		// them.
		try {
			this.initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a decoded bitmap is recycled; it must not be drawn after this.
		if(bitmap != null)
			bitmap.recycle();
	}

	private void initView() {
		super.initViews();
		
		this.btnOk = this.findViewById(R.id.pic_browser_btn_ok);
		this.picQuality = (TextView) this.findViewById(R.id.pic_quality);
		this.btnMore = this.findViewById(R.id.btn_more);
		this.btnRotate = this.findViewById(R.id.pic_browser_btn_rotate);
		this.btnIn = this.findViewById(R.id.pic_browser_btn_zoom_in);
		this.btnOut = this.findViewById(R.id.pic_browser_btn_zoom_out);
		this.btnBack = this.findViewById(R.id.btn_back);
		this.mOrigImgView = (ImageZoomView) this.findViewById(R.id.pic_browser_iv);
		this.mThumbnail = (ImageView) this.findViewById(R.id.pic_browser_thumbnail);
		this.bottomLayout = this.findViewById(R.id.pic_browser_bottom);
		this.operateLayout = this.findViewById(R.id.pic_browser_operate_layout);
		this.thumbnailLayout = this.findViewById(R.id.pic_browser_thumbnail_layout);
		this.mLoadProgTv = (TextView) this.findViewById(R.id.pic_browser_prog_tv);
		this.mLoadPb = (ProgressBar) this.findViewById(R.id.pic_browser_pb);
		
		btnOk.setOnClickListener(this);
		picQuality.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnRotate.setOnClickListener(this);
		btnIn.setOnClickListener(this);
		btnOut.setOnClickListener(this);
		btnMore.setOnClickListener(this);
	}

	/**
	 * Centers the pan at 0.5/0.5 with zoom 1, then notifies observers so the image view redraws
	 * with the new state.
	 */
	private void resetZoomState() {
        mZoomState.setPanX(0.5f);
        mZoomState.setPanY(0.5f);
        mZoomState.setZoom(1f);
        mZoomState.notifyObservers();
    }
	
	/**
	 * Used while the original is missing: hides the zoomable view and the more button, and shows
	 * the message's thumbnail instead.
	 */
	public void showThumbnailImg() {
		btnMore.setVisibility(View.GONE);
		operateLayout.setVisibility(View.GONE);
		mOrigImgView.setVisibility(View.GONE);
		thumbnailLayout.setVisibility(View.VISIBLE);
		String thumbnail = message.getThumbnailPath();
		Bitmap bm = BitmapUtils.getChatThumbnailBitmap(thumbnail);
		this.mThumbnail.setImageBitmap(bm);
	}

	/**
	 * Decodes the image scaled against the default display and replaces the bitmap field; if
	 * decoding returns null only a toast is shown.
	 */
	public void showOrigImg(String path) {
		this.path = path;
		
		btnMore.setVisibility(View.VISIBLE);
		mOrigImgView.setVisibility(View.VISIBLE);
		thumbnailLayout.setVisibility(View.GONE);

		bitmap = BitmapUtils.getChatOrigPicture(path, getWindowManager().getDefaultDisplay());
		if (bitmap != null) {
			mOrigImgView.setImage(bitmap);
		} else {
			Toast.makeText(getApplicationContext(), "图片加载失败!", Toast.LENGTH_LONG).show();
		}
	}

	private void initData() {
		// The zoom state must be wired to both the touch listener and the view before
		// resetZoomState notifies them.
		mZoomState = new ZoomState();
		mZoomListener = new SimpleZoomListener();
		mZoomListener.setZoomState(mZoomState);
		mOrigImgView.setZoomState(mZoomState);
		mOrigImgView.setOnTouchListener(mZoomListener);
		resetZoomState();

		if (this.isView) {
			btnMore.setVisibility(View.VISIBLE);
			String origPath = this.message.getFilePath();
			// Falls back to the locally stored path and caches it on the message, so later
			// showOrigImg calls and the save menu read the same value.
			if (origPath == null) {
				origPath =  MessageOperateApi.getLocalPath(this.message);
				message.setFilePath(origPath);
			}
			
			LogPrint.debug("origPath: " + origPath);
			bottomLayout.setVisibility(View.GONE);
			operateLayout.setVisibility(View.GONE);

			// An existing file is shown directly; a path to a missing file, or a null or blank
			// path, shows the thumbnail and starts the download.
			if (origPath != null && !origPath.trim().equals("")) {
				File file = new File(origPath);
				if (file.exists()) {
					this.showOrigImg(message.getFilePath());
				} else {
					this.showThumbnailImg();
					loadOrigPic();
				}

			} else {
				this.showThumbnailImg();

				this.loadOrigPic();
			}
		} else {
			
			thumbnailLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			operateLayout.setVisibility(View.VISIBLE);
			
			String picPath = getIntent().getStringExtra("path");
			showOrigImg(picPath);
			// Hidden after showOrigImg, because showOrigImg makes the more button visible.
			btnMore.setVisibility(View.GONE);
		}
		// The quality selector appears only when the "isEdit" extra is true.
		if (isEdit) {
			picQuality.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds the save name from the MD5 of the disk id plus the base file name. For example,
	 * fileName "a/b/c.jpg" gives "<dir>/<md5>_c.jpg", and the download first goes to the same name
	 * with ".temp" appended.
	 */
	private void loadOrigPic() {
		final String md5OfDiskPath = MD5Util.strToMd5(message.getDiskId());
		final String fileDir = DirectoryUtil.getDirByFileType(4);
		final String fileName = message.getFileName();
		final String diskName = fileName != null ? new File(fileName).getName() : null;
		final String origPicSaveTempPath = fileDir + "/" + md5OfDiskPath + "_" + diskName + ".temp";
		final String origPicSavePath = fileDir + "/" + md5OfDiskPath + "_" + diskName;

		AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mLoadProgTv.setText("0%");
			}

			// Last percent published; read and written only in the download progress callback.
			int lastpercent = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean downloaded;
				try {
					ModuleApiManager.getDiskApi().getFile(getApplicationContext(), origPicSaveTempPath,
							message.getDiskId(), new ProgressListener() {
								@Override
								public void onProgress(long bytes, long total) {
									// Multiplies before dividing so the long arithmetic keeps
									// precision, e.g. 150 of 400 bytes gives 37.
									int newPercent = (int) (100 * bytes / total);

									LogPrint.debug("percent: " + newPercent);

									// only report progress in steps larger than 3%
									if (newPercent > lastpercent + 3) {
										publishProgress(newPercent);
										// Starting from 0, a value of 3 is skipped and 4 is
										// published; after that, the next publish needs at least
										// 8.
										lastpercent = newPercent;
									}
								}
							});
					// Success means getFile returned without throwing; any exception makes the
					// result false.
					downloaded = true;
				} catch (Exception e) {
					e.printStackTrace();
					downloaded = false;
				}
				return downloaded;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				mLoadPb.setProgress(values[0]);
				mLoadProgTv.setText(values[0] + "%");
			};

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// On success the temp file moves to its final name, and the path is stored on the
				// message and persisted via updateLocalPath so later opens find it locally.
				if (result) {
					File file = new File(origPicSaveTempPath);
					file.renameTo(new File(origPicSavePath));
					LogPrint.debug("origPicSavePath: " + origPicSavePath);
					message.setFilePath(origPicSavePath);

					MessageOperateApi.updateLocalPath(message);

					showOrigImg(message.getFilePath());
				} else {
					Toast.makeText(getApplicationContext(), "图片下载失败!", Toast.LENGTH_LONG).show();
				}
			}

		};
		asyncTask.execute();

	}

	@Override
	public void onClick(View v) {
		// With a message file directory available, an unrotated picture returns its original path,
		// and a rotated one is saved at quality 100 under a generated JPEG name. Without that
		// directory no result is set, so the caller gets RESULT_CANCELED.
		if (v.getId() == btnOk.getId()) {
			String pathOfImg = DirectoryUtil.getMsgFileDir(2);
			if (pathOfImg != null) {
				String savePath = path;
				if(hasHandle) {	
					savePath = pathOfImg +"/"+DateUtil.generateFileName()+".jpeg";
					BitmapUtils.compressionBitmapAndSave(bitmap, 100, savePath);
				}
								
				Intent intent = new Intent();
				intent.putExtra("path", savePath);
				intent.putExtra("imageDefinition", imageDefinition);
				setResult(RESULT_OK, intent);
			} else {
				Toast.makeText(getActivity(), "处理图片失败！", Toast.LENGTH_LONG).show();
			}
			finish();
		} else if (v.getId() == R.id.pic_quality) {
			choosePicQuality();
		} else if (v.getId() == R.id.btn_more) {
			// Index 1 exists only when MICROBLOG_ENABLED adds the second item, so the handler's
			// index 1 branch is reachable only then.
			List<String> menuList = new ArrayList<>();
			menuList.add("保存图片");
			if (ATCompileUtil.MICROBLOG_ENABLED) {
				menuList.add("发布到动态");
			}
			String[] menuItems = new String[menuList.size()];
			String[] menuItems1 = menuList.toArray(menuItems);

			final ActionSheet actionSheet = new ActionSheet(PictureBrowserActivity.this);
			actionSheet.show(menuItems1, new Method.Action1<Integer>() {
				@Override
				public void invoke(Integer index) {
					actionSheet.hide();
					if (index == 0) {
						// Saving only registers the already downloaded file with the gallery; no
						// copy is made.
						MicroblogDynamicPictureActivity.updateGallery(getActivity(), message.getFilePath());
						Toast.makeText(getApplicationContext(), "已保存到" + message.getFilePath(), Toast.LENGTH_LONG).show();
					} else if (index == 1) {
						Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(getActivity());
						intent.putExtra("picPath", message.getFilePath());
						startActivity(intent);
					}
				}
			});
		} else if(v.getId() == btnBack.getId()) {
			finish();
		} else if(v.getId() == btnRotate.getId()) {
			// Each click rotates by a further 90 degrees; hasHandle stays true even after four
			// clicks bring it back upright.
			bitmap = MessageCommon.getRotateBitmap(bitmap, 90.0f);
			mOrigImgView.setImage(bitmap);
			hasHandle = true;
		} else if(v.getId() == btnIn.getId()) {
			// Zoom changes in steps of 0.25 (e.g. 1.0 becomes 1.25) with no clamping here.
			float z = mZoomState.getZoom() + 0.25f;
			mZoomState.setZoom(z);
			mZoomState.notifyObservers();
		} else if(v.getId() == btnOut.getId()) {
			float z = mZoomState.getZoom() - 0.25f;
			mZoomState.setZoom(z);
			mZoomState.notifyObservers();
		}
	}

	private void choosePicQuality() {
		final String[] menuItems = new String[] { "标清", "高清","原图" };

		final ActionSheet actionSheet = new ActionSheet(this);
		// imageDefinition: 2 = standard, 1 = high, 0 = original
		actionSheet.show(menuItems, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				// Menu order is the reverse of the code order: index 0 maps to 2 and index 2 maps
				// to 0.
				if (index == 0) {
					picQuality.setText(menuItems[index]);
					imageDefinition = 2;
				} else if(index == 1) {
					picQuality.setText(menuItems[index]);
					imageDefinition = 1;
				} else if(index == 2) {
					picQuality.setText(menuItems[index]);
					imageDefinition = 0;
				}
			}
		});
	}
}
