/*
 * Wraps a cloud disk's open API as blocking calls that share one pattern. Each method builds a
 * RequestContext, lets the subclass apply defaults and supply the HttpRequest, sends it, runs
 * checkResponse, and turns JSON rows into models through the *FromJson helpers. Uploads and
 * downloads are tracked in static Hashtables keyed by the model's key. Each entry's
 * ProgressListenerList holds the listeners, a speed and a cancel flag, shared by the transferring
 * thread and by callers of the put, remove and cancel methods. Outcomes are announced as local
 * broadcasts that carry the model as the "model" extra.
 */
package com.quaviro.sdk.disk;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.FileFormItem;
import com.quaviro.sled.http.FormItem;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.http.StringFormItem;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskPreviewModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DiskSortModel;
import com.quaviro.sled.model.DiskTeamModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.activation.MimeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the transport, default request settings and the logged-in user id; every
 * request below is built on those three hooks.
 */
public abstract class BaseDiskSdkClient {

	//region 基础
	protected abstract void requestContextInitDefault(RequestContext requestContext);

	/**
	 * Called once per operation here; the Downloader subclasses forward their own
	 * createHttpRequest to it.
	 */
	protected abstract HttpRequest createHttpRequest() throws Exception;

	/**
	 * Read only by getShareList, where it is prefixed with "u" to form the "to" filter.
	 */
	public abstract String getLoginUserId();

	//endregion

