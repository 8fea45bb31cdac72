package com.oblano.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PushDeliveryWorker extends Worker {
    public PushDeliveryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        return PushSupport.deliver(getApplicationContext(), input.getString("deviceId"),
                input.getString("event"), input.getLong("sent", 0), getRunAttemptCount());
    }
}
