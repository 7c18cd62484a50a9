/*
 * Implements IContactApi for builds without the contacts module. Each method, including the
 * queries, first posts the shared "not supported" toast naming the module with its Chinese label,
 * then returns false, null or nothing. No data is synced, no image is loaded into a view, no
 * activity is started and no listener or callback is called. Callers must therefore handle null
 * intents, models, views and observables, and must not wait on a selection result.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

import rx.Observable;

public class EmptyContactApi extends EmptyApi implements IContactApi {

    @Override
    String getModuleName() {
        return "通讯录";
    }

    /**
     * Returns false for any userId, null included, because the argument is never read.
     */
    @Override
    public boolean hasBaseData(String userId) {
        doNothing();
        return false;
    }

    /**
     * No flag is changed, so a following hasBaseData still returns false.
     */
    @Override
    public void resetHasBaseDataFlag(String userId) {
        doNothing();
    }

    /**
     * Like each sync method in this class, it returns false after the toast and syncs nothing, so
     * callers cannot rely on fresh contact data afterwards.
     */
    @Override
    public boolean syncData() {
        doNothing();
        return false;
    }

    /**
     * The listener is never called, so the caller receives no string through it.
     */
    @Override
    public boolean syncData(Method.Action1<String> listener) {
        doNothing();
        return false;
    }

    @Override
    public boolean syncUserData() {
        doNothing();
        return false;
    }

    @Override
    public boolean syncGroupData(String userId) {
        doNothing();
        return false;
    }

    @Override
    public boolean syncGroupData() {
        doNothing();
        return false;
    }

    @Override
    public boolean syncOrganizationData() {
        doNothing();
        return false;
    }

    @Override
    public boolean syncAccountData() {
        doNothing();
        return false;
    }

    /**
     * Declares Exception but returns null instead of an account model, so callers must null-check
     * the result.
     */
    @Override
    public DAccountModel syncAccountData(String accountId) throws Exception {
        doNothing();
        return null;
    }

    @Override
    public boolean syncFriendCompanyData() {
        doNothing();
        return false;
    }

    @Override
    public boolean syncFieldsData() {
        doNothing();
        return false;
    }

    /**
     * No cache entry is removed, whatever the type or objectId.
     */
    @Override
    public void removeImageCache(int type, String objectId) {
        doNothing();
    }

    /**
     * The ImageView is left as it was, and none of the photo setters here change the view, so a
     * reused view keeps its previous image.
     */
    @Override
    public void setUserPhoto(ImageView imageView, String userId) {
        doNothing();
    }

    @Override
    public void setUserPhoto(ImageView imageView, String userId, int round) {
        doNothing();
    }

    @Override
    public void setUserPhoto(ImageView imageView, DUserModel userModel) {
        doNothing();
    }

    @Override
    public void setGroupPhoto(ImageView imageView, String userId) {
        doNothing();
    }

    @Override
    public void setGroupPhoto(ImageView imageView, DGroupModel groupModel) {
        doNothing();
    }

    @Override
    public void setOrganizationPhoto(ImageView imageView, String organizationId) {
        doNothing();
    }

    @Override
    public void setOrganizationPhoto(ImageView imageView, DOrganizationModel organizationModel) {
        doNothing();
    }

    @Override
    public void setAccountPhoto(ImageView imageView, String accountId) {
        doNothing();
    }

    @Override
    public void setAccountPhoto(ImageView imageView, DAccountModel accountModel) {
        doNothing();
    }

    @Override
    public void startContactUserCardActivity(Context context, String id) {
        doNothing();
    }

    @Override
    public void startContactUserCardActivity(Context context, String userId, boolean enabledChat) {
        doNothing();
    }

    /**
     * Returns null instead of an Intent, so callers must check it before starting an activity with
     * it.
     */
    @Override
    public Intent getContactUserCardIntent(Context context, String friendid, boolean enabledChat) {
        doNothing();
        return null;
    }

    @Override
    public void startContactGroupCardActivity(Context context, String id) {
        doNothing();
    }

    @Override
    public void startContactGroupCardActivity(Context context, String groupId, boolean canStartChat) {
        doNothing();
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String organizationId) {
        doNothing();
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String organizationId, boolean canStartChat) {
        doNothing();
    }

    @Override
    public void startContactAccountCardActivity(Context context, String accountId) {
        doNothing();
    }

    @Override
    public void startContactAccountCardActivity(Context context, String accountId, boolean isEditable) {
        doNothing();
    }

    @Override
    public void joinGroup(Context context, String accountId, String groupId) {
        doNothing();
    }

    @Override
    public void startContactAccountCardActivityByCode(Context context, String code) {
        doNothing();
    }

    @Override
    public void startContactAccountCardActivityByCode(Context context, String code, boolean isEditable) {
        doNothing();
    }

    @Override
    public void startContactAccountAddActivity(Context context) {
        doNothing();
    }

    /**
     * The given activity is neither finished nor redirected, so a flow that expects to reach a
     * main screen stays where it is.
     */
    @Override
    public void intoMain(BaseActivity context) {
        doNothing();
    }

    @Override
    public void startChatActivity(BaseActivity context) {
        doNothing();
    }

    /**
     * Returns false after the toast and never reads the user or the JSON fields, so nothing is
     * posted.
     */
    @Override
    public boolean postUser(DUserModel u, JSONObject newFieldsNameValueMap) {
        doNothing();
        return false;
    }

    /**
     * The password and accountId are not used, and the result is false.
     */
    @Override
    public boolean initPassword(String passWord, int accountId) {
        doNothing();
        return false;
    }

    /**
     * No activity is started and the listener is never invoked, so the requestCode never comes
     * back through onActivityResult.
     */
    @Override
    public void startContact2SingleSelectorActivity(Activity context, int requestCode, String title, int depth, OnSingleSelectedListener onSelectedListener) {
        doNothing();
    }


    /**
     * Like the short overload, the ignore lists are neither read nor changed, so null lists are
     * accepted.
     */
    @Override
    public void startContact2SingleSelectorActivity(Activity context,
                                                    int requestCode,
                                                    String title,
                                                    int depth,
                                                    OnSingleSelectedListener onSelectedListener,
                                                    ArrayList<String> userIgnoreList,
                                                    ArrayList<String> groupIgnoreList,
                                                    ArrayList<String> organizationIgnoreList,
                                                    ArrayList<String> accountIgnoreList) {
        doNothing();
    }

    /**
     * Returns null, so there is no Intent with which to start the selector.
     */
    @Override
    public Intent makeContact2SingleSelectorIntent(Context context,
                                                   String title,
                                                   int depth,
                                                   OnSingleSelectedListener onSelectedListener,
                                                   ArrayList<String> userIgnoreList,
                                                   ArrayList<String> groupIgnoreList,
                                                   ArrayList<String> organizationIgnoreList,
                                                   ArrayList<String> accountIgnoreList) {
        doNothing();
        return null;
    }

    /**
     * The SelectorParamContext is ignored, so any settings in it have no effect. The same holds
     * for the group-user variant below.
     */
    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, SelectorParamContext ctx, OnSingleSelectedListener onSelectedListener) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeContactGroupUserSingleSelectorIntent(Context context, String groupId, SelectorParamContext ctx, OnSingleSelectedListener onSelectedListener) {
        doNothing();
        return null;
    }

    /**
     * Multi-selection behaves like single selection: no selector opens and the listener receives
     * nothing.
     */
    @Override
    public void startContact2MulitSelectorActivity(Activity context, int requestCode, String title, int depth, OnMulitSelectedListener onSelectedListener) {
        doNothing();
    }

    /**
     * The preselected and ignore lists are not read or modified, so the caller's lists keep their
     * contents.
     */
    @Override
    public void startContact2MulitSelectorActivity(Activity context,
                                                   int requestCode,
                                                   String title,
                                                   int depth,
                                                   OnMulitSelectedListener onSelectedListener,
                                                   ArrayList<String> userSelectedList,
                                                   ArrayList<String> groupSelectedList,
                                                   ArrayList<String> organizationSelectedList,
                                                   ArrayList<String> accountSelectedList,
                                                   ArrayList<String> userIgnoreList,
                                                   ArrayList<String> groupIgnoreList,
                                                   ArrayList<String> organizationIgnoreList,
                                                   ArrayList<String> accountIgnoreList) {
        doNothing();
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context,
                                                  String title,
                                                  int depth,
                                                  OnMulitSelectedListener onSelectedListener,
                                                  ArrayList<String> userSelectedList,
                                                  ArrayList<String> groupSelectedList,
                                                  ArrayList<String> organizationSelectedList,
                                                  ArrayList<String> accountSelectedList,
                                                  ArrayList<String> userIgnoreList,
                                                  ArrayList<String> groupIgnoreList,
                                                  ArrayList<String> organizationIgnoreList,
                                                  ArrayList<String> accountIgnoreList) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, SelectorParamContext ctx, OnMulitSelectedListener onSelectedListener) {
        doNothing();
        return null;
    }

    /**
     * The settings string is not parsed and the user model is not changed.
     */
    @Override
    public void initSettings(DUserModel u, String settings) {
        doNothing();
    }

    @Override
    public void startBulletinListActivity(Context context, String accountId) {
        doNothing();
    }

    @Override
    public Intent makeBulletinDetailActivityIntent(Context context, String bulletinId) {
        doNothing();
        return null;
    }

    @Override
    public void startBulletinDetailActivity(Context context, String bulletinId) {
        doNothing();
    }

    @Override
    public void startBulletinSendActivity(Context context, String account, BulletinModel bulletinModel) {
        doNothing();
    }

    /**
     * Returns null instead of a view. An adapter must not hand this null back to its list, so
     * callers need their own fallback view.
     */
    @Override
    public View getUserListItemView(Context currentContext, View convertView, String userId) {
        doNothing();
        return null;
    }

    @Override
    public void startBulletinVoiceActivity(Context context, String accountId, int sendScope) {
        doNothing();
    }

    /**
     * The callback is never called, so any work the caller continues inside it does not run.
     */
    @Override
    public void createGroup(Context context, boolean isThirdGroup, Properties req, Method.Action1<JSONObject> callback) {
        doNothing();
    }

    @Override
    public Intent makeCreateGroupIntent(Context context, Properties req) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeContactGroupListIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeContactCompanyGroupListIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void startContactGroupJoinActivity(Context context) {
        doNothing();
    }

    @Override
    public Intent makeContactOrganizationListIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void startBulletinEditActivity(Context context, String bulletinId) {
        doNothing();
    }

    @Override
    public void startBulletinPicActivity(Context context, String bulletinId) {
        doNothing();
    }

    @Override
    public void startBulletinSelectorActivity(Context context, String account) {
        doNothing();
    }

    @Override
    public void startContactAccountListActivity(Context context) {
        doNothing();
    }

    @Override
    public void startContactMainActivity(Context context) {
        doNothing();
    }

    @Override
    public Intent makeServiceCategoryActivityIntent(Context context, String code) {
        doNothing();
        return null;
    }

    /**
     * Returns null rather than an Observable, so subscribing to the result or chaining operators
     * on it throws NullPointerException. Check for null first.
     */
    @Override
    public Observable<DUserModel> rxGetUserById(String userId) {
        doNothing();
        return null;
    }

    @Override
    public void setAvatar(ImageView iv, int talkWithType, String talkWithId, String talkWithName) {
        doNothing();
    }

    /**
     * The overload that takes a size also leaves the view untouched, and the width and height are
     * ignored.
     */
    @Override
    public void setAvatar(ImageView iv, int talkWithType, String talkWithId, String talkWithName, int iconUrlWidth, int iconUrlHeight) {
        doNothing();
    }

    @Override
    public void startAddFriend(Context context) {
        doNothing();
    }

    @Override
    public void startFriendApplyList(Context context) {
        doNothing();
    }

    @Override
    public Intent makeCreateOrJoinCompanyFragmentIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeEnterpriseInviteFragmentIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void startFriendUsersActivity(Context context, String enterpriseId) {
        doNothing();
    }

    @Override
    public void startContactInviteActivity(Context context) {
        doNothing();
    }

    @Override
    public void goOnlineServicerChat(Context context) {
        doNothing();
    }

    /**
     * Declares Exception but never throws. It returns null after the toast, so callers must
     * null-check the enterprise model.
     */
    @Override
    public DEnterpriseModel getSelfEnterpriseSync(String contextEnterpriseCode) throws Exception {
        doNothing();
        return null;
    }
}
