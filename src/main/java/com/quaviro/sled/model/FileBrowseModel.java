package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A remote file opened for viewing: downloaded once per uri into a local file, with the kind of
 * preview used for it.
 */
@Table(name = "FileBrowse")
public class FileBrowseModel extends DownloadDiskModel {
    @Key
    @Column(name = "uri")
    protected String uri;
    @Column(name = "previewType")
    protected String previewType;

    public static FileBrowseModel getByUri(String uri) {
        return new Select().from(FileBrowseModel.class).where("uri=?", uri).executeSingle();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPreviewType() {
        return previewType;
    }

    public void setPreviewType(String previewType) {
        this.previewType = previewType;
    }
}
