/*
 * Lists the user's private files by starting the file list at "/Private", used as both the
 * directory and its id.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.module.ModuleApiManager;

public class Disk2MyselfFileListFragment extends Disk2FileListFragment {
    /**
     * The key includes the user id read from login info when the fragment is constructed.
     */
    protected String cacheDataKey = "Disk2MyselfFileListFragment_data_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

    public Disk2MyselfFileListFragment() {
        currentDirectory = "/Private";
        currentDirectoryId = currentDirectory;
        this.path = currentDirectory;
    }
}
