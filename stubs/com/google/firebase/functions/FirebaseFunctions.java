// Stand-in for the Cloud Functions for Firebase SDK entry point FirebaseFunctions (no server here):
// there are no functions to call, so every call fails.
package com.google.firebase.functions;

import androidx.annotation.NonNull;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    @NonNull
    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    @NonNull
    public HttpsCallableReference getHttpsCallable(@NonNull String name) {
        return new HttpsCallableReference(name);
    }
}
