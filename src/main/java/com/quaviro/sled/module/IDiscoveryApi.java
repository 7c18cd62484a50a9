/*
 * Contract for discovery services: showing a service icon, starting a service, listing, selecting,
 * favoriting and syncing services, and invoking a service by id. The invoke overloads return an
 * Object and may throw. The fullest overload also takes an onActionInvokeListener, whose
 * onInvokeBefore returns a boolean and whose onInvokeAfter returns nothing.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public interface IDiscoveryApi {

	/**
	 * The icon can be set from a service id or from a ServiceModel that is already loaded.
	 */
	public void setServiceIcon(ImageView delegate, String serviceId);
	
	public void setServiceIcon(ImageView delegate, ServiceModel model);
	
	public void startService(Context context, ServiceModel model);
	
	public void startService(Context context, ServiceModel model, HashMap<String, String> extParams);
	
	public void startServiceListActivity(Context context);

	/**
	 * Nested callback type, declared with a lowercase name and used by the five-argument invoke.
	 */
	public interface onActionInvokeListener{
		public boolean onInvokeBefore(String action, Properties ext);

		public void onInvokeAfter(String action, Properties ext);
	}

	/**
	 * Four invoke overloads: one names an action explicitly, two carry a dataContext object with
	 * or without a listener, and one takes only extParams.
	 */
	public Object invoke(Context context, String serviceId, String action, Map<String, String> extParams) throws Exception;

	public Object invoke(Context context, String serviceId, Map<String, String> extParams, Object dataContext) throws Exception;

	/**
	 * final on extParams in an abstract interface method is not part of the signature and places
	 * no constraint on implementers.
	 */
	public Object invoke(Context context, String serviceId, final Map<String, String> extParams, Object dataContext, onActionInvokeListener onActionInvokeListener) throws Exception;

	public Object invoke(Context context, String serviceId, Map<String, String> extParams) throws Exception;

	public Intent generateUnfavoriteServiceSelectorActivityIntent(Context context, String title);

	/**
	 * onSubmitted receives a BaseActivity and a ServiceModel.
	 * generateUnfavoriteServiceSelectorActivityIntent instead returns an Intent for the caller to
	 * launch.
	 */
	public void startServiceSelectorActivity(Context context, String title, Method.Action2<BaseActivity, ServiceModel> onSubmitted);

	public boolean syncFavoritedService();
	
	public boolean syncLinkExtend();
	
	/**
	 * Takes the wanted state as isFavorite and may throw.
	 */
	public void favoriteService(ServiceModel service, boolean isFavorite) throws Exception;

}
