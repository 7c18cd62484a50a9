/*
 * Row for a user: name, avatar and a second line chosen in setModel. That line prefers the user's
 * comment. Without one, it shows the organization name for someone in the logged-in user's company
 * and the enterprise name for anyone else, and it is hidden when the chosen text is empty. Avatar
 * and row share one listener that opens the user card by userId.
 */
package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactUserCardFragment;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

public class DUserViewHolder extends RecyclerView.ViewHolder
{
    protected DUserModel model;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView orgView;

    protected Context context;

    public DUserViewHolder(Context context)
    {
        this(LayoutInflater.from(context).inflate(R.layout.contact_user_list_item, null));
    }

    public DUserViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }


    protected void initialize()
    {
        // Inflated without a parent, so full width and wrapped height are filled in when no params
        // exist.
        if(itemView.getLayoutParams() == null)
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);
        orgView = (TextView)itemView.findViewById(R.id.org_view);

        photoView.setOnClickListener(gotoCardClickListener);
        itemView.setOnClickListener(gotoCardClickListener);
    }

    /**
     * It is public, so other code can attach the same card navigation to other views. It reads
     * model at click time, so setModel must run first.
     */
    public View.OnClickListener gotoCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = NormalFragmentActivity.makeIntent(context, ContactUserCardFragment.class);
            it.putExtra("userId", model.getUserId());
            context.startActivity(it);
        }
    };



    public void setModel(DUserModel model)
    {
        this.model = model;
        nameView.setText(model.getName());
        // A provisional value that the branch below either replaces or hides.
        orgView.setText(model.getEName());
        String targetOrgName = null;
        // Example: the comment "teammate" shows "teammate"; no comment and the same enterprise
        // code shows the org name; no comment and another enterprise shows that enterprise's name.
        if(TextUtils.isEmpty(model.getComment())){
            // Compares this user's enterprise code with the login info from the auth API, which
            // must return login info whenever rows are bound.
            if(ModuleApiManager.getAuthApi().getLoginInfo().isSameCompany(model.getECode())){
                targetOrgName = model.getOrgName();
            }else{
                targetOrgName = model.getEName();
            }
        }else{
            targetOrgName = model.getComment();
        }
        // Visibility is set both ways because recycled holders may carry the previous row's state.
        if(TextUtils.isEmpty(targetOrgName)){
            orgView.setVisibility(View.GONE);
        }else{
            orgView.setVisibility(View.VISIBLE);
            orgView.setText(targetOrgName);
        }
        // The 1 is the same code SelectorModel assigns to users.
        ModuleApiManager.getContactApi().setAvatar(photoView, 1, model.getUserId(), model.getName());
    }

    public DUserModel getModel()
    {
        return model;
    }
}
