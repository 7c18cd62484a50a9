/*
 * Implements the discovery module's API: it shows service icons, toggles favorites locally and on
 * the server, and runs service actions. Every invoke overload passes straight to
 * ActionInvokerManager, filling absent extra and listener arguments with null. startService builds
 * the invoke parameters and routes the call through the API registered in ModuleApiManager. It
 * then copies any "actionParams" the action wrote back onto the model and refreshes its used
 * count. Selector screens get their callback through a static listener stack on the fragment,
 * pushed before the activity starts.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.fragment.DcServiceSelectorFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.util.Method;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DiscoveryApi implements IDiscoveryApi {

    @Override
    public void startServiceListActivity(Context cx) {

    }

    @Override
    public Intent generateUnfavoriteServiceSelectorActivityIntent(Context cx, String title) {
        return null;
    }

    @Override
    public void setServiceIcon(ImageView iconImageVew, String serviceID) {
        // A lookup that yields null still leaves the default icon showing, because the other
        // overload handles a null model.
        ServiceModel serviceModel = ServiceModel.getById(serviceID);
        setServiceIcon(iconImageVew, serviceModel);
    }

    @Override
    public void setServiceIcon(ImageView iconImageVew, ServiceModel serviceModel) {
        // The default image is set first, so a null model or an empty icon name shows it instead
        // of whatever the view held before; otherwise the image loader replaces it with the file
        // at the resolved URL.
        iconImageVew.setImageResource(R.drawable.ic_service_default);
        if (serviceModel != null && !TextUtils.isEmpty(serviceModel.getIcon())) {
            String url = HttpRequestClient.getFileUrl(serviceModel.getIcon());
            ImageLoader.getInstance().displayImage(url, iconImageVew);
        }
    }

    @Override
    public void favoriteService(ServiceModel serviceModel, boolean isFavorite) throws Exception {
        // A newly favorited service with no order (0) goes after the current highest, e.g. max
        // order 4 gives 5; unfavoriting, or a service that already has an order, keeps the value.
        if(isFavorite && serviceModel.getLocalOrder() == 0)
            serviceModel.setLocalOrder(ServiceModel.getMaxOrder() + 1);
        serviceModel.setFavorite(isFavorite);
        // The local record is saved before the server request, so a request that throws leaves the
        // local change in place and its exception reaches the caller.
        serviceModel.save();

        String actionUrl;
        if(isFavorite) actionUrl = "odata/addEsFavorite?$format=json";
        else            actionUrl = "odata/cancelEsFavorite?$format=json";

        // The server identifies the service only by its ID, sent as esServiceID.
        JSONObject p = new JSONObject();
        p.put("esServiceID", serviceModel.getId());
        HttpRequestClient.doRequest(actionUrl, HttpRequest.HttpType.POST,
                p,null, 3, null,true);
    }

    @Override
    public Object invoke(Context cx, String actionName, String paramsString,
                         Map<String, String> defaultParams) throws Exception {
        return ActionInvokerManager.invoke(cx, actionName, paramsString, defaultParams, null);
    }

    @Override
    public Object invoke(Context cx, String actionParamString, Map<String, String> defaultParams) throws Exception {
        return ActionInvokerManager.invoke(cx, actionParamString, defaultParams, null, null);
    }

    @Override
    public Object invoke(Context cx, String actionParamString, Map<String, String> defaultParams, Object extra) throws Exception {
        return ActionInvokerManager.invoke(cx, actionParamString, defaultParams, extra, null);
    }

    @Override
    public Object invoke(Context cx, String actionParamString, Map<String, String> defaultParams,
                         Object extra, onActionInvokeListener l) throws Exception {
        return ActionInvokerManager.invoke(cx, actionParamString, defaultParams, extra, l);
    }

    @Override
    public boolean syncFavoritedService() {
        return DcServiceSync.syncFavoritedService();
    }

    @Override
    public boolean syncLinkExtend() {
        return LinkExtendSync.sync();
    }

    @Override
    public void startService(Context cx, ServiceModel serviceModel) {
        startService(cx, serviceModel, null);
    }

    @Override
    public void startService(Context cx, ServiceModel serviceModel, HashMap<String, String> invokeParams) {
        try {
            Map<String, String> invokeParams1;
            // A caller-supplied map is used, not copied, so the caller sees the added title and
            // any values the action writes into it.
            if(invokeParams != null)invokeParams1 = invokeParams;
            else invokeParams1 = new HashMap<String, String>();
            invokeParams1.put("title", serviceModel.getName());
            ModuleApiManager.getDiscoveryApi()
                .invoke(cx, serviceModel.getActionParams(), invokeParams1);
            // The invoked action may put an "actionParams" entry into the map; when present it
            // replaces the model's action params.
            if(invokeParams1.containsKey("actionParams")) {
                serviceModel.setActionParams(invokeParams1.get("actionParams"));
            }
            ServiceModel.refreshUsedCount(serviceModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startServiceSelectorActivity(Context cx, String title, Method.Action2<BaseActivity, ServiceModel> onSelectedListener) {
        // The listener goes on the stack before the activity starts, so it is in place by the time
        // the selector fragment runs.
        DcServiceSelectorFragment.onSelectedListenerStack.add(onSelectedListener);
        Intent intent = NormalFragmentActivity.makeIntent(cx, DcServiceSelectorFragment.class);
        intent.putExtra("title", title);
        cx.startActivity(intent);
    }

}
