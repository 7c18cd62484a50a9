/*
 * A list row view for a service that shows its icon and name. Tapping it either launches the
 * service or, if the service is not yet a favorite and item buttons are not hidden, marks it as a
 * favorite. The favorite change is applied to the model at once and sent through the discovery API
 * on a background thread, with a toast on failure. Rows come from getView, which binds the model
 * that the click handler reads.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;

public class ServiceListItemView extends FrameLayout
{
	public View itemView;
	public ImageView photoView;
	public TextView nameView;
	public boolean hideItemButton;
	protected ServiceModel model;
	
	public ServiceListItemView(Context context)
	{
		super(context);
		initialize();
	}
	
	public ServiceListItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	protected void initialize()
	{
		itemView = LayoutInflater.from(getContext()).inflate(R.layout.service_list_item_view, null);
		addView(itemView);
		
		photoView = (ImageView)findViewById(R.id.photo_view);
		nameView = (TextView)findViewById(R.id.name_view);

		itemView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onItemClick();
			}
		});
	}
	
	public void onItemClick()
	{
		// Requires setModel to have run, since model is read here. Launching happens when buttons
		// are hidden or the service is already a favorite, so otherwise the first tap only
		// favorites it and a later tap launches it.
		if(hideItemButton || model.isFavorite())
		{
			ModuleApiManager.getDiscoveryApi().startService(getContext(), model);
			EventLogHelper.onEvent(Event.ModuleCategory.Service, "服务", "启动", "服务列表", model.getId(), model.getName());
		}
		else
		{
			boolean isChecked = true;
			setChecked(isChecked);
			model.setFavorite(isChecked);
			favorite(isChecked);
			EventLogHelper.onEvent(Event.ModuleCategory.Service, "服务", "收藏", "服务列表", model.getId(), model.getName());
		}
	}
	
	/**
	 * Hook called with the favorite state. It does nothing in this class, and subclasses can
	 * override it to reflect the state.
	 */
	public void setChecked(boolean value)
	{
	}
	
	public void setModel(ServiceModel model)
	{
		this.model = model;
		nameView.setText(model.getName());
		setChecked(model.isFavorite());
		ModuleApiManager.getDiscoveryApi().setServiceIcon(photoView, model);
	}
	
	protected void favorite(final boolean isFavorite)
	{
		// The API call runs off the main thread, and a failure is printed and reported through the
		// application's postToast.
		new Thread()
		{
			public void run()
			{
				try
				{
					ModuleApiManager.getDiscoveryApi().favoriteService(model, isFavorite);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					CMBaseApplication.Instance.postToast(isFavorite ? "添加失败" : "移除失败", Toast.LENGTH_LONG);
				}
			};
		}.start();
	}
	
	public static ServiceListItemView getView(Context context, View convertView, ServiceModel model, boolean hideItemButton)
	{
		// A non-null convertView must be a ServiceListItemView, or the cast throws
		// ClassCastException. The model is bound before hideItemButton is set.
		ServiceListItemView itemView = (ServiceListItemView)(convertView == null ? new ServiceListItemView(context) : convertView);
		itemView.setModel(model);
		itemView.hideItemButton = hideItemButton;
		return itemView;
	}
}
