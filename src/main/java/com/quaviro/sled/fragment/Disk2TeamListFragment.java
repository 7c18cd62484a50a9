/*
 * Shows the user's teams in one unpaged list. Tapping a team pushes a Disk2TeamFileListFragment
 * into R.id.fragment_layout of this fragment's manager, with tag and back-stack name "teamRoot".
 * The child gets this screen's operate mode, read-only flag and both listeners, so the host must
 * set them before any tap. Each load first tries the cache hook, which always returns null here,
 * so the data always comes from getTeamList.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskTeamModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2TeamItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 我的群组
 */
public class Disk2TeamListFragment extends CMBaseFragment {

    protected PageRefreshListView listView;
    protected Method.Action1<CMBaseFragment> onGoNextFragmentListener;
    /**
     * Default mode and flag used for pushed children unless the host overrides them through the
     * setters below.
     */
    protected Disk2MainFragment.OperateMode operateMode = Disk2MainFragment.OperateMode.NORMAL;
    protected boolean readOnly = false;
    protected Method.Action1<DiskModel> onDiskModelSelectedListener;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new PageRefreshListView(getActivity()) {
            // Sentinel object, compared by identity, that marks a result as coming from the cache.
            Object loadCacheMark = new Object();
            // The cache is tried only on the first load; later loads go straight to the network.
            boolean loadFirst = true;
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                if(loadFirst) {
                    loadFirst = false;
                    List<Object> list = loadFromCache();
                    // A null or empty cache result falls through to the network fetch.
                    if(list != null && list.size() > 0) {
                        extraObject.set(loadCacheMark);
                        return list;
                    }
                }
                List<Object> data = new ArrayList<>();
                data.addAll(DiskSdkClient.getInstance().getTeamList());
                return data;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                // Cache results call setRefreshState before the normal post-load handling.
                if(extraObject.get() == loadCacheMark) {
                    setRefreshState();
                }else if(data != null && data.size() > 0) {
                }

                super.loadDataAfter(data, e, extraObject);
            }

            // Always returns null here, so every load reaches getTeamList.
            protected List<Object> loadFromCache() {
                return null;
            }
        };
        listView.setBackgroundColor(Color.WHITE);
        // The huge page size makes one load return every team.
        listView.setPageSize(Integer.MAX_VALUE);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(Objects.requireNonNull(listView).new BaseAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                // Rows use a left padding of 12 dip.
                return 12;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View v = super.getView2(position, convertView, parent);
                // Only when super returns no view is a team row built.
                if(v == null) {
                    final DiskTeamModel model = (DiskTeamModel) getItem(position);
                    // A recycled convertView is reused and cast to Disk2TeamItemView, so every
                    // recycled row must be of that type.
                    Disk2TeamItemView itemView = (Disk2TeamItemView) (convertView == null ? new Disk2TeamItemView(Disk2TeamListFragment.this.getActivity()) : convertView);
                    itemView.setModel(model);
                    // The click listener is rebound on each bind, so it always opens the team
                    // currently shown in this row.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Disk2TeamFileListFragment childF = new Disk2TeamFileListFragment();
                            childF.setTitle(model.getName());
                            childF.setTeamModel(model);
                            childF.setOperateMode(Disk2TeamListFragment.this.operateMode);
                            childF.setReadOnly(Disk2TeamListFragment.this.readOnly);
                            // Every team is pushed with the same tag "teamRoot", also used as the
                            // back-stack name.
                            pushChildFragment("teamRoot", childF);
                        }
                    });
                    v = itemView;
                }
                return v;
            }
        });
        listView.loadData();
    }

    protected void pushChildFragment(String tag, Disk2FileListFragment childF)
    {
        // Uses the manager holding this list, so the team folder is added to that manager's
        // R.id.fragment_layout container.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ft.add(R.id.fragment_layout, childF, tag);
        ft.addToBackStack(tag);
        // The commit runs asynchronously, so the listener below is invoked before the child is
        // actually attached.
        ft.commitAllowingStateLoss();

        // The child inherits the listener so deeper folders report to the same host; with no
        // listener the host is not notified and the child gets none.
        if(onGoNextFragmentListener != null) {
            childF.setOnGoNextFragmentListener(onGoNextFragmentListener);
            onGoNextFragmentListener.invoke(childF);
        }
        // Passed on even when null, so the child's selection listener always matches this
        // screen's.
        childF.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
    }

    public void setListener(Method.Action1<CMBaseFragment> listener)
    {
        this.onGoNextFragmentListener = listener;
    }

    public void setOnDiskModelSelectedListener(Method.Action1<DiskModel> listener) {
        this.onDiskModelSelectedListener = listener;
    }

    public void setOperateMode(Disk2MainFragment.OperateMode operateMode) {
        this.operateMode = operateMode;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
