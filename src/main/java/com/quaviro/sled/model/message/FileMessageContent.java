/*
 * File message content whose locally derived path keeps the file name's extension. Its download
 * status is resolved lazily from whether that file exists.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.file.storage.FileStorageSetup;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DMessageModel;

import java.io.File;

public class FileMessageContent extends FileStorageMessageContent {

    public static enum FileStatus {
        INIT,
        OK,
        FAIL
    }

    protected FileStatus fileStatus = FileStatus.INIT;

    public FileMessageContent() {

    }

    public FileMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public String getBrief() {
        return "[文件]";
    }

    @Override
    public File getFile() {
        // A send file that exists on disk always takes priority over the cached path.
        if (checkSendFile())
            file = getSendFile();
        if (file == null) {
            String ext = FileUtil.getFileExtentions(getFileName());
            // Built only when nothing is cached yet. The extension of the file name is appended to
            // the storage path derived from downloadUrl.
            String filePath = FileStorageSetup.makeFilePath(downloadUrl) + "." + ext;
            file = new File(filePath);
        }
        return file;
    }

    public FileStatus getFileStatus() {
        // Only INIT is re-checked, becoming OK once the file exists. OK and FAIL stay until
        // setFileStatus changes them.
        if (fileStatus == FileStatus.INIT && getFile().exists()) {
            fileStatus = FileStatus.OK;
        }
        return fileStatus;
    }

    public void setFileStatus(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }
}
