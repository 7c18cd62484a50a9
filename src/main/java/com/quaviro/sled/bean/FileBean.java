/*
 * A serializable value object for one file entry. The setters store values as given, and nothing
 * here keeps the path, name and size consistent with one another.
 */
package com.quaviro.sled.bean;

import java.io.Serializable;

/**
 * A file listed by the file pickers: name, path, size in bytes, kind and the date and time it was
 * changed, as shown.
 */
public class FileBean implements Serializable {
    /**
     * A fixed serial version, so that Java serialization does not derive one from the class shape;
     * a change to the fields needs care wherever instances are passed serialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fields are protected, so subclasses can read and set them directly without the
     * accessors.
     */
    protected String file_name;
    protected String file_path;
    protected long file_size;
    protected int file_type;
    /**
     * The date and the time are kept as separate preformatted strings, not as a timestamp, so any
     * ordering by them is textual.
     */
    protected String file_date;
    protected String file_time;

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public int getFile_type() {
        return file_type;
    }

    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }

    public String getFile_date() {
        return file_date;
    }

    public void setFile_date(String file_date) {
        this.file_date = file_date;
    }

    public String getFile_time() {
        return file_time;
    }

    public void setFile_time(String file_time) {
        this.file_time = file_time;
    }
}
