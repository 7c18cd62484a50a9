/*
 * Builds a list row for a discovery service: a layout with a photo, a name and a favorite toggle,
 * filled from a ServiceModel. getView reuses a recycled row or creates one, then setModel binds
 * the model. Both click handlers read that stored model, so setModel must run before any tap.
 * Tapping the row asks the discovery API to start the service. Tapping the toggle flips the check
 * mark and the model's flag at once, then sends the change on a new thread and posts a long toast
 * if that call throws.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * 服务列表项图
 */
public class DcServiceListItemView extends FrameLayout {

    public DcServiceListItemView(Context context) {
        super(context);
        initialize();
    }
    public DcServiceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public View itemView;
    public ImageView photoView;
    public TextView nameView;
    public CheckedTextView favoriteView;
    protected ServiceModel model;

    protected void initialize() {
        // Inflated with no parent and then added as the only child, so the findViewById lookups
        // below search the added tree.
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.dc_server_list_item_view, null);
        addView(itemView);
        photoView = (ImageView)findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.name_view);
        favoriteView = (CheckedTextView)findViewById(R.id.favorite_view);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ModuleApiManager.getDiscoveryApi().startService(getContext(), model);
            }
        });
        favoriteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the current check, so checked becomes false. The
                // view and the model are updated before the network call so the row shows the tap
                // at once.
                boolean isFavorite = !favoriteView.isChecked();
                favoriteView.setChecked(isFavorite);
                model.setFavorite(isFavorite);
                favorite(isFavorite);
            }
        });
    }

    public void setModel(ServiceModel model) {
        this.model = model;
        nameView.setText(model.getName());
        favoriteView.setChecked(model.isFavorite());
        ModuleApiManager.getDiscoveryApi().setServiceIcon(photoView, model);
    }
    
    /**
     * Runs the API call off the UI thread. The model field is read when the thread runs, so if the
     * row is rebound before then, the newer model is sent.
     */
    protected void favorite(final boolean isFavorite) {
        new Thread() {
            public void run() {
                try {
                    ModuleApiManager.getDiscoveryApi().favoriteService(model, isFavorite);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    CMBaseApplication.Instance.postToast(isFavorite ? "收藏失败" : "取消收藏失败", Toast.LENGTH_LONG);
                }
            }
        }.start();
    }

    /**
     * A non-null convertView must be a DcServiceListItemView, since it is cast without a check.
     */
    public static DcServiceListItemView getView(Context context, View convertView, ServiceModel model) {
        DcServiceListItemView itemView = convertView == null ? new DcServiceListItemView(context) : (DcServiceListItemView)convertView;
        itemView.setModel(model);
        return itemView;
    }
}
