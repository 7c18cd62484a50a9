package com.quaviro.sled.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quaviro.sled.util.Method;

/**
 * Location recording (OpenBuiltIn RecordLocation): while started, the service takes a fix every
 * RECORD_SPAN ms and keeps the latest one in lastLocation. startLoacationInBackGround locates once
 * for a caller without the service.
 */
public class MapLocationService extends Service {

    public static final int RECORD_SPAN = 5 * 60 * 1000;

    /** The newest fix recorded by the running service, or null. */
    public static volatile BDLocation lastLocation;

    protected LocationClient locationClient;

    protected BDLocationListener recordListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (isValid(location)) {
                lastLocation = location;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationClient = createClient(this, RECORD_SPAN);
        locationClient.registerLocationListener(recordListener);
        locationClient.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationClient.unRegisterLocationListener(recordListener);
        locationClient.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Locates in the background and hands each usable fix to callback on the main thread, until
     * callback returns true (it took the fix); fixes without a position are skipped.
     */
    public static void startLoacationInBackGround(Context context, final Method.Func1<BDLocation, Boolean> callback) {
        final LocationClient client = createClient(context, 3000);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (!isValid(location)) {
                    return;
                }
                Boolean done = callback.invoke(location);
                if (done != null && done) {
                    client.unRegisterLocationListener(this);
                    client.stop();
                }
            }
        });
        client.start();
    }

    protected static LocationClient createClient(Context context, int scanSpan) {
        LocationClient client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.setIsNeedAddress(true);
        option.setScanSpan(scanSpan);
        client.setLocOption(option);
        return client;
    }

    protected static boolean isValid(BDLocation location) {
        return location != null
                && (location.getLocType() == BDLocation.TypeGpsLocation
                || location.getLocType() == BDLocation.TypeNetWorkLocation);
    }
}
