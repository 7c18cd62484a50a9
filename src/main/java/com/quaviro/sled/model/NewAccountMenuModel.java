package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.List;

/**
 * One item of a service account's chat menu (DAccountModel.menu): its title, the action it runs
 * and the items of its sub menu.
 */
public class NewAccountMenuModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String menuTitle;
    protected String actionParams;
    protected List<NewAccountMenuModel> subMenuList;

    public boolean hasChildMenu() {
        return subMenuList != null && !subMenuList.isEmpty();
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public List<NewAccountMenuModel> getSubMenuList() {
        return subMenuList;
    }

    public void setSubMenuList(List<NewAccountMenuModel> subMenuList) {
        this.subMenuList = subMenuList;
    }
}
