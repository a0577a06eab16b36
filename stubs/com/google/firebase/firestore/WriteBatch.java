// Stand-in for the Cloud Firestore SDK class WriteBatch (no server here): writes collected here are
// applied to the in-memory store all together by commit().
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * commit gives back a task that is already complete, or already failed with NOT_FOUND when an
 * update names a missing document, whereas the SDK's task completes only once the server
 * acknowledges the writes.
 */
public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference documentRef, @NonNull Object data) {
        checkNotCommitted();
        writes.add(Write.set(documentRef, data));
        return this;
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull String field, Object value, Object... moreFieldsAndValues) {
        checkNotCommitted();
        writes.add(Write.update(documentRef, Write.fieldsAndValues(field, value, moreFieldsAndValues)));
        return this;
    }

    @NonNull
    public Task<Void> commit() {
        checkNotCommitted();
        committed = true;
        try {
            firestore.commit(writes);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    private void checkNotCommitted() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }

    /** One write to one document: a whole-document set or a field update. */
    static final class Write {
        private static final int SET = 0;
        private static final int UPDATE = 1;

        final String path;
        private final int kind;
        private final Map<String, Object> data;

        private Write(String path, int kind, Map<String, Object> data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }

        static Write set(DocumentReference ref, Object data) {
            return new Write(ref.path(), SET, CustomClassMapper.convertToDocument(data));
        }

        /** Keys of the map are field paths; "a.b" reaches into the nested map a. */
        static Write update(DocumentReference ref, Map<String, Object> fields) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isEmpty()) {
                    throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
                }
                converted.put(entry.getKey(), CustomClassMapper.convertToPlainJavaTypes(entry.getValue()));
            }
            return new Write(ref.path(), UPDATE, converted);
        }

        static Map<String, Object> fieldsAndValues(String field, Object value, Object[] more) {
            if (more.length % 2 != 0) {
                throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put(field, value);
            for (int i = 0; i < more.length; i += 2) {
                if (!(more[i] instanceof String)) {
                    throw new IllegalArgumentException("Excepted field name at argument position " + (i + 3) + " but got " + more[i] + " in call to update.  The arguments to update should alternate between field names and values");
                }
                fields.put((String) more[i], more[i + 1]);
            }
            return fields;
        }

        /** Returns the document after this write. */
        @SuppressWarnings("unchecked")
        Map<String, Object> applyTo(Map<String, Object> current, Timestamp commitTime) throws FirebaseFirestoreException {
            if (kind == SET) {
                return (Map<String, Object>) CustomClassMapper.resolve(data, commitTime);
            }
            if (current == null) {
                throw new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            }
            Map<String, Object> result = (Map<String, Object>) CustomClassMapper.deepCopy(current);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Field paths are split on dots with no check of their segments, so "a..b" writes
                // b under a field with an empty name inside a, and "a." writes a itself, whereas
                // the SDK rejects both paths.
                String[] segments = entry.getKey().split("\\.");
                Map<String, Object> target = result;
                for (int i = 0; i < segments.length - 1; i++) {
                    Object child = target.get(segments[i]);
                    if (!(child instanceof Map)) {
                        child = new HashMap<String, Object>();
                        target.put(segments[i], child);
                    }
                    target = (Map<String, Object>) child;
                }
                target.put(segments[segments.length - 1], CustomClassMapper.resolve(entry.getValue(), commitTime));
            }
            return result;
        }
    }
}
