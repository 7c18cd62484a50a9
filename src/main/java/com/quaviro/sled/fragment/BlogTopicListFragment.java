/*
 * Shows the microblog posts for one topic, whose name comes from the hosting intent's "topicTitle"
 * extra. onCreateView2 reads that extra before inflating the layout. initViews finds the header
 * views and puts a TopicListFragment into the list container as a child fragment, and setViews
 * writes the title once super.onViewCreated returns. The nested list reads topicTitle from this
 * fragment each time it builds request params, names the list or opens the compose screen, so each
 * of those calls sees whatever initDatas stored.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogTopicListFragment extends CMBaseFragment implements BlogListFragment.OnBlogListListener {
    protected TextView titleView;
    protected View backView;
    protected View newView;
    protected String topicTitle;
    /**
     * The list, whose overrides read topicTitle when they are called, so they see
     * the value initDatas stores after this field is created.
     */
    protected BlogListFragment listFragment = new TopicListFragment(this);

    /** The topic's list: a public static class, as the support library's fragment manager requires of a fragment. */
    public static class TopicListFragment extends BlogListFragment {
        /**
         * Owning fragment that every override reads topicTitle from; it is set only through the
         * one-argument constructor.
         */
        private BlogTopicListFragment topic;

        public TopicListFragment() {
        }

        TopicListFragment(BlogTopicListFragment topic) {
            this.topic = topic;
        }


        @Override
        protected boolean canClickItem() {
            return true;
        }

        @Override
        protected void initParams(JSONObject object) throws JSONException {
            // The base params are filled first, and the topic name is then added to the same
            // request object.
            super.initParams(object);
            object.put("topicName", topic.topicTitle);
        }

        @Override
        protected String whosList() {
            return topic.topicTitle;
        }

        @Override
        protected void gotoSendBlog() {
            // The logged-in user's blog account and this topic's title are passed to the compose
            // screen.
            BlogAccountModel model = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
            BlogHelper.startNewblogActivityFromTopic(getActivity(), topic.topicTitle, model);
        }

    }
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // ADJUST_RESIZE makes the window shrink when the soft keyboard shows instead of panning.
        // The mode is set again on every resume because the window belongs to the host activity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initDatas runs before inflation so topicTitle is already set when the views and the list
        // need it.
        initDatas();
        return inflater.inflate(R.layout.blog_topic_list_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
    }

    protected void initDatas() {
        topicTitle = getIntent().getStringExtra("topicTitle");
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        newView = findViewById(R.id.new_view);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        // The list is attached only after the header views have been found.
        initListFragment();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlogAccountModel model = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
                BlogHelper.startNewblogActivityFromTopic(getActivity(), topicTitle, model);
            }
        });
    }

    protected void setViews() {
        titleView.setText(topicTitle);
    }

    protected void initListFragment() {
        MicroblogBusiness.DisplayType displayType = MicroblogBusiness.DisplayType.TOPIC;
        // The TOPIC display type and this listener are set before the transaction, so the list has
        // them when it is attached.
        listFragment.setDisplayType(displayType);
        listFragment.setListener(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.list_layout, listFragment);
        // commitAllowingStateLoss lets the replace go through even after the host has saved its
        // state; the change is then not part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onScrollTop(int scrollY) {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onLoadDataAfter() {

    }

    /**
     * Last value the list reported through onScrollAway.
     */
    boolean isAway;
    @Override
    public void onScrollAway(boolean isAway) {
        this.isAway = isAway;
    }
}
