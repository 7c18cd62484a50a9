/*
 * Points the inherited file-list state at a team's folder: the current directory and path become
 * "/Team/" plus the team id (id "42" gives "/Team/42"), the directory id becomes the id, and
 * uploading follows the team's upload flag.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.model.DiskTeamModel;

public class Disk2TeamFileListFragment extends Disk2FileListFragment {

    protected DiskTeamModel teamModel;

    public void setTeamModel(DiskTeamModel teamModel) {
        this.teamModel = teamModel;
        currentDirectory = "/Team/" + teamModel.getId();
        currentDirectoryId = teamModel.getId();
        path = currentDirectory;
        setIsUploadAble(teamModel.isUploadFileAble());
    }
}
