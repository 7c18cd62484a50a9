/*
 * Base for message content backed by an uploaded file. The exposed fields (file_name, size,
 * download_url) make up the JSON content. The local send file comes from the file path stored on
 * the entity. doPrepare uploads that file, records the returned id as downloadUrl, saves the
 * entity and broadcasts a refresh, after which isPrepareSend reports true. The send-file methods
 * and doPrepare read msgEntity, which the no-argument constructor leaves null.
 */
package com.quaviro.sled.model.message;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.FileStorageSetup;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.model.DMessageModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

import java.io.File;

public class FileStorageMessageContent extends MessageContent {

    @Expose
    @SerializedName("file_name")
    protected String fileName;
    @Expose
    protected long size;
    @Expose
    @SerializedName("download_url")
    protected String downloadUrl;

    /**
     * Neither field is marked with Expose, so neither is written to or read from the JSON content.
     */
    protected File file;
    protected File sendFile;

    public FileStorageMessageContent() {

    }

    public FileStorageMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content) {
        // Fills this instance's exposed fields in place from the JSON content.
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString() {
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief() {
        return "文件";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public File getFile() {
        if (checkSendFile())
            file = getSendFile();
        // Without an existing send file, the path is built from downloadUrl and cached in file
        // from then on.
        if (file == null) {
            String filePath = FileStorageSetup.makeFilePath(downloadUrl);
            file = new File(filePath);
        }
        return file;
    }

    public boolean checkSendFile(){
        File sendFile = getSendFile();
        return sendFile != null && sendFile.exists();
    }

    public File getSendFile() {
        // Resolved once from the entity's file path. An empty path leaves it null, and the lookup
        // is tried again on the next call.
        if (this.sendFile == null && !TextUtils.isEmpty(msgEntity.getFilePath())) {
            this.sendFile = new File(msgEntity.getFilePath());
        }
        return this.sendFile;
    }

    public void setSendFile(File sendFile) {
        // sendFile must not be null. The name and size are copied from it, and its absolute path
        // is stored on the entity so that getSendFile can rebuild it later.
        this.sendFile = sendFile;
        this.fileName = sendFile.getName();
        this.size = sendFile.length();
        msgEntity.setFilePath(sendFile.getAbsolutePath());
    }

    @Override
    public boolean isPrepareSend() {
        // True only once downloadUrl is non-empty, which doPrepare sets after a successful upload.
        return !TextUtils.isEmpty(downloadUrl);
    }

    @Override
    public void doPrepare() throws Exception {
        super.doPrepare();

        // Fails before any upload if the local file is missing.
        if (!checkSendFile())
            throw new CustomException("文件不存在，请检查文件是否被删除！");

        File sendFile = getSendFile();
        PutFileResponseContext responseContext = FileStorageClient.getInstance()
                .putFile(sendFile.getName(), sendFile, msgEntity.getTalkWithId(), Integer.valueOf(msgEntity.getTalkWithType()), null);
        // downloadUrl is assigned before the entity is refreshed and saved, so the refresh runs
        // with the new value.
        this.downloadUrl = responseContext.getFullFileId();
        msgEntity.refreshByMessageContent();
        msgEntity.update();

        // The refresh broadcast goes out only after the entity has been saved.
        Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }


}
