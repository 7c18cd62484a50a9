/*
 * Builds and creates the app's storage folders on external storage and returns their paths. Every
 * path starts from getRootDirectory, which joins the external storage directory with a root folder
 * name fixed at build time. Shared folders such as IMAGES or TEMP sit directly under that root.
 * Per-user folders sit under a subfolder named after the logged-in user id. Each getter creates
 * its folder if it is missing, so calling a getter is enough to have the folder on disk. The image
 * folder also backs a shared disk cache that names files by MD5.
 */
package com.quaviro.sled.util;

import android.os.Environment;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;

public final class DirectoryUtil {
	/**
	 * Resolved once at class load, which already creates the IMAGES folder. It must stay declared
	 * above UNLIMITED_DISC_CACHE because static fields initialise in source order and the cache
	 * reads this value.
	 */
	public static final String IMAGE_DIR_PATH = DirectoryUtil.getImageDirectory();
	
	public static final String MB_TARGET_TYPE_ORIGINAL_IMG = "original_img";
	public static final String MB_TARGET_TYPE_THUMB_IMG = "thumb_img";
	public static final String MB_TARGET_TYPE_AUDIO = "audio";
	public static final String MB_TARGET_TYPE_VIDEO = "video";
	/**
	 * Cache rooted at the IMAGES folder, with no reserve directory (null) and MD5-derived file
	 * names. The empty braces create an anonymous subclass that overrides nothing.
	 */
	public static final UnlimitedDiskCache UNLIMITED_DISC_CACHE = new UnlimitedDiskCache(new File(IMAGE_DIR_PATH), null, new Md5FileNameGenerator()) {
	};

	/**
	 * Returns root/<userId>, or null when no user id can be found from either the login API or the
	 * saved preferences.
	 */
	public static String getUserRootDir() {
		String userPath = null, userId = null;
		if (ModuleApiManager.getAuthApi().isLogin()) {
			userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		}
		// Falls back to the last id kept in shared preferences, so a user folder can still be
		// resolved while the login API reports no active session.
		if(TextUtils.isEmpty(userId)){
			userId = SharedPrefManager.getInstance(CMBaseApplication.Instance).getLoginUserId();			
		}
		if (!TextUtils.isEmpty(userId)) {
			userPath = getSDCardDirectory() + "/" + userId ;
			File userFile = new File(userPath);
			if (!userFile.exists()) {
				// mkdir creates one level only; that is enough because getSDCardDirectory has
				// already created the root with mkdirs.
				userFile.mkdir();
			}
		}
		return userPath;
	}

	public static String getDiskDir() {
		String userRoot = getUserRootDir();
		// With no user, Disk lands directly under the shared root, for example root/Disk instead
		// of root/u42/Disk.
		File file = new File((userRoot != null ? userRoot : getSDCardDirectory())+"/Disk");
		if(!file.exists()) {
			file.mkdir();
		}
		return file.getAbsolutePath();
	}

	public static String getDiskPreviewDir() {
		// getDiskDir has already created the Disk folder, so a single-level mkdir for Preview is
		// enough.
		File file = new File(getDiskDir()+"/Preview");
		if(!file.exists())
			file.mkdir();
		return file.getAbsolutePath();
	}

	public static String getUserVideoDir() {
		String userRoot = getUserRootDir();
		File videoRootDir = new File((userRoot != null ? userRoot : getSDCardDirectory()) + "/video");
		// The .nomedia marker is written only when the video folder is first created here; an
		// existing folder without one does not get it.
		if (!videoRootDir.exists()) {
			videoRootDir.mkdir();
			createNomediaFile(videoRootDir.getAbsolutePath());
		}
		return videoRootDir.getAbsolutePath();
	}

