/*
 * Wraps one of several contact-style records (user, group, organization, account or enterprise) in
 * a single serializable shape with an id, a display name and a numeric type, and keeps the
 * original object in raw. The constructor picks the fields according to the runtime class of raw.
 * equals and hashCode then use only the type and the id, so two wrappers built from different
 * instances of the same record compare equal and can be deduplicated in sets or lists.
 */
package com.quaviro.contact.selector;

import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;

import java.io.Serializable;

public class SelectorModel implements Serializable
{
    protected Object raw;
    protected String id;
    protected String name;
    protected int talkWithType;

    /**
     * Types are 1 for user, 2 for group, 4 for organization and 5 for account. An enterprise sets
     * id and name but leaves talkWithType at its default 0, and any other object leaves id and
     * name null with type 0.
     */
    public SelectorModel(Object raw)
    {
        this.raw = raw;

        if (raw instanceof DUserModel) {
            DUserModel userModel = (DUserModel) raw;
            this.id = userModel.getUserId();
            this.name = userModel.getName();
            this.talkWithType = 1;
        } else if (raw instanceof DGroupModel) {
            DGroupModel groupModel = (DGroupModel) raw;
            id = groupModel.getGroupId();
            name = groupModel.getName();
            talkWithType = 2;
        } else if (raw instanceof DOrganizationModel) {
            DOrganizationModel model = (DOrganizationModel) raw;
            id = model.getOrgId();
            name = model.getName();
            talkWithType = 4;
        }else if (raw instanceof DAccountModel) {
            DAccountModel model = (DAccountModel) raw;
            id = model.getAccountId();
            name = model.getName();
            talkWithType = 5;
        }else if (raw instanceof DEnterpriseModel) {
            DEnterpriseModel model = (DEnterpriseModel) raw;
            id = model.getECode();
            name = model.getName();
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SelectorModel) {
            SelectorModel m = (SelectorModel)o;
            // Name and raw are ignored, so a renamed copy of the same record still counts as
            // equal.
            return m.talkWithType == talkWithType && m.id.equals(id);
        }
        // A non-SelectorModel argument falls back to Object identity, which is false for any
        // object other than this one.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Mixes type and id with the usual 31 multiplier: type 2 gives 62 plus the id's hash, and
        // a null id contributes 0.
        return 31 * talkWithType + (id == null ? 0 : id.hashCode());
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    /**
     * The setters change the equality key, so changing the type or id of an instance already
     * stored in a hash set or map leaves it in the wrong bucket.
     */
    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public Object getRaw() {
        return raw;
    }

    public void setRaw(Object raw) {
        this.raw = raw;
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
}
