package com.quaviro.link.model;

import com.quaviro.sled.db.ModelHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The step settings that come with a form's metadata (freestyle or fixed flow, first-step actors,
 * cc description, field permissions per activity, stock opinions).
 */
public class TWFormExtraModel extends TWStepConfigModel {

    private static final long serialVersionUID = 1L;

    //自由流
    protected boolean freestyle;
    protected String ccCandidatesDesc;
    // [{id, name, type: user|dept}]
    protected ArrayList<Map<String, Object>> firstStepActors;
    // [{actName, name, permission: accessdeny|hidden|readonly|...}]
    protected ArrayList<Map<String, Object>> procPermissions;
    // [{content}]
    protected ArrayList<Map<String, Object>> opinions;

    public boolean isFreestyle() {
        return freestyle;
    }

    public String getCcCandidatesDesc() {
        return ccCandidatesDesc;
    }

    public List<Map<String, Object>> getFirstStepActors() {
        return firstStepActors;
    }

    /**
     * The field permissions of the given activity; an entry without an activity name applies to
     * every activity.
     */
    public List<TWProcPermissionModel> getProcPermissionList(String actName) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        if (procPermissions != null) {
            for (Map<String, Object> p : procPermissions) {
                Object act = p.get("actName");
                if (act == null || act.equals(actName))
                    list.add(p);
            }
        }
        return ModelHelper.mapListToList(list, TWProcPermissionModel.class);
    }

    public List<TWFormOpinionModel> getOpinionsList() throws Exception {
        if (opinions == null)
            return null;
        return ModelHelper.mapListToList(new ArrayList<Map<String, Object>>(opinions), TWFormOpinionModel.class);
    }
}
