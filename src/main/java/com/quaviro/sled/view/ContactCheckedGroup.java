/*
 * Builds a vertical list of ContactCheckItem rows from a comma-separated items attribute and
 * tracks which rows are checked. The constructor reads the attributes first and then creates one
 * row per string, so items must be set before rows are built. In single mode selectedId and
 * selectedItem follow the last clicked row, while in multi mode selectedLsit collects the checked
 * rows and selectedId is left as it was. Each click ends by passing the row, its index and its new
 * checked state to the listener, if one is set.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.contact.R;

import java.util.ArrayList;
import java.util.List;

public class ContactCheckedGroup extends LinearLayout{
	
	protected String[] items;
	protected OnItemCheckedLitenner onitemCheckedLitenner;
	protected int selectedId = 0;
	protected boolean isMulti = false;
	protected ContactCheckItem selectedItem;
    protected List<ContactCheckItem> selectedLsit = new ArrayList<>();
	
	public ContactCheckedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
      
		initalize(attrs);
		initalize();
	}
	
	private void initalize(AttributeSet attrs){
		setOrientation(LinearLayout.VERTICAL);
		
		TypedArray a=getContext().obtainStyledAttributes(attrs,R.styleable.ContactLlytStyleable);
		// The items attribute must be present here; a value "A,B,C" yields three rows, and split
		// keeps any spaces around each name.
		items = a.getString(R.styleable.ContactLlytStyleable_items).split(",");
		// Defaults to 0, so the first row starts checked unless the layout gives another index; in
		// multi mode that initial check is not added to selectedLsit.
		selectedId = a.getInt(R.styleable.ContactLlytStyleable_checkedId, 0);
		isMulti = a.getBoolean(R.styleable.ContactLlytStyleable_isMulti, false);
		a.recycle();  
	}
	
	private void initalize(){
		
		for(int index = 0;index < items.length;index++){
			String value = items[index];
			final int itemIndex = index;
			// position code of the item within the group: first, middle, last or single
			int position = 2;
            
            // With three items, index 0 gets 1, index 1 keeps 2 and index 2 gets 4; a lone item
            // gets 8.
            if(items.length == 1) {
            	position = 8;
            } else if(index == 0) {
            	position = 1;
            } else if(index == items.length - 1) {
            	position = 4;
            }
            final ContactCheckItem item = new ContactCheckItem(getContext(), position);
            // The tag holds the row index, and rows are added in index order, so getChildAt(index)
            // in setCheckedItem reaches the same row.
            item.setTag(index);
            
            item.nameView.setText(value);
            
            if(index == selectedId){
            	selectedItem = item;
            	item.setChecked(true);
            }
            
            item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isMulti){
						// Clicking the row that is already selected changes nothing in single
						// mode, so a click cannot clear the selection.
						if(selectedId != itemIndex){
							if(selectedItem != null){
								// The previous selection is checked at this point, so flipping it
								// unchecks it before the clicked row is toggled on.
								selectedItem.setChecked(!selectedItem.isChecked());
							}
							item.toggle();
							selectedId = itemIndex;
							selectedItem = item;
						}
					}else{
						item.toggle();
						if(item.isChecked)
							selectedLsit.add(item);
						else 
							selectedLsit.remove(item);
					}
                    if(onitemCheckedLitenner != null) {
                    	onitemCheckedLitenner.onItemChecked(item, itemIndex, item.isChecked);
                    }
				}
			});
			
			addView(item,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			
		}
		
	}
    
    public void setOnItemCheckedLitenner(OnItemCheckedLitenner listner){
    	onitemCheckedLitenner = listner;
    }
    
    public void setNoneChecked(){
    	// -1 matches no row index, so getSelectId reports that no row is selected.
    	selectedId = -1;
    	if(selectedItem != null)
    		selectedItem.setChecked(!selectedItem.isChecked());
		selectedItem = null;
    }
    
    public void setCheckedItem(int id) {
    	selectedId = id;
    	if(selectedItem != null)
    		selectedItem.setChecked(!selectedItem.isChecked());
    	
    	// id is a child position and must name an existing row, since the row is fetched by
    	// getChildAt.
    	selectedItem = (ContactCheckItem)getChildAt(id);
    	selectedItem.setChecked(true);
    }
    
    public int getSelectId(){
    	return selectedId;
    }
    
    public List getMultiSelectedItem(){
    	return selectedLsit;
    }
    
    public interface OnItemCheckedLitenner {
    	void onItemChecked(ContactCheckItem item, int checkedId, boolean isChecked);
    }
}
