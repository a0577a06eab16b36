package com.briberex.kettlemind.subscriptions.skulist;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the list of SKU ids the app offers from Remote Config (key "sku_list", a JSON array of
 * strings). When the key is unset or unreadable, the app's one Pro product is offered.
 */
public class SkuFirebaseManager {

    private static final String TAG = "SkuFirebaseManager";
    private static final String KEY_SKU_LIST = "sku_list";
    private static final String DEFAULT_SKU = "com.km.fullaccess2";

    public interface SkuListListener {
        void onSkuListReceived(List<String> skuList);
    }

    public SkuFirebaseManager() {
    }

    public void querySkuListFromFirebase(SkuListListener listener) {
        if (listener == null) return;
        List<String> skuList = new ArrayList<>();
        // Remote Config returns "" for an unset key, which falls through to the default SKU.
        String value = FirebaseRemoteConfig.getInstance().getString(KEY_SKU_LIST);
        if (value != null && !value.trim().isEmpty()) {
            try {
                // Entries are trimmed, and blanks and repeats are dropped; e.g. ["a", " a ", ""]
                // gives ["a"]. Non-string elements are taken as text.
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    String sku = array.optString(i, "").trim();
                    if (!sku.isEmpty() && !skuList.contains(sku)) {
                        skuList.add(sku);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "querySkuListFromFirebase: unreadable " + KEY_SKU_LIST + ": " + value);
            }
        }
        // This also covers unreadable JSON and arrays with no usable entry, so the listener always
        // gets at least one SKU.
        if (skuList.isEmpty()) {
            skuList.add(DEFAULT_SKU);
        }
        // The listener is called once, synchronously, on the caller's thread.
        listener.onSkuListReceived(skuList);
    }
}
