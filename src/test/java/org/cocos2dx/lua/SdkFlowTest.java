package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvitia.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkFlowTest extends AppTestBase {

    private static final int LOGIN = 1;

    /** Opens the login screen from Lua, fills it in and presses the button. */
    private Dialog loginScreen(String username, String password, int button) {
        SdkAdapter.luaDoSdkRegLuaFunction(LOGIN, "onLuaDoSdkLogin");
        SdkAdapter.luaDoSdkLogin("");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.garvitia_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.garvitia_password)).setText(password);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    private JSONObject registerOnScreen() throws Exception {
        loginScreen(unique("player"), "secret", R.id.garvitia_register);
        await(() -> luaGot(LOGIN) != null);
        return new JSONObject(luaGot(LOGIN));
    }

    private String topupLog() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkImpl_264")) {
            last = item.msg;
        }
        return last;
    }

    @Test
    public void initShowsTheFloatingButtonOnce() {
        SdkAdapter.luaDoSdkRegLuaFunction(2, "onLuaDoSdkInit");
        SdkAdapter.luaDoSdkInit("");
        SdkAdapter.luaDoSdkInit("");
        ViewGroup content = activity.findViewById(android.R.id.content);
        int buttons = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            buttons += content.getChildAt(i).getId() == R.id.garvitia_floating_action ? 1 : 0;
        }
        assertEquals(1, buttons);
        assertEquals(2, bridgeCalls().stream()
                .filter(call -> call.equals("callLuaFunctionWithString 2 {\"isSuccess\":\"1\"}")).count());
    }

    @Test
    public void loginOnTheScreenGivesLuaTheUserAndOpensTheBanner() throws Exception {
        JSONObject answer = registerOnScreen();
        assertEquals("1", answer.getString("isSuccess"));
        assertTrue(answer.getString("nickname").startsWith("player"));
        assertNotNull(server.tokenOf(answer.getString("userid")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View banner = activity.findViewById(R.id.garvitia_banner);
        banner.performClick();
        assertNull(activity.findViewById(R.id.garvitia_banner));
    }

    @Test
    public void wrongPasswordKeepsTheScreenOpenWithTheMessage() throws Exception {
        JSONObject user = registerOnScreen();
        SdkAdapter.luaDoSdkLogout("");
        await(() -> server.tokenOf(user.optString("userid")) == null);
        ShadowLog.reset();
        Dialog dialog = loginScreen(user.getString("nickname"), "wrong", R.id.garvitia_login);
        TextView message = dialog.findViewById(R.id.garvitia_message);
        await(() -> message.getText().length() > 0);
        assertEquals("Wrong username or password", message.getText().toString());
        assertTrue(dialog.isShowing());
        assertNull(luaGot(LOGIN));
    }

    @Test
    public void logoutEndsTheTokenOnTheServer() throws Exception {
        String userId = registerOnScreen().getString("userid");
        SdkAdapter.luaDoSdkRegLuaFunction(3, "onLuaDoSdkLogout");
        SdkAdapter.luaDoSdkLogout("");
        assertEquals("1", new JSONObject(luaGot(3)).getString("isSuccess"));
        await(() -> server.tokenOf(userId) == null);
    }

    @Test
    public void payPostsTheOrderWhichIsPaidOnlyWhenMarked() throws Exception {
        String userId = registerOnScreen().getString("userid");
        SdkAdapter.luaDoSdkRegLuaFunction(4, "onLuaDoSdkPay");
        JSONObject order = new JSONObject();
        for (String key : new String[] {"platformId", "userId", "serverId", "serverName", "serverTime", "roleId", "roleName",
                "goodsId", "goodsPrice", "goodsName", "goodsDesc", "productId", "uniqueId", "extbase64encode", "roleLevel",
                "currStone", "roleVipLevel", "factionName"}) {
            order.put(key, key + "-value");
        }
        String unpaid = unique("order");
        SdkAdapter.luaDoSdkPay(order.put("orderId", unpaid).put("payType", "2").toString());
        assertEquals("please wait", new JSONObject(luaGot(4)).getString("errmsg"));
        await(() -> "Topup fail errorCode:0".equals(topupLog()));
        assertEquals(userId, server.orders.get(unpaid).get("userId"));

        String paid = unique("order");
        server.markPaid(paid);
        SdkAdapter.luaDoSdkPay(order.put("orderId", paid).toString());
        await(() -> "Successfully topup".equals(topupLog()));

        SdkAdapter.luaDoSdkPay(order.put("orderId", unique("order")).put("payType", "1").toString());
        JSONObject refused = new JSONObject(luaGot(4));
        assertEquals("0", refused.getString("isSuccess"));
        assertEquals("pay type error:1", refused.getString("errmsg"));
    }
}
