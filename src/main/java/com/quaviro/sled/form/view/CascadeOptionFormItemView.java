/*
 * Choice field whose options depend on a parent field. While the parent's refId is empty, onChoice
 * shows a toast naming the parent and opens nothing. Otherwise it opens
 * CascadeOptionFormSelectFragment with the model and title. On RESULT_OK, the returned "value"
 * extra goes to setValue, which refreshes the text.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.CascadeOptionFormItemModel;

import java.io.Serializable;
import java.util.Objects;

public class CascadeOptionFormItemView extends ChoiceFormItemView
{
    protected CascadeOptionFormItemModel cascadeOptionFormItemModel;

    public CascadeOptionFormItemView(Context context)
    {
        super(context);
    }

    @Override
    public void setting(BaseFormItemModel model) throws Exception
    {
        // Set before super.setting, which calls setViews and so reads this field.
        this.cascadeOptionFormItemModel = (CascadeOptionFormItemModel)model;
        super.setting(model);
    }

    @Override
    void onChoice()
    {
        if(isParentEmpty())
        {
            CMBaseApplication.Instance.postToast("请先选择" + this.cascadeOptionFormItemModel.getParentItemModel().getDisplayName(), Toast.LENGTH_SHORT);
        }
        else
        {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), CascadeOptionFormSelectFragment.class);
            intent.putExtra("formItemModel", this.cascadeOptionFormItemModel);
            intent.putExtra("title", this.cascadeOptionFormItemModel.getDisplayName());
            // The callback is an inner class of the current activity, so the result comes back
            // through that activity's ActivityResultAction.
            CMBaseActivity.currentActivity.startActivityForResult(intent,
                    Objects.requireNonNull(CMBaseActivity.currentActivity).new ActivityResultAction()
                    {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data)
                        {
                            // RESULT_OK
                            if(resultCode.intValue() == -1)
                            {
                                // Any other result code, such as cancel (0), leaves the value
                                // unchanged.
                                Serializable value = data.getSerializableExtra("value");
                                CascadeOptionFormItemView.this.setValue(value);
                            }
                        }
                    });
        }
    }

    @Override
    protected void setViews()
    {
        textView.setText(this.model.getDisplayValue());
        // The generic hint is set first and replaced when the parent is empty. A hint shows only
        // while the text is empty.
        textView.setHint("请选择");
        if(isParentEmpty())
        {
            this.textView.setHint("请选择" + this.cascadeOptionFormItemModel.getParentItemModel().getDisplayName());
        }
    }

    protected boolean isParentEmpty()
    {
        // With no parent, this is never empty. A parent whose refId is null or empty counts as
        // empty.
        return this.cascadeOptionFormItemModel.getParentItemModel() != null &&
                TextUtils.isEmpty(this.cascadeOptionFormItemModel.getParentItemModel().getRefId());
    }
}
