/*
 * Base holder for chat rows, plus a factory that picks the concrete holder class for a message
 * type by reflection. Types in orientationViewHolderTypeMap get a constructor that also takes
 * isReceiver; types in viewHolderTypeMap get one without it; anything else becomes a
 * TextMessageViewHolder. The base keeps the bound message, an inflater, the context and itemView
 * as layout, attaches a context menu with a delete item, and offers refresh, which re-binds the
 * current message on the main thread.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Each class here needs a public (View, ChatRecycleView.Adapter, boolean) constructor, or
     * getConstructor throws and the factory falls back to the text holder.
     */
    protected static HashMap<Integer, Class<? extends MessageViewHolder>> orientationViewHolderTypeMap = new HashMap<>();
    /**
     * Each class here needs a public (View, ChatRecycleView.Adapter) constructor.
     */
    protected static HashMap<Integer, Class<? extends MessageViewHolder>> viewHolderTypeMap = new HashMap<>();
    // Keyed by message content type
    static {
        orientationViewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_TEXT, TextMessageViewHolder.class);
        orientationViewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_IMAGE, ImageMessageViewHolder.class);
        orientationViewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_VOICE, VoiceMessageViewHolder.class);
        orientationViewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_FILE, FileMessageViewHolder.class);
        orientationViewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_LOCATION, LocationMessageViewHolder.class);
        viewHolderTypeMap.put(BaseMessageModel.MSG_TYPE_CTRL, ControlMessageViewHolder.class);
    }

    /**
     * Lookup order: the orientation map first, then the plain map. For example, MSG_TYPE_CTRL
     * misses the first map and is built with the two-argument constructor, while an unmapped type
     * misses both, leaves result null and gets a TextMessageViewHolder. The returned holder has
     * not been initialized; initialize must run before setMessageEntity, since that is where the
     * views are created.
     */
    public static MessageViewHolder buildMessageViewHolder(int msgType, View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver){
        MessageViewHolder result = null;
        try{
            Class<? extends MessageViewHolder> temp = orientationViewHolderTypeMap.get(msgType);
            if(temp != null){
                Constructor<? extends MessageViewHolder> c = temp.getConstructor(View.class, ChatRecycleView.Adapter.class, boolean.class);
                result = c.newInstance(itemView, adapter, isReceiver);
            }
            else {
                temp = viewHolderTypeMap.get(msgType);
                if(temp != null){
                    Constructor<? extends MessageViewHolder> c = temp.getConstructor(View.class, ChatRecycleView.Adapter.class);
                    result = c.newInstance(itemView, adapter);
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        if(result == null)
           result = new TextMessageViewHolder(itemView, adapter, isReceiver);

        return result;
    }

    protected DMessageModel msgEntity;
    protected LayoutInflater layoutInflater;
    protected ChatRecycleView.Adapter adapter;
    protected Context context;
    protected ViewGroup layout;

    public MessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
        super(itemView);
        this.adapter = adapter;
        layoutInflater = LayoutInflater.from(itemView.getContext());
        // itemView is expected to be a ViewGroup; otherwise layout stays null and the context-menu
        // line at the end of this constructor throws NullPointerException.
        if(itemView instanceof ViewGroup)
            this.layout = (ViewGroup)itemView;

        context = itemView.getContext();

        layout.setOnCreateContextMenuListener(createContextMenuListener());
    }

    /**
     * Empty on purpose; subclasses chain through super.initialize so that each level builds on the
     * views its parent created.
     */
    public void initialize() {}

    protected void addContentViewToLayout(View view){
        // The added view is full width and as tall as its content.
        this.layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setMessageEntity(DMessageModel msgEntity) {
        this.msgEntity = msgEntity;
    }

    protected void refresh(){
        // refresh may be called from any thread; on the main thread it re-binds at once, and
        // otherwise it posts to layout so the re-bind runs on the UI thread, where views may be
        // changed.
        if(Looper.myLooper() == Looper.getMainLooper())
            setMessageEntity(msgEntity);
        else
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setMessageEntity(msgEntity);
                }
            });
    }

    protected View.OnCreateContextMenuListener createContextMenuListener(){
        return new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu has a single item labelled delete; returning true marks the click as
                // handled.
                menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        deleteMsg();
                        return true;
                    }
                });
            }
        };
    }

    protected void deleteMsg(){
        // The stored message is deleted first, then removed from the adapter's list so the row
        // disappears.
        msgEntity.delete();
        adapter.removeItem(msgEntity);
    }

}
