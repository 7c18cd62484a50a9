/*
 * A filter-page row that only shows a reset layout inflated into this RelativeLayout. Every
 * constructor calls initView, which adds that layout at full width with height wrapping the
 * content; the attribute set is passed along but not read, and no child views or listeners are set
 * up here.
 */
package com.quaviro.sled.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaviro.sled.businesscenter.R;

public class FilterResetView extends RelativeLayout {

    private Context mContext;

    public FilterResetView(Context context) {
        super(context);
        initView(context,null);
    }

    public FilterResetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context,attrs);
    }

    public FilterResetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context,attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        // Inflated with a null parent, so the layout params are given explicitly in addView.
        View rootView = LayoutInflater.from(context).inflate(R.layout.filter_page_reset_layout,null);
        addView(rootView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
