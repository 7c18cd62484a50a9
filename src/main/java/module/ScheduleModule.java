/*
 * Module setup hook that registers a new ScheduleApi with ModuleApiManager each time setup runs.
 */
package module;

import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.ModuleApiManager;

public class ScheduleModule implements IModule {


    public ScheduleModule(){

    }

    @Override
    public void setup() {
        ModuleApiManager.setScheduleApi(new ScheduleApi());
    }

}
