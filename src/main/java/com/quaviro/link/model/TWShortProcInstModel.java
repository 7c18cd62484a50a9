package com.quaviro.link.model;

import java.util.Date;

/**
 * A row of the "sent by me" and "done" lists: the process instance plus the activity the user
 * handled, when and how (todoType 1 approve, 2 read).
 */
public class TWShortProcInstModel extends TWProcInstModel {

    private static final long serialVersionUID = 1L;

    protected String actName;
    protected Long processTime;
    protected int todoType;

    public String getActName() {
        return actName;
    }

    public Date getProcessTime() {
        return processTime == null ? null : new Date(processTime);
    }

    public int getTodoType() {
        return todoType;
    }
}
