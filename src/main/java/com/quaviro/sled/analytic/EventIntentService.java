/*
 * Moves event logging and uploading off the caller's thread. The static helpers build an intent
 * with one of two actions and start this service. IntentService runs the queued intents one at a
 * time on its worker thread. A write intent becomes an Event appended by EventLogHelper.saveLog,
 * and a send intent runs the Wi-Fi-gated upload, so appends made through this service never
 * overlap.
 */
package com.quaviro.sled.analytic;

import android.app.IntentService;
import android.content.Intent;

import com.quaviro.sled.BaseApplication;

import java.util.Date;

public class EventIntentService extends IntentService {

    private static final String ACTION_WRITELOG = "save_event_log";
    private static final String ACTION_SENDLOG = "send_event_log";

    public static void checkAndSendLog() {
        Intent intent = new Intent(BaseApplication.Instance, EventIntentService.class);
        intent.setAction(ACTION_SENDLOG);
        BaseApplication.Instance.startService(intent);
    }

    /**
     * moduleCategory must not be null, because its label is read here on the caller's thread. The
     * event time is taken now, as epoch milliseconds in text form, so queueing delay does not
     * shift the timestamp.
     */
    protected  static  void  onEvent(Event.ModuleCategory moduleCategory , String moduleName,String eventType,String eventEntry,  String eventParams,String targetId,String targetName){

       Intent intent = new Intent(BaseApplication.Instance, EventIntentService.class);

        intent.setAction(ACTION_WRITELOG);

        intent.putExtra("moduleCategory", moduleCategory.value);

        intent.putExtra("moduleName", moduleName);

        intent.putExtra("eventType", eventType);

        intent.putExtra("eventEntry", eventEntry);

        intent.putExtra("eventParams", eventParams);

        intent.putExtra("eventTime", ""+new Date().getTime());

        intent.putExtra("targetId", targetId);

        intent.putExtra("targetName", targetName);

        BaseApplication.Instance.startService(intent);

    }


    public EventIntentService() {
        super("EventIntentService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // An intent with any other action, or a null intent, is ignored.
            if (ACTION_WRITELOG.equals(intent.getAction())) {

                handleEvent(intent);

            }else if(ACTION_SENDLOG.equals(intent.getAction())){

                EventLogHelper.checkAndSendEventLog();
            }
        }

    }

    /**
     * Copies each extra into the package-visible fields. An extra that was never put comes back as
     * null, and toJSON writes it that way.
     */
    private void handleEvent(Intent intent){

        Event event = new Event();
        event.moduleCategory = intent.getStringExtra("moduleCategory");

        event.moduleName = intent.getStringExtra("moduleName");

        event.eventType = intent.getStringExtra("eventType");

        event.eventEntry = intent.getStringExtra("eventEntry");

        event.eventParams = intent.getStringExtra("eventParams");

        event.eventTime = intent.getStringExtra("eventTime");

        event.targetId = intent.getStringExtra("targetId");

        event.targetName = intent.getStringExtra("targetName");

        EventLogHelper.saveLog(event);

    }

}
