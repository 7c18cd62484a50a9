/*
 * Describes a file from one of several sources, tagged by locatedType. loadFile builds a model
 * from a java.io.File (LOCALFILE) or a DiskFileModel (DiskFILE), copying name, extension, path,
 * size, directory flag and modification time. getFile maps the model to a local File. For
 * LOCALFILE it is filePath itself. For FILE_STORAGE it is a name under SAVE_DIRECTORY derived from
 * diskId, and a name that resolves outside that directory gives null. download fetches
 * FILE_STORAGE content to that path through FileStorageClient; other types are left alone.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.StringUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 虚拟文件 
 */
public class FileModel implements Serializable {
    /**
     * Values are distinct powers of two, but locatedType is compared with ==, so it holds exactly
     * one of them.
     */
    public static final int LOCALFILE = 1;
	public static final int DiskFILE  = 2;
    public static final int FILE_STORAGE  = 4;
    public static final int FILE_INTERNET  = 8;

    /**
     * Computed once when the class loads, from AppGlobal.sdcardDir; getFile uses it as both the
     * directory it creates and the containment boundary.
     */
    public static String SAVE_DIRECTORY = AppGlobal.sdcardDir + "FILES/";

	private static final long serialVersionUID = 1L;

    /**
     * Not set by either loader; only setFileId writes it.
     */
    protected long fileId;
    
	// 磁盘ID
	protected String diskId;

    // 文件名
    protected String filename;

    // 扩展名
    protected String extension;

    // 文件路径
    protected String filePath;

    // 缩略图路径
    protected String thumbPath;

    // 文件大小
    protected long fileSize;

    /**
     * Not set by either loader; only setChildCount writes it.
     */
    protected int childCount;

    protected boolean is_dir;

    // 最后修改时间
    protected long modifiedDate;

    // 是否被选中
    protected boolean is_selected;

    // 文件位置 LOCALFILE-磁盘文件,DiskFILE-数据库文件
    protected int locatedType;

    /**
     * Chooses the loader by runtime type; null or any other type returns null.
     */
    public static FileModel loadFile(Object file){
        if(file instanceof File){
            return loadFromFile((File)file);
        }else if(file instanceof DiskFileModel) {
            return loadFromDiskFile((DiskFileModel)file);
        }else{
            return null;
        }
    }

    public static FileModel loadFromDiskFile(DiskFileModel diskFile) {
        FileModel fileModel = null;
        if (diskFile != null) {
            fileModel = new FileModel();
            fileModel.filename = diskFile.getName();
            fileModel.extension = diskFile.getExtension();
            fileModel.filePath = diskFile.getPath();
            fileModel.fileSize = diskFile.getSize();
            fileModel.is_dir = diskFile.isIs_dir();
            // getModifiedDateString must hold a decimal number, or Long.parseLong throws
            // NumberFormatException out of this method.
            fileModel.modifiedDate = Long.parseLong(diskFile.getModifiedDateString());
            fileModel.is_selected = false;
            fileModel.locatedType = DiskFILE;
        }
        return fileModel;
    }

    public static FileModel loadFromFile(File file) {
        FileModel fileModel = null;
        // Returns null for a path that does not exist; the File argument itself must be non-null.
        if (file.exists()) {
            fileModel = new FileModel();
            fileModel.filename = file.getName();
            // Extension comes from FileUtil applied to the name, not from the DiskFileModel path
            // used by the other loader.
            fileModel.extension = FileUtil.getFileExtentions(fileModel.filename);
            fileModel.filePath = file.getAbsolutePath();
            fileModel.fileSize = file.length();
            fileModel.is_dir = file.isDirectory();
            fileModel.modifiedDate = file.lastModified();
            fileModel.is_selected = false;
            fileModel.locatedType = LOCALFILE;
        }
        return fileModel;
    }

    public void download(ProgressListener proListener) throws Exception {
        File file = this.getFile();
        // Only FILE_STORAGE models download; the target path is the one getFile computes for
        // diskId and extension.
        if (locatedType == FILE_STORAGE) {
            FileStorageClient.getInstance().getFile(diskId, file.getAbsolutePath(), proListener);
        }
    }

    public File getFile(){
        // mkdir creates only the last path component, so the parent directories must already exist
        // for this to succeed.
        File f = new File(SAVE_DIRECTORY);
        if(!f.exists()) {
            f.mkdir();
        }
        if (locatedType == LOCALFILE){
            f = new File(filePath);
        } else if (locatedType == FILE_STORAGE) {
            String filePath2 = SAVE_DIRECTORY;
            // For an HTTP URL, the fileId query parameter names the file when present and not
            // blank; otherwise PathUtil derives a name from the whole URL.
            if (HttpRequest.isStartWithHTTP(diskId)) {
                HashMap<String, String> oMap = (HashMap) RequestContext.getUrlParams(diskId);
                String name = null;
                if(oMap!=null){
                    name = oMap.get("fileId");
                }
                if(StringUtil.isNullOrWhiteSpace(name)){
                    filePath2 += PathUtil.convertFilenameFromUrl(diskId);
                }else{
                    filePath2 += name;
                }

            } else {
                // A recognised image-loader scheme prefix is cropped off; otherwise diskId is
                // appended unchanged. With an unrecognised scheme, diskId "abc" and extension
                // "pdf" give SAVE_DIRECTORY + "abc.pdf".
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(diskId);
                if (scheme == ImageDownloader.Scheme.UNKNOWN) {
                    filePath2 += diskId;
                } else {
                    filePath2 += scheme.crop(diskId);
                }
            }
            if (!TextUtils.isEmpty(extension)) {
                filePath2 += "." + extension;
            }
            f = new File(filePath2);
            // A name with ../ segments that climb out of SAVE_DIRECTORY resolves elsewhere, so
            // getFile returns null for it.
            if (!isInsideDirectory(new File(SAVE_DIRECTORY), f)) {
                f = null;
            }

        }
        else {
            // DiskFILE, FILE_INTERNET and any other value have no local file here.
            f = null;
        }

        return f;
    }

    /**
     * Compares canonical paths so that ../ segments and symbolic links are resolved first. The
     * appended separator stops a sibling such as FILESX from passing a prefix test against FILES.
     * An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isDir() {
        return is_dir;
    }

    public void setDir(boolean is_dir) {
        this.is_dir = is_dir;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public long getModified() {
        return modifiedDate;
    }

    public void setModified(long modified) {
        this.modifiedDate = modified;
    }

    public boolean isSelected() {
        return is_selected;
    }

    public void setSelected(boolean is_selected) {
        this.is_selected = is_selected;
    }

    public int getLocatedType() {
        return locatedType;
    }

    public void setLocatedType(int locatedType) {
        this.locatedType = locatedType;
    }
}
