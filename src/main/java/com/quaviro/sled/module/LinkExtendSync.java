/*
 * Downloads the group-chat menu link extensions from the server and replaces the local
 * LinkExtendModel rows with them, returning true on success. sync sends a GET that carries the
 * last stored ETag, and a 304 reply skips all database work. Otherwise it deletes every stored row
 * and saves each item of the GroupChatMenu array inside one ActiveAndroid transaction, then caches
 * the new ETag. Because the tag is cached only after a successful write, a rolled-back write keeps
 * the old rows and the old tag together.
 */
package com.quaviro.sled.module;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.LinkExtendModel;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;

import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkExtendSync {

	protected final static String TAG = LinkExtendSync.class.getName();
	
	public static boolean sync( ){
		try {
			LogPrint.error(TAG, "UPDATE_LINK_EXTEND");
			long beginTick = System.currentTimeMillis();
			
			LogPrint.error(TAG, "HTTP_BEGIN:" + System.currentTimeMillis());
			// The cache key is per user, so each account keeps its own tag; for example, user id
			// 42 gives the key 42_LINK_EXTEND_SYNC_ETAG.
			final String etagCacheKey = ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_LINK_EXTEND_SYNC_ETAG";
			OObject<ResponseContext> responseContext = new OObject<ResponseContext>();
			JSONObject d = HttpRequestClient.doRequest("odata/getMarketAppExtendInfos?$format=json&platform=2",
					HttpRequest.HttpType.GET, null, new Method.Action1E<RequestContext>() {
				@Override
				public void invoke(RequestContext p1) throws Exception {
					// Runs before the request is sent. With a stored tag, the If-None-Match header
					// lets the server answer 304 when nothing changed; with no tag, the request is
					// unconditional.
					String etag = ACache.get(CMBaseApplication.Instance).getAsString(etagCacheKey);
					if(!TextUtils.isEmpty(etag))
						p1.addHeader("If-None-Match", etag);
				}
			}, 3, null, false, responseContext);
			
			if(responseContext.get().getStatusCode() == 304)
				return true;
			
			// The payload is the JSON string stored under getMarketAppExtendInfos, wrapped in a
			// DataResult whose success flag, message and result are used below.
			DataResult<JSONObject> result = new DataResult<JSONObject>(d.getString("getMarketAppExtendInfos"));
			
			long endTick = System.currentTimeMillis();
			
			LogPrint.error(TAG, "HTTP_END:" + System.currentTimeMillis());
			LogPrint.error(TAG, "HTTP_TIME:" + (endTick - beginTick));
			
			// A server-reported failure becomes an exception, which the outer catch turns into a
			// false return.
			if(!result.isS())
				throw new Exception(result.getM());
			
			try {
				beginTick = System.currentTimeMillis();
				LogPrint.error(TAG, "DB_BEGIN:" + System.currentTimeMillis());
				ActiveAndroid.beginTransaction();
				
				// The delete runs inside the transaction, so a failure while saving rolls back to
				// the previous rows and leaves no partial table.
				new Delete().from(LinkExtendModel.class).execute();
				
				JSONArray jsonArray = JsonUtil.getJSONArray(result.getR(), "GroupChatMenu");
				// If the array comes back null, count is 0, and the committed delete leaves the
				// table empty.
				int count = jsonArray == null ? 0 : jsonArray.length();
				for(int i = 0 ; i < count; i++){
					JSONObject item = jsonArray.getJSONObject(i);
					LinkExtendModel model = new LinkExtendModel();
					model.setOwnerType("GroupChatMenu");
					model.loadFromJSONObject(item);
					// Stores the array position so the server's menu order is kept; the first item
					// gets order 0.
					model.setLocalOrder(i);
					
					// 解析出appCode
					try {
						// actionParams is parsed as INI text, and only the appCode key of an
						// OpenApp section is copied. Any parse error is swallowed, so the item is
						// still saved, just without an appCode.
						IniReader reader = new IniReader(model.getActionParams());
						for(Map.Entry<String, Properties> sectionItem : reader.getSections().entrySet()){
							if("OpenApp".equals(sectionItem.getKey())){
								String appCode = sectionItem.getValue().getProperty("appCode");
								if(!TextUtils.isEmpty(appCode))
									model.setAppCode(appCode);
							}
						}
					}catch (Throwable e) { }
					
					model.save();
				}
				
				// Marks the transaction for commit when the finally block calls endTransaction;
				// without this call the delete and inserts are rolled back.
				ActiveAndroid.setTransactionSuccessful();
				
				endTick = System.currentTimeMillis();
				
				// The ETag is stored only after the rows are written, so a later 304 always refers
				// to data that was saved.
				JSONObject headers = responseContext.get().getHeaders();
				if(headers.has("ETag"))
					ACache.get(CMBaseApplication.Instance).put(etagCacheKey, JsonUtil.getString(headers, "ETag"));
				
				LogPrint.error(TAG, "DB_END:" + System.currentTimeMillis());
				LogPrint.error(TAG, "DB_TIME:" + (endTick - beginTick));
				return true;
			}catch (Exception e) {
				// A database failure prints the trace and falls through to return false after the
				// rollback in the finally block.
				e.printStackTrace();
			}finally{
				ActiveAndroid.endTransaction();
			}
			return false;
		}catch (Exception e) {
			// The loop lets an exception thrown while reading the HTTP code be examined again;
			// each pass either returns or replaces e.
			while(true){
				e.printStackTrace();
				
				if(e instanceof HttpRequestClient.HttpRequestClientException){
					HttpRequestClient.HttpRequestClientException h = (HttpRequestClient.HttpRequestClientException)e;
					try {
						// A 404 counts as success: sync returns true without touching the stored
						// rows or the ETag.
						if(h.httpCode == 404){
							return true;
						}
					} catch (Exception e2) { e = e2; continue; }
				}
				try {
					return false;
				} catch (Exception e2) { e = e2; }
			}
		}
	}
	
}
