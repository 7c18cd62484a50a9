/*
 * Loading indicator for blog lists that reuses LoaderView's behaviour with a blog-specific layout.
 * It overrides initialize to inflate blog_loader and fill the inherited status views (loading,
 * reload, complete, arrow, empty and end), adding only a logo view. setStatus defers entirely to
 * LoaderView.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;

public class BlogLoaderView extends LoaderView{
    public View logoView;

    public BlogLoaderView(Context context) {
        super(context);
    }

    public BlogLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlogLoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Every field assigned here except logoView is inherited from LoaderView, so each id must
     * exist in blog_loader or that field ends up null.
     */
    @Override
    protected void initialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.blog_loader, this);

        loadingView = findViewById(R.id.loading_view);
        loadingTextView = (TextView)findViewById(R.id.loading_text_view);

        reloadView = (TextView)findViewById(R.id.reload_view);
        completeView = (TextView)findViewById(R.id.complete_view);

        arrowLayout = findViewById(R.id.arrow_layout);
        arrowView =  findViewById(R.id.arrow_view);
        arrowTextView = (TextView)findViewById(R.id.arrow_text_view);
        emptyView = (TextView)findViewById(R.id.empty_view);
        endView = (TextView)findViewById(R.id.end_view);
        logoView = findViewById(R.id.logo_view);
    }

    @Override
    public void setStatus(Status status, String text) {
        super.setStatus(status, text);
    }
}
