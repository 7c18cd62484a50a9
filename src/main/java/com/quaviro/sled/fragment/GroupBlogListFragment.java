/*
 * A group's microblog page that hosts a child blog list scoped to one group. The title and a
 * params map with groupId and groupName come from the launching intent, read in onCreateView2
 * before anything else needs them. The child list gets the group id through its overrides and
 * sends compose requests back to this host. A broadcast receiver, registered in onViewCreated and
 * removed in onDestroy, reloads the list after a blog is sent. The compose action first checks
 * shared preferences to see whether the group is marked invalid.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupBlogListFragment extends CMBaseFragment implements BlogListFragment.OnBlogListListener {

	protected String groupId;
	protected String groupName;
	protected String title;
	protected HashMap<String, String> params;
	
	protected View backView;
	protected TextView titleView;
	private View sendBlogView;
	
	/**
	 * The child is built with this host, so its overrides read groupId lazily when called rather
	 * than copying it.
	 */
	protected BlogListFragment listFragment = new GroupListFragment(this);

	/** The group's list: a public static class, as the support library's fragment manager requires of a fragment. */
	public static class GroupListFragment extends BlogListFragment {
		/**
		 * Set only by the package-private constructor. The no-argument constructor leaves it null.
		 */
		private GroupBlogListFragment group;

		public GroupListFragment() {
		}

		GroupListFragment(GroupBlogListFragment group) {
			this.group = group;
		}

		@Override
		protected boolean canClickItem() {
			// Entries in the group list do not respond to item clicks.
			return false;
		}
		@Override
		protected String whosList() {
			return group.groupId;
		}
		@Override
		protected void initParams(JSONObject params) throws JSONException {
			super.initParams(params);
			params.put("groupId", group.groupId);
		}
		
		@Override
		protected void gotoSendBlog() {
			// Sends compose requests through the host, so the invalid-group check in sendBlog
			// applies here too.
			group.sendBlog();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Unregistered before super.onDestroy, pairing with the registration in onViewCreated.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Reapplied on each resume so that the keyboard resizes the window.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Called before inflation so that groupId, groupName and title are ready for the later
		// view setup. The launching intent must carry a params map, or params.get throws.
		initDatas();
		return inflater.inflate(R.layout.group_blog_list_activity, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listens only for SEND_BLOG_SUCCESS_ACTION, and from the point the view exists.
		registerReceiver(broadcastReceiver, new IntentFilter(BlogHelper.SEND_BLOG_SUCCESS_ACTION));
		
		setViews();
	}
	
	protected void initDatas(){
		Intent data = getIntent();
		title = data.getStringExtra("title");
		params = (HashMap<String, String>)data.getSerializableExtra("params");
		groupId = params.get("groupId");
		groupName = params.get("groupName");
		
	}
	
	protected void setViews(){
		// Needs titleView, which initViews assigns.
		titleView.setText(title);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		backView = findViewById(R.id.back_view);
		titleView = (TextView) findViewById(R.id.head_bar_title_view);
		sendBlogView = findViewById(R.id.chat_btn_tweet_wb);
		initListFragment();
	}
	
	@Override
	protected void initListeners() {
		
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sendBlogView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendBlog();
			}
		});
	}
	
	private void sendBlog() {
		// An invalid group produces a toast. Otherwise the compose screen opens with the group's
		// id and name.
		if (SharedPrefManager.getInstance(getActivity().getApplicationContext()).isGroupIdInvalid(groupId)) {
			Toast.makeText(getActivity(), R.string.msgctr_chat_group_invalid, Toast.LENGTH_LONG).show();
		}else {
			BlogHelper.tweetGroupWbActivity(getActivity(), groupId, groupName);
		}
	}
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast triggers a full reload of the child list.
			listFragment.loadData();
		}
	};
	
	protected void initListFragment(){
		MicroblogBusiness.DisplayType displayType = MicroblogBusiness.DisplayType.GROUP;
		listFragment.setDisplayType(displayType);
		listFragment.setListener(this);
		// Replaces whatever is in list_layout with the child list. commitAllowingStateLoss avoids
		// the exception a normal commit throws after the state has been saved.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, listFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Holds the latest onScrollAway value. The other list callbacks do nothing here.
	 */
	boolean isAway;
	@Override
	public void onScrollTop(int visibleItemCount) {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onScrollAway(boolean away) {
		isAway = away;
	}

	@Override
	public void onLoadDataAfter() {
	}
}
