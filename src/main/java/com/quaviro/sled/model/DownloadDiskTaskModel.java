/*
 * Stores a per-task row (parent link, owner, comma-joined child ids, local order) that shares its
 * id with a DownloadDiskModel row. Every read goes through getFrom, which joins this table as B to
 * DownloadDiskModel as A on id, so one object carries columns from both. A root task is a row
 * whose parentId is null. Children are found either by their parentId or by expanding the parent's
 * childrenIds. updateDirState derives a directory's state from its file children and saves it on
 * the A row, while deleteTask removes rows from the DownloadDiskTask table only.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.quaviro.sled.util.ArrayUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Table(name = "DownloadDiskTask")
public class DownloadDiskTaskModel extends DownloadDiskModel implements Serializable {
    /**
     * Separator inside childrenIds; String.split treats it as a regex, and a single comma matches
     * literally.
     */
    public static final String CHILDREN_ID_JOIN_CHAR = ",";

    /**
     * Null marks a root task; getTask and deleteTask treat a null or empty parentId argument as
     * "is null".
     */
    @Column(name = "parentId")
    protected String parentId;
    @Column(name = "taskOwner")
    protected String taskOwner;
    /**
     * Ids of direct children joined by CHILDREN_ID_JOIN_CHAR, expanded by
     * getTaskChildrenHierarchy.
     */
    @Column(name = "childrenIds")
    protected String childrenIds;
    /**
     * Sort key used only by getTaskListByParentId, ascending.
     */
    @Column(name = "localOrder")
    protected int localOrder;

    public static List<DownloadDiskTaskModel> getTaskListByParentId(String parentId) {
        return getFrom().where("B.parentId=?", parentId).orderBy("B.localOrder asc").execute();
    }

    /**
     * May return several rows, one per parent, because getTask and deleteTask need parentId as
     * well as id to pick a single row.
     */
    public static List<DownloadDiskTaskModel> getTaskListById(String taskId) {
        return getFrom().where("A.id=?", taskId).execute();
    }

    public static DownloadDiskTaskModel getRootTask(String taskId) {
        // executeSingle gives the first matching row, or null when the id has no root row.
        return getFrom().where("A.id=? and B.parentId is null", taskId).executeSingle();
    }

    public static DownloadDiskTaskModel getTask(String taskId, String parentId) {
        From from = getFrom().where("A.id=?", taskId);
        if(TextUtils.isEmpty(parentId)) {
            from.and("B.parentId is null");
        } else {
            from.and("B.parentId=?", parentId);
        }
        return from.executeSingle();
    }

    // state 0: waiting for download
    public static DownloadDiskTaskModel getFirstWaitStateDownload(String taskOwner) {
        return getFrom().where("A.state=? and A.type='F' and B.taskOwner=?",
                                STATE_NORMAL, taskOwner).executeSingle();
    }

    // state 90: finished successfully
    public static boolean isAllFileSuccess(String taskOwner) {
        // Counts this owner's files not yet finished, so an owner with no file rows at all also
        // yields true.
        return getFrom().where("A.state<>? and A.type='F' and B.taskOwner=?",
                STATE_FINISHED, taskOwner).count() == 0;
    }
    /**
     * Returns with no change if the A row is missing or any direct file child is still
     * STATE_NORMAL. Otherwise any STATE_ERROR child gives STATE_ERROR, else STATE_FINISHED. For
     * example, children FINISHED and ERROR give ERROR, and no file children give FINISHED. Only
     * the A row is saved; the passed model's state is updated in memory.
     */
    public static void updateDirState(DownloadDiskTaskModel model) {
        DownloadDiskModel downloadDiskModel = DownloadDiskModel.getById(model.getId());
        if(downloadDiskModel == null)
            return;

        int state = -1;
        boolean isHasError = false;
        List<DownloadDiskTaskModel> children = model.getTaskChildrenHierarchy("F");
        for (DownloadDiskTaskModel item : children) {
            if(item.getState() == STATE_NORMAL) {
                return;
            }
            if(item.getState() == STATE_ERROR)
                isHasError = true;
        }
        if(state == -1) {
            state = isHasError ? STATE_ERROR : STATE_FINISHED;
        }
        model.setState(state);
        downloadDiskModel.setState(state);
        downloadDiskModel.save();
    }

    public static List<DownloadDiskTaskModel> getRootUnFinishedList() {
        // Newest first by creation; getRootUnFinishedCount applies the same filter.
        return getFrom().where("B.parentId is null and A.state<>?",
                STATE_FINISHED).orderBy("A.createdDate desc").execute();
    }

    public static List<DownloadDiskTaskModel> getRootFinishedList() {
        // Most recently finished first; getRootFinishedCount applies the same filter.
        return getFrom().where("B.parentId is null and A.state=?",
                STATE_FINISHED).orderBy("A.finishedDate desc").execute();
    }

    public static int getRootUnFinishedCount() {
        return getFrom().where("B.parentId is null and A.state<>?",
                STATE_FINISHED).count();
    }

    public static int getRootFinishedCount() {
        return getFrom().where("B.parentId is null and A.state=?",
                STATE_FINISHED).count();
    }

    public static void deleteRootTask(String rootTaskId) {
        deleteTask(rootTaskId, null);
    }

    public static void deleteTask(String taskId, String parentId) {
        // Column names are unprefixed here because this delete has no join and reads a single
        // table.
        From from = new Delete().from(DownloadDiskTaskModel.class).where("id=?", taskId);
        if(TextUtils.isEmpty(parentId)) {
            from.and("parentId is null");
        } else {
            from.and("parentId=?", parentId);
        }
        from.execute();
    }
    protected static From getFrom(){
        // Lists B's own four columns before A.*, so the object is populated from both tables;
        // callers chain where/and clauses onto the result.
        return new Select("B.parentId,B.taskOwner,B.childrenIds,B.localOrder,A.*").from(DownloadDiskTaskModel.class)
                .as("B")
                .join(DownloadDiskModel.class)
                .as("A")
                .on("A.id=B.id");
    }

    public List<DownloadDiskTaskModel> getTaskChildrenHierarchy() {
        return getTaskChildrenHierarchy(null);
    }
    /**
     * Returns an empty list when childrenIds is null or empty. A null or empty type keeps every
     * child, while "F" keeps only files. For childrenIds "a,b,c", the query becomes "A.id
     * in(?,?,?)" with arguments a, b, c. There is no ORDER BY, so results are not sorted by
     * localOrder.
     */
    public List<DownloadDiskTaskModel> getTaskChildrenHierarchy(String type) {
        List<DownloadDiskTaskModel> models = null;
        if(TextUtils.isEmpty(childrenIds)) {
            models = new ArrayList<>();
        } else {
            String[] childrenIdArr = childrenIds.split(CHILDREN_ID_JOIN_CHAR);
            // one bound placeholder per child id
            String[] placeholders = new String[childrenIdArr.length];
            Arrays.fill(placeholders, "?");
            String childrenIdsStr = ArrayUtil.join(placeholders, ",");
            From from = getFrom().where("A.id in(" + childrenIdsStr + ")", (Object[]) childrenIdArr);
            if(!TextUtils.isEmpty(type))
                from.and("A.type=?", type);
            models = from.execute();
        }
        return models;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTaskOwner() {
        return taskOwner;
    }

    public void setTaskOwner(String taskOwner) {
        this.taskOwner = taskOwner;
    }

    public String getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(String childrenIds) {
        this.childrenIds = childrenIds;
    }

    public int getLocalOrder() {
        return localOrder;
    }

    public void setLocalOrder(int localOrder) {
        this.localOrder = localOrder;
    }
}
