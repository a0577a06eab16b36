// Stand-in for the Cloud Storage for Firebase SDK class StorageReference (no server here): the object
// at a path is the file at that path under the app's files directory.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** A reference below this one; "a//b/" is read as "a/b". */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder builder = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(segment);
            }
        }
        return new StorageReference(builder.toString());
    }

    /** Stores the bytes, replacing what was there. */
    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes) {
        try {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Cannot upload to the root of the bucket.");
            }
            File file = file();
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new java.io.IOException("Cannot create " + parent);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Written and complete on return; the real upload finishes later, off the calling
            // thread.
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (Exception e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** A file: Uri of the stored bytes; fails when nothing is stored at this path. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        try {
            File file = file();
            if (!path.isEmpty() && file.isFile()) {
                return Tasks.forResult(Uri.fromFile(file));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forException(new FirebaseException("Object does not exist at location."));
    }

    private File file() throws Exception {
        Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        if (application == null) {
            throw new IllegalStateException("No application context");
        }
        return new File(((Context) application).getFilesDir(), path);
    }
}
