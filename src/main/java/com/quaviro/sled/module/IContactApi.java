/*
 * Contract for the contact module: opening user, group, organization, account and bulletin
 * screens, building Intents for them, setting avatars, syncing contact data and launching single
 * or multi selectors. Data kinds are bit flags that can be OR-ed into one int mask. A selector is
 * set up either through a SelectorParamContext or through a title, a mask and per-kind id lists.
 * It reports back through an OnSingleSelectedListener or an OnMulitSelectedListener whose
 * onSelected returns a boolean; multi-selection results arrive as a MulitSelectedResultContext.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

import rx.Observable;

public interface IContactApi {

    /**
     * Interface fields are public static final, so callers and implementers share these same three
     * key strings.
     */
    public final static String MODEL = "model";
    public final static String ID = "id";
    public final static String NAME = "name";


    /**
     * Each data type is a single bit: USER 0x0001, GROUP 0x0002, ORGANIZATION 0x0004, ACCOUNT
     * 0x0008 and DISABLE_USER 0x0040. Kinds can be combined and tested bitwise; for example, USER
     * | GROUP = 0x0003, and (0x0003 & GROUP) is non-zero.
     */
    public final static int DATATYPE_USER = 0x0001;
    public final static int DATATYPE_GROUP = 0x0002;
    public final static int DATATYPE_ORGANIZATION = 0x0004;
    public final static int DATATYPE_ACCOUNT = 0x0008;
    public final static int DATATYPE_DISABLE_USER = 0x0040;
    /**
     * 0xFFFF sets all of the low 16 bits, so it contains every flag above, including DISABLE_USER.
     */
    public final static int DATATYPE_ALL = 0xFFFF;
    /**
     * 0xFFBF equals 0xFFFF & ~0x0040, so it contains every flag above except DISABLE_USER.
     * SelectorParamContext uses it as its default mask.
     */
    public final static int DATATYPE_ALL_WITHOUT_DISABLE = 0xFFBF;

    //群的区域类型
    //显示所有群
    public final static int GROUP_DATA_MODE_ALL = 0;
    //只显示"我加入"的群
    public final static int GROUP_DATA_MODE_ONLY_IN = 1;
    //只显示Public的群
    public final static int GROUP_DATA_MODE_ONLY_PUBLIC = 2;

    /**
     * Takes a BaseActivity rather than a plain Context, so it can only be called from that
     * activity type.
     */
    public void startChatActivity(BaseActivity activity);

    public void startContactMainActivity(Context context);

    public void startContactAccountListActivity(Context context);

    /**
     * The user card can be started directly or, through getContactUserCardIntent, built as an
     * Intent for the caller to launch. isFromChat is present in the Intent form and the
     * three-argument start form.
     */
    public void startContactUserCardActivity(Context context, String userId);

    public void startContactUserCardActivity(Context context, String userId, boolean isFromChat);

    public Intent getContactUserCardIntent(Context context, String userId, boolean isFromChat);

    /**
     * Follows the adapter row pattern: convertView is an existing row the implementer may refill,
     * and the returned View is the row to show for userId.
     */
    public View getUserListItemView(Context context, View convertView, String userId);

    public void startContactOrganizationCardActivity(Context context, String organizationId);

    public void startContactOrganizationCardActivity(Context context, String organizationId, boolean isFromChat);

    public void startContactGroupCardActivity(Context context, String groupId);

    public void startContactGroupCardActivity(Context context, String groupId, boolean isFromChat);

    public void startContactGroupJoinActivity(Context context);

    /**
     * Account cards can be opened by account id or, through the ByCode overloads, by a code
     * string. Each form also has an isFromChat variant, matching the user, organization and group
     * cards.
     */
    public void startContactAccountCardActivity(Context context, String accountId);
    public void startContactAccountCardActivity(Context context, String accountId, boolean isFromChat);

    public void startContactAccountCardActivityByCode(Context context, String code);
    public void startContactAccountCardActivityByCode(Context context, String code, boolean isFromChat);

    public void startFriendApplyList(Context context);

    public void startFriendUsersActivity(Context context, String userId);

    public void startContactInviteActivity(Context context);

    public void startContactAccountAddActivity(Context context);

    public void resetHasBaseDataFlag(String userId);

    public boolean hasBaseData(String userId);


    /**
     * Returns an rx Observable instead of a DUserModel, so the user is delivered to a subscriber
     * rather than returned directly.
     */
    public Observable<DUserModel> rxGetUserById(String userId);

    /**
     * Photo setters come in pairs per kind: one takes only the id, the other a model already
     * loaded. The user form also has an overload that takes a width.
     */
    public void setUserPhoto(ImageView imageView, String userId);

    public void setUserPhoto(ImageView imageView, String userId, int width);

    public void setUserPhoto(ImageView imageView, DUserModel user);

    public void setGroupPhoto(ImageView imageView, String groupId);

    public void setGroupPhoto(ImageView imageView, DGroupModel group);

    public void setOrganizationPhoto(ImageView imageView, String organizationId);

    public void setOrganizationPhoto(ImageView imageView, DOrganizationModel organization);

    public void setAccountPhoto(ImageView imageView, String accountId);

    public void setAccountPhoto(ImageView imageView, DAccountModel account);

    /**
     * dataType takes one of the DATATYPE_ values and says which kind of entity id refers to; the
     * same convention applies to setAvatar.
     */
    public void removeImageCache(int dataType, String id);

    public void setAvatar(ImageView imageView, int dataType, String id, String name);

    /**
     * Same as the four-argument setAvatar, with initSize and textSize passed in explicitly.
     */
    public void setAvatar(ImageView imageView, int dataType, String id, String name, int initSize, int textSize);

    public Intent makeCreateGroupIntent(Context context, Properties properties);

    public Intent makeCreateOrJoinCompanyFragmentIntent(Context context);

    public Intent makeEnterpriseInviteFragmentIntent(Context context);

    public void intoMain(BaseActivity groupFragment);

    public Intent makeServiceCategoryActivityIntent(Context context, String userId);

    public Intent makeContactGroupListIntent(Context context);

    /**
     * This overload syncs one account by id, returns its DAccountModel and may throw. The other
     * sync methods declare no checked exception and return a boolean instead.
     */
    public DAccountModel syncAccountData(String accountId) throws Exception;

    public boolean syncAccountData();
    public boolean syncFieldsData();
    public boolean syncUserData();
    public boolean syncFriendCompanyData();
    public boolean syncOrganizationData();
    public boolean syncGroupData();
    /**
     * Narrows the group sync to a single groupId.
     */
    public boolean syncGroupData(String groupId);

    /**
     * The action receives a String during the sync; the no-argument syncData takes no such
     * callback.
     */
    public boolean syncData(Method.Action1<String> loginImServerAction);

    public boolean syncData();

    public boolean initPassword(String changedPass, int errCode);
    public void startAddFriend(Context context);
    public boolean postUser(DUserModel user, JSONObject response);
    public void initSettings(DUserModel contextUser, String password);
    /**
     * A multi-selector Intent is built either from a SelectorParamContext or from a title, a
     * dataType mask and id lists named selected and ignore. Each set of lists is in user, group,
     * organization, account order, and the caller launches the returned Intent.
     */
    public Intent makeContact2MulitSelectorIntent(Context context, SelectorParamContext paramContext, OnMulitSelectedListener onMulitSelectedListener);
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType,
                                                  OnMulitSelectedListener onMulitSelectedListener,
                                                  ArrayList<String> userSelectedList,
                                                  ArrayList<String> groupSelectedList,
                                                  ArrayList<String> organizationSelectedList,
                                                  ArrayList<String> accountSelectedList,
                                                  ArrayList<String> userIgnoreList,
                                                  ArrayList<String> groupIgnoreList,
                                                  ArrayList<String> organizationIgnoreList,
                                                  ArrayList<String> accountIgnoreList);

    /**
     * The single-selector forms take selected lists but, unlike the multi forms, no ignore lists.
     */
    public Intent makeContact2SingleSelectorIntent(Context context, SelectorParamContext paramContext, OnSingleSelectedListener onSingleSelectedListener);
    public Intent makeContact2SingleSelectorIntent(Context context, String title, int dataType,
                                                   OnSingleSelectedListener onSingleSelectedListener,
                                                   ArrayList<String> userSelectedList,
                                                   ArrayList<String> groupSelectedList,
                                                   ArrayList<String> organizationSelectedList,
                                                   ArrayList<String> accountSelectedList);

    /**
     * Same as the context-based single selector, plus a groupId.
     */
    public Intent makeContactGroupUserSingleSelectorIntent(Context context, String groupId, SelectorParamContext paramContext, OnSingleSelectedListener onSingleSelectedListener);

    /**
     * Unlike the make...Intent forms, these start the selector themselves from an Activity with a
     * requestCode and return nothing. The long overloads keep the same list order as the Intent
     * builders.
     */
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener onMulitSelectedListener);
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType,
                                                   OnMulitSelectedListener onMulitSelectedListener,
                                                   ArrayList<String> userSelectedList,
                                                   ArrayList<String> groupSelectedList,
                                                   ArrayList<String> organizationSelectedList,
                                                   ArrayList<String> accountSelectedList,
                                                   ArrayList<String> userIgnoreList,
                                                   ArrayList<String> groupIgnoreList,
                                                   ArrayList<String> organizationIgnoreList,
                                                   ArrayList<String> accountIgnoreList);

    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener onSingleSelectedListener);
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType,
                                                    OnSingleSelectedListener onSingleSelectedListener,
                                                    ArrayList<String> userSelectedList,
                                                    ArrayList<String> groupSelectedList,
                                                    ArrayList<String> organizationSelectedList,
                                                    ArrayList<String> accountSelectedList);

    public Intent makeContactCompanyGroupListIntent(Context context);
    public Intent makeContactOrganizationListIntent(Context context);

    /**
     * Bulletin screens are keyed by organizationId. The send screen also takes a BulletinModel,
     * and the voice screen takes an int bulletinType.
     */
    public void startBulletinListActivity(Context context, String organizationId);

    public void startBulletinSendActivity(Context context, String organizationId, BulletinModel reBulletin);

    public void startBulletinPicActivity(Context context, String organizationId);

    public void startBulletinVoiceActivity(Context context, String organizationId, int bulletinType);
    /**
     * The parameter is named activity but is typed Context, so any Context is accepted.
     */
    public void startBulletinEditActivity(Context activity, String organizationId);

    public void startBulletinSelectorActivity(Context context, String organizationId);

    /**
     * onSuccess receives a JSONObject. bulletin and defaultProperties are passed in alongside the
     * Context.
     */
    public void createGroup(Context context, boolean bulletin, Properties defaultProperties, Method.Action1<JSONObject> onSuccess);

    public void joinGroup(Context context, String groupId, String inviteCode);

    /**
     * Bulletin detail is available both as an Intent to launch and as a direct start, each keyed
     * by bulletinId.
     */
    public Intent makeBulletinDetailActivityIntent(Context context, String bulletinId);

    public void startBulletinDetailActivity(Context context, String bulletinId);

    /**
     * Declared without public, but interface methods are implicitly public, so this one is as
     * visible as the others.
     */
    void goOnlineServicerChat(Context context);

    /**
     * Blocking call that returns a DEnterpriseModel for enterpriseId and may throw.
     */
    public DEnterpriseModel getSelfEnterpriseSync(String enterpriseId) throws Exception;

    /**
     * Holds the outcome of a multi selection as four SelectorModel lists, one per kind. A list
     * that is never set stays null, so readers must handle null as well as empty.
     */
    public static class MulitSelectedResultContext{
        protected ArrayList<SelectorModel> userList;
        protected ArrayList<SelectorModel> groupList;
        protected ArrayList<SelectorModel> organizationList;
        protected ArrayList<SelectorModel> accountList;
        /**
         * The getters return the stored list itself, not a copy, so changes made through one
         * reference are seen by every holder of this context.
         */
        public ArrayList<SelectorModel> getUserList() {
            return userList;
        }
        public void setUserList(ArrayList<SelectorModel> userList) {
            this.userList = userList;
        }
        public ArrayList<SelectorModel> getGroupList() {
            return groupList;
        }
        public void setGroupList(ArrayList<SelectorModel> groupList) {
            this.groupList = groupList;
        }
        public ArrayList<SelectorModel> getOrganizationList() {
            return organizationList;
        }
        public void setOrganizationList(ArrayList<SelectorModel> organizationList) {
            this.organizationList = organizationList;
        }
        public ArrayList<SelectorModel> getAccountList() {
            return accountList;
        }
        public void setAccountList(ArrayList<SelectorModel> accountList) {
            this.accountList = accountList;
        }
    }

    /**
     * Bundles every selector option. By default the mask is DATATYPE_ALL_WITHOUT_DISABLE (0xFFBF),
     * the group mode is GROUP_DATA_MODE_ONLY_IN (1), both enterprise flags are false, and the
     * title and all sixteen id lists are null until set.
     */
    public static class SelectorParamContext{
        protected int dataType = DATATYPE_ALL_WITHOUT_DISABLE;//默认所有
        protected int groupDataMode = GROUP_DATA_MODE_ONLY_IN;//默认显示自己加入的群
        protected boolean hasSelfEnterprise = false;//默认无"同企业"选项
        protected boolean onlySelfEnterpriseUser = false;//是否只显示同企业人员
        /**
         * Four families of four lists each, in user, group, organization, account order: Selected,
         * In, Ignore and FixSelected. The class only stores them and does not check that an id
         * appears in just one family.
         */
        protected ArrayList<String> userSelectedList;
        protected ArrayList<String> groupSelectedList;
        protected ArrayList<String> organizationSelectedList;
        protected ArrayList<String> accountSelectedList;
        protected ArrayList<String> userInList;
        protected ArrayList<String> groupInList;
        protected ArrayList<String> organizationInList;
        protected ArrayList<String> accountInList;
        protected ArrayList<String> userIgnoreList;
        protected ArrayList<String> groupIgnoreList;
        protected ArrayList<String> organizationIgnoreList;
        protected ArrayList<String> accountIgnoreList;
        protected ArrayList<String> userFixSelectedList;
        protected ArrayList<String> groupFixSelectedList;
        protected ArrayList<String> organizationFixSelectedList;
        protected ArrayList<String> accountFixSelectedList;
        protected String title;

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public int getDataType() {
            return dataType;
        }
        /**
         * Stores any int unchecked. A valid mask is a combination of DATATYPE_ flags; for example,
         * DATATYPE_USER | DATATYPE_ACCOUNT gives 0x0009.
         */
        public void setDataType(int dataType) {
            this.dataType = dataType;
        }
        public int getGroupDataMode() {
            return groupDataMode;
        }
        /**
         * Intended values are the GROUP_DATA_MODE_ constants 0, 1 and 2, but any int is stored as
         * is.
         */
        public void setGroupDataMode(int groupDataMode) {
            this.groupDataMode = groupDataMode;
        }
        public boolean isHasSelfEnterprise() {
            return hasSelfEnterprise;
        }
        public void setHasSelfEnterprise(boolean hasSelfEnterprise) {
            this.hasSelfEnterprise = hasSelfEnterprise;
        }
        public boolean isOnlySelfEnterpriseUser() {
            return onlySelfEnterpriseUser;
        }
        public void setOnlySelfEnterpriseUser(boolean onlySelfEnterpriseUser) {
            this.onlySelfEnterpriseUser = onlySelfEnterpriseUser;
        }
        /**
         * Setters keep the caller's list reference rather than a copy, so later edits to that list
         * change what this context holds.
         */
        public ArrayList<String> getUserSelectedList() {
            return userSelectedList;
        }
        public void setUserSelectedList(ArrayList<String> userSelectedList) {
            this.userSelectedList = userSelectedList;
        }
        public ArrayList<String> getGroupSelectedList() {
            return groupSelectedList;
        }
        public void setGroupSelectedList(ArrayList<String> groupSelectedList) {
            this.groupSelectedList = groupSelectedList;
        }
        public ArrayList<String> getOrganizationSelectedList() {
            return organizationSelectedList;
        }
        public void setOrganizationSelectedList(ArrayList<String> organizationSelectedList) {
            this.organizationSelectedList = organizationSelectedList;
        }
        public ArrayList<String> getAccountSelectedList() {
            return accountSelectedList;
        }
        public void setAccountSelectedList(ArrayList<String> accountSelectedList) {
            this.accountSelectedList = accountSelectedList;
        }
        public ArrayList<String> getUserInList() {
            return userInList;
        }
        public void setUserInList(ArrayList<String> userInList) {
            this.userInList = userInList;
        }
        public ArrayList<String> getGroupInList() {
            return groupInList;
        }
        public void setGroupInList(ArrayList<String> groupInList) {
            this.groupInList = groupInList;
        }
        public ArrayList<String> getOrganizationInList() {
            return organizationInList;
        }
        public void setOrganizationInList(ArrayList<String> organizationInList) {
            this.organizationInList = organizationInList;
        }
        public ArrayList<String> getAccountInList() {
            return accountInList;
        }
        public void setAccountInList(ArrayList<String> accountInList) {
            this.accountInList = accountInList;
        }
        public ArrayList<String> getUserIgnoreList() {
            return userIgnoreList;
        }
        public void setUserIgnoreList(ArrayList<String> userIgnoreList) {
            this.userIgnoreList = userIgnoreList;
        }
        public ArrayList<String> getGroupIgnoreList() {
            return groupIgnoreList;
        }
        public void setGroupIgnoreList(ArrayList<String> groupIgnoreList) {
            this.groupIgnoreList = groupIgnoreList;
        }
        public ArrayList<String> getOrganizationIgnoreList() {
            return organizationIgnoreList;
        }

        public void setOrganizationIgnoreList(ArrayList<String> organizationIgnoreList) {
            this.organizationIgnoreList = organizationIgnoreList;
        }

        public ArrayList<String> getAccountIgnoreList() {
            return accountIgnoreList;
        }

        public void setAccountIgnoreList(ArrayList<String> accountIgnoreList) {
            this.accountIgnoreList = accountIgnoreList;
        }

        public ArrayList<String> getUserFixSelectedList() {
            return userFixSelectedList;
        }

        public void setUserFixSelectedList(ArrayList<String> userFixSelectedList) {
            this.userFixSelectedList = userFixSelectedList;
        }

        public ArrayList<String> getGroupFixSelectedList() {
            return groupFixSelectedList;
        }

        public void setGroupFixSelectedList(ArrayList<String> groupFixSelectedList) {
            this.groupFixSelectedList = groupFixSelectedList;
        }

        public ArrayList<String> getOrganizationFixSelectedList() {
            return organizationFixSelectedList;
        }

        public void setOrganizationFixSelectedList(ArrayList<String> organizationFixSelectedList) {
            this.organizationFixSelectedList = organizationFixSelectedList;
        }

        public ArrayList<String> getAccountFixSelectedList() {
            return accountFixSelectedList;
        }

        public void setAccountFixSelectedList(ArrayList<String> accountFixSelectedList) {
            this.accountFixSelectedList = accountFixSelectedList;
        }

    }

    /**
     * Concrete base for both selector listeners. getExtraView returns null unless a subclass
     * overrides it to give the selector activity an extra View.
     */
    public static class OnSelectedListener{
        public View getExtraView(BaseActivity selectorActivity){
            return null;
        }
    }
    /**
     * A class rather than an interface, so callers override only what they need. The default
     * onSelected returns false, reporting the selection as not handled.
     */
    public static class OnSingleSelectedListener extends OnSelectedListener {
        /**
         * onSingleSelectedListener
         * @param id 选中的id
         * @param value 选中的显示在输入框的文本
         * @param model 选中的模型
         * @return true 表示已经处理
         */
        public boolean onSelected(Activity selectorActivity, String id, String value, Object model) {
            return false;
        }
    }

    /**
     * Both hooks default to false. onSelectBefore receives the current selection count and a tag;
     * onSelected receives the activity and a MulitSelectedResultContext.
     */
    public static class OnMulitSelectedListener extends OnSelectedListener {

        public boolean onSelectBefore(int currentCount, Object tag){
            return false;
        }

        /**
         * 获取选中的结果
         * @param selectorActivity 选中用户的容器
         * @return 是否已处理
         */
        public boolean onSelected(Activity selectorActivity,MulitSelectedResultContext context){
            return false;
        }

    }



}
