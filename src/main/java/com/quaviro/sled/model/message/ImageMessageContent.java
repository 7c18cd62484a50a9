/*
 * Image message content that tracks an original file and a thumbnail file, and turns whichever is
 * available locally into a status.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.file.storage.FileStorageSetup;
import com.quaviro.sled.model.DMessageModel;

import java.io.File;

public class ImageMessageContent extends FileStorageMessageContent {

    /**
     * Both limits are passed to makeThumbnailFilePath, with the height before the width.
     */
    public static final int IMAGE_THUMBNAIL_MAX_WIDTH = 0;
    public static final int IMAGE_THUMBNAIL_MAX_HEIGHT = 300;
    public static enum ImageStatus {
        INIT,
        THUMBNAIL,
        ORIGINAL,
        FAIL
    }

    protected ImageStatus imageStatus = ImageStatus.INIT;
    protected File thumbnailFile;
    /**
     * Not exposed, so it is not part of the JSON content.
     */
    protected int imageDefinition;

    public ImageMessageContent() {

    }

    public ImageMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public String getBrief() {
        return "[图片]";
    }

    public File getThumbnailFile() {
        // An existing send file also serves as the thumbnail, so a locally sent image needs no
        // separate thumbnail file.
        if (checkSendFile())
            thumbnailFile = getSendFile();
        if (thumbnailFile == null) {
            // Cached once built, like the base file path.
            String filePath = FileStorageSetup.makeThumbnailFilePath(downloadUrl, IMAGE_THUMBNAIL_MAX_HEIGHT, IMAGE_THUMBNAIL_MAX_WIDTH);
            thumbnailFile = new File(filePath);
        }
        return thumbnailFile;
    }

    public File getImageFile() {
        // Uses the base path without an extension, unlike the override in the file message
        // content.
        return super.getFile();
    }

    public ImageStatus getImageStatus() {
        // The original is checked before the thumbnail. If neither exists, the status stays INIT
        // and is checked again on the next call. When a send file exists, both paths point to it,
        // so the result is ORIGINAL.
        if (imageStatus == ImageStatus.INIT) {
            if (getImageFile().exists()) {
                imageStatus = ImageStatus.ORIGINAL;
            } else if (getThumbnailFile().exists()) {
                imageStatus = ImageStatus.THUMBNAIL;
            }
        }
        return imageStatus;
    }

    public void setImageStatus(ImageStatus imageStatus) {
        this.imageStatus = imageStatus;
    }

    public int getImageDefinition() {
        return imageDefinition;
    }

    public void setImageDefinition(int imageDefinition) {
        this.imageDefinition = imageDefinition;
    }
}
