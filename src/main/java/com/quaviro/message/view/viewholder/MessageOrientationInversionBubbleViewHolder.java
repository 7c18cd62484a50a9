/*
 * Swaps the ordinary cell for inversion-bubble layouts and keeps a separate border view sized to
 * match the content area. After the parent's initialize has inflated the cell, the content area is
 * cast to SizeChangeFrameLayout and a listener is attached, so each size change of the content
 * resizes the border view to the same width and height.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.view.SizeChangeFrameLayout;

public class MessageOrientationInversionBubbleViewHolder extends MessageOrientationViewHolder {
    protected View bubbleBorderView;
    /**
     * This field hides the parent's public contentLayout; after initialize both refer to the same
     * view, and the layouts must place a SizeChangeFrameLayout under content_layout or the cast
     * throws ClassCastException.
     */
    protected SizeChangeFrameLayout contentLayout;

    public MessageOrientationInversionBubbleViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    protected View createCellLayout() {
        View cellLayout;
        if(isReceiver)
            cellLayout = layoutInflater.inflate(R.layout.chat_msg_other_inversion_bubble_cell, null);
        else
            cellLayout = layoutInflater.inflate(R.layout.chat_msg_self_inversion_bubble_cell, null);
        return cellLayout;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Must follow super.initialize, which is what fills super.contentLayout from the inflated
        // cell.
        contentLayout = (SizeChangeFrameLayout)super.contentLayout;
        bubbleBorderView = layout.findViewById(R.id.bubble_border_view);
        contentLayout.setListener(contentLayoutSizeChangedListener);
    }

    SizeChangeFrameLayout.OnSizeChangedListener contentLayoutSizeChangedListener = new SizeChangeFrameLayout.OnSizeChangedListener() {
        @Override
        public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            // The resize is posted with a 1 ms delay instead of being applied inside the
            // size-change callback, so the border's layout params change on a later turn of the
            // message queue rather than in the middle of the current layout.
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The border is made visible each time it is resized, so it shows once the
                    // content has a measured size.
                    bubbleBorderView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams vlp = bubbleBorderView.getLayoutParams();
                    vlp.width = w;
                    vlp.height = h;
                    bubbleBorderView.setLayoutParams(vlp);
                }
            },1);
        }
    };
}
