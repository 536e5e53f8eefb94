/*
 * Bridges Lua scripts and Java through a process-wide singleton. The static lua* methods are the
 * entry points: each one forwards to the shared SdkAdapter or SdkImpl instance. Lua registers
 * callbacks by name, and the adapter stores their Lua function ids in callmaps, retaining each in
 * the Lua bridge until it is unregistered or cleared. Results go back to Lua through
 * doLuaFunction, which looks up the name and calls the function on the GL thread with one string
 * argument. init must run before the instance methods, because it sets the context, package
 * manager and callback map they use.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAdapter {

    /**
     * getInstance creates it on first call, with no locking.
     */
    private static SdkAdapter adapter = null;

    private Context context = null;

    private PackageManager pManager = null;

    private String LOG_TAG = "SdkAdapter";

    /**
     * Maps a callback name to a retained Lua function id; it is null until init runs.
     */
    private HashMap<String, Integer> callmaps = null;

    public SdkAdapter() {

    }

    public static SdkAdapter getInstance() {
        if (adapter == null) {
            adapter = new SdkAdapter();
        }
        return adapter;
    }

    /**
     * Hands the same context to SdkImpl, so both singletons act on one activity.
     */
    public void init(Context _ctx) {
        this.context = _ctx;
        this.pManager = this.context.getPackageManager();
        this.callmaps = new HashMap<String, Integer>();
        this.callmaps.clear();
        SdkImpl.getInstance().init(_ctx);
    }

    public void onKeyDown() {
        SdkImpl.getInstance().onKeyDown();
    }

    public void onDestroy() {
        SdkImpl.getInstance().onDestroy();
    }

    /**
     * Returns an empty string if the label cannot be loaded.
     */
    public String getApplicationName() {
        String appName = "";
        try {
            appName = this.context.getApplicationInfo()
                            .loadLabel(this.pManager).toString();
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "Exception", e);
        }
        return appName;
    }

    public String getPackageName() {
        String pkgName = "";
        try {
            pkgName = this.context.getPackageName();
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "Exception", e);
        }
        return pkgName;
    }

    /**
     * Returns an empty string when the package lookup fails or versionName is null or empty.
     */
    public String getVersionName() {
        String versionName = "";
        try {
            PackageInfo info = this.pManager.getPackageInfo(
                                        this.getPackageName(), 0);
            versionName = info.versionName;
            if (TextUtils.isEmpty(versionName)) {
                versionName = "";
            }
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "Exception", e);
        }
        return versionName;
    }

    public String getVersionCode() {
        String versionCode = "";
        try {
            PackageInfo info = this.pManager.getPackageInfo(
                                    this.getPackageName(), 0);
            // versionCode is an int, so a code of 102 becomes "102".
            versionCode = String.valueOf(info.versionCode);
            if (TextUtils.isEmpty(versionCode)) {
                versionCode = "";
            }
        } catch (Exception e) {
            Log.e(this.LOG_TAG, "Exception", e);
        }
        return versionCode;
    }

    public static String luaGetApplicationName() {
        return SdkAdapter.getInstance().getApplicationName();
    }

    public static String luaGetPackageName() {
        return SdkAdapter.getInstance().getPackageName();
    }

    public static String luaGetVersionName() {
        return SdkAdapter.getInstance().getVersionName();
    }

    public static String luaGetVersionCode() {
        return SdkAdapter.getInstance().getVersionCode();
    }

    /**
     * If the name is already registered, the first id is kept and the new id is neither stored nor
     * retained. Retaining keeps the Lua function alive so it can be called later from Java.
     */
    public void doSdkRegLuaFunction(int luaFunctionId, String name) {
        if (!this.callmaps.containsKey(name)) {

            this.callmaps.put(name, luaFunctionId);

            Cocos2dxLuaJavaBridge.retainLuaFunction(luaFunctionId);
        }
    }

    /**
     * The id is released in the Lua bridge before its name is removed; an unknown name does
     * nothing.
     */
    public void doSdkUnRegLuaFunction(String name) {
        if (this.callmaps.containsKey(name)) {

            Cocos2dxLuaJavaBridge.releaseLuaFunction(this.callmaps.get(name));
            this.callmaps.remove(name);
        }
    }

    /**
     * Releases every registered id, then empties the map, so all names must be registered again
     * afterwards.
     */
    public void doSdkClear() {
        Iterator<String> it = this.callmaps.keySet().iterator();
        while (it.hasNext()) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(this.callmaps.get(it.next()));
        }
        this.callmaps.clear();
    }

    /**
     * params is JSON such as {"apkPath":"/path/app.apk"}. If parsing fails or the key is absent,
     * the stack trace is printed and path stays empty, but the install intent is still started.
     */
    public void doSdkInstall(String params) {
        String path = "";
        try {
            JSONObject json = new JSONObject(params);
            path = json.getString("apkPath");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity launch the package installer even from a non-activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(
                Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        this.context.startActivity(intent);
        // Lua is notified with an empty string as soon as the installer screen is requested, not
        // when installation finishes.
        this.doLuaFunction("onLuaDoSdkInstall", "");
    }

    /**
     * Does nothing if no callback is registered under name, when posted or when run. Otherwise the
     * call runs on the GL thread, where the Lua state is driven, and context must be an AppActivity.
     */
    public void doLuaFunction(final String name, final String params) {
        if (this.callmaps.containsKey(name)) {
            ((AppActivity) this.context).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Integer luaFunctionId = callmaps.get(name);
                    if (luaFunctionId != null) {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, params);
                    }
                }
            });
        }
    }

    public static void luaDoSdkClear() {
        SdkAdapter.getInstance().doSdkClear();
    }

    public static void luaDoSdkRegLuaFunction(int luaFunctionId, String name) {
        SdkAdapter.getInstance().doSdkRegLuaFunction(luaFunctionId, name);
    }

    public static void luaDoSdkUnRegLuaFunction(String name) {
        SdkAdapter.getInstance().doSdkUnRegLuaFunction(name);
    }

    public static void luaDoSdkInstall(String params) {
        SdkAdapter.getInstance().doSdkInstall(params);
    }

    /**
     * These getters return SdkImpl's fixed identification strings unchanged.
     */
    public static String luaGetSdkName() {
        return SdkImpl.getInstance().getSdkName();
    }

    public static String luaGetSdkSubName() {
        return SdkImpl.getInstance().getSdkSubName();
    }

    public static String luaGetSdkSign() {
        return SdkImpl.getInstance().getSdkSign();
    }

    public static String luaGetSdkBinVersion() {
        return SdkImpl.getInstance().getSdkBinVersion();
    }

    public static String luaGetSdkLangName() {
        return SdkImpl.getInstance().getSdkLangName();
    }

    /**
     * Each forwarder below returns nothing to Lua directly; SdkImpl reports the outcome through a
     * doLuaFunction callback named onLuaDoSdk plus the operation name.
     */
    public static void luaDoSdkFlash(String params) {
        SdkImpl.getInstance().doSdkFlash(params);
    }

    public static void luaDoSdkInit(String params) {
        SdkImpl.getInstance().doSdkInit(params);
    }

    public static void luaDoSdkLogin(String params) {
        SdkImpl.getInstance().doSdkLogin(params);
    }

    public static void luaDoSdkLoginVerify(String params) {
        SdkImpl.getInstance().doSdkLoginVerify(params);
    }

    public static void luaDoSdkLogout(String params) {
        SdkImpl.getInstance().doSdkLogout(params);
    }

    public static void luaDoSdkPay(String params) {
        SdkImpl.getInstance().doSdkPay(params);
    }

    public static void luaDoSdkExtra(String params) {
        SdkImpl.getInstance().doSdkExtra(params);
    }

    public static void luaDoSdkLoginBefore(String params) {
        SdkImpl.getInstance().doSdkLoginBefore(params);
    }

    public static void luaDoSdkLoginAfter(String params) {
        SdkImpl.getInstance().doSdkLoginAfter(params);
    }

    public static void luaDoSdkExit(String params) {
        SdkImpl.getInstance().doSdkExit(params);
    }

    public static void luaDoSdkSubmitData(String params) {
        SdkImpl.getInstance().doSdkSubmitData(params);
    }
}
