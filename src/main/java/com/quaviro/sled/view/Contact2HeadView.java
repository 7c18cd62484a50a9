/*
 * Builds a contacts header from the contact2_head_view layout, where three entries each start
 * NormalFragmentActivity with a different contact fragment. An optional extension menu, taken from
 * the app's XML configuration, is attached into the layout's extend_flyt container. Visibility
 * changes go to the inner view instead of the header itself.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactAccountMainFragment;
import com.quaviro.sled.fragment.ContactGroupMainFragment;
import com.quaviro.sled.fragment.ContactOrganizationMainFragment;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.XmlUtil;

import org.w3c.dom.Node;

public class Contact2HeadView extends LinearLayout{
	public View innerView;
	public View groupLayout;
	public View organizationLayout;
	public View officialLayout;
	public TextView textView;
	public ViewGroup extendGroup;
	
	public Contact2HeadView(Context context) {
		super(context);
		initialize();
	}
	
	public Contact2HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public Contact2HeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		((Activity)getContext()).getLayoutInflater().inflate(R.layout.contact2_head_view, this);
		innerView = findViewById(R.id.inner_view);
		groupLayout = findViewById(R.id.group_layout);
		organizationLayout = findViewById(R.id.organization_layout);
		officialLayout = findViewById(R.id.official_layout);
		textView = (TextView) findViewById(R.id.text_view);
		extendGroup = (ViewGroup) findViewById(R.id.extend_flyt);
		// initExtendLayout needs extendGroup, so it runs after the lookups above.
		initExtendLayout();
		groupLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactGroupMainFragment.class);
				getContext().startActivity(intent);
			}
		});
		organizationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactOrganizationMainFragment.class);
				getContext().startActivity(intent);
			}
		});
		officialLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactAccountMainFragment.class);
				getContext().startActivity(intent);
			}
		});
	}
	
	protected void initExtendLayout(){
		Node configNode = XmlConfig.getConfig();
		// Finds the Menu node whose type is main and whose key is contact; when there is none, no
		// menu is added and extendGroup stays as inflated.
		Node node = XmlUtil.getNode(configNode, "Menu", new String[]{"type", "key"}, new String[]{"main", "contact"});
		if(node != null){
			CommonMenuLayout menuView = new CommonMenuLayout(getContext(), node);
			menuView.setPadding(0, 0, 0, 0);
			int left = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 8);
			int top = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);
			// Gives each row item 8 dp of left padding and 10 dp of top and bottom padding, with
			// no right padding.
			menuView.setRowItemPadding(left, top, 0, top);
			menuView.attachView(extendGroup);
		}
	}
	
	/**
	 * Applies the visibility only to innerView; the header's own visibility is left as it is.
	 */
	@Override
	public void setVisibility(int visibility) {
		innerView.setVisibility(visibility);
	}
}
