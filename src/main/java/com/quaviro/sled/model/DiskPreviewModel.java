/*
 * Records, for each disk entry id, where its preview copy is on the device, plus its type, status
 * and text encoding, in the DiskPreview table. getById loads the row for an id, and the helpers
 * turn that row into a File and a download key.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.io.Serializable;

@Table(name="DiskPreview")
public class DiskPreviewModel extends Model implements Serializable {

	@Column(name = "id")
	protected String id;
	@Column(name = "previewLocalPath")
	protected String previewLocalPath;
	@Column(name = "previewType")
	protected String previewType;
	@Column(name = "previewStatus")
	protected String previewStatus;
	@Column(name = "charCode")
	protected String charCode; //文本文件编码类型
	/**
	 * Starts as true in Java and has a column default of 1, so a new record counts as previewable
	 * until it is set otherwise.
	 */
	@Column(name = "previewAble", defalut = "1")
	protected boolean previewAble = true;
	
	public static DiskPreviewModel getById(String id) {
		// Returns null when no row has this id.
		return new Select().from(DiskPreviewModel.class).where("id=?", id).executeSingle();
	}
	
	public File getPreviewFile() {
		// previewLocalPath must be set first, because new File(null) throws NullPointerException.
		return new File(previewLocalPath);
	}
	
	public String getPreviewDownloadKey() {
		// For id abc this gives preview_abc, which differs in form from the key DownloadDiskModel
		// builds from id and path.
		return "preview_" + id;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPreviewLocalPath() {
		return previewLocalPath;
	}

	public void setPreviewLocalPath(String previewLocalPath) {
		this.previewLocalPath = previewLocalPath;
	}

	public String getPreviewType() {
		return previewType;
	}

	public void setPreviewType(String previewType) {
		this.previewType = previewType;
	}

	public boolean isPreviewAble() {
		return previewAble;
	}

	public void setPreviewAble(boolean previewAble) {
		this.previewAble = previewAble;
	}
	
	public String getPreviewStatus() {
		return previewStatus;
	}

	public void setPreviewStatus(String previewStatus) {
		this.previewStatus = previewStatus;
	}

	public String getCharCode() {
		return charCode;
	}

	public void setCharCode(String charCode) {
		this.charCode = charCode;
	}
}
