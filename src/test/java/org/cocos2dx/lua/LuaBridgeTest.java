package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LuaBridgeTest extends AppTestBase {

    @Test
    public void appInfoComesFromTheManifest() {
        assertEquals("Lua Game", SdkAdapter.luaGetApplicationName());
        assertEquals("com.garvitia.android", SdkAdapter.luaGetPackageName());
        assertEquals("1.0", SdkAdapter.luaGetVersionName());
        assertEquals("1", SdkAdapter.luaGetVersionCode());
    }

    @Test
    public void registryRetainsOnceAndReleasesEachIdOnce() {
        SdkAdapter.luaDoSdkRegLuaFunction(1, "a");
        SdkAdapter.luaDoSdkRegLuaFunction(2, "a");
        SdkAdapter.luaDoSdkRegLuaFunction(3, "b");
        SdkAdapter.luaDoSdkRegLuaFunction(4, "c");
        SdkAdapter.luaDoSdkUnRegLuaFunction("b");
        SdkAdapter.luaDoSdkUnRegLuaFunction("b");
        SdkAdapter.luaDoSdkClear();
        SdkAdapter.luaDoSdkFlash("");
        List<String> calls = bridgeCalls();
        assertEquals(List.of("retainLuaFunction 1", "retainLuaFunction 3", "retainLuaFunction 4", "releaseLuaFunction 3"),
                calls.subList(0, 4));
        assertEquals(List.of("releaseLuaFunction 1", "releaseLuaFunction 4"), calls.subList(4, 6).stream().sorted().toList());
        assertEquals(6, calls.size());
    }

    @Test
    public void installStartsTheInstallerForThePathAndAnswersLua() {
        SdkAdapter.luaDoSdkRegLuaFunction(5, "onLuaDoSdkInstall");
        SdkAdapter.luaDoSdkInstall("{\"apkPath\":\"/sdcard/update.apk\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("", luaGot(5));
    }

    @Test
    public void sdkConstants() {
        assertEquals("264", SdkAdapter.luaGetSdkName());
        assertEquals("11", SdkAdapter.luaGetSdkSubName());
        assertEquals("haiwai01", SdkAdapter.luaGetSdkSign());
        assertEquals("102", SdkAdapter.luaGetSdkBinVersion());
        assertEquals("zhcn", SdkAdapter.luaGetSdkLangName());
    }

    @Test
    public void flashAndLoginVerifyAnswerSuccess() throws Exception {
        SdkAdapter.luaDoSdkRegLuaFunction(6, "onLuaDoSdkFlash");
        SdkAdapter.luaDoSdkRegLuaFunction(7, "onLuaDoSdkLoginVerify");
        SdkAdapter.luaDoSdkFlash("");
        SdkAdapter.luaDoSdkLoginVerify("");
        assertEquals("1", new JSONObject(luaGot(6)).getString("isSuccess"));
        JSONObject verify = new JSONObject(luaGot(7));
        assertEquals("1", verify.getString("isSuccess"));
        assertEquals("0", verify.getString("sdkLoginVerify"));
    }

    @Test
    public void echoHooksAnswerEmpty() {
        String[] names = {"onLuaDoSdkSubmitData", "onLuaDoSdkExtra", "onLuaDoSdkLoginBefore", "onLuaDoSdkLoginAfter"};
        for (int i = 0; i < names.length; i++) {
            SdkAdapter.luaDoSdkRegLuaFunction(10 + i, names[i]);
        }
        SdkAdapter.luaDoSdkSubmitData("{}");
        SdkAdapter.luaDoSdkExtra("{}");
        SdkAdapter.luaDoSdkLoginBefore("{}");
        SdkAdapter.luaDoSdkLoginAfter("{}");
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], "", luaGot(10 + i));
        }
    }

    @Test
    public void exitKillsTheProcess() {
        SdkAdapter.luaDoSdkRegLuaFunction(20, "onLuaDoSdkExit");
        SdkAdapter.luaDoSdkExit("");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("", luaGot(20));
    }
}
