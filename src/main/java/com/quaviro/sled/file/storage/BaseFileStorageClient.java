/*
 * Client for a file-storage service built on OkHttp and RxJava. Uploads and downloads run through
 * FileUploader and FileDownloader observables that are debounced to 500 ms and then awaited, so
 * putFile and getFile block the caller until the stream terminates. Subclasses provide the OkHttp
 * client builder and the default request setup that the put and get request builders receive. The
 * URL helpers build a get-file request only to read its URL.
 */
package com.quaviro.sled.file.storage;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;

public abstract class BaseFileStorageClient {
	
	public PutFileResponseContext putFile(
			final String fileName,
			final File file,
			final String accessId,
			final Integer accessType,
			Subscriber<ProgressInfo> subscriber) throws Exception{
		// A null or empty fileName falls back to the file's own name.
		final String finalFileName = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
		final FileUploader fileUploader = new FileUploader(getUploadKey(file)){

            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return BaseFileStorageClient.this.createHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
            	PutFileRequestBuilder requestContext = BaseFileStorageClient.this.createPutFileRequestContext();
                requestContext.setFileName(finalFileName);
                requestContext.setFile(file);
                requestContext.setAccessId(accessId);
                requestContext.setAccessType(accessType);
                return requestContext;
            }
        };
        
        // A one-element array lets the callback set a flag that this method then reads, and
        // fileUploader doubles as the lock and the wait/notify monitor.
        final boolean[] uploadDone = {false};
        // debounce drops each progress item that another follows within 500 ms, so the subscriber
        // sees only values before pauses and the last value. doOnTerminate fires on both
        // completion and error and wakes the waiting thread.
        Observable<ProgressInfo> uploadObservable = fileUploader.upload()
                .debounce(500, TimeUnit.MILLISECONDS)
                .doOnTerminate(new Action0() {
					@Override
					public void call() {
						synchronized (fileUploader) {
							uploadDone[0] = true;
							fileUploader.notifyAll();
						}
					}
				});
		
        // Without a subscriber, a no-op subscription is still made, with errors going to
        // EmptyThrowableAction, so doOnTerminate has a subscribed stream to fire on and the wait
        // below can end.
        if(subscriber == null){
        	uploadObservable.subscribe(new Action1<ProgressInfo>() {

				@Override
				public void call(ProgressInfo progressInfo) {
					
				}
			}, new EmptyThrowableAction());
        }
        else {
        	uploadObservable.subscribe(subscriber);
        }
		
		// The loop re-checks the flag, so neither a terminate that fired before wait nor a
		// spurious wakeup ends the wait wrongly.
		synchronized (fileUploader) {
			while (!uploadDone[0])
				fileUploader.wait();
		}

		PutFileResponseContext putFileResponseContext = new PutFileResponseContext();
		putFileResponseContext.setInnerResponseContext(fileUploader.getResponse());
		
