/*
 * Static helpers for the microblog feature. One group shares a blog post or a web link into a
 * chat: it checks privacy, lets the user pick one contact or group, builds a JSON message body,
 * then saves and sends a MessageModel through the message-centre module. A second group builds
 * intents for the compose, comment, list, location and picture screens. An int "type" extra tells
 * the shared compose fragment whether it forwards (0), comments (1) or writes a new post (2). The
 * last group renders "@name" mentions as drawables and turns mention markup into plain "@name"
 * text.
 */
package com.quaviro.sled.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.LocationActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dynamic.picture.MicroblogDynamicPictureActivity;
import com.quaviro.sled.fragment.BlogEditFragment;
import com.quaviro.sled.fragment.BlogForwardDialogFragment;
import com.quaviro.sled.fragment.BlogListMainFragmentOld;
import com.quaviro.sled.fragment.GroupBlogListFragment;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.microblog.tweet.MicroblogEditActivity;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogHelper extends MicroblogBusiness {

    /**
     * Opens the forward dialog for a post, but only if blogCanForward allows it; a private post
     * only gets a toast. The context is cast to FragmentActivity to reach its fragment manager, so
     * callers must pass one. The dialog gets the current account and source post as serializable
     * arguments.
     */
    public static void startForwardActivity(final Context context, final BlogModel model) {
        if (blogCanForward(model, "转发")) {
            BlogForwardDialogFragment forwardDialogFragment = new BlogForwardDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("accountModel", CommonStatic.currBlogAccount);
            bundle.putSerializable("srcBlog", model);
            forwardDialogFragment.setArguments(bundle);
            // When confirmed, this forwards with the typed content. It reads
            // CommonStatic.currBlogAccount again at click time, so an account switch while the
            // dialog is open changes the sender but not the dialog's arguments. A cancelled dialog
            // does nothing.
            forwardDialogFragment.setOnDialogClickListener(new Method.Action2<Boolean, String>() {
                @Override
                public void invoke(Boolean confirmed, String content) {
                    if (confirmed) {
                        BlogHelper.forward(context, CommonStatic.currBlogAccount, model, content, null);
                    }
                }
            });
            forwardDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "");
        }
    }

    /**
     * 判断微博是否可以转发或者分享
     */
    private static boolean blogCanForward(BlogModel model, String action) {
        // Any post with isPrivate == 1 is refused and posts a toast naming its kind (group,
        // department, project, or other private). The action word is put into the text, so the
        // same check serves both forward and share. For example, a project post being shared shows
        // the project message with "分享" and returns false. Any other isPrivate value returns true
        // with no toast.
        boolean result = false;
        if (model.getIsPrivate() == 1) {
            switch (model.getPrivateType()) {
            case TweetInfo.PRIVATE_TYPE_GROUP:// 群组动态
                BaseApplication.Instance.postToast("群组动态不能被" + action + "！", Toast.LENGTH_SHORT);
                break;
            case TweetInfo.PRIVATE_TYPE_DEPARTMENT:// 部门动态
                BaseApplication.Instance.postToast("部门动态不能被" + action + "！", Toast.LENGTH_SHORT);
                break;
            case TweetInfo.PRIVATE_TYPE_PROJECT:// 项目动态
                BaseApplication.Instance.postToast("项目动态不能被" + action + "！", Toast.LENGTH_SHORT);
                break;
            default:// 其他私密动态
                BaseApplication.Instance.postToast("私密动态不能被" + action + "！", Toast.LENGTH_SHORT);
                break;
            }
        } else {
            result = true;
        }
        return result;
    }

    public static void shareLinkToChat(final Activity activity, String title, String content, final String url) {
        // A null activity returns quietly, since the selector intent cannot be built or started
        // without it.
        if (null == activity) {
            return;
        }
        // An empty title falls back to a fixed "shared an article" brief, and null content becomes
        // "" so the JSON always carries a msg_content string.
        if (TextUtils.isEmpty(title)) {
            title = "分享了一篇文章";
        }
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        final String finalTitle = title;
        final String finalContent = content;
        IContactApi.SelectorParamContext context = new IContactApi.SelectorParamContext();
        context.setTitle("分享到聊天");
        context.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP);

        // The selector lets the user pick a single user or group. The callback builds and sends
        // the message, so nothing is sent until a pick is made.
        Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(activity, context, new IContactApi.OnSingleSelectedListener() {
            @Override
            public boolean onSelected(Activity selectorActivity, String id, String name, Object context) {
                // Targets default to type 1 (user) with no company code. A DGroupModel switches to
                // type 2, and a DUserModel supplies its enterprise code as the company. Any other
                // context object stays type 1 with a null company.
                String company = null;
                int type = 1;
                try {
                    if (context instanceof DGroupModel) {
                        type = 2;
                    } else if (context instanceof DUserModel) {
                        company = ((DUserModel) context).getECode();
                    }
                    // The link body is a flat JSON object with brief, msg_content and url. The
                    // catch is broad, so a JSON or send error is only logged and no failure toast
                    // is shown.
                    JSONObject object = new JSONObject();
                    object.put("brief", finalTitle);
                    object.put("msg_content", finalContent);
                    object.put("url", url);
                    String con = object.toString();

                    // Message type 10 is used for both link and post shares. A null result happens
                    // only when the body is blank, and it gives the failure toast. Otherwise the
                    // message is saved locally before it is handed to the message centre for
                    // sending.
                    MessageModel message = createMessage(con, company, id, name, type, 10);
                    if (null != message) {
                        message.save();
                        ModuleApiManager.getMsgCenterApi().sendImMsg(activity, message);
                        BaseApplication.Instance.postToast("分享成功", Toast.LENGTH_SHORT);
                    } else {
                        BaseApplication.Instance.postToast("分享失败", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        activity.startActivity(intent);
    }

    /**
     * 分享微博到聊天
     */
    public static void shareBlogToChat(final Activity activity, final BlogModel blogModel) {
        // Both arguments must be non-null and the post must pass the privacy check before the
        // contact selector opens. A refused post has already shown its toast.
        if (null == activity || null == blogModel) {
            return;
        }
        if (!blogCanForward(blogModel, "分享")) {
            return;
        }
        IContactApi.SelectorParamContext context = new IContactApi.SelectorParamContext();
        context.setTitle("分享到聊天");
        context.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP);

        Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(activity, context, new IContactApi.OnSingleSelectedListener() {
            @Override
            public boolean onSelected(Activity selectorActivity, String id, String name, Object context) {
                String company = null;
                int type = 1;
                try {
                    if (context instanceof DGroupModel) {
                        type = 2;
                    } else if (context instanceof DUserModel) {
                        company = ((DUserModel) context).getECode();
                    }

                    // The post is turned into the rich share JSON. Unlike the link share, only
                    // JSONException is caught here.
                    String con = generateSharedBlogContent(blogModel, "分享动态");
                    MessageModel message = createMessage(con, company, id, name, type, 10);
                    if (null != message) {
                        message.save();
                        ModuleApiManager.getMsgCenterApi().sendImMsg(activity, message);
                        BaseApplication.Instance.postToast("分享成功", Toast.LENGTH_SHORT);
                    } else {
                        BaseApplication.Instance.postToast("分享失败", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        activity.startActivity(intent);
    }

    /**
     * A message is built only when con has a non-whitespace character; otherwise this returns null
     * and callers treat that as a failed share. The ID comes from RandomGUID's MD5 form. Send and
     * create times are both set to the current clock.
     */
    public static MessageModel createMessage(String con, String company, String talkId, String talkName, int talkType, int type) {
        MessageModel message = null;
        if (con != null && !con.trim().equals("")) {
            message = new MessageModel();
            RandomGUID guid = new RandomGUID();
            String id = guid.valueAfterMD5;
            message.setMsgId(id);
            message.setSendTime(System.currentTimeMillis());
            message.setCreatedTime(System.currentTimeMillis());
            message.setIsReceived(0); // 0 not recv;1 recv
            message.setSendStatus(1); // 0 fail;1 success;2 sending
            message.setIsRead(1); // 0 no read; 1 read

            // The sender is the logged-in user, read from the auth module each time. The call
            // therefore assumes a login with a user model exists.
            message.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
            message.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
            message.setFromType(1);
            // The recipient fields and the talk-with fields get the same company, id, name and
            // type, because an outgoing one-to-one message has the same party as both recipient
            // and conversation partner.
            message.setToCompany(company);
            message.setToId(talkId);
            message.setToName(talkName);
            message.setToType(talkType);
            message.setTalkWithCompany(company);
            message.setTalkWithId(talkId);
            message.setTalkWithName(talkName);
            message.setTalkWithType(talkType);
            message.setContent(con);
            message.setMsgType(type);
            // The keyword is computed last, after every other field is set, so whatever
            // generateKeyword reads from the message is already filled in.
            message.setKeyword(MessageModel.generateKeyword(message, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
        }
        return message;
    }

    /**
     * 生成要发送的内容
     *
     * @throws JSONException
     */
    public static String generateSharedBlogContent(BlogModel blogModel, String messageTitle) throws JSONException {
        // Each resource kind fills its own slot, and the priority chains below then pick one text
        // and one icon from the slots.
        String msgIconTypeImg = null; // image, back
        String msgIconTypeAction = null; // action, back
        String msgIconTypeForward = null; // forward, back
        String msgIconTypeFile = null; // file, back
        String msgIconTypeUrl = null; // url, back
        String msgText = blogModel.getContent(); // text
        String msgTextTypeFile = null; // file, text
        String msgTextTypeUrl = null; // url, text
        JSONObject contentObj = new JSONObject();
        contentObj.put("msgName", messageTitle);
        contentObj.put("brief", "分享了一条动态");
        // The Java literal "\\n" puts a backslash and the letter n into the string, not a line
        // break, followed by the post ID.
        contentObj.put("action_param", "[BlogMessage]\\nblogId=" + blogModel.getBlogId());
        //解析微博头图和内容
        if (null != blogModel.getResourceList() && blogModel.getResourceList().size() > 0) {
            // Slot rules: type 0 (image URL) and type 1 (thumbnail) share the image slot, and the
            // first to arrive wins. Type 2 (voice) is ignored. The first type 3 sets the file icon
            // and its non-blank description. The first type 4 sets the link icon and its
            // description, or the URL itself if the description is blank. Any type 5 sets the
            // action icon. A later type 0 or 1 after the image slot is filled matches no branch
            // and is skipped.
            for (BlogResourceModel resourceModel : blogModel.getResourceList()) {
                if (TextUtils.isEmpty(msgIconTypeImg) && resourceModel.getResourceType() == 0) {
                    msgIconTypeImg = resourceModel.getResourceUrl();
                } else if (TextUtils.isEmpty(msgIconTypeImg) && resourceModel.getResourceType() == 1) {
                    msgIconTypeImg = resourceModel.getResourceThumb();
                } else if (resourceModel.getResourceType() == 2) {
                    // 语音资源不参与
                } else if (TextUtils.isEmpty(msgIconTypeFile) && resourceModel.getResourceType() == 3) {
                    msgIconTypeFile = "local://chat_ic_share_file";
                    if (StringUtil.isNullOrWhiteSpace(resourceModel.getResourceDescription())) {
                        msgTextTypeFile = null;
                    } else {
                        msgTextTypeFile = resourceModel.getResourceDescription();
                    }
                } else if (TextUtils.isEmpty(msgIconTypeUrl) && resourceModel.getResourceType() == 4) {
                    msgIconTypeUrl = "local://chat_ic_share_link";
                    msgTextTypeUrl = resourceModel.getResourceUrl();
                    if (!StringUtil.isNullOrWhiteSpace(resourceModel.getResourceDescription())) {
                        msgTextTypeUrl = resourceModel.getResourceDescription();
                    }
                } else if (resourceModel.getResourceType() == 5) {
                    msgIconTypeAction = "local://chat_ic_share_action";
                }
            }

        }
        // A post that wraps an original post (a forward) gets the forward icon as a low-priority
        // candidate.
        if (blogModel.getBaseBlogModel() != null) {
            msgIconTypeForward = "local://chat_ic_share_forward";
        }
        // 按优先级来前保存文本
        if (!TextUtils.isEmpty(msgText)) {
            contentObj.put("msg_content", msgText);
        } else if (!TextUtils.isEmpty(msgTextTypeUrl)) {
            contentObj.put("msg_content", msgTextTypeUrl);
        } else if (!TextUtils.isEmpty(msgTextTypeFile)) {
            contentObj.put("msg_content", msgTextTypeFile);
        }
        // 按优先级来前保存图标
        if (!TextUtils.isEmpty(msgIconTypeImg)) {
            contentObj.put("iconPath", msgIconTypeImg);
        } else if (!TextUtils.isEmpty(msgIconTypeUrl)) {
            contentObj.put("iconPath", msgIconTypeUrl);
        } else if (!TextUtils.isEmpty(msgIconTypeFile)) {
            contentObj.put("iconPath", msgIconTypeFile);
        } else if (!TextUtils.isEmpty(msgIconTypeForward)) {
            contentObj.put("iconPath", msgIconTypeForward);
        } else if (!TextUtils.isEmpty(msgIconTypeAction)) {
            contentObj.put("iconPath", msgIconTypeAction);
        }
        // Reached only when no slot gave an icon (for example a text-only, non-forwarded post), so
        // iconPath is always present in the result.
        if (!contentObj.has("iconPath")) {
            contentObj.put("iconPath", "local://chat_ic_share_default_blog");
        }

        return contentObj.toString();
    }

    /**
     * 启动转发界面
     */
    public static void startForwardActivity(Context context, BlogModel model, BlogAccountModel accountModel) {
        // Type 0 makes the shared edit fragment act as a forward editor for this post and account.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("blogModel", model);
        intent.putExtra("type", 0);
        intent.putExtra("account", accountModel);
        context.startActivity(intent);
    }

    /**
     * 启动评论界面
     */
    public static void startCommentActivity(Context context, BlogModel model, boolean isReply, BlogAccountModel accountModel) {
        // Comments use a separate edit activity with type 1. is_reply tells it whether this is a
        // reply rather than a top-level comment.
        Intent intent = new Intent(context, MicroblogEditActivity.class);
        intent.putExtra("blogModel", model);
        intent.putExtra("type", 1);
        intent.putExtra("is_reply", isReply);
        intent.putExtra("account", accountModel);
        context.startActivity(intent);
    }

    /**
     * 启动项目动态编辑界面
     */
    public static void startTweetProjectActivity(Context context, BlogProjectTopicModel model, BlogAccountModel accountModel) {
        // A project post is a new post (type 2) seeded with the project topic under the "proj"
        // key.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("proj", model);
        intent.putExtra("type", 2);
        intent.putExtra("account", accountModel);
        context.startActivity(intent);
    }

    /**
     * 编辑群组微博
     */
    public static void tweetGroupWbActivity(Activity context, String grpId, String title) {
        // Delegates with a null group account ID, so the editor gets the extra set to null.
        tweetGroupWbActivity(context, grpId, null, title);
    }

    /**
     * 编辑群组微博
     */
    public static void tweetGroupWbActivity(Activity context, String grpId, String grpAccountId, String title) {
        // The group name goes under both "groupName" and "title". No "account" extra is set here.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        intent.putExtra("groupId", grpId);
        intent.putExtra("groupAccountId", grpAccountId);
        intent.putExtra("groupName", title);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * 编辑部门微博
     */
    public static void tweetDprtWbActivity(Activity context, String dprtId, String title) {
        // Delegates with a null department account ID.
        tweetDprtWbActivity(context, dprtId, null, title);
    }

    /**
     * 编辑部门微博
     */
    public static void tweetDprtWbActivity(Activity context, String dprtId, String dprtAccountId, String title) {
        // Uses the "dprt"-prefixed keys. The overload below uses the "department"-prefixed keys,
        // so the two paths fill different extras in the same fragment.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        intent.putExtra("dprtId", dprtId);
        intent.putExtra("dprtAccountId", dprtAccountId);
        intent.putExtra("dprtName", title);
        context.startActivity(intent);
    }

    /**
     * 编辑部门微博
     */
    public static void tweetDepartmentWbActivity(Context context, String departmentId, String departmentAccountId, String departmentName) {
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        intent.putExtra("departmentId", departmentId);
        intent.putExtra("departmentAccountId", departmentAccountId);
        intent.putExtra("departmentName", departmentName);
        context.startActivity(intent);
    }

    /**
     * 启动话题界面
     */
    public static void startNewblogActivityFromTopic(Context context, String topic, BlogAccountModel accountModel) {
        // The topic string is passed as both the topic and the screen title.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        intent.putExtra("topic", topic);
        intent.putExtra("title", topic);
        intent.putExtra("account", accountModel);
        context.startActivity(intent);
    }

    /**
     * 启动微博列表
     */
    public static void startBlogListActivity(Context context, String title, String url, String blogKey, String baseBlogKey, HashMap<String, String> params) {
        // The list fragment gets the request URL, the JSON keys for the post and its base post,
        // and extra query parameters; the HashMap is passed as a serializable extra.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogListMainFragmentOld.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("blogKey", blogKey);
        intent.putExtra("baseBlogKey", baseBlogKey);
        intent.putExtra("params", params);
        context.startActivity(intent);
    }

    /**
     * 启动微博列表
     */
    public static void startGroupBlogListActivity(Context context, String title, HashMap<String, String> params) {
        Intent intent = NormalFragmentActivity.makeIntent(context, GroupBlogListFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("params", params);
        context.startActivity(intent);
    }

    /**
     * 写微博
     */
    public static void startTweetActivity(Context context) {
        // A new post with no account extra, unlike the overload below.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    /**
     * 指定账号写微博
     */
    public static void startTweetActivity(Context context, BlogAccountModel accountModel) {
        // The account is dereferenced for the title, so it must be non-null here.
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        intent.putExtra("account", accountModel);
        intent.putExtra("title", accountModel.getAccountName());
        context.startActivity(intent);
    }

    /**
     * 艾特发布
     */
    public static void tweetWbWithAt(Context context, BlogAccountModel accountModel, String infoString) {
        Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
        intent.putExtra("type", 2);
        intent.putExtra("account", accountModel);
        intent.putExtra("at", infoString);
        context.startActivity(intent);
    }

    /**
     * 启动位置界面
     */
    public static void startLocationActivity(Context context, BlogModel blogModel) {
        // The location screen opens in view mode (is_view true, from 1). The name shown is "我"
        // (me) when the logged-in user wrote the post, otherwise the post's account name. The
        // logged-in user ID must be non-null for the equals call.
        LoginInfo info = ModuleApiManager.getAuthApi().getLoginInfo();
        Intent intent = new Intent();
        intent.setClass(context, LocationActivity.class);
        intent.putExtra("from", 1);
        intent.putExtra("is_view", true);
        intent.putExtra("name", info.getUserId().equals(blogModel.getAuthorId()) ? "我" : blogModel.getAccountName());
        intent.putExtra("loc_addr", blogModel.getLocation());
        context.startActivity(intent);
    }

    /**
     * 启动微博图片Activity
     */
    public static void startMicroblogPictureActivity(Activity context, boolean isView, int index, ArrayList<String> origImgs, ArrayList<String> thumbImgs, ArrayList<String> targetIds) {
        // index selects which image shows first. The original, thumbnail and target-ID lists are
        // passed as parallel string lists.
        Intent intent = new Intent();
        intent.putExtra("is_view", isView);
        intent.putExtra("index", index);
        intent.putStringArrayListExtra("orig_imgs", origImgs);
        intent.putStringArrayListExtra("thumb_imgs", thumbImgs);
        intent.putStringArrayListExtra("targetId", targetIds);
        intent.setClass(context, MicroblogDynamicPictureActivity.class);
        context.startActivity(intent);
    }

    /**
     * 启动图片浏览界面
     */
    public static void startImageBrowserActivity(Activity activity, boolean isView, int index, ArrayList<FileModel> fileItems) {
        // The browser intent comes from the disk module, and the file list is added as a
        // serializable extra.
        Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(activity);
        intent.putExtra("isView", isView);
        intent.putExtra("currIndex", index);
        intent.putExtra("fileData", fileItems);
        activity.startActivity(intent);
    }
    /**
     * 初始化@的名称
     */
    public static Drawable createAtDrawable(Context context, String name, float textSize) {
        // Uses a fixed opaque ARGB text colour by default. textSize is in pixels.
        return createAtDrawable(context, name, 0xff5691bd, textSize);
    }

    /**
     * 初始化@的名称
     */
    public static Drawable createAtDrawable(Context context, String name, int textColor, float textSize) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout root is expected to be a TextView, since it is cast directly. Long
        // names are shortened before "@" is drawn.
        View customView = inflater.inflate(R.layout.blog_at_span_drawable, null);
        TextView tv = (TextView) customView;
        tv.setText(parseEllipsize("@" + name));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setTextColor(textColor);
        tv.setIncludeFontPadding(false);

        // Measuring with UNSPECIFIED lets the view take its natural text size. Laying it out at
        // that size is needed before the drawing cache can render anything.
        int maxSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        customView.measure(maxSpec, maxSpec);
        customView.layout(0, 0, customView.getMeasuredWidth(), customView.getMeasuredHeight());

        Bitmap drawBitmap = Bitmap.createBitmap(customView.getMeasuredWidth(), tv.getLineHeight(), Bitmap.Config.ARGB_8888); // 使用ARGB_8888格式保存高质量图片
        Canvas canvas = new Canvas(drawBitmap);
        canvas.translate(-customView.getScrollX(), -customView.getScrollY());
        customView.draw(canvas);

        customView.setDrawingCacheEnabled(true);
        // The cached bitmap is copied so the drawable keeps its own pixels after
        // destroyDrawingCache releases the cache on the next line.
        Bitmap orgBitmap = customView.getDrawingCache();  //获取缓存的bitmap
        Bitmap bmp = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight());
        customView.destroyDrawingCache();
        BitmapDrawable drawable = new BitmapDrawable(CMBaseApplication.Instance.getResources(), bmp);
        // Bounds are set to the bitmap's intrinsic size so the drawable can be placed inline (for
        // example in a span) without further sizing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    protected static String parseEllipsize(String name) {
        String result;
        if (name.length() > 25) {
            result = name.substring(0, 11) + "..." + name.substring(name.length() - 11);
        } else {
            result = name;
        }
        return result;
    }

    /**
     * 获取微博文本的长度
     */
    public static int getBlogTextLength(String blogContent) {
        // Counts characters after mention markup is reduced to "@name", so the length matches what
        // the reader sees rather than the stored markup.
        if (TextUtils.isEmpty(blogContent)) {
            return 0;
        } else {
            return getBlogText(blogContent).length();
        }
    }

    /**
     * 获取微博文本，把@标签处理换成@后面加上名字，如@张三
     */
    public static String getBlogText(String blogContent) {
        if (!TextUtils.isEmpty(blogContent)) {
            // The matcher runs over the original content while replacements go into a separate
            // copy, so each replacement leaves the matcher's positions unchanged.
            Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(blogContent);
            String result = blogContent;

            while (matcher.find()) {
                MatchResult matchResult = matcher.toMatchResult();
                // Group 0 is the whole mention markup and group 1 is its JSON payload, which must
                // contain "name". String.replace swaps every identical copy of that markup at
                // once. A match whose JSON fails to parse is logged and left as-is.
                String searchString = matchResult.group(0);
                String jsonString = matchResult.group(1);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String name = jsonObject.getString("name");
                    result = result.replace(searchString, "@" + name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            // Null or empty input is returned as given, so null stays null.
            return blogContent;
        }
    }


}
