/*
 * Opens team-work screens, each as a fragment hosted in NormalFragmentActivity, passing titles and
 * ids as intent extras.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.TWCreateFragment;
import com.quaviro.sled.fragment.TWMainFragment;
import com.quaviro.sled.fragment.TWTodoListMainFragment;

import java.util.ArrayList;

public class TeamWorkApi implements ITeamWorkApi {

	@Override
	public void startForm(Context context, String title, String procId) {
		Intent intent = NormalFragmentActivity.makeIntent(context, TWCreateFragment.class);
		intent.putExtra("title", title);
		intent.putExtra("procId", procId);
		context.startActivity(intent);
	}

	@Override
	public void startMySelfWork(Context context) {
		// This overload uses a fixed default title and passes no unread ids.
		startMySelfWork(context, "我的工作", null);
	}

	@Override
	public void startMySelfWork(Context context, String title, ArrayList<String> unReadTaskIdList) {
		Intent intent = NormalFragmentActivity.makeIntent(context, TWMainFragment.class);
		intent.putExtra("title", title);
		// The unread id list is added only when non-null, so in the default case the intent
		// carries no "unReadTaskIdList" extra at all.
		if(unReadTaskIdList != null)
			intent.putStringArrayListExtra("unReadTaskIdList", unReadTaskIdList);
		context.startActivity(intent);
	}

	@Override
	public void startTodoListActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context, TWTodoListMainFragment.class);
		context.startActivity(intent);
	}

}
