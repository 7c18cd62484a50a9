/*
 * Read-only, serializable holder of one to-do task behind plain getters; only getStartTime
 * converts a value, from stored milliseconds to a Date.
 */
package com.quaviro.link.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A to-do task: approve (todoType 1) or read (todoType 2, cleared through notifyId). Times are
 * epoch ms.
 */
public class TWTodoTaskModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String title;
    protected String actName;
    protected String creatorId;
    protected String creatorName;
    protected String notifyId;
    protected Long startTime;
    /**
     * A primitive int: if never set it stays 0, which matches neither approve nor read.
     */
    protected int todoType;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getActName() {
        return actName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public Date getStartTime() {
        // A null startTime gives null, not the epoch, and every call returns a fresh Date.
        return startTime == null ? null : new Date(startTime);
    }

    public int getTodoType() {
        return todoType;
    }
}
