/*
 * Downloads a file once per key even when several callers ask for it at the same time. The first
 * caller for a key puts a listener list in the static map and runs the transfer. The request
 * resumes from the temp file when one exists, the body is streamed into the temp file, and the
 * temp file is renamed to the save file. In the finally block it calls back every listener, wakes
 * the waiting callers and removes the map entry. Later callers add their listener and wait on that
 * list's monitor. Subclasses supply the HTTP request, the request context and ETag storage, and
 * may hook onStart, onSuccess, onFail and onComplete.
 */
package com.quaviro.sdk.disk;

import android.text.TextUtils;

import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

public abstract class Downloader {
	/**
	 * Maps a download key to the listener list of the transfer running for it. An entry lives only
	 * from the owner's put until its finally block removes it.
	 */
	public static final Hashtable<String, ProgressListenerList> downloadProgressMap = new Hashtable<String, ProgressListenerList>();
	protected File saveFile;
	protected File tmpFile;
	protected String downloadKey;
	/**
	 * The list this instance started or joined. doRequest polls its cancel flag, so it is set
	 * before doRequest runs.
	 */
	protected ProgressListenerList progressListenerList;
	
	public Downloader(String downloadKey, File saveFile, File tmpFile) {
		this.downloadKey = downloadKey;
		this.saveFile = saveFile;
		this.tmpFile = tmpFile;
		
		FileUtil.checkParentFile(saveFile);
		FileUtil.checkParentFile(tmpFile);
	}
	
	public void download(ProgressListener progressListener) throws Exception {
		// An existing save file counts as done: downloadCallback sees it and reports success
		// without any request.
		if (saveFile.exists()) {
			downloadCallback(false, progressListener);
		} else {
			ProgressListenerList newProgressListenerList = new ProgressListenerList();
			
			// The get and the put share one lock, so only one caller per key becomes the owner and
			// every later caller gets that owner's list.
			synchronized (downloadProgressMap) {
				progressListenerList = downloadProgressMap.get(downloadKey);
				
				if (progressListenerList == null) {
					downloadProgressMap.put(downloadKey, newProgressListenerList);
				}
			}
			
			if (progressListenerList != null) {
				// The owner removes the entry while holding this same monitor. If the map no
				// longer holds this list, the callbacks and notifyAll have already run, and
				// waiting here would never be woken.
				synchronized (progressListenerList) {
					if (downloadProgressMap.get(downloadKey) != progressListenerList) {
						// The transfer has already ended and called back its listeners.
						if (progressListener != null) {
							downloadCallback(progressListenerList.isCancel(), progressListener);
						}
					} else {
						if (progressListener != null) {
							progressListenerList.add(progressListener);
						}
						
						// wait releases the monitor. The owner's finally block calls this caller's
						// listener and then notifyAll under the same monitor. A joining caller
						// gets no exception on failure; it learns the outcome only through its
						// listener.
						progressListenerList.wait();
					}
				}
			} else {
				// This caller owns the transfer and must reach the finally block below, which
				// calls back and releases every joiner.
				progressListenerList = newProgressListenerList;
				
				if (progressListener != null) {
					progressListenerList.add(progressListener);
				}
				
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				
				try {
					onStart();
					
					ResponseContext responseContext = doRequest();
					
					// The ETag is stored so that a later resume can send it as If-Range.
					String etag = JsonUtil.getString(responseContext.getHeaders(), "ETag");
					
					if (!TextUtils.isEmpty(etag)) {
						saveEtag(etag);
					}
					
					final List<ProgressListener> finalProgressListenerList = progressListenerList;
					// Fans each progress report out to every listener. It locks the list because
					// joiners may add listeners while the report runs.
					final ProgressListener responseProgressListener = new ProgressListener() {

						@Override
						public void onProgress(long progress, long total) {
							synchronized (finalProgressListenerList) {
								for (ProgressListener progressListener : finalProgressListenerList) {
									progressListener.progressTransferred(progress, total);
								}
							}
						}

					};
					
					responseContext.setProgressListener(responseProgressListener);
					
					// An error status is thrown; the finally block then reports cancel or fail,
					// because no save file exists.
					if (responseContext.getStatusCode() >= 400) {
						throw new Exception("http status " + responseContext.getStatusCode());
					}
					
					// A 200 carries the whole body, so the partial file is dropped. Any other
					// non-error status starts progress at the bytes already on disk.
					if (responseContext.getStatusCode() == 200) {
						tmpFile.delete();
					} else {
						responseProgressListener.setOffset(tmpFile.length());
					}
					
					inputStream = responseContext.getData();
					// Append mode lets a partial response continue after the bytes on disk. After
					// a 200 the delete above makes it start from an empty file.
					fileOutputStream = new FileOutputStream(tmpFile, true);
		
					byte[] buff = new byte[1024];
					int index = 0;
					long addup = 0;
		
					long lastWriteTime = System.currentTimeMillis();
					long newLastWriteTime;
					long distanceTime;
					
					while ((index = inputStream.read(buff)) != -1) {
						// Cancel is checked once per chunk of up to 1024 bytes. The
						// CancelException reaches the finally block, where each listener gets
						// onCancel.
						if (progressListenerList.isCancel()) {
							throw new CancelException();
						}
						
						fileOutputStream.write(buff, 0, index);
						addup += index;
		
						newLastWriteTime = System.currentTimeMillis();
						distanceTime = newLastWriteTime - lastWriteTime;
						
						// report the speed about once a second
						if (distanceTime > 1000) {
							// The speed is in bytes per second over the bytes read since the last
							// report. For example, 300000 bytes over 1500 ms gives
							// 1000*300000/1500 = 200000.
							progressListenerList.setSpeed((1000 * addup) / distanceTime);
		
							synchronized (finalProgressListenerList) {
								for (ProgressListener listener : finalProgressListenerList) {
									listener.onSpeed(progressListenerList.getSpeed());
								}
							}
		
							lastWriteTime = newLastWriteTime;
							addup = 0;
						}
		
						// Sleeping 10 ms per read allows at most about 100 reads a second, which
						// is about 100 KB/s with this buffer.
						Thread.sleep(10);
					}
					
					if (tmpFile.length() == 0) {
						throw new Exception("file size zero!");
					}
					
					// The result is decided afterwards in downloadCallback, by whether the save
					// file exists.
					tmpFile.renameTo(saveFile);
				} catch (Exception e) {
					e.printStackTrace();
					
					// The owner gets the exception back; joiners see only their listener
					// callbacks.
					throw e;
				}  finally {
					FileUtil.closeQuietly(fileOutputStream);
					FileUtil.closeQuietly(inputStream);
					
					// This is the same list as the field, because only its owner removes it.
					ProgressListenerList progressListenerList = downloadProgressMap.get(downloadKey);
					
					synchronized (progressListenerList) {
						for (ProgressListener progressListener2 : progressListenerList) {
							downloadCallback(progressListenerList.isCancel(), progressListener2);
						}
						
						progressListenerList.notifyAll();
						
						// The removal happens under the list's monitor; the check made by joiners
						// depends on this.
						downloadProgressMap.remove(downloadKey);
					}
				}
			}
		}
	}
	
