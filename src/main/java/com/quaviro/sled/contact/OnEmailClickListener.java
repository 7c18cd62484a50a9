/*
 * On click, puts the one stored recipient into a list and opens the email module's send screen
 * with it, skipping addresses that are empty, "-1" or contain "*".
 */
package com.quaviro.sled.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.model.EmailToModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;

public class OnEmailClickListener implements View.OnClickListener {
	protected Context context;
	protected EmailToModel toModel;
	
	public OnEmailClickListener(Context context, EmailToModel toModel) {
		this.context = context;
		this.toModel = toModel;
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(toModel.getAddress())
				|| "-1".equals(toModel.getAddress())
				|| toModel.getAddress().contains("*"))
			return ;
		// The send call takes a list of recipients, so the single model is wrapped in a
		// one-element list.
		ArrayList<EmailToModel> toModels = new ArrayList<EmailToModel>();
		toModels.add(toModel);
		ModuleApiManager.getEmailApi().startEMailSendActivity(context, null, null, toModels, null);
	}
	
}
