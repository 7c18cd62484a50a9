/*
 * Shows either one large icon or a grid of up to four small icons, and leaves loading each image
 * to a caller-supplied Method.Action2. initialize inflates the layout and gathers the four small
 * views into iconViews in order. setData picks the single view for exactly one item and the grid
 * for any other count. The action must be set before setData, which otherwise returns without
 * changing anything.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.Method;

public class IconArrayView  extends FrameLayout {
    protected ImageView iconView;
    protected View iconArrayLayout;
    protected ImageView icon1View;
    protected ImageView icon2View;
    protected ImageView icon3View;
    protected ImageView icon4View;
    protected ImageView[] iconViews;

    protected LayoutInflater layoutInflater;
    protected Method.Action2<Object, ImageView> imageAction;

    public IconArrayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public IconArrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public IconArrayView(Context context) {
        super(context);
        initialize();
    }

    protected void initialize() {
        // The context is cast to Activity to get its inflater, so this view can only be made with
        // an Activity context.
        layoutInflater = ((Activity)getContext()).getLayoutInflater();
        layoutInflater.inflate(R.layout.icon_array_view, this);
        iconView = (ImageView) findViewById(R.id.icon_view);
        iconArrayLayout = findViewById(R.id.icon_array_view);
        icon1View = (ImageView) findViewById(R.id.icon1_view);
        icon2View = (ImageView) findViewById(R.id.icon2_view);
        icon3View = (ImageView) findViewById(R.id.icon3_view);
        icon4View = (ImageView) findViewById(R.id.icon4_view);

        iconViews = new ImageView[] { icon1View, icon2View, icon3View, icon4View };
    }

    public void setImageAction(Method.Action2<Object, ImageView> imageAction) {
        this.imageAction = imageAction;
    }

    public void setData(Object... data) {
        if (imageAction == null || data == null) return;
        if (data.length == 1) {
            iconView.setVisibility(View.VISIBLE);
            iconArrayLayout.setVisibility(View.INVISIBLE);
            imageAction.invoke(data[0], iconView);
        } else {
            iconView.setVisibility(View.INVISIBLE);
            iconArrayLayout.setVisibility(View.VISIBLE);
            for(ImageView iv: iconViews)
            	iv.setImageBitmap(null);
            // Extra items are ignored. For example, 6 items fill the four slots with items 0 to 3.
            int len = Math.min(4, data.length);
            for (int i = 0; i < len; i++) {
                Object d = data[i];
                imageAction.invoke(d, iconViews[i]);
            }
        }
    }
}
