/*
 * Lets the user pick one of three secrecy levels and returns the chosen value to the caller. The
 * starting level comes from the intent. initList builds one row per level and registers an action
 * per row that styles it according to the current secretLevel. A row click stores that row's value
 * and runs every action, so only the matching row is highlighted. Leaving by the back view or by
 * back navigation puts secretLevel into a RESULT_OK intent.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SecretLevelChangeFragment extends CMBaseFragment {

	protected View backView;
	protected View unableLayout, authorityLayout, publicLayout;
	protected ViewGroup listLayout;
	protected List<Method.Action> itemChangeActionList = new ArrayList<Method.Action>();
	protected int secretLevel;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing extra defaults to 2, which selects the last row.
		secretLevel = getIntent().getIntExtra("secretLevel", 2);
		return inflater.inflate(R.layout.secret_level_change_activity, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		unableLayout = findViewById(R.id.unable_layout);
		listLayout = (ViewGroup) findViewById(R.id.list_layout);
		authorityLayout = findViewById(R.id.authority_layout);
		publicLayout = findViewById(R.id.public_layout);
		initList();
		unableLayout.setVisibility(View.GONE);
		// Applies the initial highlight once all rows and their actions exist.
		setItemViewsState();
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
	}
	
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("secretLevel", secretLevel);
		// The result is set before the back navigation finishes, so the caller receives the chosen
		// level.
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

	protected void initList(){
		// Clearing both the rows and the actions lets initList run again without duplicate rows or
		// actions for removed views.
		listLayout.removeAllViews();
		itemChangeActionList.clear();
		List<Pair<Integer, String>> data = new ArrayList<Pair<Integer, String>>();
		// Rows appear in the order 1, 0, 2; each row's level travels in pair.first, not in its
		// position.
		data.add(new Pair<Integer, String>(1, "申请可见"));
		data.add(new Pair<Integer, String>(0, "完全公开"));
		data.add(new Pair<Integer, String>(2, "保密"));
		for(final Pair<Integer, String> pair : data) {
			View itemView = inflater.inflate(R.layout.secret_level_list_item_view, null);
			final TextView textView = (TextView) itemView.findViewById(R.id.text_view);
			final View iconView = itemView.findViewById(R.id.icon_view);
			listLayout.addView(itemView);
			textView.setText(pair.second);

			itemChangeActionList.add(new Method.Action() {
				@Override
				public void invoke() {
					// pair.first is an Integer compared with an int, so it is unboxed and the
					// comparison is numeric.
					if(secretLevel == pair.first){
						textView.setTextColor(0xFF0072C6);
						iconView.setVisibility(View.VISIBLE);
					}else{
						textView.setTextColor(0xFF000000);
						// INVISIBLE rather than GONE keeps the icon's space, so the row layout
						// does not shift when the selection changes.
						iconView.setVisibility(View.INVISIBLE);
					}
				}
			});

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					secretLevel = pair.first;
					setItemViewsState();
				}
			});
		}
		// Styling is applied after all rows are added, so it covers the whole list.
		ViewUtil.setItemStyle(listLayout, ViewUtil.BG_RES2, true);
	}

	protected void setItemViewsState(){
		for(Method.Action itemChangeAction : itemChangeActionList){
			itemChangeAction.invoke();
		}
	}
}
