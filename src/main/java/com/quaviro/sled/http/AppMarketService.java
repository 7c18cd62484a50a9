/*
 * Retrofit client for the market call that lists preinstalled apps; platform=2 is fixed in the
 * request path, so callers pass no arguments.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.AppModel;

import java.util.List;

import retrofit2.http.GET;

import rx.Observable;

public class AppMarketService {
	/**
	 * Created once, on first use of the class, from the shared request client.
	 */
	public static IAppMarketService Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IAppMarketService.class);
	public interface IAppMarketService {
		//预安装应用
		@GET("api/mktApp/getPreInstallApps?platform=2")
		rx.Observable<DataResult<List<AppModel>>> getPreInstallApps ();
	}
}
