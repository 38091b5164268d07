/*
 * STAND-IN di Google Cloud Messaging (play-services-gcm): nessun registro lo serve. Registra
 * senza server Google e restituisce un id stabile per questa app e questo sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String pacchetto;

    private GoogleCloudMessaging(Context context) {
        pacchetto = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
        String chiave = pacchetto + "|" + String.join(",", senderIds);
        return "GCM-" + UUID.nameUUIDFromBytes(chiave.getBytes(Charset.forName("UTF-8")));
    }
}
