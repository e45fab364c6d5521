/*
 * Stand-in for Google Play services' GCM registration: register() gives a registration id of its own making,
 * the same for the same app and senders, another for others. A sender id that is not a project number (digits)
 * is refused with an IOException. Nothing is sent anywhere.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (!senderId.matches("\\d+")) {
                throw new IOException("INVALID_SENDER");
            }
        }
        String key = packageName + "/" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
