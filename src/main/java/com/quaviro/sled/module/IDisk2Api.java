/*
 * Contract for the disk module: saving a local file to the server under a given name, and building
 * Intents for the main, select, directory-select, detail and shared-list screens. Callers launch
 * the returned Intents themselves.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;

import java.io.File;

public interface IDisk2Api {
    /**
     *  保存文件至服务器
     * @param fileName 文件名
     * @param localFile 本地文件
     */
    public void saveFileToServer(String fileName,File localFile);

    public Intent makeMainIntent(Context context);

    public Intent makeSelectIntent(Context context);

    public Intent makeSelectDirectoryIntent(Context context);

    public Intent makeSelectDirectoryOnlySelfIntent(Context context);

    /**
     * The detail Intent needs both the DiskModel and an ownerId string.
     */
    public Intent makeDetailIntent(Context context,DiskModel diskModel, String ownerId);

    public Intent makeSharedFileListIntent(Context context,DiskShareModel shareModel);
}
