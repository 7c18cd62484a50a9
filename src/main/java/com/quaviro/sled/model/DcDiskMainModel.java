package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.List;

/**
 * The disk overview of the discovery page: the latest pictures, office documents and other files.
 */
public class DcDiskMainModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<DiskFileModel> lastImageList;
    protected List<DiskFileModel> lastOfficeList;
    protected List<DiskFileModel> lastOtherList;

    public List<DiskFileModel> getLastImageList() {
        return lastImageList;
    }

    public void setLastImageList(List<DiskFileModel> lastImageList) {
        this.lastImageList = lastImageList;
    }

    public List<DiskFileModel> getLastOfficeList() {
        return lastOfficeList;
    }

    public void setLastOfficeList(List<DiskFileModel> lastOfficeList) {
        this.lastOfficeList = lastOfficeList;
    }

    public List<DiskFileModel> getLastOtherList() {
        return lastOtherList;
    }

    public void setLastOtherList(List<DiskFileModel> lastOtherList) {
        this.lastOtherList = lastOtherList;
    }
}