		return putFileResponseContext;
	}
	
	/**
	 * A single synchronous call with no progress reporting. The raw Response is wrapped as it is,
	 * so a non-2xx status does not throw here.
	 */
	public PutFileResponseContext putFile(PutFileRequestBuilder requestContext) throws Exception {
		OkHttpClient.Builder builder = createHttpClientBuilder();
		OkHttpClient httpClient = builder.build();
		Call call = httpClient.newCall(requestContext.build());
		Response response = call.execute();
		
		PutFileResponseContext putFileResponseContext = new PutFileResponseContext();
		putFileResponseContext.setInnerResponseContext(response);
		
		return putFileResponseContext;
	}

	public String makeGetFileUrl(String fileId){
		return makeGetFileUrl(fileId, 0, 0);
	}

	public String makeGetFileUrl(String fileId, int maxHeight, int maxWidth) {
		GetFileRequestBuilder getFileRequestContext = createGetFileRequestContext();
		getFileRequestContext.setFileId(fileId);
		getFileRequestContext.setSize(maxHeight, maxWidth);
		// The request is built only to read its URL; nothing is sent.
		Request request = getFileRequestContext.build();
        return request.url().toString();
	}
	
	public Response getFile(String fileId, int maxHeight, int maxWidth) throws Exception{
		GetFileRequestBuilder getFileRequestContext = createGetFileRequestContext();
		getFileRequestContext.setFileId(fileId);
		getFileRequestContext.setSize(maxHeight, maxWidth);
		return getFile(getFileRequestContext);
	}

	public Response getFile(GetFileRequestBuilder requestContext) throws Exception {
		OkHttpClient.Builder builder = createHttpClientBuilder();
		OkHttpClient httpClient = builder.build();
		Call call = httpClient.newCall(requestContext.build());
		// Returns the open Response, and the caller must close its body.
		return call.execute();
	}

	public void getFile(String fileId, String saveFilePath, final ProgressListener progressListener) throws Exception {
		getFile(fileId, saveFilePath, 0, 0, progressListener);
	}

	public String getUploadKey(File file){
		// getAbsoluteFile prints as the absolute path, so a file at /sdcard/a.jpg gets the key
		// filestorage_/sdcard/a.jpg.
		return "filestorage_" + file.getAbsoluteFile();
	}

	public String getDownloadKey(String saveFilePath){
		// The path is used as given, not made absolute, so relative and absolute forms of one
		// target give different keys.
		return "filestorage_" + saveFilePath;
	}

	public void getFile(String fileId, String saveFilePath, int maxHeight, int maxWidth,
		final ProgressListener progressListener) throws Exception {
		// Errors are printed and reported to the listener as onFail then onComplete. The listener
		// never gets onSuccess.
		getFile(fileId, saveFilePath, maxHeight, maxWidth, new Subscriber<ProgressInfo>() {
			@Override
			public void onCompleted() {
				if(progressListener != null)
					progressListener.onComplete();
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				if(progressListener != null) {
					progressListener.onFail();
					progressListener.onComplete();
				}
			}

			@Override
			public void onNext(ProgressInfo progressInfo) {
				if(progressListener != null)
					progressListener.progressTransferred(progressInfo.transferred, progressInfo.total);
			}
		});
	}

	public void getFile(String fileId, String saveFilePath, int maxHeight, int maxWidth,
		Subscriber<ProgressInfo> subscriber) throws Exception {
		// Throws when fileId is empty, before anything is subscribed.
		final FileDownloader fileDownloader = createFileDownloader(fileId, saveFilePath, maxHeight, maxWidth);

		//防止回调过于频繁
		final boolean[] downloadDone = {false};
		// doOnTerminate covers both completion and error, so the wait below ends either way.
		Observable<ProgressInfo> downloadObservable = fileDownloader.download()
				.debounce(500, TimeUnit.MILLISECONDS)
				.doOnTerminate(new Action0() {
					@Override
					public void call() {
						synchronized (fileDownloader) {
							downloadDone[0] = true;
							fileDownloader.notifyAll();
						}
					}
				});

		downloadObservable.subscribe(subscriber);

		// The caller returns once the stream has terminated. Because the flag is set before the
		// subscriber's own terminal callback, that callback may still be running at that point.
		synchronized (fileDownloader) {
			while (!downloadDone[0])
				fileDownloader.wait();
		}
	}

	public FileDownloader createFileDownloader(String fileId, String saveFilePath, final int maxHeight, final int maxWidth) throws Exception {
		if(TextUtils.isEmpty(fileId))
			throw new Exception("url empty!");

		String key = getDownloadKey(saveFilePath);
		final File saveFile = new File(saveFilePath);
		// fileId doubles as the full URL when it starts with HTTP; createRequestBuilder checks
		// this.
		final String url = fileId;
		// Bytes go to saveFilePath plus .tmp, for example /x/a.jpg.tmp, and saveFile is the final
		// target.
		String tmpFilePath = saveFilePath + ".tmp";
		File tmpFile = new File(tmpFilePath);

		FileDownloader downloader = new FileDownloader(key, saveFile, tmpFile) {
			@Override
			protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
				return BaseFileStorageClient.this.createHttpClientBuilder();
			}

			@Override
			protected Request.Builder createRequestBuilder() throws Exception {
				//对于直接以HTTP开头作为url的，不调用服务端接口去取缩略图
				GetFileRequestBuilder getFileRequestContext = BaseFileStorageClient.this.createGetFileRequestContext();
				Request.Builder builder;
				// Both branches get requestInitDefault. The direct builder calls it here, and the
				// get-file builder already received it in createGetFileRequestContext.
				if(HttpRequest.isStartWithHTTP(url)) {
					builder = new Request.Builder();
					BaseFileStorageClient.this.requestInitDefault(builder);
					builder.url(url);
				}
				else {
					builder = getFileRequestContext;
					getFileRequestContext.setFileId(url);
					getFileRequestContext.setSize(maxHeight, maxWidth);
				}
				return builder;
			}
		};

		return downloader;
	}

	/**
	 * The outcome depends only on whether saveFile exists after the transfer. A null listener is
	 * skipped, and onComplete follows either outcome.
	 */
	protected void getFileCallback(File saveFile, ProgressListener progressListener) {
		if(progressListener != null){
			if(saveFile.exists())
				progressListener.onSuccess();
			else
				progressListener.onFail();
			progressListener.onComplete();
		}
	}

	public PutFileRequestBuilder createPutFileRequestContext() {
		PutFileRequestBuilder requestContext = new PutFileRequestBuilder();
		// Subclass defaults are applied at creation, before any caller sets fields on the builder.
		requestInitDefault(requestContext);
		return requestContext;
	}

	public GetFileRequestBuilder createGetFileRequestContext() {
    	GetFileRequestBuilder requestContext = new GetFileRequestBuilder();
		requestInitDefault(requestContext);
		return requestContext;
    }

	protected abstract OkHttpClient.Builder createHttpClientBuilder() throws Exception;
	protected abstract void requestInitDefault(Request.Builder requestContext);

	/**
	 * Makes a synchronous form POST of fileId and folder to the store/shareToDropbox path under
	 * FILE_STORAGE_URL. When result.isS() is false, it throws a CustomException carrying
	 * result.getM(), which formatMessage passes through.
	 */
	public void shareToNewDisk(String fileId, String folder) throws Exception {
		FormBody.Builder formBodyBuilder = new FormBody.Builder()
				.add("fileId", fileId)
				.add("folder", folder);
		Request.Builder requestBuilder = new Request.Builder()
				.url(HttpRequest.packUrl(ATCompileUtil.FILE_STORAGE_URL, "store/shareToDropbox"))
				.post(formBodyBuilder.build());
		Call call = createHttpClientBuilder().build().newCall(requestBuilder.build());
		Response response = call.execute();
		// string() reads the whole body and closes it.
		DataResult<JSONObject> result = new DataResult<>(response.body().string());
		if(!result.isS())
			throw new CustomException(result.getM());
	}
}
