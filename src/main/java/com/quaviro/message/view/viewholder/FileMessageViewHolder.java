/*
 * Shows a file message as a bubble with icon, name, size, a status icon and a progress layer, and
 * handles download, upload progress and opening the file. setMessageEntity drops any old progress
 * subscription, fills the texts and resets to the default views. It then picks the remaining views
 * from the send status and the file status. Transfers already running are found by key in the
 * static downloader and uploader maps and followed through a subscriber. progressSubscriber is the
 * one shared subscription: createProgressSubscriber cancels the old one first, and its events move
 * the progress layer or call refresh when the transfer ends or fails.
 */
package com.quaviro.message.view.viewholder;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.FileMessageContent;

import java.io.File;

import rx.Subscriber;

/**
 * 文件消息
 */
public class FileMessageViewHolder extends MessageOrientationBubbleViewHolder {
    protected View fileIconView;
    protected TextView fileNameView;
    protected TextView fileSizeView;
    protected ImageView fileStatusView;
    protected View fileProgressLayer;
    /**
     * Pixel height of the file icon, which is the layer's full travel at 100 percent.
     */
    protected int layerMaxHeight;

    protected FileMessageContent messageContent;

    /**
     * At most one live subscription per holder; dropped on rebind so a recycled row stops
     * following the previous message's transfer.
     */
    protected rx.Subscriber<ProgressInfo> progressSubscriber;

    public FileMessageViewHolder(View itemView, ChatRecycleView.Adapter parentAdapter, boolean inversion) {
        super(itemView, parentAdapter, inversion);
    }

    @Override
    public void initialize() {
        super.initialize();

        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_file, null);
        fileIconView = contentView.findViewById(R.id.file_icon_view);
        fileProgressLayer = contentView.findViewById(R.id.file_progress_layer);
        fileStatusView = (ImageView) contentView.findViewById(R.id.file_status_view);
        fileNameView = (TextView) contentView.findViewById(R.id.file_name_view);
        fileSizeView = (TextView) contentView.findViewById(R.id.file_size_view);
        setContentView(contentView);

