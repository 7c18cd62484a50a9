/*
 * Retrofit client for sending and checking SMS codes and for listing enterprise versions, on the
 * shared base URL.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.EnterpriseVersionModel;

import java.util.HashMap;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public class CommonService {
	/**
	 * Created once on first use of the class.
	 */
	public static ICommonService Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, ICommonService.class);

	public interface ICommonService {
		//GET /api/user/checkAndSendSms?mobile={mobile}&type={type}
		// 发送验证码
		@GET("api/user/checkAndSendSms")
		rx.Observable<DataResult<HashMap<String, String>>> checkMobileAndSendSms(@Query("mobile") String mobile,@Query("type") int type);

		/**
		 * Same path as ContactService's getEptVersions, but here the payload is typed as a list of
		 * EnterpriseVersionModel instead of Object.
		 */
		@GET("api/enterprise/getEptVersions")
		rx.Observable<DataResult<List<EnterpriseVersionModel>>> enterpriseGetEptVersions();

		//GET /api/uam/sms/verify?mobile={mobile}&code={code}&type={type}
		// 校验验证码
		@GET("api/uam/sms/verify")
		rx.Observable<DataResult<String>> checkMobileAndVerifyCode(@Query("mobile") String mobile,@Query("code") String code,@Query("type") int type);
	}
}
