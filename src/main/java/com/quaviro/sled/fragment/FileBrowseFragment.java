/*
 * Shows a file preview screen. onViewCreated builds a FileBrowseModel from the intent's uri,
 * either a local file path or a remote uri, and setViews then fills the header and calls
 * tryPreview. tryPreview either previews the local file at once or first downloads it on a worker
 * thread, where the response's content type decides the preview type. preview() places a view for
 * that type in containerLayout; any failure falls back to setViews2, which hides the preview and
 * shows a status message and download controls. A full download runs through the shared
 * progressListener, registered in Downloader.downloadProgressMap under the model's download key,
 * and onDestroy detaches it.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sdk.disk.Downloader;
import com.quaviro.sdk.disk.ProgressListenerList;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.FileBrowseModel;
import com.quaviro.sled.photoview.PhotoView;
import com.quaviro.sled.text.CharsetDetector;
import com.quaviro.sled.text.TextLoader;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.PDFView;
import com.felipecsl.gifimageview.library.GifImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.activation.MimeType;

public class FileBrowseFragment extends CMBaseFragment {
	protected ViewGroup containerLayout;
	protected View backView;
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView sizeView;
	protected TextView previewStatusView;
	protected View downloadLayout;
	protected View progressView;
	protected TextView previewProgressTextView;
	protected TextView downloadTextView;
	/**
	 * Becomes true only after preview() has added a content view without throwing.
	 */
	protected  boolean isPreviewing = false;
	
	/**
	 * Assigned in onViewCreated; every later method reads it, so none of them may run before
	 * onViewCreated.
	 */
	protected FileBrowseModel fileBrowseModel;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
        View view = inflater.inflate(R.layout.file_browse_fragment, null);
 		
        return view;
    }
	
	@Override
	protected void initViews() {
		super.initViews();
		
		backView = findViewById(R.id.back_view);
		iconView = (ImageView)findViewById(R.id.icon_view);
		nameView = (TextView)findViewById(R.id.name_view);
		sizeView = (TextView)findViewById(R.id.size_view);
		previewStatusView = (TextView)findViewById(R.id.preview_status_view);
		downloadLayout = findViewById(R.id.download_layout);
		progressView = findViewById(R.id.progress_view);
		downloadTextView = (TextView)findViewById(R.id.download_text_view);
		containerLayout = (ViewGroup)findViewById(R.id.container_layout);
		previewProgressTextView = (TextView)findViewById(R.id.preview_progress_text_view);
	}
	
	protected void initListeners() {
		super.initListeners();
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Three cases in order: a file already on disk is opened; a running download this screen
		// listens to is paused; otherwise a new full download starts.
		downloadLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				File file = fileBrowseModel.getFile();
				if(file.exists()){
					FileUtil.openFile(getActivity(), file.getAbsolutePath());
					return;
				}
				
				ProgressListenerList progressListenerList = Downloader.downloadProgressMap.get(fileBrowseModel.getDownloadKey());
				// The contains check means only a download carrying this fragment's listener is
				// paused here; any other case starts a new downloadFile run.
				if(progressListenerList != null && progressListenerList.contains(progressListener)){
					progressListenerList.setCancel(true);
					downloadTextView.setText("继续下载");
				}
				else{
					try {
						downloadFile();
						// The label changes as soon as the thread is started; failures inside that
						// thread reach setViews2, not this catch.
						downloadTextView.setText("暂停下载");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Intent intent = getIntent();
		String uri = intent.getStringExtra("uri");
		String name =  intent.getStringExtra("name");
		long size =  intent.getLongExtra("size", 0);
		
		ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
		if(scheme == ImageDownloader.Scheme.FILE){
			String filePath = scheme.crop(uri);
			fileBrowseModel = new FileBrowseModel();
			fileBrowseModel.setLocalPath(filePath);
			
			File file = new File(filePath);
			// On this branch the size comes only from the file on disk, and the intent's size
			// extra is ignored.
			if(file.exists()){
				if(name == null || TextUtils.isEmpty(name))
					name = file.getName();
				
				fileBrowseModel.setSize(file.length());
			}
			fileBrowseModel.setName(name);
			
			if(!TextUtils.isEmpty(name)){
				// Extension mapping: "pdf" gives pdf, "txt" gives text, "html" gives html;
				// anything else, "htm" included, goes to the image probe.
				String ext = FileUtil.getFileExtentionsWithoutCase(name);
				if(ext.equals("pdf")){
					fileBrowseModel.setPreviewType("pdf");
				}
				else if(ext.equals("txt")){
					fileBrowseModel.setPreviewType("text");
				}
				else if(ext.equals("html")){
					fileBrowseModel.setPreviewType("html");
				}
				else{
					// 只解析图片尺寸，能识别出类型即按图片预览
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds only the header is read, so a recognised image sets
					// outMimeType without loading pixels. Local GIFs therefore preview as "image",
					// and an unrecognised file leaves the preview type unset, so preview() falls
					// back to setViews2.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);
					if(options.outMimeType != null)
						fileBrowseModel.setPreviewType("image");
				}
			}
		}
		else{
			// A model saved earlier for this uri is reused; otherwise a new one gets a local file
			// under the user root directory and is saved.
			fileBrowseModel = FileBrowseModel.getByUri(uri);
			if(fileBrowseModel == null){
				fileBrowseModel = new FileBrowseModel();
				fileBrowseModel.setUri(uri);
				fileBrowseModel.setName(name);
				fileBrowseModel.setSize(size);
				
				try {
					// A failure here is only logged, and the model is still saved.
					fileBrowseModel.makeNewFile(DirectoryUtil.getUserRootDir());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				fileBrowseModel.save();
			}
		}
		
		setViews();
	}
	
	protected void setViews(){	
		headBarTitleView.setText(fileBrowseModel.getName());
		iconView.setImageResource(FileUtil.getFileLargeIconByName(fileBrowseModel.getName()));
		nameView.setText(fileBrowseModel.getName());
		// A size of zero or less hides the size row.
		if(fileBrowseModel.getSize() > 0){
			sizeView.setVisibility(View.VISIBLE);
			sizeView.setText(FileUtil.getFileSize(fileBrowseModel.getSize()));
		}
		else{
			sizeView.setVisibility(View.GONE);
		}
		
		// Passing null only darkens the header and shows the empty container, so the preview area
		// is visible while loading.
		showContainerLayout(null);
		
		tryPreview();
	}
	
	/**
	 * Fallback screen, reached when preview fails, a download fails or a full download completes.
	 * It picks the button label from the saved state and the file on disk.
	 */
	protected void setViews2(){
		hideContainerLayout();
		
		if(TextUtils.isEmpty(fileBrowseModel.getPreviewStatus()))
			previewStatusView.setText("该文件暂不支持预览，下载后可以用其它应用打开");
		else
			previewStatusView.setText(fileBrowseModel.getPreviewStatus());
		
		File file = fileBrowseModel.getFile();
		
		// 80: 下载失败, 90: 下载成功
		if(fileBrowseModel.getState() == DownloadDiskModel.STATE_ERROR){
			setDownloadText("下载失败");
		}
		else if(file.exists() || fileBrowseModel.getState() == DownloadDiskModel.STATE_FINISHED){
			if(!file.exists()){
				setDownloadText("文件不存在");
			}
			else{
				setDownloadText("点击打开");
			}
		}
		else{
			File tmpFile = fileBrowseModel.getTmpFile();
			// Partial progress comes from the temp file, e.g. 500,000 of 2,000,000 bytes gives 25.
			if(fileBrowseModel.getSize() > 0)
				setProgress((int)(tmpFile.length() * 100d / fileBrowseModel.getSize()));
			
			// When a download for this key is running, attaching progressListener lets this
			// screen's bar follow it. Without one, the label offers a restart.
			if(Downloader.downloadProgressMap.contains(fileBrowseModel.getDownloadKey())){
				List<ProgressListener> listenerList = Downloader.downloadProgressMap.get(fileBrowseModel.getDownloadKey());
				if(listenerList != null){
					listenerList.add(progressListener);
					downloadTextView.setText("暂停下载");
				}
			}
			else{
				downloadTextView.setText("重新下载");
			}
		}
	}
	
	protected void setDownloadText(String text){
		downloadTextView.setText(text);
		// Each fixed label also resets the bar to zero width.
		setProgress(0);
	}
	
	protected void setProgress(int progress){
		// Before the first layout the measured width is 0; measure(0, 0) gives it a width so the
		// bar is not always empty.
		if(downloadLayout.getMeasuredWidth() == 0){
			downloadLayout.measure(0, 0);
		}
		
		android.view.ViewGroup.LayoutParams lp = progressView.getLayoutParams();
		// E.g. a 400 px wide layout at 25 percent gives a 100 px bar.
		lp.width = downloadLayout.getMeasuredWidth() * progress  / 100;
		progressView.setLayoutParams(lp);
	}
	
	protected void tryPreview(){
		// A file already on disk is previewed directly; otherwise the progress text is shown and a
		// preview download begins.
		File file = fileBrowseModel.getFile();
		if(file.exists()){
			preview();
		}
		else{
			previewProgressTextView.setVisibility(View.VISIBLE);
			downloadPreviewFile();
		}
	}
	
	/**
	 * Dispatches on the preview type string. An OutOfMemoryError sets a "too large" status, and
	 * any other Throwable, including an unknown or unset type, keeps the current status; both end
	 * in setViews2.
	 */
	protected void preview(){
		try {
			if("pdf".equals(fileBrowseModel.getPreviewType())){
				PDFView pdfView = new PDFView(getActivity());
				pdfView.openFile(fileBrowseModel.getLocalPath());
				
				showContainerLayout(pdfView);
			}
			else if("image".equals(fileBrowseModel.getPreviewType())){
				String path = fileBrowseModel.getLocalPath();
				
				PhotoView photoView = new PhotoView(getActivity());
				// The path is wrapped back into a file uri because the image loader takes uris.
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), photoView);
				
				showContainerLayout(photoView);
			}
			else if("gif".equals(fileBrowseModel.getPreviewType())){
				String path = fileBrowseModel.getLocalPath();
				
				GifImageView gifImageView = new  GifImageView(getActivity());
		        // The whole file is read into memory, so a very large GIF ends in the
		        // OutOfMemoryError branch.
		        gifImageView.setBytes(FileUtil.File2byte(path));
		        showContainerLayout(gifImageView);
		        gifImageView.startAnimation();
			}
			else if("html".equals(fileBrowseModel.getPreviewType())){
				File file = new File(fileBrowseModel.getLocalPath());
				
				CharsetDetector det = new CharsetDetector();
				TextLoader textLoader = TextLoader.create(getActivity(), Uri.fromFile(file), "simplified_chinese");
				String data = textLoader.read(det);
				// Text over 10,000,000 characters is treated as out of memory so it reuses the
				// "too large" message.
				if (data.length() > 10000000) {
				    throw new OutOfMemoryError();
				}
				
				WebView webView = new WebView(getActivity());
				showContainerLayout(webView);
				// The charset comes from the detector, filled in by the read above.
				webView.loadDataWithBaseURL(null, data, "text/html", det.getCharset(), null);
			}
			else if("text".equals(fileBrowseModel.getPreviewType())){
				File file = new File(fileBrowseModel.getLocalPath());
				
				CharsetDetector det = new CharsetDetector();
				TextLoader textLoader = TextLoader.create(getActivity(), Uri.fromFile(file), "simplified_chinese");
				String data = textLoader.read(det);
				
				int padding = UnitConverter.dip2px(getActivity(), 10);
				
				ScrollView scrollView =  new ScrollView(getActivity());
				scrollView.setBackgroundColor(Color.WHITE);
				TextView textView = new TextView(getActivity());
				textView.setPadding(padding, padding, padding, padding);
				textView.setTextColor(Color.BLACK);
				scrollView.addView(textView);
				
				showContainerLayout(scrollView);
				textView.setText(data);
			}
			else{
				// Reached for any unmatched type; the catch below turns it into setViews2.
				throw new Exception("unkonw previewType!");
			}
			
			isPreviewing = true;
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			fileBrowseModel.setPreviewStatus("该文件太大不支持预览，请尝试下载后用其它应用打开");
			setViews2();
		} 
		catch (Throwable e) {
			e.printStackTrace();
			setViews2();
		}
	}
	
	protected void showContainerLayout(View contentView){
		headBarLayout.setBackgroundColor(0xff1a1a1a);
		if(contentView != null)
			containerLayout.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    containerLayout.setVisibility(View.VISIBLE);
	}
	
	protected void hideContainerLayout(){
		// Restores the themed header color that showContainerLayout replaced with dark grey.
		theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
		previewProgressTextView.setVisibility(View.INVISIBLE);
	    containerLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Runs the download on a new thread. All UI changes from its callbacks are posted back with
	 * runOnUiThread.
	 */
	protected void downloadPreviewFile(){
		new Thread(){
			public void run(){
				try {
					FileBrowseDownloader downloader = new FileBrowseDownloader(fileBrowseModel){

						@Override
						protected ResponseContext doRequest() throws Exception {
							// Checks the response from super.doRequest before the download goes
							// on; any exception stores its message as the preview status and is
							// rethrown, so onFail can show it.
							ResponseContext responseContext = super.doRequest();
							
							try{
								if(!responseContext.isSuccess())
									throw new Exception(responseContext.getStatusCode() + " - " + responseContext.getResponseText());
								
								String contentType = responseContext.getContentType();
								if(TextUtils.isEmpty(contentType)){
									throw new Exception("contentType is empty!");
								}
								
								// 根据响应的内容类型决定预览方式
								MimeType mimeType = new MimeType(contentType);
								// Order matters: "application/pdf" gives pdf, "image/gif" gives
								// gif, "image/png" gives image, and "text/html" hits the html
								// subtype check before the generic text branch.
								if("pdf".equals(mimeType.getSubType())){
									fileBrowseModel.setPreviewType("pdf");
								}
								else if("image".equals(mimeType.getPrimaryType())){
									String ext = mimeType.getSubType();
									if("gif".equals(ext))
										fileBrowseModel.setPreviewType("gif");
									else
										fileBrowseModel.setPreviewType("image");
								}
								else if("html".equals(mimeType.getSubType())){
									fileBrowseModel.setPreviewType("html");
								}
								else if("text".equals(mimeType.getPrimaryType())){
									mimeType.getSubType();
									fileBrowseModel.setPreviewType("text");
								}
								else{
									throw new CustomException("该文件暂不支持预览，下载后可以用其它应用打开");
								}
								
								// The chosen preview type is saved so a reused model keeps it.
								fileBrowseModel.save();
								return responseContext;
							}
							catch (Exception e) {
								e.printStackTrace();
								String errorMsg = CustomException.formatMessage(e, "未知错误");
								fileBrowseModel.setPreviewStatus(errorMsg);
								throw e;
							}
						}
						
					};
					
					downloader.download(new PercentProgressListener() {

						@Override
						public void onPercentProgress(final int percent) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									previewProgressTextView.setText("正在加载" +  percent + "%");
								}
							});
						}
						
						@Override
						public void onSuccess() {
							super.onSuccess();
							
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									preview();
								}
							});
						}
						
						@Override
						public void onFail() {
							super.onFail();
							
							// The default message is used only when doRequest stored no more
							// specific one.
							if( TextUtils.isEmpty(fileBrowseModel.getPreviewStatus()) )
								fileBrowseModel.setPreviewStatus("下载预览文件失败");
							
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									setViews2();
								}
							});
						}
						
						@Override
						public void onComplete() {
							super.onComplete();
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The progress text is hidden whether the download succeeded
									// or failed.
									previewProgressTextView.setVisibility(View.INVISIBLE);
								}
							});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					
					// Errors thrown before the listener takes over still end in the fallback
					// screen.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setViews2();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Shared by full downloads and by setViews2's reattachment. getActivity is checked because
	 * callbacks can arrive after the fragment detaches.
	 */
	protected ProgressListener progressListener = new PercentProgressListener() {
		
		@Override
		public void onPercentProgress(final int percent) {
			Activity activity = getActivity();
			if(activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setProgress(percent);
				}
			});
		}
		
		@Override
		public void onProgress(long uploadedBytes, long totalBytes) {
			super.onProgress(uploadedBytes, totalBytes);
		}
		
		@Override
		public void onComplete() {
			super.onComplete();
			Activity activity = getActivity();
			if(activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// When a download ends, the labels are rebuilt from the state saved by
					// downloadFile.
					setViews2();
				}
			});
		}
	};
	
	protected void downloadFile(){
		new Thread(){
			public void run(){
				try {
					FileBrowseDownloader downloader = new FileBrowseDownloader(fileBrowseModel){

						@Override
						protected void onSuccess() {
							// The state is written and saved before super.onSuccess runs, and
							// likewise in onFail.
							fileBrowseModel.setState(DownloadDiskModel.STATE_FINISHED);
							fileBrowseModel.save();
							super.onSuccess();
						}
						
						@Override
						protected void onFail() {
							fileBrowseModel.setState(DownloadDiskModel.STATE_ERROR);
							fileBrowseModel.save();
							super.onFail();
						}
					};
					
					downloader.download(progressListener);
				} catch (Exception e) {
					e.printStackTrace();
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setViews2();
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	protected void initWithThemes() {
	}

	@Override
	public void onDestroy() {
		// Removes this fragment's listener so the running download no longer updates its views.
		ProgressListenerList progressListenerList = Downloader.downloadProgressMap.get(fileBrowseModel.getDownloadKey());
		if(progressListenerList != null)
			progressListenerList.remove(progressListener);
		super.onDestroy();
	}

}
