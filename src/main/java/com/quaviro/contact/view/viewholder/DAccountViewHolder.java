/*
 * Row for an account: name, description and avatar, with the attent check view always hidden. The
 * avatar and the whole row share one listener, which makes sure the account is stored locally and
 * then opens its card screen by account id. setModel must run before any click, because the
 * listener reads the bound model.
 */
package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactAccountCardFragment;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;

public class DAccountViewHolder extends RecyclerView.ViewHolder {
    protected DAccountModel model;
    public ImageView photoView;
    public TextView nameView;
    public TextView descriptionView;
    public CheckedTextView attentView;

    protected Context context;

    public DAccountViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }


    public DAccountViewHolder(Context context)
    {
        // No parent is given to inflate and no layout params are added here, so sizing is left to
        // the RecyclerView.
        this(LayoutInflater.from(context).inflate(R.layout.contact_account_list_item, null));
    }

    protected void initialize()
    {
        // The selector background gives pressed feedback on the clickable row.
        itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
        photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);
        descriptionView = (TextView)itemView.findViewById(R.id.description_view);
        attentView = (CheckedTextView)itemView.findViewById(R.id.attent_view);
        attentView.setVisibility(View.GONE);
        // Avatar and row use the same listener, so either tap opens the same card.
        photoView.setOnClickListener(gotoCardClickListener);
        itemView.setOnClickListener(gotoCardClickListener);
    }

    /**
     * Created during field initialization, which runs before initialize() in the constructor, so
     * it is non-null when attached.
     */
    View.OnClickListener gotoCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves the model when no stored account has this id, because the card receives only
            // the id and not the model.
            if(!DAccountModel.isExists(model.getAccountId()))
                model.save();
            Intent it = NormalFragmentActivity.makeIntent(context, ContactAccountCardFragment.class);
            it.putExtra("accountId", model.getAccountId());
            context.startActivity(it);
        }
    };

    public void setModel(DAccountModel model)
    {
        this.model = model;
        nameView.setText(model.getName());
        descriptionView.setText(model.getDescription());
        // The 5 is the same code SelectorModel assigns to accounts.
        ModuleApiManager.getContactApi().setAvatar(photoView, 5, model.getAccountId(), model.getName());
    }

    public DAccountModel getModel()
    {
        return model;
    }
}
