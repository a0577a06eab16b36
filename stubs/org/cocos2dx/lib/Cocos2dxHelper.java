// Stand-in for cocos2d-x's org.cocos2dx.lib.Cocos2dxHelper (the engine is not built here).
// Values are kept where the engine keeps them: SharedPreferences "Cocos2dxPrefsFile".
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static Context sContext;

    private Cocos2dxHelper() {
    }

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setBoolForKey(String key, boolean value) {
        if (sContext == null) {
            Log.w("Cocos2dxHelper", "setBoolForKey before any Cocos2dxActivity was created: " + key);
            return;
        }
        sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
