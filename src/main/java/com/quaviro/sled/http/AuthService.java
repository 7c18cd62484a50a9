/*
 * Retrofit client for account calls on the shared base URL: password reset and registration post
 * form fields, and a GET fetches a simulated account as a raw Gson JsonObject.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.google.gson.JsonObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public class AuthService {
	/**
	 * Created once on first use of the class; each call returns an Observable, so nothing is sent
	 * until it is subscribed.
	 */
	public static IAuthService Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IAuthService.class);

	public interface  IAuthService{
		//重置密码
		@FormUrlEncoded
		@POST("api/user/resetPsw")
		Observable<DataResult<Object>> resetPsw(@Field("idCode") String idCode, @Field("mobile") String mobile, @Field("password") String password);

		@FormUrlEncoded
		@POST("api/user/register")
		Observable<DataResult<Object>> userRegister(@Field("name") String name, @Field("mobile") String mobile,  @Field("password") String password);

		@GET("api/simulate/getSimulateAccount")
		Observable<DataResult<JsonObject>> getSimulateAccount();
	}
}
