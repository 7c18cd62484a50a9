/*
 * Reads and writes microblog account rows of the BlogAccountModel table through ActiveAndroid
 * queries, and keeps a comment counter and a mention counter per account in SharedPrefManager.
 * Rows are found mostly by accountInstanceId, sometimes together with accountType, accountName or
 * isSelf, and the rows with isSelf=1 are the ones the "self" queries and the counter helpers work
 * on. Each counter key is the accountInstanceId text followed by the accountType, so the counter
 * helpers first load those accounts and then read or reset each key. Every method that returns a
 * list swallows query exceptions and hands back an empty list instead.
 */
package com.quaviro.sled.dao;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;

/***
 * 微博数据库操作类
 *
 */
public class MicroblogOperateApi {

    private static final String TAG = "MicroblogOperateApi";

    /***
     * 保存或更新微博模型
     *
     * @param microblogAccountModel
     */
    public static void saveMicroblogAccount(BlogAccountModel microblogAccountModel) {
        // A null model is ignored; otherwise the row is matched on the pair (accountInstanceId,
        // accountType), so one instance id can have one row per type.
        if (microblogAccountModel != null) {
            BlogAccountModel accountModel = new Select().from(BlogAccountModel.class)
                    .where("accountInstanceId=? and accountType=?", microblogAccountModel.getAccountInstanceId(), microblogAccountModel.getAccountType())
                    .limit(1).executeSingle();
            if (accountModel == null) {
                LogPrint.debug(microblogAccountModel);
                microblogAccountModel.save();
            } else {
                // On an existing row only accountName and isSelf are overwritten; other fields of
                // the passed model are not written to the database.
                new Update(BlogAccountModel.class).set("accountName=? , isSelf=?", microblogAccountModel.getAccountName(), microblogAccountModel.getIsSelf())
                        .where("accountInstanceId=? and accountType=?", microblogAccountModel.getAccountInstanceId(), microblogAccountModel.getAccountType()).execute();
                LogPrint.debug("update success "+microblogAccountModel.getAccountName());
            }
        }
    }

    /***
     * 查询数据库中是否存在该微博账号(根据accountInstanceId)
     *
     * @param userId
     * @return 存在返回true，否则返回false
     */
    public static boolean isSlefAccountByAccountId(String userId) {
        // Matches on accountInstanceId alone, so it returns true for any stored account with that
        // id, whatever its type or isSelf value; isSelfMicroblogAccount also checks isSelf.
        BlogAccountModel model = (BlogAccountModel) new Select().from(BlogAccountModel.class).where("accountInstanceId=?", userId).executeSingle();
        if (model != null)
            return true;
        else
            return false;
    }

    /***
     * 查询微博
     *
     * @param contactWbId 联系人id
     * @return 如果有微博账号绑定返回微博id，如果没有绑定返回null
     */
    public static String getWbIdByContactId(String contactWbId) {
        // When a row exists, the value returned is the same string that was passed in, because the
        // query matches on it; in effect this tests existence and echoes the id.
        if (contactWbId != null) {
            BlogAccountModel model = (BlogAccountModel) new Select().from(BlogAccountModel.class)
                    .where("accountInstanceId=?", contactWbId).executeSingle();
            if (model != null)
                return model.getAccountInstanceId();
            else
                return null;
        } else {
            return null;
        }
    }

    /***
     * 获取指定查询用户的实体对象
     *
     * @param accountInstanceId
     */
    public static BlogAccountModel getBlogAccountModel(String accountInstanceId) {
        // Returns null when nothing matches; if the id exists under several types, only one of
        // those rows comes back.
        return new Select().from(BlogAccountModel.class).where("accountInstanceId=?", accountInstanceId).executeSingle();
    }

    public static BlogAccountModel getBlogAccountModelByAccountId(String accountId) {
        // Matches the accountId column, which is not the accountInstanceId column used by most
        // other lookups here.
        return new Select().from(BlogAccountModel.class).where("accountId=?", accountId).executeSingle();
    }

    /***
     * 获取全部的账户
     */
    public static List<BlogAccountModel> getAllMicroblogAccount() {
        // The empty list made here is what callers get if the query throws, so a failure reaches
        // them as an empty result rather than an exception.
        List<BlogAccountModel> accountModels = new ArrayList<BlogAccountModel>();
        try {
            accountModels = new Select().from(BlogAccountModel.class).execute();
        } catch (Exception e) {
        }
        return accountModels;
    }

