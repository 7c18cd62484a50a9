/*
 * Replaces the locally stored field definitions for the "user" entity with the list the server
 * returns. syncFieldsData holds ContactApi.SYNC_LOCK and delegates to initDataFirst, which takes
 * the same lock again; Java monitors are reentrant, so this does not block. initDataFirst
 * downloads the list, then deletes the old user rows and inserts the new ones in one ActiveAndroid
 * transaction, logging the timing of the HTTP and database phases. Failures are caught and
 * reported as a false return rather than thrown.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFieldsSync {
    //同步字段数据
    public static boolean syncFieldsData() {
        // Holding SYNC_LOCK keeps this sync from overlapping other syncs that lock on it, such as
        // the friend company sync.
        synchronized (ContactApi.SYNC_LOCK) {
            boolean isSuccess = true;
            // Starting from true and AND-ing each step lets more steps be chained later; with one
            // step, the result is just initDataFirst().
            isSuccess = isSuccess && initDataFirst();
            return isSuccess;
        }
    }

    //初始化本地数据字典
    protected static boolean initDataFirst() {
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                LogPrint.error("CONTACT_SYNC_TAG", "INIT_FIELDS");
                long httpBeginTime = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());
                JSONObject d = HttpRequestClient.doRequest("odata/getAllUserFieldsWithFlag?entity=user&$format=json");
                // The payload arrives as a string under the key getAllUserFieldsWithFlag and is
                // parsed into a DataResult. A missing key throws and ends in a false return.
                DataResult<JSONArray> result = new DataResult<JSONArray>(d.getString("getAllUserFieldsWithFlag"));
                // A failed server result throws CustomException with the server message. The outer
                // catch turns it into false before the local table is touched.
                if (!result.isS())
                    throw new CustomException(result.getM());
                JSONArray array = result.getR();
                long httpEndTime = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (httpEndTime - httpBeginTime));
                try {
                    long dbBeginTime = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
                    // The delete and the inserts share one transaction. If any row fails to parse
                    // or save, setTransactionSuccessful is never reached, and endTransaction in
                    // the finally block rolls everything back, keeping the previous field list.
                    ActiveAndroid.beginTransaction();
                    // Only rows whose entityName is "user" are removed, so field definitions
                    // stored for other entities stay.
                    new Delete().from(EntityFieldModel.class).where("entityName=?", "user").execute();
                    //插入数据
                    JSONObject row;
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        //遍历获取所有的行数据
                        row = array.getJSONObject(i);
                        EntityFieldModel model = new EntityFieldModel();
                        model.loadFromJSONObject(row);
                        // entityName is forced to "user" after loading, so every new row matches
                        // the delete filter on the next sync.
                        model.setEntityName("user");
                        model.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    long dbEndTime = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (dbEndTime - dbBeginTime));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                finally {
                    ActiveAndroid.endTransaction();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
