// Stand-in for the Cloud Firestore SDK class CollectionReference (no server here): a collection of
// the in-memory store, addressed by its slash path.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A reference to a new document with a fresh random id (nothing is written yet). */
    @NonNull
    public DocumentReference document() {
        return document(firestore.autoId());
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.checkPath(collectionPath + "/" + documentPath, false));
    }
}
