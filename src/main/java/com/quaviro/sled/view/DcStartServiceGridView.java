/*
 * Shows the user's favorite services as a scrolling grid of tiles, with one extra tile at the end,
 * drawn on top of a matching grid of fixed-size background cells. bindList loads the favorites,
 * appends the MORE_OBJECT sentinel, gives the inner DragGridView an adapter over that list and
 * rebuilds the background cells for the same count. The inner listener class handles tile touches,
 * clicks and drags. Clicking the extra tile opens a category screen and saves the picked service,
 * while clicking any other tile starts that service. setTopPadding shifts the background layer and
 * the grid together so their cells stay aligned.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout holds backgroundLayout and dragGridView stacked on top of each other, and the
 * ScrollView scrolls both as one.
 */
public class DcStartServiceGridView extends ScrollView {
    protected List<View> backgroundViews;
    protected LinearLayout backgroundLayout;
    /**
     * These initializers can call getContext() because the ScrollView super constructor has
     * already stored the context before field initializers run.
     */
    protected int itemWSize = UnitConverter.dip2px(getContext(), 80, 0);
    protected int itemHSize = UnitConverter.dip2px(getContext(), 75, 0);
    public int itemPressBgResId = R.drawable.service_item_bg_p;
    /**
     * Used as the tile color on ACTION_DOWN; the default 0 is a fully transparent ARGB value.
     */
    public int selectedColor = 0;
    protected int topPadding;
    /**
     * Sentinel for the extra last tile. Object.equals is identity, so only this exact instance
     * matches.
     */
    public static final Object MORE_OBJECT = new Object();
    public DragGridView dragGridView;
    protected ViewGroup rootLayout;
    public DcStartServiceGridView(Context context) {
        super(context);
        initialize();
    }