	/**
	 * When a temp file exists, asks for only the missing tail: 5000 bytes on disk gives
	 * "bytes=5000-". If-Range carries the stored ETag. If the server answers 412 or 416, both
	 * headers are dropped and the request is sent once more in full. Cancel is checked after each
	 * request.
	 */
	protected ResponseContext doRequest() throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		
		RequestContext requestContext = createRequestContext();
		
		if (tmpFile.exists()) {
			requestContext.addHeader("Range", "bytes=" + tmpFile.length() + "-");
			
			String etag = getEtag();
			
			if (!TextUtils.isEmpty(etag)) {
				requestContext.addHeader("If-Range", etag);
			}
		}
		
		ResponseContext responseContext = httpRequest.request(requestContext);
		
		if (progressListenerList.isCancel()) {
			throw new CancelException();
		}
		
		// resume rejected by the server: request the whole file again
		if (responseContext.getStatusCode() == 412 || responseContext.getStatusCode() == 416) {
			requestContext.getHeaders().remove("If-Range");
			requestContext.getHeaders().remove("Range");
			
			responseContext = httpRequest.request(requestContext);
			
			if (progressListenerList.isCancel()) {
				throw new CancelException();
			}
		}
		
		return responseContext;
	}
	
	/**
	 * The save file's existence wins first, then the cancel flag, and anything else counts as
	 * failure. The subclass hooks run on every call, once per listener called back. A cancel runs
	 * no subclass hook except onComplete.
	 */
	protected void downloadCallback(boolean isCancel, ProgressListener progressListener) {
		if (saveFile.exists()) {
			onSuccess();
			
			if (progressListener != null) {
				progressListener.onSuccess();
			}
		} else if (isCancel) {
			if (progressListener != null) {
				progressListener.onCancel();
			}
		} else {
			onFail();
			
			if (progressListener != null) {
				progressListener.onFail();
			}
		}
		
		onComplete();
		
		if (progressListener != null) {
			progressListener.onComplete();
		}
	}
	
	protected abstract HttpRequest createHttpRequest() throws Exception;
	
	protected abstract RequestContext createRequestContext();
	
	/**
	 * Returns the ETag stored by saveEtag, which doRequest sends as If-Range.
	 */
	protected abstract String getEtag() throws Exception;
	
	protected abstract void saveEtag(String etag) throws Exception;
	
	protected void onStart(){}
	
	protected void onSuccess() {}
	
	protected void onFail() {}
	
	protected void onComplete() {}
}
