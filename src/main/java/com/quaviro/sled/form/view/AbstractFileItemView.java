/*
 * Base for form fields that hold a list of attachments. submit() takes the pending entries from
 * getSubmitList in data order. It uploads each local File through FileStorageClient, or turns each
 * disk reference into a link, optionally creating a share. Each finished entry is replaced in
 * place in data by a DiskFileModel with a wrapped id, so a later toJson lists the stored result.
 * Progress goes to OnUploadListener, and cancelSubmit sets a volatile flag that is checked after
 * each item. Entries are matched by DiskFileModel hash or by File absolute path.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.file.NewDiskUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.FileFormItemModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public abstract class AbstractFileItemView extends BaseFormItemView
{
    /**
     * 已有的文件清单，初始只包含DiskFileModel，添加后，可能存在：
     * File，
     * UploadDiskFileModel，
     * UploadNewDiskFileModel：提交时会创建分享
     *
     * 提交后这些条目都被替换为DiskFileModel
     */
    protected List<Object> data = new ArrayList<>();


    /**
     * Set before super.setting so it is ready when the base class calls createContentView and
     * setViews.
     */
    protected FileFormItemModel fileFormItemModel;
    /**
     * Volatile so that a cancel written from another thread is seen by the submit loop. It is
     * checked only after an item finishes, so an upload in progress runs to its end.
     */
    protected volatile boolean isCancelSubmit;
    /**
     * Set only by changed(), and nothing here resets it.
     */
    protected boolean hasChanged = false;
    protected OnUploadListener onUploadListener;

    /**
     * Both are non-static inner classes, so instances need an enclosing view. Since they extend
     * DiskFileModel, toJson, isExists and removeFile treat them as stored files with their
     * unwrapped hash.
     */
    public class UploadDiskFileModel extends DiskFileModel
    {
    }

    public class UploadNewDiskFileModel extends UploadDiskFileModel
    {
    }

    public AbstractFileItemView(Context context)
    {
        super(context);
    }

    @Override
    public void setting(BaseFormItemModel model) throws Exception
    {
        this.fileFormItemModel = (FileFormItemModel) model;
        super.setting(model);
    }

    protected void changed()
    {
        this.hasChanged = true;
    }

    public boolean hasChanged()
    {
        return this.hasChanged;
    }

    /**
     * Reads the keys that toJson writes, storing diskId as the hash. A missing key throws
     * JSONException before anything is added.
     */
    protected DiskFileModel addFile(JSONObject diskFileJsonObject) throws JSONException
    {
        String name = diskFileJsonObject.getString("name");
        long size = diskFileJsonObject.getLong("size");
        String diskId = diskFileJsonObject.getString("diskId");

        DiskFileModel file = new DiskFileModel();
        file.setBytes(size);
        file.setPath(name);
        file.setHash(diskId);
        addFile(file);
        return file;
    }

    protected void addFile(Object fileData)
    {
        data.add(fileData);
    }

    /**
     * Other object types never match. The first entry whose hash or path equals fileId ends the
     * scan.
     */
    protected boolean isExists(String fileId)
    {
        boolean isExists = false;

        for(Object object : data)
        {
            if(object instanceof DiskFileModel)
            {
                DiskFileModel diskFileModel = (DiskFileModel) object;
                if(fileId.equals(diskFileModel.getHash()))
                {
                    isExists = true;
                    break;
                }
            }
            else if(object instanceof File)
            {
                File file = (File) object;
                if(file.getAbsolutePath().equals(fileId))
                {
                    isExists = true;
                    break;
                }
            }
        }

        return isExists;
    }

    /**
     * Returns null for types other than DiskFileModel and File.
     */
    protected String getFileId(Object object)
    {
        String fileId = null;

        if(object instanceof DiskFileModel)
        {
            DiskFileModel diskFileModel = (DiskFileModel) object;
            fileId = diskFileModel.getHash();
        }
        else if(object instanceof File)
        {
            File file = (File) object;
            fileId = file.getAbsolutePath();
        }

        return fileId;
    }

    /**
     * Removes every entry with the same id, not only this instance.
     */
    protected void removeFile(Object fileData)
    {
        String fileId = getFileId(fileData);
        removeFile(fileId);
    }

    protected void removeFile(String fileId)
    {
        // Matches are collected first and removed afterwards, because removing from data inside
        // the for-each would throw ConcurrentModificationException.
        List<Object> removeDataList = new ArrayList<>();

        for(Object object : data)
        {
            if(object instanceof DiskFileModel)
            {
                DiskFileModel diskFileModel = (DiskFileModel) object;
                if(fileId.equals(diskFileModel.getHash()))
                {
                    removeDataList.add(object);
                }
            }
            else if(object instanceof File)
            {
                File file = (File) object;
                if(file.getAbsolutePath().equals(fileId))
                {
                    removeDataList.add(file);
                }
            }
        }

        for(Object removeData : removeDataList)
        {
            data.remove(removeData);
        }
    }

    /**
     * Only DiskFileModel entries and their subclasses are written, so local File entries are
     * missing until a successful submit has replaced them.
     */
    public JSONArray toJson() throws JSONException
    {
        JSONArray jsonArray = new JSONArray();

        for(Object object : data)
        {
            if(object instanceof DiskFileModel)
            {
                DiskFileModel file = (DiskFileModel) object;
                JSONObject itemJsonObject = new JSONObject();
                itemJsonObject.put("name", file.getName());
                itemJsonObject.put("size", file.getBytes());
                itemJsonObject.put("diskId", file.getHash());
                jsonArray.put(itemJsonObject);
            }
        }

        return jsonArray;
    }

    @Override
    public boolean submit() throws Exception
    {
        // The flag is reset so that a cancel from an earlier run does not stop this one.
        isCancelSubmit = false;
        super.submit();

        final List<Object> submitList = getSubmitList();

        // With nothing pending, the call succeeds without touching the network.
        if(submitList.size() == 0)
        {
            return true;
        }

        /**
         * 逐个上传新文件得到id，并在data中原位置替换为DiskFileModel
         */
        for(final Object object : submitList)
        {
            // The position is the listener's currentIndex. For example, the second of three items
            // reports 1. With equal duplicate entries, indexOf returns the first one's position.
            final int number = submitList.indexOf(object);

            if(object instanceof File)
            {
                final File file = (File)object;
                if(onUploadListener != null)
                {
                    onUploadListener.onUploadProgress(AbstractFileItemView.this, submitList, number, 0);
                }

                // The id is read from putFile's return value. Progress arrives through the
                // Subscriber while the upload runs.
                String id = FileStorageClient.getInstance()
                        .putFile(
                            file.getName(),
                            file,
                            null,
                            null,
                            new Subscriber<ProgressInfo>()
                            {
                                @Override
                                public void onCompleted()
                                {

                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(ProgressInfo progressInfo)
                                {
                                    try
                                    {
                                        // The percent is computed in long arithmetic: 512 of 2048
                                        // bytes gives 25. A total of 0 throws ArithmeticException,
                                        // which is rethrown as RuntimeException.
                                        int newPercent = (int)(progressInfo.transferred * 100L / (progressInfo.total));

                                        if(onUploadListener != null)
                                        {
                                            onUploadListener
                                                    .onUploadProgress(
                                                            AbstractFileItemView.this,
                                                            submitList,
                                                            number,
                                                            newPercent);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        ).getFileId();
                // A null or empty id aborts the whole submit. Items already replaced stay
                // replaced, so a later submit sends only the ones still pending.
                if(TextUtils.isEmpty(id))
                {
                    throw new Exception("上传文件失败！");
                }

                DiskFileModel diskFileModel = new DiskFileModel();
                diskFileModel.setBytes(file.length());
                diskFileModel.setPath(file.getName());
                diskFileModel.setHash(ImageDownloader.Scheme.STORE.wrap(id));

                // Replacing at the same index keeps the attachment order the user sees.
                int index = data.indexOf(object);
                data.remove(index);
                data.add(index, diskFileModel);
            }
            else if(object instanceof UploadDiskFileModel)
            {
                UploadDiskFileModel diskFileModel = (UploadDiskFileModel)object;
                DiskFileModel file = new DiskFileModel();
                file.setBytes(diskFileModel.getBytes());
                file.setPath(diskFileModel.getPath());

                // This check sits inside the UploadDiskFileModel branch because
                // UploadNewDiskFileModel is a subclass. It creates a share of type "F" for the
                // disk id, and the hash combines the disk id with the share id.
                if(object instanceof UploadNewDiskFileModel)
                {
                    DiskModel diskModel = new DiskModel();
                    diskModel.setId(diskFileModel.getHash());
                    diskModel.setType("F");
                    String shareId = DiskSdkClient.getInstance().createShare(diskModel, null);
                    file.setHash(NewDiskUnityUtil.wrap(diskModel.getId(), shareId));
                }
                else
                {
                    file.setHash(ImageDownloader.Scheme.DISK.wrap(diskFileModel.getHash()));
                }

                int index = data.indexOf(object);
                data.remove(index);
                data.add(index, file);
            }

            // 检测是否取消

            if(isCancelSubmit)
            {
                // Returns false with the remaining items still pending in data.
                return false;
            }

            if(onUploadListener != null)
            {
                // Reported for every item, including disk references, which get no 0% report
                // first.
                onUploadListener.onUploadProgress(AbstractFileItemView.this, submitList, number, 100);
            }
        }

        return true;
    }

    public void cancelSubmit()
    {
        isCancelSubmit = true;
    }

    /**
     * Builds a separate list so that submit can replace entries in data while it loops over this
     * copy.
     */
    public List<Object> getSubmitList()
    {
        List<Object> submitList = new ArrayList<>();

        for(Object object : data)
        {
            if(isNewFile(object))
            {
                submitList.add(object);
            }
        }

        return submitList;
    }

    public static boolean isNewFile(Object object)
    {
        return object instanceof File || object instanceof UploadDiskFileModel;
    }

    public void setOnUploadListener(OnUploadListener onUploadListener)
    {
        this.onUploadListener = onUploadListener;
    }

    public interface OnUploadListener
    {
        /**
         * Exceptions thrown here leave submit uncaught. Inside onNext they are wrapped in a
         * RuntimeException.
         */
        void onUploadProgress(BaseFormItemView itemView, List<Object> submitList, int currentIndex, int percent) throws Exception;
    }
}
