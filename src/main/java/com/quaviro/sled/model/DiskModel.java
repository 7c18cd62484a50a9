/*
 * Describes a cloud-disk entry: its id, name, size, type and modified time, plus flags for the
 * actions allowed on it. It is stored in the Disk table through ActiveAndroid, and
 * DownloadDiskModel extends it and reuses these columns. Fields marked @Column are saved. children
 * and isLocked have no annotation, so they live only in memory on the object.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Table(name="Disk")
public class DiskModel extends Model implements Serializable {
	
	@Column(name = "id")
	protected String id;
	@Column(name = "name")
	protected String name;
	/**
	 * Primitive long, so an unset size reads 0.
	 */
	@Column(name = "size", defalut = "0")
	protected long size;
	@Column(name = "type")
	protected String type;
	/**
	 * Every permission flag is a primitive boolean, so an entry built without setting them allows
	 * none of these actions.
	 */
	@Column(name = "downloadAble", defalut = "0")
	protected boolean downloadable;
	@Column(name = "uploadAble", defalut = "0")
	protected boolean uploadable;
	@Column(name = "previewAble", defalut = "0")
    protected boolean previewable;
	@Column(name = "previewStatus")
    protected String previewStatus;
	@Column(name = "deleteAble", defalut = "0")
    protected boolean deleteable;
	@Column(name = "shareAble", defalut = "0")
    protected boolean shareable;
	@Column(name = "renameAble", defalut = "0")
    protected boolean renameable;
	@Column(name = "restoreAble", defalut = "0")
    protected boolean restoreable;
	/**
	 * Unlike the flags, this is an object and stays null until it is set.
	 */
	@Column(name = "modifiedTime", defalut = "0")
	protected Date modifiedTime;
	/**
	 * Not annotated, so nested entries are not stored with the row; they exist only on this
	 * object.
	 */
	protected List<DiskModel> children;
	@Column(name = "manageable", defalut = "0")
	protected boolean manageable;
    @Column(name = "isAdmin", defalut = "0")
    protected boolean isAdmin;

	/**
	 * Also not annotated, so the lock flag is not restored when the row is loaded from the table
	 * again.
	 */
	protected boolean isLocked;
	
	public List<DiskModel> getChildren() {
		return children;
	}
	public void setChildren(List<DiskModel> children) {
		this.children = children;
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	
	/**
	 * ActiveAndroid builds rows from query results through this no-argument constructor.
	 */
	public DiskModel() {
		super();
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Accessor names keep the Able spelling while the fields are all lower case; for example,
	 * isUploadAble reads uploadable.
	 */
	public boolean isUploadAble() {
		return uploadable;
	}

	public void setUploadAble(boolean isUploadAble) {
		this.uploadable = isUploadAble;
	}
	
	public boolean isPreviewAble() {
		return previewable;
	}

	public void setPreviewAble(boolean isPreviewAble) {
		this.previewable = isPreviewAble;
	}
	
	public String getPreviewStatus() {
		return previewStatus;
	}

	public void setPreviewStatus(String previewStatus) {
		this.previewStatus = previewStatus;
	}
	
	public boolean isDeleteAble() {
		return deleteable;
	}

	public void setDeleteAble(boolean isDelete) {
		this.deleteable = isDelete;
	}

	public boolean isShareAble() {
		return shareable;
	}

	public void setShareAble(boolean isShare) {
		this.shareable = isShare;
	}

	public boolean isDownloadAble() {
		return downloadable;
	}

	public void setDownloadAble(boolean isDownload) {
		this.downloadable = isDownload;
	}

	public boolean isRenameAble() {
		return renameable;
	}

	public void setRenameAble(boolean isRename) {
		this.renameable = isRename;
	}

    public boolean isRestoreAble() {
        return restoreable;
    }

    public void setRestoreAble(boolean isRestore) {
        this.restoreable = isRestore;
    }

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	
	public boolean isManageable() {
		return manageable;
	}
	public void setManageable(boolean manageable) {
		this.manageable = manageable;
	}
    public boolean isAdmin() {
        return isAdmin;
    }
    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }
}
