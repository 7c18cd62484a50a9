/*
 * Base view for a form field that holds a mixed list of files and uploads the local ones on
 * submit. The data list can hold File, FileModel, DiskFileModel and UploadDiskFileModel entries,
 * and getFileId gives each kind one string identity that is used for lookup and removal. submit
 * walks a copy of the list. It uploads each local file through putFile, reports progress to the
 * listener and swaps the entry in data, at the same position, for an UploadDiskFileModel that
 * wraps the original. cancelSubmit may be called while this runs, and submit stops after the
 * current item.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.FileModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

abstract public class AbstractFileFieldView extends FrameLayout {

    /**
     * Holds the field's entries of several types; submit replaces entries in place, and getData
     * hands out this same list rather than a copy.
     */
    protected ArrayList<Object> data = new ArrayList<Object>();

    protected OnUploadListener onUploadListener;

    /**
     * Volatile because cancelSubmit can be called from a thread other than the one running submit,
     * and the loop must see the change.
     */
    protected volatile boolean isCancelSubmit;


    public AbstractFileFieldView(Context context) {
        super(context);
        initialize();
    }

    public AbstractFileFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AbstractFileFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
    }

    protected void addFile(Object file)
    {
        // No duplicate check is done here; callers can use isExists first.
        data.add(file);
    }

    protected boolean isExists(String id){
        for(Object file : data) {
            if (id.equals(getFileId(file)))
                return true;
        }
        return false;
    }

    protected String getFileId(Object file)
    {
        String id = null;
        // UploadDiskFileModel must be tested before DiskFileModel because it extends it. An
        // uploaded entry keeps the id of its raw object, so a File still matches its absolute path
        // after upload. Types not listed give null.
        if(file instanceof UploadDiskFileModel){
            UploadDiskFileModel fileRaw = (UploadDiskFileModel) file;
            id = getFileId(fileRaw.getRaw());
        }
        else if(file instanceof DiskFileModel) {
            DiskFileModel fileRaw = (DiskFileModel) file;
            id = fileRaw.getHash();
        }
        else if(file instanceof File) {
            File fileRaw = (File) file;
            id = fileRaw.getAbsolutePath();
        }
        else if(file instanceof FileModel) {
            FileModel fileRaw = (FileModel) file;
            id = fileRaw.getFilePath();
        }

        return id;
    }

    protected void removeFile(Object file)
    {
        String id = getFileId(file);

        // Removes every entry with the same id, not only the given object.
        removeFile(id);
    }

    protected void removeFile(String id)
    {
        // Matches are gathered first and removed afterwards, because removing from data inside the
        // for-each loop would fail the iterator.
        List<Object> removeList = new ArrayList<Object>();

        for(Object file : data){
            if(id.equals(getFileId(file)))
            {
                removeList.add(file);
            }
        }

        for(Object file : removeList)
        {
            data.remove(file);
        }
    }

    public <T> List<T> getFiles(Class<T> type){
        List<T> list = new ArrayList<T>();

        for (int i = 0; i < data.size(); i++)
        {
            Object obj = data.get(i);

            // isInstance also accepts subclasses, so asking for DiskFileModel returns uploaded
            // UploadDiskFileModel entries too; the unchecked cast matches the check just made.
            if (type.isInstance(obj))
                list.add(( T)obj);
        }

        return list;
    }

    public List<Object> getData(){
        return data;
    }

    public boolean submit() throws Exception {
        isCancelSubmit = false;

        // A copy is iterated because the loop removes and re-inserts entries in data, which would
        // break an iterator over data itself.
        List<Object> submitList = getSubmitList();

        // An empty field counts as a successful submit.
        if(submitList.size() == 0)
            return true;

        for (Object file : submitList)
        {
            // number is the item's position in submitList and is what the listener receives to
            // tell items apart.
            int number = submitList.indexOf(file);

            if(file instanceof FileModel)
            {
                FileModel fileRaw = (FileModel)file;

                File localFile = new File(fileRaw.getFilePath());

                // An upload failure throws out of submit and leaves the entries processed so far
                // already replaced in data.
                String fileId = putFile(localFile, submitList, number);

                UploadDiskFileModel diskFile = new UploadDiskFileModel(file);
                diskFile.setBytes(localFile.length());
                diskFile.setPath(localFile.getName());
                diskFile.setHash(fileId);

                // The entry is replaced at the index it had, so the order in data stays the same
                // across submit.
                int index = data.indexOf(file);

                data.remove(index);
                data.add(index, diskFile);
            }

            if (file instanceof File)
            {
                File localFile = (File)file;

                String fileId = putFile(localFile, submitList, number);

                UploadDiskFileModel diskFile = new UploadDiskFileModel(file);
                diskFile.setBytes(localFile.length());
                diskFile.setPath(localFile.getName());
                diskFile.setHash(fileId);

                int index = data.indexOf(file);

                data.remove(index);
                data.add(index, diskFile);
            }
            else if(file instanceof DiskFileModel)
            {
                DiskFileModel diskFileRaw = (DiskFileModel)file;

                UploadDiskFileModel diskFile = new UploadDiskFileModel(file);
                diskFile.setBytes(diskFileRaw.getBytes());
                diskFile.setPath(diskFileRaw.getPath());
                diskFile.setHash(diskFileRaw.getHash());

                int index = data.indexOf(file);

                data.remove(index);
                data.add(index, diskFileRaw);
            }
            else if(file instanceof UploadDiskFileModel)
            {

            }

            // Cancellation is checked only between items, so an upload already in progress runs to
            // its end first.
            if(isCancelSubmit)
                return false;

            // Each item ends with a 100 percent report, after the 0 sent by putFile and the
            // percentages sent during the upload.
            if(onUploadListener != null)
                onUploadListener.onUploadProgress(this, submitList, number, 100);
        }

        return true;
    }

    protected String putFile(final File file, final List<Object> submitList, final int number) throws Exception {
        if(onUploadListener != null)
            onUploadListener.onUploadProgress(this, submitList, number, 0);

        // Progress events are forwarded to the listener under the same submitList and number; a
        // listener exception there is printed and does not stop the upload.
        PutFileResponseContext responseContext = FileStorageClient.getInstance().putFile(file.getName(), file, null, null, new Subscriber<ProgressInfo>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                try {
                    if(onUploadListener != null)
                        onUploadListener.onUploadProgress(AbstractFileFieldView.this, submitList, number, progressInfo.getPercent());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // A null or empty file id counts as a failed save, and the message uses the disk name from
        // resources.
        if(TextUtils.isEmpty(responseContext.getFileId()))
        {
            throw new Exception("保存到" + getResources().getString(R.string._str_disk_name) + "失败！");
        }

        return responseContext.getFileId();
    }

    public void cancelSubmit()
    {
        // Only sets the flag; submit notices it after the current item finishes.
        isCancelSubmit = true;
    }

    public List<Object> getSubmitList()
    {
        // A copy, so later changes to data during submit do not affect which items are walked.
        return new ArrayList<Object>(data);
    }

    public static boolean isNewFile(Object file)
    {
        // Only DiskFileModel entries that were never uploaded count as not new.
        return file instanceof FileModel || file instanceof File || file instanceof UploadDiskFileModel;
    }

    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }

    public static interface OnUploadListener {
        /**
         * number is the item's index in submitList and percent runs from 0 to 100; the method may
         * throw, and submit passes that exception on to its caller.
         */
        public void onUploadProgress(AbstractFileFieldView fileFieldView, List<Object> submitList, int number, int percent) throws Exception;
    }

    public class UploadDiskFileModel extends DiskFileModel {
        /**
         * The object this model was built from; getFileId reads its id through it.
         */
        protected Object raw;

        public UploadDiskFileModel(Object raw) {
            this.raw = raw;
        }

        public Object getRaw() {
            return raw;
        }
    }
}
