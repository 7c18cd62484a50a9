/*
 * A full-screen searchable list for picking at most one key of a single-choice form item. The
 * launching intent supplies the title and model. loadDataing returns the data pairs whose label
 * contains the search text, and each row shows a mark when its key equals the model's value.
 * Tapping a row selects it, or clears the value to null if it is already selected; each back press
 * returns the value under "value" with RESULT_OK.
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
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.form.SingleChoiceFormItemModel;
import com.quaviro.sled.util.KeyValuePair;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.RefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceFormSelectFragment extends CMBaseFragment {
	protected View backView;
	protected PageRefreshListView refreshListView;
	protected ViewGroup listLayout;
	protected SearchBarView searchBarView;
	protected ListView listView;
	protected SingleChoiceFormItemModel formItemModel;
	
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
		
		// Read before bindListView, because the first load and every row bind use it.
		formItemModel = (SingleChoiceFormItemModel) intent.getSerializableExtra("formItemModel");
		bindListView();
	}
	
	@Override
	public boolean onBackPressedIntercept() {
		Intent intent = new Intent();
		// The value may be null here if the selected row was tapped again; the result is sent
		// regardless.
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
		// Pull-to-refresh is off, so rows change only through loadData calls.
		refreshListView.setDisableRefresh(true);
		listLayout.addView(refreshListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		listView = new ListView(getActivity());
		refreshListView.addListView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		ViewUtil.initListViewStyle(listView);
		
		searchBarView = new SearchBarView(getActivity());
		searchBarView.setHint("搜索");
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
				// Reloads and re-filters on every edit of the search text.
				refreshListView.loadData();
			}
		});
	}
	
	protected PageRefreshListView createListView() {
		// A page size of 999 is set in the instance initializer before any load.
		PageRefreshListView refreshListView = new PageRefreshListView(getActivity()){{setPageSize(999);}

			@SuppressWarnings("unchecked")
			@Override
			protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
				List<Object> result = new ArrayList<Object>();
				
				String searchText = searchBarView.getText().toString();
				for(KeyValuePair<String, String> kv : (List<KeyValuePair<String, String>>)formItemModel.getData())
				{
					// A case-sensitive substring match on the label; an empty search keeps all
					// pairs. Example: "Apple" and "Banana" with search "pp" keep only "Apple". The
					// model's own pair objects are returned.
					if(TextUtils.isEmpty(searchText) || kv.getValue().contains(searchText)){
						result.add(kv);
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
				return 15;
			}
			
			public View getView2(final int position, View convertView, final ViewGroup parent) {
				
				// Type 0 is a data row; other types come from the base adapter.
				switch (getItemViewType(position)) {
				case 0:
					final KeyValuePair<String, String> model = (KeyValuePair<String, String>)getItem(position);
					if (convertView == null) 
					{
						// Recycled rows keep their inflated layout. The text, mark and click
						// listener are reset below on every bind.
						convertView = inflater.inflate(R.layout.form_single_choice_select_list_item_view, null);
					}
					TextView textView = (TextView) convertView.findViewById(R.id.text_view);
					final View checkedView = convertView.findViewById(R.id.checked_view);
					textView.setText(model.getValue());
					// equals is called on the row key, so a null value leaves every row unmarked.
					if(model.getKey().equals(formItemModel.getValue()))
					{
						textView.setTextColor(0xFF0072C6);
						checkedView.setVisibility(View.VISIBLE);
					} else
					{
						textView.setTextColor(0xFF000000);
						checkedView.setVisibility(View.INVISIBLE);
					}
					 
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggle: the selected row clears the value and any other row replaces
							// it, so at most one key is held. notifyDataSetChanged redraws all
							// rows so the old mark disappears.
							if(model.getKey().equals(formItemModel.getValue()))
								formItemModel.setValue(null);
							else
								formItemModel.setValue(model.getKey());
							notifyDataSetChanged();
						}
					});
					break;
				default:
					convertView = super.getView2(position, convertView, parent);
					break;
				}
				return convertView;
			}
		});
		// Initial load after the adapter is set.
		refreshListView.loadData();
	}

}
