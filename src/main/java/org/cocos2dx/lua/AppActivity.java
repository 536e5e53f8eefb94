/*
 * Connects the game's activity to the SDK. SdkAdapter is set up on create and told about the back
 * key and about destruction. AccountManager receives start, stop, activity results and
 * destruction. Forwarding onActivityResult is what lets sign-ins started for a result report back.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garvitia.android.manager.AccountManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: starts the Lua bridge and hands the activity's lifecycle on to the SDK.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkAdapter.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AccountManager.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AccountManager.getInstance().onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on without checking the request code; the receivers match their
        // own codes.
        AccountManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key is reported, and super still handles it afterwards, so the default
            // back behaviour also runs.
            SdkAdapter.getInstance().onKeyDown();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // SDK teardown runs before super.onDestroy, while the activity is still intact.
        SdkAdapter.getInstance().onDestroy();
        AccountManager.getInstance().onDestroy();
        super.onDestroy();
    }
}
