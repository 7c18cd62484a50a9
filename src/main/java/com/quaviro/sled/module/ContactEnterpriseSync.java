/*
 * Fetches the company profile for a given enterprise code from the server. It does this either
 * asynchronously through an Rx call or synchronously through a direct HTTP request. The async path
 * runs the request on the io scheduler and delivers results on the Android main thread. It copies
 * the first record of the response into the local DEnterpriseModel for that code, or into a new
 * one, and saves it before invoking the success callback. The sync path converts the first JSON
 * object of the response straight into a DEnterpriseModel without saving it, and rethrows any
 * failure to the caller.
 */
package com.quaviro.sled.module;

import android.text.TextUtils;

import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.google.gson.extension.GsonFactory;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactEnterpriseSync {

    //获取自己公司信息
    public void getSelfEnterpriseAsync(final String eCode, final Method.Action1<Throwable> onErrorCallback,
                                       final Method.Action1<DEnterpriseModel> onSuccessCallback) {
        // The request runs on the io scheduler and the observer methods run on the main thread, so
        // the callbacks execute on the UI thread. Each callback is null-checked, so either one may
        // be passed as null.
        ContactService.Instance.enterpriseInfo(eCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (onErrorCallback != null)
                            onErrorCallback.invoke(e);
                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        // A null result and a result whose isS() is false are both turned into
                        // errors. For the latter, the server message getM() is used unless it is
                        // empty, in which case a generic failure text is substituted.
                        if (objectDataResult == null) {
                            if (onErrorCallback != null)
                                onErrorCallback.invoke(new Throwable("获取数据失败"));
                        }
                        else if (!objectDataResult.isS()) {
                            if (onErrorCallback != null)
                                onErrorCallback.invoke(new Throwable(TextUtils.isEmpty(objectDataResult.getM()) ? "获取数据失败"
                                        : objectDataResult.getM()));
                        }
                        else {
                            // The record returned for this code is reused and filled in, so save()
                            // writes onto it. A new model is built only when the lookup yields
                            // null.
                            DEnterpriseModel enterprise = DEnterpriseModel.getEnterpriseByECode(eCode);
                            if (enterprise == null)
                                enterprise = new DEnterpriseModel();
                            try {
                                // This assumes getR() holds a list of string maps and reads only
                                // element 0. A different shape, an empty list or a null value
                                // throws here and is reported to onErrorCallback by the catch
                                // below. A missing key simply leaves that field null.
                                Map<String, String> data = ((List<Map<String, String>>) objectDataResult.getR()).get(0);
                                enterprise.setName(data.get("name"));
                                enterprise.setShortName(data.get("shortName"));
                                enterprise.setIntroduction(data.get("introduction"));
                                // eCode is taken from the argument rather than the response, so
                                // the saved record keeps the code it was looked up by.
                                enterprise.setECode(eCode);
                                enterprise.setOwnerId(data.get("ownerId"));
                                enterprise.setOwnerName(data.get("ownerName"));
                                enterprise.setManagersName(data.get("managersName"));
                                enterprise.setManagersId(data.get("managersId"));
                                enterprise.setIndustry(data.get("industry"));
                                enterprise.setScale(data.get("scale"));
                                enterprise.setAddress(data.get("address"));
                                enterprise.setPhone(data.get("phone"));
                                enterprise.setMail(data.get("mail"));
                                enterprise.setLogo(data.get("logo"));
                                // The record is saved before the success callback runs, so the
                                // callback receives the already persisted model.
                                enterprise.save();

                                if (onSuccessCallback != null)
                                    onSuccessCallback.invoke(enterprise);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                if (onErrorCallback != null)
                                    onErrorCallback.invoke(e);
                            }
                        }
                    }
                });
    }

    //从服务器直接获取数据
    public static DEnterpriseModel getSelfEnterpriseSync(final String eCode) throws Exception {
        try {
            // eCode is appended to the query string exactly as given, without URL encoding.
            JSONObject d = HttpRequestClient.doRequest("api/enterprise/info?eCode=" + eCode);
            LogPrint.debug("getSelfEnterpriseSync", "d:" + d);
            DataResult<JSONArray> result = new DataResult<JSONArray>();
            // init(d) fills the result from the raw response. A false isS() becomes a
            // RuntimeException carrying the server message, or a fallback text when that message
            // is empty.
            result.init(d);
            if (!result.isS())
                throw new RuntimeException(TextUtils.isEmpty(result.getM()) ? "获取企业信息失败": result.getM());
            // Only the first element of the result array is converted, using the Gson instance
            // from GsonFactory. An empty or null array throws here.
            JSONObject object = result.getR().getJSONObject(0);
            return GsonFactory.getGson().fromJson(object.toString(), DEnterpriseModel.class);
        }
        catch (Exception e) {
            // The trace is printed and the same exception is rethrown, so callers still see every
            // failure, including JSON errors and the RuntimeException above.
            e.printStackTrace();
            throw e;
        }
    }


}
