/*
 * A list row that shows a share item's title, content, description and URI beside an icon and a
 * radio button. The constructor inflates the row layout into this frame and caches its child
 * views, so each setter and getter works directly on those views. setBean copies a bean's fields
 * into them and keeps the bean for later retrieval.
 */
package com.quaviro.sdk.share.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaviro.sdk.share.R;
import com.quaviro.sdk.share.bean.ShareItemBean;

public class ShareContentSelectView extends FrameLayout {

    private TextView tvItemTitle;
    private TextView tvShareContent;
    private TextView tvShareDesc;
    private TextView tvShareUri;
    private RadioButton rbSelect;
    private FrameLayout flIcon;

    private ShareItemBean mBean;

    /**
     * Only the two-argument form exists, which is the one LayoutInflater calls when the view is
     * declared in an XML layout.
     */
    public ShareContentSelectView(Context context,AttributeSet attributeSet) {
        super(context,attributeSet);

        initView(context);

    }

    private void initView(Context context) {
        // Passing this as root attaches the layout's children to this frame; the findViewById
        // lookups after it depend on that.
        LayoutInflater.from(context).inflate(R.layout.share_select_item, this);
        tvItemTitle = (TextView) findViewById(R.id.tv_item_title);
        tvShareContent = (TextView) findViewById(R.id.tv_share_content);
        tvShareDesc = (TextView) findViewById(R.id.tv_share_desc);
        tvShareUri = (TextView) findViewById(R.id.tv_uri);
        flIcon = (FrameLayout) findViewById(R.id.fl_icon);
        rbSelect = (RadioButton) findViewById(R.id.rb_select);

    }

    public void setTitle(String str) {
        tvItemTitle.setText(str);
    }
    public String getTitle() {
        // Getters read back what the views display, so they reflect the last setter call rather
        // than the stored bean.
        return tvItemTitle.getText().toString();
    }

    public void setContent(String str) {
        tvShareContent.setText(str);
    }
    public String getContent() {
        return tvShareContent.getText().toString();
    }

    public void setDesc(String str) {
        tvShareDesc.setText(str);
    }
    public String getDesc() {
        return tvShareDesc.getText().toString();
    }

    public void setUri(String str) {
        tvShareUri.setText(str);
    }
    public String getUri() {
        return tvShareUri.getText().toString();
    }

    public void setIcon(Drawable drawable) {
        // The drawable is set as the frame's background rather than as an image inside it.
        flIcon.setBackgroundDrawable(drawable);
    }

    public void select(boolean value) {
        rbSelect.setChecked(value);
    }
    public boolean isSelect(){
        return rbSelect.isChecked();
    }

    public ShareItemBean getmBean() {
        return mBean;
    }

    public void setBean(ShareItemBean bean) {
        this.mBean = bean;
        // Null fields are shown as empty strings; a null bean throws NullPointerException on the
        // first getTitle call.
        setTitle(bean.getTitle()==null?"":bean.getTitle());
        setContent(bean.getTitle()==null?"":bean.getTitle());
        setDesc(bean.getDesc()==null?"":bean.getDesc());
        setUri(bean.getUri()==null?"":bean.getUri());

    }
}
