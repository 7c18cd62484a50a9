/*
 * Builds one numbered step in a flow-history list: a step-number badge, top and bottom bar views,
 * and a container for content. Callers set the number, add the content, and may mark the step
 * active or hide a bar. setActive always swaps the badge background. It forwards to the content
 * only when the last added view is a TWFlowHistoryTextView.
 */
package com.quaviro.sled.listitem;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.teamwork.R;

public class TWFlowHistoryStepLayout extends FrameLayout {
    public TWFlowHistoryStepLayout(Context context) {
        super(context);
        
        initialize();
    }
    
    protected LayoutInflater inflater;
    protected TextView stepNumView;
    protected View contentView;
    protected ViewGroup containerLayout;
    
    protected void initialize() {
        // The context must be an Activity; any other context fails this cast.
        inflater = ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(com.quaviro.sled.teamwork.R.layout.tw_flow_history_step_layout, this);
        
        stepNumView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.step_num_view);
        containerLayout = (ViewGroup)findViewById(com.quaviro.sled.teamwork.R.id.container_layout);
    }
    
    public void setActive() {
        stepNumView.setBackgroundResource(com.quaviro.sled.teamwork.R.drawable.tw_flow_history_step_num_p);
        if (contentView != null && contentView instanceof TWFlowHistoryTextView) {
            TWFlowHistoryTextView textView = (TWFlowHistoryTextView) contentView;
            textView.setActive();
        }
    }
    
    public void setStepNum(int stepNum) {
        stepNumView.setText(String.valueOf(stepNum));
    }
    
    public void addContentView(View contentView) {
        // Only the latest view is kept for setActive, but every call adds another child to the
        // container.
        this.contentView = contentView;
        // Existing params must be FrameLayout.LayoutParams or this cast fails. A view with no
        // params gets full width, content height and centered gravity.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        if (flp == null) {
            flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.CENTER;
        }
        containerLayout.addView(contentView, flp);
    }
    
    public void hideTopBarView() {
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        findViewById(R.id.top_bar_view).setVisibility(View.INVISIBLE);    
    }
    
    public void hideBottomBarView() {
        findViewById(R.id.bottom_bar_view).setVisibility(View.INVISIBLE);    
    }
    
}
