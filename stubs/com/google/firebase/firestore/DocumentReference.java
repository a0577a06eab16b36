// Stand-in for the Cloud Firestore SDK class DocumentReference (no server here): one document of the
// in-memory store, addressed by its slash path. Writes complete at once.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

/**
 * Reads and writes finish at once against the in-memory store, so get, set and update hand back
 * tasks that are already complete or already failed, unlike the SDK, whose tasks complete only
 * after the server or cache answers.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String path() {
        return path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshot(path));
    }

    @NonNull
    public Task<Void> set(@NonNull Object data) {
        return write(WriteBatch.Write.set(this, data));
    }

    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return write(WriteBatch.Write.update(this, data));
    }

    @NonNull
    public Task<Void> update(@NonNull String field, Object value, Object... moreFieldsAndValues) {
        return write(WriteBatch.Write.update(this, WriteBatch.Write.fieldsAndValues(field, value, moreFieldsAndValues)));
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull final EventListener<DocumentSnapshot> listener) {
        return firestore.addRegistration(new FirebaseFirestore.SnapshotRegistration(firestore) {
            private DocumentSnapshot current;

            @Override
            Object state() {
                current = firestore.snapshot(path);
                return current.getData();
            }

            @Override
            Runnable event() {
                final DocumentSnapshot snapshot = current;
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(snapshot, null);
                    }
                };
            }
        });
    }

    private Task<Void> write(WriteBatch.Write write) {
        try {
            firestore.commit(Collections.singletonList(write));
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentReference && path.equals(((DocumentReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