        // getDimension returns pixels as a float; the cast truncates any fraction.
        layerMaxHeight = (int)context.getResources().getDimension(R.dimen.chat_msg_cell_file_icon_height);
    }


    /**
     * Progress can arrive on worker threads, but views are touched only on the main thread. Calls
     * from other threads are posted through layout.
     */
    protected void setProgress(final int progress, final boolean isDownload) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressOnMainThread(progress, isDownload);
        } else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress, isDownload);
                }
            });
        }
    }

    protected void setProgressOnMainThread(int progress, boolean isDownload) {
        fileProgressLayer.setVisibility(View.VISIBLE);
        // Multiplies before dividing so integer math keeps small percents; for example, a 48 px
        // icon at 25 percent gives 48 * 25 / 100 = 12 px.
        int currHeight = (layerMaxHeight * progress) / 100;
        // Downloads scroll by a negative offset and uploads by a positive one, so the layer moves
        // the same distance in opposite directions.
        if(isDownload) {
            fileProgressLayer.scrollTo(0,-currHeight);
        } else {
            fileProgressLayer.scrollTo(0, currHeight);
        }
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        // Cancelled before the base rebinds so progress from the previous message's transfer can't
        // draw onto this one.
        if(progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            progressSubscriber = null;
        }

        super.setMessageEntity(msgEntity);
        messageContent = (FileMessageContent) msgEntity.getMessageContent();

        fileIconView.setBackgroundResource(FileUtil.getFileIconByName(messageContent.getFileName()));
        fileNameView.setText(messageContent.getFileName());
        // The formatted size is wrapped in angle brackets, as <size>.
        fileSizeView.setText("<" + FileUtil.getFileSize(messageContent.getSize()) + ">");


        // Resets the status icon, the progress layer and the download click; the branches below
        // change only what differs, such as an OK file switching the click to open.
        setDefaultViews();

        FileMessageContent.FileStatus fileStatus = messageContent.getFileStatus();
        final File file = messageContent.getFile();

        //成功发送的消息
        if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS) {
            // INIT with no running downloader keeps the default views, and a tap starts the
            // download; if one is running, the holder shows the download animation and follows its
            // progress.
            if(fileStatus == FileMessageContent.FileStatus.INIT) {
                FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath());
                String downloadKey = FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath());
                FileDownloader downloader = FileDownloader.downloadManager.get(downloadKey);
                //检测文件是否正在下载
                if(downloader != null) {
                    fileStatusView.setVisibility(View.VISIBLE);
                    fileStatusView.setImageResource(R.drawable.chat_file_download_anim);
                    downloader.getDownloadSubject().subscribe(createProgressSubscriber(true));
                }
            } else if(fileStatus == FileMessageContent.FileStatus.OK) {
                //如果是成功的 则使用外部编辑打开该文件
                contentView.setOnClickListener(openFileListener);
            } else if(fileStatus == FileMessageContent.FileStatus.FAIL) {
                setFailViews();
            }
        } else {
            // A message not sent successfully shows the fail icon unless an upload of its send
            // file is found running. For example, a SENDING message whose send-file check fails
            // shows the fail icon over a progress layer at zero.
            boolean isUploading = false;
            if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
                // Shows the layer at zero before looking for an uploader.
                setProgress(0, false);
                //检测上传情况
                if(messageContent.checkSendFile()) {
                    File sendFile = messageContent.getSendFile();
                    //检测文件是否正在上传
                    String uploadKey = FileStorageClient.getInstance().getUploadKey(sendFile);
                    FileUploader uploader = FileUploader.uploadManager.get(uploadKey);
                    if(uploader != null) {
                        isUploading = true;
                        uploader.getUploadSubject().subscribe(createProgressSubscriber(false));
                    }
                }
            }
            if(!isUploading) {
                setFailViews();
            }
        }
    }

    protected void setDefaultViews() {
        fileStatusView.setVisibility(View.INVISIBLE);
        fileProgressLayer.setVisibility(View.INVISIBLE);
        contentView.setOnClickListener(downloadFileListener);
    }

    protected void setFailViews() {
        fileStatusView.setVisibility(View.VISIBLE);
        fileStatusView.setImageResource(R.drawable.chat_msg_disk_failed_ic);
    }

    /**
     * Default click: fetches the file on a new thread, or, if a download to the same path is
     * already running, only subscribes to it. The content is captured at click time, so a later
     * rebind can't change which file the thread fetches.
     */
    protected View.OnClickListener downloadFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FileMessageContent messageContent = FileMessageViewHolder.this.messageContent;
            final File file = messageContent.getFile();
            String downloadKey = FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath());
            FileDownloader downloader = FileDownloader.downloadManager.get(downloadKey);
            //检测文件是否正在下载
            if (downloader == null) {
                // Shows the layer at zero right away, before the worker reports any progress.
                setProgress(0, true);
                // Created before the thread starts, so it becomes progressSubscriber and is
                // cancelled if the holder is rebound.
                final rx.Subscriber<ProgressInfo> subscriber = createProgressSubscriber(true);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            FileStorageClient.getInstance().getFile(
                                    messageContent.getDownloadUrl(), file.getAbsolutePath(),
                                    0, 0,
                                    subscriber);
                        } catch (Exception e) {
                            // An exception from getFile marks the captured content FAIL; refresh
                            // in finally runs after success and failure alike.
                            e.printStackTrace();
                            messageContent.setFileStatus(FileMessageContent.FileStatus.FAIL);
                        } finally {
                            refresh();
                        }
                    }
                }.start();
            } else {
                downloader.getDownloadSubject().subscribe(createProgressSubscriber(true));
            }
        }
    };

    /**
     * Set only for files in OK status; opens the local file at its absolute path.
     */
    protected View.OnClickListener openFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File file = messageContent.getFile();
            FileUtil.openFile(context, file.getAbsolutePath());
        }
    };

    /**
     * 创建进度订阅者
     * @param isDownload 是否是下载进度
     * @return 创建一个订阅者
     */
    protected rx.Subscriber<ProgressInfo> createProgressSubscriber(final boolean isDownload) {
        // Cancels the old subscription first, so only the newest subscriber updates this holder.
        if(progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            progressSubscriber = null;
        }
        progressSubscriber = new rx.Subscriber<ProgressInfo>() {
            @Override
            public void onCompleted() {
                // Both the end and the error path call refresh so the row can redraw from the
                // updated status.
                refresh();
            }

            @Override
            public void onError(Throwable e) {
                // Marks FAIL on the content of the message bound when the error arrives.
                FileMessageContent messageContent = (FileMessageContent)msgEntity.getMessageContent();
                messageContent.setFileStatus(FileMessageContent.FileStatus.FAIL);
                refresh();
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                // setProgress posts to the main thread when the percent arrives on another thread.
                setProgress(progressInfo.getPercent(), isDownload);
            }
        };
        return progressSubscriber;
    }

}
