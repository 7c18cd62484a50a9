/*
 * Keeps the launch screen image in step with the server. syncLauncherImage asks the server for the
 * current start page advert and unwraps it with DataResult. It then either deletes the stored
 * image or downloads a new one through SynclauncherImageStream into the app's private files
 * folder. AppSettings decides whether to download for the advert's date, and the date is recorded
 * only once a new file has been written. Both sync methods hold SYNC_LOCK, so they never run at
 * the same time.
 */
package com.quaviro.sled.util;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.io.InputStreamUtil;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class LauncherSync {
	/**
	 * The lock taken by both sync methods; it is public so other code can serialise with them.
	 */
	public final static Object SYNC_LOCK = new Object();

	private final static String adverUrl = "odata/getCurAdvert?$format=json&advertising=StartPage";

	private final static String themeColorUrl = "odata/getCurColor?$format=json&advertising=StartPage";

	/**
	 * Computed at class load from BaseApplication.Instance, which must already be set when this
	 * class is first used.
	 */
	public static final String launcherImagePath =  BaseApplication.Instance.getFilesDir().getPath() + "/_launcher_bg.png" ;

	/**
	 * 同步启动图
	 * @throws Exception
     */
	public static void syncLauncherImage() throws Exception {
		synchronized (SYNC_LOCK) {
			JSONObject resultJson = HttpRequestClient.doRequest(adverUrl, HttpRequest.HttpType.GET, null, null);
			LogPrint.debug(resultJson);
			// The reply carries the payload under the key getCurAdvert. If that key is missing,
			// getString throws a JSONException out of this method.
			DataResult<JSONObject> data = new DataResult<JSONObject>(resultJson.getString("getCurAdvert"));
			if(!data.isS()) {
				throw new Exception(data.getM());
			}else {
				JSONObject r =  data.getR();
				if (r == null) { //删除启动图
					File del = new File(launcherImagePath);
					if (del.exists())
						del.delete();
				} else {
					if ("StartPage".equals(r.getString("advertising"))) {
						long newDate = r.getLong("lastUpdatedDate");
						// The download happens only when AppSettings.checkdLauncherPage returns
						// true for the advert's lastUpdatedDate.
						if (AppSettings.checkdLauncherPage(newDate)) {
							// lastModified is 0 for a missing file, so a first download also
							// counts as a change.
							long previousModified = new File(launcherImagePath).lastModified();
							SynclauncherImageStream(r.getString("content"));
							// The date is recorded only once a new image file has been written, so a
							// failed download is retried next sync.
							if (new File(launcherImagePath).lastModified() != previousModified) {
								AppSettings.setCurDate(newDate);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 同步主题色
	 * @throws Exception
	 */
	public static void syncThemeColor() throws Exception {
		synchronized (SYNC_LOCK) {
			JSONObject resultJson = HttpRequestClient.doRequest(themeColorUrl, HttpRequest.HttpType.GET, null, null);
			LogPrint.debug(resultJson);
			// Same request and DataResult unwrapping as the image sync, under the key getCurColor.
			// A failed result throws with the server message.
			DataResult<JSONObject> data = new DataResult<JSONObject>(resultJson.getString("getCurColor"));
			if(!data.isS()) {
				throw new Exception(data.getM());
			}else {
				JSONObject r =  data.getR();
				if(r != null)
					r.getString("");
			}
		}
	}

	/**
	 * 同步启动图图片流
	 * @param urlPath
	 * @throws Exception
     */
	public static void SynclauncherImageStream( String urlPath ) throws Exception {

		String filePath = HttpRequestClient.getFileUrl(urlPath);
		LogPrint.debug(filePath);
		HttpRequest request = HttpRequestClient.createHttpClient();
		RequestContext requestContext = HttpRequestClient.createRequestContext();;
		requestContext.setUrl(filePath);
		requestContext.setType(HttpRequest.HttpType.GET);
		ResponseContext response = request.request(requestContext);
		int code = response.getStatusCode();
		// Only a 2xx reply is saved. Any other status returns quietly and leaves the current image
		// as it is.
		if (code >= 200 && code < 300) {
			InputStream is = response.getData();
			// The stream is written to a .temp file and renamed afterwards, so the final path
			// changes only after the whole stream has been saved.
			InputStreamUtil.saveToFile(is,launcherImagePath + ".temp");
			File file = new File(launcherImagePath);
			File temp = new File(launcherImagePath+".temp");
			temp.renameTo(file);
			LogPrint.debug("downloadFile Size:" + FileUtil.getFileSize(file.length()) + "  filePath:" + file.getPath());
		}

	}

}
