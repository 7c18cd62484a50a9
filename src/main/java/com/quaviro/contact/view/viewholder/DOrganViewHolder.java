/*
 * Row for an organization: its name and avatar. The avatar and the row share one listener, which
 * opens the organization card and passes only the orgId. Because that listener reads the bound
 * model, setModel must run before any click. The root gets full-width, wrapped-height params when
 * it was inflated without a parent.
 */
package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactOrganizationCardFragment;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.ModuleApiManager;

public class DOrganViewHolder extends RecyclerView.ViewHolder
{
    protected DOrganizationModel model;
    protected ImageView photoView;
    protected TextView nameView;
    protected CheckedTextView favoriteView;

    protected Context context;

    public DOrganViewHolder(Context context)
    {
        this(LayoutInflater.from(context).inflate(R.layout.contact_organization_list_item, null));
    }

    public DOrganViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }


    protected void initialize()
    {
        if(itemView.getLayoutParams() == null)
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        // Only the photo and name views are looked up, and each is reassigned on every bind.
        photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);

        // Avatar and row share one listener, so either tap leads to the same card.
        photoView.setOnClickListener(gotoCardClickListener);
        itemView.setOnClickListener(gotoCardClickListener);
    }

    /**
     * Created during field initialization, which runs before initialize() in the constructor, so
     * it is ready when attached.
     */
    View.OnClickListener gotoCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = NormalFragmentActivity.makeIntent(context, ContactOrganizationCardFragment.class);
            // Only the id travels in the Intent, not the model.
            it.putExtra("orgId", model.getOrgId());
            context.startActivity(it);
        }
    };


    public void setModel(DOrganizationModel model)
    {
        this.model = model;
        nameView.setText(model.getName());
        // The 4 is the same code SelectorModel assigns to organizations.
        ModuleApiManager.getContactApi().setAvatar(photoView, 4, model.getOrgId(), model.getName());
    }

    public DOrganizationModel getModel()
    {
        return model;
    }
}