	/**
	 * Creates an empty .nomedia file in localPath if absent. An IOException, for example when
	 * localPath does not exist, is only printed, so callers get no signal of failure.
	 */
	public static void createNomediaFile(String localPath) {
		File file = new File(localPath + "/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取文件目录，目前所有类型都返回当前用户的根目录
	 * @param fileType 文件类型
	 * @return
	 */
	public static String getDirByFileType(int fileType) {
		// Can return null when no user id is known, exactly as getUserRootDir does.
		return getUserRootDir();
	}

	/**
	 * 获取消息文件目录，目前所有类型都返回当前用户的根目录
	 * @param contentType 消息内容类型
	 * @return
	 */
	public static String getMsgFileDir(int contentType) {
		return getUserRootDir();
	}

	/**
	 * 获取用户手机的DCIM相机目录，SD卡未挂载时返回null
	 * @return
	 */
	public static String getDCIMDirectory() {
		String directory = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if(sdCardExist) {
			directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";
			File file = new File(directory);
			if(!file.exists()) {
				// mkdirs also builds any missing parent folders of DCIM/Camera.
				file.mkdirs();
			}
		}
		return directory;
	}

	/**
	 * 获取图片的存储目录
	 * @return
	 */
	public static String getImageDirectory() {
		return getChildDirectory("IMAGES");
	}
	/**
	 * 获取全局文件的存储目录
	 * @return
	 */
	public static String getGlobalDirectory() {
		return getChildDirectory("GLOBAL");
	}
	/**
	 * 获取应用图标的存储目录
	 * @return
	 */
	public static String getAppDirectory() {
		return getChildDirectory("APP");
	}
	/**
	 * 获取用户头像的存储目录
	 * @return
	 */
	public static String getUserDirectory() {
		return getChildDirectory("USER");
	}
	/**
	 * 获取组管理头像的存储目录
	 * @return
	 */
	public static String getGroupDirectory() {
		return getChildDirectory("GROUP");
	}
	/**
	 * 获取聊天消息的存储目录
	 * @return
	 */
	public static String getMessageDirectory() {
		return getChildDirectory("MESSAGE");
	}
	/**
	 * 获取日程安排文件的存储目录
	 * @return
	 */
	public static String getCalendarDirectory() {
		return getChildDirectory("CALENDAR");
	}
	/**
	 * 获取缓存文件的存储目录
	 * @return
	 */
	public static String getTempDirectory() {
		return getChildDirectory("TEMP");
	}

	/**
	 * Not the same folder as getDiskDir: this gives root/DISK, shared by all users, while
	 * getDiskDir gives root/<userId>/Disk.
	 */
	public static String getDiskDirectory() {
		return getChildDirectory("DISK");
	}

	/**在应用的根目录下，获取相应的目录(IMAGES,GLOBAL,APP等)
	 * @param dirName 目录名
	 * @return 根目录下相应的目录
	 */
	private static String getChildDirectory(String dirName) {
		// Example: dirName "TEMP" gives <external storage>/<FILE_ROOT_DIRECTORY>/TEMP. The path is
		// returned even if mkdir fails.
		String filePath = getRootDirectory() + "/" + dirName;
		File file = new File(filePath);
		if(!file.exists()) {
			file.mkdir();
		}
		return filePath;
	}

	/**
	 * 获取根目录
	 * @return 返回应用的全局文件存放的根目录
	 */
	public static String getRootDirectory() {
		// The root folder name is a build-time constant from ATCompileUtil, so the root can differ
		// per build but never per user.
		String buildRootDirectory = ATCompileUtil.ATGlobal.FILE_ROOT_DIRECTORY;
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + buildRootDirectory;
		File rootFile = new File(filePath);
		File parentFile = rootFile.getParentFile();
		if(parentFile != null && !parentFile.exists())
			parentFile.mkdir();
		if(!rootFile.exists()) {
			// mkdirs creates every missing level of the root path, so a nested root name also
			// works. The path string is returned whether or not creation succeeded.
			rootFile.mkdirs();
		}
		return filePath;
	}

	/**
	 * 返回SDCard上应用根目录的路径
	 * @return 应用的全局根目录
	 */
	public static String getSDCardDirectory() {
		// Only an alias of getRootDirectory; it does not check whether external storage is
		// mounted.
		return getRootDirectory();
	}
}
