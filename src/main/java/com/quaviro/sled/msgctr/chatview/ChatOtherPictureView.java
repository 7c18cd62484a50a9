/*
 * Renders an incoming picture message in the chat list. It picks a local thumbnail path and works
 * out the message's file state from that file and from any download in progress.
 * updateUIByFileState then switches between the picture, the circular progress bar and the bubble
 * border. When no usable local image exists, tryLoadOriImage fetches the image by its disk id on a
 * background thread and posts the result back, first checking that the view still shows the same
 * message. Taps are routed by file state to a local reload, a download through the chat manager,
 * or openImage, which builds a gallery of the conversation's image messages and starts the picture
 * browser from a worker thread.
 */
package com.quaviro.sled.msgctr.chatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.ui.CircleProgressBar;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.util.QDecoderHandler;
import com.quaviro.sled.view.SizeChangeFrameLayout;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatOtherPictureView extends ChatBaseView {
    /**
     * These fields are initialized only after the superclass constructor returns, so findViewById
     * here sees the views that constructor set up for the given layout.
     */
    SizeChangeFrameLayout bubbleLayout = (SizeChangeFrameLayout)super.bubbleLayout;
    ImageView picture = (ImageView) findViewById(R.id.cell_picture);
    CircleProgressBar circlePb = (CircleProgressBar) findViewById(R.id.cell_loading_progbar);
    View bubbleBorderView = findViewById(R.id.bubble_border_view);

    public ChatOtherPictureView(Context context, NewChatManager chatMgr, MessageModel msg) {
        super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_picture, 5);
        // The border view is resized to match the bubble after every size change. The update is
        // posted with a 1 ms delay, so it runs on a later pass of the message loop rather than
        // inside the size-change callback itself.
        bubbleLayout.setOnClickListener(new PictureClickListener());
        bubbleLayout.setListener(new SizeChangeFrameLayout.OnSizeChangedListener(){
            @Override
            public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bubbleBorderView.setVisibility(VISIBLE);
                        ViewGroup.LayoutParams vlp = bubbleBorderView.getLayoutParams();
                        vlp.width = w;
                        vlp.height = h;
                        bubbleBorderView.setLayoutParams(vlp);
                    }
                }, 1);
            }
        });
    }

    @Override
    public void setData(MessageModel msg) {
        super.setData(msg);
        // The thumbnail path falls back in order: the stored thumbnail path, then the full file
        // path, then the path MessageOperateApi derives. The derived path is cached on the message
        // only when it is non-null.
        String thumbnailPath = msg.getThumbnailPath();
        if(thumbnailPath == null) {
            thumbnailPath = msg.getFilePath();
        }
        if(thumbnailPath == null) {
            thumbnailPath = MessageOperateApi.getThumbnailPath(msg);
            if(thumbnailPath != null)
                msg.setThumbnailPath(thumbnailPath);
        }
        int fileState = msg.getFileStatus();
        // An active download overrides the stored status. isMessageDownloading yields -1 when the
        // message is not downloading and its progress otherwise; for example, 40 forces
        // DOWNLOADING with load progress 40.
        int prog = chatManager.isMessageDownloading(msg);
        if(prog != -1) {
            fileState = BaseMessageModel.FILE_STATUS_DOWNLOADING;
            msg.setLoadProg(prog);
        }
        else if(thumbnailPath != null){
            File file = new File(thumbnailPath);
            if(file != null && file.exists()) {
                Bitmap bm = BitmapUtils.getChatThumbnailBitmap(thumbnailPath);
                if(bm != null) {
                    fileState = BaseMessageModel.FILE_STATUS_COMPLETED;
                    picture.setImageBitmap(bm);
                }
                else
                    fileState = BaseMessageModel.FILE_STATUS_DESTROY;
            }
        }
        LogPrint.debug("FileState: " + fileState);
        // The resolved status is written back to the message before the UI update, because
        // updateUIByFileState reads it from the message rather than taking it as a parameter.
        msg.setFileStatus(fileState);
        updateUIByFileState(msg);
    }

    @Override
    protected void updateUIByFileState(MessageModel msg) {
        super.updateUIByFileState(msg);
        final int fileState = msg.getFileStatus();

        // NULL and DESTROY start a fetch of the image. Statuses not listed here get only the
        // superclass handling.
        switch (fileState) {
            case BaseMessageModel.FILE_STATUS_NULL:
            case BaseMessageModel.FILE_STATUS_DESTROY:
                tryLoadOriImage();
                break;

            case BaseMessageModel.FILE_STATUS_COMPLETED:
                circlePb.setVisibility(View.GONE);
                bubbleBorderView.setVisibility(View.VISIBLE);
                break;

            case BaseMessageModel.FILE_STATUS_DOWNLOADING:
            case BaseMessageModel.FILE_STATUS_UPLOADING:
                // During an upload or download, the placeholder drawable replaces the picture, the
                // ring shows the message's stored progress, and the border is hidden.
                picture.setImageResource(R.drawable.chat_msg_default_img_bg);
                circlePb.setVisibility(View.VISIBLE);
                circlePb.setProgress(msg.getLoadProg());
                bubbleBorderView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void updateFileProgress(MessageModel msg, int progress, boolean isDownload) {
        super.updateFileProgress(msg, progress, isDownload);
        if(msg == null) return;
        // Progress is split into bands. A negative value means the transfer failed and falls back
        // to fetching the image. 0 and 1 to 99 show the ring, and exactly 100 hides it and marks
        // the passed message COMPLETED. The progress itself is stored on the cell's own message.
        this.msg.setLoadProg(progress);
        if(progress < 0)
            tryLoadOriImage();
        else if(progress == 0){
            circlePb.setVisibility(View.VISIBLE);
            circlePb.setProgress(progress);
        }
        else if(progress == 100){
            circlePb.setVisibility(View.GONE);
            msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
            // Only a finished download decodes the new thumbnail; a finished upload keeps the
            // picture already shown. If decoding fails, the image is fetched again by disk id.
            if(isDownload) {
                Bitmap bm = BitmapUtils.getChatThumbnailBitmap(msg.getThumbnailPath());
                if(bm != null)
                    picture.setImageBitmap(bm);
                else {
                    LogPrint.debug("set img failed");
                    tryLoadOriImage();
                }
            }
        }
        else{
            circlePb.setVisibility(View.VISIBLE);
            circlePb.setProgress(progress);
        }
    }

    /**
     * Shows the image from the local path NewChatManager builds for the message. If that file
     * cannot be decoded, it downloads the image to that path on a new thread and decodes it
     * afterward.
     */
    protected void tryLoadOriImage() {
        final String localPath = NewChatManager.createLocalPathForDisk(msg);
        // The message is captured so the callbacks can tell whether this view has been bound to
        // another message while the download ran. Progress and results are dropped when msg is no
        // longer loadMsg.
        final MessageModel loadMsg = msg;
        Bitmap bm = BitmapUtils.getChatThumbnailBitmap(localPath);
        if(bm != null) {
            circlePb.setVisibility(View.GONE);
            bubbleBorderView.setVisibility(View.VISIBLE);
            picture.setImageBitmap(bm);
        }
        else{
            new Thread(){
                // Set by the worker thread and read in the posted runnable. It stays null if
                // getFile or decoding throws.
                Bitmap bm = null;

                @Override
                public void run() {
                    try{
                        // The decode below runs right after getFile returns, so it reads whatever
                        // getFile left at localPath. Each percent callback is moved to the UI
                        // thread with post before it touches the progress bar.
                        FileStorageClient.getInstance().getFile(loadMsg.getDiskId(), localPath, 300, 0, new PercentProgressListener() {

                            @Override
                            public void onPercentProgress(final int percent) {
                                post(new Runnable(){
                                    @Override
                                    public void run() {
                                        if(msg == loadMsg)
                                            circlePb.setProgress(percent);
                                    }
                                });
                            }
                        });
                        bm = BitmapUtils.getChatThumbnailBitmap(localPath);
                    }
                    catch(Exception e){
                        try{
                            e.printStackTrace();
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                    // The result is posted whether the download succeeded or threw, so the ring is
                    // hidden for the same message either way, and a failed bitmap shows the
                    // failure drawable.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            if(msg != loadMsg)
                                return;
                            circlePb.setVisibility(View.GONE);
                            if(bm != null) {
                                bubbleBorderView.setVisibility(View.VISIBLE);
                                picture.setImageBitmap(bm);
                                // The completed status is set only on success. A failure leaves the status
                                // unchanged.
                                msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
                            }
                            else {
                                LogPrint.debug("set img failed");
                                picture.setImageResource(R.drawable.chat_msg_default_failed_img_bg);
                            }
                        }
                    });
                }

            }.start();
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        // The 转发 entry from the superclass list is removed and added back only for COMPLETED or
        // UPLOAD_FAILED images, which also places it after the disk item. The disk item appears
        // only when DISK_ENABLED is set, and the decode item is always last.
        int fileState = msg.getFileStatus();
        List<String> list = super.getContextMenuItemList();
        list.remove("转发");
        if(ATCompileUtil.DISK_ENABLED)
            list.add("保存到" + getResources().getString(R.string._str_disk_name));
        if(fileState == BaseMessageModel.FILE_STATUS_COMPLETED
                || fileState == BaseMessageModel.FILE_STATUS_UPLOAD_FAILED)
            list.add("转发");
        list.add("尝试识别二维码");
        return list;
    }

    @Override
    protected void onContextMenuItemClick(String item) {
        // Clicked items are matched by rebuilding the same label strings as
        // getContextMenuItemList, so both methods must change together.
        if(("保存到" + getResources().getString(R.string._str_disk_name)).equals(item))
            chatManager.saveToDisk(msg);
        else if("尝试识别二维码".equals(item)){
            // Decoding uses the bitmap the ImageView currently shows, not the file on disk.
            tryDecodeImage(getContext(), ((BitmapDrawable)picture.getDrawable()).getBitmap());
        }
        else
            super.onContextMenuItemClick(item);
    }

    public static void tryDecodeImage(Context activity, Bitmap bitmap) {
        QDecoderHandler.tryHandlerImage(activity, bitmap);
    }

    class PictureClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            // The tap action depends on status. Missing, destroyed or failed images are first
            // retried from a local thumbnail path, with blank paths falling back to
            // MessageOperateApi. They are downloaded through the chat manager only when that file
            // is missing or undecodable. COMPLETED opens the browser, and DOWNLOADING shows a
            // toast.
            switch (msg.getFileStatus()) {
                case BaseMessageModel.FILE_STATUS_NULL:
                case BaseMessageModel.FILE_STATUS_DESTROY:
                case BaseMessageModel.FILE_STATUS_DOWNLOAD_FAILED:
                    String path = msg.getThumbnailPath();
                    if(path == null || path.trim().equals(""))
                        path = MessageOperateApi.getThumbnailPath(msg);
                    if(path != null && !path.equals("")){
                        File file = new File(path);
                        if(file.exists()) {
                            Bitmap bm = BitmapUtils.getChatThumbnailBitmap(path);
                            if(bm != null){
                                circlePb.setVisibility(View.GONE);
                                bubbleBorderView.setVisibility(View.VISIBLE);
                                picture.setImageBitmap(bm);
                                msg.setThumbnailPath(path);
                                msg.setFileStatus(BaseMessageModel.FILE_STATUS_COMPLETED);
                                // This break leaves the switch and skips the download below only
                                // when a local bitmap was shown.
                                break;
                            }
                        }
                    }
                    picture.setImageResource(R.drawable.chat_msg_default_img_bg);
                    chatManager.downloadMessage(msg);
                    break;
                case BaseMessageModel.FILE_STATUS_COMPLETED:
                    openImage(chatManager.getActivityInstance(), msg);
                    break;
                case BaseMessageModel.FILE_STATUS_DOWNLOADING:
                    Toast.makeText(chatManager.getActivityInstance(), R.string.msgctr_chat_file_is_downloading, Toast.LENGTH_LONG).show();
                default:
                    break;
            }
        }
    };

    /**
     * Runs the query and builds the intent on a new thread. Any exception on the way, including
     * from startActivity, is printed and reported with a toast through the application instance.
     */
    public static void openImage(final Activity activity,final MessageModel msgModel) {
        new Thread(){
            @Override
            public void run() {
                try{
                    // Loads at most the 99 most recent image messages of the same conversation,
                    // sorted newest first by send time.
                    List<MessageModel> list = new Select().from(MessageModel.class)
                            .where("talk_with_id=? and msg_type=?", msgModel.getTalkWithId(), Integer.valueOf(BaseMessageModel.MSG_TYPE_IMAGE))
                            .orderBy("send_time desc")
                            .limit(99)
                            .execute();
                    //从最后一条开始
                    ArrayList<FileModel> fileData = new ArrayList<>();
                    // msgIdList is kept index-aligned with fileData, so the tapped message's
                    // position in one is its position in the other.
                    ArrayList<String> msgIdList = new ArrayList<>();
                    for(int i=list.size()-1; i>=0; i--){
                        MessageModel tmpMsg = list.get(i);
                        String filePath = tmpMsg.getFilePath();
                        String fileName = tmpMsg.getFileName();
                        String diskId = tmpMsg.getDiskId();
                        File file = null;
                        String url;
                        String thumbpath;
                        // A message with an existing local file uses that file. Otherwise a
                        // non-empty disk id yields a remote entry. Messages with neither are
                        // skipped and get no index.
                        if(!TextUtils.isEmpty(filePath) && ((file = new File(filePath)).exists())){
                            if(TextUtils.isEmpty(fileName))
                                fileName = file.getName();
                            FileModel fileModel = FileModel.loadFile(file);
                            fileModel.setDiskId(diskId);
                            fileModel.setFilename(fileName);
                            fileModel.setThumbPath(tmpMsg.getThumbnailPath());
                            fileData.add(fileModel);
                            msgIdList.add(tmpMsg.getMsgId());
                        }
                        else if (!TextUtils.isEmpty(diskId)) {
                            FileModel fileModel = new FileModel();
                            // HTTP ids are used directly as both the image URL and the thumbnail
                            // URL. Other ids are wrapped in the loader's store scheme for the
                            // image and given a storage-service URL for the thumbnail.
                            if(HttpRequest.isStartWithHTTP(diskId)){
                                url = diskId;
                                thumbpath = url;
                            }
                            else{
                                url = ImageDownloader.Scheme.STORE.wrap(diskId);
                                thumbpath = FileStorageClient.getInstance().makeGetFileUrl(diskId, 300, 0);
                            }
                            if(TextUtils.isEmpty(fileName))
                                fileName = FileUtil.getFileName(url);
                            fileModel.setDiskId(diskId);
                            fileModel.setFilename(fileName);
                            fileModel.setExtension(FileUtil.getFileExtentions(url));
                            fileModel.setFilePath(url);
                            fileModel.setThumbPath(thumbpath);
                            fileData.add(fileModel);
                            msgIdList.add(tmpMsg.getMsgId());
                        }
                    }

                    int index = msgIdList.indexOf(msgModel.getMsgId());
                    // An index of -1 means the tapped message was not among the loaded ones, for
                    // example because it is older than the 99 fetched or was skipped above. The
                    // browser then opens with only that message, built from its disk id, at index
                    // 0.
                    if(index == -1){
                        String url;
                        String thumbpath;
                        String diskId = msgModel.getDiskId();
                        String fileName = msgModel.getFileName();
                        if(HttpRequest.isStartWithHTTP(diskId)){
                            url = diskId;
                            thumbpath = url;
                        }
                        else{
                            url = ImageDownloader.Scheme.STORE.wrap(diskId);
                            thumbpath = FileStorageClient.getInstance().makeGetFileUrl(diskId, 300, 0);
                        }
                        if(TextUtils.isEmpty(fileName))
                            fileName = FileUtil.getFileName(url);
                        fileData = new ArrayList<>();
                        FileModel fileModel = new FileModel();
                        fileModel.setDiskId(diskId);
                        fileModel.setFilename(fileName);
                        fileModel.setExtension(FileUtil.getFileExtentions(url));
                        fileModel.setFilePath(url);
                        fileModel.setThumbPath(thumbpath);
                        fileData.add(fileModel);

                        Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(activity);
                        intent.putExtra("isView", true);
                        intent.putExtra("currIndex", 0);
                        intent.putExtra("fileData", fileData);
                        activity.startActivity(intent);
                    }
                    else{
                        // Otherwise the browser starts at the tapped message's position; for
                        // example, the third-oldest loaded image opens at index 2.
                        Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(activity);
                        intent.putExtra("isView", true);
                        intent.putExtra("currIndex", index);
                        intent.putExtra("fileData", fileData);
                        activity.startActivity(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    CMBaseApplication.Instance.postToast("打开图片失败！", Toast.LENGTH_LONG);
                }
            }
        }.start();

    }
}
