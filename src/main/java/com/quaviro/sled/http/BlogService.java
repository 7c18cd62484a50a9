/*
 * Retrofit client for blog calls on the shared base URL. The api/blog paths return DataResult
 * wrappers, the odata reads return DataResultWithD2 around raw JSON, and the odata writes return a
 * bare Object. Only getContextManagedAccount returns a Call, which the caller must execute or
 * enqueue itself; the rest are Observables that send their request when subscribed.
 */
package com.quaviro.sled.http;

import com.quaviro.link.model.BlogProjectCategoryModel;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.DataResultWithD2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.BlogAccountModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public class BlogService {
	public static IBlogService Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IBlogService.class);
	
	/**
	 * Nested interfaces are implicitly static, so the static modifier here changes nothing.
	 */
	public static interface IBlogService {
		//获取项目目录
		@GET("api/blog/getProjectCategorys")
		rx.Observable<DataResult<List<BlogProjectCategoryModel>>> getProjectCategorys();
		
		/**
		 * 获取博客集
		 * @param accountInstanceId
		 * @param accountName
		 * @param accountType
		 * @param accountNameLike
		 */
		@GET("api/blog/getUnitAccount")
		rx.Observable<DataResult<BlogAccountModel>>  getUnitAccount(@Query("accountInstanceId")String  accountInstanceId, @Query("accountName")String accountName, @Query("accountType")Integer accountType,@Query("accountNameLike")String accountNameLike);

		
		//获取我正在关注的人
		@GET("odata/getAttentionAccounts?$format=json")
		rx.Observable<DataResultWithD2<JsonObject>> getAttentionAccounts(@Query("accountInstanceId") String accountInstanceId);
		
		/**
		 * 获取我的订阅
		 * @param accountInstanceId
		 */
		@GET("odata/getFollowAccounts?$format=json")
		rx.Observable<DataResultWithD2<JsonObject>> getFollowAccounts(@Query("accountInstanceId") String accountInstanceId);
		
		/**
		 * 获取当前用户可管理的博客集
		 */
		@GET("api/blog/getContextManagedAccount")
		Call<DataResult<JsonArray>> getContextManagedAccount();
		
		//设置文档的重要性
		@FormUrlEncoded
		@POST("odata/setEssential")
		rx.Observable<Object> setBlogEssential(@Field("blogId") String blogId, @Field("$format") String jsonString);
		
		//取消文档的重要性
		@FormUrlEncoded
		@POST("odata/cancelEssential")
		rx.Observable<Object> cancelBlogEssential(@Field("blogId") String blogId, @Field("$format") String jsonString);
		
		//收藏文档
		@FormUrlEncoded
		@POST("odata/favorBlog")
		rx.Observable<Object> favorBlog(@Field("blogId") String blogId, @Field("$format") String jsonString);
		
		//取消收藏文档
		@FormUrlEncoded
		@POST("odata/cancelFavorBlog")
		rx.Observable<Object> cancelFavorBlog(@Field("blogId") String blogId, @Field("$format") String jsonString);
	}
}
