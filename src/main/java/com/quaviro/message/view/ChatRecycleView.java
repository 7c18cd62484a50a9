/*
 * Shows one conversation as a list of messages with date separators, with the newest item at list
 * position 0, and pages in older messages when the user pulls to refresh or scrolls to the oldest
 * item. init stores the conversation keys and starts the first load. Each load runs on a worker
 * thread: it reads 20 rows at a time from the local DMessageModel table until one query comes back
 * empty, then asks MessageService, and posts the page back to the UI thread. msgData holds only
 * messages and listData holds messages plus Date separators, both newest first. The adapter reads
 * listData, and addDataAtTop, addDataAtEnd and removeItem keep the two lists in step, each
 * followed by a notify call. Local broadcasts, registered while the view is attached, add incoming
 * messages at position 0 or refresh one message in place.
 */
package com.quaviro.message.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.message.view.viewholder.ChatMessageDateViewHolder;
import com.quaviro.message.view.viewholder.ComplexMessageViewHolderFactory;
import com.quaviro.message.view.viewholder.MessageViewHolder;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.http.MessageService;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.util.OObject;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ChatRecycleView extends RecyclerView {
    /**
     * Gap to the nearest shown separator date, in milliseconds (300000). DATE_INTERVAL_FOR_MESSAGE
     * (60000) is measured to the neighbouring message instead.
     */
    protected final static long DATE_INTERVAL = 5 * 60 * 1000;         //5分钟内不显示时间了
    protected final static long DATE_INTERVAL_FOR_MESSAGE = 1 * 60 * 1000;         //1分钟内不显示时间了
    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithCompany;
    /**
     * Set on the worker path and cleared on the UI thread; it stops the scroll listener from
     * starting a second load while one is running.
     */
    protected boolean isLoading;
    protected ChatRecycleView.Adapter adapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Becomes true once a local query returns no rows, and never resets. From then on every load
     * goes to the server.
     */
    protected boolean isLocalDataEnd;
    protected  LinearLayoutManager linearLayoutManager;
    /**
     * Newest first, so the last element is the oldest loaded message and gives the paging cursor
     * for the next load.
     */
    protected List<DMessageModel> msgData;
    /**
     * Mixes DMessageModel and Date entries. A message's separator sits at the next higher index,
     * so with list position 0 at the newest end the date shows next to the oldest message of its
     * group.
     */
    protected List<Object> listData;
    /**
     * True until the first non-empty page is shown. While true, load skips both the one-second
     * minimum delay and the scroll nudge.
     */
    protected boolean isFirstLoaded;

    public ChatRecycleView(Context context) {
        super(context);
        initialize();
    }

    public ChatRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize () {
        linearLayoutManager = new ChatLinearLayoutManager(getContext(), ChatLinearLayoutManager.VERTICAL, true);
        setLayoutManager(linearLayoutManager);
        // The listener reads swipeRefreshLayout and listData, which stay null until init runs, so
        // init has to come before any scrolling. Disabling the refresh layout also stops these
        // scroll-triggered loads.
        setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(swipeRefreshLayout.isEnabled() && !isLoading && isRecycleViewTopmostInMaxHeight()) {
                    load();
                }
            }
        });
        adapter = new ChatRecycleView.Adapter();
        setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same receiver is registered under two filters, so a send response and a
        // single-message refresh are handled alike. Each receiver is unregistered once in
        // onDetachedFromWindow.
        BaseApplication.Instance.registerLocalBroadcastReceiver(refreshMessageReceiver, new IntentFilter(CommonStatic.ACTION_SEND_MSG_RESPONSE));
        BaseApplication.Instance.registerLocalBroadcastReceiver(refreshMessageReceiver, new IntentFilter(CommonStatic.ACTION_REFRESH_ONE_MSG));
        BaseApplication.Instance.registerLocalBroadcastReceiver(receiveMessageReceiver, new IntentFilter(CommonStatic.ACTION_RECEIVE_ONE_MSG));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BaseApplication.Instance.unregisterLocalBroadcastReceiver(refreshMessageReceiver);
        BaseApplication.Instance.unregisterLocalBroadcastReceiver(receiveMessageReceiver);
    }

    /**
     * Must be called before load, addMessage or either broadcast can run, because it creates both
     * lists and supplies the refresh layout that load toggles.
     */
    public void init(SwipeRefreshLayout swipeRefreshLayout, String talkWithCompany, int talkWithType, String talkWithId) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.talkWithCompany = talkWithCompany;
        this.talkWithType = talkWithType;
        this.talkWithId = talkWithId;
        isFirstLoaded = true;
        msgData = new ArrayList<>();
        listData = new ArrayList<>();
        load();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
    }

    public void addMessage(DMessageModel msg) {
        // addDataAtTop only changes the lists, so the full data-set notification here is what
        // makes the new row appear.
        addDataAtTop(msg);
        adapter.notifyDataSetChanged();
    }

    /**
     * True only when this view is at least as tall as its parent and the view at position
     * listData.size() - 1 is laid out with its top at 0. If that position is not laid out, this
     * returns false.
     */
    protected boolean isRecycleViewTopmostInMaxHeight() {
        boolean result = false;
        // Assumes the parent is a ViewGroup and that layout has happened; before layout both
        // heights are 0, the comparison passes, and the result depends only on findViewByPosition.
        int parentHeight = ((ViewGroup)getParent()).getHeight();
        int thisHeight = getHeight();
        if(thisHeight >= parentHeight) {
            View firstView = linearLayoutManager.findViewByPosition(listData.size() - 1);
            if(firstView != null && firstView.getTop() == 0) {
                result = true;
            }
        }
        return result;
    }

    public void load () {
        isLoading = true;
        swipeRefreshLayout.setRefreshing(true);
        final OObject<Date> sendTimeOO = new OObject<Date>();
        // The cursor is the send time of the oldest loaded message. On the first load it stays
        // empty, so the query has no time bound.
        if(msgData.size() > 0) {
            sendTimeOO.set(msgData.get(msgData.size() - 1).getSendTime());
        }
        new Thread(){
            List<DMessageModel> tmpData;
            @Override
            public void run() {
                super.run();
                try {
                    // Worked example: a later page that takes 300 ms sleeps another 700 ms before
                    // it is posted back.
                    long minInterval = 1000 * 1;        //非首次加载时，每次加载至少耗时1s
                    long start = System.currentTimeMillis();
                    Date beforeDate = sendTimeOO.get();
                    if(isLocalDataEnd) {
                        // Once local data is exhausted, the same beforeDate cursor is used for the
                        // server request.
                        tmpData = loadHistory(beforeDate);
                    }
                    else {
                        tmpData = loadLocal(beforeDate);
                        // An empty local page flips isLocalDataEnd and falls through to the server
                        // in the same load, so the user sees no empty round trip.
                        if(tmpData.size() == 0) {
                            isLocalDataEnd = true;
                            tmpData = loadHistory(beforeDate);
                        }
                    }
                    long end = System.currentTimeMillis();
                    long interval = end - start;
                    if(!isFirstLoaded && interval < minInterval) {
                        sleep(minInterval - interval);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Both lists and the adapter are touched only on the UI thread, through this
                    // post, even when the worker failed.
                    BaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(tmpData != null) {
                                if(tmpData.size() > 0) {
                                    // Only on later pages, and only while the oldest item sits at
                                    // the top edge, the view scrolls by -100 pixels vertically
                                    // before the older page is appended.
                                    if(!isFirstLoaded && isRecycleViewTopmostInMaxHeight())
                                        smoothScrollBy(0, -100);
                                    addDataAtEnd(tmpData);
                                    adapter.notifyDataSetChanged();
                                    isFirstLoaded = false;
                                }
                                // An empty page can only reach here after the server was asked. It
                                // ends paging by disabling the refresh layout, which also silences
                                // the scroll trigger.
                                if(isLocalDataEnd && tmpData.size() == 0) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    swipeRefreshLayout.setEnabled(false);
                                    BaseApplication.Instance.postToast("已经没有更多消息了！", Toast.LENGTH_SHORT);
                                }
                            }
                            swipeRefreshLayout.setRefreshing(false);
                            isLoading = false;
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Inserts at index 0, the newest end. A separator is added unless the message is within 5
     * minutes of the nearest separator and within 1 minute of the previous newest message.
     * Example: previous message 10:02:30, separator 10:00, new 10:03 gives no separator; with the
     * previous message at 10:01 the 2-minute gap adds one.
     */
    protected void addDataAtTop(DMessageModel msg) {
        DMessageModel beforeMsg = null;
        if(msgData.size() > 0) {
            beforeMsg = msgData.get(0);
        }
        msgData.add(0, msg);
        Date date = findFirstShowDate();
        if(date == null || Math.abs(msg.getSendTime().getTime() - date.getTime()) > DATE_INTERVAL
                || beforeMsg == null
                || Math.abs(msg.getSendTime().getTime() - beforeMsg.getSendTime().getTime()) > DATE_INTERVAL_FOR_MESSAGE){        //时间间隔过长，则添加间隔线
            // The date goes in first, so after the message is inserted at 0 the date ends up at
            // index 1, next to it.
            listData.add(0, msg.getSendTime());
        }
        listData.add(0, msg);
    }

    /**
     * Expects the page newest first, as loadLocal returns it, and walks it from oldest to newest.
     * The oldest message always gets a separator.
     */
    protected void addDataAtEnd(List<DMessageModel> list) {
        if(list.size() == 0)
            return;
        List<Object> forAdd = new ArrayList<>();
        DMessageModel tmpMsg = list.get(list.size() - 1);
        Date date = tmpMsg.getSendTime();
        forAdd.add(tmpMsg.getSendTime());
        forAdd.add(tmpMsg);
        // Example page [10:10, 10:02, 10:00]: 10:00 gets D10:00. 10:02 is 2 minutes from 10:00
        // (over 1 minute), so it gets D10:02. 10:10 is 8 minutes from D10:02, so it gets D10:10.
        // listData then receives m10:10, D10:10, m10:02, D10:02, m10:00, D10:00.
        for (int i = list.size() - 2; i >= 0; i--) {
            DMessageModel msg = list.get(i);
            if(Math.abs(msg.getSendTime().getTime() - date.getTime()) > DATE_INTERVAL
                    || (tmpMsg != null && Math.abs(msg.getSendTime().getTime() - tmpMsg.getSendTime().getTime()) > DATE_INTERVAL_FOR_MESSAGE)) {        //时间间隔过长，则添加间隔线
                forAdd.add(msg.getSendTime());
                date = msg.getSendTime();
            }
            tmpMsg = msg;
            forAdd.add(msg);
        }
        // forAdd is built in time order, so it is copied backwards to keep listData newest first,
        // with each date after its message.
        for (int i = forAdd.size() - 1; i >= 0; i--) {
            Object obj = forAdd.get(i);
            listData.add(obj);
        }
        msgData.addAll(list);
    }

    /**
     * Scans from index 0, so it returns the separator closest to the newest message, or null when
     * no separator exists yet.
     */
    protected Date findFirstShowDate() {
        for (Object obj : listData) {
            if(obj instanceof Date) {
                return (Date) obj;
            }
        }
        return null;
    }

    /**
     * Scans from the end and returns the separator of the oldest loaded group, or null if there is
     * none.
     */
    protected Date findLastShowDate() {
        for (int i = listData.size() - 1; i >= 0; i--) {
            Object obj = listData.get(i);
            if(obj instanceof Date) {
                return (Date) obj;
            }
        }
        return null;
    }

    /**
     * Returns at most 20 rows for this conversation, newest first. When a cursor is given, only
     * rows sent strictly before it are included.
     */
    public List<DMessageModel> loadLocal(Date beforeDate) {
        Where<DMessageModel> where =
                new Select().from(DMessageModel.class)
                        .where(DMessageModel_Table.talk_with_type.eq(talkWithType))
                        .and(DMessageModel_Table.talk_with_id.eq(talkWithId))
                        .limit(20)
                        .orderBy(DMessageModel_Table.send_time, false);
        // Adds a send_time bound on an already built query object; without a cursor the first page
        // simply starts at the newest row.
        if(beforeDate != null) {
            where.and(DMessageModel_Table.send_time.lessThan(beforeDate));
        }
        return where.queryList();
    }

    /**
     * Each fetched message is saved through the map step before the list is collected, so later
     * local queries can also find it.
     */
    public List<DMessageModel> loadHistory(Date beforeDate) throws Exception{
        isLoading = true;
        final OObject<List<DMessageModel>> result = new OObject<>();
        MessageService.getHistoryMsgs(talkWithType, talkWithId, beforeDate == null ? null : beforeDate.getTime(),  20)
                .map(new Func1<DMessageModel, DMessageModel>() {
                    @Override
                    public DMessageModel call(DMessageModel dMessageModel) {
                        dMessageModel.save();
                        return dMessageModel;
                    }
                })
                .toList()
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // The error is printed and then rethrown wrapped in a RuntimeException.
                        throw new RuntimeException(throwable);
                    }
                })
                .subscribe(new Action1<List<DMessageModel>>() {
                    @Override
                    public void call(List<DMessageModel> dMessageModels) {
                        result.set(dMessageModels);
                    }
                });

        // Returns whatever the subscriber stored by the time subscribe returns, which holds the
        // list only if it was delivered during subscribe.
        return result.get();
    }

    protected BroadcastReceiver refreshMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches on msgId against loaded messages only, so an id that is not in msgData
            // changes nothing.
            String msgId = intent.getStringExtra("msgId");
            for (int i = 0, len = msgData.size(); i < len; i++) {
                DMessageModel msg = msgData.get(i);
                if(msgId.equals(msg.getMsgId())) {
                    msg.refresh();
                    // Only that row is rebound, at its position in listData, which differs from
                    // its msgData index because of the separators.
                    adapter.notifyItemChanged(listData.indexOf(msg));
                    break;
                }
            }
        }
    };

    protected BroadcastReceiver receiveMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("msg")) {
                // A single parcelled message is converted and added at the newest end right away
                // on the receiving thread.
                MessageModel msg = intent.getParcelableExtra("msg");
                addMessage(msg.toDModel());
            }
            else {
                String [] idList = intent.getStringArrayExtra("msg_list");
                // A batch carries only ids. Each one is looked up with DMessageModel.getById on
                // the computation scheduler and added on the main thread.
                Observable.from(idList).map(new Func1<String, DMessageModel>() {
                    @Override
                    public DMessageModel call(String s) {
                        return DMessageModel.getById(s);
                    }
                }).toList().doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<DMessageModel>>() {
                    @Override
                    public void call(List<DMessageModel> messageList) {
                        // Each id is inserted at index 0 in array order, so the last id in the
                        // array ends up as the newest item.
                        for (DMessageModel msg : messageList) {
                            addDataAtTop(msg);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * View type 0 is a date separator. Received messages use their msgType and sent ones add
     * viewTypeCut. A complex message (type 99) gets -2 - (2 * its index in complexMessageList
     * + 1 if sent).
     */
    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Added to msgType for sent messages, so sent and received messages of the same type get
         * different view types.
         */
        final static int viewTypeCut = 1000000;
        int complexTypeCut = 10000;
        /**
         * Entries are added by getItemViewType the first time a complex message is seen, and are
         * not removed here, so a message keeps its index and its view type.
         */
        List<DMessageModel> complexMessageList = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Type 0 is always a date separator and is bound in onBindViewHolder through setDate.
            if(viewType == 0) {
                ChatMessageDateViewHolder dateViewHolder = new ChatMessageDateViewHolder(getContext());
                dateViewHolder.itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                viewHolder = dateViewHolder;
            }
            else {
                // Example: a sent complex message at index 3 gets -2 - (6 + 1) = -9. Negative
                // types are complex; -2 - viewType gives 7, odd so it is sent, and 7 / 2 gives
                // index 3. Other types divided by viewTypeCut give 1 when sent, and mod 10000
                // give msgType, which holds only for msgType below 10000.
                boolean isReceiver = viewType < 0 ? (-2 - viewType) % 2 == 0 : viewType / viewTypeCut != 1;
                int msgType = viewType < 0 ? BaseMessageModel.MSG_TYPE_COMPLEX : viewType % complexTypeCut;
                // 99: complex message
                if(msgType == BaseMessageModel.MSG_TYPE_COMPLEX) {
                    int index = (-2 - viewType) / 2;
                    // This works only because getItemViewType, which registers the message under
                    // this index, runs before creation.
                    DMessageModel msgEntity = complexMessageList.get(index);
                    ComplexMessageContent complexMessageContent = (ComplexMessageContent) msgEntity.getMessageContent();
                    MessageViewHolder messageViewHolder = ComplexMessageViewHolderFactory.buildMessageViewHolder(complexMessageContent.getType(), new FrameLayout(getContext()), this, isReceiver);
                    messageViewHolder.initialize();
                    try {
                        // Each complex message has its own view type and so its own holder. This
                        // is why it is bound here, once, instead of in onBindViewHolder.
                        messageViewHolder.setMessageEntity(msgEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewHolder = messageViewHolder;
                }
                else {
                    MessageViewHolder messageViewHolder = MessageViewHolder.buildMessageViewHolder(msgType, new FrameLayout(getContext()), this, isReceiver);
                    messageViewHolder.initialize();
                    viewHolder = messageViewHolder;
                }
                viewHolder.itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type chosen in getItemViewType for this position guarantees the holder's class
            // matches: Date entries get the date holder.
            Object obj = listData.get(position);
            if(obj instanceof Date) {
                Date date = (Date) obj;
                ChatMessageDateViewHolder dateViewHolder = (ChatMessageDateViewHolder) holder;
                dateViewHolder.setDate(date);
            }
            else {
                DMessageModel msgEntity = (DMessageModel) obj;
                // complex messages are bound when their holder is created
                if(msgEntity.getMsgType() != BaseMessageModel.MSG_TYPE_COMPLEX) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    if(holder instanceof MessageViewHolder) {
                        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                        try {
                            // Binding failures are printed and swallowed, so one bad message does
                            // not stop the list from drawing.
                            messageViewHolder.setMessageEntity(msgEntity);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            Object obj = listData.get(position);
            if(obj instanceof Date) {
                viewType = 0;
            }
            else {
                DMessageModel msgEntity = (DMessageModel) obj;
                if(msgEntity.isReceived()) {
                    viewType = msgEntity.getMsgType();
                }
                else {
                    viewType = viewTypeCut + msgEntity.getMsgType();
                }
                if(msgEntity.getMsgType() == BaseMessageModel.MSG_TYPE_COMPLEX) {
                    int index = complexMessageList.indexOf(msgEntity);
                    if(index == -1) {
                        index = complexMessageList.size();
                        complexMessageList.add(msgEntity);
                    }
                    // Example: a received complex message at index 2 gets -2 - 4 = -6; sent, it
                    // gets -7.
                    viewType = -2 - (index * 2 + (msgEntity.isReceived() ? 0 : 1));
                }
            }
            return viewType;
        }

        /**
         * Removes only the message entry from both lists. A date separator next to it stays in
         * listData.
         */
        public void removeItem(DMessageModel messageModel) {
            msgData.remove(messageModel);
            listData.remove(messageModel);
            notifyDataSetChanged();
        }
    }
}
