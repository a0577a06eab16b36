// Stand-in for the Cloud Firestore SDK interface ListenerRegistration (no server here).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
