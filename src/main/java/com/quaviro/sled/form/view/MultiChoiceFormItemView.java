/*
 * A form field holding a list of selected keys, edited either on a full-screen searchable list or
 * in a checkbox dialog. onChoice() launches MultiChoiceFormSelectFragment with the typed model and
 * writes back the returned key list through setValue. onChoiceWithDialog() edits the model's value
 * list in place instead, and setViews() shows the model's display value in the row's text view.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.MultiChoiceFormItemModel;
import com.quaviro.sled.util.KeyValuePair;

import java.util.ArrayList;

public class MultiChoiceFormItemView extends ChoiceFormItemView {
	protected MultiChoiceFormItemModel multiChoiceFormItemModel;
	public MultiChoiceFormItemView(Context context) {
		super(context);
	}

	@Override
	public void setting(BaseFormItemModel model) throws Exception {
		// Assigned before super.setting(model), so the typed field is already set if the base
		// setup calls back into overridden methods.
		multiChoiceFormItemModel = (MultiChoiceFormItemModel)model;
		super.setting(model);
	}
	
	@Override
	void onChoice() {
		Intent intent = NormalFragmentActivity.makeIntent(getContext(), MultiChoiceFormSelectFragment.class);
		intent.putExtra("formItemModel", multiChoiceFormItemModel);
		intent.putExtra("title", multiChoiceFormItemModel.getDisplayName());
		
		// The selection screen returns the edited keys under "value". Any result code other than
		// RESULT_OK leaves the current value untouched.
		CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if(resultCode == Activity.RESULT_OK)
				{
					ArrayList<String> value = (ArrayList<String>)data.getSerializableExtra("value");
					setValue(value);
				}
			}
		});
	}
	
	protected void onChoiceWithDialog(){
	    // Builds parallel arrays from the model data: labels come from each pair's value, and
	    // checked flags from whether its key is in the current value. Example: data
	    // [("1","Red"),("2","Blue")] with value ["2"] gives items ["Red","Blue"] and checkedItems
	    // [false,true].
	    final int len = multiChoiceFormItemModel.getData().size();
        String[] items = new String[len];
        boolean[] checkedItems = new boolean[len];
        for(int i = 0;i < len; i++)
        {
            KeyValuePair<String, String> kv = multiChoiceFormItemModel.getData().get(i);
            items[i] = kv.getValue();
            checkedItems[i] = multiChoiceFormItemModel.getValue().contains(kv.getKey());
        }
        new AlertDialog.Builder(getContext()).setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which indexes the same data list the arrays were built from, so it maps back to
                // the key. The value list is edited immediately, and handleSetViews refreshes the
                // row on every tick.
                String itemKey = multiChoiceFormItemModel.getData().get(which).getKey();
                if(isChecked)
                    multiChoiceFormItemModel.getValue().add(itemKey);
                else {
                    multiChoiceFormItemModel.getValue().remove(itemKey);
                }
                handleSetViews();
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tUnFocus();
            }
        }).setTitle(model.getDisplayName()).show();
	}
	
	@Override
	protected void setViews() {
		textView.setText(model.getDisplayValue());
	}
}
