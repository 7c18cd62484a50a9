/*
 * Checks for a newer app build and drives its download and install. Upgrade info is fetched as XML
 * from ATCompileUtil.UPDATE_XML, cached in private preferences and parsed into UpgradeInfo.
 * tryShowAlert compares that info with AppGlobal.versionCode and shows a dialog that can be
 * dismissed for optional updates and blocks for mandatory ones. upgrade downloads on a worker
 * thread with progress in a custom notification, then opens the package installer. The static
 * record counter links these steps: cancel increments it, and a download that sees it change stops
 * and skips installing.
 */
package com.quaviro.sled.util;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.setting.ServerSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class AppUpgradeManager {
	
	
	/**
	 * version is the newest build offered and minVersion the oldest build still allowed to run.
	 */
	public static class UpgradeInfo{
		public int version;
		public int minVersion;
		public String url;
		/**
		 * The comparison is strict, so a running build equal to version needs nothing; running 12
		 * against version 13 returns true.
		 */
		public boolean isNeedUpgrade(){
			return AppGlobal.versionCode < version;
		}
		
		public boolean isMustUpgrade(){
			return AppGlobal.versionCode < minVersion;
		}
		
		@Override
		public boolean equals(Object o){
			boolean result = false;
			if(o!=null && o instanceof UpgradeInfo){
				UpgradeInfo other = (UpgradeInfo)o;
				result = version == other.version && minVersion == other.minVersion && TextUtils.equals(url, other.url);
			}
			return result;
		}
	}
	
	/**
	 * initNotification builds the notification objects once, and nm being non-null is the sign
	 * that it has run.
	 */
	protected static NotificationManager nm;
	protected static Notification notification;
	protected static RemoteViews views;
	protected static int NOTIFICATION_ID = 9968;
	protected static boolean isInited = false;
	/**
	 * Generation counter: each download thread copies it at creation and keeps going only while it
	 * is unchanged; it is volatile so the worker sees increments made on other threads.
	 */
	protected static volatile int record = 0;
	protected static SharedPreferences SP = CMBaseApplication.Instance.getSharedPreferences("AppUpgradeManager", Context.MODE_PRIVATE);
	
	protected static AlertDialog lastUpgradeAlertDialog;
	protected static AlertDialog lastUpgradingAlertDialog;
	protected static void initNotification(){
		if(nm == null){
			nm = (NotificationManager) CMBaseApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
			views = new RemoteViews(CMBaseApplication.Instance.getPackageName(), R.layout.update);
			PendingIntent pendingintent = PendingIntent.getActivity(CMBaseApplication.Instance, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
			notification = new NotificationCompat.Builder(CMBaseApplication.Instance)
				.setContent(views)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker(CMBaseApplication.Instance.getString(R.string._app_name) + "更新")
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setContentIntent(pendingintent).build();
		}
	}
	
	public static void check(){
	}
	
	public static void tryShowAlert(UpgradeInfo upgradeInfo){
		if(upgradeInfo.isNeedUpgrade()){
			showAlert(upgradeInfo);
		}
	}
	
	/**
	 * Builds a dialog that cannot be cancelled: its first button stops the running download and
	 * brings back the update prompt, and the second exits the app.
	 */
	protected static void showUpgradingAlert(final UpgradeInfo upgradeInfo){
		AlertDialog.Builder builder = new AlertDialog.Builder(CMBaseApplication.currentActivity)
		.setPositiveButton("取消更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
				showAlert(upgradeInfo);
			}
		})
		.setNegativeButton("关闭应用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CMBaseApplication.Instance.exit();
			}
		})
		.setCancelable(false).setTitle("提示").setMessage("正在更新...");;
		
		hideAlertDialog();
		AlertDialog ad = builder.create();
		ad.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION));
		ad.show();
		lastUpgradingAlertDialog = ad;
	}
	
	public static void showAlert(final UpgradeInfo upgradeInfo){
		// Without a current activity there is no context for a dialog, so nothing is shown.
		if(CMBaseApplication.currentActivity != null){
			final AlertDialog.Builder builder = new AlertDialog.Builder(CMBaseApplication.currentActivity)
			.setTitle(R.string.soft_update_title)
			.setMessage(R.string.soft_update_info);
			
			// For a mandatory update outside an AccountAuthenticatorActivity, no dialog appears; a
			// logged-in user is logged out and the method returns.
			if(upgradeInfo.isMustUpgrade()){
				if(!(CMBaseApplication.currentActivity instanceof AccountAuthenticatorActivity)){
					IAuthApi authApi =  ModuleApiManager.getAuthApi();
					if(authApi.isLogin()){
						authApi.logout();
					}
					return;
				}
				// The mandatory branch shows the blocking progress dialog before starting the
				// download, while the optional branch below downloads without one.
				builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showUpgradingAlert(upgradeInfo);
						upgrade(upgradeInfo);
					}
				})
				.setNegativeButton("关闭应用", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {;
						CMBaseApplication.Instance.exit();
					}
				})
				.setCancelable(false);
			}
			else{
				builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						upgrade(upgradeInfo);
					}
				})
				.setNegativeButton("稍后提醒", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true);
			}
			
			// Only the builder is made on the calling thread; the dialog is created and shown
			// through uiHandler, which is why the download thread's finally block can call
			// showAlert.
			CMBaseApplication.uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					hideAlertDialog();
					AlertDialog ad = builder.create();
					ad.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION));
					ad.show();
					lastUpgradeAlertDialog = ad;
				}
			});
		}
	}
	
	protected static void hideAlertDialog(){
		try{
			if(lastUpgradeAlertDialog != null && lastUpgradeAlertDialog.isShowing()){
				lastUpgradeAlertDialog.dismiss();
			}
			if(lastUpgradingAlertDialog != null && lastUpgradingAlertDialog.isShowing()){
				lastUpgradingAlertDialog.dismiss();
			}
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	protected static void upgrade(final UpgradeInfo upgradeInfo){
		// Once notifications exist, this bumps record, so any download already running stops at
		// its next buffer and skips installing.
		cancel();
		initNotification();
		views.setTextViewText(R.update_id.tvProcess, "开始下载");
		views.setProgressBar(R.update_id.pbDownload ,100, 0, false);
		notification.contentView = views;
		nm.notify(NOTIFICATION_ID, notification);
		
		// The saved file is named after the text that follows the last slash of this packed URL.
		final String downloadUrl = HttpRequestClient.packUrl(ServerSetting.DownloadApkUrl, upgradeInfo.url);
		Thread downloadThread = new Thread(){
			// The snapshot is taken when the thread object is built, before start, so a cancel
			// issued later makes it differ from record.
			int curRecord = record;
			// Holds the last percent pushed to the notification; updates go out only in steps of 5
			// or more.
			int download_precent = 0;
			public void run() {
				try{
					RequestContext requestContext = HttpRequestClient.createRequestContext();
					requestContext.setType(HttpRequest.HttpType.GET);
					requestContext.setUrl(downloadUrl);
					HttpRequest request = new HttpRequest();
					ResponseContext responseContext = request.request(requestContext);
					if(responseContext.getStatusCode()>=200 && responseContext.getStatusCode()<300){
						InputStream is = responseContext.getData();
						long length = responseContext.getContentLength();
						if(is != null){
							// setExecutable(true, false) gives the search bit to all users, not
							// only the owner.
							final File rootFile = new File(CMBaseApplication.Instance.getFilesDir(),"/download");
							if(!rootFile.exists() && !rootFile.isDirectory()){
								rootFile.mkdir();
								rootFile.setExecutable(true, false);//安装程序可进入
							}
							File tempFile = new File(CMBaseApplication.Instance.getFilesDir(),
									"/download/" + downloadUrl.substring(downloadUrl.lastIndexOf("/")+1));
							if(tempFile.exists())
								tempFile.delete();
							tempFile.createNewFile();
							tempFile.setReadable(true, false);//安装程序可读，其他应用不可写
							BufferedInputStream bis = new BufferedInputStream(is);
							FileOutputStream fos = new FileOutputStream(tempFile);
							BufferedOutputStream bos = new BufferedOutputStream(fos);
							try{
							int index;
							long count = 0;
							byte[] buffer = new byte[1024];
							while ((index = bis.read(buffer)) != -1){
								bos.write(buffer, 0, index);
								// The chunk just read is written before this check, so a cancelled
								// file keeps a partial tail; it is left on disk and not installed.
								if(curRecord != record){//被中断
									break;
								}
								count += index;
								// An unknown length (0 or less) keeps the percent at 0. For
								// example, 2,600,000 of 10,000,000 bytes gives 26, which is posted
								// if the last posted value was 21 or lower.
								int precent = length > 0 ? (int)(((double)count) / length * 100) : 0;
								if(precent - download_precent >= 5){
									download_precent = precent;
									// The runnable reads download_precent when it runs on the UI
									// thread, so it may show a later percent than the one that
									// triggered it.
									CMBaseApplication.uiHandler.post(new Runnable() {
										@Override
										public void run() {
											views.setTextViewText(R.update_id.tvProcess, "已下载"+download_precent+"%");
											views.setProgressBar(R.update_id.pbDownload ,100, download_precent, false);
											notification.contentView = views;
											nm.notify(NOTIFICATION_ID, notification);
										}
									});
								}
							}
							bos.flush();
							}
							finally{
							bos.close();
							fos.flush();
							fos.close();
							is.close();
							bis.close();
							}
							
							// Only a download that was not cancelled removes the progress
							// notification and opens the installer.
							if(curRecord == record){
								nm.cancel(NOTIFICATION_ID);
								instanll(tempFile);
							}
						}
					}
					else{
						throw new Exception(responseContext.getResponseText());
					}
				}
				
				catch(Exception e){
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("下载更新文件失败", Toast.LENGTH_LONG);
				}
				finally{
					// Runs after success, failure and cancel alike; for a mandatory update the
					// prompt is posted again afterwards.
					cancel();
					if(upgradeInfo.isMustUpgrade()){
						showAlert(upgradeInfo);
					}
				}
			};
		};
		downloadThread.start();
	}
	
	/**
	 * Passes the file to the system installer as a file Uri with the package-archive MIME type;
	 * NEW_TASK is needed because the start uses the application context.
	 */
	protected static void instanll(File file){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		CMBaseApplication.Instance.startActivity(intent);
	}
	
	/**
	 * Before initNotification has run, no download can exist, so there is nothing to cancel.
	 */
	protected static void cancel(){
		if(nm != null){
			record++;
			nm.cancel(NOTIFICATION_ID);
		}
	}
	
	/**
	 * Reads the XML cached by getRemoteUpgradeInfo and returns null when nothing is cached or
	 * parsing fails.
	 */
	public static UpgradeInfo getLocalUpgradeInfo(){
		UpgradeInfo upgradeInfo = null;
		try{
			String xml = SP.getString("xml", null);
			if(!TextUtils.isEmpty(xml)){
				upgradeInfo = parseUpgradeInfo(xml);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return upgradeInfo;
	}
	
	/**
	 * The raw XML is cached only after it parses, because parseUpgradeInfo throws first on bad
	 * input; any failure returns null.
	 */
	public static UpgradeInfo getRemoteUpgradeInfo(){
		UpgradeInfo upgradeInfo = null;
		try{
			RequestContext requestContext = HttpRequestClient.createRequestContext();
			requestContext.setType(HttpRequest.HttpType.GET);
			requestContext.setUrl(ATCompileUtil.UPDATE_XML);
			HttpRequest request = new HttpRequest();
			ResponseContext responseContext = request.request(requestContext);
			if(responseContext.getStatusCode()>=200 && responseContext.getStatusCode()<300){
				String xml = responseContext.getResponseText();
				upgradeInfo = parseUpgradeInfo(xml);
				SP.edit().putString("xml", xml).commit();
			}
			else{
				throw new Exception(responseContext.getResponseText());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return upgradeInfo;
	}
	
	public static UpgradeInfo parseUpgradeInfo(String xml) throws Exception{
		InputStream is = new ByteArrayInputStream(xml.getBytes());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// 禁止DOCTYPE与外部实体
		try{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch(ParserConfigurationException e){
			// 解析器不支持该特性
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();  
		Document doc = db.parse(is);
		
		XPathFactory factory= XPathFactory.newInstance();  
		XPath xpath= factory.newXPath();  
		// Defaults apply only when evaluation throws; a missing element evaluates to an empty
		// string, which is why minVersion is checked for emptiness.
		String minVersionString = getXPathString(xpath, "//minVersion", doc, "0");
		
		UpgradeInfo upgradeInfo = new UpgradeInfo();
		upgradeInfo.version = Integer.parseInt(getXPathString(xpath, "//version", doc, "0"));
		if(TextUtils.isEmpty(minVersionString)){
			upgradeInfo.minVersion = 0;
		}
		else{
			upgradeInfo.minVersion = Integer.parseInt(minVersionString);
		}
		upgradeInfo.url = getXPathString(xpath, "//url", doc, null);
		// url is required: a missing or empty element makes the parse throw, so callers get null
		// rather than info with no download location.
		if(TextUtils.isEmpty(upgradeInfo.url)){
			throw new Exception("upgradeInfo.url is null");
		}
		return upgradeInfo;
	}
	
	/**
	 * Evaluates the expression to a string and prints it; only an exception falls back to
	 * defaultValue.
	 */
	static String getXPathString(XPath xpath, String expression, Object item, String defaultValue) throws XPathExpressionException
	{
		String result = null;
		try{
			result = (String)xpath.evaluate(expression, item, XPathConstants.STRING);
			System.out.println(expression + ":" + result);
		}
		catch(Exception e){
			e.printStackTrace();
			result = defaultValue;
		}
		return result;
	}
}
