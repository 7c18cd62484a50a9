/*
 * Shows an account's menu as one row of cells, built from the account's menu list each time
 * setAccountId is called. Clicking a cell with no sub-items sends its model to the listener
 * through handleMenu. Clicking a cell that has sub-items checks that cell and opens a popup above
 * the chat bottom bar that lists the sub-items. Choosing a sub-item also goes through handleMenu
 * and then closes the popup, which unchecks the parent cell. The constructors inflate the layout
 * before anything else, so contentLayout exists before the menu is built.
 */
package com.quaviro.sled.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.NewAccountMenuModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CheckedRelativeLayout;

import java.util.List;

public class ChatAccountMenuView extends LinearLayout{
    /**
     * Holds the cells and dividers built by setAccountId, and is cleared on each call. It is also
     * the parent view passed to the popup's showAtLocation.
     */
    protected ViewGroup contentLayout;
    public View toggleView;
    /**
     * Receives every chosen leaf item, from both the row and the popup; while it is null, clicks
     * do nothing.
     */
    protected Method.Action1<NewAccountMenuModel> onMenuClickListener;
    protected String accountId;
    
    public ChatAccountMenuView(Context context) {
        super(context);
        initialize();
    }
    public ChatAccountMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatAccountMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    /**
     * Inflates into this view itself, so the ids below are found among its own children; every
     * constructor runs this before any menu is built.
     */
    protected void initialize(){
        LayoutInflater.from(getContext()).inflate(R.layout.ui_chat_account_menu_view, this);
        toggleView = findViewById(R.id.toggle_input_view);
        contentLayout = (ViewGroup)findViewById(R.id.content_layout);
    }
    
    /**
     * Clearing first makes repeated calls replace the row rather than add to it. Each item becomes
     * one cell, with a 1 px divider between neighbours: 3 items give cell, divider, cell, divider,
     * cell, so 5 children.
     */
    public void setAccountId(String accountId){
        contentLayout.removeAllViews();
        int paddingLR = UnitConverter.dip2px(getContext(), 3, 0);
        List<NewAccountMenuModel> menuModels = DAccountModel.getById(accountId).getMenuList();
        int len = menuModels.size();
        for(int i=0;i<len;i++){
            // Declared final so the click listener below can capture the item for this cell.
            final NewAccountMenuModel m = menuModels.get(i);
            TextView tv = new TextView(getContext());
            tv.setTextColor(0xff818181);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setText(m.getMenuTitle());
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.END);
            View itemView = tv;
            // A parent item's title gets the parent-menu icon on its left, 5 dip apart, and the
            // two are wrapped in one centered LinearLayout that replaces the bare TextView as the
            // cell's content.
            if(m.hasChildMenu()){
                LinearLayout layout = new LinearLayout(getContext());
                layout.setGravity(Gravity.CENTER);
                ImageView iv = new ImageView(getContext());
                iv.setImageResource(R.drawable.chat_ic_account_parent_menu);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.rightMargin = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 5);
                layout.addView(iv, llp);
                layout.addView(tv);
                itemView = layout;
            }
            final CheckedRelativeLayout relativeLayout = new CheckedRelativeLayout(getContext());
            relativeLayout.setBackgroundResource(R.drawable.chat_account_menu_item_bg);
            relativeLayout.setPadding(paddingLR, 0, paddingLR, 0);
            relativeLayout.setCheckMode(CheckedRelativeLayout.CHECK_MODE_NONE);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The label is centered in its cell.
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            relativeLayout.addView(itemView, rlp);
            // Every cell has weight 1, so the cells share contentLayout's spare space equally.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llp.weight = 1;
            contentLayout.addView(relativeLayout, llp);
            
