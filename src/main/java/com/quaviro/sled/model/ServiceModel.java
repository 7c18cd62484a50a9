/*
 * Maps a business-hall service to a row of the ActiveAndroid Service table and gathers the static
 * queries that read and maintain that table. Lookups go by id or by action parameters. The list
 * queries return only rows with isAvailable=1, sorted by name or, for favourites, by localOrder.
 * resetAvailable marks every row unavailable, so only rows later saved as available show up in
 * those lists again, and clearNotUsedService deletes rows outside a given id set. getMaxOrder and
 * refreshUsedCount keep the start-page order and the usage ranking current.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A service of the business hall (odata/getEsServiceList), cached in the Service table by id.
 * isFavorite/localOrder place it on the start page; usedCount/lastUsedTime rank the most used;
 * isAvailable is false for services the last sync did not return.
 */
@Table(name = "Service")
public class ServiceModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Key
    @Column(name = "id")
    protected String id;
    @Column(name = "name")
    protected String name;
    @Column(name = "icon")
    protected String icon;
    @Column(name = "categoryId")
    protected String categoryId;
    @Column(name = "actionParams")
    protected String actionParams;
    @Column(name = "remarks")
    protected String remarks;
    @Column(name = "recommend")
    protected int recommend;
    @Column(name = "orderNo")
    protected int orderNo;
    /**
     * Favourite flag. Together with isAvailable it decides membership in getFavoriteList.
     */
    @Column(name = "isFavorite")
    protected boolean isFavorite;
    /**
     * Position among favourites on the start page, sorted ascending by getFavoriteList. It stays 0
     * while a service has never been placed.
     */
    @Column(name = "localOrder")
    protected int localOrder;
    @Column(name = "usedCount")
    protected int usedCount;
    @Column(name = "lastUsedTime")
    protected long lastUsedTime;
    @Column(name = "isAvailable")
    protected boolean isAvailable;

    public static ServiceModel getById(String id) {
        // executeSingle gives the first matching row, or null when no service has this id.
        return new Select().from(ServiceModel.class).where("id=?", id).executeSingle();
    }

    /** The first service whose action parameters match the LIKE pattern. */
    public static ServiceModel searchByActionParams(String actionParams) {
        // The argument is used as the LIKE pattern itself, with no % added. Without wildcards it
        // matches only the whole text, and SQLite's LIKE ignores case for ASCII letters.
        return new Select().from(ServiceModel.class).where("actionParams like ?", actionParams).executeSingle();
    }

    /** Available services whose name contains key. */
    public static List<ServiceModel> search(String key) {
        // The key is wrapped in %, so "mail" becomes "%mail%". A % or _ inside the key also acts
        // as a wildcard. When nothing matches, the result is an empty list.
        return new Select().from(ServiceModel.class).where("isAvailable=1 and name like ?", "%" + key + "%")
                .orderBy("name asc").execute();
    }

    public static List<ServiceModel> getListByCategory(String categoryId) {
        // Only available services of this category are returned, sorted by name.
        return new Select().from(ServiceModel.class).where("isAvailable=1 and categoryId=?", categoryId)
                .orderBy("name asc").execute();
    }

    /** Available favorite services in their start page order. */
    public static List<ServiceModel> getFavoriteList() {
        return new Select().from(ServiceModel.class).where("isAvailable=1 and isFavorite=1")
                .orderBy("localOrder asc").execute();
    }

    public static int getMaxOrder() {
        // Looks at every row, favourite or not and available or not, so the largest localOrder in
        // the whole table wins. With an empty table the result is 0, and a favourite placed at max
        // + 1 then gets 1.
        ServiceModel model = new Select().from(ServiceModel.class).orderBy("localOrder desc").executeSingle();
        return model == null ? 0 : model.getLocalOrder();
    }

    public static void resetAvailable() {
        // Flags all rows at once. Until a row is saved again with isAvailable true, search,
        // getListByCategory and getFavoriteList leave it out.
        new Update(ServiceModel.class).set("isAvailable=0").execute();
    }

    /** Removes the services whose id is not in ids. */
    public static void clearNotUsedService(Collection<String> ids) {
        // Builds one placeholder per id, so three ids give "?,?,?". ids.toArray() is bound to them
        // in iteration order, which puts every id in as a bound argument rather than into the SQL
        // text.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        new Delete().from(ServiceModel.class).where("id not in (" + placeholders + ")", ids.toArray()).execute();
    }

    /** Counts one more use of the service, now. */
    public static void refreshUsedCount(ServiceModel model) {
        // The count and the time are saved at once on the given model. They are the inputs of the
        // most-used ranking.
        model.setUsedCount(model.getUsedCount() + 1);
        model.setLastUsedTime(System.currentTimeMillis());
        model.save();
    }

    public static void clear() {
        // Removes every service row, favourites and usage counts included.
        new Delete().from(ServiceModel.class).execute();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getLocalOrder() {
        return localOrder;
    }

    public void setLocalOrder(int localOrder) {
        this.localOrder = localOrder;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }
}
