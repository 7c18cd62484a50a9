/*
 * A full-screen searchable list for choosing several keys of a multi-choice form item.
 * onViewCreated reads the title and model from the launching intent, then bindListView installs an
 * adapter and loads rows. loadDataing builds a checkable pair for each data entry whose label
 * matches the search text, and a tap on a row adds or removes its key in the model's value list.
 * Each back press returns that list under "value" with RESULT_OK, which MultiChoiceFormItemView
 * reads.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.form.MultiChoiceFormItemModel;
import com.quaviro.sled.util.KeyValuePair;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.RefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceFormSelectFragment extends CMBaseFragment {
	protected View backView;
	protected PageRefreshListView refreshListView;
	protected ViewGroup listLayout;
	protected SearchBarView searchBarView;
	protected ListView listView;
	protected MultiChoiceFormItemModel formItemModel;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.form_choice_select_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if(!TextUtils.isEmpty(title))
			headBarTitleView.setText(title);
		
		// The model must be set before bindListView loads data, since loadDataing reads both its
		// data and its value list.
		formItemModel = (MultiChoiceFormItemModel) intent.getSerializableExtra("formItemModel");
		bindListView();
	}
	
	@Override
	public boolean onBackPressedIntercept() {
		Intent intent = new Intent();
		// Sets RESULT_OK on every back press, so leaving the screen reports the current selection
		// whether it changed or not.
		intent.putExtra("value", formItemModel.getValue());
		setResult(Activity.RESULT_OK, intent);
		return super.onBackPressedIntercept();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		listLayout = (ViewGroup)findViewById(R.id.list_layout);
		
		refreshListView = createListView();
		// Pull-to-refresh is turned off. Rows are reloaded only by loadData calls from
		// bindListView and the search watcher.
		refreshListView.setDisableRefresh(true);
		listLayout.addView(refreshListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		listView = new ListView(getActivity());
		refreshListView.addListView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		ViewUtil.initListViewStyle(listView);
		
		searchBarView = new SearchBarView(getActivity());
		searchBarView.setHint("搜索");
		// The search bar is added as a list header, so it scrolls with the rows.
		listView.addHeaderView(searchBarView);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		searchBarView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every text change reloads the whole list, re-filtering it against the current
				// search text.
				refreshListView.loadData();
			}
		});
	}
	
	protected PageRefreshListView createListView() {
		// A page size of 999 is set in the instance initializer. loadDataing ignores extraObject
		// and returns all matches in one list.
		PageRefreshListView refreshListView = new PageRefreshListView(getActivity()){{setPageSize(999);}

			@SuppressWarnings("unchecked")
			@Override
			protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
				List<Object> result = new ArrayList<Object>();
				
				ArrayList<String> value = formItemModel.getValue();
				String searchText = searchBarView.getText().toString();
				for(KeyValuePair<String, String> kv : (List<KeyValuePair<String, String>>)formItemModel.getData())
				{
					// A case-sensitive substring test on the label; an empty search keeps every
					// pair. Example: labels "Apple" and "Banana" with search "an" keep only
					// "Banana".
					if(TextUtils.isEmpty(searchText) || kv.getValue().contains(searchText))
					{
						MultiChoiceFormSelectListItemView.CheckKeyValuePair newKV = new MultiChoiceFormSelectListItemView.CheckKeyValuePair(kv.getKey(), kv.getValue());
						// Each match becomes a new CheckKeyValuePair whose isChecked mirrors
						// whether its key is already in the value list, so rows open with the
						// current selection marked.
						newKV.isChecked = value.contains(kv.getKey());
						result.add(newKV);
					}
				}
				return result;
			}
			
		};
		refreshListView.setOnRefreshListioner(new RefreshListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
			}
		});
		return refreshListView;
	}
	
	protected void bindListView(){
		refreshListView.setAdapter(refreshListView.new BaseAdapter() {
			protected int getPaddingLeftDip() {
				return 44;
			}
			
			public View getView2(final int position, View convertView, final ViewGroup parent) {
				
				// View type 0 is a data row; other types are drawn by the base adapter.
				switch (getItemViewType(position)) {
				case 0:
					final MultiChoiceFormSelectListItemView.CheckKeyValuePair model = (MultiChoiceFormSelectListItemView.CheckKeyValuePair)getItem(position);
					if (convertView == null) 
					{
						convertView = new MultiChoiceFormSelectListItemView(getActivity()) {
							@Override
							protected void onClick() {
								// super.onClick() toggles isChecked first, so the test below sees
								// the new state and adds or removes the key to match it.
								super.onClick();
								if(model.isChecked)
									formItemModel.getValue().add(model.getKey());
								else
									formItemModel.getValue().remove(model.getKey());
							}
						};
					}
					MultiChoiceFormSelectListItemView itemView = (MultiChoiceFormSelectListItemView)convertView;
					itemView.setModel(model);
					break;
				default:
					convertView = super.getView2(position, convertView, parent);
					break;
				}
				return convertView;
			}
		});
		// Initial load once the adapter is in place.
		refreshListView.loadData();
	}

}
