/*
 * Renders one to-do task as a list row and opens that task's detail screen when the row is tapped.
 * The constructor inflates the row layout once and caches its child views. setModel fills those
 * views from a TWTodoTaskModel and keeps the model for the click handler. getView either reuses a
 * recycled row or builds a new one, then binds the model to it.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.TWTodoDetailFragment;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.TeamWorkUtil;

public class TWTodoItemView extends FrameLayout {

	public View itemView;

	public ImageView iconView;
	public View unReadView;
	public TextView nameView;
	public TextView creatorNameView;
	public TextView startTimeView;
	public TextView todoTypeView;
	protected TWTodoTaskModel model;
	
	public TWTodoItemView(Context context) {
		super(context);
		// The layout is inflated without a parent and then added as this frame's child, so the
		// findViewById calls below search inside it.
		View itemView = LayoutInflater.from(context).inflate(R.layout.tw_todo_list_item_view, null);
		addView(itemView);
		iconView = (ImageView) findViewById(R.id.icon_view);
		unReadView = findViewById(R.id.unread_view);
		nameView = (TextView) findViewById(R.id.name_view);
		creatorNameView = (TextView) findViewById(R.id.creator_name_view);
		startTimeView = (TextView) findViewById(R.id.start_time_view);
		todoTypeView = (TextView) findViewById(R.id.todo_type_view);
		itemView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The model is read when the tap happens, not when the listener is created, so
				// setModel must have run first. A recycled row opens whichever task was bound to
				// it last.
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), TWTodoDetailFragment.class);
				intent.putExtra("title", model.getTitle());
				intent.putExtra("todoTaskModel", model);
				intent.putExtra("taskId", model.getId());
				getContext().startActivity(intent);
			}
		});
	}

	public void setModel(TWTodoTaskModel model) {
		this.model = model;
		
		// The creator's photo is looked up by creator id, and the title, creator name, formatted
		// start time and type label are written into the cached views.
		ModuleApiManager.getContactApi().setUserPhoto(iconView, model.getCreatorId());
		nameView.setText(model.getTitle());
		creatorNameView.setText(model.getCreatorName());
		startTimeView.setText(DateUtil.displayTime(model.getStartTime()));
		TeamWorkUtil.setTodoTypeView(todoTypeView,model.getTodoType());
	}
	
	public TWTodoTaskModel getModel(){
		return model;
	}
	
	public static TWTodoItemView getView(Context context, View convertView, TWTodoTaskModel model) {
		// A non-null convertView is cast without a check, so it must be a row that this method
		// produced.
		TWTodoItemView itemView = (TWTodoItemView)(convertView == null ? new TWTodoItemView(context) : convertView);
		itemView.setModel(model);
		return itemView;
	}
}
