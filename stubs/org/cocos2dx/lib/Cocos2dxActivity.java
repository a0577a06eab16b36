// Stand-in for cocos2d-x's org.cocos2dx.lib.Cocos2dxActivity (the engine is not built here).
// A plain Activity: no GL surface, a plain FrameLayout as content; "GL thread" work runs on the
// UI thread. getContext() returns the running activity, as in the engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(this);
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onDestroy() {
        if (sContext == this) {
            sContext = null;
        }
        super.onDestroy();
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
