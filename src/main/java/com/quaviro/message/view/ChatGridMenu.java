/*
 * A frame layout that shows chat menu items in a paging drag grid, with a page indicator
 * underneath. Callers set the conversation with setTalkWith, add items with addMenu, and then call
 * ready. ready pads the list to at least five entries, binds the grid's adapter and listener, and
 * then builds the indicator from the grid's page count. A tap on a cell passes the stored
 * conversation id, name and type to that item view. A page change moves the indicator only if it
 * has an adapter.
 */
package com.quaviro.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ChatMenuItemView;
import com.quaviro.sled.view.DragGridView;
import com.quaviro.sled.view.IndicatorView;

import java.util.ArrayList;
import java.util.List;

public class ChatGridMenu extends FrameLayout {

    /**
     * These fields are read each time an item is clicked, so a call to setTalkWith after ready
     * still applies to later clicks.
     */
    protected String talkWithId;
    protected String talkWithName;
    protected int talkWithType;

    public ChatGridMenu(Context context) {
        super(context);
        initialize();
    }

    public ChatGridMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatGridMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected DragGridView chatMenuGrid;
    protected IndicatorView chatMenuIndicatorView;

    /**
     * Every constructor runs this. It creates menuList so addMenu works right after construction,
     * and inflates the layout into this view so the grid and indicator become its children.
     */
    protected void initialize() {
        menuList = new ArrayList<ChatMenuItemView.ChatMenuModel>();

        LayoutInflater.from(getContext()).inflate(R.layout.chat_grid_menu, this);
        chatMenuGrid = (DragGridView) findViewById(R.id.chat_menu_grid);
        chatMenuIndicatorView = (IndicatorView) findViewById(R.id.chat_menu_indicator_view);

    }

    public void setTalkWith(int type, String id, String name) {
        this.talkWithType = type;
        this.talkWithId = id;
        this.talkWithName = name;
    }

    protected List<ChatMenuItemView.ChatMenuModel> menuList;

    /**
     * Items should be added before ready, so they count toward the five-item padding and are
     * present when the adapter is bound.
     */
    public void addMenu(ChatMenuItemView.ChatMenuModel menuModel) {
        menuList.add(menuModel);
    }

    /**
     * Order matters here: initMenuIndicator reads the grid's page count, so the grid adapter has
     * to be set first.
     */
    public void ready() {
        // Pads with placeholder entries. For example, two added items get three placeholders for
        // five in total, and a list of five or more is left as is.
        while (menuList.size() < 5)
            menuList.add(new ChatMenuItemView.ChatMenuModel("drawable://translate", "", null, null));

        initGridMenu();
        initMenuIndicator();
    }

    protected void initGridMenu() {
        chatMenuGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return menuList.size();
            }

            @Override
            public Object getItem(int position) {
                return menuList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ChatMenuItemView.ChatMenuModel model = menuList.get(position);

                if(convertView == null) {
                    convertView = new ChatMenuItemView(parent.getContext());
                    convertView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                }

                ChatMenuItemView itemView = (ChatMenuItemView) convertView;
                itemView.setModel(model);

                return convertView;
            }
        });
        chatMenuGrid.setOnDragGridViewListener(new DragGridView.DragGridViewListener() {

            @Override
            protected void click(DragGridView.ItemMeta clickMeta) {
                // The clicked view is always a ChatMenuItemView, because getView creates only that
                // type.
                ChatMenuItemView itemView = (ChatMenuItemView) clickMeta.itemView;
                itemView.onClick(talkWithId, talkWithName, talkWithType);
            }

            @Override
            protected void pageChanged(int oldIndex, int newIndex) {
                // The indicator only gets an adapter when there is more than one page, so
                // single-page grids skip the update.
                if(chatMenuIndicatorView.getAdapter() != null)
                    chatMenuIndicatorView.setIndex(newIndex);
            }

            @Override
            protected boolean ignoreItem(DragGridView.ItemMeta itemMeta) {
                return true;
            }
        });
    }

    protected void initMenuIndicator() {
        // One page shows no indicator. INVISIBLE keeps the indicator's layout space, whereas GONE
        // would not.
        if(chatMenuGrid.getPageCount() > 1) {
            chatMenuIndicatorView.setVisibility(VISIBLE);
            chatMenuIndicatorView.setAdapter(new IndicatorView.Adapter() {
                // Margins are converted from dp to pixels once per adapter: 3dp left and right,
                // 5dp top, 10dp bottom.
                int margin1 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 3);
                int margin2 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 5);
                int margin3 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ImageView iv = new ImageView(getContext());
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(this.margin1, this.margin2, this.margin1, this.margin3);
                    iv.setLayoutParams(llp);
                    iv.setImageResource(R.drawable.msg_ctr_dot_unabled);
                    return iv;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public int getCount() {
                    // One dot per grid page.
                    return chatMenuGrid.getPageCount();
                }

                @Override
                public View getIndicatorView() {
                    ImageView indicatorView = new ImageView(getContext());
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indicatorView.setLayoutParams(lp);
                    indicatorView.setImageResource(R.drawable.msg_ctr_dot_abled);
                    return indicatorView;
                }
            });
        }
        else
            chatMenuIndicatorView.setVisibility(INVISIBLE);
    }
}
