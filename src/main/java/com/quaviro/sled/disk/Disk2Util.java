/*
 * Static helpers that run network-disk operations off the UI thread. Most public methods start a
 * new Thread and call the DiskSdkClient singleton. The dialog-backed ones show a non-cancelable
 * ProgressDialog first, then post the outcome back through BaseApplication.uiHandler, where the
 * dialog shows success or a formatted error. download and downloadShare first write
 * DownloadDiskModel and DownloadDiskTaskModel rows for the item and, recursively, its children
 * inside one ActiveAndroid transaction, and only then hand a file or the first waiting task to the
 * SDK. share opens a ShareDialog whose options lead to createShare, a contact selector, a
 * microblog compose screen, or sendFile followed by a chat message. getOrgInfo, by contrast,
 * blocks its caller on an HTTP request.
 */
package com.quaviro.sled.disk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ShareDialog;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so calls share nothing but database rows and singletons. Every method except
 * getOrgInfo and diskModelFromJson returns as soon as its work is scheduled, so callers learn
 * outcomes only through toasts, dialogs or callbacks.
 */
public class Disk2Util {

    /**
     * Queues a local file for upload on a worker thread. If an UploadDiskModel with the same
     * absolute path and target directory already exists, it only shows a toast. Otherwise it saves
     * a new row and passes it to DiskSdkClient.upload with no listener. Exceptions are printed and
     * swallowed, so the caller never gets a result.
     */
    public static void upload(Context context,String filepath,String targetDir){
        // The size is read later with file.length(). For a path that does not exist, File.length
        // returns 0, so such a row is saved with size 0.
        final File file = new File(filepath);
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    // The duplicate check uses the absolute path, so two relative spellings of one
                    // file count as the same task. The same file queued to a different targetDir
                    // is a separate task.
                    if(UploadDiskModel.isExists(file.getAbsolutePath(),targetDir)){
                        BaseApplication.Instance.postToast("该上传任务已经存在！",Toast.LENGTH_SHORT);
                    }else {
                        UploadDiskModel uploadDiskModel = new UploadDiskModel();
                        uploadDiskModel.setLocalPath(file.getAbsolutePath());
                        uploadDiskModel.setName(file.getName());
                        uploadDiskModel.setSize(file.length());
                        uploadDiskModel.setTargetDir(targetDir);
                        // The row is saved before the SDK call, so it stays in the upload list
                        // even if upload throws; that exception is caught below.
                        uploadDiskModel.save();

                        BaseApplication.Instance.postToast("已添加到上传列表！",Toast.LENGTH_SHORT);
                        DiskSdkClient.getInstance().upload(uploadDiskModel,null);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Delegates with a null share link. On this path, every download row the walk writes gets its
     * share link overwritten with null, including rows that already existed.
     */
    public static void download(Context context,DiskModel fileInfo,final ProgressListener progressListener) throws Exception {
        download(context,null,fileInfo,progressListener);
    }

    /**
     * Registers a download and starts it on a worker thread. A DownloadDiskModel argument is
     * treated as already registered and goes straight to the transfer step. Any other model is
     * first written into the download tables by the recursive Func2E walk. For a "D" entry, the
     * model is first refetched with getFileInfo(id, true) so the walk can use the children
     * returned on it. Failures are printed; registration failures also show a toast.
     */
    public static void download(Context context,final String shareLink,final DiskModel diskModel,final ProgressListener progressListener){
        new Thread(){
            // A counter shared by every recursive invoke on this thread. It gives task rows a
            // localOrder in depth-first pre-order, starting at 1 for the root. Example: a root
            // with children a and b gets root 1, a 2, b 3. Existing task rows are renumbered too.
            int order = 1;
            @Override
            public void run() {
                super.run();
                try{
                    DiskModel tmpModel = diskModel;
                    DownloadDiskModel downloadDiskModel;
                    // An existing DownloadDiskModel skips registration entirely, so its task rows
                    // keep the order, state and children they already had.
                    if(diskModel instanceof DownloadDiskModel){
                        downloadDiskModel = (DownloadDiskModel)diskModel;
                    }else {
                        if("D".equals(tmpModel.getType())){
                            tmpModel = DiskSdkClient.getInstance().getFileInfo(tmpModel.getId(),true);
                        }
                        // All row writes for the tree happen in one transaction. If any node
                        // throws, setTransactionSuccessful is never reached, and endTransaction in
                        // finally discards every row written so far.
                        ActiveAndroid.beginTransaction();
                        try{
                            // Every task row created in this walk records the root's id as its
                            // owner, including rows for nested descendants. Task rows found by
                            // getTask keep their previous owner.
                            final String taskOwner = tmpModel.getId();
                            // Maps one node to {task row, download row} and calls itself for each
                            // child. parentId is null only for the root, so the root task is keyed
                            // by (id, null).
                            Object[] result = new Method.Func2E<DiskModel,String,Object[]>(){

                                @Override
                                public Object[] invoke(DiskModel diskModel,String parentId) throws Exception {
                                    JSONObject jsonObject = diskModel.toJsonObject();
                                    // mId is removed so that loading this JSON into a download row
                                    // does not carry over the source model's mId.
                                    jsonObject.remove("mId");

                                    // An item already in the download table is reused by id.
                                    // Downloading it again, or as part of two folders, therefore
                                    // updates one shared DownloadDiskModel instead of adding a
                                    // second.
                                    DownloadDiskModel tmpDownloadModel = DownloadDiskModel.getById(diskModel.getId());
                                    if(tmpDownloadModel == null){
                                        tmpDownloadModel = new DownloadDiskModel();
                                        tmpDownloadModel.loadFromJSONObject(jsonObject);
                                        if("F".equals(tmpDownloadModel.getType())){
                                            // Only a newly created "F" row gets a fresh local file
                                            // under the disk directory; reused rows keep their
                                            // existing file.
                                            tmpDownloadModel.makeNewFile(DirectoryUtil.getDiskDir());
                                        }
                                    }

                                    // Failed rows are reset to normal so they download again.
                                    // Finished "F" rows are reset only when their local file is
                                    // gone, so completed files still on disk are not refetched.
                                    // Any other state is left as it is.
                                    if(tmpDownloadModel.getState() == DownloadDiskModel.STATE_ERROR){
                                        tmpDownloadModel.setState(DownloadDiskModel.STATE_NORMAL);
                                    }else if(tmpDownloadModel.getState() == DownloadDiskModel.STATE_FINISHED
                                            && "F".equals(tmpDownloadModel.getType())){
                                        File file = tmpDownloadModel.getFile();
                                        if(file.exists() == false){
                                            tmpDownloadModel.setState(DownloadDiskModel.STATE_NORMAL);
                                        }
                                    }

                                    // Task rows are keyed by item id plus parent id. A file
                                    // reached under two parents therefore has two task rows but
                                    // one shared download row.
                                    DownloadDiskTaskModel taskModel = DownloadDiskTaskModel.getTask(tmpDownloadModel.getId(),parentId);
                                    if(taskModel == null){
                                        taskModel = new DownloadDiskTaskModel();
                                        taskModel.setId(tmpDownloadModel.getId());
                                        taskModel.setParentId(parentId);
                                        taskModel.setTaskOwner(taskOwner);
                                    }
                                    taskModel.setLocalOrder(order);
                                    order++;

                                    // The JSON is loaded again after the state check, so reused
                                    // rows take the source model's current fields as well.
                                    tmpDownloadModel.loadFromJSONObject(jsonObject);
                                    tmpDownloadModel.setShareLink(shareLink);
                                    if("D".equals(tmpDownloadModel.getType())){
                                        // Only a "D" node whose children list is non-null is
                                        // expanded. Its size is replaced by the recursive sum of
                                        // its children's sizes; with a null list, the size from
                                        // the JSON stays. Example: files of 10 and 20 bytes plus a
                                        // subfolder totalling 5 give 35.
                                        if(diskModel.getChildren()!=null) {
                                            long totalSize = 0L;
                                            ArrayList<String> childrenIds = new ArrayList<>();
                                            for (DiskModel child : diskModel.getChildren()) {
                                                Object[] result = invoke(child, diskModel.getId());
                                                DownloadDiskTaskModel childTaskModel = (DownloadDiskTaskModel) result[0];
                                                DownloadDiskModel childDiskModel = (DownloadDiskModel) result[1];
                                                totalSize += childDiskModel.getSize();
                                                // childrenIds is flattened: each child's id is
                                                // followed by that child's own comma-joined
                                                // descendant ids, so the root's string lists every
                                                // descendant in pre-order. Example: child x
                                                // containing y and z, then sibling w, gives
                                                // "x,y,z,w".
                                                childrenIds.add(child.getId());
                                                if (!TextUtils.isEmpty(childTaskModel.getChildrenIds())) {
                                                    childrenIds.add(childTaskModel.getChildrenIds());
                                                }
                                            }
                                            tmpDownloadModel.setSize(totalSize);
                                            taskModel.setChildrenIds(ArrayUtil.join(childrenIds, ","));
                                        }
                                    }
                                    // Children are saved inside their recursive calls, so a
                                    // parent's two rows are written last, after its total size and
                                    // childrenIds are known.
                                    taskModel.save();
                                    tmpDownloadModel.save();
                                    return new Object[]{ taskModel,tmpDownloadModel};
                                }

                            }.invoke(tmpModel,null);
                            DownloadDiskTaskModel taskModel = (DownloadDiskTaskModel)result[0];
                            downloadDiskModel = (DownloadDiskModel)result[1];

                            // The directory state is computed while still inside the transaction,
                            // after the whole tree's task rows exist.
                            if("D".equals(downloadDiskModel.getType())){
                                DownloadDiskTaskModel.updateDirState(taskModel);
                            }

                            ActiveAndroid.setTransactionSuccessful();
                        }catch(Throwable e){
                            e.printStackTrace();
                            BaseApplication.Instance.postToast("添加下载任务失败！",Toast.LENGTH_SHORT);
                            // Rethrown after the toast. The outer catch only prints it, so no
                            // transfer starts when registration fails.
                            throw e;
                        }finally{
                            ActiveAndroid.endTransaction();
                        }
                    }
                    // A file hands its download row straight to the SDK. Otherwise only the first
                    // waiting task under the root id is started, and nothing starts here if none
                    // is waiting.
                    if("F".equals(downloadDiskModel.getType())){
                        DiskSdkClient.getInstance().downloadFile(downloadDiskModel,progressListener);
                    }else {
                        DownloadDiskTaskModel firstTask = DownloadDiskTaskModel.getFirstWaitStateDownload(diskModel.getId());
                        if(firstTask != null)
                            DiskSdkClient.getInstance().downloadFile(firstTask,progressListener);
                    }
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs the same registration walk as download, with three differences. A DownloadDiskModel
     * argument skips registration only when a root task exists for its id; otherwise it is
     * registered again. The share link comes from shareModel. The transfer goes through
     * downloadShareFile, which also receives shareModel.
     */
    public static void downloadShare(Context context,final DiskShareModel shareModel,final DiskModel diskModel,final ProgressListener progressListener){
        new Thread(){
            // Shared pre-order counter, as in download: the root gets 1 and each visited node the
            // next number.
            int order = 1;
            @Override
            public void run() {
                super.run();
                try{
                    DiskModel tmpModel = diskModel;
                    DownloadDiskModel downloadDiskModel;
                    // Without a root task, the download row alone is not enough to resume, so the
                    // tree is rebuilt and its task rows are recreated.
                    if(diskModel instanceof DownloadDiskModel && DownloadDiskTaskModel.getRootTask(diskModel.getId()) != null){
                        downloadDiskModel = (DownloadDiskModel)diskModel;
                    }else {
                        if("D".equals(tmpModel.getType())){
                            tmpModel = DiskSdkClient.getInstance().getFileInfo(tmpModel.getId(),true);
                        }
                        ActiveAndroid.beginTransaction();
                        try{
                            final String taskOwner = tmpModel.getId();
                            Object[] result = new Method.Func2E<DiskModel,String,Object[]>(){

                                @Override
                                public Object[] invoke(DiskModel diskModel,String parentId) throws Exception {
                                    JSONObject jsonObject = diskModel.toJsonObject();
                                    jsonObject.remove("mId");

                                    DownloadDiskModel tmpDownloadModel = DownloadDiskModel.getById(diskModel.getId());
                                    if(tmpDownloadModel == null){
                                        tmpDownloadModel = new DownloadDiskModel();
                                        tmpDownloadModel.loadFromJSONObject(jsonObject);
                                        if("F".equals(tmpDownloadModel.getType())){
                                            tmpDownloadModel.makeNewFile(DirectoryUtil.getDiskDir());
                                        }
                                    }

                                    if(tmpDownloadModel.getState() == DownloadDiskModel.STATE_ERROR){
                                        tmpDownloadModel.setState(DownloadDiskModel.STATE_NORMAL);
                                    }else if(tmpDownloadModel.getState() == DownloadDiskModel.STATE_FINISHED
                                            && "F".equals(tmpDownloadModel.getType())){
                                        File file = tmpDownloadModel.getFile();
                                        if(file.exists() == false){
                                            tmpDownloadModel.setState(DownloadDiskModel.STATE_NORMAL);
                                        }
                                    }

                                    DownloadDiskTaskModel taskModel = DownloadDiskTaskModel.getTask(tmpDownloadModel.getId(),parentId);
                                    if(taskModel == null){
                                        taskModel = new DownloadDiskTaskModel();
                                        taskModel.setId(tmpDownloadModel.getId());
                                        taskModel.setParentId(parentId);
                                        taskModel.setTaskOwner(taskOwner);
                                    }
                                    taskModel.setLocalOrder(order);
                                    order++;

                                    tmpDownloadModel.loadFromJSONObject(jsonObject);
                                    // With a null shareModel, the share link is left untouched:
                                    // reused rows keep theirs and new rows get none.
                                    if(shareModel != null) {
                                        tmpDownloadModel.setShareLink(
                                        shareModel.getLink() == null ? null : shareModel.getLink());
                                    }
                                    if("D".equals(tmpDownloadModel.getType())){
                                        if(diskModel.getChildren()!=null) {
                                            long totalSize = 0L;
                                            ArrayList<String> childrenIds = new ArrayList<>();
                                            for (DiskModel child : diskModel.getChildren()) {
                                                Object[] result = invoke(child, diskModel.getId());
                                                DownloadDiskTaskModel childTaskModel = (DownloadDiskTaskModel) result[0];
                                                DownloadDiskModel childDiskModel = (DownloadDiskModel) result[1];
                                                totalSize += childDiskModel.getSize();
                                                childrenIds.add(child.getId());
                                                if (!TextUtils.isEmpty(childTaskModel.getChildrenIds())) {
                                                    childrenIds.add(childTaskModel.getChildrenIds());
                                                }
                                            }
                                            tmpDownloadModel.setSize(totalSize);
                                            taskModel.setChildrenIds(ArrayUtil.join(childrenIds, ","));
                                        }
                                    }
                                    taskModel.save();
                                    tmpDownloadModel.save();
                                    return new Object[]{ taskModel,tmpDownloadModel};
                                }

                            }.invoke(tmpModel,null);
                            DownloadDiskTaskModel taskModel = (DownloadDiskTaskModel)result[0];
                            downloadDiskModel = (DownloadDiskModel)result[1];

                            if("D".equals(downloadDiskModel.getType())){
                                DownloadDiskTaskModel.updateDirState(taskModel);
                            }

                            ActiveAndroid.setTransactionSuccessful();
                        }catch(Throwable e){
                            e.printStackTrace();
                            BaseApplication.Instance.postToast("添加下载任务失败！",Toast.LENGTH_SHORT);
                            throw e;
                        }finally{
                            ActiveAndroid.endTransaction();
                        }
                    }
                    // The share model travels with the request, so a "D" download starts only its
                    // first waiting task, as in download.
                    if("F".equals(downloadDiskModel.getType())){
                        DiskSdkClient.getInstance().downloadShareFile(downloadDiskModel,shareModel,progressListener);
                    }else {
                        DownloadDiskTaskModel firstTask = DownloadDiskTaskModel.getFirstWaitStateDownload(diskModel.getId());
                        if(firstTask != null)
                            DiskSdkClient.getInstance().downloadShareFile(firstTask,shareModel,progressListener);
                    }
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Deletes a disk item on a worker thread behind a non-cancelable dialog. On success the dialog
     * shows a success message and is passed successCallback. On failure it shows the exception's
     * formatted message, or the fallback text, with no callback.
     */
    public static void delete(Context context, final DiskModel diskModel, final Method.Action successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(){
            // Set on the worker thread before the result Runnable is posted, and read only inside
            // that Runnable on the UI thread.
            Exception ex;
            @Override
            public void run() {
                try{
                    DiskSdkClient.getInstance().deleteFile(diskModel);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }
                // Dialog updates touch views, so the outcome is posted to the UI handler instead
                // of being handled on this worker thread.
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("删除成功！", successCallback);
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"删除失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shows a ShareDialog with four choices, each of which hides the dialog first. The choices
     * are: a public link copied to the clipboard, a private share to chosen users, a microblog
     * post, and a file sent to a chat group. The blog option is hidden unless microblog support is
     * enabled at build time.
     */
    public static void share(Context context, final DiskModel diskModel){
        final ShareDialog shareDialog= new ShareDialog(context);
        shareDialog.blogLayout.setVisibility(ATCompileUtil.MICROBLOG_ENABLED ? View.VISIBLE : View.GONE);
        shareDialog.show();
        shareDialog.publicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.hide();
                // A public share passes null recipients. The callback receives the created link
                // and places it on the clipboard only after the success dialog runs it.
                createShare(context, diskModel, null, new Method.Action1<String>() {
                    @Override
                    public void invoke(String shareLink) {
                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(shareLink);
                        BaseApplication.Instance.postToast("已复制到粘贴板",Toast.LENGTH_LONG);
                    }
                });
            }
        });
        shareDialog.privateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.hide();
                    IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                    paramContext.setTitle("私密分享");
                    paramContext.setDataType(IContactApi.DATATYPE_USER);
                    // The multi-selector collects user ids from the selected users and creates a
                    // private share for them. No callback is passed, so the user sees only the
                    // progress dialog's result.
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context,paramContext,new IContactApi.OnMulitSelectedListener() {
                        @Override
                        public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
                            List<String> userIdList = new ArrayList<String>();
                            for(SelectorModel selectorModel : resultContext.getUserList()){
                                userIdList.add(selectorModel.getId());
                            }
                            createShare(context, diskModel, userIdList, null);
                            return false;
                        }
                    });
                    context.startActivity(intent);
            }
        });
        shareDialog.blogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.hide();
                BlogResourceModel resourceModel = new BlogResourceModel();
                // The post attaches the item as a resource addressed by its id through the
                // NEW_DISK image scheme. Its name, formatted size, type and shareable flag are
                // copied from the disk model.
                resourceModel.setResourceUrl(ImageDownloader.Scheme.NEW_DISK.wrap(diskModel.getId()));
                resourceModel.setResourceType(3);
                resourceModel.setResourceDescription(diskModel.getName());
                resourceModel.setResourceSize(FileUtil.getFileSize(diskModel.getSize()));
                resourceModel.setExtraInfo("{\"source\": \"netDisk\"}");
                resourceModel.setShareable(diskModel.isShareAble());
                resourceModel.setType(diskModel.getType());
                Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
                intent.putExtra("blogResourceModel",resourceModel);
                context.startActivity(intent);
            }
        });
        shareDialog.groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.hide();
                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                paramContext.setTitle("群组分享");
                paramContext.setDataType(IContactApi.DATATYPE_GROUP);
                // The single selector returns the chosen group's id and name. sendFile runs first,
                // and only its success callback posts the chat message.
                Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(context,paramContext,new IContactApi.OnSingleSelectedListener() {
                    @Override
                    public boolean onSelected(Activity selectorActivity, String id, String name, Object selectorModel) {
                        sendFile(context, diskModel, new Method.Action1<DiskShareModel>() {
                            @Override
                            public void invoke(DiskShareModel diskShareModel) {

                                // The message body carries the returned share's id, name, base
                                // URL, password and link as JSON fields.
                                JSONObject content = new JSONObject();
                                try {
                                    content.put("shareId",diskShareModel.getShareId());
                                    content.put("shareName",diskShareModel.getShareName());
                                    content.put("baseUrl",diskShareModel.getBaseUrl());
                                    content.put("password",diskShareModel.getPassword());
                                    content.put("shareHref",diskShareModel.getShareHref());

                                    // The message is saved locally before it is sent. A local
                                    // broadcast carrying its id then asks open chat screens to
                                    // show it and scroll to the bottom.
                                    MessageModel msgModel = LinkMessageClient.createMsgModelStatic(null,id,name,2,14,content.toString());
                                    msgModel.save();
                                    MessageService.getClient().sendMessage(msgModel);

                                    String[] msgList = new String[]{
                                            msgModel.getMsgId()
                                    };
                                    Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
                                    intent.putExtra("msg_list", msgList);
                                    intent.putExtra("isScrollBottom", true);
                                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                                }catch (JSONException e) {
                                    // put fails only on invalid values. The exception is printed,
                                    // and no message is created or sent.
                                    e.printStackTrace();
                                }

                            }
                        });
                        return false;
                    }
                });
                context.startActivity(intent);
            }
        });
    }

    /**
     * Creates a share on a worker thread behind a progress dialog. shareTo is null for a public
     * share or a list of user ids for a private one. successCallback may be null; otherwise it
     * receives the link returned by DiskSdkClient.createShare once the success dialog runs its
     * action.
     */
    public static void createShare(Context context, final DiskModel diskModel, final List<String> shareTo, final Method.Action1<String> successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("分享中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(){
            Exception ex;
            @Override
            public void run() {
                String shareLink = null;
                try{
                    shareLink = DiskSdkClient.getInstance().createShare(diskModel,shareTo);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }
                // An effectively final copy is needed because the anonymous Runnable captures it.
                // It stays null on failure, but the callback runs only when ex is null.
                final String finalShareLink = shareLink;
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("分享成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    if(successCallback != null) {
                                        successCallback.invoke(finalShareLink);
                                    }
                                }
                            });
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"分享失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sends a file share on a worker thread behind a progress dialog, calling the SDK's sendFile
     * with a null second argument. On success, the first DiskShareModel in the returned list goes
     * to successCallback, if one is given.
     */
    public static void sendFile(Context context, final DiskModel diskModel, final Method.Action1<DiskShareModel> successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("分享中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(){
            Exception ex;
            @Override
            public void run() {
                List<DiskShareModel> data = null;
                try{
                    data = DiskSdkClient.getInstance().sendFile(diskModel, null);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }

                // data stays null when the request failed; the error is reported below
                final DiskShareModel diskSendFileModel = data == null ? null : data.get(0);
                BaseApplication.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("分享成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    if(successCallback != null) {
                                        successCallback.invoke(diskSendFileModel);
                                    }
                                }
                            });
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"分享失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * Deletes a share through the SDK on a worker thread. Success and failure are reported through
     * the progress dialog as in delete.
     */
    public static void deleteShare(Context context, final DiskShareModel shareModel, final Method.Action successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(){
            Exception ex;
            @Override
            public void run() {
                try{
                    DiskSdkClient.getInstance().deleteShare(shareModel);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("删除成功！", successCallback);
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"删除失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Removes a download task identified by (id, parentId) inside one transaction. A "F" task
     * removes only itself. Any other task removes every task in its hierarchy and then itself. The
     * result goes to the progress dialog on the UI thread.
     */
    public static void deleteDownloadTask(Context context, final String id,final String parentId, final Method.Action successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            Exception ex;

            // Deletes one file task row. The local and temporary files are deleted only when no
            // task row with that id remains. Example: a file under folders A and B keeps its data
            // when A's task is removed, and loses it when B's is removed too.
            protected void deleteFileTask(DownloadDiskTaskModel fileTask){
                DownloadDiskTaskModel.deleteTask(fileTask.getId(),fileTask.getParentId());
                if(DownloadDiskTaskModel.getTaskListById(fileTask.getId()).size()==0) {
                    File file = fileTask.getFile();
                    File tmpFile = fileTask.getTmpFile();
                    if (file.exists()) {
                        file.delete();
                    }
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }

            @Override
            public void run() {
                // A thrown exception rolls back every row deletion made in this run, but files
                // already deleted from disk by deleteFileTask are not restored.
                ActiveAndroid.beginTransaction();
                try{
                    DownloadDiskTaskModel taskModel = DownloadDiskTaskModel.getTask(id,parentId);
                    if("F".equals(taskModel.getType())) {
                        deleteFileTask(taskModel);
                    }else {
                        // Children that are not "F" only lose their task row, since they have no
                        // local file to clean up. The parent's own row is deleted last.
                        for(DownloadDiskTaskModel child : taskModel.getTaskChildrenHierarchy()) {
                            if("F".equals(child.getType())) {
                                deleteFileTask(child);
                            }else {
                                DownloadDiskTaskModel.deleteTask(child.getId(),child.getParentId());
                            }
                        }
                        DownloadDiskTaskModel.deleteTask(taskModel.getId(),taskModel.getParentId());
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                } finally{
                    ActiveAndroid.endTransaction();
                }

                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("删除成功！", successCallback);
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"删除失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Restores the given trash entries through the SDK on a worker thread. The outcome is reported
     * through the progress dialog, as in delete.
     */
    public static void restoreTrash(Context context, final DiskModel[] files, final Method.Action successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("恢复中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            Exception ex;

            @Override
            public void run() {
                try{
                    DiskSdkClient.getInstance().restoreTrash(files);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("恢复成功！", successCallback);
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"恢复失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Permanently deletes the given trash entries through the SDK. The result is posted to the
     * progress dialog on the UI thread.
     */
    public static void deleteTrash(Context context, final DiskModel[] files, final Method.Action successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            Exception ex;

            @Override
            public void run() {
                try{
                    DiskSdkClient.getInstance().deleteTrash(files);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("删除成功！", successCallback);
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"删除失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Empties the trash for dir through the SDK on a worker thread. Success runs successCallback
     * through the dialog; failure shows the formatted error.
     */
    public static void clearTrash(Context context, final String dir, final Method.Action successCallback){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("清空中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            Exception ex;

            @Override
            public void run() {
                try{
                    DiskSdkClient.getInstance().clearTrash(dir);
                }catch (Exception e) {
                    ex = e;
                    e.printStackTrace();
                }
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ex == null) {
                            progressDialog.success("清空成功！", successCallback);
                        }else {
                            progressDialog.error(CustomException.formatMessage(ex,"清空失败！"),null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs on the calling thread. It sends a GET to openapi/org/info under DISK_URL with the id
     * and options=withPermissions, then maps the JSON reply to a DiskModel. A non-success response
     * becomes an Exception whose message is the status code, " - ", and the response text.
     */
    public static DiskModel getOrgInfo(String id) throws Exception{
        HttpRequest httpRequest = HttpRequestClient.createHttpClient();
        RequestContext requestContext = HttpRequestClient.createRequestContext();
        requestContext.setUrl(RequestContext.packUrl(ATCompileUtil.DISK_URL,"openapi/org/info"));
        requestContext.setType(HttpRequest.HttpType.GET);
        Map<String,String> params = new HashMap<String, String>();
        params.put("id",id);
        params.put("options","withPermissions");
        requestContext.setData(params);
        ResponseContext responseContext = httpRequest.request(requestContext);
        if(responseContext.isSuccess()==false){
            throw new Exception(responseContext.getStatusCode() + " - " + responseContext.getResponseText());
        }
        // The body must be a JSON object; anything else makes the JSONObject constructor throw
        // JSONException to the caller.
        JSONObject jsonObject = new JSONObject(responseContext.getResponseText());
        // After diskModelFromJson, the top-level JSON is filled once more, so its keys are the
        // last ones applied to the model.
        Method.Func1E<JSONObject,DiskModel> formatFunc = new Method.Func1E<JSONObject, DiskModel>() {
            @Override
            public DiskModel invoke(JSONObject jsonObject) throws Exception {
                DiskModel m = diskModelFromJson(jsonObject);
                ModelHelper.fill(m, jsonObject);
                return m;
            }
        };
        return formatFunc.invoke(jsonObject);
    }

    /**
     * Builds a DiskModel by filling it from the row and then from the nested "permissions" object,
     * so permission keys are applied after the row's top-level keys. The null check skips the
     * second fill when the row yields no permissions object.
     */
    protected static DiskModel diskModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
        JSONObject permissions = JsonUtil.getJSONObject(row,"permissions");
        DiskModel m = new DiskModel();
        ModelHelper.fill(m, row);
        if(permissions != null){
            ModelHelper.fill(m, permissions);
        }
        return m;
    }
}
