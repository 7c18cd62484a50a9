/*
 * Builds a vertical timeline of numbered step rows from a LastApproveModel's task history.
 * setModel clears the layout and walks the history list in order, sending each entry to either the
 * freestyle or the fixed builder. Each builder makes text or comment views and passes them to a
 * shared callback, which wraps every view in a TWFlowHistoryStepLayout numbered from iStep. A
 * closing row may then be added depending on the process status. Finally, the connector bars of
 * the first and last rows are trimmed and the last row is marked active. setModel resets firstItem
 * and iStep on every call, and the builders change them as they go, so rows must be built in
 * history order.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWBusinessDataModel;
import com.quaviro.link.model.TWFlowHistoryModel;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.sled.listitem.TWFlowHistoryCommentView;
import com.quaviro.sled.listitem.TWFlowHistoryStepLayout;
import com.quaviro.sled.listitem.TWFlowHistoryTextView;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;

import java.util.ArrayList;
import java.util.List;

public class TWHistoryTrackView extends FrameLayout {
    protected LayoutInflater inflater;
    protected ViewGroup historyLayout;
    protected LastApproveModel lastApproveModel;
    protected TWProcInstModel procInstModel;
    /**
     * Copied from formExtraModel in setModel. makeFirstText and makeNextText read this field, so
     * they only pick the right text after setModel has run.
     */
    protected boolean isFreestyle;
    /**
     * Next step number to show. setModel resets it to 1, and it goes up by one for each row added
     * to historyLayout.
     */
    protected int iStep;
    /**
     * True only until the first history entry is handled. It is cleared before any nested
     * countersign or sibling entries are built, so only that entry gets the opening text.
     */
    protected boolean firstItem;
    protected TWFormExtraModel formExtraModel;

    public TWHistoryTrackView(Context context) {
        super(context);
        initialize();
    }

    public TWHistoryTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TWHistoryTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        inflater = ((Activity) getContext()).getLayoutInflater();
        // Inflating with this view as root attaches the layout here, which is what lets the next
        // line find history_layout.
        inflater.inflate(R.layout.tw_history_track_view, this);
        historyLayout = (ViewGroup) findViewById(R.id.history_layout);
    }

    /**
     * Rebuilds the whole timeline. It expects non-null models and a non-null history list, and
     * passes on any exception thrown by the model getters or the item builders.
     */
    public void setModel(LastApproveModel lastApproveModel, TWFormExtraModel formExtraModel) throws Exception {
        this.lastApproveModel = lastApproveModel;
        this.procInstModel = lastApproveModel.getProcInstModel();
        this.formExtraModel = formExtraModel;
        this.isFreestyle = formExtraModel.isFreestyle();
        firstItem = true;
        iStep = 1;
        List<TWFlowHistoryModel> taskHistoryList = lastApproveModel.getTaskHistoryList();
        // Clearing first lets setModel be called again without duplicating rows.
        historyLayout.removeAllViews();
        // Every view produced below goes through this callback, so each becomes its own numbered
        // step. For example, two entries giving three views plus the end row become steps 1 to 4.
        final Method.Action1<View> action = new Method.Action1<View>() {
            @Override
            public void invoke(View child) {
                TWFlowHistoryStepLayout stepLayout = new TWFlowHistoryStepLayout(getContext());
                stepLayout.setStepNum(iStep++);
                stepLayout.addContentView(child);
                historyLayout.addView(stepLayout);
            }
        };
        for (int i = 0, count = taskHistoryList.size(); i < count; i++) {
            TWFlowHistoryModel historyModel = taskHistoryList.get(i);
            if (formExtraModel.isFreestyle())
                makeFreestyleHistoryItemView(procInstModel, historyModel, action);
            else
                makeFixedHistoryItemView(procInstModel, historyModel, action);
        }
        // A finished process gets a closing row unless its end reason is 8. An unfinished
        // fixed-flow process gets a row titled by lastApproveModel.makeTitle, and an unfinished
        // freestyle process gets no extra row.
        if (procInstModel.getStatus() == TeamWorkUtil.STATUS_FINISH) {
            if (procInstModel.getEndReason() != 8) {
                String endString = "本次协作结束";
                TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, null);
                textView.setText(endString);
                action.invoke(textView);
            }
        } else {
            if (!formExtraModel.isFreestyle()) {
                TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, null);
                textView.setText(lastApproveModel.makeTitle(formExtraModel.isFreestyle()));
                action.invoke(textView);
            }
        }
        // Every child was added through the callback, so each one is a step layout. A single row
        // hides both bars. With three rows, row 0 hides its top bar, row 1 keeps both bars, and
        // row 2 hides its bottom bar and becomes active.
        for (int i = 0, len = historyLayout.getChildCount(); i < len; i++) {
            TWFlowHistoryStepLayout itemView = (TWFlowHistoryStepLayout) historyLayout.getChildAt(i);
            if (len == 1) {
                itemView.hideTopBarView();
                itemView.hideBottomBarView();
            } else if (len >= 2 && i == 0) {
                itemView.hideTopBarView();
            } else if (len >= 2 && i == len - 1) {
                itemView.hideBottomBarView();
                itemView.setActive();
            }
        }
    }

    /**
     * Emits the views for one freestyle entry, then recurses into its countersign and sibling
     * entries that have status 10. The first entry gets only the opening text, if there is any. A
     * later entry gets a comment view: with end reason 8 it is titled with the end text, otherwise
     * it is followed by the submission text when that text is not empty.
     */
    protected void makeFreestyleHistoryItemView(final TWProcInstModel procInstModel, TWFlowHistoryModel historyModel, Method.Action1<View> itemViewCallback) throws Exception {
        if (firstItem) {
            firstItem = false;
            CharSequence text = makeFirstText(historyModel);
            if (!TextUtils.isEmpty(text)) {
                TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, historyModel);
                textView.setText(text);
                itemViewCallback.invoke(textView);
            }
        } else {
            if (historyModel.getEndReason() == 8) {
                TWFlowHistoryCommentView commentView = new TWFlowHistoryCommentView(getContext(), procInstModel, historyModel);
                commentView.setTitle("本次协作结束");
                itemViewCallback.invoke(commentView);
            } else {
                TWFlowHistoryCommentView commentView = new TWFlowHistoryCommentView(getContext(), procInstModel, historyModel);
                itemViewCallback.invoke(commentView);
                CharSequence text = makeNextText(historyModel);
                if (!TextUtils.isEmpty(text)) {
                    TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, historyModel);
                    textView.setText(text);
                    itemViewCallback.invoke(textView);
                }
            }
        }
        // Countersign entries with status 10 are built into one vertical block under a grey header
        // line. The block goes to the caller's callback as a single view, so the whole group takes
        // one step.
        List<TWFlowHistoryModel> rawCounterSignList = historyModel.getCountersignList();
        if (rawCounterSignList != null) {
            List<TWFlowHistoryModel> counterSignList = new ArrayList<>();
            for (TWFlowHistoryModel m : rawCounterSignList)
                if (m.getStatus() == 10)
                    counterSignList.add(m);
            if (counterSignList != null && counterSignList.size() > 0) {
                final LinearLayout counterSignLayout = new LinearLayout(getContext());
                counterSignLayout.setOrientation(LinearLayout.VERTICAL);
                TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, null);
                textView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.getTextView().setTextColor(0xFF666666);
                textView.setText("正在会签······");
                counterSignLayout.addView(textView);
                for (TWFlowHistoryModel m : counterSignList) {
                    // This nested callback adds views straight into the block instead of making
                    // them numbered steps, so iStep does not move for them.
                    makeFreestyleHistoryItemView(procInstModel, m, new Method.Action1<View>() {
                        @Override
                        public void invoke(View child) {
                            counterSignLayout.addView(child);
                        }
                    });
                }
                itemViewCallback.invoke(counterSignLayout);
                // Once the countersign is complete, one more row names this entry's assignee.
                if (historyModel.isContersignCompleted()) {
                    TWFlowHistoryTextView resultTextView = new TWFlowHistoryTextView(getContext(), procInstModel, null);
                    resultTextView.setText("会签结束，结果返回给" + historyModel.getAssigneeName());
                    itemViewCallback.invoke(resultTextView);
                }
            }
        }
        // Sibling entries reuse the parent's callback, so each of their views becomes its own step
        // after the parent's views.
        List<TWFlowHistoryModel> rawSilblingList = historyModel.getSiblingList();
        if (rawSilblingList != null) {
            List<TWFlowHistoryModel> silblingList = new ArrayList<>();
            for (TWFlowHistoryModel m : rawSilblingList)
                if (m.getStatus() == 10)
                    silblingList.add(m);
            for (TWFlowHistoryModel m : silblingList) {
                makeFreestyleHistoryItemView(procInstModel, m, itemViewCallback);
            }
        }
    }

    /**
     * Fixed-flow counterpart with no countersign or sibling recursion. The first entry gets the
     * creator-started text. A later entry gets a comment view titled with its activity title. With
     * end reason 8 it instead gets a text row with the title, followed by a comment view titled
     * with the end text.
     */
    protected void makeFixedHistoryItemView(TWProcInstModel procInstModel, TWFlowHistoryModel historyModel, Method.Action1<View> itemViewCallback) throws Exception {
        if (firstItem) {
            firstItem = false;
            CharSequence text = makeFirstText(historyModel);
            if (!TextUtils.isEmpty(text)) {
                TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, historyModel);
                textView.setText(text);
                itemViewCallback.invoke(textView);
            }
        } else {
            if (historyModel.getEndReason() == 8) {
                TWFlowHistoryTextView textView = new TWFlowHistoryTextView(getContext(), procInstModel, historyModel);
                textView.setText(historyModel.getActTitle());
                itemViewCallback.invoke(textView);
                TWFlowHistoryCommentView commentView = new TWFlowHistoryCommentView(getContext(), procInstModel, historyModel);
                commentView.setTitle("本次协作结束");
                itemViewCallback.invoke(commentView);
            } else {
                TWFlowHistoryCommentView commentView = new TWFlowHistoryCommentView(getContext(), procInstModel, historyModel);
                commentView.setTitle(historyModel.getActTitle());
                itemViewCallback.invoke(commentView);
            }
        }
    }

    /**
     * In freestyle mode this builds text naming the assignee and the next candidates. It adds a
     * coloured countersign marker when countersigns exist and a cc suffix when cc candidates
     * exist. It returns null when there is no business data or no candidate names. In fixed mode
     * it returns the creator-started text.
     */
    protected CharSequence makeFirstText(TWFlowHistoryModel model) throws Exception {
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        if (isFreestyle) {
            TWBusinessDataModel businessDataModel = model.getBusinessDataModel();
            if (businessDataModel != null && !TextUtils.isEmpty(businessDataModel.getNextCanditatesNames())) {
                String text = String.format("%s提交给%s", model.getAssigneeName(), model.getBusinessDataModel().getNextCanditatesNames());
                spanBuilder.append(text);
                if (model.getCountersigns() != null) {
                    String countersignText = "会签";
                    spanBuilder.append(countersignText);
                    // The span covers only the marker just appended. If the builder is 12
                    // characters long after the two-character marker, the span runs from 10 to 12.
                    spanBuilder.setSpan(new ForegroundColorSpan(0xFF65A0C8), spanBuilder.length() - countersignText.length(), spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!TextUtils.isEmpty(businessDataModel.getNextCcCanditatesNames())) {
                    spanBuilder.append("，并抄送给" + businessDataModel.getNextCcCanditatesNames());
                }
            } else {
                // Null rather than empty: callers use TextUtils.isEmpty, which treats both the
                // same and skips the row.
                spanBuilder = null;
            }
        } else {
            spanBuilder.append(model.getCreatorName() + "发起了协作");
        }
        return spanBuilder;
    }

    /**
     * The freestyle branch matches makeFirstText. The fixed branch joins creator, assignee and
     * activity title, with spaces before the title.
     */
    protected CharSequence makeNextText(TWFlowHistoryModel model) throws Exception {
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        if (isFreestyle) {
            TWBusinessDataModel businessDataModel = model.getBusinessDataModel();
            if (businessDataModel != null && !TextUtils.isEmpty(businessDataModel.getNextCanditatesNames())) {
                String text = String.format("%s提交给%s", model.getAssigneeName(), model.getBusinessDataModel().getNextCanditatesNames());
                spanBuilder.append(text);
                if (model.getCountersigns() != null) {
                    String countersignText = "会签";
                    spanBuilder.append(countersignText);
                    spanBuilder.setSpan(new ForegroundColorSpan(0xFF65A0C8), spanBuilder.length() - countersignText.length(), spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!TextUtils.isEmpty(businessDataModel.getNextCcCanditatesNames())) {
                    spanBuilder.append("，并抄送给" + businessDataModel.getNextCcCanditatesNames());
                }
            } else {
                spanBuilder = null;
            }
        } else {
            spanBuilder.append(model.getCreatorName() + "提交给" + model.getAssigneeName() + "   " + model.getActTitle());
        }
        return spanBuilder;
    }
}
