package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ILauncherApi;

public class EmptyLauncherApi extends EmptyApi implements ILauncherApi {

    @Override
    String getModuleName() {
        return "Launcher";
    }

    @Override
    public Intent makeMainActivityIntent(Context context) {
        // Returns null without calling doNothing(). Callers must handle having no main-activity
        // Intent.
        return null;
    }
}
