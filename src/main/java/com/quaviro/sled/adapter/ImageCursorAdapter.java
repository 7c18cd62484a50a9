/*
 * Shows images from a cursor whose column 0 is an id and column 1 a file path, as ImageCheckedView
 * cells. FileModels are built from the path on demand and cached in fileMap by path; the cache can
 * be seeded with already checked files so their models, and the state they carry, are reused.
 * getAllFiles fills the cache for every row and returns all cached models, seeded ones included.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.view.ImageCheckedView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ImageCursorAdapter extends CursorAdapter {

    /**
     * Cache keyed by file path; this class only adds entries and never removes them.
     */
    protected HashMap<String, FileModel> fileMap = new HashMap<String, FileModel>();

    public ImageCursorAdapter(Context context, Cursor c) {
        super(context, c);
    }

    public ImageCursorAdapter(Context context, Cursor c, ArrayList<FileModel> checkedFiles) {
        super(context, c);
        for (FileModel fileModel : checkedFiles)
            fileMap.put(fileModel.getFilePath(), fileModel);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new ImageCheckedView(context);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final FileModel fileModel = tryGetFileModel(cursor);
        if(fileModel != null) {
            ((ImageCheckedView)view).setModel(fileModel);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks pass only once the cell reports success and getFileSize() is above
                    // 1024; e.g. a model reporting 1000 is ignored.
                    if (((ImageCheckedView)view).isSuccess() && fileModel.getFileSize() > 1024) {
                        ImageCursorAdapter.this.onItemClick((ImageCheckedView)view, fileModel);
                    }
                }
            });
        }
    }

    /**
     * Subclasses can override this to react to a click; the default forwards to the cell's
     * click().
     */
    protected void onItemClick(ImageCheckedView itemView, FileModel model) {
        itemView.click();
    }

    protected FileModel tryGetFileModel(Cursor cursor) {
        FileModel fileModel = getFileItem(cursor);

        if (fileModel == null)
            fileModel = getFileModel(cursor);

        return fileModel;
    }

    @Override
    public String getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        // Returns the path column rather than the cursor row.
        return cursor != null ? cursor.getString(1) : null;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    public Collection<FileModel> getAllFiles() {
        // When the cursor has no rows, the cache is returned without scanning.
        if(getCount() == 0)
            return fileMap.values();

        Cursor cursor = getCursor();
        if(cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(1);
                // Cached paths are skipped, so seeded or earlier built models are kept as they
                // are.
                if(fileMap.containsKey(filePath))
                    continue;

                // Like getFileItem, this sets the file id from column 0.
                FileModel fileInfo = getFileModel(cursor);
                if(fileInfo != null) {
                    fileInfo.setFileId(cursor.getLong(0));
                    fileMap.put(filePath, fileInfo);
                }
            }while(cursor.moveToNext());
        }
        return fileMap.values();
    }

    public FileModel getFileItem(Cursor cursor) {
        FileModel fileInfo;
        String filePath = cursor.getString(1);
        // A cache hit returns the stored model without reading the file again, so the id set on
        // first build stays.
        if (fileMap.containsKey(filePath)) {
            fileInfo = fileMap.get(filePath);
        } else {
            fileInfo = getFileModel(cursor);
            if (fileInfo == null)
                return null;

            fileInfo.setFileId(cursor.getLong(0));
            fileMap.put(filePath, fileInfo);
        }

        return fileInfo;
    }

    private FileModel getFileModel(Cursor cursor) {
        // A null or empty cursor gives null, and callers treat a null result as no model for the
        // row.
        if (cursor == null || cursor.getCount() == 0)
            return null;

        return FileModel.loadFromFile(new File(cursor.getString(1)));
    }

}
