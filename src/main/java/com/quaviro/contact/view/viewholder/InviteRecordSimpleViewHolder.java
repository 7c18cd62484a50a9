/*
 * Row for an invitation record: the enterprise name and avatar, plus a join view. One listener
 * serves both the join view and the row and branches on the clicked view's id. The join view hands
 * the bound record to InviteRecordViewHolder.join, while the row opens the enterprise card with
 * the record as an extra. setModel must run before any click, because both paths read the bound
 * model.
 */
package com.quaviro.contact.view.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactEnterpriseCardFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.InviteRecordModel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InviteRecordSimpleViewHolder extends RecyclerView.ViewHolder {
    protected InviteRecordModel model;
    protected ImageView avatarImg;
    protected TextView textView;
    public View joinView;

    protected Context context;

    public InviteRecordSimpleViewHolder(Context context)
    {
        // No parent is given to inflate and no layout params are added, so sizing is left to the
        // RecyclerView.
        this(LayoutInflater.from(context).inflate(R.layout.invite_record_simple_view_holder, null));
    }

    public InviteRecordSimpleViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }

    protected void initialize()
    {

        textView = (TextView)itemView.findViewById(R.id.text_view);
        joinView = itemView.findViewById(R.id.join_view);
        avatarImg = (ImageView)itemView.findViewById(R.id.avatar_img);

        // One listener for two views, and the check against R.id.join_view decides which action
        // runs.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.join_view) {
                    // Casts the context to Activity, so this holder must be inflated with an
                    // Activity context rather than an application one.
                    InviteRecordViewHolder.join((Activity) context, model);
                } else {
                    Intent it = NormalFragmentActivity.makeIntent(context, ContactEnterpriseCardFragment.class);
                    // The whole record goes into the Intent under this key, not just an id.
                    it.putExtra("intent_invite_record_model", model);
                    context.startActivity(it);
                }

            }
        };
        joinView.setOnClickListener(clickListener);
        itemView.setOnClickListener(clickListener);
    }

    public void setModel(InviteRecordModel model)
    {
        this.model = model;
        textView.setText(model.geteName());
        // The placeholder is set on every bind so a recycled row does not keep the previous
        // avatar, and it is replaced only when the record has an avatar.
        avatarImg.setImageResource(R.drawable.contact_company_icon);
        // Only a null avatar skips the load; otherwise HttpRequestClient turns the value into a
        // URL that is shown with the rounded options.
        if(model.getAvatar() != null){
            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getAvatar()), avatarImg,
                    CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
        }
    }

    public InviteRecordModel getModel()
    {
        return model;
    }
}
