/*
 * Persists file upload jobs in the UploadDisk table, identified by the pair of local path and
 * target directory. The state moves among normal (0), error (80) and finished (90). Every query
 * splits rows into finished (state 90) and unfinished (any other state, including error). save
 * fills an empty inherited id with the path-and-directory key, so a job saved without an id gets
 * that key as its id.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Table(name = "UploadDisk")
public class UploadDiskModel extends DiskModel implements Serializable {

    /**
     * Only STATE_FINISHED is tested by the queries; any other value, including STATE_ERROR, counts
     * as unfinished.
     */
    public static final int STATE_NORMAL 	= 0;
    public static final int STATE_ERROR 	= 80;
    public static final int STATE_FINISHED 	= 90;

    @Column(name="localPath")
    protected String localPath;
    @Column(name="createdDate")
    protected Date createdDate;
    /**
     * The field is finishDate but the column is finishedDate, which is the name getFinishedList
     * sorts on.
     */
    @Column(name="finishedDate")
    protected Date finishDate;
    @Column(defalut="0", name="state")
    protected int state;

    @Column(name="stateMessage")
    protected String stateMessage;
    @Column(name = "targetDir")
    protected String targetDir;

    @Column(name="ondup")
    protected String ondup;
    @Column(name="refDiskId")
    protected String refDiskId;

    /**
     * Stamps creation time so unfinished jobs can be ordered newest first.
     */
    public UploadDiskModel() {
        createdDate = new Date();
    }

    /**
     * Includes failed jobs, newest created first.
     */
    public static List<UploadDiskModel> getUnFinishedList() {

        return new Select().from(UploadDiskModel.class)
                .where("state<>?", STATE_FINISHED)
                .orderBy("createdDate desc")
                .execute();
    }

    /**
     * Sorted by finish time, newest first; rows with no finish date fall where SQLite places nulls
     * in descending order.
     */
    public static List<UploadDiskModel> getFinishedList() {

        return new Select().from(UploadDiskModel.class)
                .where("state=?", STATE_FINISHED)
                .orderBy("finishedDate desc")
                .execute();
    }

    /**
     * Counts the same rows getUnFinishedList returns.
     */
    public static int getUnFinishedCount() {
        return new Select().from(UploadDiskModel.class)
                .where("state<>?", STATE_FINISHED)
                .count();
    }

    public static int getFinishedCount() {
        return new Select().from(UploadDiskModel.class)
                .where("state=?", STATE_FINISHED)
                .count();
    }

    /**
     * First job for this path and directory, or null.
     */
    public static UploadDiskModel getSingle(String localPath, String targetDir) {

        return new Select().from(UploadDiskModel.class)
                .where("localPath=? and targetDir=?", localPath, targetDir)
                .executeSingle();
    }

    /**
     * True when at least one row matches the pair.
     */
    public static boolean isExists(String localPath, String targetDir) {

        return new Select().from(UploadDiskModel.class)
                .where("localPath=? and targetDir=?", localPath, targetDir)
                .count() > 0;
    }

    /**
     * Removes every row for the pair in a single statement, without loading the rows.
     */
    public static void delete(String localPath, String targetDir) {

        new Delete()
                .from(UploadDiskModel.class)
                .where("localPath=? and targetDir=?", localPath, targetDir)
                .execute();
    }

    @Override
    public void save() {
        // The id must be set before super.save so the stored row carries it. Example: localPath
        // "/sdcard/a.jpg" and targetDir "/docs" give id "/sdcard/a.jpg_/docs".
        if(TextUtils.isEmpty(id))
            id = getKey();
        super.save();
    }

    ///////////////////////////////////////////////////////////////////////////
    // getter/setter
    ///////////////////////////////////////////////////////////////////////////
    public String getKey() {

        // Plain concatenation, so a null part becomes the text "null", for example "null_/docs".
        return localPath + "_" + targetDir;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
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

    public String getStateMessage() {
        return stateMessage;
    }

    public void setStateMessage(String stateMessage) {
        this.stateMessage = stateMessage;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public String getOndup() {
        return ondup;
    }

    public void setOndup(String ondup) {
        this.ondup = ondup;
    }

    public String getRefDiskId() {
        return refDiskId;
    }

    public void setRefDiskId(String refDiskId) {
        this.refDiskId = refDiskId;
    }
}
