/*
 * Lists the shared public area, starting at "/Public" as directory, id and path. Each child
 * fragment's path is then set to the selected item's id.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.ModuleApiManager;

public class Disk2PublicFileListFragment extends Disk2FileListFragment {
    public static final String DIRECTORY = "/Public";
    protected String cacheKey = "Disk2PublicFileListFragment_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

    public Disk2PublicFileListFragment() {
        currentDirectory = DIRECTORY;
        currentDirectoryId = DIRECTORY;
        this.path = DIRECTORY;
    }

    @Override
    protected Disk2FileListFragment createChildFragment(DiskModel model) {
        Disk2FileListFragment fileListFragment = super.createChildFragment(model);
        // After the parent builds the child, its path is replaced by the model's id.
        fileListFragment.setPath(model.getId());
        return fileListFragment;
    }
}
