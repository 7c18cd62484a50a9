/*
 * Binds a phone contact model into a RecyclerView row showing the name, the mobile number, a check
 * mark and an avatar drawn from the last character of the name. Both constructors end in
 * initialize, which looks up the child views, so setModel and setChecked rely on it having run.
 * The check state is set separately through setChecked and is not stored in the model.
 */
package com.quaviro.sled.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.PhoneContactModel;
import com.quaviro.sled.util.FontBitmap;

public class PhoneContactViewHolder extends RecyclerView.ViewHolder {

    protected Context context;

    protected PhoneContactModel model;
    public CheckedTextView checkedView;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView mobileView;

    public PhoneContactViewHolder(Context context) {
        // Inflating with a null parent leaves the root without layout params, which initialize
        // then supplies.
        this(LayoutInflater.from(context).inflate(R.layout.phone_contact_view_holder, null));
    }

    public PhoneContactViewHolder(final View itemView) {
        super(itemView);
        this.context = itemView.getContext();

        initialize();
    }

    protected void initialize() {
        // Default params are set only when none exist, so a view passed in with its own params
        // keeps them; the default is full width with height wrapping the content.
        if (this.itemView.getLayoutParams() == null) {
            this.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        checkedView = (CheckedTextView) itemView.findViewById(R.id.checked_view);
        photoView = (ImageView) itemView.findViewById(R.id.photo_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        mobileView = (TextView) itemView.findViewById(R.id.mobile_view);
    }

    public void setModel(PhoneContactModel model) {
        this.model = model;
        nameView.setText(model.getName());
        mobileView.setText(model.getMobile());
        // The avatar text is the last character of the name, so "Li Lei" gives "i"; a null or
        // empty name falls back to a single space, so substring is never called on it.
        String name = TextUtils.isEmpty(model.getName()) ? " " : model.getName().substring(model.getName().length() - 1);
        photoView.setImageBitmap(FontBitmap.getInstance().getFontBitmap(photoView, name));
    }

    public PhoneContactModel getModel() {
        return model;
    }

    public void setChecked(boolean checked) {
        checkedView.setChecked(checked);
    }
}
