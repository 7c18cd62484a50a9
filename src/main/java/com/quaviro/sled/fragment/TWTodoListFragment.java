/*
 * Shows the to-do list and removes a row once its task has been handled on another screen. A
 * broadcast receiver listens for the team-work create, draft, submit and read actions, but only
 * records the id and kind of task to remove. The removal itself happens in onResume, when the
 * fragment is back in front. A visible row is animated away and its data is dropped afterwards. If
 * no visible row matches, the entry is dropped from the data list directly, and if it is missing
 * there too, the whole list reloads.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.listitem.TWTodoItemView;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.TWTodoListView;
import com.quaviro.sled.view.ViewUtil;

import java.util.List;

public class TWTodoListFragment extends CMBaseFragment {
    protected TWTodoListView todoListView;
    /**
     * Pending removal, set by the receiver and cleared in onResume; null or empty means nothing is
     * pending.
     */
    protected String deleteTodoId;
    protected int deleteTodoType;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.todoListView = new TWTodoListView(getActivity());
        return this.todoListView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter(TeamWorkUtil.CREATE_ACTION);
        filter.addAction(TeamWorkUtil.SAVE_DRAFT_ACTION);
        filter.addAction(TeamWorkUtil.DELETE_DRAFT_ACTION);
        filter.addAction(TeamWorkUtil.SUBMIT_NEXT_ACTION);
        filter.addAction(TeamWorkUtil.READED_ACTION);
        registerReceiver(dataChangedReceiver, filter);
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tries the animated removal first and edits the data directly only when no visible row
        // matched. The pending id is cleared either way, so each recorded id leads to at most one
        // removal.
        if (!TextUtils.isEmpty(this.deleteTodoId)) {
            if (!removeTodoRowUI(deleteTodoType, this.deleteTodoId)) {
                removeTodoData(deleteTodoType, this.deleteTodoId);
            }
            this.deleteTodoId = null;
        }
    }

    protected BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive after the list view or the activity is gone.
            if (todoListView == null || getActivity() == null) {
                return;
            }

            String action = intent.getAction();
            String id = intent.getStringExtra("id");

            // Broadcasts without an id change nothing. Read actions mark a read task and
            // submit-next actions mark an approval task; for other actions the id is stored, but
            // deleteTodoType keeps its previous value.
            if (!TextUtils.isEmpty(id)) {
                deleteTodoId = id;
                if (TeamWorkUtil.READED_ACTION.equals(action)) {
                    deleteTodoType = TeamWorkUtil.TODO_TYPE_READ;
                }
                else if (TeamWorkUtil.SUBMIT_NEXT_ACTION.equals(action)) {
                    deleteTodoType = TeamWorkUtil.TODO_TYPE_APPROVE;
                }
            }
        }
    };

    public void loadData() {
        this.todoListView.loadData();
    }

    public void setUnReadTaskIdList(List<String> unReadTaskIdList) {
        this.todoListView.setUnReadTaskIdList(unReadTaskIdList);
    }

    /**
     * Looks only at rows currently attached to the list view. The first match is animated away 300
     * ms later, and its data is removed once the animation completes; the method returns true as
     * soon as that is scheduled.
     */
    protected boolean removeTodoRowUI(final int deleteTodoType, final String id) {
        int len = todoListView.getListView().getChildCount();
        for (int i = 0; i < len; i++) {
            View childView = todoListView.getListView().getChildAt(i);
            if (childView instanceof TWTodoItemView) {
                final TWTodoItemView itemView = (TWTodoItemView) childView;
                TWTodoTaskModel model = itemView.getModel();
                if (checkRemove(model, deleteTodoType, id)) {
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.deleteRow(itemView, new Method.Action() {
                                @Override
                                public void invoke() {
                                    removeTodoData(deleteTodoType, id);
                                }
                            });
                        }
                    }, 300);
                    return true;
                }
            }
        }
        return false;
    }

    protected void removeTodoData(final int deleteTodoType, final String id) {
        TWTodoTaskModel model = null;
        // If several entries match, the last one found is removed; if none matches, the list
        // reloads from its source.
        for (Object obj : todoListView.getDataList()) {
            if (obj instanceof TWTodoTaskModel) {
                TWTodoTaskModel temp = (TWTodoTaskModel) obj;
                if (checkRemove(temp, deleteTodoType, id)) {
                    model = temp;
                }
            }
        }
        if (model != null) {
            todoListView.getDataList().remove(model);
            todoListView.getAdapter().notifyDataSetChanged();
        }
        else {
            todoListView.loadData();
        }
    }

    protected boolean checkRemove(TWTodoTaskModel model, int deleteTodoType, String deleteTodoId) {
        // Read items have type 2, everything else counts as an approval (1)
        int rowTodoType = model.getTodoType() == TeamWorkUtil.TODO_TYPE_READ ? TeamWorkUtil.TODO_TYPE_READ : TeamWorkUtil.TODO_TYPE_APPROVE;
        // Every non-read type is folded into approval before comparing, so a read broadcast never
        // removes an approval row with the same id.
        return deleteTodoType == rowTodoType &&
                model.getId().equals(deleteTodoId);
    }
}
