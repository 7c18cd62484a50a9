/*
 * Uploads a request body with progress, sharing one running upload per key through the static
 * uploadManager map. upload() registers the uploader, rebuilds the subclass's request with a
 * ProgressRequestBody whose callbacks become ProgressInfo items on uploadSubject, executes it on
 * an IO thread and stores the Response for getResponse(); the key is removed however the upload
 * ends.
 */
package com.quaviro.sled.http.file;

import com.quaviro.sled.exception.CancelException;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.extension.ProgressRequestBody;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public abstract class FileUploader {

	/**
	 * 正在上传的uploadKey
	 */
	public static HashMap<String, FileUploader> uploadManager = new HashMap<String, FileUploader>();
	
	protected Response response;
	protected String uploadKey;
	/**
	 * 生产者
	 */
	protected Observable<ProgressInfo> uploadObserable;
	/**
	 * 消费者。有上次的最后状态
	 */
	protected BehaviorSubject uploadSubject;

	public FileUploader(String uploadKey) {
		this.uploadKey = uploadKey;
		uploadSubject = BehaviorSubject.create();
	}

	protected abstract Request.Builder createRequestBuilder() throws Exception;

	protected abstract OkHttpClient.Builder createHttpClientBuilder() throws Exception;

	public Observable<ProgressInfo> upload() throws Exception {
		synchronized (uploadManager) {
			// A second uploader with the same key joins the running one's subject and, on
			// completion, copies that uploader's response into its own field so getResponse()
			// works on either instance.
			final FileUploader fileUploader = uploadManager.get(uploadKey);
			if (fileUploader != null) {
				return fileUploader.uploadSubject.doOnCompleted(new Action0() {
					@Override
					public void call() {
						try {
							response = fileUploader.response;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			uploadManager.put(uploadKey, this);
		}
		uploadObserable = Observable.create(new OnSubscribe<ProgressInfo>() {
			@Override
			public void call(final Subscriber<? super ProgressInfo> subscriber) {
				try {
					subscriber.onStart();
					OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();
					Request.Builder requestBuilder = createRequestBuilder();
					Request request = requestBuilder.build();
					// The progress callback runs while OkHttp writes the body; throwing
					// CancelException there aborts the write once the subscriber has gone, and the
					// catch below then ends without onError.
					ProgressRequestBody requestBody = new ProgressRequestBody(requestBuilder.build().body()) {
						@Override
						public void progress(long transferred, long total) {
							if (subscriber.isUnsubscribed()) {
								throw new CancelException();
							}
							ProgressInfo progressInfo = new ProgressInfo();
							progressInfo.transferred = transferred;
							progressInfo.total = total;
							subscriber.onNext(progressInfo);
						}
					};
					requestBuilder = request.newBuilder().method(request.method(), requestBody);
					Response response = httpClientBuilder.build().newCall(requestBuilder.build()).execute();
					// The response is stored before onCompleted so completion handlers can read
					// it; completion is signalled for any status code, leaving status checks to
					// callers.
					FileUploader.this.response = response;
					subscriber.onCompleted();
				} catch (Throwable error) {
					if (error instanceof CancelException) {
						return;
					}
					Exceptions.throwIfFatal(error);
					subscriber.onError(error);
				} finally {
					synchronized (uploadManager) {
						uploadManager.remove(uploadKey);
					}
				}
			}
		});
		uploadObserable.subscribeOn(Schedulers.io()).subscribe(uploadSubject);
		return uploadSubject;
	}

	public BehaviorSubject getUploadSubject() {
		return uploadSubject;
	}

	public Response getResponse() {
		return response;
	}
}
