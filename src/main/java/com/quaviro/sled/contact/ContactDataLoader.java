/*
 * Holds the settings and shared state for loading contact lists. These are the data type, the
 * group mode, and include and ignore id lists for users, groups, organizations and accounts. It
 * also keeps favorite and other pagers for each kind, a previous cache key with its models, and a
 * lazily built LoaderView. The setters only store values, and clearCache drops the cached key and
 * models together.
 */
package com.quaviro.sled.contact;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.activeandroid.Model;
import com.quaviro.sled.db.ModelPager;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LoaderView;

import java.util.ArrayList;
import java.util.List;

public class ContactDataLoader {
    protected static final int PAGESIZE = 35;
    protected Context context;
    protected LoaderView loaderView;
    protected int dataType = IContactApi.DATATYPE_ALL_WITHOUT_DISABLE;
    /**
     * Paired with prevCacheModels as the key that produced those models; clearCache resets both to
     * null so neither outlives the other.
     */
    protected String prevCacheKey;
    protected String whereValue;
    protected int groupDataMode = 1;
    protected int pageIndex;
    protected List<Model> prevCacheModels;
    /**
     * All eight lists start null. Each setter stores the caller's list itself rather than a copy,
     * so later edits by the caller show up here.
     */
    protected ArrayList<String> userInList, groupInList, organizationInList, accountInList,
            userIgnoreList, groupIgnoreList, organizationIgnoreList, accountIgnoreList;
    protected boolean isAllValueFirst;

    protected ModelPager userFavoritePager;
    protected ModelPager userMorePager;
    protected ModelPager groupFavoritePager;
    protected ModelPager groupMorePager;
    protected ModelPager organizationFavoritePager;
    protected ModelPager organizationMorePager;
    protected ModelPager accountFavoritePager;
    protected ModelPager accountMorePager;

    public ContactDataLoader(Context context) {
        this.context = context;
    }

    /**
     * Built on the first call, with the same view returned afterwards. The 12 dip padding goes
     * through UnitConverter and is truncated to int before being used as top and bottom padding,
     * on a white background.
     */
    public LoaderView getLoaderView() {
        if(this.loaderView == null) {
            int loaderViewPadding = (int) UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 12);
            this.loaderView = new LoaderView(context);
            this.loaderView.setBackgroundColor(Color.WHITE);
            this.loaderView.setPadding(0, loaderViewPadding, 0, loaderViewPadding);
        }
        return this.loaderView;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
    public void initData(String whereValue, boolean isAllValueFirst) {

    }
    public void load(final Method.Action1<List<Model>> loadedAction) {

    }

    protected List<Model> tryLoadFromCache() {
        return null;
    }
    /**
     * Calling this with nothing cached only sets the already-null fields again.
     */
    public void clearCache() {
        prevCacheKey = null;
        prevCacheModels = null;
    }
    /**
     * Stored as given; the mode is 1 until this is called.
     */
    public void setGroupDataMode(int groupDataMode) {
        this.groupDataMode = groupDataMode;
    }

    public void setUserInList(ArrayList<String> inList) {
        this.userInList = inList;
    }
    public void setGroupInList(ArrayList<String> inList) {
        this.groupInList = inList;
    }
    public void setOrganizationInList(ArrayList<String> inList) {
        this.organizationInList = inList;
    }
    public void setAccountInList(ArrayList<String> inList) {
        this.accountInList = inList;
    }
    public void setUserIgnoreList(ArrayList<String> ignoreList) {
        this.userIgnoreList = ignoreList;
    }
    public void setGroupIgnoreList(ArrayList<String> ignoreList) {
        this.groupIgnoreList = ignoreList;
    }
    public void setOrganizationIgnoreList(ArrayList<String> ignoreList) {
        this.organizationIgnoreList = ignoreList;
    }
    public void setAccountIgnoreList(ArrayList<String> ignoreList) {
        this.accountIgnoreList = ignoreList;
    }
}
