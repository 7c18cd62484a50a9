/*
 * Wraps one shared DropboxAPI client, pointed at the DiskOne servers from ServerSetting, to
 * download, upload, delete, share and copy files on a network disk. getInstance builds the client
 * lazily with the stored access token and a session hook that, on a 401 reply, refreshes the token
 * and re-signs the request; a local broadcast receiver pushes later token updates into the session
 * and drops the singleton on logout. Uploads pick a folder under /link by message type, may first
 * shrink large images with tryCompressImage, and usually turn the uploaded path into a copy ref
 * that downloads and copies later consume. Remote paths starting with http skip the client and are
 * fetched by getFileWithHttpUrl. The selected box (personal disk or a group box) is state held in
 * the shared api, so methods switch it before calls that depend on it.
 */
package com.quaviro.sled.uitl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.download.CRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.BingoSSOAuthSession;
import com.dropbox.client2.session.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class DiskUtil {
	/**
	 * Singleton built by getInstance and cleared by resetDiskUtil and by the logout broadcast, so
	 * the next getInstance builds a new session with the current stored token.
	 */
	private static DiskUtil instance;
	
	/**
	 * 磁盘文件类型
	 */
	public static final int DISK_FILE_TYPE = 1;
	/**
	 * 磁盘文件夹类型
	 */
	public static final int DISK_FOLDER_TYPE = 2;
	
	/**
	 * Shared by every caller: whichever box SwitchToDiskOne or SwitchToGroupBox selected last
	 * stays in effect for all later calls through it.
	 */
	public DropboxAPI<?> api;
	private Context context;
	private DiskUtil(Context context){
		this.context = context;
    	 AppKeyPair appKeys = new AppKeyPair("app_key", "app_secret");
    	 // handleResponseBefore sees each response before the session handles it, which lets token
    	 // expiry be dealt with in one place.
    	 BingoSSOAuthSession session = new BingoSSOAuthSession(
    			 appKeys, Session.AccessType.DROPBOX){
    		@Override
    		public HttpResponse handleResponseBefore(Session httpSession,
    				HttpRequest request, HttpResponse response) {
    			try{
    				// On a 401, the token is refreshed and the request re-signed only if
    				// updateToken succeeds, but the response is replaced by null either way; any
    				// other status passes through unchanged.
    				if(response.getStatusLine().getStatusCode() == 401){
    					if(HttpRequestClient.updateToken()){
    						String token = SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token;
    						setAccessTokenPair(new AccessTokenPair("accessToken", token));
    						sign(request);
    					}
    					response = null;
    				}
    			}
    			catch (Exception e){
    				e.printStackTrace();
    			}
    			return response;
    		}
    	 };
    	 // Content and API calls share the DiskOne base URL plus /openapi, while OAuth goes to the
    	 // SSO server.
    	 session.setContentServer(ServerSetting.DiskOneApiUrl + "/openapi");
    	 session.setAPIServer(ServerSetting.DiskOneApiUrl + "/openapi");
    	 session.setOauthServer(ServerSetting.SSOServerUrl);
    	 // Seeds the session with the token stored at construction; later token changes reach it
    	 // through the broadcast receiver below.
    	 session.setAccessTokenPair(new AccessTokenPair("accessToken", SharedPrefManager.getInstance(context).getAccessToken().token));
    	 api = new DropboxAPI<BingoSSOAuthSession>(session);
    	 IntentFilter filter = new IntentFilter();
    	 filter.addAction(CommonStatic.ACTION_UPDATE_TOKEN);
    	 filter.addAction(CommonStatic.ACTION_LOGOUT);
    	 // Registered through the application's local broadcast support, so only in-app
    	 // ACTION_UPDATE_TOKEN and ACTION_LOGOUT intents reach this receiver.
    	 BaseApplication.Instance.registerLocalBroadcastReceiver(broadcastReceiver, filter);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent it) {
			if(it == null)
				return;
			String action = it.getAction();
			if(action == null || action.equals(""))
				return;
			// Only a non-empty stored token replaces the session token, so an empty one leaves the
			// previous token in place.
			if(action.equals(CommonStatic.ACTION_UPDATE_TOKEN)){
				if(api != null){
					//保存token到session
					String token = SharedPrefManager.getInstance(context).getAccessToken().token;
						if(!TextUtils.isEmpty(token)){
							AccessTokenPair accessToken = new AccessTokenPair("accessToken", token);
							BingoSSOAuthSession session = (BingoSSOAuthSession)api.getSession();
							session.setAccessTokenPair(accessToken);
						}
				}
			}
			else if(action.equals(CommonStatic.ACTION_LOGOUT)){
				// Clearing the singleton forces the next getInstance to build a new client;
				// holders of this object keep their reference and its api.
				instance = null;
			}
		}
	};

	/**
     * 提供一个具体实现 访问diskone 服务器
     * @param context
     * @return
     */
	public static DiskUtil getInstance(Context context) {
		// The context is used only when the instance is first created; contexts passed on later
		// calls are ignored.
		if(instance == null)
			instance = new DiskUtil(context);
		// Each call selects the personal disk again, undoing any earlier SwitchToGroupBox on the
		// shared api.
		if(instance.api != null)
			instance.api.SwitchToDiskOne();
		LogPrint.debug("ServerSetting.DiskOneApiUrl: " + ServerSetting.DiskOneApiUrl);
		return instance;
	}
	
	public static void resetDiskUtil(){
		instance = null;
	}
	
	/**
	 *  获取图像文件
	 */
	public void getThumbnail(String path,String diskOnePath,DropboxAPI.ThumbSize DROPBOX_PHOTOSIZE,DropboxAPI.ThumbFormat formats,ProgressListener listener) throws Exception
	{
		// With either path missing, the method only logs and returns without writing anything.
		if(diskOnePath == null || diskOnePath.equals("") || path == null || path.equals(""))
		{
			LogPrint.debug("getThumbnail param is null");
		}
		else
		{
			// An http source is downloaded as is through getFileWithHttpUrl, so the size and
			// format arguments apply only to the api branch.
			if(HttpRequestClient.isStartWithHTTP(path))
         	{
         		getFileWithHttpUrl(diskOnePath, path, listener);
         	}
         	else
			{
	        	// The stream is closed in finally, so it is released even when the thumbnail
	        	// request throws.
	        	OutputStream fos = new FileOutputStream(diskOnePath);
	        	try {
	     	    	api.getThumbnail(path, fos, DROPBOX_PHOTOSIZE, formats,listener);
	        	} finally {
	        		fos.close();
	        	}
		     }
		}
     	
  	}
	
	/**
	 *  下载文件
	 * @param localfilePath      本地存储地址
	 * @param diskfilepath    共享网盘文件地址
	 *  @param listener   监听
	 */
	public void getFile(String localfilePath,String diskfilepath,ProgressListener listener) throws Exception
	{ 
		LogPrint.debug("localfilePath: " + localfilePath);
 	    File file = new File(localfilePath);
 	    // The local file is created up front, so it exists even if the download then fails.
 	    if(!file.exists()){
        	file.createNewFile();
        }
 	    // A value that does not start with http is treated as a copy ref and passed to
 	    // getFileByCopyRef, not as a disk path.
 	    if(HttpRequestClient.isStartWithHTTP(diskfilepath))
     	{
     		getFileWithHttpUrl(localfilePath, diskfilepath, listener);
     	}
     	else
		{
	        FileOutputStream fos = new FileOutputStream(localfilePath);
	        try {
				api.getFileByCopyRef(diskfilepath, fos, listener);
	        } finally {
	     		fos.close();
	        	fos.flush();
	        }
		}
	}
	
	/**
	 * Same flow as the listener variant, but without progress reporting; any exception is printed
	 * and reported as false instead of being thrown.
	 */
	public boolean getFile(String localfilePath,String diskfilepath) {
	 	    File file = new File(localfilePath);
	        try {
	        	if(!file.exists()){
	        		file.createNewFile();
	        	}
	        	if(HttpRequestClient.isStartWithHTTP(diskfilepath))
	        	{
	        		getFileWithHttpUrl(localfilePath, diskfilepath, null);
	        	}
	        	else
				{
		        	FileOutputStream fos = new FileOutputStream(localfilePath);
		        	try {
						api.getFileByCopyRef(diskfilepath, fos, null);
		        	} finally {
	        			fos.close();
		        		fos.flush();
		        	}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return false;
	}
	
	public void getFileWithHttpUrl(String localfilePath,String httpUrl,ProgressListener listener) throws Exception
	{
		// Encoding '#' as %23 keeps it in the requested path instead of it being read as the start
		// of a URL fragment.
		httpUrl = httpUrl.replace("#", "%23");
		RequestContext requestContext = HttpRequestClient.createRequestContext();
        // The Authorization header and cookies are dropped, so the URL is fetched without the
        // session's credentials.
        requestContext.getHeaders().remove("Authorization");
        requestContext.setUrl(httpUrl);
        requestContext.setIncludeCookies(false);
        
        com.quaviro.sled.http.HttpRequest httpRequest = new com.quaviro.sled.http.HttpRequest();
        ResponseContext resData = httpRequest.request(requestContext);
        
        InputStream inputStream = resData.getData();
        
        FileOutputStream fos = null;
        try {
	        fos = new FileOutputStream(localfilePath);
	        int count = 0;    
	        int listenedSize = 0;
	        long lastListened = 0;
	        // Progress is reported only when the server gives a positive content length and a
	        // listener exists, and at most once per progressInterval ms; e.g. with 500 ms, chunks
	        // arriving 100 ms apart produce a report about every fifth chunk, so the final bytes
	        // may not be reported.
	        long FileSize = resData.getContentLength(); 
	        byte[] tmp = new byte[1024];
	    	while((count = inputStream.read(tmp)) != -1)
	    	{
	    		fos.write(tmp, 0, count);
	    		listenedSize += count;
	    		if (FileSize > 0 && listener != null) {
					long now = System.currentTimeMillis();
					if (now - lastListened > listener.progressInterval()) {
						// Only listen every 'progressInterval' ms
						listener.onProgress(listenedSize, FileSize);
						lastListened = now;
					}
				}
	    	}
	        
	        fos.flush();
	        fos.close();
        } finally {
        	FileUtil.closeQuietly(fos);
        	FileUtil.closeQuietly(inputStream);
        }
	}
	/**
	 * 删除磁盘上文件
	 * @param diskfilepath  磁盘地址
	 * @return
	 */
	public boolean deleteFile(String diskfilepath) {
		boolean isSucceed = false;
		if(api == null) {
			return isSucceed;
		}
		try {
			api.delete(diskfilepath);
			isSucceed = true;
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return isSucceed;
	}
	
	/**
	 * Lists the entry with up to 1000 children; for a folder, each child file is deleted and each
	 * child folder handled by recursion, while a plain file is deleted directly.
	 */
	public boolean deleteDiskFile(String diskfilepath) {
		boolean isSucceed = false;
		if(api == null) {
			return isSucceed;
		}
		try {
        	DropboxAPI.Entry curEntry = null;
			curEntry = api.metadata(diskfilepath,1000,null,true,null);
			if(curEntry.isDir == true){
				if (null != curEntry && null != curEntry.contents
						&& curEntry.contents.size() > 0) {
					for (int i = 0; i < curEntry.contents.size(); i++) {
						DropboxAPI.Entry et = curEntry.contents.get(i);
						if (et.isDir == true) {
							deleteDiskFile(et.path);
					     }else{
				       		 api.delete(et.path);
					     }
				   }
				 
			    }
			 }else{
				 api.delete(diskfilepath);
			}
			// Success means the listing and top-level deletes did not throw; a failed recursive
			// call only returns false and does not change this result.
			isSucceed = true;
		} catch (DropboxException e) {
			e.printStackTrace();
		}catch (Exception e1){
			e1.printStackTrace();
		}
		return isSucceed;
	}
	
	/**
	 * Depth-first delete: children go before their directory, since File.delete does not remove a
	 * non-empty directory; a missing path only shows a toast.
	 */
	public static void deleteFile(Context mContext , File file)
	{
	    if(file.exists())
	    { 
		    if(file.isFile())
	        { 
		    	file.delete();
		    }
		    else if(file.isDirectory())
		    { 
		    	File files[] = file.listFiles();
		        for(int i=0;i<files.length;i++)
		        { 
		        	deleteFile(mContext, files[i]);
		        } 
		        file.delete();
		    } 
	    }
	    else
	    { 
	    	Toast.makeText(mContext , "不存在该文件！" , Toast.LENGTH_SHORT).show();
	    }
	 }
	
	/**
	 * 磁盘创建文件夹
	 * @param diskId  磁盘地址
	 * @return
	 */
	public boolean createDiskFolder(String diskId,String foldername) {
		boolean isSucceed = false;
		if(api == null) {
			return isSucceed;
		}
		String rootPath =null;
		// Avoids a double slash at the root: "/" with "a" gives "/a", while "/x" with "a" gives
		// "/x/a".
		if(diskId.equals("/")){
			 rootPath = diskId+foldername;
		}
		else{
			 rootPath = diskId+"/"+foldername;
		}
		
	    DropboxAPI.Entry et = null;
	    try {
	    	// A DropboxException leaves et null, so the method returns false instead of throwing.
	    	et =  api.createFolder(rootPath);
		} catch (DropboxException e) {
			e.printStackTrace();
		}
	   if(et != null){
		   isSucceed = true;
	   }
	   return isSucceed;
	}
	
	/**
	 * @param diskfilepath     磁盘地址
	 * @param userOrGroupid    发给当前用户或组
	 * @param usertype         群或单人
	 * @return
	 */
	public String getDiskId(String diskfilepath,String userOrGroupid,String usertype) {
		// Selects the personal disk before creating the copy ref and returns null on any failure,
		// including a missing api.
		String diskPath = null;
		if(api == null) {
			return diskPath;
		}
		try {
			api.SwitchToDiskOne();
			diskPath = api.createCopyRef(diskfilepath,userOrGroupid,usertype).copyRef;
			LogPrint.debug("diskPath:" + diskPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return diskPath;
	}
	
	/**
	 *  判断网盘中是否存在此文件
	 * @param diskId     网盘中地址
	 * @param filename   文件名
	 * @param type       文件夹或文件类型
	 * @return
	 */
	public boolean isExistDisk( String diskId,String filename,int type)
	{
	  
        // Lists up to 1000 children of diskId and matches them by file name and by kind; any
        // failure, a null api included, leaves curEntry null and yields false.
        DropboxAPI.Entry curEntry = null;
		try {
			curEntry = api.metadata(diskId,1000,null,true,null);
		} catch (DropboxException e) {
			e.printStackTrace();
		}catch (Exception e1){
			e1.printStackTrace();
		}
		if (null != curEntry && null != curEntry.contents
				&& curEntry.contents.size() > 0) {
			for (int i = 0; i < curEntry.contents.size(); i++) {

				DropboxAPI.Entry et = curEntry.contents.get(i);
				if(type == DISK_FILE_TYPE)
				{
					if(!et.isDir && et.fileName().equals(filename))
					{
						return true;
					}
				}
				else if(type == DISK_FOLDER_TYPE)
				{
					if(et.isDir && et.fileName().equals(filename))
					{
						return true;
					}
				}
				
			}
		}
		return false;
	}
	
	/**
	 * 上传本地文件到网盘中,  card 消息情况
	 * @param localfile 本地file
	 * @param type      消息类型
	 * @param usertype  群或单人
	 * @param userorgroupid 单人或组id
	 * @return
	 * @throws FileNotFoundException
	 * @throws DropboxException
	 */
	public String putFile(File localfile,int type,String usertype,String userorgroupid,ProgressListener listener) throws FileNotFoundException, DropboxException
	{
		// Compression is on by default for this overload.
		return putFile(localfile, type, usertype, userorgroupid, true, listener);
	}
	
	public String putFile(File localfile,int type,String usertype,String userorgroupid,boolean canCompress,ProgressListener listener) throws FileNotFoundException, DropboxException
	{
		LogPrint.debug("localFile:" + localfile + "; fileType:" + type + "; targetType:" + usertype + "; targetId: " + userorgroupid);
		String shareUrl = null;
		if(api == null) {
			return shareUrl;
		}
		  // e.g. FILE_TYPE_IM_VOICE and FILE_TYPE_WB_VOICE both go to /link/Voices, and an
		  // unlisted type goes to /link/Others.
		  String path = "";
		  // 按消息类型选择网盘中的存放目录
		  switch (type) {
			  case CommonStatic.FILE_TYPE_IM_FILE:
			  case CommonStatic.FILE_TYPE_WB_FILE:
				   path = "/link/Files";
				  break;
			  case CommonStatic.FILE_TYPE_IM_VOICE:
			  case CommonStatic.FILE_TYPE_WB_VOICE:
				   path = "/link/Voices";
				  break;
			  case CommonStatic.FILE_TYPE_IM_VIDEO:
			  case CommonStatic.FILE_TYPE_WB_VIDEO:
				  path = "/link/Videos";
				  break;
			  case CommonStatic.FILE_TYPE_IM_AUDIO:
			  case CommonStatic.FILE_TYPE_WB_AUDIO:
				  path = "/link/Audios";
				  break;
			  case CommonStatic.FILE_TYPE_IM_ORIG_IMG:
			  case CommonStatic.FILE_TYPE_WB_ORIG_IMG:
				  path = "/link/Images";
				  break;
			  case CommonStatic.FILE_TYPE_IM_THUMBNAIL_IMG:
			  case CommonStatic.FILE_TYPE_WB_THUMBNAIL_IMG:
				  path = "/link/ThumbnialImages";
				  break;
			  default:
				  path = "/link/Others";
		  }
		  File compressedFile;
		  // tryCompressImage may return a new ".compress" file or the original path unchanged.
		  if(canCompress)
		        compressedFile = new File(tryCompressImage(localfile.getAbsolutePath()));
		  else
		        compressedFile = new File(localfile.getAbsolutePath());
          FileInputStream inputStream = new FileInputStream(compressedFile);
      	  // "user" selects the personal disk and "group" the given group's box; any other value
      	  // keeps whichever box the shared api already has.
      	  if(usertype.equals("user")) {
  			    api.SwitchToDiskOne();
		  } else if(usertype.equals("group")) {
  			   api.SwitchToGroupBox(userorgroupid);
  		  }
      	  DropboxAPI.Entry ent;
      	  try {
      		  // The remote name is the original file's name, not the compressed file's, so the
      		  // ".compress" suffix never reaches the disk.
      		  ent = api.putFile(path + "/" + localfile.getName(), inputStream,
      				   compressedFile.length(), null, listener);
      	  } finally {
      		  FileUtil.closeQuietly(inputStream);
      	  }
      	  // A non-empty entry string is replaced by a copy ref for the uploaded path, created in
      	  // the box just selected; that copy ref is what callers receive.
      	  shareUrl = ent.toString();
      	  if(shareUrl != null && !shareUrl.equals("")){
      		 shareUrl = api.createCopyRef(path+"/"+localfile.getName(),userorgroupid,usertype).copyRef;
      	  }
      	  // The compressed copy is deleted only when it is a different file from the original, so
      	  // the caller's file is never removed.
      	  if(localfile.getAbsoluteFile().compareTo(compressedFile)!=0)
      	        compressedFile.delete();
		return shareUrl;
	}
	
	public String putFileAndShare(File localfile, String desPath, String usertype, String userorgroupid, ProgressListener listener) throws FileNotFoundException, DropboxException {
		return putFileAndShare(localfile, desPath, null, usertype, userorgroupid, listener);
	}
	/**
	 * Uploads under saveName, or the local file name when it is empty, then returns a copy ref for
	 * desPath/saveName in place of the entry string.
	 */
	public String putFileAndShare(File localfile, String desPath,String saveName, String usertype, String userorgroupid, ProgressListener listener) throws FileNotFoundException, DropboxException {
		if(TextUtils.isEmpty(saveName))
			saveName = localfile.getName();
		String shareUrl = putFile(localfile, desPath, saveName, usertype, userorgroupid, listener);
		if(shareUrl != null && !shareUrl.equals("")){
			shareUrl = api.createCopyRef(desPath + "/" +saveName,userorgroupid,usertype).copyRef;
		}
		return shareUrl;
	}
	
	/**
     * 上传本地文件到网盘中
     * @param localfile 本地文件
     * @param desPath 要保存到的目标路径
     * @param usertype  群或单人
     * @param userorgroupid 单人或组id
     * @return
     * @throws FileNotFoundException
     * @throws DropboxException
     */
	public String putFile(File localfile, String desPath, String usertype, String userorgroupid, ProgressListener listener) throws FileNotFoundException, DropboxException {
		return putFile(localfile, desPath, null, usertype, userorgroupid, listener);
	}
	/**
	 * Always tries compression and, unlike the type-based upload, returns the entry string itself
	 * rather than a copy ref.
	 */
	public String putFile(File localfile, String desPath, String saveName, String usertype, String userorgroupid, ProgressListener listener) throws FileNotFoundException, DropboxException {
		String shareUrl = null;
		if (api == null) {
			return shareUrl;
		}
		File compressedFile = new File(tryCompressImage(localfile.getAbsolutePath()));
		FileInputStream inputStream = new FileInputStream(compressedFile);
		if (usertype.equals("user")) {
			api.SwitchToDiskOne();
		} else if (usertype.equals("group")) {
			api.SwitchToGroupBox(userorgroupid);
		}
		if(TextUtils.isEmpty(saveName))
			saveName = localfile.getName();
		DropboxAPI.Entry ent;
		try {
			ent = api.putFile(desPath + "/" + saveName, inputStream,
					compressedFile.length(), null, listener);
		} finally {
			FileUtil.closeQuietly(inputStream);
		}
		shareUrl = ent.toString();
		if(localfile.getAbsoluteFile().compareTo(compressedFile)!=0)
			compressedFile.delete();
		return shareUrl;
	}
	
	/**
	 * A bounds-only decode reads the size without loading pixels; only images over 1296000 pixels
	 * are resampled, e.g. 1200x1080 equals the limit and is kept, while 4000x3000 is decoded with
	 * GraphicsHelper's sample size and saved as JPEG at quality 80 next to the original.
	 */
	public static String tryCompressImage(String targetPath){
		String compressPath = targetPath;
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(targetPath , op);
			int targetNumber = 1296000;
			// For a file that is not an image, the decoder reports width and height as -1, the
			// product is 1, and the original path comes back.
			if(op.outWidth * op.outHeight > targetNumber){
				op.inSampleSize = GraphicsHelper.computeSampleSize(op, -1, targetNumber);
			    op.inJustDecodeBounds = false;  
			    Bitmap bm = BitmapFactory.decodeFile(targetPath, op);
			    String outPath = FileUtil.insertFileNameEnd(targetPath , ".compress");
			    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(outPath));  
			    try {
			    	bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);  
			    	fos.flush();
			    } finally {
			    	fos.close();
			    }
			    bm.recycle();
			    compressPath = outPath;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return compressPath;
	}
	
	/**
     * 共享已存在于网盘文件
     * @param diskfilepath 共享网盘文件地址
     * @param userorgroupid 单人或组id
     * @param usertype  群或单人
     * @throws  DropboxException
     */
	public void shareDiskFile(String diskfilepath,String userorgroupid,String usertype) throws DropboxException
	{
		// Exceptions propagate; sharedDiskFile wraps this call and turns the outcome into 1 or 0.
		api.createCopyRef(diskfilepath,userorgroupid,usertype,true);
	}
	
	/**
     * 共享已存在于网盘文件
     * @param diskfilepath   共享网盘文件地址
     * @param userOrGroupid
     * @param usertype  群或单人
     * @param diskType
     * @return
     * @throws Exception
     */
	public String getDiskId(String diskfilepath, String userOrGroupid,String usertype, int diskType) throws Exception {
		String diskPath = null;
		if(api == null) {
			return diskPath;
		}
        if(usertype.equals("user")) {
			api.SwitchToDiskOne();
		    } else if(usertype.equals("group")) {
			  api.SwitchToGroupBox(userOrGroupid);
		  }
		diskPath = api.createCopyRef(diskfilepath, userOrGroupid, usertype).copyRef;
		return diskPath;
	}
	
	
	
	public int sharedDiskFile(String diskfilepath,String userOrGroupid,String usertype)
	{
		try {
			// Prefixes "/" to the path and returns 1 on success, or 0 when the path is empty or
			// sharing throws.
			if(!TextUtils.isEmpty(diskfilepath)){
				shareDiskFile("/"+diskfilepath, userOrGroupid, usertype);
				return 1;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 *  把网盘分享文件的链接,复制一份到自己的网盘
	 * @param type  消息类型
	 * @return
	 */
	public String copyFile(int type,String diskPath) {
		try {
			String shareUrl = null;
			String path = "";
			// 按消息类型选择网盘中的存放目录
			switch (type) {
    			  case CommonStatic.FILE_TYPE_IM_FILE:
    			  case CommonStatic.FILE_TYPE_WB_FILE:
    				   path = "/link/Files";
    				  break;
    			  case CommonStatic.FILE_TYPE_IM_VOICE:
    			  case CommonStatic.FILE_TYPE_WB_VOICE:
    				   path = "/link/Voices";
    				  break;
    			  case CommonStatic.FILE_TYPE_IM_VIDEO:
    			  case CommonStatic.FILE_TYPE_WB_VIDEO:
    				  path = "/link/Videos";
    				  break;
    			  case CommonStatic.FILE_TYPE_IM_AUDIO:
    			  case CommonStatic.FILE_TYPE_WB_AUDIO:
    				  path = "/link/Audios";
    				  break;
    			  case CommonStatic.FILE_TYPE_IM_ORIG_IMG:
    			  case CommonStatic.FILE_TYPE_WB_ORIG_IMG:
    				  path = "/link/Images";
    				  break;
    			  case CommonStatic.FILE_TYPE_IM_THUMBNAIL_IMG:
    			  case CommonStatic.FILE_TYPE_WB_THUMBNAIL_IMG:
    				  path = "/link/ThumbnialImages";
    				  break;
    			  default:
    				  path = "/link/Others";
            }
			// The copy ref is the text after the first '=', e.g. "x?ref=abc" gives "abc"; with no
			// '=', indexOf returns -1 and the whole string is used.
			int start = diskPath.indexOf("=");
			String copyPath = diskPath.substring(start+1);
			// Copies into the type's /link folder in whichever box the shared api currently has
			// selected.
			DropboxAPI.Entry ent = api.copy_byref(copyPath, path+"/");
			shareUrl = ent.toString();
			if(shareUrl != null && !shareUrl.equals("")){
				return shareUrl;
			}
			else{
				     System.out.println("content==="+ent.path);
			  }
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 拷贝到指定目录
	 *
	 * @param targetPath 目标路径
	 * @param fromPath 要拷贝文件
	 * @return
     */
	public String copyFileDesignationDirectory(String targetPath , String fromPath){
		String shareUrl = null;
		try {
			String ref = null;
			// For an http link, the copy_ref query parameter is used; if it is absent, or the path
			// is not a link, the text after the first '=' is used instead.
			if(fromPath.toLowerCase().startsWith("http"))
				ref = CRequest.URLRequest(fromPath).get("copy_ref");
			if(ref == null)
				ref = fromPath.substring(fromPath.indexOf("=") + 1);
			// Always copies into the personal disk, whichever box was selected before.
			api.SwitchToDiskOne();
			DropboxAPI.Entry ent = api.copy_byref(ref, targetPath+"/");
			shareUrl = ent.toString();
			if(shareUrl != null && !shareUrl.equals("")){
				return shareUrl;
			}
		}
		catch (DropboxException e1) {
			e1.printStackTrace();			
		}
		return null;
	}
	
	/**
	 *  把网盘分享文件的链接,复制一份到自己的网盘
	 * @param diskId  分享文件的copyRef
	 * @param savePath  保存目录
	 * @return
	 */
	public String saveFileToDisk(String diskId ,String savePath) {
			String shareUrl = null;
		    try {
		    	// diskId is passed to copy_byref as the copy ref itself, and the copy goes into
		    	// the personal disk under savePath; any failure returns null.
		    	api.SwitchToDiskOne();
				DropboxAPI.Entry ent = api.copy_byref(diskId, savePath+"/");
				shareUrl = ent.toString();
				if(shareUrl != null && !shareUrl.equals("")){
					return shareUrl;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
	}
	
	
	/**
	 * Thin pass-throughs to the shared api, running against whichever box is selected and without
	 * the null checks the other methods make.
	 */
	public DropboxAPI.RequestAndResponse streamRequest(RESTUtility.RequestMethod method, String url, String[] params) throws DropboxException {
		return api.streamRequest(method, url, params);
	}
	
	public DropboxAPI.DropboxInputStream getFileInputStream(String path,String rev) throws DropboxException {
		return api.getFileStream(path, rev);
	}
	
	public DropboxAPI<?> getApi(){
		return api;
	}

	/**通过copyRef获取文件的输入流*/
	public DropboxAPI.DropboxInputStream getStreamByCopyRef(String ref) throws DropboxException {
		return api.getStreamByCopyRef(ref);
	}
}
