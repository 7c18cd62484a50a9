/*
 * Form item holding a list of attached disk files, with one removable row per file above an add
 * button. Files come either from the stored JSON value in setViews or from a disk picker opened
 * through an action sheet, which uses the new or old disk module depending on
 * ATCompileUtil.IS_NEW_DISK. Each picked file gets a row and is added to the base class's file
 * list, then changed() is called. Deleting a row removes it from both. On submit, the base class's
 * JSON form of that list becomes the model's value.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.IDiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.ActionSheet;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileFormItemView extends AbstractFileItemView {
    protected View addView;
    protected ViewGroup listView;


    public FileFormItemView(Context context) {
        super(context);
    }

    @Override
    public View createContentView() {
        View contentView = layoutInflater.inflate(R.layout.form_item_file_view, null);
        listView = contentView.findViewById(R.id.list_view);
        addView = contentView.findViewById(R.id.add_view);
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFile();
            }
        });
        return contentView;
    }

    @Override
    protected boolean validate(OObject<String> errorMsg) {
        boolean valid = true;
        // A required item with an empty file list fails, using the model's own required-field
        // message.
        if (model.isRequired() && this.data.size() == 0) {
            valid = false;
            errorMsg.set(model.makeRequiredErrorMsg());
        }
        return valid;
    }

    @Override
    public void setViews() {
        JSONArray value = fileFormItemModel.getValue();
        // A null value leaves existing rows untouched. A JSON error part-way through stops the
        // loop and keeps the rows already added.
        if (value == null) return;
        try
        {
            int len = value.length();
            for (int i = 0; i < len; i ++) {
                JSONObject jsonObject = value.getJSONObject(i);
                String diskId = jsonObject.getString("diskId");
                // Entries whose diskId is already in the list are skipped, so calling setViews
                // again does not add duplicate rows.
                if (isExists(diskId)) {
                    continue;
                }
                DiskFileModel diskFileModel = addFile(jsonObject);
                addFileItemView(diskFileModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void readOnly() {
        super.readOnly();
        // Hiding the add button stops new files being attached.
        addView.setVisibility(View.GONE);
    }

    protected void addFileItemView(final Object obj) {
        FileFormItemViewItemView itemView = new FileFormItemViewItemView(getContext()) {

            @Override
            protected void delete(View view) {
                super.delete(view);
                // The row captures the exact object it was built with, so the same object is
                // removed from the base list.
                removeFile(obj);
                listView.removeView(view);
                if (data.size() == 0) {
                    // The list container is hidden when the last file is removed and shown again
                    // by the next addFileItemView call.
                    listView.setVisibility(View.GONE);
                }
                changed();
            }
        };
        itemView.setModel(obj);
        listView.addView(itemView);

        listView.setVisibility(View.VISIBLE);
    }

    protected void chooseFile() {
        // The sheet has a single entry, built from the disk name resource, and picking it always
        // opens the disk chooser.
        String[] menuItems = new String[]{"选择"+ getResources().getString(R.string._str_disk_name) +"文件"};
        ActionSheet actionSheet = new ActionSheet(getContext()) {
            @Override
            public void hide() {
                super.hide();
                // Hiding the sheet also releases the item's focus, whether or not an entry was
                // picked.
                tUnFocus();
            }
        };
        ActionSheet actionSheet1 = actionSheet;
        actionSheet.show(menuItems, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer integer) {
                actionSheet1.hide();
                chooseDiskFile();
            }
        }, true);
    }

    protected void chooseLocalFile() {
        IDiskApi diskApi = ModuleApiManager.getDiskApi();
        Intent intent = diskApi.generateGoLocalIntent(getContext(), 4, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
        CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data1) {
                // A cancelled or failed pick adds nothing; otherwise the chosen local path becomes
                // a File row.
                if (resultCode != Activity.RESULT_OK) return;
                String path = data1.getStringExtra("path");
                File file = new File(path);
                addFileItemView(file);
                addFile(file);
                changed();
            }
        });
    }

    protected void chooseDiskFile() {

        // The build flag chooses between two disk modules, which return a serialized DiskModel or
        // separate extras for the URL, name and size.
        if(ATCompileUtil.IS_NEW_DISK){
            Intent intent = ModuleApiManager.getDisk2Api().makeSelectIntent(getContext());
            CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data1) {
                    if (resultCode != Activity.RESULT_OK) return;
                    DiskModel model = (DiskModel) data1.getSerializableExtra("model");
                    UploadNewDiskFileModel uploadDiskFileModel = new UploadNewDiskFileModel();
                    // The new disk's id is stored as the hash, its name as the path and its size
                    // as the byte count.
                    uploadDiskFileModel.setHash(model.getId());
                    uploadDiskFileModel.setPath(model.getName());
                    uploadDiskFileModel.setBytes(model.getSize());
                    addFileItemView(uploadDiskFileModel);
                    addFile(uploadDiskFileModel);
                    changed();
                }
            });
        }else{
            IDiskApi diskApi = ModuleApiManager.getDiskApi();
            Intent intent = diskApi.generateGoDiskIntent(getContext(), 4, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
            CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data1) {
                    if (resultCode != Activity.RESULT_OK) return;
                    String diskId = data1.getStringExtra("disk_url");
                    String fileName = data1.getStringExtra("name");
                    // A missing size extra gives 0 bytes.
                    long size = data1.getLongExtra("size", 0);
                    UploadDiskFileModel uploadDiskFileModel = new UploadDiskFileModel();
                    uploadDiskFileModel.setHash(diskId);
                    uploadDiskFileModel.setPath(fileName);
                    uploadDiskFileModel.setBytes(size);
                    addFileItemView(uploadDiskFileModel);
                    addFile(uploadDiskFileModel);
                    changed();
                }
            });
        }

    }

    @Override
    public boolean submit() throws Exception {
        boolean b = super.submit();
        // The model's value is overwritten with the current file list as JSON after the base
        // submit. The base result is returned unchanged.
        model.setValue(this.toJson());
        return b;
    }
}
