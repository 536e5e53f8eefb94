package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import server.AccountServer;

/** Starts the stand-in account server once and the app's AppActivity before each test. */
public abstract class AppTestBase {

    protected static AccountServer server;
    private static int unique = 0;

    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = new AccountServer();
            server.start(AccountServer.PORT);
        }
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** A name no other test has used on the shared server. */
    protected static String unique(String prefix) {
        return prefix + (++unique) + "_" + System.nanoTime();
    }

    /** Runs the main looper until done holds, as the answers from the server arrive. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Every call that the bridge stand-in logged, in order. */
    protected static List<String> bridgeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The last value that the bridge stand-in handed to Lua function luaFunctionId, or null. */
    protected static String luaGot(int luaFunctionId) {
        String value = null;
        String prefix = "callLuaFunctionWithString " + luaFunctionId + " ";
        for (String call : bridgeCalls()) {
            if (call.startsWith(prefix)) {
                value = call.substring(prefix.length());
            }
        }
        return value;
    }
}
