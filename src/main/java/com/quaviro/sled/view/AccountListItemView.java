/*
 * List row for a service account, with a photo, name, optional description and a follow toggle.
 * Tapping the row or the photo opens the account card and copies any follow change made there back
 * into the model on return. Pressing the toggle does nothing for system accounts except show a
 * toast. Otherwise it follows at once, or asks for confirmation before unfollowing. In both cases
 * the model and toggle change only in the callback of ContactHelper.attentAccountUI. getView lets
 * an adapter reuse a recycled row by rebinding its model.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactAccountCardFragment;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.Method;

public class AccountListItemView extends FrameLayout {

    protected DAccountModel model;
    public AccountListItemView(Context context) {
        super(context);
        initialize();
    }

    public AccountListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // The layout is inflated into this view itself, and the child views it holds are looked up
        // right after.
        LayoutInflater.from(getContext()).inflate(R.layout.contact_account_list_item, this);
        setBackgroundResource(R.drawable.list_item_bg_selector);

        photoView = (ImageView) findViewById(R.id.photo_view);

        nameView = (TextView) findViewById(R.id.name_view);

        descriptionView = (TextView) findViewById(R.id.description_view);

        attentView = (CheckedTextView) findViewById(R.id.attent_view);

        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCard();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCard();
            }
        });

        attentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // isAttent is the requested new state, the opposite of the model's current follow
                // flag.
                final boolean isAttent = !model.isFollow();

                // System accounts always show as followed and cannot be changed from here.
                if(model.isSystem())
                {
                    CMBaseApplication.Instance.postToast("系统服务号，操作无效。", Toast.LENGTH_SHORT);
                    return;
                }

                if(isAttent)
                {
                    attent(isAttent);
                }
                else {
                    // Unfollowing goes ahead only after the dialog's confirm callback runs; the
                    // dialog's string argument is not used.
                    new CommonDialog((Activity)getContext()).showCommonDialog("取消关注","确定取消关注该服务号？", new Method.Action1<String>() {
                        @Override
                        public void invoke(String s) {
                            attent(isAttent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Declared without initializers, so the views assigned in initialize() during construction are
     * kept.
     */
    public CheckedTextView attentView;

    public ImageView photoView;

    public TextView nameView;

    public TextView descriptionView;

    public void setModel (DAccountModel model)
    {
        this.model = model;

        ContactHelper.setAccountPhoto(photoView, model);

        nameView.setText(model.getName());

        // An empty or null description hides the line entirely, so it takes up no space.
        if(TextUtils.isEmpty(model.getDescription()))
            descriptionView.setVisibility(GONE);
        else {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(model.getDescription());
        }

        setAttentView();
    }

    protected void attent(final boolean isAttent){
        // The model and toggle change only when this callback runs, so the row keeps its old state
        // until the request succeeds.
        ContactHelper.attentAccountUI(getContext(), model.getAccountId(), isAttent, new Method.Action() {
            @Override
            public void invoke() {
                model.setFollow(isAttent);
                setAttentView();
            }
        });
    }

    protected void gotoCard(){
        // An account not yet stored locally is saved before the card is opened by its accountId.
        if(!DAccountModel.isExists(model.getAccountId()))
            model.save();

        final Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactAccountCardFragment.class);
        intent.putExtra("accountId", model.getAccountId());
        CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent result) {
                // The attentChanged extra holds the new follow state; a missing result or extra
                // leaves the model as it was.
                if(result != null && result.hasExtra("attentChanged"))
                {
                    boolean isAttent = result.getBooleanExtra("attentChanged", false);
                    model.setFollow(isAttent);
                    setAttentView();
                }
            }
        });

        EventLogHelper.onEvent(Event.ModuleCategory.ServiceAccount, "服务号列表", "查看名片", "服务号列表头像", model.getAccountId(), model.getName());
    }

    protected void setAttentView(){
        // System accounts always show the checked, grey "unfollow" style; others switch between
        // that style and the blue "follow" style. The colours are ARGB values with full alpha.
        if(model.isFollow() || model.isSystem()) {
            attentView.setChecked(true);
            attentView.setText("取消关注");
            attentView.setTextColor(0xFFDBDBDB);
        } else {
            attentView.setChecked(false);
            attentView.setText("关注");
            attentView.setTextColor(0xFF08B0EE);
        }
    }

    public static AccountListItemView getView(Context context, View convertView, DAccountModel model)
    {
        // A non-null convertView is cast and reused as-is, so it must be an AccountListItemView
        // made earlier by this method.
        AccountListItemView accountListItemView = (AccountListItemView)(convertView == null ? new AccountListItemView(context) : convertView);

        accountListItemView.setModel(model);

        return accountListItemView;
    }
}
