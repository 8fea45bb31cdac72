package com.oblano.app;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        PushSupport.token(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        PushSupport.enqueueDelivery(this, message.getData(), message.getSentTime(),
                message.getPriority() == RemoteMessage.PRIORITY_HIGH);
        // The system shows a message that carries a notification itself, so it is only reported
        // as displayed.
        if (message.getNotification() != null) {
            PushSupport.acknowledge(this, message.getData().get("notificationId"));
        }
    }
}
