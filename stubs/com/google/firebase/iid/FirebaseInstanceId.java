// Stand-in for Firebase's instance ID, whose push service is not rebuilt: the served firebase-iid
// needs a Firebase project and Google's servers. getToken() answers this install's token, made
// once and the same on every later call.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
