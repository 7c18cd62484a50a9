/*
 * Downloads a file with resume support, sharing one running download per key through the static
 * downloadManager map. download() registers the downloader and, on an IO thread, uses
 * getInputStream and doRequest to fetch the part of tmpFile still missing, guarded by an ETag kept
 * in a side file, appending the body to tmpFile while ProgressInfo items go out through
 * downloadSubject. On success tmpFile is renamed to saveFile; however the run ends, the key is
 * freed.
 */
package com.quaviro.sled.http.file;

import android.text.TextUtils;

import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.extension.ProgressResponseBody;
import okhttp3.extension.ResponseException;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * 文件下载
 */
public abstract class FileDownloader {

	// 正在下载的downkey
	public static HashMap<String, FileDownloader> downloadManager = new HashMap<String, FileDownloader>();
	
	protected String downloadKey;
	protected File saveFile;
	protected File tmpFile;
	protected FileOutputStream fos;
	protected Observable<ProgressInfo> downloadObserable;// 生产者
	protected BehaviorSubject downloadSubject;// 消费者。有上次的最后状态

	public FileDownloader(String downloadKey, File saveFile, File tmpFile) {
		this.downloadKey = downloadKey;
		this.saveFile = saveFile;
		this.tmpFile = tmpFile;
		downloadSubject = BehaviorSubject.create();
	}
	
	protected abstract Request.Builder createRequestBuilder() throws Exception;

	protected abstract OkHttpClient.Builder createHttpClientBuilder() throws Exception;

	/**
	 * A 4096-byte tmpFile yields Range: bytes=4096-, plus If-Range so a changed ETag brings the
	 * whole file back as 200. Unsubscribing during a blocking call shows up as CancelException
	 * once it returns; a final non-2xx status becomes ResponseException.
	 */
	protected Response doRequest(final Subscriber<? super ProgressInfo> subscriber) throws Exception {
		OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();
		Request.Builder requestBuilder = createRequestBuilder();
		if (tmpFile.exists()) {
			requestBuilder.addHeader("Range", "bytes=" + tmpFile.length() + "-");
			String etag = getEtag();
			if (!TextUtils.isEmpty(etag)) {
				requestBuilder.addHeader("If-Range", etag);
			}
		}
		Response response = httpClientBuilder.build().newCall(requestBuilder.build()).execute();
		if (subscriber.isUnsubscribed()) {
			throw new CancelException();
		}
		// 412 / 416: the partial range is no longer valid, download again from the start
		if (response.code() == 412 || response.code() == 416) {
			// Retried once for the full body, closing the rejected response first.
			requestBuilder.removeHeader("If-Range");
			requestBuilder.removeHeader("Range");
			response.close();
			response = httpClientBuilder.build().newCall(requestBuilder.build()).execute();
			if (subscriber.isUnsubscribed()) {
				throw new CancelException();
			}
		}
		if (!response.isSuccessful()) {
			throw new ResponseException(response);
		}
		return response;
	}

	public Observable<ProgressInfo> download() {
		// A download already running under this key is joined; its BehaviorSubject replays the
		// latest ProgressInfo to the new subscriber.
		synchronized (downloadManager) {
			FileDownloader fileDownloader = downloadManager.get(downloadKey);
			if (fileDownloader != null) {
				return fileDownloader.downloadSubject;
			}
			downloadManager.put(downloadKey, this);
		}
		FileUtil.checkParentFile(saveFile);
		FileUtil.checkParentFile(tmpFile);
		downloadObserable = Observable.create(new OnSubscribe<ProgressInfo>() {
			@Override
			public void call(Subscriber<? super ProgressInfo> subscriber) {
				InputStream is = null;
				try {
					subscriber.onStart();
					if (saveFile.exists()) {
						saveFile.delete();
					}
					is = getInputStream(subscriber);
					byte[] bytes = new byte[1024];
					int len;
					while ((len = is.read(bytes)) != -1) {
						// Unsubscribing stops the copy without onError, keeping the bytes already
						// in tmpFile for a later resume.
						if (subscriber.isUnsubscribed()) {
							return;
						}
						fos.write(bytes, 0, len);
						// A 10 ms pause after each chunk of up to 1024 bytes keeps the copy near
						// 100 KB per second or less.
						Thread.sleep(10);
					}
					if (tmpFile.length() == 0) {
						throw new Exception("file size zero!");
					}
					fos.close();
					fos = null;
					if (!tmpFile.renameTo(saveFile)) {
						throw new IOException("rename failed: " + saveFile.getAbsolutePath());
					}
					subscriber.onCompleted();
				} catch (final Throwable error) {
					try {
						if (fos != null) {
							fos.close();
							fos = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Cancellation ends silently; fatal JVM errors are rethrown and the rest reach
					// subscribers through onError.
					if (error instanceof CancelException) {
						return;
					}
					error.printStackTrace();
					Exceptions.throwIfFatal(error);
					subscriber.onError(error);
				} finally {
					FileUtil.closeQuietly(fos);
					fos = null;
					FileUtil.closeQuietly(is);
					synchronized (downloadManager) {
						downloadManager.remove(downloadKey);
					}
				}
			}
		});
		downloadObserable.subscribeOn(Schedulers.io()).subscribe(downloadSubject);
		return downloadSubject;
	}
	
	/**
	 * Stores any new ETag, then maps body progress to subscriber.onNext. A 200 means the full file
	 * came back, so tmpFile is deleted; any other 2xx keeps it and hands its length to setOffset.
	 */
	protected InputStream getInputStream(final Subscriber<? super ProgressInfo> subscriber) throws Exception {
		Response response = doRequest(subscriber);
		String etag = response.header("ETag");
		if (!TextUtils.isEmpty(etag)) {
			saveEtag(etag);
		}
		
		ProgressResponseBody responseBody = new ProgressResponseBody(response.body());
		ProgressListener progressListener = new ProgressListener() {
			@Override
			public void onProgress(long transferred,long total) {
				ProgressInfo progressInfo = new ProgressInfo();
				progressInfo.transferred = transferred;
				progressInfo.total = total;
				subscriber.onNext(progressInfo);
			}
		};
		responseBody.setProgressListener(progressListener);
		if (response.code() == 200) {
			this.tmpFile.delete();
		} else {
			progressListener.setOffset(tmpFile.length());
		}
		InputStream is = responseBody.byteStream();
		// Append mode puts resumed bytes after the saved ones; after a 200 the file was just
		// deleted, so it starts empty.
		fos = new FileOutputStream(tmpFile, true);
		return is;
	}

	/**
	 * The ETag is read from and written to "<saveFile path>.etag"; null here means only Range is
	 * sent.
	 */
	protected String getEtag() throws Exception {
		String etagFilePath = this.saveFile.getAbsolutePath() + ".etag";
		File etagFile = new File(etagFilePath);
		String etag = null;
		if (etagFile.exists()) {
			etag = InputStreamUtil.readToEnd(new FileInputStream(etagFile));
		}
		return etag;
	}
	
	protected void saveEtag(String etag) throws Exception {
		String etagFilePath = this.saveFile.getAbsolutePath() + ".etag";
		InputStream is = new ByteArrayInputStream(etag.getBytes());
		InputStreamUtil.saveToFile(is, etagFilePath);
	}
	
	public BehaviorSubject getDownloadSubject() {
		return downloadSubject;
	}
}
