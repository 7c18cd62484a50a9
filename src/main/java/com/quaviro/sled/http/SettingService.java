/*
 * Exposes a Retrofit service, created once when the class loads against ATCompileUtil.UAM_URL,
 * whose changeMobile call POSTs the new number and code as query parameters mobile and idCode and
 * emits a DataResult<String>.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;

import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public class SettingService {
    public static ISettingService Instance = RetrofitRequestClient.getInstance()
            .createService(ATCompileUtil.UAM_URL, ISettingService.class);

    public interface ISettingService {
        @POST("api/user/changeMobile")
        Observable<DataResult<String>> changeMobile(@Query("mobile") String newPhone, @Query("idCode") String code);
    }

}
