/*
 * Row for a chat group: its name, an optional notes line and an avatar. The avatar and the row
 * share one listener that opens the group card, passing the whole bound model rather than an id.
 * Notes are shown or hidden on every bind, so a recycled holder never keeps a previous group's
 * visibility state.
 */
package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactGroupCardFragment;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.StringUtil;

public class DGroupViewHolder extends RecyclerView.ViewHolder
{
    protected DGroupModel model;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView memoView;
    protected TextView sCodeView;

    protected Context context;

    public DGroupViewHolder(Context context)
    {
        this(LayoutInflater.from(context).inflate(R.layout.contact_group_list_item, null));
    }

    public DGroupViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }


    protected void initialize()
    {
        // Inflated without a parent, so full width and wrapped height are supplied when no params
        // exist.
        if(itemView.getLayoutParams() == null)
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
        photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);
        memoView = (TextView)itemView.findViewById(R.id.memo_view);
        sCodeView = (TextView)itemView.findViewById(R.id.scode_view);

        // Both targets share one listener, so tapping either opens the same card.
        photoView.setOnClickListener(gotoCardClickListener);
        itemView.setOnClickListener(gotoCardClickListener);
    }

    /**
     * Field initialization runs before initialize() in the constructor, so this is non-null when
     * attached, and setModel must run before any click.
     */
    View.OnClickListener gotoCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = NormalFragmentActivity.makeIntent(context, ContactGroupCardFragment.class);
            // The model object itself goes into the Intent, so the card receives the group record
            // rather than an id to look up.
            it.putExtra("model", model);
            context.startActivity(it);
        }
    };


    public void setModel(DGroupModel model)
    {
        this.model = model;
        nameView.setText(model.getName());
        // Notes that are null, empty or only whitespace hide the line, and visibility is set both
        // ways because holders are reused.
        if(StringUtil.isNullOrWhiteSpace(model.getNotes())){
            memoView.setVisibility(View.GONE);
        }else{
            memoView.setText(model.getNotes());
            memoView.setVisibility(View.VISIBLE);
        }

        // The 2 is the same code SelectorModel assigns to groups.
        ModuleApiManager.getContactApi().setAvatar(photoView, 2, model.getGroupId(), model.getName());
    }

    public DGroupModel getModel()
    {
        return model;
    }
}
