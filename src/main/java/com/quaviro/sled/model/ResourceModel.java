/*
 * Describes a stored file as a row of the ActiveAndroid Resource table, one column per field, and
 * can turn itself into a DiskFileModel for code that works with disk files.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * A file attached to something else (belongType names the kind, belongTo its id), stored in the
 * file storage under url.
 */
@Table(name = "Resource")
public class ResourceModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "belongType")
    protected String belongType;
    @Column(name = "belongTo")
    protected String belongTo;
    @Column(name = "name")
    protected String name;
    @Column(name = "url")
    protected String url;
    @Column(name = "thumbnail")
    protected String thumbnail;
    /**
     * Byte count of the file, kept as a long; formatDiskFileModel copies it unchanged into the
     * disk file's byte count.
     */
    @Column(name = "size")
    protected long size;
    @Column(name = "extension")
    protected String extension;

    /** The resource as a disk file: its storage id as hash, its name as path. */
    public DiskFileModel formatDiskFileModel() {
        // Only three fields carry over: url becomes the hash, name serves as both path and name,
        // and size becomes the byte count. Thumbnail, extension, belongType and belongTo are not
        // set on the result.
        DiskFileModel file = new DiskFileModel();
        file.setHash(url);
        file.setPath(name);
        file.setName(name);
        file.setBytes(size);
        return file;
    }

    public String getBelongType() {
        return belongType;
    }

    public void setBelongType(String belongType) {
        this.belongType = belongType;
    }

    public String getBelongTo() {
        return belongTo;
    }

    public void setBelongTo(String belongTo) {
        this.belongTo = belongTo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
