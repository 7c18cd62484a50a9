/*
 * Tracks one cloud-disk file being downloaded. It adds the local path, etag, dates, state and
 * share link to DiskModel's columns in the DownloadDisk table. makeNewFile picks a free local name
 * in the target folder, stores it in localPath and creates an empty .tmp file beside it.
 * checkState later marks the row finished once the real file exists. isExists treats a path as
 * taken when a row in the table, a file on disk or its .tmp file already uses it.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.quaviro.sled.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Table(name="DownloadDisk")
public class DownloadDiskModel extends DiskModel {
	/**
	 * State values: 0 means waiting, 80 means failed and 90 means done.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_ERROR = 80;
	public static final int STATE_FINISHED = 90;

    /**
     * Matches a trailing copy counter such as (3) and captures its digits.
     */
    protected static final Pattern COPY_FILE_NAME_PATTERN = Pattern.compile("\\((\\d+)\\)$");

	@Column(name = "localPath")
	protected String localPath;
	@Column(name = "etag")
	protected String etag;
	@Column(name = "createdDate")
	protected Date createdDate = new Date();
	@Column(name = "finishedDate")
	protected Date finishDate;
	@Column(name = "state", defalut = "0")
	protected int state; //下载状态 0等待下载，90下载成功
	@Column(name = "shareLink")
	protected String shareLink;

    public void makeNewFile(String localDirPath) throws IOException {
        File dir = new File(localDirPath);
        if(!dir.exists()) {
            dir.mkdir();
        }

        // Despite the variable name, this is the full entry name with spaces removed and slashes
        // and backslashes turned into _. For example, my file.pdf becomes myfile.pdf. name must be
        // set, since replace is called on it.
        String nameWithoutExt = getLocalName(name);
        String ext = FileUtil.getFileExtentions(nameWithoutExt);
        if(!TextUtils.isEmpty(ext)) {
            ext = "." + ext;
        }

        //处理同名文件问题
        String makeName = FileUtil.getNameWithoutExt(nameWithoutExt);
        // Tries the bare name first, then adds or bumps a counter. If report.pdf is taken, the
        // next try is report(1).pdf; if that is taken too, the regex finds (1) and the next try is
        // report(2).pdf.
        while(isExists(localDirPath + "/" + makeName + ext)) {
            Matcher m = COPY_FILE_NAME_PATTERN.matcher(makeName);
            if(m.find()) { //如果已经存在(1)这样的后缀，则执行
                MatchResult result = m.toMatchResult();
                int c = Integer.parseInt(result.group(1));
                makeName = makeName.substring(0, result.start()) + "(" + (c + 1) + ")";
            } else {
                makeName += "(1)";
            }
        }
        File makeFile = getFile(localDirPath + "/" + makeName + ext);
        // Throws IOException unless the file's canonical parent is the folder itself, so a name
        // such as .. cannot put it anywhere else.
        checkInsideDir(localDirPath, makeFile);
        // Stored as an absolute path, the same form that isExists compares against.
        this.localPath = makeFile.getAbsolutePath();

        //创建新文件
        File tmpFile = getTmpFile();
        try {
            // createNewFile returns false if the file already exists, for example when it appeared
            // after the name check, and that case also goes to the fallback.
            boolean create = tmpFile.createNewFile();
            if(!create) {
                throw new Exception("create tmp file fail!");
            }
        } catch (Exception e) { //上面的tmp文件创建失败，以云盘的id替代文件名
            // The fallback uses the entry id with separators replaced and keeps the extension. It
            // passes the same folder check but skips the duplicate-name loop, and any error raised
            // here reaches the caller.
            String newLocalPath = localDirPath + "/" + stripSeparators(id) + ext;
            checkInsideDir(localDirPath, getFile(newLocalPath));
            File tmpFile2 = getTmpFile(newLocalPath);
            tmpFile2.createNewFile();
            this.localPath = newLocalPath;
        }
    }

    public static boolean isExists(String localPath) {
        File file = getFile(localPath);
        File tmpFile = getTmpFile(localPath);
        // Compares against the absolute path, so rows saved by makeNewFile are found even when the
        // argument is a relative path.
        int c = new Select().from(DownloadDiskModel.class).where("localPath=?", file.getAbsolutePath()).count();
        return c > 0 || file.exists() || tmpFile.exists();
    }

    protected static String getLocalName(String url) {
        return stripSeparators(url.replace(" ", ""));
    }

    private static String stripSeparators(String name) {
        return name.replace("/", "_").replace("\\", "_");
    }

    private static void checkInsideDir(String localDirPath, File file) throws IOException {
        File base = new File(localDirPath + "/").getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(base)) {
            throw new IOException("invalid file name: " + file.getName());
        }
    }

    public File getFile() {
        return getFile(localPath);
    }

    public static File getFile(String localPath) {
        return new File(localPath);
    }

    public File getTmpFile() {
        return getTmpFile(localPath);
    }

    public static File getTmpFile(String localPath) {
        // The placeholder sits next to the target with .tmp appended, for example a.pdf.tmp.
        return new File(localPath + ".tmp");
    }

    public static DownloadDiskModel getById(String id) {
		return new Select().from(DownloadDiskModel.class).where("id=?", id).executeSingle();
	}
	
	public String getDownloadKey() {
		// For id 42 and path /data/a.pdf this gives 42_/data/a.pdf, so one entry saved to two
		// paths gets two keys.
		return getId() + "_" + getLocalPath();
	}
	
	//检查下载状态 如果下载已完成但是stat没有set到成功状态中的,这里自动改为成功
	public void checkState() {
		// Only a waiting row changes. A row in the error state stays in that state even if the
		// file exists.
		if(this.state == STATE_NORMAL) {
			File f = getFile();
			if(f.exists()) {
				this.setState(STATE_FINISHED);
				this.save();
			}
		}
	}
	
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	public String getShareLink() {
		return shareLink;
	}
	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
}
