package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the user's favourite services from the server into ServiceModel, so that the start page
 * shows them: GET odata/getEsFavoriteList?terminalType=1 gives d.getEsFavoriteList, a DataResult
 * whose r lists the favourite services (the fields of getEsServiceList). They are saved as
 * available favourites; services no longer listed stop being favourites.
 */
public class DcServiceSync {

    public static final String FAVORITE_URL = "odata/getEsFavoriteList?terminalType=1&$format=json";

    public static boolean syncFavoritedService() {
        try {
            JSONObject d = HttpRequestClient.doRequest(FAVORITE_URL);
            DataResult<JSONArray> result = new DataResult<JSONArray>(d.getString("getEsFavoriteList"));
            if (!result.isS()) {
                throw new Exception(result.getM());
            }
            JSONArray array = result.getR() == null ? new JSONArray() : result.getR();
            ActiveAndroid.beginTransaction();
            try {
                Set<String> favoriteIds = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String id = obj.getString("id");
                    ServiceModel service = ServiceModel.getById(id);
                    if (service == null) {
                        service = new ServiceModel();
                    }
                    // local use counts stay the device's own
                    obj.remove("usedCount");
                    obj.remove("lastUsedTime");
                    ModelHelper.fill(service, obj);
                    if (!service.isFavorite() || service.getLocalOrder() == 0) {
                        service.setLocalOrder(ServiceModel.getMaxOrder() + 1);
                    }
                    service.setFavorite(true);
                    service.setAvailable(true);
                    service.save();
                    favoriteIds.add(id);
                }
                for (ServiceModel service : ServiceModel.getFavoriteList()) {
                    if (!favoriteIds.contains(service.getId())) {
                        service.setFavorite(false);
                        service.save();
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
