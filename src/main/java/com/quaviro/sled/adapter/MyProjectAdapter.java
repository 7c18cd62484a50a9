package com.quaviro.sled.adapter;

import android.content.Context;

import com.quaviro.sled.model.BlogModel;

import java.util.List;

/**
 * Rows of "my projects": the project's name (the model's account name) and its time, as the rows of "my jobs".
 */
public class MyProjectAdapter extends MyJobAdatper {

	public MyProjectAdapter(Context context, List<BlogModel> data) {
		super(context, data);
	}
}
