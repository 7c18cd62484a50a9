/*
 * Shows the "already selected" strip of a contact selector: a horizontal row of avatar-and-name
 * chips followed by an OK label that shows how many chips there are. The host adds and removes
 * chips with addChoose and removeChoose. Each chip is tagged with a SelectorModel built from
 * company, data type and id, and that tag is how removal finds it. Taps on a chip and on OK are
 * forwarded to the registered OnSelectedAreaListener, and nothing happens when no listener is set.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.OldBaseFragment;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.module.SelectorModel;
import com.quaviro.sled.util.UnitConverter;

import java.io.Serializable;

//选择器中已选择部分
public class Contact2SelectedAreaFragment extends OldBaseFragment {
	protected OnSelectedAreaListener listener;
	protected HorizontalScrollView selectedAreaScrollview;
	protected ViewGroup selectedAreaLayout;
	protected TextView okView;
	protected LayoutInflater inflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated only when rootView is null, so initViews and initListeners run once
		// per root view. Later calls return the same view with its chips intact.
		if(rootView == null) {
			this.inflater = inflater;
			rootView = inflater.inflate(R.layout.contact_selected_area_fragment, null);
			selectedAreaScrollview = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view);
			selectedAreaLayout = (ViewGroup) rootView.findViewById(R.id.selected_area_layout);
			okView = (TextView) rootView.findViewById(R.id.ok_view);
			
			initViews();
			initListeners();
		}
		
		return rootView;
	}
	
	protected void initViews() {
		super.initViews();
		
		setOkText();
	}
	
	protected void initListeners() {
		super.initListeners();
		
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onOkClick();
				}
			}
		});
	}
	
	public void addChoose(final String company, final int dataType, final String id, Serializable extraObject) {
		// All sizes are given in dip and converted with UnitConverter: 5 for chip padding, 30 for
		// the avatar, 2 for the label's top margin.
		final int padding = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 5);
		LinearLayout itemView = new LinearLayout(getActivity());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemView.setLayoutParams(llp);
		itemView.setPadding(padding, padding, padding, padding);
		itemView.setOrientation(LinearLayout.VERTICAL);
		// removeChoose looks chips up by this tag with findViewWithTag, which compares tags with
		// equals. A chip is found only if a new SelectorModel with the same three values is equal
		// to this one.
		itemView.setTag(new SelectorModel(company, dataType, id));
		itemView.setGravity(Gravity.CENTER);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onItemClick(company, dataType, id);
				}
			}
		});
		
		// The same size sets the square avatar and the label's maximum width, so long names are
		// cut with an ellipsis at the avatar's width.
		int size = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 30);
		
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		itemView.addView(imageView);
		
		TextView textView = new TextView(getActivity());
		textView.setSingleLine();
		textView.setTextColor(Color.BLACK);
		textView.setMaxWidth(size);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 2);
		lp.gravity = Gravity.CENTER;
		itemView.addView(textView, lp);
		
		// 按数据类型设置头像和名称
		if(dataType == 1) {
			DUserModel user = DUserModel.getUserById(id);
			ModuleApiManager.getContactApi().setAvatar(imageView,
					1, user.getUserId(), user.getName());
			textView.setText(user.getName());
		} else if(dataType == 2){
			DGroupModel group = DGroupModel.getById(id);
			ModuleApiManager.getContactApi().setAvatar(imageView,
					2, group.getGroupId(), group.getName());
			textView.setText(group.getName());
		} else if(dataType == 4) {
			DOrganizationModel orgModel = DOrganizationModel.getById(id);
			ModuleApiManager.getContactApi().setAvatar(imageView,
					4, orgModel.getOrgId(), orgModel.getName());
			textView.setText(orgModel.getName());
		} else if(dataType == 8) {
			DAccountModel model = DAccountModel.getById(id);
			ModuleApiManager.getContactApi().setAvatar(imageView,
					5, model.getAccountId(), model.getName());
			textView.setText(model.getName());
		}
		
		selectedAreaLayout.addView(itemView);
		// Scrolling to the layout's width after 200 ms lets the new chip be laid out first, so the
		// strip ends on the newest chip.
		selectedAreaScrollview.postDelayed(new Runnable() {
			@Override
			public void run() {
				selectedAreaScrollview.scrollTo(selectedAreaLayout.getWidth(), 0);
			}
		}, 200);
		
		setOkText();
	}
	
	/**
	 * If no chip matches, nothing is removed and the count is left unchanged.
	 */
	public void removeChoose(String company, int dataType, String id) {
		View itemView = selectedAreaLayout.findViewWithTag(
				new SelectorModel(company, dataType, id));
		if(itemView != null) {
			selectedAreaLayout.removeView(itemView);
			setOkText();
		}
	}
	
	/**
	 * The label shows the current number of chips; for example, three chips give "确定(3)".
	 */
	protected void setOkText() {
		okView.setText(String.format("确定(%s)", selectedAreaLayout.getChildCount()));
	}
	
	/**
	 * 注册监听器
	 */
	public void setOnListener(OnSelectedAreaListener l){
		listener = l;
	}
	/**
	 * 设定一个监听器接口
	 *
	 */
	public interface OnSelectedAreaListener{
		public abstract void onItemClick(String company, int dataType, String id);
		public abstract void onOkClick();
	}
}
