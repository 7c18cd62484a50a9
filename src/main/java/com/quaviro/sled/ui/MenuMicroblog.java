/*
 * Panel that shows the blog list for the current chat partner. It inflates its layout, and
 * whenever a new non-null partner id arrives it builds a list fragment from the microblog module
 * and swaps it into the list container. The endpoint and parameters depend on whether the partner
 * is a private user, a common account or a group.
 */
package com.quaviro.sled.ui;

import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.IMicroblogApi;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.HashMap;

public class MenuMicroblog extends RelativeLayout
{
	private CMBaseActivity mActivity;
	private String talkWithId;
	private int targetType;
	
	public MenuMicroblog(CMBaseActivity activity)
	{
		super(activity);
		
		mActivity = activity;
		
		initView();
	}
	
	/**加载布局*/
	private void initView()
	{
		mActivity.getLayoutInflater().inflate(R.layout.ui_menu_microblog, this);
	}
	
	/**
	 * Null ids and repeats of the current id are ignored, so the fragment is rebuilt only when the
	 * partner changes; setUserId behaves the same way.
	 */
	public void initData(int targetType, String talkWithId)
	{
		if(talkWithId == null || (this.talkWithId != null && this.talkWithId.equals(talkWithId)))
			return;

		this.talkWithId = talkWithId;
		this.targetType = targetType;

		initListFragment();
	}
	
	public void setUserId(int targetType, String talkWithId)
	{
		if(talkWithId == null || (this.talkWithId != null && this.talkWithId.equals(talkWithId)))
			return;

		this.talkWithId = talkWithId;
		this.targetType = targetType;

		initListFragment();
	}

	/**start blog list fragment*/
	private void initListFragment()
	{
		HashMap<String,String> extraParams = new HashMap<String,String>();
		String action = "/odata/getBlogByAccount?$format=json";
		String key = "getBlogByAccount";
		// Private and account partners use getBlogByAccount with accountType and
		// accountInstanceId, and groups switch to getGroupInternalBlog with groupId. An
		// organisation or any other type sends getBlogByAccount with no parameters.
		if (targetType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE)
		{
			extraParams.put("accountType", String.valueOf(BlogAccountModel.ACCOUNT_TYPE_PRIVATE));
			extraParams.put("accountInstanceId", talkWithId);
		}
		else if (targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
		{
			extraParams.put("accountType", String.valueOf(BlogAccountModel.ACCOUNT_TYPE_COMMON));
			// The account id is looked up from the local model; an unknown account sends an empty
			// accountInstanceId.
			DAccountModel app = DAccountModel.getById(talkWithId);
			extraParams.put("accountInstanceId", app == null ? "" : app.getAccountId());
		}
		else if (targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP)
		{
			extraParams.put("groupId", talkWithId);
			key = "getGroupInternalBlog";
			action = "/odata/getGroupInternalBlog?$format=json";
		}
		else if(targetType == BaseMessageModel.TALK_WITH_TYPE_ORG){
		}
		
		
		// The fragment starts loading before it is attached. commitAllowingStateLoss lets the swap
		// go through even after the activity has saved its state, but then the swap is not kept if
		// that state is restored.
		IMicroblogApi.ABlogListFragment listFragment = ModuleApiManager.getMicroblogApi().createBlogListFragment(action, key, null, extraParams, null);
		listFragment.loadData();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.list_layout, listFragment);
		transaction.commitAllowingStateLoss();
	}
}
