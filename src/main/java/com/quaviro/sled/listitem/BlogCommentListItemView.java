/*
 * Shows one BlogCommentModel as a list row: the constructor inflates the row layout, finds its
 * child views and wires the click handlers, and setModel copies the commenter's avatar, name, text
 * and publish time into them. The handlers read the model field when they fire rather than
 * capturing it, so a row rebound to another comment follows whichever model was set last.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.view.BlogTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

public class BlogCommentListItemView extends FrameLayout{
    
    protected ImageView photoView;
    protected TextView nameView;
    protected BlogTextView contentView;
    protected TextView publishTimeView;
    
    protected BlogCommentModel model;
    protected View commentView;
    
    public BlogCommentListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.blog_comment_list_item_view, this);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        contentView = (BlogTextView) findViewById(R.id.content_view);
        publishTimeView = (TextView) findViewById(R.id.publish_time_view);
        commentView = findViewById(R.id.comment_view);
        
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the commenter's card from the model's account name and instance id, with
                // -1 as the last argument. The model is null until setModel has run.
                ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getContext(), model.getAccountName(), model.getAccountInstanceId(), -1);
            }
        });
        
        // One listener is shared by the comment area and the text, so both open the comment screen
        // for this comment with the currently selected blog account. The flag is true here, while
        // the blog list row passes false.
        OnClickListener startCommentActivityListener = new View.OnClickListener() {
            public void onClick(View v) {
                BlogAccountModel blogAccount = CommonStatic.currBlogAccount;
                BlogHelper.startCommentActivity(getContext(), model, true, blogAccount);
            }
        };
        
        commentView.setOnClickListener(startCommentActivityListener);
        contentView.setOnClickListener(startCommentActivityListener);
        contentView.setOnLongClickListener(null);
        
    }
    
    public void setModel(BlogCommentModel model){
        this.model=model;
        // The avatar is loaded only when an image path is present; with a null or empty path the
        // ImageView keeps whatever it showed before.
        if(!TextUtils.isEmpty(model.getAccountImage())){
            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getAccountImage()),photoView);
        }
        nameView.setText(model.getAccountName());
        contentView.setBlogText(model.getContent());
        // Date(long) reads the publish time as milliseconds since the epoch.
        publishTimeView.setText(DateUtil.displayTime(new Date(model.getPublishTime())));
    }
}
