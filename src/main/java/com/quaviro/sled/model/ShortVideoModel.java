/*
 * Keeps the path and creation time of each recorded short video in the ActiveAndroid ShortVideo
 * table. getList and count read the table, delete removes rows by path, and cleanOld removes
 * expired rows together with their files.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * A short video recorded in the app, kept until it is sent or cleaned up.
 */
@Table(name = "ShortVideo")
public class ShortVideoModel extends Model {
    /** Videos older than this are removed by cleanOld(). */
    public static final long KEEP_TIME = 7L * 24 * 60 * 60 * 1000;

    @Column(name = "localPath")
    protected String localPath;
    @Column(name = "createdDate")
    protected long createdDate;

    /** Newest first. */
    public static List<ShortVideoModel> getList() {
        // createdDate holds epoch milliseconds, so sorting it descending puts the newest recording
        // first.
        return new Select().from(ShortVideoModel.class).orderBy("createdDate desc").execute();
    }

    public static int count() {
        return new Select().from(ShortVideoModel.class).count();
    }

    public static void delete(String localPath) {
        // Removes only the rows with this path; the file at that path stays on disk.
        new Delete().from(ShortVideoModel.class).where("localPath=?", localPath).execute();
    }

    /** Removes the videos older than KEEP_TIME, files included. */
    public static void cleanOld() {
        List<ShortVideoModel> oldList = new Select().from(ShortVideoModel.class)
                .where("createdDate<?", System.currentTimeMillis() - KEEP_TIME).execute();
        for (ShortVideoModel model : oldList) {
            if (model.getLocalPath() != null) {
                // The result of File.delete is not checked, so the row is removed even when the
                // file was already gone.
                new File(model.getLocalPath()).delete();
            }
            model.delete();
        }
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }
}
