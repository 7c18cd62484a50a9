/*
 * Renders one blog post in a feed as a row. BlogItemViewOld draws the post itself, and this view
 * adds the forward, comment and praise bars with their counts, click routing to the detail,
 * comment and forward screens, and a long-press context menu. setModel binds a BlogModel and must
 * be called before any interaction, because every listener reads the model field when it fires.
 * Praise, favourite and delete send POST requests off the UI thread and report back through
 * View.post or the async task callbacks. On success they update the model and the local cache.
 */
package com.quaviro.sled.listitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.fragment.BlogDetailFragment;
import com.quaviro.sled.fragment.BlogListFragmentOld;
import com.quaviro.sled.fragment.BlogMainFragmentOld;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.BlogItemViewOld;
import com.quaviro.sled.view.BlogTextView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.PraiseView;
import com.quaviro.sled.view.ProgressDialog;

import org.json.JSONObject;

public class BlogListItemView extends FrameLayout {

    public BlogItemViewOld blogItemView;
    public View forwardLayout;
    public View commentLayout;
    public View praiseLayout;
    public PraiseView praiseView;
    public TextView forwardCountView;
    public TextView commentCountView;
    public TextView praiseCountView;
    public BlogModel model;

    /**
     * This is read once as the row is built, so the author check for the delete menu entry uses
     * the login state of that moment.
     */
    protected LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();

    public BlogListItemView(Context context) {
        super(context);
        initialize();
    }

