/*
 * Row for an enterprise: its short name, plus a logo loaded through Universal Image Loader on top
 * of a default company icon. initialize finds the views, hides the split line and then calls the
 * empty setView hook, so subclasses can adjust views after they are found. No click handling is
 * set here.
 */
package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DEnterpriseViewHolder extends RecyclerView.ViewHolder
{
    protected DEnterpriseModel model;
    protected ImageView photoView;
    protected TextView nameView;
    protected View mSplitView;

    protected Context context;

    public DEnterpriseViewHolder(Context context)
    {
        this(LayoutInflater.from(context).inflate(R.layout.contact_enterprise_list_item, null));
    }

    public DEnterpriseViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }


    protected void initialize()
    {
        // AbsListView params with full width and wrapped height are used only when the inflated
        // root has none.
        if(itemView.getLayoutParams() == null)
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);
        mSplitView = itemView.findViewById(R.id.SplitView);
        // Hidden for every row here, and a subclass can show it again from setView.
        mSplitView.setVisibility(View.GONE);
        setView();
    }

    /**
     * An empty hook that runs last in initialize, once every view field is assigned.
     */
    protected void setView() {}


    public void setModel(DEnterpriseModel model)
    {
        this.model = model;
        nameView.setText(model.getShortName());
        // Cancels any image request still pending for this ImageView from the holder's previous
        // model, so a slow load cannot overwrite this row's logo.
        ImageLoader.getInstance().cancelDisplayTask(photoView);
        // The placeholder is set first and stays when the logo value is null or empty.
        photoView.setImageResource(R.drawable.contact_company_icon);
        if(!TextUtils.isEmpty(model.getLogo())){
            // HttpRequestClient turns the stored logo value into a full URL, which is then shown
            // with the rounded display options.
            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getLogo()),
                    photoView,
                    CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
        }
    }

    public DEnterpriseModel getModel()
    {
        return model;
    }
}
