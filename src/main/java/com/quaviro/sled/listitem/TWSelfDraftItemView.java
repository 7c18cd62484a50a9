/*
 * Builds a swipeable list row for one of the user's saved drafts, showing the process name, the
 * title and the creation date. A SlideView holds the row at index 0 and a delete panel at index 1.
 * Tapping the row while the panel is open slides it back; otherwise it opens TWCreateFragment
 * preloaded with the draft's form and business data. Deletion starts from the delete panel or a
 * long-press context menu, asks for confirmation, then runs the server call on a new thread behind
 * a progress dialog. On success it broadcasts the deleted draft id. setModel must run before any
 * tap, because every handler reads the stored model.
 */
package com.quaviro.sled.listitem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWSelfDraftModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.TWCreateFragment;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SlideView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TWSelfDraftItemView extends FrameLayout {

    public TWSelfDraftItemView(final Context context) {
        super(context);

        View convert = LayoutInflater.from(context).inflate(R.layout.tw_self_draft_list_item_view, null);
        slideView = (SlideView)convert.findViewById(R.id.slide_view);
        addView(convert);
        itemView = convert.findViewById(R.id.item_view);
        procNameView = (TextView)convert.findViewById(R.id.proc_name_view);
        titleName = (TextView)convert.findViewById(R.id.title_view);
        createDateView = (TextView)convert.findViewById(R.id.createdate_view);
        delView = convert.findViewById(R.id.del_view);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 means the delete panel is showing, so this tap only closes it instead of
                // opening the draft.
                if(slideView.getCurrent() == 1) {
                    slideView.setCurrentItem(0);
                    return;
                }
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), TWCreateFragment.class);
                intent.putExtra("title", model.getTitle());
                intent.putExtra("procId", model.getProcId());
                intent.putExtra("businessId", model.getBusinessId());
                // Form data and reference data are passed as JSON strings, and only when JsonUtil
                // reports them non-null.
                if (!JsonUtil.isNull(model.getFormData()))
                    intent.putExtra("formData", model.getFormData().toString());
                if (!JsonUtil.isNull(model.getFormRefData()))
                    intent.putExtra("formRefData", model.getFormRefData().toString());
                if (!TextUtils.isEmpty(model.getBusinessData())) {
                    try {
                        // The business data is parsed as a JSON string. For example,
                        // {"isCounterSign":true,"candidates":[{"id":"u1"}],"ccCandidates":[{"id":"d1","type":"dept"}]}
                        // gives sendToUser [u1], an empty ccToUser and ccToOrganization [d1].
                        JSONObject businessJson = new JSONObject(model.getBusinessData());
                        boolean isCounterSign = JsonUtil.getBoolean(businessJson, "isCounterSign");
                        JSONArray candidates = JsonUtil.getJSONArray(businessJson, "candidates");
                        JSONArray ccCandidates = JsonUtil.getJSONArray(businessJson, "ccCandidates");
                        ArrayList<String> sendToUser = new ArrayList<String>();
                        if (candidates != null) {
                            for (int i = 0, len = candidates.length(); i < len; i++) {
                                sendToUser.add(candidates.getJSONObject(i).getString("id"));
                            }
                        }
                        ArrayList<String> ccToUser = new ArrayList<String>();
                        ArrayList<String> ccToOrganization = new ArrayList<String>();
                        if(ccCandidates != null) {
                            for(int i = 0, len = ccCandidates.length(); i < len; i++) {
                                JSONObject item = ccCandidates.getJSONObject(i);
                                String id = item.getString("id");
                                String type = item.getString("type");
                                // Cc entries whose type is neither "user" nor "dept" are dropped.
                                // An entry with no "type" or "id" throws, which ends the whole
                                // parse.
                                if(type.equals("user"))
                                    ccToUser.add(id);
                                else if(type.equals("dept"))
                                    ccToOrganization.add(id);
                            }
                        }

                        // These extras are added only after every entry parses. Any parse error
                        // skips all five, and the draft still opens with the extras set above.
                        intent.putExtra("title", model.getTitle());
                        intent.putExtra("isCounterSign", isCounterSign);
                        intent.putExtra("sendToUser", sendToUser);
                        intent.putExtra("ccToUser", ccToUser);
                        intent.putExtra("ccToOrganization", ccToOrganization);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getContext().startActivity(intent);
            }
        });
        delView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDraft();
            }
        });
        itemView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuItem delMenuItem = menu.add("删除");
                delMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        deleteDraft();
                        return true;
                    }
                });
            }
        });
        // Index 0 restores the pressable background selector. Any other index removes the
        // background 10 ms later through postDelayed.
        slideView.setListener(new SlideView.OnSlideListener() {
            @Override
            protected void onIndexChanged(int curIndex, int prevIndex) {
                super.onIndexChanged(curIndex, prevIndex);
                if(curIndex == 0) {
                    itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
                }
                else {
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setBackgroundDrawable(null);
                        }
                    }, 10);
                }
            }
        });
    }

    protected SlideView slideView;
    protected View itemView;
    protected TextView procNameView;
    protected TextView titleName;
    protected TextView createDateView;
    protected View delView;

    protected TWSelfDraftModel model;

    public void setModel(TWSelfDraftModel model) {
        this.model = model;
        // Resetting to index 0 keeps a recycled row from showing the previous draft's delete
        // panel.
        slideView.setCurrentItem(0);
        procNameView.setText(model.getProcName());

        // An empty or null title shows "无标题".
        if(TextUtils.isEmpty(model.getTitle())){
            titleName.setText("无标题");
        }else {
            titleName.setText(model.getTitle());
        }
        createDateView.setText(DateUtil.displayTime(model.getCreatedDate()));
    }

    public TWSelfDraftModel getModel() { return model;}

    public static View getView(Context context, View convertView, TWSelfDraftModel model) {

        // A non-null convertView must be a TWSelfDraftItemView, since it is cast without a check.
        if(convertView == null)
            convertView = new TWSelfDraftItemView(context);
        TWSelfDraftItemView itemView = (TWSelfDraftItemView)convertView;
        itemView.setModel(model);

        return convertView;
    }

    protected void deleteDraft () {
        // Only the positive button starts the delete, and both buttons dismiss the dialog.
        new AlertDialog.Builder(getContext())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendDeleteDraft();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).setTitle("提示").setMessage("确定要删除该草稿吗？").create().show();
    }

    protected void sendDeleteDraft() {
        // Not cancelable, so the back key cannot close the dialog while the request runs on the
        // worker thread.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            public void run() {
                try {
                    // The one-argument URLEncoder.encode uses the platform default charset. The
                    // encoded id, named moduleCode, is what deleteDraftById receives.
                    String moduleCode = URLEncoder.encode(model.getDraftId());
                    TeamWorkBusiness.deleteDraftById(moduleCode);

                    // The broadcast carries the raw, unencoded draft id. It is sent from the
                    // action passed to the dialog's success call, not directly from this thread.
                    progressDialog.success("删除成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            TeamWorkUtil.sendDataChangedBroadcast(TeamWorkUtil.DELETE_DRAFT_ACTION, model.getDraftId());
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, from encoding or from the server call, shows the failure
                    // message with no follow-up action and sends no broadcast.
                    progressDialog.error("删除失败！", null);
                }
            }
        }.start();
    }
}
