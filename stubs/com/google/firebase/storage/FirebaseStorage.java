// Stand-in for the Cloud Storage for Firebase SDK entry point FirebaseStorage (no server here):
// objects are files under the app's files directory.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root of the bucket. */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
