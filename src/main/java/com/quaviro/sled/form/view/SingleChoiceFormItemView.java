package com.quaviro.sled.form.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.SingleChoiceFormItemModel;

/**
 * Form item where one option is picked (Select, Radio, SingleOption, Boolean). The model value is
 * the chosen key; the label comes from its options.
 */
public class SingleChoiceFormItemView extends ChoiceFormItemView {
	protected SingleChoiceFormItemModel singleChoiceFormItemModel;

	public SingleChoiceFormItemView(Context context) {
		super(context);
	}

	@Override
	public void setting(BaseFormItemModel model) throws Exception {
		singleChoiceFormItemModel = (SingleChoiceFormItemModel) model;
		super.setting(model);
	}

	@Override
	void onChoice() {
		Intent intent = NormalFragmentActivity.makeIntent(getContext(), SingleChoiceFormSelectFragment.class);
		// The picker works on a copy of the model and sends the chosen key back under "value".
		intent.putExtra("formItemModel", singleChoiceFormItemModel);
		intent.putExtra("title", singleChoiceFormItemModel.getDisplayName());

		CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					setValue(data.getStringExtra("value"));
				}
			}
		});
	}

	@Override
	protected void setViews() {
		textView.setText(model.getDisplayValue());
	}
}
