// Stand-in for the Cloud Firestore SDK class Query (no server here): reads every document of one
// collection of the in-memory store, in document-id order.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        // Completes at once here, unlike the SDK.
        return Tasks.forResult(firestore.runQuery(this));
    }
}
