/*
 * Bulletin row for a group, stored by ActiveAndroid in table Bulletin and also Serializable. Only
 * the fields marked with Column are saved; resources and resourceList live in memory only.
 * getResourceList builds the attachment list once, either by converting the raw resources maps
 * with ModelHelper or, when there are none, by querying ResourceModel rows that belong to this
 * bulletin id. It then caches the result.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.quaviro.sled.db.ModelHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Table(name = "Bulletin")
public class BulletinModel extends Model implements Serializable {

    /**
     * Fixed stream identifier checked when deserializing; changing it makes previously serialized
     * bulletins unreadable.
     */
    private static final long serialVersionUID = 1354412879404487392L;
    @Column(name = "bulletinId")
    protected String bulletinId;
    @Column(name = "groupId")
    protected String groupId;
    @Column(name = "title")
    protected String title;
    @Column(name = "content")
    protected String content;
    @Column(name = "createdDate")
    protected Date createdDate;
    @Column(name = "createdBy")
    protected String createdBy;
    /**
     * Raw attribute maps for attachments; when present they take priority over the database query
     * in getResourceList.
     */
    protected ArrayList<Map<String, Object>> resources;
    /**
     * Cache filled by the first getResourceList call.
     */
    protected List<ResourceModel> resourceList;

    /**
     * Signals ActiveAndroid's content provider that the BulletinModel entry with this id changed,
     * so registered observers are notified.
     */
    public static void notifyChange(String bulletinId){
        com.activeandroid.content.ContentProvider.notifyChange(BulletinModel.class, bulletinId);
    }

    public List<ResourceModel> getResourceList(){
        if(resourceList == null){
            // The query runs only when there are no raw maps and the id is non-empty; every other
            // case, including null maps with an empty id, goes to the conversion branch.
            if(resources == null && !TextUtils.isEmpty(bulletinId)) {
                resourceList = new Select().from(ResourceModel.class).where("belongType='UamGroupBullentin' and belongTo=?", bulletinId).execute();
            }else{
                try {
                    resourceList = ModelHelper.mapListToList(resources, ResourceModel.class);
                }catch (Exception e){
                    // On a conversion failure the trace is printed and resourceList stays null,
                    // which the null check below turns into an empty list.
                    e.printStackTrace();
                }
            }
        }
        // Ensures a non-null return; because the empty list is cached, later calls return it
        // without querying or converting again.
        if(resourceList == null)
            resourceList = new ArrayList<ResourceModel>();
        return resourceList;
    }

    public String getBulletinId() {
        return bulletinId;
    }

    public void setBulletinId(String bulletinId) {
        this.bulletinId = bulletinId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public ArrayList<Map<String, Object>> getResources() {
        return resources;
    }

    /**
     * Setting resources after getResourceList has run does not change the cached resourceList.
     */
    public void setResources(ArrayList<Map<String, Object>> resources) {
        this.resources = resources;
    }

}
