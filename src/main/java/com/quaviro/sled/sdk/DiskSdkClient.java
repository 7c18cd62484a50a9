/*
 * Adapts the base disk SDK client to the app: it supplies the logged-in user id, an HTTP request
 * that adds app and device headers to every call, and a retry count of two. Downloads of files and
 * shared files get a listener whose success first runs updateParentState. That method walks up the
 * parent task records, recomputes each folder's state, broadcasts folders no longer in
 * STATE_NORMAL, and starts the next waiting download for an owner on a new thread. The started
 * download goes through downloadFile again, so each completion pulls the next queued task.
 */
package com.quaviro.sled.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quaviro.sdk.disk.BaseDiskSdkClient;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.ProgressListenerWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiskSdkClient extends BaseDiskSdkClient {

    /**
     * Set on the first getInstance call; the private constructor keeps other code from creating
     * more instances.
     */
    protected static DiskSdkClient instance;
    private DiskSdkClient(){
    }
    public static DiskSdkClient getInstance() {
        if(instance == null) {
            instance = new DiskSdkClient();
        }
        return instance;
    }

    @Override
    public String getLoginUserId() {
        // The id comes from the auth module's current login info.
        return ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    }

    @Override
    protected HttpRequest createHttpRequest() throws Exception{
        // The client login runs before the request object is built, so each new HttpRequest
        // follows a login call.
        HttpRequestClient.login();
        // Headers are added on every request just before the base request sends it, so they carry
        // the device info and version read at call time.
        HttpRequest httpRequest = new com.quaviro.sled.http.HttpRequest() {
            @Override
            public ResponseContext request(RequestContext requestContext) throws Exception {
                Map<String, String> deviceInfo = CMBaseApplication.getDeviceInfo();
                requestContext.addHeader("appId", "MobileDrive");
                requestContext.addHeader("appVersion", AppGlobal.versionName);
                requestContext.addHeader("deviceId", DeviceUniqueIdFactory.generateDeviceUniqueId(BaseApplication.Instance));
                requestContext.addHeader("os", deviceInfo.get("os"));
                // user-agent is given the same os value as the os header.
                requestContext.addHeader("user-agent", deviceInfo.get("os"));
                return super.request(requestContext);
            }

        };
        return httpRequest;
    }

    @Override
    public void requestContextInitDefault(RequestContext requestContext){
        HttpRequestClient.requestContextInitDefault(requestContext);
        // Set after the shared defaults, so this retry count of two overrides whatever they chose.
        requestContext.setRetryCount(2);
    }

    @Override
    public void downloadFile(DownloadDiskModel downloadDiskModel, ProgressListener progressListener) throws Exception {
        // A task record is swapped for the plain DownloadDiskModel stored under the same id before
        // it goes to the base client.
        if (downloadDiskModel instanceof DownloadDiskTaskModel) {
            downloadDiskModel = DownloadDiskModel.getById(downloadDiskModel.getId());
        }
        final DownloadDiskModel finalDownloadDiskModel = downloadDiskModel;
        ProgressListener pl;
        if(progressListener != null) {
            // The wrapper updates folder state before passing success on to the caller's listener,
            // so the caller sees parent folders already recomputed.
            pl = new ProgressListenerWrapper(progressListener) {
                @Override
                public void onSuccess() {
                    updateParentState(finalDownloadDiskModel);
                    super.onSuccess();
                }
            };
        } else {
            // With no caller listener, a listener that ignores progress still runs
            // updateParentState on success; queued downloads started by updateParentState pass
            // null and take this path.
            pl = new ProgressListener() {
                @Override
                public void onProgress(long transferred, long total) {}

                @Override
                public void onSuccess() {
                    updateParentState(finalDownloadDiskModel);
                    super.onSuccess();
                }
            };
        }

        super.downloadFile(downloadDiskModel, pl);
    }

    @Override
    public void downloadShareFile(DownloadDiskModel downloadDiskModel, DiskShareModel shareModel, ProgressListener progressListener) throws Exception {
        // Same listener setup as downloadFile, for a file downloaded from a share.
        if (downloadDiskModel instanceof DownloadDiskTaskModel) {
            downloadDiskModel = DownloadDiskModel.getById(downloadDiskModel.getId());
        }
        final DownloadDiskModel finalDownloadDiskModel = downloadDiskModel;
        ProgressListener pl;
        if(progressListener != null) {
            pl = new ProgressListenerWrapper(progressListener) {
                @Override
                public void onSuccess() {
                    updateParentState(finalDownloadDiskModel);
                    super.onSuccess();
                }
            };
        } else {
            pl = new ProgressListener() {
                @Override
                public void onProgress(long transferred, long total) {}

                @Override
                public void onSuccess() {
                    updateParentState(finalDownloadDiskModel);
                    super.onSuccess();
                }
            };
        }

        super.downloadShareFile(downloadDiskModel, shareModel, pl);
    }

    /**
     * Each completion starts with an empty set of owners, so it can start at most one next
     * download per owner.
     */
    protected void updateParentState(DownloadDiskModel diskModel) {
        updateParentState(diskModel, new HashSet<Object>());
    }

    /**
     * Recursion climbs one parent level per call and stops at task records whose parent id is
     * empty.
     */
    private void updateParentState(DownloadDiskModel diskModel, Set<Object> startedOwners) {
        List<DownloadDiskTaskModel> taskModelList = DownloadDiskTaskModel.getTaskListById(diskModel.getId());
        for (DownloadDiskTaskModel taskModel : taskModelList) {
            if(TextUtils.isEmpty(taskModel.getParentId()))
                continue;
            List<DownloadDiskTaskModel> parentTaskModelList = DownloadDiskTaskModel.getTaskListById(taskModel.getParentId());
            for (DownloadDiskTaskModel parent : parentTaskModelList) {
                // Recomputes the parent folder's state from its children before the state check
                // below reads it.
                DownloadDiskTaskModel.updateDirState(parent);
                // Any state other than STATE_NORMAL is broadcast locally, with the parent task
                // model as the "model" extra.
                if(parent.getState() != DownloadDiskModel.STATE_NORMAL) {
                    Intent intent = new Intent("DISK_SDK_DOWNLOAD_COMPLETE_ACTION");
                    intent.putExtra("model", parent);
                    LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
                }

                // Ancestors are handled before this parent starts a queued task, so when one owner
                // runs through the chain the topmost ancestor claims it first. For example, with a
                // file in folder B inside folder A, the recursive call reaches A and starts the
                // next task, then B's add to the set returns false.
                updateParentState(parent, startedOwners);
                //从队列中获取一个
                DownloadDiskTaskModel nextDownloadTask = DownloadDiskTaskModel.getFirstWaitStateDownload(parent.getTaskOwner());
                // Set.add returns false for an owner already started in this pass, so one
                // completion never starts two tasks for the same owner.
                if(nextDownloadTask != null && startedOwners.add(parent.getTaskOwner())){
                    DownloadDiskModel nextDownloadDiskModel = DownloadDiskModel.getById(nextDownloadTask.getId());
                    if(nextDownloadDiskModel != null){
                        // The next download runs on a new thread, outside this completion
                        // callback; any failure is only printed.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    downloadFile(nextDownloadDiskModel, null);
                                } catch (Throwable throwable){
                                    throwable.printStackTrace();
                                }

                            }
                        }.start();
                    }
                }
            }
        }
    }

}