            // No divider follows the last cell, so len items get len - 1 dividers.
            if(i != len - 1){
                FrameLayout splitView = new FrameLayout(getContext());
                splitView.setBackgroundColor(0xff939393);
                contentLayout.addView(splitView, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            
            relativeLayout.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The item decides at click time whether to open the popup or go straight to
                    // the listener.
                    if(m.hasChildMenu()) {
                        showChildMenu(relativeLayout, m);
                        // The cell stays checked while the popup is open; the popup's dismiss
                        // override clears it.
                        relativeLayout.setChecked(true);
                    } else 
                        handleMenu(m);
                }
            });
        }
    }
    
    /**
     * Requires the view's context to be an Activity whose layout contains chat_bottom_bar_layout;
     * otherwise the cast throws ClassCastException. The popup is centered horizontally over the
     * parent cell and raised from the bottom edge by the height of that bar.
     */
    protected void showChildMenu(final CheckedRelativeLayout parentMenuView, NewAccountMenuModel parentMenuModel) {
        List<NewAccountMenuModel> childMenuModels = parentMenuModel.getSubMenuList();
        final View bottomBarLayout = ((Activity)getContext()).findViewById(R.id.chat_bottom_bar_layout);
        // The child-click callback is built before the popup exists, so it reaches the popup
        // through this holder, which is filled just after construction and before the popup is
        // shown.
        final OObject<PopupWindow> popWindowObject = new OObject<PopupWindow>();
        View contentView = createChildMenuContentView(childMenuModels, new Method.Action1<NewAccountMenuModel>() {

            @Override
            public void invoke(NewAccountMenuModel menuModel) {
                // The listener runs before dismiss, and dismiss then unchecks the parent cell.
                handleMenu(menuModel);
                popWindowObject.get().dismiss();
            }
        });
        PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT){
            
            @Override
            public void showAtLocation(View parent, int gravity, int x, int y) {
                super.showAtLocation(parent, gravity, x, y);
            }
            
            // Releases the checked state of the parent menu item when the popup closes
            @Override
            public void dismiss() {
                super.dismiss();
                parentMenuView.setChecked(false);
            }
        };
        popWindowObject.set(popupWindow);
        // A non-null background, together with focusable and outside-touchable, lets a touch
        // outside the popup or the back key dismiss it, and that dismissal also goes through the
        // override that unchecks the parent.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopUp_Center);
        int[] location = new int[2];
        parentMenuView.getLocationOnScreen(location);
        // Measuring with no limits gives a measured width before the popup is shown, which the x
        // offset needs for centering.
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // For a cell at screen x 300 with width 200 and content 160 wide, x = 300 + 100 - 80 =
        // 320. With BOTTOM gravity, y is measured up from the bottom edge.
        popupWindow.showAtLocation(contentLayout, Gravity.BOTTOM| Gravity.LEFT, location[0]+parentMenuView.getWidth()/2-contentView.getMeasuredWidth()/2, bottomBarLayout.getHeight());
    }
    
    /**
     * Builds a vertical list with one centered, single-line title per sub-item and 1 px dividers
     * only between items. It has side and bottom padding but no top padding. Each title passes its
     * own model to onChildItemListener, and the list is wrapped in a FrameLayout that becomes the
     * popup content.
     */
    protected View createChildMenuContentView(List<NewAccountMenuModel> childMenuModels, final Method.Action1<NewAccountMenuModel> onChildItemListener) {
        int paddingTvTB = UnitConverter.dip2px(getContext(), 9, 1);
        int paddingTvLR = UnitConverter.dip2px(getContext(), 2, 1);
        int marginTvTB = UnitConverter.dip2px(getContext(), 2, 1);
        int paddingLyLR = UnitConverter.dip2px(getContext(), 5, 0);
        int paddingLyB = UnitConverter.dip2px(getContext(), 8, 0);
        FrameLayout frameLayout = new FrameLayout(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.chat_account_menu_popup_bg);
        linearLayout.setPadding(paddingLyLR, 0, paddingLyLR, paddingLyB);
        int len = childMenuModels.size();
        for(int i=0;i<len;i++) {
            final NewAccountMenuModel m = childMenuModels.get(i);
            TextView tv = new TextView(getContext());
            tv.setBackgroundResource(R.drawable.chat_account_child_menu_item_bg);
            tv.setText(m.getMenuTitle());
            tv.setTextColor(0xff818181);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setPadding(paddingTvLR, paddingTvTB, paddingTvLR, paddingTvTB);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onChildItemListener.invoke(m);
                }
            });
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.bottomMargin = marginTvTB;
            llp.topMargin = marginTvTB;
            linearLayout.addView(tv, llp);
            if(i != len - 1){
                FrameLayout splitView = new FrameLayout(getContext());
                splitView.setBackgroundColor(0xff939393);
                linearLayout.addView(splitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }
        
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(linearLayout, flp);
        return frameLayout;
    }
    
    /**
     * Both top-level leaf clicks and popup child clicks reach the listener only through this
     * method.
     */
    protected void handleMenu(NewAccountMenuModel menuModel){
        if(onMenuClickListener != null)
            onMenuClickListener.invoke(menuModel);
    }
    
    public void setOnMenuClickListener(Method.Action1<NewAccountMenuModel> onMenuClickListener){
        this.onMenuClickListener = onMenuClickListener;
    }
}
