/*
 * Shows every contact account in one refreshable list, with each row's attention marker made
 * visible. loadData installs the adapter the first time it runs and then hands off to the base
 * loading. Account data comes from loadDataing, which reads it from ContactBusiness.
 */
package com.quaviro.sled.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AccountListItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class AccountAttentListView extends PageRefreshListView {

	public AccountAttentListView(Context context) {
		super(context);
	}

	public AccountAttentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountAttentListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initialize() {
		super.initialize();
		// The page size is set to 99999 because loadDataing takes no offset and returns every
		// account on each call.
		setPageSize(99999);
	}
	
	@Override
	public void reset() {
		super.reset();
		// After the base reset, the loader's logo is hidden. It is then padded 16dp on the left,
		// right and bottom and 28dp on top, each converted to pixels for this screen.
		loader.findViewById(R.id.loader_logo_view).setVisibility(View.GONE);
		loader.setPadding(
				UnitConverter.dip2px(getContext(), 16),
				UnitConverter.dip2px(getContext(), 28),
				UnitConverter.dip2px(getContext(), 16),
				UnitConverter.dip2px(getContext(), 16));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadData() {
		if(adapter == null) {
			setAdapter(new BaseAdapter() {
				@Override
				protected int getPaddingLeftDip() {
					return 8;
				}
				
				@Override
				public View getView2(int position, View convertView,
						ViewGroup parent) {
					View view;
					if(getItemViewType(position) == 0) {
						// Only type-0 positions are cast to DAccountModel. Every other type falls
						// back to the base adapter's view.
						DAccountModel model = (DAccountModel)dataList.get(position);
						AccountListItemView v = AccountListItemView.getView(getContext(), convertView, model);
						view = v;
						// Visibility is set on every bind because the row may be a reused
						// convertView.
						v.attentView.setVisibility(View.VISIBLE);
					}
					else {
						view = super.getView2(position, convertView, parent);
					}
					
					return view;
				}
			});
		}
		super.loadData();
	}
	
	@Override
	protected List<Object> loadDataing(OObject<Object> extraObject)
			throws Exception {
		return new ArrayList<Object>(ContactBusiness.getAccounts());
	}
}
