/*
 * Keeps one ActiveAndroid row per download url with the file name, the server id, the total size
 * and the position reached. get reads that row back and remove deletes it.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * Progress of a resumable download from the disk, stored by the url of the file.
 */
@Table(name = "DiskFileDownload")
public class DiskFileDownloadModel extends Model {
    @Key
    @Column(name = "url")
    protected String url;
    @Column(name = "fileName")
    protected String fileName;
    @Column(name = "serverId")
    protected String serverId;
    /**
     * size is a long and position is an int, and each starts at 0 in a new instance.
     */
    @Column(name = "size")
    protected long size;
    @Column(name = "position")
    protected int position;

    public static DiskFileDownloadModel get(String url) {
        // executeSingle gives null when no row has this url, so a caller must treat null as a
        // download with no saved progress.
        return new Select().from(DiskFileDownloadModel.class).where("url=?", url).executeSingle();
    }

    public static void remove(String url) {
        // Deletes every row whose url matches; with no match it changes nothing.
        new Delete().from(DiskFileDownloadModel.class).where("url=?", url).execute();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
