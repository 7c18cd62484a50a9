/*
 * Shows one DiskFileModel as a list row. initialize inflates the layout and wires a tap on the row
 * to the disk module's file detail screen. setModel fills in the icon, name, modified date and
 * size. The static getView helper reuses a recycled row or creates a new one, then binds the
 * model, as a list adapter needs.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;

public class DcDiskFileListItemView extends FrameLayout {

    protected ImageView iconView;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView sizeView;

    protected View itemView;
    protected DiskFileModel model;

    public View splitView;

    public DcDiskFileListItemView(Context context) {
        super(context);
        initialize();
    }

    public DcDiskFileListItemView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize();

    }

    protected void initialize() {
        // Inflating without a parent drops the layout root's layout attributes, and addView then
        // gives the child FrameLayout's default layout parameters.
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.dc_disk_file_list_item_view, null);
        addView(itemView);

        iconView = (ImageView) findViewById(R.id.icon_view);
        nameView = (TextView) findViewById(R.id.name_view);
        dateView = (TextView) findViewById(R.id.date_view);
        sizeView = (TextView) findViewById(R.id.size_view);
        splitView = findViewById(R.id.split_view);
        
        setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The model is read at tap time, so setModel must have run before the row is
                // clicked.
                ModuleApiManager.getDiskApi().startDiskFileDetail(getContext(), model, true);
            }
        });
    }

    public void setModel(DiskFileModel model) {
        this.model = model;
        // Folders get the fixed folder icon, and other entries get an icon FileUtil picks from the
        // file name. The size text is formatted from the byte count in both cases.
        if(model.isIs_dir())
            iconView.setImageResource(R.drawable.file_icon_folder);
        else
            iconView.setImageResource(FileUtil.getFileIconByName(model.getName()));
        nameView.setText(model.getName());
        dateView.setText(model.getModifiedDateString());
        sizeView.setText(FileUtil.getFileSize(model.getBytes()));
    }

    public static DcDiskFileListItemView getView(Context context, View convertView, DiskFileModel model){
        // A non-null convertView is cast directly, so the adapter must only pass rows of this type
        // back in. Either way the returned row is rebound to the given model.
        DcDiskFileListItemView lay = convertView == null ? new DcDiskFileListItemView(context) : (DcDiskFileListItemView) convertView;
        lay.setModel(model);
        return lay;
    }
}
