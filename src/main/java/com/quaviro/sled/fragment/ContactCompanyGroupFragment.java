/*
 * Lists the published groups of a partner company, given as a FriendCompanyModel in the extra
 * "model", and lets the user search them by name. CompanyGroupListView, a PageRefreshListView,
 * fetches the groups over HTTP in loadDataing and renders them with GroupListItemView; tapping a
 * group opens ContactGroupCardFragment. scrollSearchView keeps the search bar above the list in
 * step with scrolling. A ContentObserver on the DGroupModel URI, registered in onViewCreated and
 * unregistered in onDestroy, reloads the list one second after a change while another activity is
 * current.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.GroupListItemView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.google.gson.extension.GsonFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactCompanyGroupFragment extends CMBaseFragment {
    protected View backView;
    protected ViewGroup listLayout;
    protected CompanyGroupListView listView;
    protected View scrollLaout;
    protected SearchBarView searchBarView;
    protected View searchButtonView;
    protected FriendCompanyModel friendCompanyModel;
    protected View cardView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here because initViews hands it to the list view, and loadDataing needs its code
        // for every request.
        friendCompanyModel = (FriendCompanyModel)getIntent().getSerializableExtra("model");
        return inflater.inflate(R.layout.contact_company_group_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Uri uri = ContentProvider.createDUri(DGroupModel.class, null);
        // With notifyForDescendants set to true, a change at any URI under the group model's URI
        // also triggers onChange.
        getActivity().getContentResolver().registerContentObserver(uri, true, dataChangedObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(dataChangedObserver);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        listLayout = (ViewGroup)findViewById(R.id.list_layout);
        scrollLaout = findViewById(R.id.scroll_llyt);
        searchBarView = (SearchBarView)findViewById(R.id.search_bar_view);
        searchButtonView = findViewById(R.id.search_button_view);
        searchBarView.setHint("按名称、拼音进行搜索");
        // The override also moves the search bar when the list's own move hook runs, which covers
        // changes that don't raise onScroll.
        listView = new CompanyGroupListView(getActivity()){
            @Override
            protected boolean move(float heightChanged, boolean trackHeightMove) {
                boolean b = super.move(heightChanged, trackHeightMove);
                scrollSearchView();
                return b;
            }
        };
        listView.setFriendCompanyModel(friendCompanyModel);
        // Added as the first child, so the other children of listLayout are drawn above the list.
        listLayout.addView(listView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        listView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollSearchView();
            }
        });
        // The first load runs with searchValue still null, so the request sends no name filter.
        listView.loadData();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is stored on the list view and the whole list is reloaded with
                // it.
                listView.setSearchValue(searchBarView.getText().toString());
                listView.loadData();
            }
        });
    }

    protected void scrollSearchView(){
        // While the first row is visible, the bar is shifted by the first row's offset: with list
        // top 0 and first child top -20, scrollTo(0, 20) hides 20px of the bar. Once the first row
        // is gone, the bar is hidden by its full height.
        if(listView.getListView().getFirstVisiblePosition() == 0){
            // An empty list has no child 0, so the bar is left where it is.
            if(listView.getListView().getChildCount() > 0)
                scrollLaout.scrollTo(0, -(listView.getListView().getTop()+listView.getListView().getChildAt(0).getTop()));
        }else {
            scrollLaout.scrollTo(0, searchBarView.getHeight());
        }
    }

    public static class CompanyGroupListView extends PageRefreshListView {
        protected String searchValue;
        protected FriendCompanyModel friendCompanyModel;

        public CompanyGroupListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public CompanyGroupListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CompanyGroupListView(Context context) {
            super(context);
        }

        @Override
        protected int getPaddingTopDip() {
            // Overrides the base view's top padding, given in dip.
            return 53;
        }

        @Override
        protected void initialize() {
            super.initialize();
            // loadDataing sends no page or offset, so a page size of 999 keeps the whole result as
            // one page.
            setPageSize(999);
            setAdapter(new BaseAdapter() {
                @Override
                public View getView2(int position, View convertView, ViewGroup parent) {
                    // Type 0 rows are groups; other view types are rendered by the base adapter.
                    if(getItemViewType(position) == 0){
                        final DGroupModel model = (DGroupModel)dataList.get(position);
                        convertView = GroupListItemView.getView((Activity)getContext(),convertView, model, false);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If the group exists locally, the card is opened by id. Otherwise
                                // the fetched model itself is passed in the intent.
                                DGroupModel dbModel = DGroupModel.getById(model.getGroupId());
                                if(dbModel != null) {
                                    Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactGroupCardFragment.class);
                                    intent.putExtra("groupId", dbModel.getGroupId());
                                    getContext().startActivity(intent);
                                }else {
                                    Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactGroupCardFragment.class);
                                    intent.putExtra("model", model);
                                    getContext().startActivity(intent);
                                }
                            }
                        });
                    }else {
                        convertView = super.getView2(position,convertView, parent);
                    }
                    return convertView;
                }
            });
        }

        public void setFriendCompanyModel(FriendCompanyModel friendCompanyModel) {
            this.friendCompanyModel = friendCompanyModel;
        }

        public void setSearchValue(String searchValue) {
            this.searchValue = searchValue;
        }

        @Override
        protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
            List<Object> data = new ArrayList<>();
            // A POST with friendCode and name; the response field named after the function holds a
            // DataResult string.
            String url = "odata/getPublishedGroupOfFriendByName?$format=json";
            JSONObject param = new JSONObject();
            param.put("friendCode",friendCompanyModel.getFriendEntCode());
            param.put("name",searchValue);
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            DataResult<JSONArray> dataResult = new DataResult<>(d.getString("getPublishedGroupOfFriendByName"));
            // A failed result becomes a CustomException carrying the server's message, so the load
            // ends with an error instead of returning data.
            if(!dataResult.isS())
                throw new CustomException(dataResult.getM());
            JSONArray jsonArray = dataResult.getR();
            int len = jsonArray.length();
            for (int i = 0;i < len;i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each array entry is mapped to a DGroupModel with Gson, keeping the server's
                // order.
                DGroupModel model = GsonFactory.getGson().fromJson(jsonObject.toString(), DGroupModel.class);
                data.add(model);
            }
            return data;
        }
    }

    /**
     * A Handler built without a Looper uses the thread that creates the fragment, so onChange runs
     * there.
     */
    protected ContentObserver dataChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The reload is skipped while this fragment's activity is current or before rootView
            // exists; otherwise it runs one second later, posted on the root view.
            if (!CMBaseActivity.currentActivity.equals(getActivity()) && rootView != null) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.loadData();
                    }
                }, 1000);
            }
        }
    };
}
