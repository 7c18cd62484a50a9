package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DEnterpriseModel;

/**
 * Enterprise row of the selector: the enterprise row with its check box shown and kept in step
 * with the model's checked state.
 */
public class DEnterpriseSelectorViewHolder extends DEnterpriseViewHolder
{
    public CheckedTextView checkedView;

    public DEnterpriseSelectorViewHolder(Context context)
    {
        super(context);
    }

    @Override
    protected void setView()
    {
        checkedView = (CheckedTextView) itemView.findViewById(R.id.checked_view);
        checkedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setModel(DEnterpriseModel model)
    {
        super.setModel(model);
        checkedView.setChecked(model.isChecked());
    }
}
