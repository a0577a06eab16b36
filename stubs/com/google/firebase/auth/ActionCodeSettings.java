// Stand-in for the Firebase Auth SDK class ActionCodeSettings (no server here): where an e-mail
// sign-in link leads back to.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActionCodeSettings {

    private final String url;
    private final boolean handleCodeInApp;
    private final String androidPackageName;

    private ActionCodeSettings(Builder builder) {
        this.url = builder.url;
        this.handleCodeInApp = builder.handleCodeInApp;
        this.androidPackageName = builder.androidPackageName;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public boolean canHandleCodeInApp() {
        return handleCodeInApp;
    }

    public static class Builder {
        private String url;
        private boolean handleCodeInApp;
        private String androidPackageName;

        private Builder() {
        }

        @NonNull
        public Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setHandleCodeInApp(boolean status) {
            this.handleCodeInApp = status;
            return this;
        }

        /**
         * The install flag and minimum version are dropped here, whereas Firebase's builder keeps
         * them for its getters.
         */
        @NonNull
        public Builder setAndroidPackageName(@NonNull String packageName, boolean installIfNotAvailable, @Nullable String minimumVersion) {
            this.androidPackageName = packageName;
            return this;
        }

        @NonNull
        public ActionCodeSettings build() {
            return new ActionCodeSettings(this);
        }
    }
}
