/*
 * Stands in for the microblog module behind IMicroblogApi. Each interface method calls the
 * inherited doNothing() and then returns, returns false or returns null. No blog screen, fragment
 * or Intent is produced, and no post, follow or unread-count data is stored or read. Boolean
 * results are always false, so every sync and save reports failure and every account reports as
 * not followed. The JSON getters return null, so a save followed by a get never round-trips.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.IMicroblogApi;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EmptyMicroblogApi extends EmptyApi implements IMicroblogApi {
    @Override
    String getModuleName() {
        // A fixed literal is returned, not a resource, so the name does not change with the app
        // locale.
        return "动态";
    }

    @Override
    public void goBlogAboutMeActivity(Context ctx, BlogAccountModel accountModel, String interfaceStr, String title) {
        doNothing();
    }

    @Override
    public void startBlogAboutMeActivity(Activity ctx, BlogAccountModel accountModel, String interfaceStr, String title) {
        doNothing();
    }

    @Override
    public void goMicroblogAttentionActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goMicroblogFansActivity(Context ctx) {
        doNothing();
    }

    @Override
    public Intent getFavorBlogMainActivityIntent(Context ctx) {
        doNothing();
        return null;
    }

    @Override
    public void startBlogMainActivity(Context context) {
        doNothing();
    }


    @Override
    public Intent getBlogMainActivityIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public ABlogListFragment createBlogListFragment(String blogListInterface, String blogListKey, String reqPath, HashMap<String, String> params, BlogListFragmentListener listener) {
        doNothing();
        return null;
    }

    @Override
    public Intent getTweetActivityIntent(Context ctx) {
        doNothing();
        return null;
    }

    @Override
    public void tweetMicroblog(Activity activity) {
        doNothing();
    }

    @Override
    public void startTweetActivity(Context ctx, BlogAccountModel accountId) {
        doNothing();
    }


    @Override
    public void startBlogListActivity(Context ctx, String blogListInterface, String title, String blogListKey, String reqPath, HashMap<String, String> params) {
        doNothing();
    }

    @Override
    public void tweetDprtMicroblog(Activity activity, String dprtId, String dprtName) {
        doNothing();
    }

    @Override
    public void tweetGroupMicroblog(Activity activity, String groupId, String groupName) {
        doNothing();
    }

    @Override
    public void startGroupBlogListActivity(Context ctx, String blogListInterface, String title, String blogListKey, String reqPath, HashMap<String, String> params) {
        doNothing();
    }

    @Override
    public void startGroupBlogListActivity(Context activity, DGroupModel dGroup) {
        doNothing();
    }

    @Override
    public Intent getBlogDetailIntent(Context ctx) {
        doNothing();
        return null;
    }

    @Override
    public void startBlogDetail(Context ctx, String blogId) {
        doNothing();
    }

    @Override
    public void startBlogDetail(Context context, BlogModel blogModel) {
        doNothing();
    }

    @Override
    public void shareDiskToWb(Activity ctx, String diskPath, String size, long leng) {
        doNothing();
    }

    @Override
    public void shareToWb(Activity ctx, String companyId, String filePath) {
        doNothing();
    }

    @Override
    public void goMicroblogCardActivity(Context context, String interfaceStr, String cardValue, int subBlogType) {
        doNothing();
    }

    @Override
    public void startMicroblogCardActivity(Activity ctx, String interfaceStr, BlogAccountModel item, int subBlogType) {
        doNothing();
    }

    @Override
    public void goMicroblogEditActivity(Context ctx, String titleAndContent) {
        doNothing();
    }

    @Override
    public void startMicroblogPictureActivity(Activity activity, int requestCode, ArrayList<String> paths, ArrayList<String> names, ArrayList<String> description) {
        doNothing();
    }

    @Override
    public void goMicroblogMyDraftsActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goMicroblogProjectTopicListActivity(Context ctx, String interfaceStr, int subBlogType) {
        doNothing();
    }

    @Override
    public void goProjectDetailActivity(Context context, String projectId) {
        doNothing();
    }

    @Override
    public void setCommentMeBlogIsRead(String interfaceStr) {
        doNothing();
    }

    @Override
    public void setMentionMeBlogIsRead(String interfaceStr) {
        doNothing();
    }

    @Override
    public boolean syncBlogAccountData(String interfaceStr) {
        doNothing();
        return false;
    }

    @Override
    public boolean syncSelfNotReadCount(Context context) {
        doNothing();
        return false;
    }

    @Override
    public boolean saveMicroblogNotReadData(Context ctx, JSONObject jsonarray) {
        doNothing();
        return false;
    }

    @Override
    public JSONObject getSelfNotReadCount() {
        doNothing();
        return null;
    }

    @Override
    public void saveBlogAccountModelData(Context ctx, JSONObject obj) {
        doNothing();
    }

    @Override
    public JSONObject getMentionMeBlog(String accountInstanceID) {
        doNothing();
        return null;
    }

    @Override
    public boolean isAttention(String accountID, int accountType) {
        doNothing();
        return false;
    }

    @Override
    public boolean cancelAttention(String accountID, int accountType) {
        doNothing();
        return false;
    }

    @Override
    public void attentAccount(Context context, String companyId, Method.Action1 callback) {
        doNothing();
    }

    @Override
    public void startBlogSquare(Context context) {
        doNothing();
    }

    @Override
    public void goBlogTopicListActivity(Context context, String topic) {
        doNothing();
    }

    @Override
    public void shareLinkToChat(Activity activity, String title, String text, String link) {
        doNothing();
    }

    @Override
    public void shareBlogToChat(Activity activity, BlogModel blogModel) {
        doNothing();
    }

}
