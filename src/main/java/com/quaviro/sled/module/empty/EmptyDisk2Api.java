/*
 * Implements IDisk2Api without the disk module. Each Intent factory returns null after the "not
 * supported" toast, and saving a file does nothing.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.module.IDisk2Api;

import java.io.File;

public class EmptyDisk2Api extends EmptyApi implements IDisk2Api {
    @Override
    String getModuleName() {
        // Unlike the other module classes in this package, the name comes from a string resource,
        // so it follows the app's locale. It reads BaseApplication.Instance, which must be set
        // before the first toast.
        return BaseApplication.Instance.getString(R.string._str_disk_name);
    }

    /**
     * Each make*Intent method returns null, so callers must check the result before starting an
     * activity with it.
     */
    @Override
    public Intent makeMainIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeSelectIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeSelectDirectoryIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeSelectDirectoryOnlySelfIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeDetailIntent(Context context, DiskModel diskModel, String extKey1) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeSharedFileListIntent(Context context, DiskShareModel sharediskModel) {
        doNothing();
        return null;
    }

    /**
     * The file is neither read nor sent, and fileId is ignored.
     */
    @Override
    public void saveFileToServer(String fileId, File file) {
        doNothing();
    }
}
