/*
 * Debug screen that pages through the child list DataInvoker returns for a fixed organization id,
 * 20 items per page. It loads page 0 once the view exists, shows the page number and the list's
 * toString, and the previous and next buttons step the page.
 */
package com.quaviro.sled.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.service.action.DataInvoker;

public class TestFragment extends CMBaseFragment {
	private View backView,preView,nextView;
	private TextView indexView,contentView;
	private String orgId = "02af68fb-dc53-4411-b6c8-d6480cce2234";
	private int pageNum = 0,pageSize = 20;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_test, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		changePage(0);
	}

	@Override
	protected void initViews(){
		super.initViews();
		backView = findViewById(R.id.back_view);
		preView = findViewById(R.id.pre_view);
		nextView = findViewById(R.id.next_view);
		indexView = (TextView) findViewById(R.id.index);
		contentView = (TextView) findViewById(R.id.text);
	}

	@Override
	protected void initListeners(){
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		preView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps pageNum at 0 or above; next has no upper bound.
				if(pageNum > 0)
					changePage(--pageNum);
			}
		});
		nextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(++pageNum);
			}
		});
	}

	private void changePage(int pageNum){
		// The parameter shadows the field; the buttons update the field first and pass in the new
		// value.
		if(pageNum < 0)return;
		indexView.setText( "" + pageNum );
		try {
			contentView.setText( DataInvoker.getChildListByOrgId(orgId, pageNum, pageSize).toString() );
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
