// Stand-in for Singular's com.singular.sdk.SingularConfig (the SDK is not on the classpath).
// Holds nothing: the stand-in Singular sends nothing anywhere.
package com.singular.sdk;

public class SingularConfig {

    public SingularConfig(String apiKey, String secret) {
    }

    public SingularConfig withCustomUserId(String customUserId) {
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        return this;
    }
}
