/*
 * Wraps a swipeable list row: an inflated layout holds a SlideView containing the content
 * container and a delete view. Index 0 of the SlideView is the closed row and index 1 shows the
 * delete action. Taps, the delete view and an optional long-press context menu are routed to two
 * caller-set listeners. The row is closed again when it becomes visible or when hideDraftDelView
 * is called.
 */
package view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.schedule.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.SlideView;

public class SlideItemView extends FrameLayout
{
    
    private static final String TAG = "SlideItemView";
    protected SlideView slideView;
    protected ViewGroup itemView;
    protected View delView;
    
    private View.OnClickListener mItemOnClickListener;
    private View.OnClickListener mOnDeleteListener;
    /**
     * Controls only whether the context menu gets a delete entry.
     */
    private boolean longClickable = false;
    
    public SlideItemView(Context context)
    {
        super(context);
        initView(context);
    }
    
    public SlideItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        initView(context);
    }
    
    private void initView(Context context)
    {
        // The layout must contain slide_view, item_view and del_view, and item_view must be a
        // ViewGroup, because setItemView adds children to it.
        View view = LayoutInflater.from(context).inflate(R.layout.slide_item_view_layout, null);
        slideView = (SlideView) view.findViewById(R.id.slide_view);
        addView(view);
        itemView = (ViewGroup) view.findViewById(R.id.item_view);
        delView = view.findViewById(R.id.del_view);
        
        itemView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While the delete view is shown, a tap on the row closes the slide instead of
                // reaching the item listener.
                if (slideView.getCurrent() == 1)
                {
                    slideView.setCurrentItem(0);
                } else
                {
                    if (mItemOnClickListener != null)
                        mItemOnClickListener.onClick(v);
                }
            }
        });
        
        delView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOnDeleteListener != null)
                    mOnDeleteListener.onClick(v);
            }
        });
        
        itemView.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The menu entry reports the long-pressed item view to the same delete listener
                // that the delete view uses.
                if (longClickable)
                {
                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            if (mOnDeleteListener != null)
                                mOnDeleteListener.onClick(v);
                            return true;
                        }
                    });
                }
            }
        });
        
        slideView.setListener(new SlideView.OnSlideListener()
        {
            @Override
            protected void onIndexChanged(int currentIndex, int previousIndex)
            {
                super.onIndexChanged(currentIndex, previousIndex);
                // When closed, the row gets its selector background back; when open, the
                // background is cleared after a 10 ms delay.
                if (currentIndex == 0)
                {
                    itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
                } else
                {
                    itemView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            itemView.setBackgroundDrawable(null);
                        }
                    }, 10);
                }
            }
        });
    }
    
    public void setItemOnClickListener(View.OnClickListener itemOnClickListener)
    {
        this.mItemOnClickListener = itemOnClickListener;
        
    }
    
    /**
     * Only stores the flag that the context-menu listener checks.
     */
    @Override
    public void setLongClickable(boolean longClickable)
    {
        this.longClickable = longClickable;
    }
    
    public void setOnDeleteListener(View.OnClickListener onDeleteListener)
    {
        this.mOnDeleteListener = onDeleteListener;
    }
    
    public boolean hideDraftDelView()
    {
        return hideDraftDelView(0);
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        // Runs when the row itself becomes VISIBLE or GONE, but not INVISIBLE, and snaps an open
        // row shut with no animation.
        if (changedView.equals(this) && visibility != View.INVISIBLE)
        {
            if (slideView.getCurrent() > 0)
                slideView.setCurrentItem(0, 0);
        }
        super.onVisibilityChanged(changedView, visibility);
    }
    
    public void setCanDraft(boolean canDraft)
    {
        slideView.setCanDrag(canDraft);
    }
    
    /**
     * The duration is passed to SlideView as the close animation length; the result is always
     * false.
     */
    public boolean hideDraftDelView(int duration)
    {
        slideView.setCurrentItem(0, duration);
        return false;
    }
    
    /**
     * Replaces any previous content, and the new view fills the width at a fixed height of 56 dip.
     */
    public void setItemView(View itemView)
    {
        this.itemView.removeAllViews();
        this.itemView.addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitConverter.dip2px(getContext(), 56)));
    }
}
