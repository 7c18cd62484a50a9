/*
 * Configures the contact selector as a "start chat" screen that can pick users or groups. Picking
 * a group opens that group's chat right away. Picking users and confirming opens a private chat
 * for exactly one user, or creates a group first for several. While the group selector is pushed,
 * area_view is hidden, and it is shown again on back. Group creation runs on the io scheduler
 * behind a non-cancelable progress dialog, and the chat opens only after the dialog reports
 * success.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.quaviro.contact.selector.ContactSelectorBaseContentFragment;
import com.quaviro.contact.selector.ContactSelectorFragment;
import com.quaviro.contact.selector.ContactSelectorGroupFragment;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.ContactGroupHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ContactStartChatFragment extends ContactSelectorFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "发起聊天";
        // Bit flags combined so the selector offers both users and groups.
        this.dataType = IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP;
        isMulitSelectMode = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(title);
    }

    @Override
    public ContactSelectorBaseContentFragment createSelectorGroupFragment() {
        // Groups are picked one at a time because choosing any group ends the screen at once in
        // addChoose.
        ContactSelectorGroupFragment selectorGroupFragment = new SingleSelectorGroupFragment();
        selectorGroupFragment.setTitle("选择群组");
        return selectorGroupFragment;
    }

    /** Static because the support library adds only public static fragment classes. */
    public static class SingleSelectorGroupFragment extends ContactSelectorGroupFragment {
        @Override
        public boolean isMulitSelectMode() {
            return false;
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        FragmentManager fm = getChildFragmentManager();
        // When exactly one child back-stack entry is left, area_view is made visible again before
        // the superclass handles the back press. This undoes the hiding done in
        // pushContentFragment.
        if (fm.getBackStackEntryCount() == 1) {
            findViewById(R.id.area_view).setVisibility(View.VISIBLE);
        }
        return super.onBackPressedIntercept();
    }

    @Override
    public void pushContentFragment(ContactSelectorBaseContentFragment fragment)
    {
        super.pushContentFragment(fragment);
        // area_view is hidden only for group selector pages. Other pushed fragments leave it as it
        // is.
        if(fragment instanceof ContactSelectorGroupFragment)
            findViewById(R.id.area_view).setVisibility(View.GONE);
    }

    @Override
    public void addChoose(SelectorModel selectorModel) {
        // A group is never added to the selection, because the chat opens and the
        // screen closes. Other entries are added only while ContactGroupHelper.maxPass allows the
        // current count.
        if(selectorModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP)
        {
            DGroupModel groupModel = (DGroupModel) selectorModel.getRaw();
            // A group chat is opened with null as the first argument, where a private chat passes
            // the user's ECode.
            ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, groupModel.getGroupId(),
                    groupModel.getName(), BaseMessageModel.TALK_WITH_TYPE_GROUP);
            finish();
        }
        else if(ContactGroupHelper.maxPass(getContext(), resultList.size()))
            super.addChoose(selectorModel);
    }

    @Override
    protected void multiOkClick() {
        // Zero selections show a toast and nothing else happens. One opens a private chat, and two
        // or more create a new group.
        final ArrayList<SelectorModel> userList = getSelectedList(1);
        if(userList.size() == 0)
        {
            Toast.makeText(getActivity(), "请选择聊天对象!", Toast.LENGTH_LONG).show();
            return;
        }

        if(userList.size() == 1)
        {
            // The raw object of a single selection is cast to DUserModel, so that entry must be a
            // user.
            DUserModel userModel = (DUserModel) userList.get(0).getRaw();
            ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), userModel.getECode(), userModel.getUserId(),
                    userModel.getName(), BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
            finish();
        }
        else
        {
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
            // Not cancelable, so the user cannot dismiss it while the group is being created.
            progressDialog.setCancelable(false);

            Observable.create(new Observable.OnSubscribe<DGroupModel>() {
                @Override
                public void call(Subscriber<? super DGroupModel> subscriber) {
                    try {
                        // Removing and then inserting at index 0 puts the logged-in user first in
                        // the member list. Whether an earlier copy is removed depends on
                        // SelectorModel equality.
                        userList.remove(new SelectorModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel()));
                        userList.add(0, new SelectorModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel()));
                        // Runs on the io scheduler. Any Throwable is caught and passed to onError
                        // instead of escaping the subscription.
                        DGroupModel groupModel = ContactBusiness.createGroup(userList);
                        subscriber.onNext(groupModel);
                        subscriber.onCompleted();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progressDialog.show();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DGroupModel>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Shows the exception's message, with the literal given as fallback
                            // text, and does not close the screen.
                            progressDialog.error(CustomException.formatMessage(e, "操作失败！"), null);
                        }

                        @Override
                        public void onNext(final DGroupModel groupModel) {
                            // The chat is opened and the screen finished only from the success
                            // callback, so the dialog's success state comes first.
                            progressDialog.success("创建成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, groupModel.getGroupId(),
                                            groupModel.getName(), BaseMessageModel.TALK_WITH_TYPE_GROUP);
                                    finish();
                                }
                            });

                        }
                    });
        }
    }
}
