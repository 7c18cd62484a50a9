package com.quaviro.sled.model;

import com.quaviro.sled.db.ModelHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A file or folder of the (old) disk. hash identifies its content on the disk; name and extension
 * follow from path when they are not given. contentList holds the folder's entries as they
 * arrive in JSON.
 */
public class DiskFileModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Local broadcast sent after a disk file was changed or deleted. */
    public static final String DISK_FILE_CHANGED_ACTION = "com.quaviro.sled.action.DISK_FILE_CHANGED";

    protected String hash;
    protected String path;
    protected long bytes;
    protected long size;
    protected String sizeString;
    protected boolean is_dir;
    protected String modifiedDateString;

    protected String name;
    protected String extension;
    protected ArrayList<HashMap<String, Object>> contentList;

    public String getName() {
        if (name == null && path != null) {
            return path.substring(path.lastIndexOf('/') + 1);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        String fileName = getName();
        if (extension == null && fileName != null && fileName.lastIndexOf('.') >= 0) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** The folder's entries as models. */
    public List<DiskFileModel> getContentList() {
        return toModels(contentList);
    }

    /** File entries as ModelHelper.fill keeps a JSON array (one map each), as models. */
    public static List<DiskFileModel> toModels(List<HashMap<String, Object>> maps) {
        List<DiskFileModel> list = new ArrayList<>();
        if (maps != null) {
            for (Map<String, Object> item : maps) {
                DiskFileModel model = new DiskFileModel();
                try {
                    ModelHelper.fill(model, new JSONObject(item));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                list.add(model);
            }
        }
        return list;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeString() {
        return sizeString;
    }

    public void setSizeString(String sizeString) {
        this.sizeString = sizeString;
    }

    public boolean isIs_dir() {
        return is_dir;
    }

    public void setIs_dir(boolean is_dir) {
        this.is_dir = is_dir;
    }

    public String getModifiedDateString() {
        return modifiedDateString;
    }

    public void setModifiedDateString(String modifiedDateString) {
        this.modifiedDateString = modifiedDateString;
    }
}
