package com.oblano.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PushRegistrationWorker extends Worker {
    public PushRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        return PushSupport.register(getApplicationContext(), getRunAttemptCount());
    }
}
