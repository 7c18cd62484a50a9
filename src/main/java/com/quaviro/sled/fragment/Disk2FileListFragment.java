/*
 * Shows one remote disk directory as a paged, pull-to-refresh list where the user can open
 * subdirectories, pick or open files and delete entries. initList builds a PageRefreshListView
 * whose hooks call back into this fragment: loadData resets the offset, loadDataing fetches
 * PAGE_SIZE entries from DiskSdkClient starting at rowIndex, and loadDataAfter advances rowIndex
 * by the rows received. Tapping a directory builds a child fragment that inherits the search bar,
 * read-only, share and selection settings, then pushes it onto the back stack. While the fragment
 * is attached, an upload broadcast reloads the list when the upload's target directory ends with
 * this fragment's path.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2ItemView;
import com.quaviro.sled.view.Disk2SearchBarView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Disk2FileListFragment extends CMBaseFragment {
    /**
     * Number of rows asked for per remote fetch, also given to the list view as its page size.
     */
    protected static final int PAGE_SIZE = 10;
    protected boolean hasSearchBar = true;
    protected ViewGroup listLayout;
    protected PageRefreshListView listView;
    protected SearchBarView searchBarView;
    protected String currentDirectory;
    protected String currentDirectoryId;
    protected DiskModel currentDirectoryModel;
    /**
     * Offset of the next page to fetch. loadData resets it to 0 and loadDataAfter increases it,
     * but only when currentDirectoryId is non-empty.
     */
    protected int rowIndex;
    /**
     * When true, onViewCreated starts the first load. Setting it false before the view is created
     * lets the owner start loading later.
     */
    protected boolean autoLoadData = true;
    protected boolean uploadable = false;
    /**
     * In SELECT mode the remote fetch passes the "shareAble" filter.
     */
    protected Disk2MainFragment.OperateMode operateMode = Disk2MainFragment.OperateMode.NORMAL;
    protected boolean readOnly = false;
    protected DiskShareModel shareModel;
    /**
     * Matched as a suffix of an uploaded file's target directory. Child fragments set it to the
     * directory's name.
     */
    protected String path;

    /**
     * Gets each child fragment before it is pushed, and is handed down to that child so deeper
     * levels report the same way.
     */
    protected Method.Action1<CMBaseFragment> onGoNextFragmentListener;
    protected Method.Action1<DiskModel> onDiskModelSelectedListener;
    /**
     * Most recent upload received by broadcast. Fetched rows whose size equals its size are marked
     * previewable.
     */
    protected UploadDiskModel lastUploadModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain list_layout, which initViews looks up.
        return inflater.inflate(R.layout.disk2_list_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter("DISK_SDK_UPLOAD_SUCCESS_ACTION");
        // The app-wide local broadcast manager is used here, and onDetach unregisters the same
        // receiver instance to match.
        LocalBroadcastManager.getInstance(BaseApplication.Instance).registerReceiver(uploadSuccessReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(BaseApplication.Instance).unregisterReceiver(uploadSuccessReceiver);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // initList adds the list view into this container, so the container has to be found first.
        listLayout = (ViewGroup) findViewById(R.id.list_layout);

        initList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(autoLoadData) {
            listView.loadData();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    protected void initList() {
        listView = new PageRefreshListView(getActivity()) {
            // marks a result that was served from the cache on the first load
            Object loadCacheMark = new Object();
            // The cache is tried only on the first load of this list view. Every later load,
            // manual refreshes included, goes to the remote source.
            boolean loadFirst = true;
            @Override
            public void loadData() {
                // Also resets the fragment's paging offset each time the list reloads from the
                // start.
                super.loadData();
                Disk2FileListFragment.this.loadData();
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> list = null;
                // Example: if loadFromCache returns 3 items, they are shown and tagged with
                // loadCacheMark. The next load then fetches remotely. The base loadFromCache
                // returns null, so by default even the first load is remote.
                if(loadFirst){
                    loadFirst = false;
                    list = Disk2FileListFragment.this.loadFromCache();
                    if(list != null && list.size() > 0){
                        extraObject.set(loadCacheMark);
                        return list;
                    }
                }

                list = Disk2FileListFragment.this.loadDataing(extraObject);

                return list;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                // Cached rows do not advance rowIndex, so the next remote fetch still starts at
                // offset 0.
                if(extraObject.get() == loadCacheMark){
                    setRefreshState();
                }else if(data != null && data.size() > 0){
                    Disk2FileListFragment.this.loadDataAfter(data, extraObject);
                }
                // Runs last in every branch, after the fragment has updated its offset.
                super.loadDataAfter(data, e, extraObject);
            }

            @Override
            protected void onRefresh(boolean isManual) {
                // Only a manual refresh reloads from the start. Any other refresh fetches the next
                // page.
                if(isManual){
                    super.onRefresh(isManual);
                }else{
                    loadDataMore();
                }
            }
        };
        // The search bar is a list header, added before the adapter is set.
        if(isHasSearchBar()){
            searchBarView = new Disk2SearchBarView(getActivity());
            listView.getListView().addHeaderView(searchBarView);
        }
        listLayout.addView(listView);
        listView.setPageSize(PAGE_SIZE);
        listView.setAdapter(listView.new BaseAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // The base adapter's view wins. The fragment builds the view only when the base
                // returns null.
                View superReturnView = super.getView2(position, convertView, parent);
                if(superReturnView == null){
                    Object obj = listView.getDataList().get(position);
                    int viewType = getItemViewType(position);
                    return Disk2FileListFragment.this.getView2(obj, viewType, position, convertView, parent);
                }else{
                    return superReturnView;
                }
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = listView.getDataList().get(position);
                // A non-null type from the fragment overrides the base type. Null falls back to
                // the base.
                Integer type = Disk2FileListFragment.this.getItemViewType(obj);
                if(type != null){
                    return type;
                }else{
                    return super.getItemViewType(position);
                }
            }

            @Override
            public int getViewTypeCount() {
                // Same rule as the view type: null keeps the base adapter's count.
                Integer count = Disk2FileListFragment.this.getViewTypeCount();
                if(count != null){
                    return count;
                }else{
                    return super.getViewTypeCount();
                }
            }

        });
    }

    protected BroadcastReceiver uploadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The model is stored even when no reload follows, so the next fetch can still mark
            // matching rows previewable.
            lastUploadModel = (UploadDiskModel) intent.getSerializableExtra("model");
            // Example: with path "docs", a target directory ending in "docs" triggers a reload. A
            // fragment whose path was never set never reloads here.
            if(!TextUtils.isEmpty(path) && lastUploadModel.getTargetDir().endsWith(path)) {
                listView.loadData();
            }
        }
    };

    /**
     * Static, so it is shared by every instance and keeps rising across calls, which keeps
     * generated ids unique.
     */
    static int testEntryCount = 0;

    protected void loadData(){
        // Without a directory id, rowIndex is left as it is and loadDataing returns null.
        if(!TextUtils.isEmpty(currentDirectoryId)) {
            rowIndex = 0;
        }
    }

    /**
     * Returns null when no directory id is set, and otherwise the page that starts at rowIndex.
     */
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> list = null;
        if(!TextUtils.isEmpty(currentDirectoryId)) {

            list = new ArrayList<>();
            String filter = null;
            if(operateMode == Disk2MainFragment.OperateMode.SELECT){
                filter = "shareAble";
            }
            List<DiskModel> remoteData = DiskSdkClient.getInstance().getFileList(currentDirectoryId, filter, rowIndex, PAGE_SIZE);
            for (DiskModel m : remoteData) {
                // Only the size is compared, so any row with the same byte size as the last upload
                // is marked previewable.
                if (lastUploadModel != null && lastUploadModel.getSize() == m.getSize()) {
                    m.setPreviewAble(true);
                }
            }
            list.addAll(remoteData);
        }
        return list;
    }

    /**
     * Builds PAGE_SIZE synthetic entries. Later rules override earlier ones: entry 9 becomes
     * aa9.jpg, entry 8 becomes aa8.exe, and entry 12 passes through .jpg and .exe before ending as
     * directory dir12 of type "dir".
     */
    protected List<Object> loadDataingForTest(OObject<Object> extraObject) throws Exception {
        List<Object> data = new ArrayList<>();
        for(int i=0; i < PAGE_SIZE; i++){
            testEntryCount++;
            DiskModel diskModel = new DiskModel();
            diskModel.setId(testEntryCount+"");
            diskModel.setName("aa"+testEntryCount + ".pdf");
            diskModel.setModifiedTime(new Date());
            diskModel.setSize(912238L);
            if(testEntryCount % 3 == 0) {
                diskModel.setName("aa"+testEntryCount + ".jpg");
            }
            if(testEntryCount % 4 == 0) {
                diskModel.setName("aa"+testEntryCount + ".exe");
            }
            if(testEntryCount % 6 == 0) {
                diskModel.setName("dir"+testEntryCount);
                diskModel.setType("dir");
            }
            data.add(diskModel);
        }
        return data;
    }

    /**
     * Hook for subclasses. Null or empty means there is no cached page, so the first load goes
     * remote.
     */
    protected List<Object> loadFromCache() throws Exception {
        return null;
    }

    /**
     * Called only with a non-empty remote result. Example: rowIndex 20 plus 10 new rows gives 30
     * for the next fetch.
     */
    protected void loadDataAfter(List<Object> data, OObject<Object> extraObject){
        if(!TextUtils.isEmpty(currentDirectoryId)) {
            rowIndex += data.size();
        }
    }

    protected View getView2(Object obj, int viewType, int position, View convertView, ViewGroup parent){
        // Type 0 is the type getItemViewType assigns to DiskModel rows. Any other type returns
        // null.
        switch (viewType){
            case 0:
                DiskModel model = (DiskModel) obj;
                return getDiskItemView(model, convertView);
        }
        return null;
    }
    protected Disk2ItemView getDiskItemView(final DiskModel model, View convertView){
        // A recycled view is reused, so the model, flags and every listener below are rebound on
        // each call.
        if(convertView == null){
            convertView = new Disk2ItemView(getActivity()){
                @Override
                public void showOptionBarLayout() {
                    // Keeps at most one option bar open: it hides any other visible item's bar
                    // before showing this one.
                    for(Disk2ItemView tmpView : ViewUtil.<Disk2ItemView>findViewsByType(listView, Disk2ItemView.class)){
                        if(tmpView != this && tmpView.optionBarLayout.getVisibility() == VISIBLE){
                            tmpView.hideOptionBarLayout();
                        }
                    }
                    super.showOptionBarLayout();
                }
            };
        }
        final Disk2ItemView itemView = (Disk2ItemView) convertView;
        itemView.setModel(model);
        itemView.setReadOnly(readOnly);
        itemView.setShareModel(shareModel);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type "D" marks a directory. The listener sees the child first, and the child is
                // pushed after that.
                if("D".equals(model.getType())){
                    Disk2FileListFragment childF =  createChildFragment(model);
                    if(onGoNextFragmentListener != null){
                        childF.setOnGoNextFragmentListener(onGoNextFragmentListener);
                        onGoNextFragmentListener.invoke(childF);
                    }
                    pushChildFragment(model.getId(), childF);
                }else if(onDiskModelSelectedListener != null){
                    onDiskModelSelectedListener.invoke(model);
                }else{
                    openFileDetail(model);
                }
            }
        });
        // After a delete succeeds, the whole list reloads from the start.
        final Method.Action deleteSuccessCallback = new Method.Action() {
            @Override
            public void invoke() {
                listView.loadData();
            }
        };
        itemView.deleteOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2Util.delete(getActivity(), model, deleteSuccessCallback);
            }
        });
        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The single menu item deletes only while the delete option is visible. Otherwise
                // it returns false and leaves the click unhandled.
                MenuItem item = menu.add("删除");
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(itemView.deleteOptionView.getVisibility() == View.VISIBLE) {
                            Disk2Util.delete(getActivity(), model, deleteSuccessCallback);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
        return (Disk2ItemView) convertView;
    }

    protected Disk2FileListFragment createChildFragment(DiskModel model) {
        // The directory id is used as both currentDirectory and currentDirectoryId. The path gets
        // only the name, so upload matching compares against the last segment.
        Disk2FileListFragment childF = new Disk2FileListFragment();
        childF.setTitle(model.getName());
        childF.setPath(model.getName());
        childF.setCurrentDirectory(model.getId());
        childF.setCurrentDirectoryId(model.getId());
        childF.setCurrentDirectoryModel(model);
        childF.setIsUploadAble(model.isUploadAble());
        childF.setHasSearchBar(hasSearchBar);
        childF.setReadOnly(readOnly);
        childF.setShareModel(shareModel);
        childF.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
        return childF;
    }

    protected void openFileDetail(DiskModel model){
        // Opens the file's detail screen in its own activity. The share link and model go along
        // when the fragment shows shared content.
        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), Disk2DetailFragment.class);
        if(shareModel != null) {
            intent.putExtra("shareLink", shareModel.getLink());
            intent.putExtra("shareModel", shareModel);
        }
        intent.putExtra("diskModel", model);
        final BaseActivity activity = getBaseActivity();
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // A deleted entry is dropped locally without refetching the list.
                if(resultCode == Disk2DetailFragment.DELETE_SUCCESS){
                    // Relies on DataList.remove finding the same model instance that was bound to
                    // the row.
                    listView.getDataList().remove(model);
                    listView.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    protected void pushChildFragment(String id, Disk2FileListFragment childF){
        // The directory id is both the fragment tag and the back stack name. Pressing back pops
        // the child with the reverse slide animation.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ft.add(R.id.fragment_layout, childF, id);
        ft.addToBackStack(id);
        // The commit goes through even after the activity has saved its state, at the cost of the
        // transaction being lost if that state is restored.
        ft.commitAllowingStateLoss();
    }
    /**
     * Returns 0 for disk entries. Null lets the base adapter decide for other objects.
     */
    protected Integer getItemViewType(Object obj){
        if(obj instanceof DiskModel)
            return 0;
        return null;
    }
    /**
     * Null keeps the base adapter's view type count.
     */
    protected Integer getViewTypeCount(){
        return null;
    }

    public void setOnGoNextFragmentListener(Method.Action1<CMBaseFragment> listener) {
        this.onGoNextFragmentListener = listener;
    }

    public void setOnDiskModelSelectedListener(Method.Action1<DiskModel> listener) {
        this.onDiskModelSelectedListener = listener;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public String getCurrentDirectoryId() {
        return currentDirectoryId;
    }

    public void setCurrentDirectoryId(String currentDirectoryId) {
        this.currentDirectoryId = currentDirectoryId;
    }

    public DiskModel getCurrentDirectoryModel() {
        return currentDirectoryModel;
    }

    public void setCurrentDirectoryModel(DiskModel currentDirectoryModel) {
        this.currentDirectoryModel = currentDirectoryModel;
    }

    /*
    目录上传是否可用
     */
    public boolean isUploadAble() {
        return uploadable;
    }

    public void setIsUploadAble(boolean isUploadAble) {
        this.uploadable = isUploadAble;
    }

    public boolean isHasSearchBar() {
        return hasSearchBar;
    }

    public void setHasSearchBar(boolean hasSearchBar) {
        this.hasSearchBar = hasSearchBar;
    }

    /**
     * Only SELECT changes loading, so it must be set before the first fetch to take effect.
     */
    public void setOperateMode(Disk2MainFragment.OperateMode operateMode) {
        this.operateMode = operateMode;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public DiskShareModel getShareModel() {
        return shareModel;
    }

    public void setShareModel(DiskShareModel shareModel) {
        this.shareModel = shareModel;
    }

    public String getPath() {
        return path;
    }

    /**
     * Used only for the upload suffix check, so an empty value turns off upload-triggered reloads.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