    /**
     * 更新blog为非自己账号
     *
     * @param accountId
     */
    public static void updateBlogAccountModel(String accountId) {
        // Sets isSelf to 0 on the rows whose accountId matches; no row is deleted.
        new Update(BlogAccountModel.class).set("isSelf=?", 0)
                .where("accountId=?", accountId).execute();
    }

    /***
     * 获取账户名不等于指定名称的全部账户
     */
    public static List<BlogAccountModel> getAllMicroblogAccount(String userId, String selfName) {
        List<BlogAccountModel> accountModels = new ArrayList<BlogAccountModel>();
        try {
            // Only selfName filters the rows and userId takes no part. Rows whose accountName is
            // NULL are also left out, because != never matches NULL in SQL.
            accountModels = new Select().from(BlogAccountModel.class).where("accountName!=?", selfName).execute();
        } catch (Exception e) {
        }
        return accountModels;
    }

    /***
     * 通过群组Id 获取微博账号
     *
     * @param groupId
     */
    public static BlogAccountModel getBlogAccountModelByGroupId(String groupId) {
        // Only accountType 1 is accepted, so an id stored under any other type gives null.
        return new Select().from(BlogAccountModel.class).where("accountInstanceId=? and accountType=?", groupId, 1).executeSingle();
    }

    /***
     * 删除自己以外的微博订阅账户
     *
     * @param userId
     */
    public static void deleteSelfMicroblogAccount(Context context, String userId) {
        // Null or empty ids do nothing. The counters are reset before the delete because
        // clearSettingsDynamicNum finds accounts by isSelf=1, and those rows would be gone
        // afterwards; it resets every such account, including the one with the kept id.
        if (userId != null && !userId.equals("")) {
            clearSettingsDynamicNum(context);
            // Removes isSelf=1 rows whose id differs from userId and whose type is not 0; rows of
            // type 0 or with the user's own id stay.
            new Delete().from(BlogAccountModel.class).where("isSelf=1 and accountInstanceId!=? and accountType!=?", userId, 0).execute();
        }
    }

    /***
     * 查询自己的微博账户以外的微博信息
     *
     * @param userId
     */
    public static List<BlogAccountModel> getOtherSelfMicroblogAccount(String userId) {
        List<BlogAccountModel> accountModels = new ArrayList<BlogAccountModel>();
        try {
            // Uses the same filter as the delete in deleteSelfMicroblogAccount, so it lists
            // exactly the rows that method would remove.
            accountModels = new Select().from(BlogAccountModel.class).where("isSelf=1 and accountInstanceId!=? and accountType!=?", userId, 0).execute();
        } catch (Exception e) {
        }
        return accountModels;
    }


    /***
     * 根据用户Id 获取用户所在微博的信息
     *
     * @param userId
     */
    public static BlogAccountModel getMicroblogAccountByUserId(String userId) {
        // If the query throws, the blank model made here is returned; if it only finds nothing,
        // the query's result is returned as is, which other methods in this class treat as
        // possibly null.
        BlogAccountModel accountModel = new BlogAccountModel();
        try {
            accountModel = (BlogAccountModel) new Select().from(BlogAccountModel.class).where("accountInstanceId=?", userId).executeSingle();
        } catch (Exception e) {
        }
        return accountModel;
    }

