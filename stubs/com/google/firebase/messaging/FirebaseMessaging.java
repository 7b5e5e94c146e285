package com.google.firebase.messaging;

import java.util.UUID;

/**
 * Stand-in for Firebase Messaging, which is served only as an AAR whose token call has another
 * name and needs Firebase's servers: a() gives this install's token, made once.
 */
public class FirebaseMessaging {

    private String token;

    public synchronized String a() {
        if (this.token == null) {
            // Random UUID per object; Firebase's token is issued by its servers.
            this.token = UUID.randomUUID().toString();
        }
        return this.token;
    }
}
