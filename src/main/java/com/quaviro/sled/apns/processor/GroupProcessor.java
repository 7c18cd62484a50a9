/*
 * Turns group control messages into readable system text and applies their effects to local group
 * data. onProcess hands control-type messages to processGroupCtr, which wraps processGroupCtrCore
 * and falls back to storing the raw content if anything throws. The core parses the content as
 * JSON and branches on its integer "cmd". Each branch compares user ids with the logged-in user to
 * write "你" in place of names, updates group records and the invalid-group list, and sends local
 * broadcasts. Many branches also call sleepSync, which refreshes contacts and the group on a
 * background thread after a delay. Finally the keyword is set to the new content, the message is
 * saved, and its visibility is returned.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupProcessor extends ProcessorBase{
    private final String Tag = GroupProcessor.class.getSimpleName();

    public GroupProcessor(Context context){
        super(context);
    }

    /**
     * Runs the base processing first, and only control-type messages go further. The result of
     * processGroupCtr is ignored, so this always returns false.
     */
    @Override
    public boolean onProcess(MessageModel msg) {
        super.onProcess(msg);
        //群组控制消息
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL){
            processGroupCtr(mContext, msg);
        }
        return false;
    }

    /**
     * 处理群组的控制消息
     *
     * @return 是否展示
     */
    public static boolean processGroupCtr(Context context, MessageModel msg){
        // Any parse or processing error is caught here. The content is then stored as received,
        // the keyword mirrors it, and the message is reported as shown.
        String rawContent = msg.getContent();
        try {
            LogPrint.debug("ctrl msg content: " + msg.getContent());
            return processGroupCtrCore( context,  msg);
        }
        catch (Exception e){
            e.printStackTrace();
            msg.setContent(rawContent);
            MessageOperateApi.updateMsgContent(msg);
            msg.setKeyword(msg.getContent());
            MessageOperateApi.updateMsgKeyword(msg);
        }
        return true;
    }

    /**
     * Starts a new thread on every call, waits 3000 ms, then syncs all user data and after that
     * the given group. Calls are not merged, so each branch that calls this starts its own thread.
     * Any failure is printed and dropped, so the caller gets neither a result nor an error.
     */
    protected static void sleepSync(final String groupId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    ModuleApiManager.getContactApi().syncUserData();
                    ModuleApiManager.getContactApi().syncGroupData(groupId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Throws on malformed content or on a missing required key, leaving recovery to
     * processGroupCtr. Returns the message's visibility after the branch for its cmd has run.
     */
    public static boolean processGroupCtrCore(Context context, MessageModel msg) throws Exception{
        JSONObject json = new JSONObject(msg.getContent());
        // getInt throws if "cmd" is absent or not numeric, which sends the message to the caller's
        // fallback before any state is changed.
        int cmd = json.getInt("cmd");

        String loginUserId = "";
        String loginUserName = "";
        // The login identity comes from the auth module first. If any step of that chain throws,
        // the id comes from shared preferences and the name from the local user table, and the
        // name stays "" when that user is unknown.
        try {
            loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
            loginUserName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
        }
        catch (Exception e){
            e.printStackTrace();
            loginUserId = SharedPrefManager.getInstance(context).getLoginUserId();
            DUserModel loginUser = DUserModel.getUserById(loginUserId);
            if(loginUser != null)
                loginUserName = loginUser.getName();
        }

        // Keeps loginUserId non-null, so later calls such as loginUserId.equals(...) in case 0's
        // loop and in case 8 cannot throw, and a missing login id simply matches nobody.
        if(loginUserId == null){
            loginUserId = "";
        }

        JSONObject params = null;
        switch (cmd) {
            case 0: {
                //群成员增加
                msg.setContent("");
                String fromName = msg.getFromName();
                if(msg.getFromId().equals(loginUserId))
                    fromName = "你";

                String paramsString = json.getString("params");
                // "params" may be a single object or an array, and wrapping lets both take the
                // same path. For example {"user_id":"7","user_name":"A"} becomes [{...}], an array
                // of length 1.
                if(!paramsString.startsWith("["))
                    paramsString = "["+paramsString+"]";
                JSONArray jsonOfarray = new JSONArray(paramsString);
                if(jsonOfarray.length() == 1){
                    JSONObject p = jsonOfarray.getJSONObject(0);
                    String userId = p.getString("user_id");
                    String userName = p.getString("user_name");
                    if(userId.equals(loginUserId))
                        userName = "你";
                    // A sender who added themselves gets the "joined" wording; otherwise the text
                    // names both the adder and the added user.
                    if(msg.getFromId().equals(userId)){
                        msg.setContent(String.format("%s加入了群组", fromName));
                    }else{
                        msg.setContent(String.format("%s将%s加入了群组", fromName, userName));
                    }
                    // When the login user is the one added, the group is taken off the
                    // invalid-group list, undoing what cases 1, 2 and 3 save.
                    if(userId.equals(loginUserId)){
                        SharedPrefManager.getInstance(context).removeInvalidGroupId(msg.getToId());
                    }
                }
                else {
                    String usernames = "";
                    for (int i = 0; i < jsonOfarray.length(); i++) {
                        JSONObject p = jsonOfarray.getJSONObject(i);
                        String un = p.getString("user_name");
                        String userId = p.getString("user_id");
                        if(loginUserId.equals(userId)){
                            SharedPrefManager.getInstance(context).removeInvalidGroupId(msg.getToId());
                            un = "你";
                        }
                        usernames = usernames + un + "、";
                    }
                    // Drops the trailing separator: users A and B build "A、B、", which becomes
                    // "A、B". An empty array also reaches this branch, where substring(0, -1)
                    // throws and the caller's fallback applies.
                    usernames = usernames.substring(0, usernames.length() - 1);
                    msg.setContent(String.format("%s将%s加入了群组", fromName, usernames));
                }


                // The sync uses toId, while the broadcast below carries talkWithId.
                sleepSync(msg.getToId());

                Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                intent.putExtra("groupId", msg.getTalkWithId());
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
                break;
            }
            case 1: {
                //群成员减少
                params = new JSONObject(json.getString("params"));
                // Missing keys default to "", so an absent user_id can match the login user only
                // when loginUserId is also "".
                String userId = params.has("user_id") ? params.getString("user_id") : "";
                String username = params.has("user_name") ? params.getString("user_name") : "";
                String groupId = params.has("group_id") ? params.getString("group_id") : "";

                if (userId.equals(loginUserId)) {
                    // When the login user is the one who left, the group id is recorded as
                    // invalid.
                    SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);
                    msg.setContent("你已经退出群组");
                } else {
                    msg.setContent(String.format("%s已经退出群组", username));
                }

                // 删除群用户
                DGroupModel groupModel = DGroupModel.getById(groupId);
                // Only a group already stored locally loses the member; an unknown group id
                // changes nothing here.
                if (groupModel != null) {
                    groupModel.removeUser(userId);
                }

                Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                intent.putExtra("groupId", msg.getTalkWithId());
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
                break;
            }
            case 2: {
                // 群用户批量移除
                String paramsJson = json.getString("params");
                DGroupModel groupModel = null;
                // "params" may hold an array of removed users or a single object, and the two
                // branches differ in when they sync.
                if (paramsJson.startsWith("[")){
                    JSONArray jsonArray = new JSONArray(paramsJson);
                    String groupId = null;
                    String userId;
                    String username;
                    boolean exitUser = false;
                    ArrayList<String> exitUsers = new ArrayList<>();
                    JSONObject jsonObject;
                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        // 仅需在首条记录中取到群ID
                        if (i == 0) {
                            groupId = jsonObject.has("group_id") ? jsonObject.getString("group_id") : "";
                            groupModel = DGroupModel.getById(groupId);
                        }

                        userId = jsonObject.has("user_id") ? jsonObject.getString("user_id") : "";
                        username = jsonObject.has("user_name") ? jsonObject.getString("user_name") : "";

                        // The login user's own entry sets a flag instead of adding a name. For
                        // example, entries for the login user and user Li give exitUser true and
                        // exitUsers ["Li"].
                        if (userId.equals(loginUserId)) {
                            exitUser = true;
                        } else {
                            exitUsers.add(username);
                        }
                    }

                    String exitUserNames = ArrayUtil.join(exitUsers, "、");

                    // The sender check comes first, so a removal sent by the login user is
                    // reported as their action even if they appear in the list.
                    if (msg.getFromId().equals(loginUserId)) {
                        msg.setContent(String.format("你已经把%s请出群组", exitUserNames));
                    } else {
                        // When someone else removed the login user, the local group is deleted and
                        // its id marked invalid. The text starts with "你", adds "和" plus the other
                        // names only when there are any, and ends with the sender's name as
                        // administrator.
                        if (exitUser) {
                            if (groupModel != null) {
                                groupModel.delete();
                            }

                            SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);

                            StringBuilder builder = new StringBuilder("你");
                            if (!TextUtils.isEmpty(exitUserNames)) {
                                builder.append("和").append(exitUserNames);
                            }

                            builder.append(String.format("已经被管理员（%s）请出群组", msg.getFromName()));
                            msg.setContent(builder.toString());
                        } else {
                            msg.setContent(String.format("%s已经退出群组", exitUserNames));
                        }
                    }

                    // This branch syncs the group even after deleting it locally. The
                    // single-object branch below skips the sync when the login user was removed.
                    sleepSync(groupId);
                } else {
                    JSONObject jsonObject = new JSONObject(paramsJson);
                    String userId = jsonObject.has("user_id") ? jsonObject.getString("user_id") : "";
                    String username = jsonObject.has("user_name") ? jsonObject.getString("user_name") : "";
                    String groupId = jsonObject.has("group_id") ? jsonObject.getString("group_id") : "";
                    groupModel = DGroupModel.getById(groupId);

                    // Same precedence as the array branch: the sender check first, then whether
                    // the login user is the one removed, then any other member.
                    if (msg.getFromId().equals(loginUserId)) {
                        msg.setContent(String.format("你已经把%s请出群组", username));
                        sleepSync(groupId);
                    } else if (userId.equals(loginUserId)) {
                        if (groupModel != null) {
                            groupModel.delete();
                        }

                        SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);
                        msg.setContent(String.format("你已经被管理员（%s）请出群组", msg.getFromName()));
                    } else {
                        sleepSync(groupId);
                        msg.setContent(String.format("%s已经退出群组", username));
                    }
                }

                Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                intent.putExtra("groupId", msg.getTalkWithId());
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
                break;
            }
            case 3: {
                //解散群组
                params = new JSONObject(json.getString("params"));
                String groupId = params.has("group_id") ? params.getString("group_id") : "";

                // Whoever sends it, the dissolution deletes the local group and marks its id
                // invalid.
                if (msg.getFromId().equals(loginUserId)) {
                    msg.setContent("你解散了群组");
                } else {
                    msg.setContent(String.format("%s解散了群组", msg.getFromName()));
                }

                // 解散群组
                DGroupModel groupModel = DGroupModel.getById(groupId);
                if (groupModel != null) {
                    groupModel.delete();
                }

                SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);

                Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                intent.putExtra("groupId", msg.getTalkWithId());
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
                break;
            }
            case 4: {
                String fromName = msg.getFromName();
                if(msg.getFromId().equals(loginUserId)){
                    fromName = "你";
                }

                String content = fromName + "创建了群组";
                // 提示群内未安装的用户
                String data = json.getString("params");
                if (data != null && !data.equals("")) {
                    String[] userIds = data.split(",");
                    ArrayList<String> names = new ArrayList<>();
                    DUserModel userModel;
                    for(String uid : userIds){
                        userModel = DUserModel.getUserById(uid);
                        if(userModel != null)
                            names.add(userModel.getName());
                    }
                    if(names.size() > 0)
                        content += "，部分用户未安装，可能接收不到消息，他们是：" + ArrayUtil.join(names, "、");
                }

                msg.setContent(content);
                sleepSync(msg.getToId());
                break;
            }
            case 5: {
                //修改群名称
                String gname = msg.getTalkWithName();
                if(gname != null) {
                    String fromName = msg.getFromName();
                    if(msg.getFromId().equals(loginUserId))
                        fromName = "你";

                    msg.setContent(String.format("%s修改群名为“%s”", fromName, gname));
                    // Stored messages of this conversation take the new name first, and then the
                    // local group record does.
                    MessageOperateApi.updateMsgTalkWithName(msg.getTalkWithId(), gname);

                    DGroupModel groupModel = DGroupModel.getById(msg.getTalkWithId());
                    if(groupModel != null){
                        groupModel.setName(gname);
                        groupModel.save();
                    }

                    Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                    intent.putExtra("groupId", msg.getTalkWithId());
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);

                    sleepSync(msg.getTalkWithId());
                }
                else
                    msg.setContent("");
                break;
            }
            case 6:
            {
                //群主将该群转让给别人
                params = new JSONObject(json.getString("params"));
                String fromName = msg.getFromName();
                if(msg.getFromId().equals(loginUserId))
                    fromName = "你";

                // Here user_id and user_name are required, and a missing one throws, unlike the
                // defaults used in cases 1 and 2.
                String userId = params.getString("user_id");
                String userName = params.getString("user_name");
                if(userId.equals(loginUserId))
                    userName = "你";
                msg.setContent(String.format("%s将该群转让给%s", fromName, userName));

                sleepSync(msg.getToId());
                break;
            }
            case 7: {
                // Only triggers a sync; the content and visibility stay as received.
                sleepSync(msg.getTalkWithId());
                break;
            }
            case 8: {
                //群管理员发生了变化
                String groupId = msg.getTalkWithId();
                JSONObject adminChanges = new JSONObject(json.getString("params"));
                JSONArray dataAddChanged = adminChanges.getJSONArray("add");
                JSONArray dataRemoveChanged = adminChanges.getJSONArray("remove");
                String mMessage = "";
                // When someone else changed the admins, text appears only if the login user is
                // listed. The remove loop runs after the add loop, so its text wins when the login
                // user is in both.
                if (!loginUserId.equals(msg.getFromId()))
                {
                    String wHostName = "群主";
                    DUserModel userModel = DUserModel.getUserById(msg.getFromId());
                    // The sender's name comes from the local user table, and the fixed "群主" label
                    // stays when the sender is unknown.
                    if(userModel != null) wHostName = userModel.getName();
                    for (int i = 0, wCount = dataAddChanged.length(); i < wCount; i++)
                        if (loginUserId.equals(dataAddChanged.getString(i)))
                        {
                            mMessage = wHostName +"将你设置为管理员";
                            break;
                        }
                    for (int i = 0, wCount = dataRemoveChanged.length(); i < wCount; i++)
                        if (loginUserId.equals(dataRemoveChanged.getString(i)))
                        {
                            mMessage = wHostName +"已取消你的管理员身份";
                            break;
                        }
                }
                else
                {
                    // When the login user made the change, ids not found locally are left out. For
                    // example, add [a] and remove [b], both known, gives one sentence that sets A
                    // as admin and then cancels B's role. If only b is known, the sentence starts
                    // with the cancel wording.
                    ArrayList<String> removeNames = new ArrayList<>();
                    ArrayList<String> addNames = new ArrayList<>();
                    for (int i = 0, wCount = dataAddChanged.length(); i < wCount; i++)
                    {
                        DUserModel userModel = DUserModel.getUserById(dataAddChanged.getString(i));
                        if(userModel != null)
                            addNames.add(userModel.getName());
                    }
                    for (int i = 0, wCount = dataRemoveChanged.length(); i < wCount; i++)
                    {
                        DUserModel userModel = DUserModel.getUserById(dataRemoveChanged.getString(i));
                        if(userModel != null)
                            removeNames.add(userModel.getName());
                    }
                    if(addNames.size() > 0)
                        mMessage += "你将"+ ArrayUtil.join(addNames, "、")+"设置为管理员";
                    if(removeNames.size() > 0){
                        if(TextUtils.isEmpty(mMessage))
                            mMessage += "你取消了"+ ArrayUtil.join(removeNames, "、")+"的管理员身份";
                        else
                            mMessage += "，取消了"+ ArrayUtil.join(removeNames, "、")+"的管理员身份";
                    }
                }
                // With no text, for example when the login user is not affected, the message is
                // hidden but is still saved and the group still synced.
                if(!TextUtils.isEmpty(mMessage))
                    msg.setContent(mMessage);
                else
                    msg.setIsVisible(false);
                sleepSync(groupId);
                break;
            }
            case 9: {
                // 群公告删除
                JSONArray ja = new JSONArray(json.getString("params"));
                // Each listed bulletin is removed from the pinned messages and broadcast on its
                // own, so three ids give three broadcasts.
                for (int i = 0, len = ja.length(); i < len; i++){
                    JSONObject jo = ja.getJSONObject(i);
                    String bulletinId = jo.getString("bulletinId");
                    TopMessageModel.deleteWithRefId(bulletinId);

                    Intent intent = new Intent(CommonStatic.ACTION_BULLETIN_DELETE);
                    intent.putExtra("id", bulletinId);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }

                DGroupModel groupModel = DGroupModel.getById(msg.getTalkWithId());
                if (groupModel != null) {
                    int count = groupModel.getBulletinCount();
                    // The count drops by the number of listed bulletins and never goes below zero.
                    if (count > 0) {
                        // For example, a count of 2 with three ids gives max(0, -1) = 0. A count
                        // already at 0 skips the save.
                        groupModel.setBulletinCount(Math.max(0, count - ja.length()));
                        groupModel.save();
                    }
                }

                break;
            }
            case 10: {
                // 群信息变化
                params = new JSONObject(json.getString("params"));
                // This command reads the key "groupId", not the "group_id" used by the other
                // commands.
                String groupId = params.getString("groupId");
                sleepSync(groupId);
                break;
            }
            default: {
                // An unknown cmd hides the message, but it is still saved below.
                msg.setIsVisible(false);
                break;
            }
        }

        // Each branch that finishes without throwing ends here. Branches that never call
        // setIsVisible return whatever visibility flag the message already had.
        msg.setKeyword(msg.getContent());
        msg.save();

        return msg.getIsVisible();
    }
}
