/*
 * Shows one group's announcement list. It reads groupId from the intent and adds a
 * BulletinListView for that group into the layout. The list reloads whenever the content-provider
 * URI for BulletinModel reports a change. The observer is registered in onViewCreated and
 * unregistered in onDestroy. The send button is visible only to the group's owner or an admin, and
 * it opens BulletinSendFragment for the same group.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.bulletin.BulletinListView;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DGroupModel;

public class BulletinListFragment extends CMBaseFragment {

    protected View backView;
    protected View sendView;
    protected BulletinListView refreshListView;
    protected ViewGroup listLayout;
    protected String groupId;
    protected DGroupModel groupModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groupId = getIntent().getStringExtra("groupId");
        groupModel = DGroupModel.getById(groupId);
        return inflater.inflate(R.layout.bulletin_list_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With notifyForDescendants true, changes reported on any URI beneath the table's URI also
        // trigger the observer.
        Uri uri = ContentProvider.createUri(BulletinModel.class, null);
        getContentResolver().registerContentObserver(uri, true, dataChangedObserver);
    }

    /**
     * new Handler() binds to the looper of the thread that constructs this fragment, and onChange
     * is delivered there.
     */
    protected ContentObserver dataChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Skips reloading while the view is not set up, since refreshListView is only created
            // in initViews.
            if(rootView != null)
                refreshListView.loadData();
        }
    };

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(dataChangedObserver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        sendView = findViewById(R.id.send_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);

        // The list view is built in code and added to listLayout, then loaded once. Later reloads
        // come from the observer.
        refreshListView = new BulletinListView(getActivity()) ;
        refreshListView.setGroupId(groupId);
        listLayout.addView(refreshListView);
        refreshListView.loadData();

        // INVISIBLE hides the button but keeps its space in the header, unlike GONE.
        if(ContactBusiness.isGroupOwner(groupModel) || ContactBusiness.isGroupAdmin(groupModel))
            sendView.setVisibility(View.VISIBLE);
        else
            sendView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BulletinSendFragment.class);
                intent.putExtra("groupId", groupId);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only redraws the adapter's current data and does not fetch again.
        refreshListView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
