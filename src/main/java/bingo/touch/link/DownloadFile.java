/*
 * Copies a raw resource, an asset or an HTTP response into a file while reporting percent
 * progress. copyStream is a separate helper that moves all bytes from one stream to another.
 */
package bingo.touch.link;

import android.content.res.Resources;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadFile {
	public static void downloadExec(String url, TaskObject taskObject,
			File outputFile, Method.Action1<Integer> onTaskProgress) throws Exception {
		LogPrint.error("BT", "BT:" + url);
		InputStream inputStream = null;
		if (url.startsWith("raw://")) {
			Resources resources = CMBaseApplication.Instance.getResources();
			String rawName = url.substring("raw://".length());
			int id = resources.getIdentifier(rawName, "raw",
					CMBaseApplication.Instance.getPackageName());
			inputStream = resources.openRawResource(id);
		} else if(url.startsWith("assets://")){
			Resources resources = CMBaseApplication.Instance.getResources();
			String rawName = url.substring("assets://".length());
			inputStream = resources.getAssets().open(rawName);
		}else {
			HttpRequest httpRequest = HttpRequestClient.createHttpClient();
			RequestContext requestContext = HttpRequestClient
					.createRequestContext();
			requestContext.setUrl(url);
			ResponseContext responseContext = httpRequest
					.request(requestContext);
			// Only 2xx codes are accepted. Any other code throws before the output file is opened.
			if (responseContext.getStatusCode() >= 200
					&& responseContext.getStatusCode() < 300) {
				inputStream = responseContext.getData();
			} else {
				throw new Exception("http statusCode:"
						+ responseContext.getStatusCode());
			}
		}
		FileOutputStream outputStream = null;
		try {
		// Opening the output only after the input succeeds leaves an existing file untouched when
		// the source fails.
		outputStream = new FileOutputStream(outputFile);
		int bufLength = 1024;
		byte[] buffer = new byte[bufLength];
		int read;
		int total = 0;
		// The expected size comes from the task. Zero or less turns off progress reporting.
		int totalSize = taskObject.getSize();
		int currentProgress = 0;
		// Cancellation is checked after each chunk is read, so the file is left partly written
		// when the loop stops.
		while ((read = inputStream.read(buffer)) != -1
				&& !taskObject.isCancel()) {
			outputStream.write(buffer, 0, read);
			total += read;
			if (totalSize > 0) {
				// The long cast keeps total * 100 from overflowing an int past about 21 MB. For
				// example, 512 of 2048 bytes gives 25.
				int progress = (int) ((long) total * 100 / totalSize);
				// The callback fires only when the whole percent changes.
				if (progress != currentProgress && onTaskProgress != null) {
					currentProgress = progress;
					onTaskProgress.invoke(currentProgress);
				}
			}
		}
		} finally {
			// The nested finally still closes the output when closing the input throws.
			try {
				inputStream.close();
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
	}

	/**
	 * bufferSize must not exceed buffer.length. Neither stream is closed, and IOExceptions
	 * propagate unchanged.
	 */
	public static void copyStream(InputStream is, OutputStream os,
			byte[] buffer, int bufferSize) throws IOException {
		try {
			while (true) {
				int count = is.read(buffer, 0, bufferSize);
				if (count == -1)
					break;
				os.write(buffer, 0, count);
			}
		} catch (IOException ex) {
			throw ex;
		}
	}
}