    public BlogListItemView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize();

    }

    /**
     * Both constructors share this method. It runs after all field initializers, so
     * startDetailClickListener and loginInfo are already set when it uses them.
     */
    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.blog_list_item_view, this);
        blogItemView = (BlogItemViewOld) findViewById(R.id.blog_item_view);
        forwardLayout = findViewById(R.id.forward_layout);
        commentLayout = findViewById(R.id.comment_layout);

        forwardCountView = (TextView) findViewById(R.id.forward_count_view);
        commentCountView = (TextView) findViewById(R.id.comment_count_view);
        praiseLayout = findViewById(R.id.praise_layout);
        praiseView = (PraiseView) findViewById(R.id.praise_view);
        praiseCountView = (TextView) findViewById(R.id.praise_count_view);
        
        BlogTextView contentView = (BlogTextView) blogItemView.findViewById(R.id.content_view);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        contentView.setMaxLines(8);

        forwardLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startForwardActivity();
            }
        });
        commentLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // When the post has zero comments, the comment editor opens straight away. With
                // one or more comments, the detail screen opens with gotoComment set to true and
                // the model attached.
                if (model.getCommentedCount() == 0) {
                    BlogAccountModel account = CommonStatic.currBlogAccount;
                    BlogHelper.startCommentActivity(getContext(), model, false, account);
                }
                else {
                    Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogDetailFragment.class);
                    intent.putExtra("gotoComment", true);
                    intent.putExtra("model", model);
                    getContext().startActivity(intent);
                }
            }
        });

        praiseLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                praiseView.checkChange();
            }
        });
        praiseView.setOnPraisCheckedListener(new Method.Action1<Boolean>() {
            public void invoke(Boolean checked) {
                // This shows the expected count at once, from the model's current count plus or
                // minus one. For example, a count of 3 with checked true gives a label ending in
                // 4, while a result of 0 or less shows the label with no number. The model itself
                // changes only when praise() succeeds.
                int count = model.getPraiseCount() + (checked ? 1 : -1);
                praiseCountView.setText("赞 " + (count > 0 ? count : ""));
                praise(checked);
            }
        });

        setOnClickListener(startDetailClickListener);
        contentView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A tap on the post text goes through this row's own click listener, so it opens
                // the detail screen like a tap anywhere else on the row.
                performClick();
            }
        });
        blogItemView.contentView.setOnLongClickListener(null);
        blogItemView.baseContentView.setOnLongClickListener(null);

        // Forward and comment are always offered in the long-press menu. Delete is offered only
        // when the logged-in user's id equals the post's author id, and it asks for confirmation
        // before calling delete().
        setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add("转发").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        startForwardActivity();
                        return true;
                    }
                });
                menu.add("发表评论").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        startCommondActivity();
                        return true;
                    }
                });
                // equals is called on the login user id, so that id must be non-null whenever the
                // menu is built.
                if (loginInfo.getUserId().equals(model.getAuthorId())) {
                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The cast requires the row to have been created with an Activity
                            // context.
                            new CommonDialog((Activity) getContext()).showCommonDialog("提示", "确定删除该动态吗？", new Method.Action1<String>() {
                                public void invoke(String p1) {
                                    delete();
                                }
                            });
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * This hook is passed to BlogItemViewOld.setModel. This class supplies null, and subclasses
     * can override it to return a check.
     */
    protected Method.Func1<String, Boolean> startCardCheck() {
        return null;
    }

    /**
     * Opens BlogDetailFragment inside NormalFragmentActivity with the bound model as the "model"
     * extra. It serves as the whole row's click listener.
     */
    protected View.OnClickListener startDetailClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogDetailFragment.class);
            intent.putExtra("model", model);
            getContext().startActivity(intent);
        }
    };
    /**
     * Opens a link with an ACTION_VIEW intent and passes extra request headers in the
     * com.android.browser.headers bundle. The post's disk group id is always included. The stored
     * access token is added as a Bearer Authorization header only when HttpRequest.isAppServerUrl
     * accepts the link. Any exception, such as no app handling the intent, is printed and
     * otherwise ignored.
     */
    protected Method.Action2<BlogTextView, String> startBrowserListener = new Method.Action2<BlogTextView, String>() {

        public void invoke(BlogTextView p1, String uri) {
            try {
                Intent it = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                Bundle headers = new Bundle();
                headers.putString("groupId", BlogHelper.getDiskGroupId(model));
                if (HttpRequest.isAppServerUrl(uri))
                    headers.putString("Authorization", "Bearer " + SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token);
                it.putExtra("com.android.browser.headers", headers);
                getContext().startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Each counter label gets its number appended only when the count is above zero. A post with 0
     * forwards shows the bare label, and one with 12 shows the label followed by 12. The praise
     * view is checked only when getIsPraised() is exactly 1.
     */
    public void setModel(BlogModel model) {
        this.model = model;
        blogItemView.setModel(model, startCardCheck());

        String forwardCount = "转发 ";
        if (model.getTransferedCount() > 0)
            forwardCount += model.getTransferedCount();
        forwardCountView.setText(forwardCount);

        String commentCount = "评论 ";
        if (model.getCommentedCount() > 0) {
            commentCount += model.getCommentedCount();
            commentCountView.setText("评论 " + model.getCommentedCount());
        }
        commentCountView.setText(commentCount);

        String praiseCount = "赞 ";
        if (model.getPraiseCount() > 0)
            praiseCount += model.getPraiseCount();
        praiseCountView.setText(praiseCount);

        praiseView.setChecked(model.getIsPraised() == 1);
    }

    public void startForwardActivity() {
        // Private posts whose private type is PRIVATE or PROJECT cannot be forwarded: the user
        // sees a long toast and nothing opens. Public posts, and private posts of any other type,
        // go on to the forward screen.
        if ((model.getIsPrivate() == 1) && (model.getPrivateType() == TweetInfo.PRIVATE_TYPE_PRIVATE || model.getPrivateType() == TweetInfo.PRIVATE_TYPE_PROJECT)) {
            Toast.makeText(getContext(), "私密或项目动态无法进行转发操作。", Toast.LENGTH_LONG).show();
            return;
        }
        BlogAccountModel account = CommonStatic.currBlogAccount;
        BlogHelper.startForwardActivity(getContext(), model, account);
    }

    public void startCommondActivity() {
        // This opens the same comment screen as the comment bar's zero-comment case, with the flag
        // false and the current blog account.
        BlogAccountModel account = CommonStatic.currBlogAccount;
        BlogHelper.startCommentActivity(getContext(), model, false, account);
    }

    public void delete() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("正在删除...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // A non-cancellable progress dialog is shown first. Then the blog id, with isBlog "1"
            // and isComment "0", is posted to the delete endpoint on an async task whose callbacks
            // close the dialog with a success or error message.
            String uriPath = "odata/delBlog?$format=json";
            JSONObject params = new JSONObject();
            params.put("blogId", model.getBlogId());
            params.put("isBlog", "1");
            params.put("isComment", "0");

            HttpRequestClient.HttpRequestClientAsyncTask authGetParsTask = new HttpRequestClient.HttpRequestClientAsyncTask(uriPath,
                    HttpRequest.HttpType.POST, params) {
                public void handleSuccess(JSONObject data) {
                    super.handleSuccess(data);
                    boolean success = false;
                    try {
                        // The delBlog field holds a JSON object stored as a string, so it is
                        // parsed a second time. Only an s value of 1 counts as success, and any
                        // parse error leaves success false.
                        JSONObject delBlogData = new JSONObject(data.getString("delBlog"));
                        success = delBlogData.getInt("s") == 1;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (success) {
                        progressDialog.success("删除成功！", new Method.Action() {
                            public void invoke() {
                                // Once the success dialog is done, the owning list reloads. This
                                // requires the row's tag to hold a BlogListFragmentOld, or the
                                // cast fails.
                                BlogListFragmentOld fragment = (BlogListFragmentOld) getTag();
                                fragment.loadData();
                            }
                        });
                    }
                    else {
                        // A response without s == 1 takes the same failure path as a network error
                        // and shows the error dialog.
                        handleFail(null);
                    }
                }

                public void handleFail(Exception e) {
                    super.handleFail(e);
                    progressDialog.error("删除失败！", null);
                }
            };
            authGetParsTask.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void favorite(final boolean isFavorite) {
        // doRequest returns the response directly, so the call runs on a new thread. A toast
        // reporting success or failure is then posted back to the UI thread whatever the outcome.
        new Thread() {
            boolean successFlag;

            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("blogId", model.getBlogId());
                    JSONObject resultData = HttpRequestClient.doRequest(isFavorite ? "odata/favorBlog?$format=json" : "odata/cancelFavorBlog?$format=json",
                            HttpRequest.HttpType.POST, params, null);

                    if (isFavorite)
                        successFlag = new JSONObject(resultData.getString("favorBlog")).getInt("s") == 1;
                    else
                        successFlag = new JSONObject(resultData.getString("cancelFavorBlog")).getInt("s") == 1;

                    if (successFlag) {
                        // On success the model's favourite flag is flipped, and the model is
                        // written to the local blog cache through BlogMainFragmentOld.
                        model.setIsFavor((!model.getIsFavor()) ? 1 : 0);
                        BlogMainFragmentOld.saveBlogForCache(getContext(), model);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                post(new Runnable() {
                    public void run() {
                        if (isFavorite) {
                            Toast.makeText(getContext(), successFlag ? "收藏成功！" : "收藏失败！", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getContext(), successFlag ? "取消收藏成功！" : "取消收藏失败！", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();

    }

    protected void praise(final boolean isPraise) {
        // The model bound at call time is captured, so a row rebound to another post during the
        // request still updates the post that was praised.
        final BlogModel praiseModel = model;
        new Thread() {
            boolean successFlag;

            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("blogId", praiseModel.getBlogId());
                    JSONObject resultData = HttpRequestClient.doRequest(isPraise ? "odata/praiseBlog?$format=json" : "odata/cancelBlogPraise?$format=json",
                            HttpRequest.HttpType.POST, params, null);

                    if (isPraise)
                        successFlag = new JSONObject(resultData.getString("praiseBlog")).getInt("s") == 1;
                    else
                        successFlag = new JSONObject(resultData.getString("cancelBlogPraise")).getInt("s") == 1;

                    if (successFlag) {
                        // The praised flag is flipped first, and then the count moves by the new
                        // state. For example, isPraised 0 with count 5 becomes 1 with count 6, and
                        // unpraising from 6 goes back to 5. The updated model is then saved to the
                        // cache.
                        praiseModel.setIsPraised((praiseModel.getIsPraised() != 1) ? 1 : 0);
                        praiseModel.setPraiseCount(praiseModel.getPraiseCount() + (praiseModel.getIsPraised() == 1 ? 1 : -1));
                        BlogMainFragmentOld.saveBlogForCache(getContext(), praiseModel);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                post(new Runnable() {
                    public void run() {
                        // The widgets are refreshed only if the row still shows the same model
                        // object, so a row since bound to another post is left alone. After a
                        // failed request, this resets the praise view and label to the model's
                        // unchanged values, undoing the optimistic label.
                        if (model == praiseModel) {
                            praiseView.setChecked(model.getIsPraised() == 1);
                            praiseCountView.setText("赞 " + (model.getPraiseCount() > 0 ? model.getPraiseCount() : ""));
                        }
                    }
                });
            }
        }.start();

    }
}
