// Stand-in for the Cloud Functions for Firebase SDK class HttpsCallableReference (no server here):
// a call fails as it would with no connection to the server.
package com.google.firebase.functions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    @NonNull
    public Task<HttpsCallableResult> call(@Nullable Object data) {
        return Tasks.forException(new FirebaseNetworkException("Cannot call function " + name + ": no server here."));
    }
}
