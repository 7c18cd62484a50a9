/*
 * Copies the compile-time server endpoints from ATCompileUtil into static fields, then builds
 * HttpRequestClient's base, SSO, login and file transfer URLs from them. The static block runs
 * init once when the class loads; a later init call reads ATCompileUtil again and rebuilds the
 * derived URLs. saveUrls and isSameUrls use the same "app_urls" preferences file and keys, so
 * values saved on one run can be compared with the endpoints on a later run.
 */
package com.quaviro.sled.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;

/**
 * 服务Url配置类
 *
 */
public final class ServerSetting {
    public static String SSOServerUrl;
    public static String UAMServerUrl;
    public static String DiskOneApiUrl;
    public static String BPNSServerIP;
    public static int BPNSServerPort;
    
    public static String UpdateUrl;
    public static String DownloadApkUrl;
    
    static {
    	init();
    }
    
    public static void init() {
    	try {
    		SSOServerUrl = ATCompileUtil.SSO_URL;
    		UAMServerUrl = ATCompileUtil.UAM_URL;
    		DiskOneApiUrl = ATCompileUtil.DISK_URL;
    		BPNSServerIP = ATCompileUtil.APNS_IP;
    		BPNSServerPort = ATCompileUtil.APNS_PORT;
    		UpdateUrl = ATCompileUtil.UPDATE_XML;
    		DownloadApkUrl = ATCompileUtil.APP_UPGRADE;
    		if(!DownloadApkUrl.endsWith("/")) DownloadApkUrl = DownloadApkUrl + "/";
    		
    		HttpRequestClient.WEB_BASE_URL = UAMServerUrl; 	//IP
    		HttpRequestClient.WEB_BASE_URL_SSO = SSOServerUrl; //SSO IP
    		
    		// WEB_BASE_URL is assigned above first because the login URL is built from it.
    		HttpRequestClient.WEB_LOGIN_URL = HttpRequestClient.WEB_BASE_URL + "/themes/default/modules/common/login/login_sso2.jsp";
    		
    		HttpRequestClient.SSO_BASE_ENDPOINT = SSOServerUrl;
    		
    		HttpRequestClient.WEB_FILEPATH_DOWNLOAD = HttpRequestClient.WEB_BASE_URL+"/ui/upload?action=download&filepath=";
    		HttpRequestClient.WEB_FILEPATH_UPLOAD = HttpRequestClient.WEB_BASE_URL+"/ui/upload";
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public static void saveUrls() {
    	SharedPreferences sp = CMBaseApplication.Instance.getSharedPreferences("app_urls", Context.MODE_PRIVATE);
    	// commit writes synchronously; its boolean result is ignored, and these keys must match
    	// the ones read in isSameUrls.
    	sp.edit()
    		.putString("sso", SSOServerUrl)
    		.putString("uam", UAMServerUrl)
    		.putString("disk", DiskOneApiUrl)
    		.putString("bpns_ip", BPNSServerIP)
    		.putInt("bpns_port", BPNSServerPort)
    		.putString("update_xml", UpdateUrl)
    		.putString("app_upgrade", DownloadApkUrl)
    		.commit();
    }
    
    /**
     * Returns true only when all seven stored values match the current fields; with nothing saved
     * yet the stored strings read as null, so a non-null current SSO URL makes the result false.
     */
    public static boolean isSameUrls() {
    	SharedPreferences sp = CMBaseApplication.Instance.getSharedPreferences("app_urls", Context.MODE_PRIVATE);
    	String oSso = sp.getString("sso", null);
    	String oUam = sp.getString("uam", null);
    	String oDisk = sp.getString("disk", null);
    	String oBpnsIp = sp.getString("bpns_ip", null);
    	// A port of 0 stands for "not saved", so a current port of 0 would match an empty store.
    	int oBpnsPort = sp.getInt("bpns_port", 0);
    	String oUpdateXml = sp.getString("update_xml", null);
    	String oAppUpgrade = sp.getString("app_upgrade", null);
    	
    	return SSOServerUrl.equals(oSso)
    			&& UAMServerUrl.equals(oUam)
    			&& DiskOneApiUrl.equals(oDisk)
    			&& BPNSServerIP.equals(oBpnsIp)
    			&& BPNSServerPort == oBpnsPort
    			&& UpdateUrl.equals(oUpdateXml)
    			&& DownloadApkUrl.equals(oAppUpgrade);
    }
	
}
