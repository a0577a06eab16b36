package com.briberex.kettlemind.multiplayer.model;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.Exclude;

/**
 * Base of the multiplayer documents: holds the document id (the Firestore document id, or the
 * ObjectBox id as a string for local games). The id is not a field of the stored document; it is
 * set again with withId after every load.
 */
public class DocumentID {

    /**
     * Left out of the data Firestore writes and reads, so withId must set it after loading.
     */
    @Exclude
    public String id;

    @SuppressWarnings("unchecked")
    public <T extends DocumentID> T withId(@NonNull final String id) {
        this.id = id;
        // Unchecked: T is whatever the caller assigns to, and a wrong type fails there with
        // ClassCastException.
        return (T) this;
    }
}
