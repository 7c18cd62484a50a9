/*
 * Shows the search results for one category (projects, topics or users), chosen by the "type"
 * extra, and uses the "title" extra as both the header text and the search query. onCreateView2
 * reads both extras, and initViews needs title to already be set when it fills the header.
 * onViewCreated starts loadSearch, which runs the search on a background thread and then refills
 * three lists on the UI thread. The adapter and the item click handler both branch on type to
 * choose which list to read, so type must stay fixed while rows are shown.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.SquareSearchModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.MicroblogPhotoUtil;
import com.quaviro.sled.view.SeldTipView;

import java.util.ArrayList;
import java.util.List;

public class SquareSearchListFragment extends CMBaseFragment {
	private ImageView backView;
	private ListView loadListView;
	private TextView searchTitle;
	private SeldTipView seldTipView;
	
	/**1：项目  2：话题  3：用户*/
	private int type = 1;
	/**
	 * Holds the search text. It is null when the intent has no "title" extra, and it goes
	 * unchanged to both the header and SquareData.squareSearch.
	 */
	private String title = null;
	
	/**
	 * All three lists are refilled on each load, but the adapter and the click handler read only
	 * the list that matches type.
	 */
	private List<BlogProjectTopicModel> project = new ArrayList<BlogProjectTopicModel>();
	private List<BlogProjectTopicModel> topic = new ArrayList<BlogProjectTopicModel>();
	private List<BlogAccountModel> account = new ArrayList<BlogAccountModel>();
	private AllCategoriesBaseAdapter allCategoriesBaseAdapter = null;
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Any value other than 2 or 3 takes the project branch everywhere, so a type of 0 or 5
		// behaves like 1.
		type = intent.getIntExtra("type", 1);
		title = intent.getStringExtra("title");
		// The layout is inflated with a null parent, so its root gets no layout params from a
		// container.
		return inflater.inflate(R.layout.activity_square_search_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts the only load this screen performs, once the view exists.
		loadSearch(); 
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initViews() {
		super.initViews();
		backView = (ImageView) rootView.findViewById(R.id.back_view);
		loadListView = (ListView) rootView.findViewById(R.id.load_list_view);
		searchTitle = (TextView) rootView.findViewById(R.id.head_bar_title_view);
		searchTitle.setText(title);
		seldTipView = (SeldTipView) rootView.findViewById(R.id.upload);
		
		allCategoriesBaseAdapter = new AllCategoriesBaseAdapter();
		loadListView.setAdapter(allCategoriesBaseAdapter);
		
		loadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list that getCount sized for this type. For example,
				// with type 2 and three topics, positions 0 to 2 map to topic.get(0) through
				// topic.get(2).
				if(type == 3){
					ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getActivity(),account.get(position).getAccountName(),account.get(position).getAccountInstanceId(), -1);
				}else if(type == 2){
					Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogTopicListFragment.class);
					intent.putExtra("topicTitle", topic.get(position).getTitle());
					startActivity(intent);
				}else{
					Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ProjectDetailedFragment.class);
					intent.putExtra("topicId", project.get(position).getTopicId());
					intent.putExtra("accountId", project.get(position).getAccountInstanceId());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * The tip view takes the list's place while a load is in progress.
	 */
	private void showLoader(){
		this.seldTipView.setVisibility(View.VISIBLE);
		this.loadListView.setVisibility(View.GONE);
	}
	
	private void hideLoader(){
		this.seldTipView.setVisibility(View.GONE);
		this.loadListView.setVisibility(View.VISIBLE);
	}
	
	private void loadSearch(){
		showLoader();
		// The search call runs off the main thread. The list changes and visibility changes are
		// posted through runOnUiThread, so the lists are only changed on the thread the adapter
		// reads them from.
		new Thread(){
			public void run() {
				final SquareSearchModel squareSearch = SquareData.squareSearch(title, type);
				runOnUiThread(new Runnable() {
					public void run() {
						hideLoader();
						// A null result is reported as a network failure, and the lists keep their
						// previous contents.
						if(squareSearch == null){
							Toast.makeText(getActivity(), "加载数据失败,请仔细检查网络", Toast.LENGTH_SHORT).show();
						}else{
							// Each list is cleared before addAll, so a repeated load replaces the
							// rows instead of appending to them.
							project.clear();
							project.addAll(squareSearch.getProjectModel());
							topic.clear();
							topic.addAll(squareSearch.getTopicModel());
							account.clear();
							account.addAll(squareSearch.getAccountModel());
							// The adapter is notified only after all three lists change, so the
							// list view reads a consistent count.
							uiSynchronous();
						}
					}
				});
			};
		}.start();
	}

	private void uiSynchronous(){
		allCategoriesBaseAdapter.notifyDataSetChanged();
	}

	private class AllCategoriesBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count comes from the list chosen by type, matching what getView and the click
			// handler read.
			int size = 0;
			if (type == 3) {
				size = account.size();
			}else if(type == 2){
				size = topic.size();
			}else {
				size = project.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Returns the index rather than the model, so callers look the item up in the list for
			// the current type.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// Rows are inflated with the layout for the current type. A recycled row is assumed to
			// carry a holder for that same type, which holds as long as type does not change.
			if(convertView == null){
				holder = new ViewHolder();
				if(type == 3){
					convertView = getActivity().getLayoutInflater().inflate(R.layout.member_list_item,parent,false);
					holder.photoView = (ImageView)convertView.findViewById(R.id.photo_view);
					holder.nameView = (TextView)convertView.findViewById(R.id.name_view);
				}else if(type == 2){
					convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_mb_my_project_list_item,parent,false);
					holder.proTitle = (TextView)convertView.findViewById(R.id.pro_title);
				}else{
					convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_mb_my_project_list_item,parent,false);
					holder.proTitle = (TextView)convertView.findViewById(R.id.pro_title);
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(type == 3){
				BlogAccountModel m = account.get(position);
				MicroblogPhotoUtil.setMicroblogPhoto(m,holder.photoView);
				holder.nameView.setText(m.getAccountName());
			}else if(type == 2){
				BlogProjectTopicModel m = topic.get(position);
				// Topic titles are wrapped in hash marks, so "abc" shows as "#abc#", while project
				// titles are shown bare.
				holder.proTitle.setText("#"+m.getTitle()+"#");
			}else{
				BlogProjectTopicModel m = project.get(position);
				holder.proTitle.setText(m.getTitle());
			}
			return convertView;
		}
		
		
	}
	
	/**
	 * Only the fields for the row's type are filled in; the others stay null.
	 */
	private class ViewHolder{
		TextView proTitle;
		
		ImageView photoView;
		TextView nameView;
	}
}
