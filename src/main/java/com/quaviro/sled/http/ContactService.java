/*
 * Gives contact, organization, group, friend and enterprise calls two Retrofit clients on the same
 * base URL: one from the shared request client, and one built with 60-second connect and read
 * timeouts for the full and incremental contact, organization and relation syncs and for
 * enterprise registration. getUserById wraps the plain user call and turns its JSON payload into a
 * DUserModel. Most calls return Observables that send when subscribed; the two contact list calls
 * on the long-timeout client return a Call of raw ResponseBody, which the caller executes and
 * reads itself.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserOrgRelationModel;
import com.quaviro.sled.model.InviteRecordModel;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

/**
 * Only getUserById adds logic of its own; every other call is used straight from Instance or
 * InstanceLongTerm.
 */
public class ContactService {
	/**
	 * Created once on first use of the class, with whatever timeouts the shared request client
	 * sets.
	 */
	public static IContactService Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IContactService.class);
	/**
	 * Builds a separate Retrofit with a new OkHttp client from the factory, so the 60-second
	 * connect and read timeouts apply only to IContactServiceLongTerm calls and leave Instance
	 * unchanged.
	 */
	public static IContactServiceLongTerm InstanceLongTerm = RetrofitRequestClient.createRetrofitBuilder(ATCompileUtil.UAM_URL)
			.client(CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build())
			.build().create(IContactServiceLongTerm.class);

	//根据id查找用户，并把返回的JSON填充为DUserModel
	public static Observable<DUserModel> getUserById(String id) {
		// flatMap turns each DataResult into a one-item Observable, so a parse failure reaches the
		// subscriber as onError instead of being thrown inside the stream.
		return Instance.getUserById(id).flatMap(new Func1<DataResult<JsonObject>, Observable<DUserModel>>() {
			@Override
			public Observable<DUserModel> call(DataResult<JsonObject> dataResult) {
				Observable<DUserModel> observable;
				try {
					// The text from getR()'s toString() is re-parsed into an org.json JSONObject,
					// the type passed to fill and setExtraData here; a null getR() makes
					// toString() throw, and the catch turns that into an error.
					JSONObject jsonData = new JSONObject(dataResult.getR().toString());
					DUserModel userModel = new DUserModel();
					ModelHelper.fill(userModel, jsonData);
					// The whole parsed object is kept on the model as well, not only what fill
					// sets.
					userModel.setExtraData(jsonData);
					// Observable.just emits the one model and then completes.
					observable = Observable.just(userModel);
				} catch (Exception e) {
					// Any exception, such as a JSONException from malformed text or a
					// NullPointerException, is logged and re-emitted as onError, so subscribers
					// need an error handler.
					e.printStackTrace();
					observable = Observable.error(e);
				}
				return observable;
			}
		});
	}

	public interface IContactService {
		//根据id查找用户
		@GET("api/user/getUserById")
		Observable<DataResult<JsonObject>> getUserById(@Query("id") String id);
		
		// 根据id查找用户(需管理员接口)
		@GET("api/user/getUserByIdForManager")
		Observable<DataResult<JsonObject>> getUserObjectById(@Query("id") String id);
		
		//获取客服系统用户
		@GET("api/user/getServicer")
		Observable<DataResult<Object>> getServicer();
		
		//关注好友
		@FormUrlEncoded
		@POST("api/friend/add")
		Observable<DataResult<Object>> addFriend(@Field("friendId") String friendId, @Field("content") String content);
		
		//拒绝或同意加好友
		@FormUrlEncoded
		@POST("api/friend/approve")
		Observable<DataResult<Object>> approveFriend(@Field("friendId") String friendId, @Field("result") boolean result, @Field("content") String content);
		
		
		//取消关注好友
		@FormUrlEncoded
		@POST("api/friend/remove")
		Observable<DataResult<Object>> friendRemove(@Field("friendId") String friendId);
		
		//------------------------------------------组织与员工操作---------------------------------------------------
		//删除员工
		@FormUrlEncoded
		@POST("api/user/delete")
		Observable<DataResult<Object>> userDelete(@Field("userId") String userId);
		
		//更新员工
		@FormUrlEncoded
		@POST("api/user/update")
		Observable<DataResult<Object>> userUpdate(@Field("userId") String userId, @Field("name") String name, @Field("mobile") String mobile, @Field("description") String description, @Field("orgId") String orgId, @Field("picture") String picture);
		
		//邀请员工
		@FormUrlEncoded
		@POST("api/enterprise/inviteEmployee")
		Observable<DataResult<Object>> inviteEmployee(@Field("name") String name, @Field("mobile") String mobile,  @Field("orgId") String orgId, @Field("post")String post);
		
		//添加员工
		@FormUrlEncoded
		@POST("api/enterprise/addEmployee")
		Observable<DataResult<Object>> enterpriseAddEmployee(@Field("mobile") String mobile, @Field("name") String name,  @Field("orgId") String orgId, @Field("post")String post);
		
		//新增子组织
		@FormUrlEncoded
		@POST("api/org/add")
		Observable<DataResult<Object>> orgAdd(@Field("orgName") String orgName, @Field("parentId") String parentId);
				
		//更新组织
		@FormUrlEncoded
		@POST("api/org/update")
		Observable<DataResult<Object>> orgUpdate(@Field("orgId") String orgId, @Field("orgName") String orgName, @Field("telephone") String telephone, @Field("email") String email, @Field("parentId") String parentId);
				
		//删除组织
		@FormUrlEncoded
		@POST("api/org/delete")
		Observable<DataResult<Object>> orgDelete(@Field("orgId") String orgId);
		
		//----------------------------------------------模糊搜索用户----------------------------------------------
		@GET("api/user/searchUsers")
		Observable<DataResult<List<DUserModel>>> searchUsers(@Query("keyword") String keyword, @Query("page") int page, @Query("size") int size, @Query("scope") int scope);
		
		//----------------------------------------------获取可访问的群组----------------------------------------------
		@GET("api/group/getContextAccessGroups")
		Observable<DataResult<List<DGroupModel>>> getContextAccessGroups(@Query("page") int page, @Query("size") int size);
		
		//----------------------------------------------获取可访问的群组(带搜索)----------------------------------------------
		@GET("api/group/getContextAccessGroups")
		Observable<DataResult<List<DGroupModel>>> getContextAccessGroups(@Query("page") int page, @Query("size") int size, @Query("keyword") String keyword);
		
		//----------------------------------------------获取上下文群组----------------------------------------------
		@GET("api/group/getContextGroups")
		Observable<DataResult<List<DGroupModel>>> getContextGroups();
		
		//----------------------------------------------获取更新过的上下文群组----------------------------------------------
		@GET("api/group/getLatestUpdatedContextGroups")
		Observable<DataResult<List<DGroupModel>>> getLatestUpdatedContextGroups(@Query("lastUpdatedDate") long lastUpdatedDate);
		
		//----------------------------------------------获取群组----------------------------------------------
		@GET("api/group/getGroupByGroupId")
		Observable<DataResult<DGroupModel>> getGroupByGroupId(@Query("groupId") String groupId);
				
		//----------------------------------------------获取群组用户列表----------------------------------------------
		@GET("api/group/getGroupUsersByGroupId")
		Observable<DataResult<List<DGroupUserRelationModel>>> getGroupUsersByGroupId(@Query("groupId") String groupId);
				
		//----------------------------------------------获取所有上下文群组用户列表----------------------------------------------
		@GET("api/group/getContextGroupsUsers")
		Observable<DataResult<List<DGroupUserRelationModel>>> getContextGroupsUsers();
				
		//----------------------------------------------获取更新过的所有上下文群组用户列表----------------------------------------------
		@GET("api/group/getLatestUpdatedContextGroupsUsers")
		Observable<DataResult<List<DGroupUserRelationModel>>> getLatestUpdatedContextGroupsUsers(@Query("lastUpdatedDate") long lastUpdatedDate);
		
		//---------------------------获取当前用户邀请过的邀请信息列表----------------------------------------------
		@GET("api/enterprise/getContextInviteRecords")
		Observable<DataResult<List<InviteRecordModel>>> getEnterpriseInviteRecords();
		
		//---------------------------获取当前用户邀请过的邀请信息列表(分页)----------------------------------------------
		@GET("api/enterprise/getContextInviteRecords")
		Observable<DataResult<List<InviteRecordModel>>> getEnterpriseInviteRecords(@Query("page") int page, @Query("size") int size);
				
		//---------------------------获取当前用户创建的团队邀请记录----------------------------------------------
		@GET("api/enterprise/getContextEptInviteRecords")
		Observable<DataResult<Object>> getContextEptInviteRecords();
		
		//---------------------------获取服务号----------------------------------------------
		@GET("odata/getServiceNo?$format=json&terminalType=1")
		Observable<DataResult<DAccountModel>> getServiceNo(@Query("accountId") String accountId);
		
		//忽略邀请企业
		@FormUrlEncoded
		@POST("api/enterprise/ignoreInvite")
		Observable<DataResult<Object>> ignoreInvite(@Field("id") String id);
				
		//删除团队邀请
		@FormUrlEncoded
		@POST("api/enterprise/delInvite")
		Observable<DataResult<Object>> delInvite(@Field("id") String id);

		//获取企业版本信息
		@GET("api/enterprise/getEptVersions")
		Observable<DataResult<Object>> getEptVersions();
		
		//注销团队邀请
		@FormUrlEncoded
		@POST("api/enterprise/cancelInvite")
		Observable<DataResult<Object>> cancelInvite(@Field("id") String id);
		
		//接受团队邀请
		@FormUrlEncoded
		@POST("api/enterprise/acceptInvite")
		Observable<DataResult<Object>> enterpriseAcceptInvite(@Field("id") String id);
		
		//企业邀请人员
		@FormUrlEncoded
		@POST("api/enterprise/invite")
		Observable<DataResult<Object>> enterpriseInvite(@Field("mobile") String mobile, @Field("join") boolean join);
				
		//企业修改
		@FormUrlEncoded
		@POST("api/enterprise/update")
		Observable<DataResult<Object>> enterpriseUpdate(@Field("contactName") String contactName,@Field("introduction") String introduction,@Field("shortName") String shortName, @Field("name") String name, @Field("ownerId") String ownerId,
														@Field("managersId") String managersId, @Field("industry") String industry, @Field("scale") String scale, @Field("phone") String phone,
														@Field("mail") String mail, @Field("address") String address, @Field("logo") String logo);
		//企业转让
		@FormUrlEncoded
		@POST("api/enterprise/update")
		Observable<DataResult<Object>> transferEnterprise(@Field("ownerId") String ownerId);
		
		//企业详情
		@GET("api/enterprise/info")
		Observable<DataResult<Object>> enterpriseInfo(@Query("eCode") String eCode);
		
		//企业邀请成员
		@FormUrlEncoded
		@POST("api/enterprise/inviteEmployee")
		Observable<DataResult<Object>> enterpriseInviteEmployee(@Field("mobile") String mobile);
	}
	
	/**
	 * Calls sent through InstanceLongTerm with its 60-second timeouts. The two contact list
	 * methods return Call<ResponseBody>, so the body is not converted: the caller must execute or
	 * enqueue the call, read the raw stream and close it. Organizations and user-organization
	 * relations come in full and incremental pairs, the incremental one taking lastUpdatedDate as
	 * a long query value; enterpriseRegister also runs here and returns its result as a raw Gson
	 * JsonObject.
	 */
	public interface IContactServiceLongTerm {
		//获取我的联系人
		@GET("api/user/getUsersAndFriends")
		Call<ResponseBody> getUsersAndFriends();
		
		//取得最近一段时间我的联系人
		@GET("api/user/getLatestUpdatedUsersAndFriends")
		Call<ResponseBody> getLatestUpdatedUsersAndFriends(@Query("lastUpdatedDate") long lastUpdatedDate);
		
		//获取我的部门
		@GET("api/org/getOrganizations")
		Observable<DataResult<List<DOrganizationModel>>> getOrganizations();
		
		//获取最近更新的部门
		@GET("api/org/getLatestUpdatedOrganizations")
		Observable<DataResult<List<DOrganizationModel>>> getLatestUpdatedOrganizations(@Query("lastUpdatedDate") long lastUpdatedDate);
		
		//获取我的用户与部门关系
		@GET("api/user/getUsersOrgRelations")
		Observable<DataResult<List<DUserOrgRelationModel>>> getUsersOrgRelations();
		
		//获取最近更新的用户与部门关系
		@GET("api/user/getLatestUpdatedUsersOrgRelations")
		Observable<DataResult<List<DUserOrgRelationModel>>> getLatestUpdatedUsersOrgRelations(@Query("lastUpdatedDate") long lastUpdatedDate);
		
		//注册企业
		@FormUrlEncoded
		@POST("api/enterprise/register")
		Observable<DataResult<JsonObject>> enterpriseRegister(@Field("enterpriseName") String enterpriseName, @Field("enterpriseVersion") String enterpriseVersion);
	}
}
