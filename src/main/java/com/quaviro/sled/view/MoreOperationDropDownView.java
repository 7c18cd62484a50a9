/*
 * A drop-down panel of operation rows that scales in and out, optionally paired with a MaskView
 * and a parent group that are shown and hidden along with it. Rows come from setViewItem, called
 * directly or through loadFromExtend, which reads item entries under an XPath from a raw XML
 * resource. The isShowing flag guards show and hide, so a repeated call does nothing, and isAmin
 * is true while a scale animation runs. A row click hides the panel at once and offers the item to
 * the listener. Only if the listener returns false is the item's actionParams passed to the
 * discovery API, while a click on the mask hides the panel with animation.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 *
 * Description:更多操作下拉选择视图
 *
 */
public class MoreOperationDropDownView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "MoreOperationDropDownView";

    public MoreOperationDropDownView(Context context) {
        super(context);
        init(context, null);
    }

    public MoreOperationDropDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Set as soon as show or hide starts, not when the animation ends, so during a hide animation
     * it is already false while the view is still drawn.
     */
    private boolean isShowing = false;
    /**
     * Turned on when a scale animation starts and off in its onAnimationEnd; hideWithoutAnim
     * resets it directly because no animation is started there.
     */
    private boolean isAmin = false;
    private List<MoreOperationItem> mMoreOperationItems;
    /**
     * Duration in milliseconds for the scale animation, also pushed to the mask before every show
     * and hide, so a setAnimDura call takes effect on the next toggle.
     */
    private long animDura = 300;
    private Context mContext;
    private MaskView mMaskView;
    private OnItemClickListener mOnItemClickListener;
    private ViewGroup mMaskParentView;

    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.more_operation_drop_down_bg);
    }

    public void show(){
        if (isShowing){
            return;
        }
        else {
            isShowing = true;
            // Cancels any scale still running, so the new one starts from its own start values
            // instead of stacking.
            clearAnimation();
            if (this.mMaskView != null)
                mMaskView.setDurationMillis(animDura);
            setVisibility(View.VISIBLE);
            // Scales both axes from 0 to 1 around a pivot at 80% of the width and 20% of the
            // height; for a 200x100 view the panel grows out of the point (160, 20).
            ScaleAnimation an = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.2f);
            an.setDuration(animDura);
            isAmin = true;
            an.setAnimationListener(new EmptyAnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    isAmin = false;
                    super.onAnimationEnd(animation);
                }
            });

            // The mask target and parent are made visible before the animation starts, so they
            // appear together with the panel.
            if (mMaskView != null && mMaskView.targetView != null)
                mMaskView.targetView.setVisibility(VISIBLE);
            if (this.mMaskParentView != null)
                mMaskParentView.setVisibility(VISIBLE);
            if (mMaskView != null)
                mMaskView.show();
            startAnimation(an);
        }
    }

    /**
     * Panel, mask target and parent turn INVISIBLE only in onAnimationEnd, so the panel stays
     * drawn while it shrinks; the mask starts hiding at the same moment.
     */
    public void hide(){
        if (isShowing){
            isShowing = false;
            clearAnimation();
            if(this.mMaskView != null)
                mMaskView.setDurationMillis(animDura);
            ScaleAnimation an = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.2f);
            an.setDuration(animDura);
            isAmin = true;
            an.setAnimationListener(new EmptyAnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    isAmin = false;
                    // INVISIBLE keeps the panel's layout space, unlike the GONE used when the item
                    // list is empty.
                    setVisibility(INVISIBLE);

                    if (mMaskView != null && mMaskView.targetView != null)
                        mMaskView.targetView.setVisibility(INVISIBLE);
                    if (mMaskParentView != null)
                        mMaskParentView.setVisibility(INVISIBLE);
                }
            });
            if (mMaskView != null)
                mMaskView.hide();
            startAnimation(an);
        }
    }

    /**
     * Reaches the same end state as hide but immediately; onClick uses it so the panel is gone
     * before the chosen action runs.
     */
    public void hideWithoutAnim(){
        if (isShowing){
            isShowing = false;
            clearAnimation();
            isAmin = false;
            setVisibility(INVISIBLE);
            if (mMaskView != null && mMaskView.targetView != null)
                mMaskView.targetView.setVisibility(INVISIBLE);
            if (mMaskParentView != null)
                mMaskParentView.setVisibility(INVISIBLE);
            if (mMaskView != null)
                mMaskView.hide();
        }
    }

    /**
     * Decides by isShowing, not visibility, so calling it during a hide animation starts showing
     * again.
     */
    public void switchVisibility(){
        if (isShowing){
            hide();
        }
        else {
            show();
        }
    }

    /**
     * 是否正在显示
     */
    public boolean isShowing(){
        return this.isShowing;
    }

    public boolean isAmin(){
        return this.isAmin;
    }

    /**
     * Data for one row; actionParams is handed unchanged to the discovery API when no listener
     * consumes the click.
     */
    public static class MoreOperationItem{
        private int drawableResId;
        private String name;

        private String actionParams;

        public int getDrawableResId() {
            return drawableResId;
        }

        public void setDrawableResId(int drawableResId) {
            this.drawableResId = drawableResId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getActionParams(){
            return this.actionParams;
        }

        public void setActionParams(String actionParams){
            this.actionParams = actionParams;
        }
    }

    /**
     * 设置下拉项
     */
    public void setViewItem(List<MoreOperationItem> moreOperationItems){
        // The list is kept by reference and onClick indexes it by row tag, so editing it without
        // calling this again can point a tag at the wrong item.
        mMoreOperationItems = moreOperationItems;
        if (moreOperationItems == null || moreOperationItems.isEmpty()){
            removeAllViews();
            // A null or empty list collapses the panel so it takes no space.
            this.setVisibility(GONE);
        }
        else {
            this.removeAllViews();
            for (int i = 0; i < moreOperationItems.size(); i++){
                MoreOperationItem item = moreOperationItems.get(i);
                View view = LayoutInflater.from(mContext).inflate(R.layout.more_operation_drop_down_item_layout, null);
                // A single row gets the plain selector; otherwise the first row gets top-rounded
                // corners and the last bottom-rounded ones, e.g. with three rows index 0 is top,
                // index 2 is bottom and index 1 keeps the layout's own background.
                if (moreOperationItems.size() == 1){
                    view.setBackgroundResource(R.drawable.default_selector);
                }
                else if (i == 0){
                    view.setBackgroundResource(R.drawable.default_selector_corners_top);
                }
                else if (i == moreOperationItems.size() - 1){
                    view.setBackgroundResource(R.drawable.default_selector_corners_bottom);
                }
                View separateView = view.findViewById(R.id.separate_line_view);
                ImageView icon = (ImageView) view.findViewById(R.id.iv_icon_more_operation_drop_down_item);
                TextView name = (TextView) view.findViewById(R.id.tv_name_more_operation_drop_down_item);
                icon.setBackgroundResource(item.getDrawableResId());
                name.setText(item.getName());
                // The index stored here is what onClick casts back to find the item.
                view.setTag(i);
                view.setOnClickListener(this);
                // Only the last row hides its separator, so no line appears below the final entry.
                if (i == moreOperationItems.size() - 1){
                    separateView.setVisibility(View.GONE);
                }
                else {
                    separateView.setVisibility(View.VISIBLE);
                }
                addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * 从扩展配置文件中初始化
     */
    public void loadFromExtend(String path){
        try {
            // The document always comes from the same raw resource; path only selects which node's
            // items are read.
            Document doc = XmlUtil.loadStream(getResources().openRawResource(R.raw._appsetting));
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            // The query is the given path plus "/item", e.g. "/root/more" becomes
            // "/root/more/item"; each resulting map is read for the keys text, icon and
            // actionParams.
            List<HashMap<String, String>> items = ATCompileUtil.getMapList(xpath, path + "/item", doc);
            List<MoreOperationItem> moreOperationItems = new ArrayList<>();
            for (HashMap<String, String> item : items){
                MoreOperationItem mitem = new MoreOperationItem();
                mitem.setName(item.get("text"));
                // getIdentifier returns 0 when no drawable with that name exists in the package,
                // which leaves the row icon without a background.
                int imageResId = getResources().getIdentifier(item.get("icon") , "drawable", AppGlobal.packageName);
                mitem.setDrawableResId(imageResId);
                mitem.setActionParams(item.get("actionParams"));
                moreOperationItems.add(mitem);
                LogPrint.debug(TAG, "item:" + item);
            }
            setViewItem(moreOperationItems);

        } catch (Throwable e) {
            // Any failure, including Errors, is only printed, and the existing rows stay as they
            // were because setViewItem is never reached.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The mask gets this view as its click listener in setMaskView, so mask taps land here and
        // hide with animation.
        if (v != null && v.equals(mMaskView)){
            hide();
        }
        else{
            // Any other view is treated as a row whose tag is an Integer index.
            hideWithoutAnim();
            int position = (int) v.getTag();
            MoreOperationItem item = mMoreOperationItems.get(position);
            LogPrint.debug(TAG, "item:" + item);
            boolean isHandle = false;
            if (mOnItemClickListener != null) isHandle = mOnItemClickListener.onItemClick(position, item);
            if (!isHandle){
                try {
                    // Exceptions from the dispatch are printed, not rethrown, so a failed action
                    // never leaves the click handler.
                    ModuleApiManager.getDiscoveryApi().invoke(getContext(), item.getActionParams(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returning true consumes the click; returning false lets the item's actionParams go to the
     * discovery API.
     */
    public interface OnItemClickListener{
        boolean onItemClick(int position, MoreOperationItem item);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener){
        this.mOnItemClickListener = itemClickListener;
    }

    public long getAnimDura() {
        return animDura;
    }

    public void setAnimDura(long animDura) {
        this.animDura = animDura;
    }

    public MaskView getMaskView() {
        return mMaskView;
    }

    public void setMaskView(MaskView maskView) {
        this.mMaskView = maskView;
        // Registering this view here is what routes mask taps into the hide branch of onClick.
        if (this.mMaskView != null)
            this.mMaskView.setOnClickListener(this);
    }

    public ViewGroup getMaskParentView() {
        return mMaskParentView;
    }

    /**
     * This group is shown and hidden together with the panel, becoming visible on show and
     * INVISIBLE when a hide completes.
     */
    public void setMaskParentView(ViewGroup maskParentView) {
        this.mMaskParentView = maskParentView;
    }
}
