/*
 * Shows the logged-in user's blog messages, preferring unread ones and falling back to the full
 * message list when none are unread. initData runs from onCreateView2 and fills the shared data
 * list, which initViews then binds to the adapter before choosing between the list and the empty
 * result layout. When the loaded list is not empty, it passes the first item's time to
 * BlogMessageModel.setReadAll and refreshes a notification text. The adapter and the clear action
 * both work on the same data field, so clearing empties it in place and notifies the adapter. Each
 * row is a reusable BlogMessageItem that is rebound through setModel.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NotifyUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BlogTextView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlogMessageFragment extends CMBaseFragment {
    private View backView, resultLayout;
    private View clearView;
    private ListView listView;
    /**
     * Shared by the adapter and the clear listener. After initData it is never null, because a
     * null result is replaced by an empty list.
     */
    private List<BlogMessageModel> data;
    private String userId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews calls data.size(), so data has to be loaded before that method runs.
        initData();
        return inflater.inflate(R.layout.blog_messages_aboutme, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initData() {
        userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

        // The extra defaults to true, so an intent without "UnreadMessages" takes the unread path.
        if(getIntent().getBooleanExtra("UnreadMessages", true)) {
            data = BlogMessageModel.getUnreadMessageList(userId);
            // If there are no unread messages, the full list is shown instead of an empty screen.
            if(data.isEmpty()) {
                data = BlogMessageModel.getMessageList();
            }

        }
        else {
            data = BlogMessageModel.getMessageList();
        }
        // This guard keeps the later size() and get() calls from failing on a null list.
        if (data == null) {
            data = new ArrayList<BlogMessageModel>();
        }else if(data.size() > 0) {
            // Only runs when at least one item exists. The time of element 0 is the value passed
            // as the read mark.
            BlogMessageModel.setReadAll(userId, data.get(0).getTime());
            NotifyUtil.refreshDcDynamicText("");
        }


    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        clearView = findViewById(R.id.clear_view);
        listView = (ListView) findViewById(R.id.message_lv);
        resultLayout = findViewById(R.id.result_llyt);
        // The adapter is bound first, then the visibility is set from the current size of data.
        bindListView();
        if (data.size() > 0)
            setHasDataView();
        else
            setNoDataView();
    }

    private void setNoDataView() {
        resultLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void setHasDataView() {
        resultLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void bindListView() {
        ViewUtil.initListViewStyle(listView);
        // The same result layout is registered as the ListView's empty view. Once the adapter's
        // count drops to zero, for example after a clear, the ListView switches it on by itself.
        listView.setEmptyView(findViewById(R.id.result_llyt));
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so an id names a slot in the list, not a
                // particular message.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is rebound below on every call, so setModel must overwrite every
                // field a previous message could have set.
                if (convertView == null) {
                    convertView = new BlogMessageItem(activity);
                }
                ((BlogMessageItem) convertView).setModel(data.get(position));
                return convertView;
            }
        });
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

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog only appears when there is something to clear.
                if(data.size() > 0) {
                    new CommonDialog(activity).showCommonDialog("清空消息","确定要清空动态相关消息吗？", new Method.Action1<String>() {
                        @Override
                        public void invoke(String p) {
                            // The list is cleared in place because the adapter reads this same
                            // field. Calling notifyDataSetChanged brings getCount to 0, and the
                            // list then shows its empty view.
                            data.clear();
                            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                            BlogMessageModel.clear();
                        }
                    });

                }

            }
        });
    }

    /**
     * Inner class, so its listeners can reach the fragment's activity field.
     */
    public class BlogMessageItem extends FrameLayout {

        BlogMessageModel model;
        ImageView iconImageView;
        TextView nameTextView;
        BlogTextView contentTextView;
        TextView dateTextView;
        ImageView blogContentImage;
        BlogTextView blogContentTextView;
        /**
         * The icon size, 13dp converted to pixels once per item, used as the bounds of the action
         * icons.
         */
        int dp13 = UnitConverter.dip2px(getContext(), 13);

        BlogMessageItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.blog_message_item, this);
            iconImageView = (ImageView) findViewById(R.id.img_icon);
            nameTextView = (TextView) findViewById(R.id.tv_name);
            contentTextView = (BlogTextView) findViewById(R.id.tv_content);
            dateTextView = (TextView) findViewById(R.id.tv_date);
            blogContentImage = (ImageView) findViewById(R.id.img_blog_content);
            blogContentTextView = (BlogTextView) findViewById(R.id.tv_blog_content);
            // Both text views have their default long click and rich-text click handling turned
            // off. setModel gives them plain click listeners instead.
            contentTextView.setHasDfaultLongClick(false);
            contentTextView.setHasRichTextClickEvent(false);
            blogContentTextView.setHasDfaultLongClick(false);
            blogContentTextView.setHasRichTextClickEvent(false);

        }

        public void setModel(BlogMessageModel model) {
            this.model = model;
            // With a null model, only the field is set to null, and the views keep whatever they
            // showed before.
            if (model != null) {
                ModuleApiManager.getContactApi().setUserPhoto(iconImageView, model.getFromId());
                // The name comes from the message first, then from a user lookup by fromId, and is
                // "???" when that user is not found.
                if (!StringUtil.isNullOrWhiteSpace(model.getFromName())) {
                    nameTextView.setText(model.getFromName());
                }
                else {
                    DUserModel userModel = DUserModel.getUserById(model.getFromId());
                    nameTextView.setText(userModel == null ? "???" : userModel.getName());
                }
                contentTextView.setBlogText(model.getText());
                // Removing the movement method stops the text view from handling link touches
                // itself, so a tap reaches its click listener.
                contentTextView.setMovementMethod(null);
                // Action type 0 gets the forward icon and 3 gets the praise icon. Any other value
                // clears the drawable, which stops a recycled row from keeping an old icon.
                switch (model.getActionType()) {
                    // forward
                    case 0: {
                        Drawable drawable1 = getResources().getDrawable(R.drawable.blog_icon_forward_p);
                        // setCompoundDrawables draws using the drawable's own bounds, so they have
                        // to be set first. Here the box is dp13 by dp13.
                        drawable1.setBounds(0, 0, dp13, dp13);
                        contentTextView.setCompoundDrawables(drawable1, null, null, null);
                    }
                    break;
                    // praise
                    case 3: {
                        Drawable drawable1 = getResources().getDrawable(R.drawable.blog_icon_praise_p);
                        drawable1.setBounds(0, 0, dp13, dp13);
                        contentTextView.setCompoundDrawables(drawable1, null, null, null);
                    }
                    break;
                    default:
                        contentTextView.setCompoundDrawables(null, null, null, null);
                }

                // getTime is turned into a Date as milliseconds since the epoch before formatting.
                dateTextView.setText(DateUtil.showTime(new Date(model.getTime())));
                // The old bitmap is cleared before the asynchronous load, so a recycled row does
                // not briefly show the previous thumbnail.
                blogContentImage.setImageBitmap(null);
                String path = model.getBlogThumb();
                // An empty or whitespace-only thumbnail path hides the image view altogether
                // instead of leaving a blank space.
                if (!StringUtil.isNullOrWhiteSpace(path)) {
                    blogContentImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(path, blogContentImage);
                } else {
                    blogContentImage.setVisibility(View.GONE);
                }
                blogContentTextView.setBlogText(model.getBlogBrief());

                // Listeners are replaced on every bind and capture this call's model, so a tap
                // opens the message currently shown.
                blogContentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleApiManager.getMicroblogApi().startBlogDetail(activity, model.getBlogId());
                    }
                });

                contentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleApiManager.getMicroblogApi().startBlogDetail(activity, model.getBlogId());
                    }
                });
                nameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The name passed on is whatever text is displayed, including "???" when
                        // the user lookup failed.
                        ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(
                                activity, nameTextView.getText().toString(), model.getFromId(), -1);

                    }
                });
                iconImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(
                                activity, nameTextView.getText().toString(), model.getFromId(), -1);

                    }
                });

                // Tapping the row itself also opens the blog detail for this message.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleApiManager.getMicroblogApi().startBlogDetail(activity, model.getBlogId());
                    }
                });
                // ViewUtil gets the same open-detail action to apply to the row's child views.
                // This call runs after the name and icon listeners have been set.
                ViewUtil.setAllChildViewOnClickListener(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleApiManager.getMicroblogApi().startBlogDetail(activity, model.getBlogId());
                    }
                }, null);

            }
        }
    }

}
