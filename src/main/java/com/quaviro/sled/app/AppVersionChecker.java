/*
 * Keeps an in-memory list of the latest app versions the server reports for the locally stored
 * apps, and uses it to say whether one app, or how many apps, have a newer online or built-in
 * version. getInstance creates the single instance on first use, and start runs a background loop
 * that calls load every ten minutes. Each load builds a fresh list and then replaces appModelList
 * with it. The loop stops once isCancel is set, which happens through stop(), when no user is
 * logged in, or when the logged-in user changes during a request; nothing in this class clears it
 * again.
 */
package com.quaviro.sled.app;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppVersionChecker {

	/**
	 * Set by start() as well as by getInstance.
	 */
	private static AppVersionChecker instance;
	
	/**
	 * Latest version data from the server; empty until the first load succeeds.
	 */
	protected List<AppModel> appModelList = new ArrayList<AppModel>();
	/**
	 * Written by the polling thread and read by other threads, hence volatile.
	 */
	protected volatile boolean isCancel;
	/**
	 * App codes whose online version checkHasNews disregards; built-in versions are still compared
	 * for them.
	 */
	protected List<String> ingoreList = new ArrayList<String>();
	
	/**
	 * The first call creates the instance and starts polling; later calls return the same object.
	 */
	public static AppVersionChecker getInstance() {
		
		if(instance == null){
			instance = new AppVersionChecker();
			instance.start();
		}
		
		return instance;
	}
	
	/**
	 * An interrupt during the sleep is only printed, and the loop carries on.
	 */
	public void start(){
		instance = this;
		new Thread(){
			public void run() {
				
				// Refresh the version list every ten minutes until cancelled
				while(!isCancel){
					load();
					try {
						Thread.sleep(600000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Once isCancel is true, every later call returns at once without a request.
	 */
	public void load(){
		try{
			IAuthApi api = ModuleApiManager.getAuthApi();
			if(isCancel || !api.isLogin()){
				isCancel = true;
				return;
			}
			
			String requestLoginId = api.getLoginInfo().getLoginId();
			
			String url = "/odata/getAppsVersion?$format=json";

			// Sends the codes of every stored app as one comma-joined string.
			ArrayList<String> appCodes = new ArrayList<String>();
			List<AppModel> appModels = AppModel.getList();
			for (AppModel appModel : appModels) {
				appCodes.add(appModel.getAppCode());
			}
			
			JSONObject param = new JSONObject();
			param.put("appCodes", ArrayUtil.join(appCodes, ","));
			param.put("platform", 2);
			JSONObject json = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			
			// Discard the result if the logged-in user changed during the request
			LoginInfo nowLoginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
			if(!isCancel && nowLoginInfo != null && requestLoginId.equals(nowLoginInfo.getLoginId())){
				// The JSON array comes as a string inside the getAppsVersion field, so it is
				// parsed a second time.
				JSONArray appsJsonArray = new JSONArray(json.getString("getAppsVersion"));
				List<AppModel> tmpList = new ArrayList<AppModel>();
				for (int i = 0, len = appsJsonArray.length(); i < len; i++) {
					JSONObject appJsonObject = (JSONObject) appsJsonArray.get(i);
					AppModel appModel = new AppModel();
					appModel.loadFromJSONObject(appJsonObject);

					tmpList.add(appModel);
				}
				
				appModelList = tmpList;
			}
			else{
				// Reached when the request was cancelled, the user has logged out, or the login id
				// has changed.
				isCancel = true;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each app in the online list that is also stored locally, counts one if the online
	 * version is newer than the local one; otherwise counts one if a built-in entry for that code
	 * has a newer version. Each app adds at most one.
	 */
	public int getNewAppNum(){
		int newNum = 0;
		
		for (AppModel newModel : appModelList) {
			AppModel localModel = AppModel.getByCode(newModel.getAppCode());
			if(newModel != null && localModel != null && newModel.getVersionCode() != null && compareVersion(newModel.getVersionCode(), localModel.getVersionCode()) > 0){
				++newNum;
			}
			else{
				for (HashMap<String, String> builtinApp : ATCompileUtil.ATApp.BUILT_IN_APPS) {
					String builtinAppCode = builtinApp.get("appCode");
					String builtinVersion = builtinApp.get("builtinVersion");
					if(localModel != null && builtinVersion != null && localModel.getAppCode().equals(builtinAppCode) && compareVersion(builtinVersion, localModel.getVersionCode()) > 0){
						++newNum;
						break;
					}
				}
			}
		}
		
		return newNum;
	}
	
	/**
	 * Returns true if the online version, unless the app is ignored, or the built-in version is
	 * newer than the model's version. If several entries match, the last one wins.
	 */
	public boolean checkHasNews(AppModel checkModel){
		String versionCodeOnline = null;
		String versionCodeBuiltIn = null;
		for (AppModel appModel : appModelList) {
			if(appModel.getAppCode().equals(checkModel.getAppCode()) && !ingoreList.contains(checkModel.getAppCode())){
				versionCodeOnline = appModel.getVersionCode();
			}
		}
		
		for (HashMap<String, String> builtinApp : ATCompileUtil.ATApp.BUILT_IN_APPS) {
			String builtinAppCode = builtinApp.get("appCode");
			String builtinVersion = builtinApp.get("builtinVersion");
			
			if(checkModel.getAppCode().equals(builtinAppCode)){
				versionCodeBuiltIn = builtinVersion;
			}
		}
		
		return (versionCodeOnline != null && compareVersion(versionCodeOnline, checkModel.getVersionCode()) > 0)
				|| (versionCodeBuiltIn != null && compareVersion(versionCodeBuiltIn, checkModel.getVersionCode()) > 0);
	}
	
	/**
	 * Compares dot-separated versions part by part, padding the shorter one with "0". For example,
	 * "1.10" against "1.9" compares 1 with 1, then 10 with 9, and returns a positive value; "1.0"
	 * against "1" returns 0. Parts that are not all digits are compared as text, ignoring case.
	 * Both arguments must be non-null.
	 */
	private static int compareVersion(String a, String b){
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0, len = Math.max(pa.length, pb.length); i < len; i++) {
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int c;
			// BigInteger handles numeric parts of any length without overflow.
			if(sa.matches("\\d+") && sb.matches("\\d+")){
				c = new BigInteger(sa).compareTo(new BigInteger(sb));
			}
			else{
				c = sa.compareToIgnoreCase(sb);
			}
			if(c != 0){
				return c;
			}
		}
		return 0;
	}
	
	/**
	 * Only adds to the list; it does not remove a newer online version that checkHasNews has
	 * already reported.
	 */
	public void addIngore(String appCode){
		ingoreList.add(appCode);
	}
	
	/**
	 * Stops the polling loop after its current sleep and makes every later load return at once.
	 */
	public void stop(){
		isCancel = true;
	}
}
