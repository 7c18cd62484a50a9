/*
 * Shows a list of FileModels as ImageCheckedView cells, reusing the convert view. When built with
 * checked files, each row whose path matches one shows that checked model instead of the list's
 * own, so its state carries over.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.view.ImageCheckedView;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageMapAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Null unless the three-argument constructor ran; getFileItem handles that by returning the
     * model it was given.
     */
    protected HashMap<String, FileModel> fileMap;
    protected ArrayList<FileModel> data;

    public ImageMapAdapter(Context context, ArrayList<FileModel> data) {
        this.context = context;
        this.data = data;
    }

    public ImageMapAdapter(Context context, ArrayList<FileModel> data, ArrayList<FileModel> checkedFiles) {
        this.context = context;
        this.data = data;
        this.fileMap = new HashMap<String, FileModel>();
        for (FileModel fileModel : checkedFiles)
            fileMap.put(fileModel.getFilePath(), fileModel);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageCheckedView imgView;
        if (convertView == null) {
            imgView = new ImageCheckedView(context);
        } else {
            imgView = (ImageCheckedView) convertView;
        }

        FileModel fileModel = data.get(position);
        FileModel viewModel = getFileItem(fileModel);
        imgView.setModel(viewModel);
        return imgView;
    }

    public FileModel getFileItem(FileModel fileModel) {
        // Matches by path, not identity; e.g. a list model and a checked model with the same path
        // make the row show the checked one.
        return fileMap != null && fileMap.containsKey(fileModel.getFilePath()) ? fileMap.get(fileModel.getFilePath()) : fileModel;
    }

    public void updateData(ArrayList<FileModel> data){
        // Copies into the existing list rather than replacing the reference, then redraws.
        this.data.clear();
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }
}
