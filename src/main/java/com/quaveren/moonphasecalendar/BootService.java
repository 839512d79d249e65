/*
 * Forwards each queued intent's "action" and "AlarmClockData" extras to
 * BootReceiver.dispatchAction on the IntentService worker thread. When a task of the app is
 * removed, it calls BootReceiver.receiveInBackground.
 */
package com.quaveren.moonphasecalendar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ads.AppUtils;

public class BootService extends IntentService {
    public BootService() {
        super("BootService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            final Context ctx = getApplicationContext();
            // With a null intent, dispatchAction gets a null action and "". An intent lacking the
            // extras passes null for both, since getStringExtra returns null for missing keys.
            String action=null,data="";
            if(intent!=null){
                action = intent.getStringExtra("action");
                data = intent.getStringExtra("AlarmClockData");
                Log.e("moonCodeBS","BS action: " + action+"; data: "+data);
            }
            BootReceiver.dispatchAction(ctx,action,data);
        } catch (final Exception e) {
            AppUtils.logError(e,"moonCodeBS","79");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            final Context ctx = getApplicationContext();
            BootReceiver.receiveInBackground(ctx);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
