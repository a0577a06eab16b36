// Stand-in for firebase-iid's FirebaseInstanceId. The real one needs an initialised FirebaseApp and
// Google's servers; here the instance id is made on this device and kept for the process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String id;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        }
        return id;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
    }
}