	//region 返回数据
	protected DiskModel diskModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
		// The nested objects are pulled out first, and the permissions object is then filled onto
		// the same model after the row itself.
		JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
		JSONObject preview = JsonUtil.getJSONObject(row, "preview");
		JSONObject locked = JsonUtil.getJSONObject(row, "locked");
		DiskModel m = new DiskModel();
		ModelHelper.fill(m, row);
		ModelHelper.fill(m, permissions);
		if(preview != null)
			m.setPreviewStatus(JsonUtil.getString(preview, "status"));
		// Only the presence of a "locked" object matters; its contents are ignored and a missing
		// key gives false.
		m.setLocked(locked != null);
		return m;
	}


	/**
	 * Same mapping as diskModelFromJson but for share rows, without the locked flag.
	 */
	protected DiskShareModel diskShareModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
		JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
		JSONObject preview = JsonUtil.getJSONObject(row, "preview");
		DiskShareModel m = new DiskShareModel();
		ModelHelper.fill(m, row);
		ModelHelper.fill(m, permissions);
		if(preview != null)
			m.setPreviewStatus(JsonUtil.getString(preview, "status"));
		return m;
	}


	protected DiskTeamModel diskTeamModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
		JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
		DiskTeamModel m = new DiskTeamModel();
		ModelHelper.fill(m, row);
		// Team rows may lack permissions, so that second fill happens only when the object exists.
		if(permissions != null)
			ModelHelper.fill(m, permissions);
		return m;
	}
	//endregion

	//region 文件

	/**
	 * 获取文件信息
	 * @param file id或路径
	 * @param hierarchy 是否返回树
	 * @return
	 * @throws Exception
	 */
	public DiskModel getFileInfo(String file, boolean hierarchy) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/info"));

		Map<String, String> params = new HashMap<>();
		params.put("file", file);
		// The parameter map holds only strings, so the flag travels as the literal text "true" or
		// "false".
		params.put("hierarchy", hierarchy ? "true" : "false");
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());

		// An anonymous class is used so that invoke can call itself for each child. For example, a
		// folder holding two subfolders with one file each becomes a three-level tree of
		// DiskModels. A node with no "children" array keeps its children unset instead of getting
		// an empty list.
		Method.Func1E<JSONObject, DiskModel> formatFunc = new Method.Func1E<JSONObject, DiskModel>(){
			@Override
			public DiskModel invoke(JSONObject jsonObject) throws Exception {
				DiskModel m = diskModelFromJson(jsonObject);
				JSONArray children = JsonUtil.getJSONArray(jsonObject, "children");
				if(children != null) {
					List<DiskModel> childrenList = new ArrayList<>();
					int len = children.length();
					for(int i=0; i<len; i++) {
						JSONObject childJsonObject = children.getJSONObject(i);
						// Recursion depth equals the depth of the tree the server returns.
						DiskModel childM = invoke(childJsonObject);
						childrenList.add(childM);
					}
					m.setChildren(childrenList);
				}
				return m;
			}
		};
		return formatFunc.invoke(jsonObject);
	}

	/**
	 * 获取文件列表
	 * @param dir 路径
	 * @param filter 过滤条件，为空时不传
	 * @return
	 * @throws Exception
	 */
	public List<DiskModel> getFileList(String dir, String filter, int offset, int limit) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/list"));

		Map<String, String> params = new HashMap<>();
		params.put("path", dir);
		// A null or empty filter is left out of the request entirely rather than sent as an empty
		// value.
		if(!TextUtils.isEmpty(filter))
			params.put("filter", filter);
		params.put("path", dir);
		// Paging travels as one JSON text in "bounds"; see getJsonObject for its shape.
		params.put("bounds", getJsonObject(offset, limit).toString());
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);

		// Any failure reported by checkResponse reaches the caller as a CustomException with an
		// empty message; the original error only goes to the log.
		try {
			checkResponse(responseContext);
        }catch (Exception e){
            e.printStackTrace();
            throw new CustomException("");
        }
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
		JSONArray rows = JsonUtil.getJSONArray(jsonObject, "rows");

		List<DiskModel> data = new ArrayList<>();
		// Rows are mapped in server order, one DiskModel per row.
		for(int i=0; i<rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			DiskModel m = diskModelFromJson(row);
			data.add(m);
		}
		return data;
	}

	@NonNull
	private JSONObject getJsonObject(int offset, int limit) throws JSONException {
		JSONObject pageObj = new JSONObject();
		pageObj.put("offset", offset);
		pageObj.put("limit", limit);
		return pageObj;
	}

	/**
	 * 搜索文件
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public List<DiskModel> searchFile(String key, int offset, int limit) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		String url = RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/search");
		// The data-limit mode goes on the query string, while keyword and bounds go in the request
		// data.
		url = RequestContext.appendQueryParam(url, "&options.dataLimitMode=hasMore");
		requestContext.setUrl(url);

		Map<String, String> params = new HashMap<>();
		params.put("keyword", key);
		params.put("bounds", getJsonObject(offset, limit).toString());
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
		JSONArray rows = JsonUtil.getJSONArray(jsonObject, "rows");

		List<DiskModel> data = new ArrayList<>();
		for(int i=0; i<rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Builds each model inline with the same steps as diskModelFromJson except the locked
			// flag, which is not set for search results.
			JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
			JSONObject preview = JsonUtil.getJSONObject(row, "preview");
			DiskModel m = new DiskModel();
			ModelHelper.fill(m, row);
			ModelHelper.fill(m, permissions);
			if(preview != null)
				m.setPreviewStatus(JsonUtil.getString(preview, "status"));
			data.add(m);
		}
		return data;
	}

	/**
	 * 获取团队
	 * @return
	 * @throws Exception
	 */
	public List<DiskTeamModel> getTeamList() throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		String url = RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/team/list");
		// Membership filtering is a query parameter, while the permissions option is sent in the
		// data.
		url = RequestContext.appendQueryParam(url, "filter.onlyMember=true");
		requestContext.setUrl(url);

		Map<String, String> params = new HashMap<>();
		params.put("options", "withPermissions");
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
		JSONArray rows = JsonUtil.getJSONArray(jsonObject, "rows");

		List<DiskTeamModel> data = new ArrayList<>();
		for(int i=0; i<rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// After diskTeamModelFromJson, the row is filled onto the model once more, so row
			// fields are applied last.
			DiskTeamModel m = diskTeamModelFromJson(row);
			ModelHelper.fill(m, row);
			data.add(m);
		}
		return data;
	}

	/**
	 * 删除文件至回收站
	 * @param diskModels
	 * @throws Exception
	 */
	public void deleteFile(DiskModel... diskModels) throws Exception {
		// A null array sends nothing. An empty array still sends a request whose "files" value is
		// an empty JSON array.
		if(diskModels != null) {
			HttpRequest httpRequest = createHttpRequest();
			RequestContext requestContext = new RequestContext();
			requestContextInitDefault(requestContext);
			requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/delete"));
			requestContext.setType(HttpRequest.HttpType.FORM);

			List<FormItem> data = new ArrayList<>();

			JSONArray target = new JSONArray();
			for (DiskModel diskModel : diskModels) {
				// Each entry is the id with a type prefix: "D" when the type is exactly "D",
				// otherwise "F", including a null type. For example, a folder with id 12 and a
				// file with id 7 give ["D12","F7"].
				if ("D".equals(diskModel.getType()))
					target.put("D" + diskModel.getId());
				else
					target.put("F" + diskModel.getId());
			}
			// The whole list travels as one form field that holds the JSON array text.
			data.add(new StringFormItem("files", target.toString()));
			requestContext.setData(data);

			ResponseContext responseContext = httpRequest.request(requestContext);
			checkResponse(responseContext);
		}
	}

	/**
	 * 将文件创建连接后共享
	 * @param diskModel
	 * @param shareTo 共享给哪些用户，为null时不传
	 * @return 链接地址
	 * @throws Exception
	 */
	public String createShare(DiskModel diskModel, List<String> shareTo) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/share/create"));
		requestContext.setType(HttpRequest.HttpType.FORM);

		List<FormItem> data = new ArrayList<>();
		JSONArray fileJsonArray = new JSONArray();
		if("D".equals(diskModel.getType()))
			fileJsonArray.put("D" + diskModel.getId());
		else
			fileJsonArray.put("F" + diskModel.getId());
		// This endpoint takes the one-element array under the key "file", not "files".
		data.add(new StringFormItem("file", fileJsonArray.toString()));
		// A null list omits "shareTo". An empty list sends an empty array.
		if(shareTo != null) {
			JSONArray shareToJsonArray = new JSONArray();
			for (String id : shareTo) {
				shareToJsonArray.put(id);
			}
			data.add(new StringFormItem("shareTo", shareToJsonArray.toString()));
		}

		// Every link created here carries the fixed permission "download".
		data.add(new StringFormItem("permissions", "download"));
		requestContext.setData(data);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		// formatStringResult accepts a reply that is a quoted JSON string and unquotes it. The
		// resulting text is then parsed as an object and its "link" value is returned.
		String linkJson = formatStringResult(responseContext.getResponseText());
		return new JSONObject(linkJson).getString("link");
	}

	/**
	 * 将文件发送给指定人员
	 * @param diskModel
	 * @param shareTo 要发送给哪些用户
	 * @return 发送结果
	 * @throws Exception
	 */
	public List<DiskShareModel> sendFile(DiskModel diskModel, List<String> shareTo) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/sendFile"));
		requestContext.setType(HttpRequest.HttpType.FORM);

		List<FormItem> data = new ArrayList<>();
		JSONArray fileJsonArray = new JSONArray();
		if("D".equals(diskModel.getType()))
			fileJsonArray.put("D" + diskModel.getId());
		else
			fileJsonArray.put("F" + diskModel.getId());
		// Same D/F id encoding as deleteFile, but with one entry.
		data.add(new StringFormItem("files", fileJsonArray.toString()));
		if(shareTo != null) {
			JSONArray shareToJsonArray = new JSONArray();
			for (String id : shareTo) {
				shareToJsonArray.put(id);
			}
			data.add(new StringFormItem("users", shareToJsonArray.toString()));
		}
		// Sent on every call, together with the "users" array when shareTo is not null.
		data.add(new StringFormItem("skipSendLinkMsg", "true"));
		requestContext.setData(data);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		// The reply is a single JSON object, which is wrapped into a one-element list.
		List<DiskShareModel> list = new ArrayList<>();
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
		DiskShareModel m = diskSendFileModelFromJson(jsonObject);
		list.add(m);
		return list;
	}

	/**
	 * A null object yields an empty DiskShareModel instead of an exception.
	 */
	protected DiskShareModel diskSendFileModelFromJson(JSONObject jsonObject) throws JSONException, ClassNotFoundException {
		DiskShareModel m = new DiskShareModel();
		if(jsonObject != null)
			ModelHelper.fill(m, jsonObject);
		return m;
	}


	/**
	 * 取消共享链接
	 * @param shareModel
	 * @throws Exception
	 */
	public void deleteShare(DiskShareModel shareModel) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/share/delete"));
		requestContext.setType(HttpRequest.HttpType.FORM);

		List<FormItem> data = new ArrayList<>();
		// The share's link value is what goes in the "id" field.
		data.add(new StringFormItem("id", shareModel.getLink()));
		requestContext.setData(data);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
	}

	/**
	 * 获取共享文件列表
	 * @return
	 * @throws Exception
	 */
	public List<DiskShareModel> getShareList(int offset, int limit) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/share/list"));

		Map<String, String> params = new HashMap<>();
		// For example, user id "42" becomes the filter value "u42".
		params.put("to", "u" + getLoginUserId());
		params.put("bounds", getJsonObject(offset, limit).toString());
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
		JSONArray rows = JsonUtil.getJSONArray(jsonObject, "rows");

		List<DiskShareModel> data = new ArrayList<>();
		for(int i=0; i<rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			DiskShareModel m = diskShareModelFromJson(row);
			// As in getTeamList, the row is filled again after the helper has already applied it
			// and its permissions.
			ModelHelper.fill(m, row);
			data.add(m);
		}
		return data;
	}

	/**
	 * 获取共享文件列表内部的文件
	 * @return
	 * @throws Exception
	 */
	public List<DiskModel> getShareFileList(DiskShareModel shareModel) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		if (shareModel != null) {
			// A share that carries its own base URL is read from that host under a path without
			// the "openapi/" prefix; otherwise the default disk host with that prefix is used.
			if (shareModel.getBaseUrl() != null) {
				requestContext.setUrl(RequestContext.packUrl(shareModel.getBaseUrl(), "/file/share/info/list"));
			} else {
				requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/share/info/list"));
			}
		}
		Map<String, String> params = new HashMap<>();
		// The share's id is preferred, and its link is sent only when the id is null.
		params.put("link", shareModel.getId() == null ? shareModel.getLink() : shareModel.getId());
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		// This endpoint answers with a top-level JSON array, not an object with "rows".
		JSONArray rows = new JSONArray(responseContext.getResponseText());

		List<DiskModel> data = new ArrayList<>();
		for(int i=0; i<rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			DiskModel m = diskModelFromJson(row);
			ModelHelper.fill(m, row);
			data.add(m);
		}
		return data;
	}

	/**
	 * 文件上传
	 * @param uploadDiskModel
	 * @throws Exception
	 */
	public void upload(UploadDiskModel uploadDiskModel, ProgressListener progressListener) throws Exception {
		// The key identifies one upload across all callers and threads through uploadProgressMap.
		String key = uploadDiskModel.getKey();
		ProgressListenerList progressListenerList = uploadProgressMap.get(key);
		// If an upload with this key is already registered and a listener is given, this call
		// joins it instead of sending the file again.
		if(progressListenerList != null && progressListener != null) {
			synchronized (progressListenerList) {
				progressListenerList.add(progressListener);
				// Wakes on the owner's notifyAll in its finally block. The loop re-checks the map,
				// so a wakeup before the entry has changed keeps waiting. A joiner returns without
				// an exception whatever the outcome; its listener receives onSuccess or onFail
				// instead.
				while (uploadProgressMap.get(key) == progressListenerList)
					progressListenerList.wait();
			}
		}
		else {
			// The new list is registered before any network work, so isUploading and later joiners
			// can see this upload at once.
			progressListenerList = new ProgressListenerList();
			uploadProgressMap.put(key, progressListenerList);
			if(progressListener != null) {
				progressListenerList.add(progressListener);
			}
			// The anonymous listener below needs an effectively final reference to the shared
			// list.
			final ProgressListenerList finalProgressListenerList = progressListenerList;
			// Read in the finally block to choose between onSuccess and onFail.
			boolean isSuccess = false;
			try {
				HttpRequest httpRequest = createHttpRequest();
				RequestContext requestContext = new RequestContext();
				requestContextInitDefault(requestContext);

				String ondup = uploadDiskModel.getOndup();
				// Without an explicit duplicate policy, the upload uses "rename".
				if(TextUtils.isEmpty(ondup)) ondup = "rename";
				// The remote path is the target directory and the file name joined with '/'.
				String path = PathUtil.combineWithSeparator('/', uploadDiskModel.getTargetDir(), uploadDiskModel.getName());

				String url = RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/stream/uploadfile");
				// The policy and path go on the query string, and the request body carries only
				// the file part.
				url = RequestContext.appendQueryParam(url, "ondup", ondup);
				url = RequestContext.appendQueryParam(url, "path", path);
				requestContext.setUrl(url);
				requestContext.setType(HttpRequest.HttpType.FORM);

				List<FormItem> data = new ArrayList<>();
				data.add(new FileFormItem("file", uploadDiskModel.getLocalPath()));
				requestContext.setData(data);

				requestContext.setProgressListener(new ProgressListener(){
					// Bytes counted since the start of the current speed window, reset each time a
					// speed is published.
					long addup = 0;
					long lastWriteTime = System.currentTimeMillis();

					@Override
					public void progress(int len, long total) {
						super.progress(len, total);
						addup += len;
						long newLastWriteTime = System.currentTimeMillis();
						long distanceTime = newLastWriteTime - lastWriteTime;
						// Speed is published at most about once a second, as bytes per second over
						// the window. For example, 2,500,000 bytes in 1,250 ms gives 2,000,000. It
						// is stored on the shared list, so any listener can read the latest value.
						if(distanceTime > 1000) {
							finalProgressListenerList.setSpeed(addup * 1000 / distanceTime);
							for (ProgressListener listener : finalProgressListenerList) {
								listener.onSpeed(finalProgressListenerList.getSpeed());
							}
							lastWriteTime = newLastWriteTime;
							addup = 0;
						}
					}

					@Override
					public void onProgress(long transferred, long total) {
						// The cancel flag set by cancelUpload is noticed only here, at the next
						// progress callback after it is set.
						if(finalProgressListenerList.isCancel()){
							throw new CancelException();
						}

						for (ProgressListener listener : finalProgressListenerList) {
							listener.progressTransferred(transferred, total);
						}
					}
				});
				ResponseContext responseContext = httpRequest.request(requestContext);
				checkResponse(responseContext);
				// The reply is a JSON string holding the new disk id. An empty id is treated as a
				// failure.
				String refDiskId = formatStringResult(responseContext.getResponseText());
				if(TextUtils.isEmpty(refDiskId))
					throw new CustomException("上传后返回的diskId为空！");
				isSuccess = true;
				// State and id are saved before the broadcast, so receivers reading the model see
				// a finished upload.
				uploadDiskModel.setState(UploadDiskModel.STATE_FINISHED);
				uploadDiskModel.setRefDiskId(refDiskId);
				uploadDiskModel.save();

				Intent intent = new Intent(UPLOAD_SUCCESS_ACTION);
				intent.putExtra("model", uploadDiskModel);
				LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
			}
			catch (Exception e) {
				e.printStackTrace();
				// Only a CustomException's message is stored as the state message; other failures
				// keep whatever message the model already had.
				if (e instanceof CustomException) {
					CustomException ce = (CustomException)e;
					uploadDiskModel.setStateMessage(ce.getMessage());
				}
				uploadDiskModel.setState(UploadDiskModel.STATE_ERROR);
				uploadDiskModel.save();
				// Rethrown after saving, so the caller sees the original exception and the finally
				// block still runs.
				throw e;
			}
			finally {
				// The finally block always runs. Listeners get onSuccess or onFail, then
				// onComplete, unless the upload was cancelled. The key is then removed if it still
				// maps to this upload, and waiting joiners are woken, so isUploading turns false
				// only after listeners are told.
				synchronized (progressListenerList) {
					// A cancelled upload's listeners have already had onCancel from cancelUpload,
					// so they get no further callbacks here.
					if(!progressListenerList.isCancel()) {
						for (ProgressListener listener : progressListenerList) {
							if (isSuccess)
								listener.onSuccess();
							else
								listener.onFail();
							listener.onComplete();
						}
					}
					// Locking the map while checking and removing keeps that pair atomic against
					// other calls, because Hashtable's methods synchronize on the same object.
					synchronized (uploadProgressMap) {
						if (uploadProgressMap.get(key) == progressListenerList)
							uploadProgressMap.remove(key);
					}
					progressListenerList.notifyAll();
				}
			}
		}
	}

	/**
	 * True while the key has an entry. After cancelUpload it is false at once, even though the
	 * transfer may still be unwinding.
	 */
	public boolean isUploading(UploadDiskModel uploadDiskModel){
		List<ProgressListener> listenerList = uploadProgressMap.get(uploadDiskModel.getKey());
		return listenerList != null;
	}

	/**
	 * Does nothing when no upload with this key is registered. A listener added here receives only
	 * events that happen after it is added.
	 */
	public void putUploadProgress(UploadDiskModel uploadDiskModel, ProgressListener progressListener){
		List<ProgressListener> listenerList = uploadProgressMap.get(uploadDiskModel.getKey());
		if(listenerList != null)
			listenerList.add(progressListener);
	}

	/**
	 * Removing a listener does not affect the transfer; it only stops that listener's callbacks.
	 */
	public void removeUploadProgress(UploadDiskModel uploadDiskModel, ProgressListener progressListener){
		List<ProgressListener> listenerList = uploadProgressMap.get(uploadDiskModel.getKey());
		if(listenerList != null)
			listenerList.remove(progressListener);
	}

	/**
	 * The flag is read by the upload's progress callback and by its finally block. Listeners are
	 * told through onCancel right here.
	 */
	public void cancelUpload(UploadDiskModel uploadDiskModel){
		String key = uploadDiskModel.getKey();
		ProgressListenerList listenerList = uploadProgressMap.get(key);
		if(listenerList != null){
			listenerList.setCancel(true);
			for (ProgressListener listener : listenerList) {
				listener.onCancel();
			}
            // The key is removed at once, so a new upload of the same key can start while the
            // cancelled one unwinds. The cancelled upload's finally block leaves a newer upload's
            // entry in place.
            uploadProgressMap.remove(key);
		}
	}

	/**
	 * 正在上传的列表
	 */
	public static final Hashtable<String, ProgressListenerList> uploadProgressMap = new Hashtable<>();

	/**
	 * Broadcast with the finished UploadDiskModel as the "model" extra.
	 */
	public static final String UPLOAD_SUCCESS_ACTION = "DISK_SDK_UPLOAD_SUCCESS_ACTION";


	/**
	 * downloadProgressMap is the same table the Downloader fills, so this reflects downloads
	 * started by any path.
	 */
	public boolean isDownloading(DownloadDiskModel downloadDiskModel){
		List<ProgressListener> listenerList = downloadProgressMap.get(downloadDiskModel.getDownloadKey());
		return listenerList != null;
	}

	public void putDownloadProgress(DownloadDiskModel downloadDiskModel, ProgressListener progressListener){
		List<ProgressListener> listenerList = downloadProgressMap.get(downloadDiskModel.getDownloadKey());
		if(listenerList != null)
			listenerList.add(progressListener);
	}

	public void removeDownloadProgress(DownloadDiskModel downloadDiskModel, ProgressListener progressListener){
		ProgressListenerList listenerList = downloadProgressMap.get(downloadDiskModel.getDownloadKey());
		if(listenerList != null)
			listenerList.remove(progressListener);
	}

	/**
	 * Unlike cancelUpload, this only raises the flag: no onCancel calls and no map removal happen
	 * here.
	 */
	public void cancelDownload(DownloadDiskModel downloadDiskModel){
		ProgressListenerList listenerList = downloadProgressMap.get(downloadDiskModel.getDownloadKey());
		if(listenerList != null){
			listenerList.setCancel(true);
		}
	}

	/**
	 * 文件下载
	 * @throws Exception
	 */
	public void downloadFile(final DownloadDiskModel downloadDiskModel, ProgressListener progressListener) throws Exception {
		// The Downloader gets the map key, the destination file and a temp file, and the hooks
		// below supply requests, ETags and state changes.
		Downloader downloader = new Downloader(downloadDiskModel.getDownloadKey(), downloadDiskModel.getFile(), downloadDiskModel.getTmpFile()){
			@Override
			protected void onStart() {
				super.onStart();

				Intent intent = new Intent(DOWNLOAD_START_ACTION);
				intent.putExtra("model", downloadDiskModel);
				LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
			}

			@Override
			protected HttpRequest createHttpRequest() throws Exception {
				return BaseDiskSdkClient.this.createHttpRequest();
			}

			@Override
			protected RequestContext createRequestContext() {
				RequestContext requestContext = new RequestContext();
				requestContextInitDefault(requestContext);
				// Without a share link, the file is fetched by its id from the account's own
				// download endpoint.
				if(TextUtils.isEmpty(downloadDiskModel.getShareLink())){
					requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/stream/download"));
					HashMap<String, String> data = new HashMap<>();
					data.put("fileId", downloadDiskModel.getId());
					requestContext.setData(data);
				}
				else{
					// 链接下载
					String baseUrl = "";
					String shareId="";
					String shareLink = downloadDiskModel.getShareLink();
					String [] str = shareLink.split("/");
					if(str.length > 3){
						baseUrl = str[0]+"//"+str[2];
						shareId= str[str.length-1];
					}

					// A link with three or fewer parts, such as a bare share id, falls back to the
					// default disk host.
					if(baseUrl.length() <= 0){
						baseUrl = ATCompileUtil.DISK_URL;
					}
					requestContext.setUrl(RequestContext.packUrl(baseUrl, "openapi/stream/share/download"));

					JSONArray files = new JSONArray();
					// Shared items are always requested with the "F" prefix, and fileId holds the
					// JSON array text.
					files.put("F" + downloadDiskModel.getId());
					Map<String, String> data = new HashMap<>();
					// When no id could be cut from the link, the whole link is sent as the share
					// id.
					if(shareId.length() <= 0){
                        shareId = shareLink;
					}
					data.put("shareId", shareId);
					data.put("fileId", files.toString());
					requestContext.setData(data);
				}
				return requestContext;
			}

			@Override
			protected String getEtag() throws Exception {
				// The stored ETag lives on the download model, so it is kept in the database
				// between runs.
				return downloadDiskModel.getEtag();
			}

			@Override
			protected void saveEtag(String etag) throws Exception {
				downloadDiskModel.setEtag(etag);
				downloadDiskModel.save();
			}

			@Override
			protected ResponseContext doRequest() throws Exception {
				// The response is checked right after the request, so a failing status becomes an
				// exception before any of its body is handled as file data.
				ResponseContext responseContext = super.doRequest();
				BaseDiskSdkClient.checkResponseForDownload(responseContext);
				return responseContext;
			}

			@Override
			protected void onSuccess() {
				// State is saved before super.onSuccess, so anything notified by the base class
				// reads the finished state.
				downloadDiskModel.setState(DownloadDiskModel.STATE_FINISHED);
				downloadDiskModel.save();
				super.onSuccess();
			}

			@Override
			protected void onFail() {
				downloadDiskModel.setState(DownloadDiskModel.STATE_ERROR);
				downloadDiskModel.save();
				super.onFail();
			}

			@Override
			protected void onComplete() {
				// The broadcast is sent after the base class has finished its own completion work.
				super.onComplete();

				Intent intent = new Intent(DOWNLOAD_COMPLETE_ACTION);
				intent.putExtra("model", downloadDiskModel);
				LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
			}
		};
		downloader.download(progressListener);
	}

	/**
	 * 下载共享文件列表中的文件。
	 * @throws Exception
	 */
	public void downloadShareFile(final DownloadDiskModel downloadDiskModel, final DiskShareModel diskShareModel, ProgressListener progressListener) throws Exception {
		Downloader downloader = new Downloader(downloadDiskModel.getDownloadKey(), downloadDiskModel.getFile(), downloadDiskModel.getTmpFile()){
			@Override
			protected void onStart() {
				super.onStart();

				Intent intent = new Intent(DOWNLOAD_START_ACTION);
				intent.putExtra("model", downloadDiskModel);
				LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
			}

			@Override
			protected HttpRequest createHttpRequest() throws Exception {
				return BaseDiskSdkClient.this.createHttpRequest();
			}

			@Override
			protected RequestContext createRequestContext() {
				RequestContext requestContext = new RequestContext();
				requestContextInitDefault(requestContext);
				// One map is created up front and attached once at the end, whichever branch fills
				// it.
				HashMap<String, String> data = new HashMap<>();
				if(TextUtils.isEmpty(downloadDiskModel.getShareLink())){
					requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/stream/download"));
					data.put("fileId", downloadDiskModel.getId());
				}
				else{
					// 链接下载
					String baseUrl = "";
					String shareLink = downloadDiskModel.getShareLink();
					if(diskShareModel == null) {
						// Without a share model, only the raw link is available, so base URL and
						// share id are parsed from it.
						onlyShareLinkDownload(requestContext, data, baseUrl, shareLink, downloadDiskModel);
					}else{
						// A share model with a base URL is read from that host under a path
						// without the "openapi/" prefix. Its shareId is preferred, with the raw
						// link as fallback.
						baseUrl = diskShareModel.getBaseUrl();
						if(baseUrl != null){
							requestContext.setUrl(RequestContext.packUrl(baseUrl, "/stream/share/download"));
							JSONArray files = new JSONArray();
							files.put("F" + downloadDiskModel.getId());
							data.put("shareId", (diskShareModel.getShareId() != null ? diskShareModel.getShareId() : downloadDiskModel.getShareLink()));
							data.put("fileId", files.toString());
							// The password, when present, is sent as it is stored.
							if(diskShareModel.getPassword() != null){
								// TODO 暂不加密
								data.put("password", diskShareModel.getPassword());
							}
						}else{
							onlyShareLinkDownload(requestContext, data, baseUrl, shareLink, downloadDiskModel);
						}
					}
				}
				requestContext.setData(data);
				return requestContext;
			}

			@Override
			protected String getEtag() throws Exception {
				return downloadDiskModel.getEtag();
			}

			@Override
			protected void saveEtag(String etag) throws Exception {
				downloadDiskModel.setEtag(etag);
				downloadDiskModel.save();
			}

			@Override
			protected ResponseContext doRequest() throws Exception {
				ResponseContext responseContext = super.doRequest();
				BaseDiskSdkClient.checkResponseForDownload(responseContext);
				return responseContext;
			}

			@Override
			protected void onSuccess() {
				downloadDiskModel.setState(DownloadDiskModel.STATE_FINISHED);
				downloadDiskModel.save();
				super.onSuccess();
			}

			@Override
			protected void onFail() {
				downloadDiskModel.setState(DownloadDiskModel.STATE_ERROR);
				downloadDiskModel.save();
				super.onFail();
			}

			@Override
			protected void onComplete() {
				super.onComplete();
				Intent intent = new Intent(DOWNLOAD_COMPLETE_ACTION);
				intent.putExtra("model", downloadDiskModel);
				LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
			}
		};
		downloader.download(progressListener);
	}

	/**
	 * 链接下载
	 * @param requestContext
	 * @param data
	 * @param baseUrl
	 * @param shareLink
	 * @param downloadDiskModel
	 */
	private void onlyShareLinkDownload(RequestContext requestContext, HashMap<String, String> data, String baseUrl, String shareLink, DownloadDiskModel downloadDiskModel) {
		// The baseUrl parameter is reassigned only locally, so the caller's variable is left
		// unchanged.
		String shareId = "";
		String [] str = shareLink.split("/");
		// Same parsing as in downloadFile: more than three slash-separated parts give scheme plus
		// host as the base and the last part as the share id.
		if(str.length > 3){
			baseUrl = str[0]+"//"+str[2];
			shareId= str[str.length-1];
		}

		if(baseUrl.length() <= 0){
			baseUrl = ATCompileUtil.DISK_URL;
		}
		requestContext.setUrl(RequestContext.packUrl(baseUrl, "openapi/stream/share/download"));

		JSONArray files = new JSONArray();
		files.put("F" + downloadDiskModel.getId());

		if(shareId.length() <= 0){
            shareId = shareLink;
		}
		data.put("shareId", shareId);
		data.put("fileId", files.toString());
	}


	/**
	 * The same Hashtable instance as Downloader's own, not a copy. The methods above therefore see
	 * entries that the Downloader adds and removes.
	 */
	public static final Hashtable<String, ProgressListenerList> downloadProgressMap = Downloader.downloadProgressMap;


	/**
	 * Start and complete actions are broadcast with the DownloadDiskModel as the "model" extra.
	 */
	public static final String DOWNLOAD_START_ACTION = "DISK_SDK_DOWNLOAD_START_ACTION";
	public static final String DOWNLOAD_COMPLETE_ACTION = "DISK_SDK_DOWNLOAD_COMPLETE_ACTION";

	/**
	 * 下载预览文件
	 * @param saveDir
	 * @param diskModel
	 * @throws Exception
	 */
	public void downloadPreview(final String saveDir, DiskModel diskModel, ProgressListener progressListener) throws Exception {
		// With no share link or share model, the preview comes from the account's own preview
		// endpoint.
		downloadPreview(saveDir, null, null, diskModel, progressListener);
	}

	/**
	 * 下载预览文件
	 * @param saveDir
	 * @param shareLink
	 * @param diskShareModel
	 * @param diskModel
	 * @throws Exception
	 */
	public void downloadPreview(final String saveDir, final String shareLink,
								final DiskShareModel diskShareModel,
								final DiskModel diskModel, ProgressListener progressListener) throws Exception {
		// For id "77" in directory d, this gives d/77, d/77.tmp and d/77.etag. The final name
		// gains an extension later in doRequest.
		final File file = new File(saveDir + "/" + diskModel.getId());
		final File tmpFile = new File(file.getAbsolutePath() + ".tmp");
		final File etagFile = new File(file.getAbsolutePath()+".etag");
		// The "preview_" prefix keeps a preview and a normal download of the same file under
		// different map keys.
		Downloader downloader = new Downloader("preview_" + diskModel.getId(), file, tmpFile){
			@Override
			protected HttpRequest createHttpRequest() throws Exception {
				return BaseDiskSdkClient.this.createHttpRequest();
			}

			@Override
			protected RequestContext createRequestContext() {
				RequestContext requestContext = new RequestContext();
				requestContextInitDefault(requestContext);
				HashMap<String, String> data = new HashMap<>();
				// The share link comes from the parameter here, not from a download model.
				if(TextUtils.isEmpty(shareLink)){
					requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/stream/preview"));
					data.put("fileId", diskModel.getId());
                }
				else{
					// 链接下载
					String baseUrl = "";
					if(diskShareModel == null) {
						onlyShareLinkPreview(requestContext, data, baseUrl, shareLink, diskModel);
					}else{
						if(diskShareModel.getBaseUrl() != null){
							// Unlike the parsed-link path, the raw shareLink is sent as the share
							// id in this branch.
							requestContext.setUrl(RequestContext.packUrl(diskShareModel.getBaseUrl(), "/stream/preview"));
							data.put("fileId", diskModel.getId());
							data.put("shareId", shareLink);
							if(diskShareModel.getPassword() != null){
								// TODO 暂不加密
								data.put("password", diskShareModel.getPassword());
							}
						}else{
							onlyShareLinkPreview(requestContext, data, baseUrl, shareLink, diskModel);
						}
					}
				}
				requestContext.setData(data);
				return requestContext;
			}

			@Override
			protected String getEtag() throws Exception {
				// The ETag is kept in a sidecar file next to the preview; with no sidecar, null is
				// returned.
				return !etagFile.exists() ? null : InputStreamUtil.readToEnd(new FileInputStream(etagFile));
			}

			@Override
			protected void saveEtag(String etag) throws Exception {
				// The ETag text is written as bytes in the platform default charset.
				ByteArrayInputStream is = new ByteArrayInputStream(etag.getBytes());
				InputStreamUtil.saveToFile(is, etagFile.getAbsolutePath());
			}

			@Override
			protected ResponseContext doRequest() throws Exception {
				ResponseContext responseContext = super.doRequest();
				// The preview record is looked up by file id, and a new one is created when none
				// exists, so both outcomes below can be saved.
				DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
				if(diskPreviewModel == null) {
					diskPreviewModel = new DiskPreviewModel();
					diskPreviewModel.setId(diskModel.getId());
				}
				try {
					// The check sits inside the try, so a failed status is also saved as "not
					// previewable" with its message.
					BaseDiskSdkClient.checkResponseForDownload(responseContext);
					String contentType = responseContext.getContentType();
					if(TextUtils.isEmpty(contentType))
						throw new Exception("contentType is empty!");
					MimeType mimeType = new MimeType(contentType);

					String ext;
					// Branch order matters: "text/html" matches the html branch before the generic
					// text one. For example, "image/png" gives extension png with type image,
					// "image/gif" gives type gif, and "text/plain" gives extension "plain".
					if ("pdf".equals(mimeType.getSubType())) {
						ext = "pdf";
						diskPreviewModel.setPreviewType("pdf");
						diskPreviewModel.setPreviewAble(true);
					} else if ("image".equals(mimeType.getPrimaryType())) {
						ext = mimeType.getSubType();
						if("gif".equals(ext))
							diskPreviewModel.setPreviewType("gif");
						else
							diskPreviewModel.setPreviewType("image");
						diskPreviewModel.setPreviewAble(true);
					}else if ("html".equals(mimeType.getSubType())) {
						ext = "html";
						diskPreviewModel.setPreviewType("html");
						diskPreviewModel.setPreviewAble(true);
					} else if ("text".equals(mimeType.getPrimaryType())) {
						ext = mimeType.getSubType();
						diskPreviewModel.setPreviewType("text");
						diskPreviewModel.setPreviewAble(true);
					} else {
						// Any other content type ends here, and its message becomes the saved
						// preview status.
						throw new CustomException("该文件暂不支持预览，下载后可以用其它应用打开");
					}
					// The destination chosen at construction is replaced with one carrying the
					// extension, and that path is recorded as the preview's local path.
					saveFile = new File(saveDir + "/" + diskModel.getId() + "." + ext);
					diskPreviewModel.setPreviewLocalPath(saveFile.getAbsolutePath());
					diskPreviewModel.save();
					return responseContext;
				}
				catch (Exception e){
					e.printStackTrace();
					// Uses the fallback text when the exception yields no usable message.
					String errorMsg = CustomException.formatMessage(e, "未知错误");
					diskPreviewModel.setPreviewAble(false);
					diskPreviewModel.setPreviewStatus(errorMsg);
					diskPreviewModel.save();
					throw e;
				}
			}
			@Override
			protected void onSuccess() {
				// Deleting the sidecar after success makes the next preview of this file start
				// with no stored ETag.
				etagFile.delete();
				super.onSuccess();
			}

			@Override
			protected void onFail() {
				super.onFail();
			}
		};
		downloader.download(progressListener);
	}

	/**
	 * Same link parsing as onlyShareLinkDownload, but aimed at the preview endpoint, and the file
	 * id is sent as a plain value, not an array.
	 */
	private void onlyShareLinkPreview(RequestContext requestContext, HashMap<String, String> data, String baseUrl, String shareLink, DiskModel diskModel) {
		String shareId="";
		String [] str = shareLink.split("/");
		if(str.length > 3){
			baseUrl = str[0]+"//"+str[2];
			shareId= str[str.length-1];
		}
		if(baseUrl.length() <= 0){
			baseUrl = ATCompileUtil.DISK_URL;
		}
		requestContext.setUrl(RequestContext.packUrl(baseUrl, "openapi/stream/preview"));
		data.put("fileId", diskModel.getId());
		if(shareId.length() <= 0){
			shareId = shareLink;
        }
		data.put("shareId", shareId);
	}

	/**
	 * 获取回收站列表
	 * @param dir 路径
	 * @return
	 * @throws Exception
	 */
	public List<DiskModel> getListTrash(String dir, int offset, int limit) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		String url = RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/list");
		// needAdminInfo=1 is sent on the query string with every trash listing.
		url = RequestContext.appendQueryParam(url, "needAdminInfo=1");
		requestContext.setUrl(url);

		Map<String, String> params = new HashMap<>();
		// The directory is sent as the trash type without its leading slash; for example, "/x"
		// becomes "x".
		params.put("type", removeFirstChar(dir));
		params.put("bounds", getJsonObject(offset, limit).toString());
		requestContext.setData(params);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
		JSONArray rows = JsonUtil.getJSONArray(jsonObject, "rows");

		List<DiskModel> data = new ArrayList<>();
		for(int i=0; i<rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			DiskModel m = diskModelFromJson(row);
			data.add(m);
		}
		return data;
	}

	/**
	 * 文件排序
	 * @return
	 * @throws Exception
	 */
	public List<DiskSortModel> getSortName() throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/setting"));

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
		JSONObject jsonObject = new JSONObject(responseContext.getResponseText());

		List<DiskSortModel> data = new ArrayList<>();
		DiskSortModel m = new DiskSortModel();
		// The whole settings object is filled into one model, which is returned as a one-element
		// list.
		ModelHelper.fill(m, jsonObject);
		data.add(m);
		return data;
	}

	/**
	 * 恢复回收站
	 * @param diskModels
	 * @throws Exception
	 */
	public void restoreTrash(DiskModel... diskModels) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/restore"));
		requestContext.setType(HttpRequest.HttpType.FORM);

		List<FormItem> data = new ArrayList<>();
		JSONArray files = new JSONArray();
		// Same D/F id encoding as deleteFile.
		for(DiskModel diskModel : diskModels) {
			if ("D".equals(diskModel.getType()))
				files.put("D" + diskModel.getId());
			else
				files.put("F" + diskModel.getId());
		}
		data.add(new StringFormItem("files", files.toString()));
		requestContext.setData(data);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
	}

	/**
	 * 删除回收站文件
	 * @param diskModels
	 * @throws Exception
	 */
	public void deleteTrash(DiskModel... diskModels) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		// Deleting selected items and clearTrash use the same endpoint; they differ only in what
		// "files" holds.
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/delete"));
		requestContext.setType(HttpRequest.HttpType.FORM);

		List<FormItem> data = new ArrayList<>();
		JSONArray files = new JSONArray();
		for(DiskModel diskModel : diskModels) {
			if ("D".equals(diskModel.getType()))
				files.put("D" + diskModel.getId());
			else
				files.put("F" + diskModel.getId());
		}
		data.add(new StringFormItem("files", files.toString()));
		requestContext.setData(data);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
	}

	/**
	 * 清空回收站
	 * @param dir
	 * @throws Exception
	 */
	public void clearTrash(String dir) throws Exception {
		HttpRequest httpRequest = createHttpRequest();
		RequestContext requestContext = new RequestContext();
		requestContextInitDefault(requestContext);
		requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/delete"));
		requestContext.setType(HttpRequest.HttpType.FORM);

		List<FormItem> data = new ArrayList<>();
		String s = removeFirstChar(dir);
		// Here "files" is the bare directory text without its leading slash, not a JSON array.
		data.add(new StringFormItem("files", s));
		requestContext.setData(data);

		ResponseContext responseContext = httpRequest.request(requestContext);
		checkResponse(responseContext);
	}

	/**
	 * Strips one leading slash at most: "//a" becomes "/a", and "" or "a" is returned as it is.
	 */
	public String removeFirstChar(String dir) {
		if(dir.startsWith("/"))
			return dir.substring(1,dir.length());
		return dir;
	}

	//endregion

	//region 通用
	protected static void checkResponse(ResponseContext responseContext) throws Exception {
		// The body is checked first. A non-empty "message" wins; otherwise a non-empty "error" is
		// used. For example, {"message":"","error":"denied"} throws CustomException("denied").
		try {
			String jsonString = responseContext.getResponseText();
			JSONObject jsonObject = new JSONObject(jsonString);
			String message = jsonObject.optString("message");
			if (!TextUtils.isEmpty(message))
				throw new CustomException(message);
			// getString throws JSONException when "error" is absent, and so does a body that is
			// not a JSON object. Both are ignored below, so such bodies reach the status check.
			String error = jsonObject.getString("error");
			if (!TextUtils.isEmpty(error))
				throw new CustomException(error);
		}
		catch (CustomException e) {
			e.printStackTrace();
			throw e;
		}
		catch (JSONException e) {
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// With no error in the body, a non-success status still fails, with the status code and
		// body text as the message.
		if(!responseContext.isSuccess())
			throw new Exception(responseContext.getStatusCode() + " - " + responseContext.getResponseText());
	}

	protected static void checkResponseForDownload(ResponseContext responseContext) throws Exception {
		// A successful download is not parsed, since its body is file content rather than JSON.
		if(responseContext.isSuccess())
			return;
		try {
			String jsonString = responseContext.getResponseText();
			JSONObject jsonObject = new JSONObject(jsonString);
			String message = jsonObject.getString("message");
			if (!TextUtils.isEmpty(message))
				throw new CustomException(message);
		}
		catch (CustomException e) {
			e.printStackTrace();
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the failure body has no non-empty "message" or is not JSON at all.
		throw new Exception(responseContext.getStatusCode() + " - " + responseContext.getResponseText());
	}

	protected static String formatStringResult(String responseText){
		try {
			// Wrapping the text in brackets lets a bare JSON value parse. For example, a reply of
			// "abc" in quotes yields abc without quotes, and text that is not a JSON value ends in
			// an AssertionError.
			return new JSONArray("[" + responseText + "]").getString(0);
		} catch (JSONException e) {
			throw new AssertionError();
		}
	}
	//endregion

}
