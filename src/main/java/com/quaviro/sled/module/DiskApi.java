/*
 * Wraps the per-context DiskUtil instance and its Dropbox client API for uploads, downloads,
 * thumbnails, sharing and copies. It also builds file URLs on the DiskOneApiUrl server and opens
 * the disk and local file screens through NormalFragmentActivity. The putFile overloads narrow
 * step by step: a path string becomes a File, and versions without handleCompress pass true,
 * before DiskUtil does the work. Upload and copy helpers print failures and return null, while
 * getFile, getThumbnail, shareDiskFile and the stream methods let exceptions reach the caller.
 * Screen launchers pass their choices as intent extras such as operate_type, save_path and
 * targetType.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.DiskFileDetailFragment;
import com.quaviro.sled.fragment.DiskMainFragment;
import com.quaviro.sled.fragment.ImageBrowserFragment;
import com.quaviro.sled.fragment.ImageSelectorFragment;
import com.quaviro.sled.fragment.MyLocalMainFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.uitl.DiskUtil;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;

public class DiskApi implements IDiskApi {

    @Override
    public String putFile(Context cx, String localPath, int fileType, String shareTargetIndicatorType, String shareTargetId, ProgressListener listener) {
        // Same as the full overload, with handleCompress set to true.
        return putFile(cx, localPath, fileType, shareTargetIndicatorType, shareTargetId, true, listener);
    }

    @Override
    public String putFile(Context cx, String localPath, int fileType, String shareTargetIndicatorType, String shareTargetId, boolean handleCompress, ProgressListener listener) {
        String refPath = null;
        // A null or empty path returns null without building a File or calling DiskUtil.
        if (localPath != null && !localPath.equals("")) {
            File localFile = new File(localPath);
            refPath = putFile(cx, localFile, fileType, shareTargetIndicatorType, shareTargetId, handleCompress, listener);
        }
        return refPath;
    }

    @Override
    public String putFile(Context cx, File localFile, int fileType, String shareTargetIndicatorType, String shareTargetId, ProgressListener listener) {
        // Delegates with handleCompress true, the same default the path-string version uses.
        return putFile(cx, localFile, fileType, shareTargetIndicatorType, shareTargetId, true, listener);
    }

    @Override
    public String putFile(Context cx, File localFile, int fileType, String shareTargetIndicatorType, String shareTargetId, boolean handleCompress, ProgressListener listener) {
        String refPath = null;
        // A null or missing file returns null. An exception from DiskUtil is printed and also
        // yields null, so callers cannot tell a missing file from a failed upload.
        if (localFile != null && localFile.exists()) {
            try {
                refPath = DiskUtil.getInstance(cx).putFile(localFile, fileType, shareTargetIndicatorType, shareTargetId, handleCompress, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return refPath;
    }

    /**
     * Uploads into a given disk path and shares it through putFileAndShare. Unlike the fileType
     * versions there is no existence check here, and any failure is printed and returns null.
     */
    @Override
    public String putFile(Context cx, File localFile, String diskPath, String shareTargetIndicatorType, String shareTargetId, ProgressListener listener) {
        String refPath = null;
        try {
            refPath = DiskUtil.getInstance(cx).putFileAndShare(localFile, diskPath, shareTargetIndicatorType, shareTargetId, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refPath;
    }
    /**
     * Like the diskPath version, but stores the file under asSaveName through DiskUtil.putFile;
     * failures again give null.
     */
    @Override
    public String putFile(Context cx, File localFile, String diskPath,String asSaveName,String shareTargetIndicatorType, String shareTargetId,ProgressListener listener){
        String refPath = null ;
        try {
            refPath = DiskUtil.getInstance(cx).putFile(localFile, diskPath, asSaveName, shareTargetIndicatorType, shareTargetId, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refPath;
    }
    @Override
    public void getFile(Context cx, String refPath, String url, ProgressListener listener) throws Exception {
        // The catch rethrows unchanged, so every download failure reaches the caller, unlike
        // putFile.
        try {
            DiskUtil.getInstance(cx).getFile(refPath, url, listener);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void getThumbnail(Context cx, String diskPath, String localPath, DropboxAPI.ThumbSize size, DropboxAPI.ThumbFormat format, ProgressListener listener) throws Exception {
        DiskUtil.getInstance(cx).getThumbnail(diskPath, localPath, size, format, listener);
    }

    @Override
    public void shareDiskFile(Context cx, String diskPath, String shareTargetId,String shareTargetIndicatorType) throws DropboxException {
        // A DropboxException from sharing is passed to the caller unchanged.
        try {
            DiskUtil.getInstance(cx).shareDiskFile(diskPath, shareTargetId,shareTargetIndicatorType);
        } catch (DropboxException e) {
            throw e;
        }
    }

    @Override
	public void resetDiskUtil() {
		DiskUtil.resetDiskUtil();
	}

	@Override
	public String getWbGroupThumbnailsUrlByDiskPath(String diskpath,String wbType, String size) {
		// The group thumbnail URL joins the server base, the groupbox thumbnail path and diskpath
		// inserted as is. For example, size "s" gives
		// .../thumbnails/groupbox?copy_ref=<diskpath>&format=jpeg&size=s, always JPEG.
		return ServerSetting.DiskOneApiUrl+"/openapi/1/thumbnails/groupbox?copy_ref="+diskpath+"&format=jpeg"+"&size="+size;
	}

	@Override
	public String getWbGroupOriginalImgUrlByDiskPath(String diskpath,String wbType) {
		// The original group image comes from the getfilebyref endpoint under groupbox, keyed by
		// diskpath.
		return ServerSetting.DiskOneApiUrl+"/openapi/1/getfilebyref/groupbox?copy_ref="+diskpath;
	}

	@Override
	public String getWbUserThumbnailsUrlByDiskPath(String diskpath,String wbType, String size) {
		// Same shape as the group thumbnail URL, but under dropbox for a user's files.
		return ServerSetting.DiskOneApiUrl+"/openapi/1/thumbnails/dropbox?copy_ref="+diskpath+"&format=jpeg"+"&size="+size;
	}

	@Override
	public String getWbUserOriginalImgUrlByDiskPath(String diskpath,String wbType) {
		// User counterpart of the group original-image URL, under dropbox.
		return ServerSetting.DiskOneApiUrl+"/openapi/1/getfilebyref/dropbox?copy_ref="+diskpath;
	}
	@Override
	public String getDiskUrlByDiskPath(String diskpath,String wbtype){
		// A wbtype of "group" maps to groupbox and "user" maps to dropbox, giving the same URLs as
		// the two original-image helpers. Any other value returns null, and a null wbtype throws
		// NullPointerException.
		if(wbtype.equals("group")){
			return ServerSetting.DiskOneApiUrl+"/openapi/1/getfilebyref/groupbox?copy_ref="+diskpath;
		}else if(wbtype.equals("user")){
			return ServerSetting.DiskOneApiUrl+"/openapi/1/getfilebyref/dropbox?copy_ref="+diskpath;
		}
		return null;
	}

	@Override
	public String copyDiskFile(Context cx, int removeType, String diskPaht) {
		String con = null;
		// A null or empty path returns null without a copy; removeType is handed to
		// DiskUtil.copyFile as is.
		if(diskPaht != null && !diskPaht.equals("")){
			con = DiskUtil.getInstance(cx).copyFile(removeType, diskPaht);
		}
		return con;
	}

    @Override
    public String cFileDesignationDirectory(Context cx, String diskcpath, String todiskpath) {
        String con = null;
        // Only the target path is checked: an empty target returns null, while the source path
        // goes to DiskUtil unchecked.
        if(todiskpath != null && !todiskpath.equals("")){
            con = DiskUtil.getInstance(cx).copyFileDesignationDirectory(diskcpath, todiskpath);
        }
        return con;
    }

	@Override
	public void goDiskBrowse(Context cx, int diskOperateType) {
		Intent intent = NormalFragmentActivity.makeIntent(cx, DiskMainFragment.class);
        intent.putExtra("operate_type", diskOperateType);
        cx.startActivity(intent);
	}

	@Override
	public void goDiskSave(Context cx,int diskOperateType, int localSaveType, String localSavePath) {
        // Delegates with a null save name.
        goDiskSave(cx, diskOperateType, localSaveType, localSavePath, null);
    }

    @Override
    public void goDiskSave(Context cx,int diskOperateType, int localSaveType, String localSavePath,String asSaveName) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, DiskMainFragment.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity, such as
        // the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("operate_type", diskOperateType);
        intent.putExtra("save_type", localSaveType);
        intent.putExtra("save_path", localSavePath);
        intent.putExtra("save_name",asSaveName);
        cx.startActivity(intent);
    }

    @Override
    public void goDiskSave(Context cx, int operate_sendtocouddisk, IDiskApi.OnSelectedListener listener) {
        // A null listener is not pushed, so the disk screen opens without a callback; otherwise
        // the listener goes on the fragment's static stack before the activity starts.
        if(listener != null)
            DiskMainFragment.onSelectedListenerStack.add(listener);
        Intent intent = NormalFragmentActivity.makeIntent(cx, DiskMainFragment.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("operate_type", operate_sendtocouddisk);
        cx.startActivity(intent);
    }

    @Override
    public Intent generateGoDiskIntent(Context cx, int diskOperateType, String targetId, int targetType) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, DiskMainFragment.class);
        intent.putExtra("targetId", targetId);
        intent.putExtra("operate_type", diskOperateType);
        // A targetType of 1 becomes "user" and 2 becomes "group"; any other value leaves the extra
        // unset.
        if(targetType == 1){
            intent.putExtra("targetType", "user");
        }
        else if(targetType == 2){
            intent.putExtra("targetType", "group");
        }
        return intent;
    }

    @Override
    public void goDiskSendMsg(Context cx, Activity activity, int diskOperateType,String targetId, int targetType){
        Intent intent = generateGoDiskIntent(cx, diskOperateType, targetId, targetType);
        // The caller's onActivityResult must check for this request code.
        activity.startActivityForResult(intent, CommonStatic.REQUEST_CODE_SELECT_DISK_URL);
    }

    @Override
    public Intent generateGoLocalIntent(Context cx, int diskOperateType, String targetId, int targetType) {
        // Uses the same extras and targetType mapping as generateGoDiskIntent, but opens the local
        // file screen.
        Intent intent = NormalFragmentActivity.makeIntent(cx, MyLocalMainFragment.class);
        intent.putExtra("targetId", targetId);
        intent.putExtra("operate_type", diskOperateType);
        if(targetType == 1){
            intent.putExtra("targetType", "user");
        }
        else if(targetType == 2){
            intent.putExtra("targetType", "group");
        }
        return intent;
    }

    @Override
    public void goLocalSendMsg(Context cx, Activity activity, int diskOperateType,String targetId, int targetType){
        Intent intent = generateGoLocalIntent(cx, diskOperateType, targetId, targetType);
        // The caller's onActivityResult must check for this request code.
        activity.startActivityForResult(intent, CommonStatic.REQUEST_CODE_SELECT_LOCAL_FILE);
    }

    @Override
    public void goLocalSave(Context cx, int operateType, String diskfilepath) {
        // The disk file path goes in as save_path, the same key goDiskSave uses for its local
        // path.
        Intent intent = NormalFragmentActivity.makeIntent(cx, MyLocalMainFragment.class);
        intent.putExtra("operate_type", operateType);
        intent.putExtra("save_path", diskfilepath);
        cx.startActivity(intent);
    }

    @Override
    public void goLocalBrowse(Context cx, int operateType) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, MyLocalMainFragment.class);
        intent.putExtra("operate_type", operateType);
        cx.startActivity(intent);
    }

    @Override
    public Intent getPicBrowserIntent(Context cx) {
        return NormalFragmentActivity.makeIntent(cx, ImageBrowserFragment.class);
    }

    @Override
    public Intent getPicSelectorIntent(Context cx) {
        return NormalFragmentActivity.makeIntent(cx, ImageSelectorFragment.class);
    }

    @Override
    public void goLocalChoice(Context cx, Activity activity, int operateType, int requestCode){
        Intent intent = NormalFragmentActivity.makeIntent(cx, MyLocalMainFragment.class);
        // The result comes back to the given activity's onActivityResult with the caller's
        // requestCode; operate_type is fixed at 4 here.
        intent.putExtra("operate_type", 4);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void goLocalUpLoad(Context cx, Activity activity, int operateType, int requestCode){
        Intent intent = NormalFragmentActivity.makeIntent(cx, MyLocalMainFragment.class);
        // Same as goLocalChoice, but with operate_type 5.
        intent.putExtra("operate_type", 5);
        activity.startActivityForResult(intent, requestCode);
    }

	@Override
	public void accountInfo(Context cx) {
		try {
			// The returned account info is discarded, and a DropboxException is only printed, so
			// callers learn nothing of a failure.
			DiskUtil.getInstance(cx).api.accountInfo();
		} catch (DropboxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public DropboxAPI.RequestAndResponse streamRequest(Context cx,
			RESTUtility.RequestMethod requestMethod, String path, String[] additionalParams)
			throws DropboxException {
		// Uses DiskUtil's api field directly; a DropboxException reaches the caller.
		return DiskUtil.getInstance(cx).api
		.streamRequest(requestMethod, path, additionalParams);
	}

    @Override
    public String getDiskId(Context cx, String diskPath, String targetId) {
        // The target type is always "user" here, whatever the target.
        return DiskUtil.getInstance(cx).getDiskId(diskPath, targetId, "user");
    }

    @Override
    public DropboxAPI.DropboxInputStream getFileInputStream(Context cx, String path, String rev)
            throws DropboxException {
        // Passes path and rev to DiskUtil; a DropboxException reaches the caller.
        return DiskUtil.getInstance(cx).getFileInputStream(path, rev);
    }

    @Override
    public void startDiskFileDetail(Context cx, DiskFileModel diskFileModel, boolean readOnly) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, DiskFileDetailFragment.class);
        // readOnly goes as an extra. The longer overload also sets hasShare and hasDelete, which
        // this one leaves absent.
        intent.putExtra("model", diskFileModel);
        intent.putExtra("readOnly", readOnly);
        cx.startActivity(intent);
    }

    @Override
    public void startDiskFileDetail(Context cx, DiskFileModel diskFileModel, boolean readOnly, boolean hasShare, boolean hasDelete) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, DiskFileDetailFragment.class);
        intent.putExtra("model", diskFileModel);
        intent.putExtra("readOnly", readOnly);
        intent.putExtra("hasShare", hasShare);
        intent.putExtra("hasDelete", hasDelete);
        cx.startActivity(intent);
    }

    @Override
    public DropboxAPI.DropboxInputStream getStreamByCopyRef(Context cx, String refUrl) throws DropboxException {
        return DiskUtil.getInstance(cx).getStreamByCopyRef(refUrl);
    }

    @Override
    public DropboxAPI<?> getApi(Context cx) {
        // Exposes the DropboxAPI held by this context's DiskUtil, which the stream URL builders
        // below also use.
        return DiskUtil.getInstance(cx).getApi();
    }

    @Override
    public String buildStreamUrlByCopyRef(Context cx, String refUrl) {
        return DiskUtil.getInstance(cx).getApi().buildStreamUrlByCopyRef(refUrl);
    }

    @Override
    public String buildThumbnailStreamUrl(Context cx, String fullPath) {
        // Thumbnail URLs always use ICON_0x400 size and JPEG format, whatever the file type.
        return DiskUtil.getInstance(cx).getApi().buildThumbnailStreamUrl(
                fullPath, DropboxAPI.ThumbSize.ICON_0x400, DropboxAPI.ThumbFormat.JPEG);
    }

    @Override
    public DropboxAPI.ThumbFormat getThumbFormatByFileName(String fileName) {
        // JPEG is the default; only an extension equal to "png" in any case switches to PNG. For
        // example, "PNG" gives PNG, while "gif" or an empty extension gives JPEG.
        DropboxAPI.ThumbFormat format = DropboxAPI.ThumbFormat.JPEG;
        String ext = FileUtil.getFileExtentions(fileName);
        if (!TextUtils.isEmpty(ext) && ext.toLowerCase().equals("png")) {
            format = DropboxAPI.ThumbFormat.PNG;
        }
        return format;
    }
}
