/*
 * Builds a vertical menu from an XML menu node: each child element becomes a group of rows, an
 * extend group or a full-width button, and every click goes to the discovery module's invoke with
 * one shared actionInvokeListener. The node comes from the Node constructor, or from the menuRes
 * attribute through XmlConfig; setMenuNode and initViews then walk it, and addRowItem gives each
 * visible row a top, middle, bottom or single position. The listener handles the two microblog
 * keys itself to open their screens and refresh badges, merges extendsParams into other actions
 * and reports completion to the finished listener. Notify and getItemByTag update badges on rows
 * found by tag.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Properties;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonMenuLayout extends LinearLayout {

    /**
     * Shared by every row and button this layout creates; built in initialize, so it exists before
     * any row is added.
     */
    protected IDiscoveryApi.onActionInvokeListener actionInvokeListener;
    protected Method.Action1<Properties> actionInvokeFinishedListener;
    /**
     * Created lazily by getExtendsParams; merged into the params of every action other than the
     * two microblog ones.
     */
    protected Properties extendsParams;

    protected static final String MYMICROBLOGTAG = "OpenBuiltIn->MyMicroBlog";
    protected static final String DCMICROBLOGTAG = "OpenBuiltIn->DcMicroBlog";
    protected Node node;
    /**
     * Evaluated after the superclass constructor, so getContext() is available; 20 dp in pixels
     * unless the groupDvider attribute replaces it.
     */
    protected int groupDvider = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 20);
    /**
     * Distinct bit values for a row's place in its group, chosen by getPosition.
     */
    protected final static int topItem = 0x01,middleItem=0x02,bottomItem=0x04,singleItem=0x08;

    public CommonMenuLayout(Context context) {
        super(context);
        initialize();
    }

    public CommonMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        initFromAttributes(context, attrs);
    }

    /**
     * Builds the rows at once from the given node.
     */
    public CommonMenuLayout(Context context, Node node) {
        super(context);
        this.node = node;
        initialize();
        initViews();
    }

    protected void initialize(){
        setOrientation(VERTICAL);
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = getPaddingRight();
        int b = getPaddingBottom();
        // With no top padding set, the divider is used; any set top padding is kept. E.g.
        // 0 -> 20 dp, 8 px -> 8 px.
        t = t==0 ? groupDvider : t;
        setPadding(l, t, r, b);
        initListeners();
    }
    
    protected void initViews(){
        if(node != null){
            NodeList grouplist = node.getChildNodes();
            // Reads only odd indexes, so element nodes are expected to alternate with whitespace
            // text nodes; e.g. 5 children give i = 0 and 1, reading nodes 1 and 3.
            for (int i = 0; i < grouplist.getLength() / 2; i++) {
                Node groupNode = grouplist.item(i * 2 + 1);
                addItemView(groupNode);
            }
        }
        
    }

    private void initListeners(){
        actionInvokeListener = new IDiscoveryApi.onActionInvokeListener() {
            @Override
            public boolean onInvokeBefore(String actionParams, Properties params) {
                boolean preformAction = false;
                if ("MyMicroBlog".equals(params.get("key"))) {
                    preformAction = true;
                    Intent intent = ModuleApiManager.getSettingApi().getMyDynamicActivityintent(getContext());
                    ((CMBaseActivity) getContext()).startActivityForResult(intent, Objects.requireNonNull(CMBaseActivity.currentActivity).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            refreshMyDynamicNum();
                        }
                    });
                } else if("DcMicroBlog".equals(params.get("key"))) {
                    preformAction = true;
                    Intent intent = ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(getContext());
                    if(params.containsKey("displayType")) {
                        // displayType must parse as an int, e.g. "2" becomes the extra 2.
                        int displayType = Integer.parseInt(params.getProperty("displayType"));
                        intent.putExtra("displayType", displayType);
                    }
                    ((CMBaseActivity) getContext()).startActivityForResult(intent, Objects.requireNonNull(CMBaseActivity.currentActivity).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            refreshDcDynamicText();
                        }
                    });
                }
                else if (extendsParams != null && !extendsParams.isEmpty()) {
                    params.putAll(extendsParams);
                }

                return preformAction;
            }

            @Override
            public void onInvokeAfter(String appCode, Properties params) {
                if(actionInvokeFinishedListener != null)
                    actionInvokeFinishedListener.invoke(params);
            }
        };
    }


    protected void addItemView(Node groupNode){
        // Elements named anything other than group, button or extend add nothing.
        if (groupNode.getNodeName().equals("group")) {
            addRowItem(groupNode, false);
        }
        else if(groupNode.getNodeName().equals("button")){
            NamedNodeMap nodeMap = groupNode.getAttributes();
            // Each button element needs actionParams, text, icon, textColor and backgroudColor
            // attributes; a missing one throws here.
            String actionParams = nodeMap.getNamedItem("actionParams").getNodeValue();
            Button button = getButton(
                    nodeMap.getNamedItem("text").getNodeValue(),
                    nodeMap.getNamedItem("icon").getNodeValue(),
                    nodeMap.getNamedItem("textColor").getNodeValue(),
                    nodeMap.getNamedItem("backgroudColor").getNodeValue(),
                    actionParams);
            // 45 dp tall, with 8 dp side margins and a divider below.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP,45));
            int magin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 8);
            lp.setMargins(magin, 0, magin, groupDvider);
            addView(button, lp);
        }
        else if(groupNode.getNodeName().equals("extend")){
            addRowItem(groupNode, true);
        }
    }
    
    public void addRowItem(Node groupNode, boolean isExtends) {
        NodeList itemList = groupNode.getChildNodes();
        // last is the index of the last visible item: element count minus one, minus hidden items.
        // E.g. 7 children hold 3 elements; with one hidden, last is 1.
        int last = itemList.getLength() / 2 - 1;
        for (int j = 0; j < itemList.getLength() / 2; j++)
            if (isHiddenItem(itemList.item(j * 2 + 1)))
                last--;
        int skipped = 0;
        for (int j = 0; j < itemList.getLength() / 2; j++) {
            Node node = itemList.item(j * 2 + 1);
            if (node.getNodeName().equals("item")) {

                // Skipped items are left out of the index and the total used for position and
                // margin below.
                if (isHiddenItem(node)) {
                    skipped++;
                    continue;
                }

                ExtendsRowItem itemView = new ExtendsRowItem(getContext());
                // j - skipped is the index among visible items; with last 2, indexes 0, 1 and 2
                // give top, middle and bottom.
                int position = getPosition(j - skipped, last);
                // Extend groups never get a top row, so their first row is drawn as a middle one.
                if(isExtends && position == topItem)
                    position = middleItem;
                itemView.setView(node, position, actionInvokeListener);
                // The DC microblog row shows its badge when the DC fragment has notify text.
                if(DCMICROBLOGTAG.equals(itemView.getTag().toString())) {
                    itemView.setNotify(!TextUtils.isEmpty(getDcDynamicText()));
                }

                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Only the last visible row of a plain group gets the divider below it; extend
                // groups get none.
                lp.bottomMargin = (j - skipped == last && !isExtends) ? groupDvider : 0;
                addView(itemView, lp);
            }
        }
    }

    /**
     * Non-item nodes never count as hidden. An item is hidden when its actionParams names an
     * enterprise action with the company feature off, or an app action with the app market off.
     */
    private static boolean isHiddenItem(Node item) {
        if (!item.getNodeName().equals("item"))
            return false;
        String actionParams = item.getAttributes().getNamedItem("actionParams").getNodeValue();
        return (!ATCompileUtil.ATGlobal.COMPANY_ENABLED && actionParams.contains("DcEnterprise"))
                || (!ATCompileUtil.ATGlobal.APPMARKET_ENABLED && actionParams.contains("DcApp"));
    }

    /**
     * Buttons are left as they are; only row items take the padding.
     */
    public void setRowItemPadding(int left,int top,int right,int bottom){
        for(int i=0;i<getChildCount();i++){
            View view = getChildAt(i);
            if(view instanceof ExtendsRowItem)
                ((ExtendsRowItem)view).setLayoutPadding(left, top, right, bottom);
        }
    }
    
    protected Button getButton(String text,String icon,String textColor,String backgroudColor,String actionParams){
       return getRowButton(getContext(), text,
                getTextColor(textColor),
                getBackGround(backgroudColor),
                actionParams, actionInvokeListener);
    }


    private static Button getRowButton(final Context context, String text, int textColor,
                                       int backgroundColor, final String actionParams, final IDiscoveryApi.onActionInvokeListener actionInvokeListener) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(textColor);
        button.setBackgroundResource(backgroundColor);
        // Tagged like rows, so findViewWithTag can return a button as well.
        button.setTag(ExtendsRowItem.getTagValue(actionParams));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passes no extra params and no download listener; any exception is printed
                    // and the click ends there.
                    ModuleApiManager.getDiscoveryApi().invoke(context, actionParams, null, null, actionInvokeListener);
                } catch (DOMException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return button;
    }
    
    /**
     * parent must be a ViewGroup, or the cast throws.
     */
    public void attachView(View parent){
        ((ViewGroup)parent).addView(this, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Returns null when the class cannot be found.
     */
    private Class getClazz(String className) {
        Class clz = null;
        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clz;
    }
    
    protected void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray arry = context.obtainStyledAttributes(attrs, R.styleable.MenuLlytStyleable);
        // Keeps the 20 dp default when the attribute is absent.
        groupDvider = arry.getDimensionPixelSize(R.styleable.MenuLlytStyleable_groupDvider, groupDvider);
        String menuRes = arry.getString(R.styleable.MenuLlytStyleable_menuRes);
        if (!StringUtil.isNullOrWhiteSpace(menuRes)) {
            Node menuNode = null;
            // Only main_discovery and main_myself map to a node; any other value passes null and
            // no rows are built.
            if (menuRes.equals("main_discovery"))
                menuNode = XmlConfig.getMenuNode("Discovery");
            else if (menuRes.equals("main_myself"))
                menuNode = XmlConfig.getMenuNode("MySelf");
            setMenuNode(menuNode);
        }
        // The TypedArray is recycled only after every attribute has been read.
        arry.recycle();
    }

    protected void setMenuNode(Node node){
        this.node = node;
        initViews();
    }

    public Properties getExtendsParams() {
        if (extendsParams == null) {
            extendsParams = new Properties();
        }
        return extendsParams;
    }

    public ExtendsRowItem getItemByTag(String tag){
        View view = findViewWithTag(tag);
        // Buttons carry tags too, so a match that is not a row returns null.
        view = view != null && view instanceof ExtendsRowItem ? view : null;
        return (ExtendsRowItem)view;
    }
    
    public void setOnActionInvokeFinishedListener(Method.Action1<Properties> listener){
        this.actionInvokeFinishedListener = listener;
    }

    protected int getPosition(int j, int size){
        // j is the visible index and size the last index: (0, 0) is a single row; e.g. size 3
        // gives top, middle, middle, bottom.
        return j == 0 && j==size ? singleItem : j == 0 ? topItem : j==size ? bottomItem : middleItem;
    }

    protected int getTextColor(String name){
        // Any name other than black, null included, gives white.
        return "black".equals(name) ? Color.BLACK : Color.WHITE;
    }

    protected int getBackGround(String name){
        // green and red pick their own selectors; any other name gives blue.
        return "green".equals(name) ? R.drawable.btn_green_selector : "red".equals(name) ? R.drawable.btn_red_selector : R.drawable.btn_blue_selector;
    }

    protected int getIcon(String name){
        int id;
        try {
            // Looks up a drawable named with a leading underscore, e.g. "chat" gives
            // R.drawable._chat; a missing field throws and falls back to _my_app. getInt ignores
            // its argument for a static field.
            Field field = R.drawable.class.getField("_" + name);
            id = field != null ? field.getInt(field.getName()) : R.drawable._my_app;
        } catch (Exception e) {
            id = R.drawable._my_app;
        }
        return id;
    }

    /**
     * Empty here; the MyMicroBlog result callback calls it, so a subclass can react by overriding
     * it.
     */
    public void refreshMyDynamicNum() {
    }

    public String getDcDynamicText(){
        Class<?> clz = getClazz("com.quaviro.sled.fragment.DcMainFragment");
        // Empty text when the DC fragment class cannot be found.
        return clz != null ? TabActivity.getMenuNotifyStatic(clz) : "";
    }

    public void refreshDcDynamicText() {
        Notify(DCMICROBLOGTAG, getDcDynamicText());
    }

    /**
     * Both Notify overloads do nothing when no row carries the tag.
     */
    public void Notify(String tag, int num){
        ExtendsRowItem itemView = getItemByTag(tag);
        if(itemView != null){
            itemView.setNum(num);
        }
    }

    public void Notify(String tag, String notiText){
        ExtendsRowItem itemView = getItemByTag(tag);
        if(itemView != null){
            // Any non-empty text shows the marker; empty or null text hides it.
            itemView.setNotify(!TextUtils.isEmpty(notiText));
        }
    }
}