    public DcStartServiceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DcStartServiceGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * backgroundLayout is added before dragGridView, so it is drawn underneath, and both start at
     * the top-left so background cells sit behind the tiles.
     */
    protected void initialize() {
        setFadingEdgeLength(0);
        rootLayout = new RelativeLayout(getContext());
        dragGridView = new DragGridView(getContext());
        dragGridView.setSupportPage(false);
        backgroundLayout = new LinearLayout(getContext());
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(backgroundLayout);
        rootLayout.addView(dragGridView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(rootLayout);
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it sets the same offset as the
     * background layer's top margin and as the grid's inner top padding, which keeps both layers
     * aligned.
     */
    public void setTopPadding(int top) {
        if(topPadding != top) {
            topPadding = top;
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) backgroundLayout.getLayoutParams();
            if(rlp == null)
                rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlp.topMargin = top;
            backgroundLayout.setLayoutParams(rlp);
            dragGridView.setInnerTopPadding(top);
        }
    }

    public int getTopPadding() {
        return topPadding;
    }

    protected List<ServiceModel> serviceList;
    /**
     * Compares the size of the favorites list from the last bindList with the count of all
     * ServiceModel rows. Before any bind, sc1 is 0, so any non-empty table counts as a change.
     */
    public boolean hasChanged() {
        int sc1 = 0;
        if(serviceList != null)
            sc1 = serviceList.size();
        long sc2 = new Select().from(ServiceModel.class)
                .count();

        return sc1 != sc2;
    }

    public void bindList() {
        final List<Object> dataList = new ArrayList<Object>();
        // The assignment inside addAll stores the loaded favorites for hasChanged to compare
        // against later.
        dataList.addAll(serviceList = ServiceModel.getFavoriteList());
        // Placing the sentinel after all favorites makes the extra tile always the last item.
        dataList.add(MORE_OBJECT);
        dragGridView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object obj = dataList.get(position);
                // Item views are inflated only when there is no view to reuse. Each gets the fixed
                // cell height so it lines up with its background cell.
                if(convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.dc_start_service_grid_item_view, null);
                    convertView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHSize));
                }

                TextView textView = (TextView) convertView.findViewById(R.id.text_view);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
                if(obj.equals(MORE_OBJECT)) {
                    textView.setText("添加更多");
                    imageView.setImageResource(R.drawable.dc_start_service_more);
                }
                else {
                    ServiceModel serviceModel = (ServiceModel) obj;
                    textView.setText(serviceModel.getName());
                    ModuleApiManager.getDiscoveryApi().setServiceIcon(imageView, serviceModel);
                }
                // Hook that lets subclasses adjust each bound item view; it is empty here.
                getItemView(convertView);
                return convertView;
            }
        });
        // The count includes the sentinel, so the extra tile also gets a background cell.
        createBg(dataList.size());
    }

    /**
     * Builds one horizontal row every getPageColCount() items, then pads the last row. Example
     * with 4 columns and 6 items: rows start at i=0 and i=4, giving 6 cells. Then 6%4=2, so cells
     * 7 and 8 are added, for two full rows. With 0 or exactly 8 items, no padding is added.
     */
    protected void createBg(int itemSize) {
        backgroundLayout.removeAllViews();
        backgroundViews = new ArrayList<View>();
        LinearLayout curLayout = null;
        int i = 0, len = itemSize;
        for(; i < len; ++i) {
            if(i % dragGridView.getPageColCount() == 0) {
                curLayout = new LinearLayout(getContext());
                backgroundLayout.addView(curLayout);
            }
            addItemBg(curLayout);
        }

        // fill the rest of the last row with empty backgrounds
        if(i % dragGridView.getPageColCount() != 0) {
            do {
                addItemBg(curLayout);
                ++i;
            } while(i % dragGridView.getPageColCount() != 0);
        }
    }

    /**
     * Each cell is itemWSize by itemHSize and is also recorded in backgroundViews.
     */
    protected void addItemBg(ViewGroup curLayout) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(itemWSize, itemHSize);
        View v = new View(getContext());
        curLayout.addView(v, llp);
        backgroundViews.add(v);
        v.setBackgroundResource(R.drawable.service_item_bg_single);
    }

    protected void getItemView(View itemView) {

    }

    public void setOnDcStartServiceGridViewListener(DcStartServiceGridViewListener listener) {
        dragGridView.setOnDragGridViewListener(listener);
    }

    /**
     * Declared as a non-static inner class, so it can reach selectedColor, dragGridView and
     * getContext() of the enclosing view.
     */
    public class DcStartServiceGridViewListener extends DragGridView.DragGridViewListener {
        @Override
        protected boolean ignoreItem(DragGridView.ItemMeta itemMeta) {
            return MORE_OBJECT.equals(itemMeta.data);
        }

        @Override
        protected void onItemTouch(View v, MotionEvent event) {
            super.onItemTouch(v, event);
            // The highlight is set on press and cleared on release, cancel and any move, so it
            // disappears as soon as the finger moves.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(selectedColor);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundDrawable(null);
                    break;
            }
        }

        @Override
        protected void click(DragGridView.ItemMeta clickMeta) {
            // The extra tile opens the service category screen. The result arrives through the
            // callback registered on CMBaseActivity.currentActivity.
            if(clickMeta.data.equals(DcStartServiceGridView.MORE_OBJECT)) {
                Intent intent = ModuleApiManager.getContactApi().makeServiceCategoryActivityIntent(getContext(), "添加服务");
                CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK) {
                            // Only a RESULT_OK result is used, and it is expected to carry the
                            // chosen ServiceModel under the "model" extra.
                            final ServiceModel serviceModel = (ServiceModel) data.getSerializableExtra("model");
                            // The favoriteService call runs on a separate thread after a 200 ms
                            // sleep. Meanwhile the code below saves the local order and rebinds on
                            // the current thread without waiting for it.
                            new Thread() {
                                public void run() {
                                    try {
                                        Thread.sleep(200);
                                        ModuleApiManager.getDiscoveryApi().favoriteService(serviceModel, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            // The new service gets a local order one above
                            // ServiceModel.getMaxOrder() before saving. bindList then reloads the
                            // favorites and rebuilds the backgrounds.
                            serviceModel.setLocalOrder(ServiceModel.getMaxOrder() + 1);
                            serviceModel.save();
                            bindList();
                        }
                    }
                });
            }
            else {
                // Any other tile starts its service and logs an event with the service name and
                // id.
                ServiceModel serviceModel = (ServiceModel) clickMeta.data;
                ModuleApiManager.getDiscoveryApi().startService(getContext(), serviceModel);
                EventLogHelper.onEvent(
                        Event.ModuleCategory.Service,
                        serviceModel.getName(),
                        "启动",
                        "消息中心", serviceModel.getId(), serviceModel.getName());
            }
        }

        @Override
        protected void dragBegin(DragGridView.ItemMeta selectedMeta) {
            super.dragBegin(selectedMeta);
            // INVISIBLE hides the extra tile while keeping its space, so it cannot be dropped onto
            // during the drag. The loop then clears any touch highlight on every item.
            DragGridView.ItemMeta meta = dragGridView.getMetaByData(MORE_OBJECT);
            meta.itemView.setVisibility(View.INVISIBLE);

            for(DragGridView.ItemMeta itemMeta : dragGridView.getMetaList()) {
                itemMeta.itemView.setBackgroundDrawable(null);
            }
        }

        @Override
        protected void drag(DragGridView.ItemMeta selectedMeta, MotionEvent event) {
            super.drag(selectedMeta, event);
        }

        @Override
        protected boolean dragEnd(DragGridView.ItemMeta selectedMeta) {
            super.dragEnd(selectedMeta);
            DragGridView.ItemMeta meta = dragGridView.getMetaByData(MORE_OBJECT);
            meta.itemView.setVisibility(View.VISIBLE);
            return false;
        }

        /**
         * Gives subclasses access to the grid's current item metadata.
         */
        protected List<DragGridView.ItemMeta> getMetaList() {
            return dragGridView.getMetaList();
        }
    }
}
