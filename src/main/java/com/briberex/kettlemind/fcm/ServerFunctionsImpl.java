package com.briberex.kettlemind.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the app's Cloud Functions that are made outside a screen.
 */
public class ServerFunctionsImpl {

    private static final String TAG = "ServerFunctionsImpl";
    /**
     * This must match the name of the callable function deployed on the server.
     */
    private static final String FUNCTION_REGISTER_TOKEN = "register_instance_id";

    /**
     * Registers this device's messaging token for the signed-in user, so the server can address
     * multiplayer and referral messages to it. A failure is only logged; the token is sent again
     * on the next refresh.
     */
    public void registerInstanceId(String token) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || token == null) return;
        Map<String, Object> data = new HashMap<>();
        // The uid goes with the token so the server can tie this device to the user.
        data.put("uid", user.getUid());
        data.put("token", token);
        // This catches only exceptions thrown while the call is set up; failures of the call
        // itself arrive in onComplete.
        try {
            FirebaseFunctions.getInstance()
                    .getHttpsCallable(FUNCTION_REGISTER_TOKEN)
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "registerInstanceId: token registered");
                            } else {
                                Log.w(TAG, "registerInstanceId: failed", task.getException());
                            }
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "registerInstanceId: ", e);
        }
    }
}
