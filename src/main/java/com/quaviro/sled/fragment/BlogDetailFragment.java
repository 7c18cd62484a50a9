/*
 * Shows one blog post with tabbed lists of its forwards, comments and praisers, loads each list
 * from the server on demand, and lets the user forward, comment, praise and delete comments. The
 * model comes from the intent in initData before inflation, then onViewCreated fills the header
 * views and, after the first layout, picks the starting tab and measures the sticky-header
 * threshold. switchList is the single entry point for changing tabs: it moves the slide view,
 * triggers that tab's loader, recolors the tab labels and animates the arrow. Each load method
 * runs its request on a plain thread and posts the result back with runOnUiThread, and its
 * LoaderView status acts as a guard so that a list loads only when the status is NORMAL. The
 * broadcast receiver and comment deletion reset those statuses to force reloads.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.listitem.BlogCommentListItemView;
import com.quaviro.sled.listitem.BlogForwardListItemView;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogForwardModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BlogItemViewOld;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LoaderView.Status;
import com.quaviro.sled.view.MyScrollView;
import com.quaviro.sled.view.PraiseView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogDetailFragment extends CMBaseFragment {
    protected static final String TAG = "BlogDetailActivity";
    /**
     * Converted from 235dp to pixels once, when the class loads, so CMBaseApplication.Instance
     * must already be set by then; switchList uses it as the arrow's reference x.
     */
    protected static final int ARROW_MARGIN_LEFT = UnitConverter.dip2px(CMBaseApplication.Instance, 235);
    /**
     * Vertical distance from the scroll view's top to the list layout, measured after the first
     * layout; scrolling past it pins topView into fixView.
     */
    protected int testMarginTop;
    protected BlogModel blogModel;
    protected ViewGroup fixView, blogDetailListLayout;
    protected BlogItemViewOld blogItemView;
    protected TextView forwardCountView, commentCountView, praiseCountView;
    protected ViewGroup forwardGroup, commentGroup, praiseGroup;
    protected LoaderView commentLoader, forwardLoader, praiseLoader;
    protected View topView, backView;
    protected View holdView;
    protected View arrowIndicatorView;
    protected PraiseView praiseView;
    protected View forwardLayout, commentLayout, praiseLayout;
    protected SlideView slideView;
    protected MyScrollView scrollView;
    /**
     * Starts at -1 so that the first switchList call never matches and always runs.
     */
    protected int currentSlideIndex = -1;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so blogModel exists by the time setViews and the listeners read
        // it.
        initData();
        return inflater.inflate(R.layout.blog_detail_activity, null);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
        // Measurements below need real view positions, so they wait for the first global layout
        // instead of running here.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener at once makes this block run a single time; otherwise
                // every later layout would reset the tab and scroll position.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // With a minimum height equal to the viewport, the content always reaches at least
                // list top plus one screen, so the list top can be scrolled to the top of the
                // scroll view even when the lists are short.
                blogDetailListLayout.setMinimumHeight(scrollView.getHeight());
                Intent intent = getIntent();
                boolean isGotoForward = intent.getBooleanExtra("gotoForward", false),
                        isGotoComment = intent.getBooleanExtra("gotoComment", false),
                        isGotoPraise = false;
                // msgType only ever sets one more flag to true. The if chain below checks forward,
                // then comment, then praise, so if gotoComment is true and msgType is PRAISE, the
                // comment tab wins.
                if(intent.hasExtra("msgType")) {
                    String msgType = intent.getStringExtra("msgType");
                    if("PRAISE".equals(msgType))
                        isGotoPraise = true;
                    else if("COMMENT".equals(msgType))
                        isGotoComment = true;
                    else if("Forward".equals(msgType))
                        isGotoForward = true;
                }
                slideView.setListener(new SlideView.OnSlideListener() {

                    @Override
                    protected void onIndexChanged(int prev, int cur) {
                        switchList(prev);
                    }
                });
                // Tab indexes are 0 for forwards, 1 for comments and 2 for praises; with no
                // request the comments tab opens.
                if(isGotoForward) {
                    switchList(0);
                }
                else if(isGotoComment) {
                    switchList(1);
                }
                else if(isGotoPraise) {
                    switchList(2);
                }
                else
                    switchList(1);
                int[] position1 = new int[2];
                blogDetailListLayout.getLocationInWindow(position1);
                int[] position2 = new int[2];
                scrollView.getLocationInWindow(position2);
                // Taken before the smooth scroll below starts, so it reflects the initial layout.
                // For example, a list layout 600px below the scroll view's top gives a threshold
                // of 600.
                testMarginTop = position1[1] - position2[1];
                if(isGotoForward || isGotoComment || isGotoPraise) {
                    blogDetailListLayout.getLocationInWindow(position1);
                    scrollView.getLocationInWindow(position2);
                    // The target is the current scroll plus the list's offset from the scroll
                    // view's top, so the list header lands at the top of the viewport. From
                    // scrollY 0 with a 600px offset, it scrolls to 600.
                    scrollView.smoothScrollTo(0, scrollView.getScrollY() + position1[1] - position2[1]);
                }
            }
        });
        scrollView.setOnScrollChangedListener(new MyScrollView.OnScrollChangedListener() {

            @Override
            public void onchange(int l, int t, int oldl, int oldt) {
                // Logs every scroll event at error level with the scroll offset, the threshold and
                // the comparison result.
                LogPrint.error(TAG, String.format("%s;%s;%s", scrollView.getScrollY(), testMarginTop, (scrollView.getScrollY() > testMarginTop ? true : false)));
                // Strictly greater pins the header and strictly less unpins it, so at exactly the
                // threshold the current placement is kept.
                if (scrollView.getScrollY() > testMarginTop) {
                    // The parent check keeps the header from being re-parented on every scroll
                    // event while it is already pinned.
                    if (topView.getParent() != fixView) {
                        ((ViewGroup) topView.getParent()).removeView(topView);
                        fixView.addView(topView);
                        // holdView takes the header's height while the header sits in fixView.
                        holdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topView.getHeight()));
                    }
                } else if (scrollView.getScrollY() < testMarginTop) {
                    if (topView.getParent() == fixView) {
                        ((ViewGroup) topView.getParent()).removeView(topView);
                        // The header goes back as the first child of the list layout, and holdView
                        // returns to wrap_content.
                        blogDetailListLayout.addView(topView, 0);
                        holdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        });
        // Refreshes all three lists after a forward or a comment is sent successfully; onDestroy
        // unregisters this receiver.
        IntentFilter filter = new IntentFilter(BlogHelper.SEND_BLOG_FORWARD_SUCCESS_ACTION);
        filter.addAction(BlogHelper.SEND_BLOG_COMMENT_SUCCESS_ACTION);
        registerReceiver(broadcastReceiver, filter);
        remoteData();
    }
    /**
     * Empty here. It is called after initData, at the end of onViewCreated and on each broadcast,
     * so an override can fetch blog data at those points.
     */
    protected void remoteData() {  }
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each load method starts only when its loader is NORMAL, so the statuses are reset
            // first. Without this, lists already in COMPLETE, EMPTY or RELOAD would not reload.
            forwardLoader.setStatus(Status.NORMAL);
            commentLoader.setStatus(Status.NORMAL);
            praiseLoader.setStatus(Status.NORMAL);
            loadForwards();
            loadComments();
            loadPraises();
            // The count labels show a placeholder until something rewrites them through the count
            // setters.
            forwardCountView.setText("更新中...");
            commentCountView.setText("更新中...");
            praiseCountView.setText("更新中...");
            remoteData();
        }
    };

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onViewCreated.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    protected void initData() {
        Intent intent = getIntent();
        // A full model passed as "model" is used as is. Otherwise a minimal model is built from
        // the "blogId" extra, with account instance "1" and the current time as its publish time.
        blogModel = (BlogModel) intent.getSerializableExtra("model");
        if (blogModel == null) {
            blogModel = new BlogModel();
            blogModel.setAccountInstanceId("1");
            blogModel.setBlogId(intent.getStringExtra("blogId"));
            blogModel.setPublishTime(System.currentTimeMillis());
        }
        remoteData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // setViews and every listener dereference these fields, so they rely on this lookup having
        // run first.
        backView = findViewById(R.id.back_view);
        fixView = (ViewGroup) findViewById(R.id.fix_view);
        scrollView = (MyScrollView) findViewById(R.id.scroll_view);
        blogItemView = (BlogItemViewOld) findViewById(R.id.blog_item_view);
        arrowIndicatorView = findViewById(R.id.arrow_indicator_view);
        blogDetailListLayout = (ViewGroup) findViewById(R.id.blog_detail_list_layout);
        topView = findViewById(R.id.top_view);
        holdView = findViewById(R.id.hold_view);
        forwardCountView = (TextView) findViewById(R.id.forward_count_view);
        commentCountView = (TextView) findViewById(R.id.comment_count_view);
        praiseCountView = (TextView) findViewById(R.id.praise_count_view);
        slideView = (SlideView) findViewById(R.id.slide_view);
        forwardGroup = (ViewGroup) findViewById(R.id.forward_group);
        forwardLoader = (LoaderView) findViewById(R.id.forward_loader);
        commentGroup = (ViewGroup) findViewById(R.id.comment_group);
        commentLoader = (LoaderView) findViewById(R.id.comment_loader);
        praiseGroup = (ViewGroup) findViewById(R.id.praise_group);
        praiseLoader = (LoaderView) findViewById(R.id.praise_loader);
        forwardLayout = findViewById(R.id.forward_layout);
        commentLayout = findViewById(R.id.comment_layout);
        praiseLayout = findViewById(R.id.praise_layout);
        praiseView = (PraiseView) findViewById(R.id.praise_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        forwardCountView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchList(0);
            }
        });
        commentCountView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchList(1);
            }
        });
        praiseCountView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchList(2);
            }
        });
        forwardLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Private and project posts cannot be forwarded; a toast is shown instead of
                // opening the forward screen.
                if (blogModel.getPrivateType() == TweetInfo.PRIVATE_TYPE_PRIVATE || blogModel.getPrivateType() == TweetInfo.PRIVATE_TYPE_PROJECT)
                    Toast.makeText(getActivity(), "私密或项目动态无法进行转发操作。", Toast.LENGTH_LONG).show();
                else {
                    // The forward and comment screens both receive the shared current blog account
                    // from CommonStatic.
                    BlogAccountModel bgInfo = CommonStatic.currBlogAccount;
                    BlogHelper.startForwardActivity(getActivity(), blogModel, bgInfo);
                }
            }
        });
        commentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                BlogAccountModel bgInfo = CommonStatic.currBlogAccount;
                BlogHelper.startCommentActivity(getActivity(), blogModel, false, bgInfo);
            }
        });
        praiseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping anywhere on the praise row toggles the praise view, which ends in the
                // checked listener below.
                praiseView.checkChange();
            }
        });
        praiseView.setOnPraisCheckedListener(new Method.Action1<Boolean>() {

            @Override
            public void invoke(Boolean param) {
                // The shown count changes at once, before the request. With a model count of 4,
                // checking shows 5, and praise() later rewrites the label from the model whether
                // or not the request succeeds.
                setPraiseCount(blogModel.getPraiseCount() + (param ? 1 : -1));
                praise(param);
            }
        });
    }

    protected void setViews() {  
        // Fills the header post view and the three tab labels from blogModel.
        blogItemView.setModel(blogModel);
        // These texts appear when a list loads with no items.
        forwardLoader.emptyView.setText("还没有人转发");
        commentLoader.emptyView.setText("还没有人评论");
        praiseLoader.emptyView.setText("还没有人赞过");
        setForwardCount(blogModel.getTransferedCount());
        setCommentCount(blogModel.getCommentedCount());
        //自己的点赞。
        praiseView.setChecked(blogModel.getIsPraised() == 1);
        setPraiseCount(blogModel.getPraiseCount());
    }
    /**
     * Only a positive count is written; for zero the label keeps whatever text it already has.
     */
    protected void setForwardCount(int count) {
        if(count > 0)
          forwardCountView.setText("转发 " + count);
     }
     /**
      * Zero or a negative count shows the label with no number.
      */
     protected void setCommentCount(int count) {
        if(count > 0)
          commentCountView.setText("评论 " + count);
        else
          commentCountView.setText("评论 ");
     }
    protected void setPraiseCount(int count) {
        if(count > 0)
          praiseCountView.setText("赞 " + count);
        else
          praiseCountView.setText("赞 ");
     }

    /**
     * Does nothing when the index is already current. Only 0, 1 and 2 are handled, and currView is
     * used unchecked below, so callers pass one of these.
     */
    protected void switchList(int index) {
        if(currentSlideIndex != index) {
            currentSlideIndex = index;
            // currentSlideIndex is updated before the slide view moves, so any re-entry with the
            // same index stops at the check above.
            slideView.setCurrentItem(index);
            View currView = null;
            switch (index) {
                case 0:
                    currView = forwardCountView;
                    loadForwards();
                    break;
                case 1:
                    currView = commentCountView;
                    loadComments();
                    break;
                case 2:
                    currView = praiseCountView;
                    loadPraises();
                    break;
            }
            updateSelectedTextColor(index);
            int[] position1 = new int[2];
            int[] position2 = new int[2];
            ((View) arrowIndicatorView.getParent()).getLocationInWindow(position1);
            currView.getLocationInWindow(position2);
            // Setting scrollX to x shifts the indicator's content left by x pixels. A point drawn
            // at ARROW_MARGIN_LEFT inside it therefore lands at the tab's center. For example,
            // with the tab 100px from the parent's left, 80px wide and ARROW_MARGIN_LEFT at 470, x
            // is -(100+40)+470 = 330, and 470-330 = 140, which is the tab's center.
            int x = -(position2[0] - position1[0] + currView.getWidth()/2) + ARROW_MARGIN_LEFT;
            int currentX = arrowIndicatorView.getScrollX();
            // Animates from the current scrollX, so the arrow glides from the previous tab over
            // 200 ms.
            ValueAnimator anim = ObjectAnimator.ofInt(arrowIndicatorView, "scrollX", currentX, x);
            anim.setDuration(200);
            anim.start();
            blogDetailListLayout.getLocationInWindow(position1);
            scrollView.getLocationInWindow(position2);
            // y is the scroll offset that puts the list top at the viewport top. The view scrolls
            // back only when the user is already past it; for example, at scrollY 900 with the
            // list 300px above the viewport top, y is 600, so it scrolls up to 600. When the user
            // is above y, nothing moves.
            int y = scrollView.getScrollY() + position1[1] - position2[1];
            if(scrollView.getScrollY() > y){
                scrollView.smoothScrollTo(0, y);
            }
        }
    }
    protected void updateSelectedTextColor(int index){
        // The array order matches the tab indexes; an index outside 0 to 2 turns every label gray.
        TextView[] textView = {forwardCountView,commentCountView,praiseCountView};
        for (int i = 0; i < textView.length; i++) {
            if(i != index) textView[i].setTextColor(getResources().getColor(R.color.gray_text));
            else textView[i].setTextColor(getResources().getColor(R.color.black));
        }
    }

    protected void loadForwards() {
        // The NORMAL guard blocks overlapping loads. After a load the status stays COMPLETE, EMPTY
        // or RELOAD, so returning to the tab shows the cached rows and does not refetch until
        // something resets the status.
        if (forwardLoader.getStatus() == Status.NORMAL) {
            forwardGroup.removeAllViews();
            forwardGroup.setVisibility(View.GONE);
            forwardLoader.setStatus(Status.LOADING);
            forwardLoader.setVisibility(View.VISIBLE);
            new Thread() {

                @Override
                public void run() {
                    // Success is set only after every item parses, so a partial parse counts as
                    // failure and the partly filled list is ignored.
                    OObject<Boolean> successObject = new OObject<Boolean>(false);
                    List<BlogForwardModel> forwardModels = new ArrayList<BlogForwardModel>();
                    try {
                        // The request asks for this blog's forwards; the items come from its
                        // "results" array, and each one is mapped onto a model by
                        // ModelHelper.fill.
                        JSONArray results = HttpRequestClient.doRequest("odata/$query?q=blog.getForwardBlogByBlogId&$inlinecount=allpages&x$verbose=1&blogId=" + blogModel.getBlogId())
                                .getJSONArray("results");
                        for (int index = 0, len = results.length(); index < len; index++) {
                            JSONObject jsonObject = results.getJSONObject(index);
                            BlogForwardModel forwardModel = new BlogForwardModel();
                            ModelHelper.fill(forwardModel, jsonObject);
                            forwardModels.add(forwardModel);
                        }
                        successObject.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A failure sets RELOAD, and an empty result sets EMPTY with the
                            // loader's empty text. Only a non-empty result hides the loader and
                            // builds the rows.
                            if (!successObject.get())
                                forwardLoader.setStatus(Status.RELOAD);
                            else if (forwardModels.size() == 0)
                                forwardLoader.setStatus(Status.EMPTY);
                            else {
                                forwardLoader.setStatus(Status.COMPLETE);
                                forwardLoader.setVisibility(View.GONE);
                                forwardGroup.setVisibility(View.VISIBLE);
                                for (BlogForwardModel blogCommentModel : forwardModels) {
                                    BlogForwardListItemView itemView = new BlogForwardListItemView(getActivity());
                                    itemView.setModel(blogCommentModel);
                                    forwardGroup.addView(itemView);
                                }
                                // The else branch guarantees at least one row, so the last child
                                // exists. Its divider is hidden, which relies on each row layout
                                // having a split_view child.
                                forwardGroup.getChildAt(forwardGroup.getChildCount() - 1)
                                        .findViewById(R.id.split_view).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }.start();
        }
    }
    
    protected void loadComments() {
        // Same guard and state flow as loadForwards, applied to the comment list.
        if (commentLoader.getStatus() == Status.NORMAL) {
            commentGroup.removeAllViews();
            commentGroup.setVisibility(View.GONE);
            commentLoader.setStatus(Status.LOADING);
            commentLoader.setVisibility(View.VISIBLE);
            new Thread() {

                @Override
                public void run() {
                    OObject<Boolean> successObject = new OObject<Boolean>(false);
                    final List<BlogCommentModel> commentModels = new ArrayList<BlogCommentModel>();
                    try {
                        // The comment query has the same shape as the forward query, using the
                        // comment lookup for this blog.
                        JSONArray results = HttpRequestClient.doRequest("odata/$query?q=blog.getCommentBlogByBlogId&$inlinecount=allpages&x$verbose=1&blogId=" + blogModel.getBlogId())
                                .getJSONArray("results");
                        for (int index = 0, len = results.length(); index < len; index++) {
                            JSONObject jsonObject = results.getJSONObject(index);
                            BlogCommentModel commentModel = new BlogCommentModel();
                            ModelHelper.fill(commentModel, jsonObject);
                            commentModels.add(commentModel);
                        }
                        successObject.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!successObject.get())
                                commentLoader.setStatus(Status.RELOAD);
                            else if (commentModels.size() == 0)
                                commentLoader.setStatus(Status.EMPTY);
                            else {
                                commentLoader.setStatus(Status.COMPLETE);
                                commentLoader.setVisibility(View.GONE);
                                commentGroup.setVisibility(View.VISIBLE);
                                for (final BlogCommentModel blogCommentModel : commentModels) {
                                    BlogCommentListItemView itemView = new BlogCommentListItemView(getActivity());
                                    itemView.setModel(blogCommentModel);
                                    // Each row gets a delete menu only when bindContextMenu's
                                    // author check passes.
                                    bindContextMenu(itemView, blogCommentModel);
                                    commentGroup.addView(itemView);
                                }
                                commentGroup.getChildAt(commentGroup.getChildCount() - 1)
                                        .findViewById(R.id.split_view).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    private void bindContextMenu(View itemView, BlogCommentModel blogCommentModel) {
        // The delete option is offered when the logged-in user wrote the comment or owns the blog.
        // Other users get no context menu at all.
        String editUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        if(editUserId.equals(blogCommentModel.getAuthorId()) || editUserId.equals(blogModel.getAuthorId())) {
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The comment is deleted only from the confirm callback of the dialog.
                            new CommonDialog(getActivity()).showCommonDialog("删除评论", "确定删除该条评论吗?", new Method.Action1<String>() {
                                @Override
                                public void invoke(String p) {
                                    deleteComment(blogCommentModel);
                                }
                            });
                            return true;
                        }
                    });
                }
            });
        }
    }

    private void deleteComment(BlogCommentModel blogCommentModel) {
        try {
            // The dialog cannot be cancelled, so it stays up until the request reports success or
            // failure.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("正在删除...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            String url = "odata/delBlog?$format=json";
            JSONObject param = new JSONObject();
            // The comment's own blogId is sent, and the isBlog and isComment flags mark it as a
            // comment delete.
            param.put("blogId", blogCommentModel.getBlogId());
            param.put("isBlog", "0");
            param.put("isComment", "1");
            new HttpRequestClient.HttpRequestClientAsyncTask(url, HttpRequest.HttpType.POST, param) {
                @Override
                public void handleSuccess(JSONObject result) {
                    super.handleSuccess(result);
                    boolean successFlag = false;
                    try {
                        // delBlog holds a JSON string, so it is parsed again, and s equal to 1
                        // means success. Any parse error leaves the flag false.
                        successFlag = (new JSONObject(result.getString("delBlog")).getInt("s") == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (successFlag) {
                        progressDialog.success("删除成功！", new Method.Action() {
                            @Override
                            public void invoke() {
                                // After the success dialog's callback, both the label and the
                                // model drop by one; for example, 3 comments become 2. A refresh
                                // broadcast carries the updated model.
                                setCommentCount(blogModel.getCommentedCount() - 1);
                                blogModel.setCommentedCount(blogModel.getCommentedCount() - 1);
                                BlogHelper.sendBlogRefreshBroadcast(blogModel);
                                // The status is reset to NORMAL so that loadComments passes its
                                // guard and refetches the list without the deleted comment.
                                commentLoader.setStatus(LoaderView.Status.NORMAL);
                                loadComments();
                            }
                        });
                    } else {
                        // A response without success is routed through handleFail, so the user
                        // sees the same error dialog as for a network failure.
                        handleFail(null);
                    }
                }

                @Override
                public void handleFail(Exception ex) {
                    super.handleFail(ex);
                    progressDialog.error("删除失败！", null);
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadPraises() {
        // Same guard and state flow as the other loaders, but only user ids are collected, and
        // each id is turned into a contact row.
        if (praiseLoader.getStatus() == Status.NORMAL) {
            praiseGroup.removeAllViews();
            praiseGroup.setVisibility(View.GONE);
            praiseLoader.setStatus(Status.LOADING);
            praiseLoader.setVisibility(View.VISIBLE);
            new Thread() {

                @Override
                public void run() {
                    final OObject<Boolean> successObject = new OObject<Boolean>(false);
                    final ArrayList<String> userIds = new ArrayList<String>();
                    try {
                        JSONObject params = new JSONObject();
                        params.put("blogId", blogModel.getBlogId());
                        params.put("startNum", 0);
                        // Only the first page is requested, starting at 0 with 50 per page, so at
                        // most 50 praisers are listed.
                        params.put("pageSize", 50);
                        JSONObject d = HttpRequestClient.doRequest("odata/getBlogPraisers?$format=json", HttpRequest.HttpType.POST, params, null);
                        // getBlogPraisers holds a string that DataResult parses; the blogPraisers
                        // array is then read from it.
                        DataResult<JSONObject> dataResult = new DataResult<JSONObject>(d.getString("getBlogPraisers"));
                        JSONArray results = dataResult.getR().getJSONArray("blogPraisers");
                        for (int i = 0, len = results.length(); i < len; i++) {
                            JSONObject jsonObject = results.getJSONObject(i);
                            userIds.add(jsonObject.getString("userId"));
                        }
                        successObject.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!successObject.get())
                                praiseLoader.setStatus(Status.RELOAD);
                            else if (userIds.size() == 0)
                                praiseLoader.setStatus(Status.EMPTY);
                            else {
                                praiseLoader.setStatus(Status.COMPLETE);
                                praiseLoader.setVisibility(View.GONE);
                                praiseGroup.setVisibility(View.VISIBLE);
                                // addPraiseItemView inserts each row at index 0, so the list ends
                                // up in the reverse of the server's order.
                                for (String userId : userIds) {
                                    addPraiseItemView(userId);
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }
    
    protected void praise(final boolean isPraised) {
        new Thread() {
            // Kept as a field of the thread so the UI runnable can read the result after run
            // assigns it.
            boolean successFlag;

            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("blogId", blogModel.getBlogId());
                    JSONObject d = HttpRequestClient.doRequest(isPraised ? "odata/praiseBlog?$format=json" : "odata/cancelBlogPraise?$format=json", 
                                    HttpRequest.HttpType.POST, params, null);
                    // Each action reads its own response key, and s equal to 1 means success.
                    if(isPraised)
                      successFlag = (new JSONObject(d.getString("praiseBlog")).getInt("s") == 1);
                    else
                      successFlag = (new JSONObject(d.getString("cancelBlogPraise")).getInt("s") == 1);
                    if(successFlag) {
                        // The model flips relative to its own current state. The count then moves
                        // by one in the direction of the new state, for example isPraised 0 with
                        // count 4 becomes isPraised 1 with count 5.
                        blogModel.setIsPraised(blogModel.getIsPraised() == 1 ? 0 : 1);
                        blogModel.setPraiseCount(blogModel.getPraiseCount() + (blogModel.getIsPraised() == 1 ? 1 : -1));
                        BlogHelper.sendBlogRefreshBroadcast(blogModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This always runs, resetting the check state and count from the model. On failure
                // the optimistic change from the listener is undone; for example, a shown 5 goes
                // back to 4 and the view is unchecked again.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        praiseView.setChecked(blogModel.getIsPraised() == 1);
                        setPraiseCount(blogModel.getPraiseCount());
                        // The logged-in user's row is added or removed only when the server
                        // accepted the change.
                        if(successFlag) remotePraiseGroupView(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                    }
                });
            }
        }.start();
    }

    protected void remotePraiseGroupView(String userId) {
        // The model's state after praise() decides whether the current user's row is added or
        // removed.
        if(blogModel.getIsPraised() == 1)
            addPraiseItemView(userId);
        else
            removPraiseItemView(userId);
        // When rows remain, the group is shown; otherwise the loader is shown again.
        if(praiseGroup.getChildCount() > 0) {
            praiseLoader.setVisibility(View.GONE);
            praiseGroup.setVisibility(View.VISIBLE);
        }
        else {
            praiseLoader.setVisibility(View.VISIBLE);
            praiseGroup.setVisibility(View.GONE);
        }
    }

    protected void addPraiseItemView(String userId) {
        // The row comes from the contact module, and the user id is set as its tag so
        // removPraiseItemView can find it with findViewByTag.
        View itemView = ModuleApiManager.getContactApi().getUserListItemView(getActivity(), null, userId);
        itemView.setTag(userId);
        // Inserting at the top puts a newly added praiser first.
        praiseGroup.addView(itemView, 0);
    }
    
    protected void removPraiseItemView(String userId) {
        // Nothing happens if no row carries this user id. Otherwise the row is detached in the
        // callback passed to ViewUtil.deleteRow.
        final View itemView = ViewUtil.findViewByTag(praiseGroup, userId);
        if(itemView != null)
          ViewUtil.deleteRow(itemView, new Method.Action() {
              @Override
              public void invoke() {
                  praiseGroup.removeView(itemView);
              }
          });
    }
}
