/*
 * Persists entries grouped by ownerType, each with an icon, a title, an action parameter string
 * and an app code. getListByOwnerType reads one group, sorted by localOrder ascending, so the
 * group key and the order column are all a reader needs.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * 应用快捷扩展
 */
@Table(name = "LinkExtend")
public class LinkExtendModel extends Model implements Serializable {

	/**
	 * 群聊菜单
	 */
	public static final String OWNER_TYPE_GROUP_CHAT_MENU = "GroupChatMenu";

	/**
	 * Group key matched exactly by getListByOwnerType, for example against
	 * OWNER_TYPE_GROUP_CHAT_MENU.
	 */
	@Column(name = "ownerType")
    protected String ownerType;

    @Column(name = "icon")
    protected String icon;
    
    @Column(name = "title")
    protected String title;
    
    @Column(name = "actionParams")
    protected String actionParams;
	
	@Column(name = "appCode")
    protected String appCode;
    
    /**
     * Ascending sort key within one ownerType; the query adds no tiebreak for equal values.
     */
    @Column(name = "localOrder")
    protected int  localOrder;

    public static List<LinkExtendModel> getListByOwnerType(String ownerType){
    	// Selects every column of matching rows; filtering is on ownerType alone.
    	return new Select().from(LinkExtendModel.class).where("ownerType=?", ownerType).orderBy("localOrder asc").execute();
    }
    
	public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

	public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public int getLocalOrder() {
		return localOrder;
	}

	public void setLocalOrder(int localOrder) {
		this.localOrder = localOrder;
	}
	
}
