/*
 * Shows the signed-in user's saved drafts in a list with a search bar as its header. The user can
 * open a draft in the editor or delete drafts, either one at a time from a long-press menu or in
 * bulk through a delete mode. checkedDrafts is the one list the adapter renders: initData refills
 * it from storage with every draft unchecked, and loadData either narrows it by the search text or
 * refills it, then refreshes the list. onResume and every search-text change call loadData. Titles
 * are drawn through generateMicroblogSsb, which colours placeholder text or turns expressions and
 * link markers into spans.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.dao.DraftOperateApi;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.view.SearchBarView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: MyDraftsFragment
 * @Description: 我的草稿界面
 */

public class MyDraftsFragment extends CMBaseFragment implements View.OnClickListener {

    private ImageView backImg;
    private TextView editTextView;
    private LinearLayout resultLlyt;
    private ListView draftsLv;
    private MyAdapter adapter;
    private SearchBarView searchView;
    /**
     * Cached attachment drawable shared by every link ImageSpan; the soft reference lets the
     * system reclaim it under memory pressure, after which parseLink loads it again.
     */
    private SoftReference<Drawable> DRAWABLE_LINK;
    /**
     * Backing list read directly by MyAdapter, pairing each shown draft with its delete-mode check
     * state; its positions match adapter positions, which exclude the search header.
     */
    private List<CheckedDraft> checkedDrafts = new ArrayList<CheckedDraft>();
    /**
     * True while delete mode is on: rows show check boxes, and a row tap toggles its check instead
     * of opening the editor.
     */
    private boolean isDeleting = false;
    /**
     * Count of drafts checked in delete mode, raised and lowered by row taps and lowered again as
     * checked drafts are deleted; it decides whether the button reads 删除 or 取消.
     */
    private int editCount;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.activity_mydrafts_layout,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.initLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg = (ImageView) findViewById(R.id.back_img);
        editTextView = (TextView) findViewById(R.id.edit_textv);
        resultLlyt = (LinearLayout) findViewById(R.id.result_llyt);
        draftsLv = (ListView) findViewById(R.id.drafts_lv);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(this);
        editTextView.setOnClickListener(this);
    }

    /**
     * Adds the search bar as the list's header, so draftsLv must already be set by initViews; any
     * edit to the search text reruns loadData.
     */
    private void initLayout() {
        searchView = new SearchBarView(getActivity());
        searchView.setHint("输入文字进行搜索");
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loadData();
            }
        });
        draftsLv.addHeaderView(searchView, null, true);
    }

    /**
     * Creates the adapter on first use and afterwards only notifies it, since MyAdapter reads
     * checkedDrafts itself rather than holding a copy.
     */
    private void bindListView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MyAdapter();
            draftsLv.setAdapter(adapter);
        }
    }

    /**
     * With search text present, this filters the drafts already held, so each further keystroke
     * narrows the previous result; storage is read again only when the text is empty. Example:
     * titles abc, abd and xyz with text ab keep abc and abd, and typing c then keeps abc. The edit
     * button is disabled whenever nothing is left to show.
     */
    private void loadData() {
        String whereValue = searchView.getText().toString();
        if (!TextUtils.isEmpty(whereValue)) {
            List<CheckedDraft> cList = new ArrayList<CheckedDraft>();
            for (CheckedDraft cd : checkedDrafts) {
                if (cd.getDraftModel().getDraftTitle().contains(whereValue)) {
                    cList.add(cd);
                }
            }
            checkedDrafts.clear();
            for (CheckedDraft cd : cList) {
                checkedDrafts.add(cd);
            }

        } else {
            initData();
        }
        if (checkedDrafts.isEmpty()) {
            editTextView.setEnabled(false);
        } else {
            editTextView.setEnabled(true);
        }
        bindListView();
    }

    /**
     * Rebuilds checkedDrafts from storage for the logged-in user with every check cleared, and
     * switches between the empty-result layout and the list based on the stored count, not on any
     * later search filtering.
     */
    private void initData() {
        if (!checkedDrafts.isEmpty()) {
            checkedDrafts.clear();
        }
        String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
        List<DraftModel> draftList = DraftOperateApi.getDraftsByUserId(userId);
        if (draftList.isEmpty()) {
            resultLlyt.setVisibility(View.VISIBLE);
            draftsLv.setVisibility(View.GONE);
        } else {
            resultLlyt.setVisibility(View.GONE);
            draftsLv.setVisibility(View.VISIBLE);
            for (DraftModel draftModel: draftList) {
                CheckedDraft cd = new CheckedDraft(draftModel,false);
                checkedDrafts.add(cd);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.back_img) {
            finish();

        } else if (viewId == R.id.edit_textv) {
            // Pressing the button while in delete mode deletes every checked draft, reloads the
            // remaining drafts from storage, then leaves delete mode. loadData then applies the
            // search text to them.
            if (isDeleting) {
                for (CheckedDraft checkedDraft: checkedDrafts) {
                    if (checkedDraft.isChecked) {
                        DraftOperateApi.deleteDraft(checkedDraft.getDraftModel());
                        // Kept in step with each deletion; initData below then clears every check.
                        editCount --;
                    }
                }
                initData();
            }
            // Example: with two drafts checked, editCount is 2 and the button reads 删除; pressing
            // deletes both, editCount drops to 0, and the label becomes 编辑.
            isDeleting = !isDeleting;
            editTextView.setText(isDeleting? "取消" :"编辑");
            loadData();
        }
    }

    /**
     * Wraps a stored draft with its delete-mode check state; the adapter displays, deletes and
     * edits the wrapped model returned by getDraftModel.
     */
    public class CheckedDraft extends DraftModel {
        private DraftModel draftModel;
        private boolean isChecked;
        public CheckedDraft(DraftModel draftModel, boolean isChecked) {
            this.draftModel = draftModel;
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }
        public DraftModel getDraftModel() {
            return draftModel;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
        public void setDraftModel(DraftModel draftModel) {
            this.draftModel = draftModel;
        }

    }

    /**
     * Renders checkedDrafts row by row; each row captures its position for its click and menu
     * handlers.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return checkedDrafts.size();
        }

        @Override
        public Object getItem(int position) {
            return checkedDrafts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // A new row is inflated on every call, so no state from a recycled convertView carries
            // over.
            view = getActivity().getLayoutInflater().inflate(R.layout.adapter_mydrafts_item, parent, false);

            TextView content = (TextView) view.findViewById(R.id.draft_tv);
            SpannableStringBuilder style = generateMicroblogSsb(checkedDrafts.get(position).getDraftModel().getDraftTitle());
            content.setText(style);

            TextView creatDate = (TextView) view.findViewById(R.id.draft_time);
            creatDate.setText(checkedDrafts.get(position).getDraftModel().getDraftDate());

            final CheckedTextView checkedView = (CheckedTextView) view.findViewById(R.id.draft_delete_checked);
            // The check box mirrors the stored check state, so checks survive scrolling and list
            // refreshes until initData clears them.
            checkedView.setChecked(checkedDrafts.get(position).isChecked());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean nowChecked = !checkedView.isChecked();
                    checkedView.setChecked(nowChecked);
                    checkedDrafts.get(position).setChecked(nowChecked);
                }
            });
            // Check boxes show only in delete mode; loadData after each mode toggle refreshes the
            // list so every row is redrawn.
            if (!isDeleting) {
                checkedView.setVisibility(View.GONE);
            } else {
                checkedView.setVisibility(View.VISIBLE);
            }
            // Outside delete mode, a tap opens the draft for editing; in delete mode it flips the
            // check and keeps editCount and the button label in step. Example: checking one row
            // sets editCount to 1 and the label to 删除; unchecking it returns 0 and 取消.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isDeleting) {
                        gotoEdit(position);
                    } else {
                        boolean isChecked = !checkedView.isChecked();
                        if (isChecked) {
                            editCount ++;
                        } else {
                            editCount --;
                        }

                        checkedView.setChecked(isChecked);
                        checkedDrafts.get(position).setChecked(isChecked);
                        editTextView.setText(editCount > 0? "删除":"取消");
                    }
                }
            });

            // Long-pressing a row offers delete and edit in either mode; each menu item has its
            // own click handler.
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add(0, 1, 0, "删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            deleteInfo(position);
                            return true;
                        }
                    });

                    menu.add(0, 2, 0, "编辑").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            gotoEdit(position);
                            return true;
                        }
                    });
                }
            });
            return view;
        }

        /**
         * Removes one draft from storage and from the shown list together, then refreshes the list
         * without rereading storage.
         */
        public void deleteInfo(int index) {
            DraftModel draftModel = checkedDrafts.get(index).getDraftModel();
            DraftOperateApi.deleteDraft(draftModel);
            checkedDrafts.remove(index);
            bindListView();
        }

        /**
         * The stored copy is deleted before the editor opens, so the draft reaches
         * BlogEditFragment only through the draft extra, with hasDrafts set to true.
         */
        public void gotoEdit(int index) {
            DraftModel draftModel = checkedDrafts.get(index).getDraftModel();
            DraftOperateApi.deleteDraft(draftModel);
            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogEditFragment.class);
            intent.putExtra("hasDrafts", true);
            intent.putExtra("draft", draftModel);
            startActivity(intent);
        }
    }


    /**
     * Titles wrapped in angle brackets are treated as placeholder text and coloured whole; every
     * other title goes through ExpressionsFactory and then parseLink. Example: <x> gets one
     * gray_blue span over all three characters.
     */
    public SpannableStringBuilder generateMicroblogSsb(String content) {
        SpannableStringBuilder builder = null;
        if (content.startsWith("<") && content.endsWith(">")) {
            builder = generateEmptyContent(content);
        } else {
            SpannableStringBuilder spannableString = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, content);
            builder = parseLink(spannableString);
        }
        return builder;
    }



    /**
     * Colours the whole text with one exclusive span running from index 0 to the text length.
     */
    private SpannableStringBuilder generateEmptyContent(String text) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        int color = CMBaseApplication.Instance.getResources().getColor(R.color.gray_blue);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 解析带link标签的地址
     */
    private SpannableStringBuilder parseLink(SpannableStringBuilder ssb) {
        // Each match of the link pattern is covered by an image span, so the matched characters
        // stay in the text but display as the attachment image; a null builder is returned
        // unchanged.
        if (ssb != null) {
            Pattern p = PatternUtil.LINK_FILE_PATTERN;
            // Matching runs on a string snapshot; spans never change the characters, so match
            // offsets stay valid for setSpan.
            Matcher m = p.matcher(ssb.toString());
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                try {
                    Drawable drawable = null;
                    // Loads the drawable on first use or after the soft reference was cleared,
                    // then shares it across every span and call.
                    if (DRAWABLE_LINK == null || DRAWABLE_LINK.get() == null) {
                        drawable = CMBaseApplication.Instance.getResources().getDrawable(R.drawable.blog_text_attachment_bg);
                        DRAWABLE_LINK = new SoftReference<Drawable>(drawable);
                    }
                    if (DRAWABLE_LINK != null && DRAWABLE_LINK.get() != null) {
                        drawable = DRAWABLE_LINK.get();
                        // Bounds are set to the intrinsic size because ImageSpan draws the
                        // drawable within its bounds.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ImageSpan imageSpan = new ImageSpan(drawable);
                        ssb.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Exception ex) {
                    // A failure here, including running out of memory while loading the drawable,
                    // skips only this match, and the loop goes on.
                    ex.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                // Restarting the matcher region at the end of this match makes the next find
                // search only the text after it.
                m.region(end, ssb.toString().length());
            }
        }
        return ssb;
    }

}
