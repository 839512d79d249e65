/*
 * Runs one BootReceiver action a single time through WorkManager. enqueueAlarmWork packs the
 * action and the alarm data into the request's input. doWork reads them back under the same two
 * keys and passes them to BootReceiver.dispatchAction, so the keys in both methods must stay
 * identical.
 */
package com.quaveren.moonphasecalendar;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ads.AppUtils;

public class BootWorkerService extends Worker {

    public BootWorkerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueAlarmWork(Context context, String action, String alarmClockData) {
            WorkManager scheduler = WorkManager.getInstance(context);
            Data.Builder dataBuilder = new Data.Builder();
            // The action key is written only when an action is given, and doWork then reads null
            // for it. The alarm data is put unconditionally.
            if (action != null) {
                dataBuilder.putString("quaveRenActionKey", action);
            }
            dataBuilder.putString("AlarmClockData", alarmClockData);
        Data data = dataBuilder.build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BootWorkerService.class)
                .setInputData(data)
                .build();
        scheduler.enqueue(workRequest);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            Context context = getApplicationContext();
            Data inputData = getInputData();
            String action = inputData.getString("quaveRenActionKey");
            String data = inputData.getString("AlarmClockData");
            Log.e("quaveRenCodeBWS", "BWS action: " + action + "; data: "+data);
            BootReceiver.dispatchAction(context, action, data);
            return ListenableWorker.Result.success();
        } catch (Exception ex) {
            AppUtils.logError(ex, "quaveRenCodeBWS", "101");
            // failure, not retry: a one-shot run that throws is not run again.
            return ListenableWorker.Result.failure();
        }
    }
}
