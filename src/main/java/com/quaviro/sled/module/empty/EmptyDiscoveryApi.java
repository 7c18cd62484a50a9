/*
 * Implements IDiscoveryApi without the discovery module. Service listing, icons, favorites and
 * action invocation each post the "not supported" toast and return null, false or nothing.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Map;

public class EmptyDiscoveryApi extends EmptyApi implements IDiscoveryApi {

    @Override
    String getModuleName() {
        return "Discovery";
    }

    @Override
    public void startServiceListActivity(Context context) {
        doNothing();
    }

    @Override
    public Intent generateUnfavoriteServiceSelectorActivityIntent(Context context, String excludeServiceId) {
        doNothing();
        return null;
    }

    /**
     * The view keeps its current image, and neither icon overload loads anything.
     */
    @Override
    public void setServiceIcon(ImageView view, String serviceId) {
        doNothing();
    }

    @Override
    public void setServiceIcon(ImageView view, ServiceModel serviceModel) {
        doNothing();
    }

    /**
     * Declares Exception but never throws, and the favorite state is not changed in either
     * direction.
     */
    @Override
    public void favoriteService(ServiceModel serviceModel, boolean isFavorite) throws Exception {
        doNothing();
    }

    /**
     * Every invoke overload returns null after the toast, so a caller that expects an action
     * result must check for null before casting or using it.
     */
    @Override
    public Object invoke(Context context, String actionClass, String paramsJson, Map<String, String> params) throws Exception {

        doNothing();
        return null;
    }

    @Override
    public Object invoke(Context context, String actionWithOptions,Map<String, String> params) throws Exception{
        doNothing();
        return null;
    }

    @Override
    public Object invoke(Context context, String actionWithOptions, Map<String, String> params, Object obj) throws Exception {
        doNothing();
        return null;
    }

    /**
     * The listener is never notified, so a caller waiting on it for the action's outcome gets no
     * reply.
     */
    @Override
    public Object invoke(Context context, String actionWithOptions, Map<String, String> params, Object obj, onActionInvokeListener listener) throws Exception {
        doNothing();
        return null;
    }

    /**
     * Returns false and stores nothing, as does syncLinkExtend below.
     */
    @Override
    public boolean syncFavoritedService() {
        doNothing();
        return false;
    }

    @Override
    public boolean syncLinkExtend() {
        doNothing();
        return false;
    }

    @Override
    public void startService(Context context, ServiceModel serviceModel) {
        doNothing();
    }

    @Override
    public void startService(Context activity, ServiceModel serviceModel, HashMap<String, String> params) {
        doNothing();
    }

    /**
     * No selector opens, so onSelectedListener never receives a BaseActivity or ServiceModel.
     */
    @Override
    public void startServiceSelectorActivity(Context context, String title, Method.Action2<BaseActivity, ServiceModel> onSelectedListener) {
        doNothing();
    }


}
