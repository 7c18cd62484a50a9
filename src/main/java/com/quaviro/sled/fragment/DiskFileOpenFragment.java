/*
 * Downloads a remote file into the disk directory with resumable HTTP range requests, shows its
 * progress, and then offers to save or open it. initData turns the intent extras into a final file
 * and a ".tmp" sibling; onViewCreated starts a background download only when the final file is
 * absent. downloadCore keeps its offset, total size and ETag in a DiskFileDownloadModel keyed by
 * URL, so a later visit can continue from there. It appends to the temp file, renames it on the UI
 * thread when done, and then opens it. finish sets isCancel, which the download loop checks after
 * each chunk.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DiskFileDownloadModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DiskFileOpenFragment extends CMBaseFragment{
	/**
	 * Resolved once when the class loads, so every instance writes into the same directory.
	 */
	public final static String DOWNLOAD_DIR = DirectoryUtil.getDiskDirectory();
	/**
	 * Hashes the URL into the local name, so the same URL maps to the same files on every visit,
	 * which is what lets a partial download be found and resumed.
	 */
	protected Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
	
	protected View backView;
	protected View bodyView;
	protected View optionView;
	protected TextView titleView;
	protected TextView nameView; 
	protected View tipsView; 
	protected ProgressBar progressBar; 
	
	protected int resType;
	protected String url;
	protected String groupId;
	protected String rawFileName;
	protected String fileName;
	protected long size;
	protected String filePath;
	protected File file;
	protected File tmpFile;
	
	/**
	 * Written by finish on the UI thread and read by the download thread after each written chunk.
	 */
	protected boolean isCancel;
	
	protected DiskFileDownloadModel model;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Must run here because onViewCreated reads file, which initData assigns.
		initData();
		return inflater.inflate(R.layout.blog_res_activity, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only the renamed final file counts as finished; a leftover .tmp file still triggers
		// download, which resumes it if stored state exists.
		if(!file.exists()) {
			download(); 
			progressBar.setVisibility(View.VISIBLE);
			tipsView.setVisibility(View.GONE);	
		}
		else {
			progressBar.setVisibility(View.GONE);
			tipsView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void initData() {
		Intent intent = getIntent();
		resType = intent.getIntExtra("resType", -1);
		url = intent.getStringExtra("url");
		groupId = intent.getStringExtra("groupId");
		rawFileName = intent.getStringExtra("fileName"); 
		size = intent.getLongExtra("size", 0);
		fileName = fileNameGenerator.generate(url);
		// Example: a URL hashed to H with fileName "docs/a.pdf" gives "H_a.pdf"; getName drops any
		// directory part of the supplied name.
		if(!TextUtils.isEmpty(rawFileName)) 
			fileName += "_" + new File(rawFileName).getName();
		
		filePath = new StringBuilder(DOWNLOAD_DIR).append(File.separator).append(fileName).toString();
		file = new File(filePath);
		// Bytes land here first and are renamed to file only after the stream ends, so file never
		// holds a partial download.
		tmpFile = new File(filePath + ".tmp");
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		optionView = findViewById(R.id.option_view);
		titleView = (TextView) findViewById(R.id.head_bar_title_view);
		bodyView = findViewById(R.id.body_view);
		nameView = (TextView) findViewById(R.id.name_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		tipsView = findViewById(R.id.tips_view);
		
		// Progress is reported as a whole percentage, 0 to 100.
		progressBar.setMax(100);
		nameView.setText(rawFileName);
	} 
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}); 
		
		final String saveDiskName = "保存到" + getString(R.string._str_disk_name); 
		optionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] item = new String[] {"另存为", "打开"};
				final String[] finalItem = item;
				final ActionSheet actionSheet = new ActionSheet(getActivity());
				actionSheet.show(finalItem, new Method.Action1<Integer>() { 
					@Override
					public void invoke(Integer index) {
						if (finalItem[index].equals(saveDiskName)) {
							if (file.exists())
								ModuleApiManager.getDiskApi().goDiskSave(
										getActivity(), 2, 0,
										file.getAbsolutePath());
							else
								Toast.makeText(getActivity(), "下载中，请稍后...",
										Toast.LENGTH_SHORT).show();
						} else if (finalItem[index].equals("另存为")) {
							// Each action needs the finished file; while downloading, a toast is
							// shown instead.
							if (file.exists())
								ModuleApiManager.getDiskApi().goLocalSave(
										getActivity(), 2,
										file.getAbsolutePath());
							else
								Toast.makeText(getActivity(), "下载中，请稍后...",
										Toast.LENGTH_SHORT).show();
						}else if (finalItem[index].equals("打开")) {
							if (file.exists())
								openFile();
							else
								Toast.makeText(getActivity(), "下载完毕后才能打开，请稍后...",
										Toast.LENGTH_SHORT).show();
						}
						// Runs after any choice, including those that only showed a toast.
						actionSheet.hide();
					}
				});

			}
		});
		titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletes both the final and the temp file and drops the stored offset, so the
				// next download starts from zero.
				clearDownload();
				Toast.makeText(getActivity(), "清除成功！", Toast.LENGTH_SHORT).show();
			}
		});
		
		bodyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFile();
			}
		});
	}
	
	@Override
	public void finish() {
		// Set before finishing so the download thread stops at its next chunk; the temp file and
		// saved model stay for a later resume.
		isCancel = true;
		super.finish();
	}
	
	protected void download() {
		Toast.makeText(getActivity(), "开始下载...", Toast.LENGTH_LONG).show();
		
		// Network and file I/O run off the UI thread; all UI updates from there are posted back.
		new Thread(){
			public void run(){
				downloadCore();
			}
		}.start();
	}
	
	protected void clearDownload() {
		file.delete();
		tmpFile.delete();
		DiskFileDownloadModel.remove(url);
	}
	
	protected void downloadCore() {
		try { 
			// State is looked up by URL; when none exists the temp file is recreated empty and
			// position starts at 0.
			model = DiskFileDownloadModel.get(url);
			if(model == null) {
				model = new DiskFileDownloadModel();
				model.setUrl(url);
				model.setFileName(rawFileName);
				model.setPosition(0);
				if(tmpFile.exists())
					tmpFile.delete();
				tmpFile.createNewFile();
			}
			LogPrint.debug(HttpRequestClient.TAG, url);
			HttpRequest httpRequest = HttpRequestClient.createHttpClient();
			RequestContext requestContext = HttpRequestClient.createRequestContext();
			requestContext.setUrl(url);
			requestContext.setType(HttpRequest.HttpType.GET);
			if(!TextUtils.isEmpty(groupId))
				requestContext.addHeader("groupId", groupId);
			
			if(!TextUtils.isEmpty(model.getServerId())) {
				// Resume is only tried when an ETag was stored. With If-Range, a server whose copy
				// changed sends the whole file instead of the range. Example: position 300000
				// gives "bytes=300000-".
				requestContext.addHeader("Range", "bytes="+model.getPosition()+"-");
				requestContext.addHeader("If-Range", model.getServerId());
			} 
			
			ResponseContext responseContext = httpRequest.request(requestContext);
			if(responseContext.getStatusCode() >= 200 && responseContext.getStatusCode() < 300) {
				// Anything but 206 carries the whole body, so the download restarts from zero.
				boolean full = responseContext.getStatusCode() != 206;
				if(full) {
					model.setPosition(0);
					model.setSize(0);
					model.setServerId(null);
				}
				// On a 206 the size from the first session is kept, since Content-Length then
				// counts only the remaining bytes.
				if(model.getSize() == 0)
					model.setSize(responseContext.getHeaders().getLong("Content-Length"));
				
				if(TextUtils.isEmpty(model.getServerId()))
					model.setServerId(responseContext.getHeaders().getString("ETag"));
				
				InputStream is = responseContext.getHttpEntity().getContent();
				// Appends when resuming a 206 and truncates when the server sent the whole body.
				FileOutputStream fos = new FileOutputStream(tmpFile, !full);
				try { 
					byte[] bytes = new byte[1024 * 100];
					int len;
					while((len = is.read(bytes)) != -1) {
						fos.write(bytes, 0, len);
						
						model.setPosition(model.getPosition() + len);
						// Saving after every chunk of up to 100 KB lets a killed process resume at
						// the last written byte.
						model.save();
						LogPrint.debug(HttpRequestClient.TAG, "p:"+model.getPosition());
						// Example: position 512000 of size 1024000 gives 50.
						setProgressBar((int)(model.getPosition() * 100.0 / model.getSize()));
						// cancelled: keep the partial file for a later resume
						if(isCancel) {
							return;
						}
					}
					downloadComplete();
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrown to the outer catch, which shows the failure toast; finally closes
					// both streams first.
					throw e;
				}
				finally {
					is.close();
					fos.close();
				}
			} 
			else if(responseContext.getStatusCode() == 412 || responseContext.getStatusCode() == 416) {
				// 412 or 416 means the stored range or validator was rejected, so state is dropped
				// and the request repeats from zero, this time without Range headers.
				DiskFileDownloadModel.remove(url);
				model = null;
				downloadCore();	
			}
			else {
				// Any other status ends in the outer catch and the failure toast.
				throw new Exception("diskfile download fail!");	
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Toasts must be shown from the UI thread, not the download thread.
			runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					Toast.makeText(getActivity(), "下载失败...", Toast.LENGTH_LONG).show(); 
				}
			});
		}
	}
	
	protected void downloadComplete() {
		runOnUiThread(new Runnable() { 
			@Override
			public void run() {

				// The rename happens before openFile, which opens the final path.
				tmpFile.renameTo(file); 
				DiskFileDownloadModel.remove(url);
				progressBar.setVisibility(View.GONE);
				tipsView.setVisibility(View.VISIBLE);
				openFile();
			}
		});
	}
	
	protected void setProgressBar(final int progress) {
		// Called from the download thread, so the update is posted to the bar's view.
		progressBar.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});
	}
	
	protected void openFile() {
		FileUtil.openFile(getActivity(), file.getAbsolutePath());
	}
	
	/**
	 * 读取输入流直到结尾，返回读出的所有内容。
	 * 
	 * @param in
	 *            输入流
	 * @param enc
	 *            编码。如果为空则使用默认编码
	 * @return 读出的内容
	 * @throws IOException
	 *             发生错误时抛出
	 */
	public static String readToEnd(InputStream in, String enc)
			throws IOException {
		StringBuilder bldr = new StringBuilder();

		InputStreamReader isr;
		// An empty or null enc uses the platform default charset.
		if (TextUtils.isEmpty(enc)) {
			isr = new InputStreamReader(in);
		} else {
			isr = new InputStreamReader(in, enc);
		}
		BufferedReader stream = new BufferedReader(isr);
		String line = stream.readLine();
		while (line != null) {
			// Every line, including the last, ends with "\r\n" whatever the input used; "a\nb"
			// becomes "a\r\nb\r\n".
			bldr.append(line).append("\r\n");
			line = stream.readLine();
		}

		return bldr.toString();
	}
}
