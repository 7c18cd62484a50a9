/*
 * Moves chat message attachments between the device and a remote file store as a lazily created
 * singleton. downloadFile and uploadFile check their inputs, then addDownloadTask and
 * addUploadTask keep one task per message load id in a map and run it on a pool of ten threads; a
 * repeat request for the same id attaches its listener to the running task instead. Every start,
 * progress, success and failure event goes to the task's own listeners and to one global listener,
 * each time by posting to CMBaseApplication.uiHandler. Downloads land in a ".temp" file that is
 * renamed into place and recorded through MessageOperateApi; uploads push the file, plus a
 * generated thumbnail for video, persist the returned id and then send the message through
 * APNSManager.
 */
package com.quaviro.sled.msgctr;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.CompressMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PercentProgressListener;
import com.dropbox.client2.DropboxAPI;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rx.Subscriber;

public class NewChatDiskFileLoader {
    /**
     * isDownload tells the direction of the transfer. The localPath argument is not always a path:
     * the empty-input failures pass an error text, and upload success passes the message's disk
     * id.
     */
    public interface OnFileLoaderListener {
        public void loadStarted(MessageModel message, final boolean isDownload);
        public void loadProgress(MessageModel message, final int prog, final boolean isDownload);
        public void loadSuccess(MessageModel message, final String localPath, final boolean isDownload);
        public void loadFailed(MessageModel message, final String localPath, final boolean isDownload);
    }

    /**
     * Created on first use by getInstance.
     */
    private static NewChatDiskFileLoader instance;

    /**
     * Receives every task's events in addition to the per-task listeners; it is replaced by
     * setMsgDownUploadListener, and null turns it off.
     */
    private OnFileLoaderListener fileLoaderListener;
    private boolean isPause = false;

    /**
     * Keyed by getMsgLoadId; an entry exists only while a transfer for that message is pending or
     * running, which is how duplicate requests and progress queries find it.
     */
    private HashMap<String, DownloadTask> downloadTaskList = new HashMap<String, DownloadTask>();
    private HashMap<String, UploadTask> uploadTaskList = new HashMap<String, UploadTask>();
    /**
     * At most ten transfers run at once; further tasks wait in the executor's queue.
     */
    private Executor taskExecutor = Executors.newFixedThreadPool(10);

    /**
     * Messages collected here are only fetched when startDownloadList is called.
     */
    private List<MessageModel> downloadList = new ArrayList<>();
    public void addToDownloadMsgList (MessageModel msg) {
        downloadList.add(msg);
    }

    /**
     * Starts a download for each queued message in insertion order and then empties the queue, so
     * a message added afterwards belongs to the next batch.
     */
    public void startDownloadList () {
        if (downloadList != null) {
            for (int i = 0; i < downloadList.size(); i ++) {
                MessageModel msg = downloadList.get(i);
                downloadFile(msg);
            }
            downloadList.clear();
        }
    }

    private NewChatDiskFileLoader() {
    }

    /**
     * The check and assignment are not synchronized.
     */
    public static NewChatDiskFileLoader getInstance() {
        if (instance == null) {
            instance = new NewChatDiskFileLoader();
        }
        return instance;
    }



    /**
     * Flips the flag and logs only on an actual change; repeated calls do nothing.
     */
    public void setPause() {
        if (!this.isPause) {
            LogPrint.debug("setPause");
            this.isPause = true;
        }
    }

    public void setResume() {
        if (this.isPause) {
            LogPrint.debug("setResume");
            this.isPause = false;
        }
    }

    /**
     * Downloads one message's file, tracks its latest percent in prog, and fans events out to
     * listenerList, which addDownloadTask may extend while the task runs.
     */
    class DownloadTask implements Runnable {

        public List<OnFileLoaderListener> listenerList;
        public int prog = 0;
        public MessageModel message;
        public String localPath;
        public String tempLocalPath;

