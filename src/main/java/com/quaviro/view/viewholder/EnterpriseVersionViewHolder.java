/*
 * Binds an enterprise version model into a RecyclerView row showing the version name, the notes
 * and an icon. The constructors inflate the row and call initialize to find the three views, and
 * setModel then fills them, loading a remote avatar over a placeholder when one exists.
 */
package com.quaviro.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.EnterpriseVersionModel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EnterpriseVersionViewHolder extends RecyclerView.ViewHolder {

    protected Context context;
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView descriptionView;

    protected EnterpriseVersionModel model;

    public EnterpriseVersionViewHolder(Context context) {
        this(LayoutInflater.from(context).inflate(R.layout.enterprise_version_view_holder, null));
    }

    public EnterpriseVersionViewHolder(final View itemView) {
        super(itemView);
        this.context = itemView.getContext();

        initialize();
    }

    protected void initialize() {
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
    }

    public void setModel(EnterpriseVersionModel model) {
        this.model = model;
        nameView.setText(model.getVersionName());
        descriptionView.setText(model.getNotes());
        // The placeholder is set first so that a recycled row never keeps the previous model's
        // icon, whether the avatar is missing or still loading.
        iconView.setImageResource(R.drawable.contact_simulation_experience);

        // Only a non-null avatar path is turned into a file URL and loaded asynchronously with
        // rounded display options, replacing the placeholder when it arrives.
        if(model.getAvatar() != null)
        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getAvatar()),iconView, CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
    }

    public EnterpriseVersionModel getModel() {
        return model;
    }
}
