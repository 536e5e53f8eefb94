/*
 * Stand-in for the cocos2d-x engine's activity, which is a host that isn't rebuilt here: a plain
 * Activity without the GL view. There is no GL thread, so runOnGLThread runs on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