        /**
         * The temp path is the final path with ".temp" appended, for example ".../a.jpg" becomes
         * ".../a.jpg.temp".
         */
        public DownloadTask(MessageModel msg, OnFileLoaderListener listener) {
            this.message = msg;
            this.localPath = NewChatManager.createLocalPathForDisk(msg);
            this.tempLocalPath = localPath + ".temp";
            this.listenerList = new ArrayList<NewChatDiskFileLoader.OnFileLoaderListener>();
            if (listener != null) this.listenerList.add(listener);
        }

        @Override
        public void run() {
            // Storing the percent in prog lets a listener that joins later through addDownloadTask
            // be shown the current progress straight away.
            PercentProgressListener progressListener = new PercentProgressListener() {
                int lastpercent = 0;
                @Override
                public void onPercentProgress(final int percent) {
                    DownloadTask.this.prog = percent;
                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFileLoaderListener listener : listenerList) {
                                listener.loadProgress(message, percent, true);
                            }
                            if (fileLoaderListener != null)
                                fileLoaderListener.loadProgress(message, percent, true);
                        }
                    });
                }
            };
            try {
                // Images use the getFile overload with the extra arguments 300 and 0, while other
                // types use the plain overload; both write to the temp path.
                if(message.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE) {
                    DropboxAPI.ThumbSize size = DropboxAPI.ThumbSize.ICON_0x400;
                    DropboxAPI.ThumbFormat format = ModuleApiManager.getDiskApi().getThumbFormatByFileName(this.localPath);
                    FileStorageClient.getInstance().getFile(
                            message.getDiskId(),
                            this.tempLocalPath,
                            300,
                            0,
                            progressListener);
                }else {
                    FileStorageClient.getInstance().getFile(
                            message.getDiskId(),
                            this.tempLocalPath,
                            progressListener);
                }

                // The download goes to a temp file that is moved into place once complete
                File tf = new File(this.tempLocalPath);
                // A failed rename is turned into an exception so that the catch block reports
                // loadFailed instead of success.
                if(tf.renameTo(new File(this.localPath))){
                }else{
                    throw new Exception();
                }
                // An image's downloaded file is recorded as its thumbnail path, any other type's
                // as its file path, and the choice is persisted with MessageOperateApi.
                if(message.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE) {
                    message.setThumbnailPath(localPath);
                    MessageOperateApi.updateThumbnailPath(message);
                }else {
                    message.setFilePath(localPath);
                    MessageOperateApi.updateLocFilePath(message);
                }

                final List<OnFileLoaderListener> listeners;
                // Removing the map entry and copying the listeners under the loader's lock, the
                // same lock addDownloadTask holds, means a concurrent duplicate request either
                // joins before the copy and is notified, or finds no entry and starts a new task.
                synchronized (NewChatDiskFileLoader.this) {
                    downloadTaskList.remove(message.getMsgLoadId());
                    listeners = new ArrayList<OnFileLoaderListener>(listenerList);
                }
                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnFileLoaderListener listener : listeners) {
                            listener.loadSuccess(message, localPath, true);
                        }
                        if (fileLoaderListener != null)
                            fileLoaderListener.loadSuccess(message, localPath, true);
                    }
                });

            } catch (Exception e) {
                // On any failure the listeners get loadFailed with the intended local path, and
                // any file already at that final path is deleted.
                e.printStackTrace();

                final List<OnFileLoaderListener> listeners;
                synchronized (NewChatDiskFileLoader.this) {
                    downloadTaskList.remove(message.getMsgLoadId());
                    listeners = new ArrayList<OnFileLoaderListener>(listenerList);
                }
                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnFileLoaderListener listener : listeners) {
                            listener.loadFailed(message, localPath, true);
                        }
                        if (fileLoaderListener != null)
                            fileLoaderListener.loadFailed(message, localPath, true);
                    }
                });

                File f = new File(localPath);
                if (f.exists())
                    f.delete();
                return;
            }finally {
                // Runs after success and failure alike; the second removal is harmless, and
                // clearing listenerList drops the task's references to the listeners.
                synchronized (NewChatDiskFileLoader.this) {
                    downloadTaskList.remove(message.getMsgLoadId());
                    this.listenerList.clear();
                }
            }
        }
    }

    /**
     * Uploads one message's local file, keeps its latest percent in prog, and notifies
     * listenerList and the global listener.
     */
    class UploadTask implements Runnable {
        public List<OnFileLoaderListener> listenerList;
        public int prog = 0;
        public MessageModel message;
        public String diskPath;
        public String targetType;

        public UploadTask(MessageModel msg, OnFileLoaderListener listener) {
            this.message = msg;
            this.targetType = getDiskTargetType(message);
            this.listenerList = new ArrayList<NewChatDiskFileLoader.OnFileLoaderListener>();
            if (listener != null) this.listenerList.add(listener);
        }

        @Override
        public void run() {
            // When the local file does not exist, no callback fires; the task is only removed from
            // uploadTaskList.
            File file = new File(message.getFilePath());
            if(file.exists()) {
                try {
                    String putFileName = file.getName();
                    // A video without the ".mp4" suffix gets it added to the remote name, for
                    // example "clip.3gp" is uploaded as "clip.3gp.mp4". The name is taken before
                    // compression, so a compressed file keeps the original name.
                    if(message.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO && !file.getName().endsWith(".mp4")){
                        putFileName += ".mp4";
                    }

                    // Only the standard and high definitions lead to compression; any other
                    // definition uploads the file unchanged.
                    if(message instanceof CompressMessageModel) {
                        CompressMessageModel compressMessageModel = (CompressMessageModel) message;
                        if (compressMessageModel.getImageDefinition() == CommonStatic.IMAGE_DEFINITION_STANDARD) {
                            file = BitmapUtils.compressStandardDefinition(file);
                        } else if (compressMessageModel.getImageDefinition() == CommonStatic.IMAGE_DEFINITION_HIGH) {
                            file = BitmapUtils.compressHighDefinition(file);
                        }
                    }

                    // For video a thumbnail is generated at VideoPlayActivity.getThumbFile's path
                    // and uploaded first, under the same remote name and with no progress
                    // subscriber, and its id is stored as the thumb disk id before the main upload
                    // starts.
                    if(message.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO){
                        File thumbFile = VideoPlayActivity.getThumbFile(file.getAbsolutePath());
                        MediaJNI.generateThumb(file.getAbsolutePath(), thumbFile.getAbsolutePath());
                        PutFileResponseContext thumbResponseContext = FileStorageClient.getInstance().putFile(
                                putFileName,
                                thumbFile,
                                message.getTalkWithId(),
                                Integer.valueOf(message.getTalkWithType()),
                                null);
                        message.setThumbDiskId(thumbResponseContext.getFullFileId());
                    }
                    // Progress arrives through the rx Subscriber's onNext. onError only prints, so
                    // only an exception thrown by putFile reaches the catch block.
                    PutFileResponseContext response = FileStorageClient.getInstance().putFile(
                            putFileName,
                            file,
                            message.getTalkWithId(),
                            Integer.valueOf(message.getTalkWithType()),
                            new Subscriber<ProgressInfo>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(ProgressInfo progressInfo) {
                                    final int percent = progressInfo.getPercent();
                                    UploadTask.this.prog = percent;
                                    CMBaseApplication.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (OnFileLoaderListener listener : listenerList) {
                                                listener.loadProgress(message, percent, false);
                                            }
                                            if (fileLoaderListener != null)
                                                fileLoaderListener.loadProgress(message, percent, false);
                                        }
                                    });
                                }
                            });
                    // The returned id is stored and persisted before the message is sent through
                    // APNSManager; listeners then get loadSuccess with the disk id in place of a
                    // path.
                    message.setDiskId(response.getFullFileId());
                    MessageOperateApi.updateMsgDiskUrl(message);
                    APNSManager.getInstance(CMBaseApplication.Instance).sendMessage(message);
                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFileLoaderListener listener : listenerList) {
                                listener.loadSuccess(message, message.getDiskId(), false);
                            }
                            if (fileLoaderListener != null)
                                fileLoaderListener.loadSuccess(message, message.getDiskId(), false);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure is recorded on the in-memory message and persisted through
                    // updateMsgSendStatus; listeners get loadFailed with the local file path.
                    message.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_FAIL);
                    MessageOperateApi.updateMsgSendStatus(message.getMsgId(), 2);
                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFileLoaderListener listener : listenerList) {
                                listener.loadFailed(message, message.getFilePath(), false);
                            }
                            if (fileLoaderListener != null)
                                fileLoaderListener.loadFailed(message, message.getFilePath(), false);
                        }
                    });
                }
            }
            // Reached in every case, including a missing file, so the entry never stays in
            // uploadTaskList.
            removeTask();
        }

        /**
         * Unlike the download cleanup, this removal is done without the loader's lock.
         */
        private void removeTask() {
            uploadTaskList.remove(this.message.getMsgLoadId());
        }
    }

    /**
     * Returns the download task's last percent, which stays 0 until the first update, or -1 for a
     * null message or when no task exists.
     */
    public int isMessageDownloading(MessageModel message) {
        if (message == null) return -1;
        if (downloadTaskList.containsKey(message.getMsgLoadId())) {
            DownloadTask task = downloadTaskList.get(message.getMsgLoadId());
            if (task != null) {
                return task.prog;
            }
        }
        return -1;
    }

    /**
     * Same rule as isMessageDownloading, applied to upload tasks.
     */
    public int isMessageUploading(MessageModel message) {
        if (message == null) return -1;
        if (uploadTaskList.containsKey(message.getMsgLoadId())) {
            UploadTask task = uploadTaskList.get(message.getMsgLoadId());
            if (task != null) {
                return task.prog;
            }
        }
        return -1;
    }

    public void setMsgDownUploadListener(OnFileLoaderListener listener) {
        this.fileLoaderListener = listener;
    }

    public void downloadFile(final MessageModel msg) {
        downloadFile(msg, null);
    }

    /**
     * A null message is ignored. A blank disk id posts a failure carrying an error text and starts
     * nothing. An existing local file is recorded and reported as success without any network
     * access. A missing video file only triggers a thumbnail load and sends no callbacks. Any
     * other missing file goes to addDownloadTask.
     */
    public void downloadFile(final MessageModel msg, final OnFileLoaderListener listener) {
        if (msg == null)
            return;
        final String diskUrl = msg.getDiskId();
        if (diskUrl == null || diskUrl.trim().equals("")) {
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.loadFailed(msg, BaseApplication.Instance.getString(R.string._str_disk_name) + "路径为空！", true);
                    if (fileLoaderListener != null)
                        fileLoaderListener.loadFailed(msg, BaseApplication.Instance.getString(R.string._str_disk_name) + "路径为空", true);
                }
            });
        } else {
            final String localPath = NewChatManager.createLocalPathForDisk(msg);
            File file = new File(localPath);
            if (file != null && file.exists()) {
                // An image's existing file becomes its thumbnail path. A video only has its
                // thumbnail requested through BGImageLoader, and its path is not persisted. Any
                // other type has its file path updated.
                if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE) {
                    msg.setThumbnailPath(localPath);
                    MessageOperateApi.updateThumbnailPath(msg);
                }else if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO) {
                    BGImageLoader.getInstance().loadImage(msg.getThumbDiskId(), null);
                }else {
                    msg.setFilePath(localPath);
                    MessageOperateApi.updateLocFilePath(msg);
                }

                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.loadSuccess(msg, localPath, true);
                        if (fileLoaderListener != null)
                            fileLoaderListener.loadSuccess(msg, localPath, true);
                    }
                });
            } else {
                if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO) {
                    BGImageLoader.getInstance().loadImage(msg.getThumbDiskId(), null);
                }else {
                    addDownloadTask(msg, listener);
                }
            }
        }
    }

    /**
     * Synchronized on the loader, the same monitor the download tasks lock for cleanup. A repeat
     * request is posted loadStarted and the task's current progress, and is then added to the task
     * so it receives later events.
     */
    private synchronized void addDownloadTask(final MessageModel msg, final OnFileLoaderListener listener) {
        if (downloadTaskList.containsKey(msg.getMsgLoadId())) {
            LogPrint.debug("下载任务已经存在");
            final DownloadTask task = downloadTaskList.get(msg.getMsgLoadId());
            if (listener != null) {
                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.loadStarted(msg, true);
                        msg.setLoadProg(task.prog);
                        listener.loadProgress(msg, task.prog, true);
                    }
                });
                task.listenerList.add(listener);
            }
            if (fileLoaderListener != null) {
                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fileLoaderListener.loadStarted(msg, true);
                        msg.setLoadProg(task.prog);
                        fileLoaderListener.loadProgress(msg, task.prog, true);
                    }
                });
            }
        } else {
            // The task is put in the map before execute, so a concurrent duplicate request for the
            // same id joins it instead of starting a second download.
            DownloadTask task = new DownloadTask(msg, listener);
            downloadTaskList.put(msg.getMsgLoadId(), task);
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.loadStarted(msg, true);
                    if (fileLoaderListener != null)
                        fileLoaderListener.loadStarted(msg, true);
                }
            });
            taskExecutor.execute(task);
        }
    }

    public void uploadFile(final MessageModel msg) {
        uploadFile(msg, null);
    }

    /**
     * A null message is ignored. A blank file path marks the message failed in memory only,
     * without a MessageOperateApi update, and posts loadFailed with an error text. Any other path
     * goes to addUploadTask.
     */
    public void uploadFile(final MessageModel msg, final OnFileLoaderListener listener) {
        if (msg == null)
            return;
        String localPath = msg.getFilePath();
        if (localPath == null || localPath.trim().equals("")) {
            LogPrint.debug("上传的本地文件路径为空");
            msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_FAIL);
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.loadFailed(msg, "本地路径为空！", false);
                    if (fileLoaderListener != null)
                        fileLoaderListener.loadFailed(msg, "本地路径为空", false);
                }
            });
        } else {
            addUploadTask(msg, listener);
        }

    }

    /**
     * Mirrors addDownloadTask for uploads but is not synchronized. A repeat request appends its
     * listener first and then posts loadStarted and the current progress to it and to the global
     * listener.
     */
    private void addUploadTask(final MessageModel msg, final OnFileLoaderListener listener) {
        if (uploadTaskList.containsKey(msg.getMsgLoadId())) {
            LogPrint.debug("上传任务已经存在");
            UploadTask task = uploadTaskList.get(msg.getMsgLoadId());
            if (listener != null)
                task.listenerList.add(listener);
            final UploadTask temptask = task;
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.loadStarted(msg, false);
                        listener.loadProgress(msg, temptask.prog, false);
                    }

                    if (fileLoaderListener != null) {
                        fileLoaderListener.loadStarted(msg, false);
                        fileLoaderListener.loadProgress(msg, temptask.prog, false);
                    }
                }
            });
        } else {
            LogPrint.debug("添加一个下载任务");
            UploadTask task = new UploadTask(msg, listener);
            // The task is registered before it is executed, so a repeat request made while it runs
            // finds it.
            uploadTaskList.put(msg.getMsgLoadId(), task);
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.loadStarted(msg, false);
                    if (fileLoaderListener != null)
                        fileLoaderListener.loadStarted(msg, false);
                }
            });
            taskExecutor.execute(task);
        }
    }


    /**
     * Private and account conversations map to "user", and group and org conversations map to
     * "group". Any other talk type keeps the default "user".
     */
    private String getDiskTargetType(MessageModel msg) {
        String targetType = "user";
        if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
            targetType = "user";
        } else if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
            targetType = "group";
        } else if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
            targetType = "group";
        }else if(msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
            targetType = "user";
        }
        return targetType;
    }
}
