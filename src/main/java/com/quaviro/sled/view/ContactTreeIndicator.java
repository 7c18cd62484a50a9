/*
 * Shows a horizontally scrolling row of path items in which the last added item is active. add
 * appends an item and activates it, and clicking an earlier item removes every item after it,
 * activates that item and reports its tag through OnBackListener. setCurrentTag turns off the
 * items in the container, turns on the given one, and reports the new tag through
 * OnTagChangedListener.
 */
package com.quaviro.sled.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ContactTreeIndicator extends HorizontalScrollView{
    
	protected LinearLayout containerLayout;
	protected OnBackListener onBackListener;
	protected OnTagChangedListener onTagChangedListener;
    protected Object currentTag;
	public ContactTreeIndicator(Context context, AttributeSet attrs){
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        containerLayout = new LinearLayout(context);
        addView(containerLayout);
        
        // LayoutTransition exists from API 11, so on older devices items are added and removed
        // without animation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	LayoutTransition transition = new LayoutTransition();
        	containerLayout.setLayoutTransition(transition);
        }
    }
    
    public void add(String title, final Object tag){
    	final ContactTreeIndicatorItem itemView = new ContactTreeIndicatorItem(getContext());
    	itemView.setText(title);
    	itemView.setTag(tag);
    	containerLayout.addView(itemView);
    	setCurrentTag(itemView);
    	itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks on the active item or on the last item change nothing.
				if(!itemView.isActived()){
					int index = containerLayout.indexOfChild(v);
					if(index != containerLayout.getChildCount() - 1){
						// Removing at index + 1 until the count is index + 1 drops every later
						// item; with five items and index 1, three are removed.
						while(containerLayout.getChildCount() > index + 1)
							containerLayout.removeViewAt(index + 1);
						setCurrentTag(itemView);
						if(onBackListener != null)
							onBackListener.backto(itemView.getTag());
					}
				}
			}
		});
    	
    	// Scrolls to the right end one second after adding, once the new item has had time to be
    	// laid out.
    	itemView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
			} 
		}, 1000);
    }
    
    public int  size(){
    	return containerLayout.getChildCount();
    }
    
    public void back(){
    	// With one item or none there is nothing to go back to; clicking the second-to-last item
    	// runs its click handler, which trims the last item and calls backto.
    	if(containerLayout.getChildCount() > 1) {
			View view = containerLayout.getChildAt(containerLayout.getChildCount() - 2);
			view.performClick();
    	}
    }
    
    public void back(String tag){
    	// findViewWithTag matches by equals, so an item with this tag must exist; the click
    	// changes nothing if that item is active or last.
    	View view = containerLayout.findViewWithTag(tag);
    	view.performClick();
    }
    
    protected void setCurrentTag(ContactTreeIndicatorItem itemView){
		for(ContactTreeIndicatorItem item : ViewUtil.findViewsByType(containerLayout, ContactTreeIndicatorItem.class)){
			item.setActive(false);
		}
		itemView.setActive(true);
		currentTag = itemView.getTag();
		if(onTagChangedListener != null)
			onTagChangedListener.changed(currentTag);
    }
    
    public Object getCurrentTag(){
    	return currentTag;
    }
    
    public void setOnBackListener(OnBackListener l){
    	onBackListener = l;
    }
    
    public void setOnTagChangedListener(OnTagChangedListener l){
    	onTagChangedListener = l;
    }
    
    public interface OnBackListener{
    	void backto(Object tag);
    }
    
    public interface OnTagChangedListener{
    	void changed(Object tag);
    }
}
