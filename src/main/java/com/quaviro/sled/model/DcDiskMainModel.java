package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The disk overview of the discovery page: the latest pictures, office documents and other files.
 * The lists are kept as ModelHelper.fill reads them from JSON and given out as models, as
 * DiskFileModel.contentList is.
 */
public class DcDiskMainModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ArrayList<HashMap<String, Object>> lastImageList;
    protected ArrayList<HashMap<String, Object>> lastOfficeList;
    protected ArrayList<HashMap<String, Object>> lastOtherList;

    public List<DiskFileModel> getLastImageList() {
        return DiskFileModel.toModels(lastImageList);
    }

    public List<DiskFileModel> getLastOfficeList() {
        return DiskFileModel.toModels(lastOfficeList);
    }

    public List<DiskFileModel> getLastOtherList() {
        return DiskFileModel.toModels(lastOtherList);
    }
}
