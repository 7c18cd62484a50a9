/*
 * Shows an image message in a bubble with a circular progress bar, and handles thumbnail download,
 * upload progress and retry. setMessageEntity drops any old subscription and resets to a
 * placeholder. It then picks what to show from the send status and the image status. A file on
 * disk goes through the image loader, INIT on a sent message starts a download, and FAIL shows the
 * failed placeholder. Downloads and uploads report through one shared progressSubscriber whose end
 * or error calls refresh. A tap on a failed image sets it back to INIT and calls refresh.
 */
package com.quaviro.message.view.viewholder;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.ui.CircleProgressBar;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.io.File;

import rx.Subscriber;

/**
 * 图片消息
 */
public class ImageMessageViewHolder extends MessageOrientationInversionBubbleViewHolder implements View.OnClickListener{
    protected ImageView imageView;
    protected CircleProgressBar progressBar;
    /**
     * At most one live subscription per holder; replaced by createProgressSubscriber and dropped
     * on rebind.
     */
    protected Subscriber<ProgressInfo> progressSubscriber;
    protected ImageMessageContent messageContent;

    public ImageMessageViewHolder(View itemView, ChatRecycleView.Adapter parentAdapter, boolean inversion) {
        super(itemView, parentAdapter, inversion);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_image, null);
        imageView = (ImageView) contentView.findViewById(R.id.image_view);
        progressBar = (CircleProgressBar)contentView.findViewById(R.id.progress_bar);
        setContentView(contentView);
        // The holder handles taps on the image itself; see onClick.
        contentView.setOnClickListener(this);
    }

    /**
     * Progress can arrive on worker threads; the bar is updated only on the main thread, through
     * layout otherwise.
     */
    protected void setProgress(final int progress) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressOnMainThread(progress);
        } else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress);
                }
            });
        }
    }

    protected void setProgressOnMainThread(int progress) {
        // Showing the bar on each update brings it back after a bind hid it.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        // Cancelled before rebinding so progress from the previous message's transfer can't reach
        // this one.
        if(progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            progressSubscriber = null;
        }

        super.setMessageEntity(msgEntity);
        messageContent = (ImageMessageContent) msgEntity.getMessageContent();

        ImageMessageContent.ImageStatus imageStatus = messageContent.getImageStatus();

        // Holders are recycled, so the bar is hidden and the default placeholder shown until a
        // branch below loads an image or marks failure.
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setImageResource(R.drawable.chat_msg_default_img_bg);

        if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS) {
            // A sent image still in INIT downloads on bind; download reuses a running downloader
            // found by key instead of starting a second one.
            if(imageStatus == ImageMessageContent.ImageStatus.INIT) {
                download();
            } else if(imageStatus == ImageMessageContent.ImageStatus.ORIGINAL) {
                // ORIGINAL loads the full image file and THUMBNAIL the thumbnail file, both from
                // disk.
                setImageViews(messageContent.getImageFile());
            } else if(imageStatus == ImageMessageContent.ImageStatus.THUMBNAIL) {
                setImageViews(messageContent.getThumbnailFile());
            } else if(imageStatus == ImageMessageContent.ImageStatus.FAIL) {
                setFailViews();
            }
        } else {
            // An unsent image shows its local send file if the check passes, and is marked failed
            // unless an upload is still running. For example, a SENDING image whose uploader is
            // found keeps its picture and follows upload progress.
            boolean isUploading = false;
            if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
                setProgress(0);
                //检测上传情况
                if(messageContent.checkSendFile()) {
                    File sendFile = messageContent.getSendFile();
                    setImageViews(sendFile);
                    //检测文件是否正在上传
                    String uploadKey = FileStorageClient.getInstance().getUploadKey(sendFile);
                    FileUploader uploader = FileUploader.uploadManager.get(uploadKey);
                    if(uploader != null) {
                        isUploading = true;
                        uploader.getUploadSubject().subscribe(createProgressSubscriber());
                    }
                }
            }
            if(!isUploading) {
                setFailViews();
            }
        }
    }

    protected void setImageViews(File file) {
        // The path is wrapped in the loader's file scheme so it loads from disk; a failed load
        // sets FAIL through imageLoadingListener.
        BGImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()),
                imageView, imageLoadingListener);
    }

    protected void setFailViews() {
        imageView.setImageResource(R.drawable.chat_msg_default_failed_img_bg);
    }

    /**
     * 下载图片
     */
    protected void download() {
        final ImageMessageContent messageContent = this.messageContent;
        // Only the thumbnail is fetched here; its path is also the key for the running-download
        // map.
        final File imageFile = messageContent.getThumbnailFile();
        String downloadKey = FileStorageClient.getInstance().getDownloadKey(imageFile.getAbsolutePath());
        FileDownloader downloader = FileDownloader.downloadManager.get(downloadKey);
        //检测文件是否正在下载
        if (downloader == null) {
            setProgress(0);
            final Subscriber<ProgressInfo> subscriber = createProgressSubscriber();
            // The fetch runs on a new thread, and progress, completion and errors reach the holder
            // through the subscriber. Here only an exception thrown by getFile marks the captured
            // content FAIL.
            new Thread() {
                @Override
                public void run() {
                    try {
                        FileStorageClient.getInstance().getFile(
                                messageContent.getDownloadUrl(), imageFile.getAbsolutePath(),
                                300, 0,
                                subscriber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
                    }
                }
            }.start();
        } else {
            downloader.getDownloadSubject().subscribe(createProgressSubscriber());
        }
    }

    @Override
    public void onClick(View v) {
        // Taps act only on a failed image: the status returns to INIT and refresh is called so the
        // download can be tried again.
        if(messageContent.getImageStatus() == ImageMessageContent.ImageStatus.FAIL) {
            messageContent.setImageStatus(ImageMessageContent.ImageStatus.INIT);
            refresh();
        }
    }

    protected rx.Subscriber<ProgressInfo> createProgressSubscriber() {
        // Cancels the old subscription first, so only the newest subscriber updates this holder.
        if(progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            progressSubscriber = null;
        }
        progressSubscriber = new Subscriber<ProgressInfo>() {
            @Override
            public void onCompleted() {
                refresh();
            }

            @Override
            public void onError(Throwable e) {
                // Marks FAIL on the content of the message bound when the error arrives, then
                // calls refresh.
                ImageMessageContent messageContent = (ImageMessageContent)msgEntity.getMessageContent();
                messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
                refresh();
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                setProgress(progressInfo.getPercent());
            }
        };
        return progressSubscriber;
    }


    /**
     * When a load fails, the image is marked FAIL and the plain placeholder is restored. The
     * failed placeholder appears only when setMessageEntity next reads the FAIL status.
     */
    protected ImageLoadingListener imageLoadingListener = new EmptyImageLoadingListener() {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
            imageView.setImageResource(R.drawable.chat_msg_default_img_bg);
        }
    };

}