    /***
     * 是否是自己的微博账号
     *
     * @param userId
     */
    public static boolean isSelfMicroblogAccount(String userId) {
        try {
            // A query failure counts as "not own" rather than propagating.
            BlogAccountModel model = (BlogAccountModel) new Select().from(BlogAccountModel.class).where("accountInstanceId=? and isSelf=?", userId, 1).executeSingle();
            if (model != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /***
     * 获取本人的全部微博账户
     */
    public static List<BlogAccountModel> getSelfMicroblogAccount() {
        List<BlogAccountModel> accountModels = new ArrayList<BlogAccountModel>();
        try {
            // Both counter helpers below iterate this list; an empty result makes them do nothing.
            accountModels = new Select().from(BlogAccountModel.class).where("isSelf=?", 1).execute();
        } catch (Exception e) {
        }
        return accountModels;
    }

    /***
     * 根据账户名获取微博账户
     *
     * @param name
     */
    public static List<BlogAccountModel> getMicroblogAccountByUserName(String name) {
        List<BlogAccountModel> accountModels = new ArrayList<BlogAccountModel>();
        try {
            accountModels = new Select().from(BlogAccountModel.class).where("accountName=?", name).execute();
        } catch (Exception e) {
        }
        return accountModels;
    }

    /***
     * 查询当前登陆的微博账户
     *
     * @param userId      登陆的UserId
     * @param accountName 登陆用户名
     * @param accountType 登陆类型
     */
    public static BlogAccountModel getCurrentMicroblogAccount(String userId, String accountName, int accountType) {

        // All three values must match, so a row whose accountName changed no longer matches the
        // old name.
        return new Select().from(BlogAccountModel.class).where("accountInstanceId=? and accountName=? and accountType=?", userId, accountName, accountType).executeSingle();
    }

    /***
     * 根据账户类型获取微博账号
     */
    public static List<BlogAccountModel> getPrivateMicroblogAccount(int accountType) {
        List<BlogAccountModel> accountModels = new ArrayList<BlogAccountModel>();
        try {
            accountModels = new Select().from(BlogAccountModel.class).where("accountType=?", accountType).execute();
        } catch (Exception e) {
        }
        return accountModels;
    }

    /***
     * 数据数量
     */
    public static int getBlogAccountAcount() {
        // Counts every row, whatever its isSelf or type.
        return new Select().from(BlogAccountModel.class).count();
    }

    /***
     * 是否已经加入数据库
     *
     * @param id
     */
    public static boolean isHasBlogAccountData(String id) {
        // Same test as isSlefAccountByAccountId, done as a COUNT query.
        int num = new Select().from(BlogAccountModel.class).where("accountInstanceId=?", id).count();
        return num > 0;
    }

    /***
     * 获取全部动态数字
     */
    public static int getSettingsDynamicNum(Context context) {
        SharedPrefManager manager = SharedPrefManager.getInstance(context);
        int sum = 0;
        List<BlogAccountModel> accountModels = getSelfMicroblogAccount();
        if (accountModels.size() > 0) {
            for (int i = 0; i < accountModels.size(); i++) {
                BlogAccountModel accountModel = accountModels.get(i);
                // For example, id "123" with type 2 gives key "1232"; if that key holds 3 comments
                // and 1 mention and a second account's key holds 0 and 2, the method returns 6.
                sum = sum + manager.getDynamicCommentNum(accountModel.getAccountInstanceId() + accountModel.getAccountType())
                        + manager.getDynamicMentionNum(accountModel.getAccountInstanceId() + accountModel.getAccountType());
            }
        }
        return sum;
    }

    /***
     * 清理所有动态数字
     */
    public static void clearSettingsDynamicNum(Context context) {
        SharedPrefManager manager = SharedPrefManager.getInstance(context);
        List<BlogAccountModel> accountModels = getSelfMicroblogAccount();
        if (accountModels.size() > 0) {
            for (int i = 0; i < accountModels.size(); i++) {
                BlogAccountModel accountModel = accountModels.get(i);
                // Both counters of each isSelf=1 account are set to 0; counters of other accounts
                // are left as they are.
                manager.setDynamicCommentNum(accountModel.getAccountInstanceId() + accountModel.getAccountType(), 0);
                manager.setDynamicMentionNum(accountModel.getAccountInstanceId() + accountModel.getAccountType(), 0);
            }
        }
    }

    /**
     * Looks the account up as type 1; when found, zeroes its two counters and passes the combined
     * counter key, not the bare id, to updateBlogAccountModel, which matches it against accountId.
     */
    public static void setUnGroupDynamic(Context context, String id) {
        BlogAccountModel model = getBlogAccountModelByGroupId(id);
        if (model != null) {
            SharedPrefManager manager = SharedPrefManager.getInstance(context);
            manager.setDynamicCommentNum(model.getAccountInstanceId() + model.getAccountType(), 0);
            manager.setDynamicMentionNum(model.getAccountInstanceId() + model.getAccountType(), 0);
            updateBlogAccountModel(model.getAccountInstanceId() + model.getAccountType());
        }
    }

    /***
     * @param context
     * @param id      动态计数的键
     * @return 动态数字总数
     */
    public static int getDynamicNum(Context context, String id) {
        // id is used as is, so it must already be the combined key, such as "1232".
        SharedPrefManager manager = SharedPrefManager.getInstance(context);
        return manager.getDynamicCommentNum(id) + manager.getDynamicMentionNum(id);
    }

}
