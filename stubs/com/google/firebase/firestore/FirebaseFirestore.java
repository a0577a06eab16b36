// Stand-in for the Cloud Firestore SDK entry point FirebaseFirestore (no server here): one
// in-memory document store for the whole process. What is written is read back; snapshot
// listeners get an event when added and after every change, on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Object lock = new Object();
    /** Document path ("Users/u1/MultiplayerGames/g1") -> document data (plain values only). */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<SnapshotRegistration> registrations = new ArrayList<>();
    private final Random random = new SecureRandom();
    private Handler mainHandler;

    private FirebaseFirestore() {
        seed();
    }

    /**
     * Loads the documents the project's server holds before any client writes
     * (/firestore-seed.json beside the stand-ins: {"Collection/doc": {field: value}}).
     */
    private void seed() {
        InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json");
        if (in == null) {
            return;
        }
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            JSONObject seed = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            Iterator<String> paths = seed.keys();
            while (paths.hasNext()) {
                String path = paths.next();
                JSONObject fields = seed.getJSONObject(path);
                Map<String, Object> data = new HashMap<>();
                Iterator<String> names = fields.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    data.put(name, fields.get(name));
                }
                documents.put(path, data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad firestore-seed.json", e);
        }
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        // No FirebaseApp is needed here, while the SDK's getInstance() throws
        // IllegalStateException when the default FirebaseApp is not initialized.
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Test hook: empties the store and drops every snapshot listener. */
    public static void resetForTests() {
        FirebaseFirestore db = getInstance();
        synchronized (db.lock) {
            db.documents.clear();
            db.seed();
            for (SnapshotRegistration registration : db.registrations) {
                registration.active = false;
            }
            db.registrations.clear();
        }
    }

    /** The in-memory store has nothing to configure. */
    public void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    @NonNull
    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs the function once, holding the store, then applies its writes together. A failure of
     * the function or of a write (update of a missing document) fails the task and writes nothing.
     */
    @NonNull
    public <TResult> Task<TResult> runTransaction(@NonNull Transaction.Function<TResult> updateFunction) {
        // The function runs once, on the calling thread, and the task is complete on return; the
        // SDK runs it off the main thread and may run it again on contention.
        synchronized (lock) {
            Transaction transaction = new Transaction(this);
            TResult result;
            try {
                result = updateFunction.apply(transaction);
                commit(transaction.writes());
            } catch (Exception e) {
                return Tasks.forException(e);
            }
            return Tasks.forResult(result);
        }
    }

    /** Checks a slash path: collections have an odd number of segments, documents an even one. */
    static String checkPath(String path, boolean collection) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty.");
        }
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if (collection && segments.length % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + path + " has " + segments.length);
        }
        if (!collection && segments.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + path + " has " + segments.length);
        }
        return path;
    }

    String autoId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    DocumentSnapshot snapshot(String path) {
        synchronized (lock) {
            return new DocumentSnapshot(this, path, copyOf(documents.get(path)));
        }
    }

    QuerySnapshot runQuery(Query query) {
        synchronized (lock) {
            List<QueryDocumentSnapshot> result = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : new TreeMap<>(documents).entrySet()) {
                String path = entry.getKey();
                if (path.substring(0, path.lastIndexOf('/')).equals(query.collectionPath)) {
                    result.add(new QueryDocumentSnapshot(this, path, copyOf(entry.getValue())));
                }
            }
            return new QuerySnapshot(result);
        }
    }

    /** Applies the writes all together, or none of them if one cannot be applied; server timestamps get the commit time. */
    void commit(List<WriteBatch.Write> writes) throws FirebaseFirestoreException {
        synchronized (lock) {
            Map<String, Map<String, Object>> changed = new HashMap<>();
            Timestamp commitTime = Timestamp.now();
            for (WriteBatch.Write write : writes) {
                Map<String, Object> current = changed.containsKey(write.path) ? changed.get(write.path) : documents.get(write.path);
                changed.put(write.path, write.applyTo(current, commitTime));
            }
            documents.putAll(changed);
            for (SnapshotRegistration registration : new ArrayList<>(registrations)) {
                registration.refresh(false);
            }
        }
    }

    ListenerRegistration addRegistration(SnapshotRegistration registration) {
        synchronized (lock) {
            registrations.add(registration);
            registration.refresh(true);
        }
        return registration;
    }

    private static Map<String, Object> copyOf(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = (Map<String, Object>) CustomClassMapper.deepCopy(data);
        return copy;
    }

    private Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** A snapshot listener; events are posted to the main looper. */
    abstract static class SnapshotRegistration implements ListenerRegistration {
        final FirebaseFirestore db;
        volatile boolean active = true;
        private Object lastState;
        private boolean delivered;

        SnapshotRegistration(FirebaseFirestore db) {
            this.db = db;
        }

        /** The value compared between changes (the document data). */
        abstract Object state();

        /** Builds the snapshot and hands it to the listener. */
        abstract Runnable event();

        void refresh(boolean first) {
            Object state = state();
            if (!first && delivered && (state == null ? lastState == null : state.equals(lastState))) {
                return;
            }
            lastState = state;
            delivered = true;
            final Runnable event = event();
            db.mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (db.lock) {
                db.registrations.remove(this);
            }
        }
    }
}
