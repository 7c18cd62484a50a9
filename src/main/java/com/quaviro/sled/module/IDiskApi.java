/*
 * Declares the disk storage operations that other modules call, using the Dropbox client library's
 * types. It covers downloading and uploading files with progress callbacks and creating a
 * directory. It opens browse, save, choose, upload and send screens keyed by a request code,
 * builds thumbnail, image and stream URLs from disk paths or copy refs, and opens raw input
 * streams or requests. Only the signatures are fixed here; an implementing class supplies the
 * behaviour.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.DiskFileModel;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;

public interface IDiskApi {

	/**
	 * Declared to throw Exception, so callers must handle any failure themselves; the Dropbox
	 * ProgressListener receives transfer progress callbacks.
	 */
	void getFile(Context context, String userId, String fullDiskPath, ProgressListener pl ) throws Exception;

	/**
	 * The putFile overloads differ in how the source is given (a path string or a File) and how
	 * the destination is given (an int type or a disk path string). Some also take an overwrite
	 * flag or a MIME type. Every overload returns a String.
	 */
	String putFile(Context context, String fullDiskPath, int destType, String destId, String name, ProgressListener pl);

	String putFile(Context context, String fullDiskPath, int destType, String destId, String name, boolean overwrite, ProgressListener pl);

	String putFile(Context context, File file, int destType, String destId, String name, ProgressListener pl);

	String putFile(Context context, File file, int destType, String destId, String name, boolean overwrite, ProgressListener pl);

	String putFile(Context context, File file, String diskPath, String destId, String name, ProgressListener pl);

	String putFile(Context context, File file, String diskPath, String destId, String name, String mime, ProgressListener pl);

	String cFileDesignationDirectory(Context context, String path, String newDirectoryName);

	void goDiskBrowse(Context context, int requestCode);

	void goDiskSave(Context context, int requestCode, int filePeresent, String destId);
	
	void goDiskSave(Context context, int requestCode, int filePeresent, String destId, String rename);

	/**
	 * Returns the Dropbox client with a wildcard session type, so callers need not name the
	 * session class.
	 */
	DropboxAPI<?> getApi(Context context);
	
	void resetDiskUtil();

	/**
	 * Each of the four image URL builders takes a user id and a full disk path; the thumbnail
	 * variants add a size string msize.
	 */
	String getWbUserThumbnailsUrlByDiskPath(String myUserId, String fullDiskPath,
			String msize);
	
	String getWbUserOriginalImgUrlByDiskPath(String myUserId, String fullDiskPath);
	
	String getWbGroupThumbnailsUrlByDiskPath(String myUserId, String fullDiskPath,
			String msize);
	 
	String getWbGroupOriginalImgUrlByDiskPath(String myUserId, String fullDiskPath);

	void goLocalBrowse(Context context, int requestCode);

	void goLocalChoice(final Context context, Activity ac, int requestCode, int maxcount);

	void goLocalUpLoad(Context context, Activity ac, int requestCode, int maxcount);
	
	void goLocalSave(Context context, int requestCode, String sourceFileName);
	
	String copyDiskFile(Context context, int requestCode, String sourceFileName);


	/**
	 * Returns a value of the same Dropbox ThumbFormat type that getThumbnail takes as its format
	 * argument, chosen from a file name.
	 */
	DropboxAPI.ThumbFormat getThumbFormatByFileName(String name);

	Intent getPicBrowserIntent(Context ac);
	
	Intent getPicSelectorIntent(Context ac);

	String getDiskId(Context context, String dprtId, String diskType);
	
	String getDiskUrlByDiskPath(String diskId, String diskPath);


	Intent generateGoLocalIntent(Context activity, int requestCode, String targetId, int maxcount);

	Intent generateGoDiskIntent(Context context, int requestCode, String targetId, int maxcount);
	
	void goDiskSendMsg(final Context context, final Activity ac,
			final int reqCode, final String sourceFileName, final int maxcount);

	/**
	 * Unlike the other goDiskSave overloads, this one also takes an OnSelectedListener, which
	 * receives the Activity and the selected String and returns a boolean.
	 */
	void goDiskSave(Context context, int reqCode, final OnSelectedListener listener);
	
	interface OnSelectedListener{
		boolean onSelected(Activity ac, String selected);
	}
	
	void goLocalSendMsg(final Context context, final Activity ac,
			final int reqCode, final String sourceFileName, final int maxcount);


	void accountInfo(Context mContext);

	String buildThumbnailStreamUrl(Context context, String path);

	void getThumbnail(final Context context, String dpath,
			final String thumbnailFullDiskPath, DropboxAPI.ThumbSize size, DropboxAPI.ThumbFormat format, ProgressListener pl) throws Exception;
	
	String buildStreamUrlByCopyRef(Context context, String copyRef);
	
	/**
	 * Dropbox client failures reach the caller as DropboxException, as they also do for
	 * getFileInputStream, shareDiskFile and streamRequest.
	 */
	DropboxAPI.DropboxInputStream getStreamByCopyRef(Context context, String copyRef) throws DropboxException;


	void shareDiskFile(Context mContext, String dfid, String name, String mime) throws DropboxException;
	
	
	DropboxAPI.DropboxInputStream getFileInputStream(Context ac, String dfid, String path) throws DropboxException;

    /**
     * Takes the HTTP method, path and a flat params array in the form used by the Dropbox
     * RESTUtility API, and returns the request paired with its response.
     */
    public DropboxAPI.RequestAndResponse streamRequest(Context context, RESTUtility.RequestMethod method, String path, String[] params)
            throws DropboxException;

	void startDiskFileDetail(Context context, DiskFileModel fileModel, boolean isLocal);

	/**
	 * Extends the previous overload with canShare and canSave flags.
	 */
	void startDiskFileDetail(Context context, DiskFileModel fileModel, boolean isLocal, boolean canShare, boolean canSave);
	
}
