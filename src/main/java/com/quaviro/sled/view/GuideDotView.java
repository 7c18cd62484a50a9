/*
 * A row of dot images that shows the current page. setLength builds one ImageView per position,
 * with the dot at currIndex drawn as selected. setCurrIndex redraws the existing dots in place, so
 * it depends on setLength having built the children. Calling setCurrIndex before setLength does
 * nothing visible, because length is 0, and the later setLength uses the stored index.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaviro.sled.authentication.R;

public class GuideDotView extends LinearLayout {
    private int length;
    private int currIndex;

    public GuideDotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);

        initWithAttrs(attrs);
    }

    private void initWithAttrs(AttributeSet attrs) {
    }

    private void initalize() {
        for (int i = 0; i < length; i++) {
            ImageView dotView = new ImageView(getContext());
            
            if(i != currIndex){
            	dotView.setImageResource(R.drawable.dot_icon_unselected);
            }else {
            	dotView.setImageResource(R.drawable.dot_icon_selected);
            }
            
            dotView.setPadding(10, 10, 10, 10);
            this.addView(dotView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;

        if (getChildCount() > 0)
            removeAllViews();
        // Rebuilds every dot each time the length changes. The selected dot comes from the stored
        // currIndex.
        initalize();
    }

    public int getCurrIndex() {
        return currIndex;
    }

    public void setCurrIndex(int currIndex) {
        this.currIndex = currIndex;
        refreshUi();
    }

    private void refreshUi() {
    	for (int i = 0; i < length; i++) {
    		
            // Children are only ImageViews created by initalize, one per index below length.
            ImageView dotView = (ImageView)getChildAt(i);
            if(i != currIndex){
            	dotView.setImageResource(R.drawable.dot_icon_unselected);
            }else {
            	dotView.setImageResource(R.drawable.dot_icon_selected);
            }
            
    	}
    }
}
