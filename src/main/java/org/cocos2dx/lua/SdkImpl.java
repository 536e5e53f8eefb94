/*
 * Carries out the SDK operations that Lua requests through SdkAdapter, using an account SDK
 * singleton for login, logout, top-up and a floating button. Each operation reports back by
 * building a small JSON string and passing it to SdkAdapter.doLuaFunction under a fixed callback
 * name. Calls into the account SDK are posted to the UI thread through the context, which init
 * sets and which must be an AppActivity. Init, logout and pay send their Lua callback without
 * waiting for that UI-thread work to run. getMD5 is a standalone hashing helper.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.util.Log;

import com.garvitia.android.Garvitia;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.model.Account;
import com.garvitia.android.model.Payment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkImpl {

    /**
     * Created on the first getInstance call; SdkAdapter.init supplies its context.
     */
    private static SdkImpl impl = null;

    private Context context = null;

    private String SDK_NAME = "264";
    private String SDK_SUB_NAME = "11";
    private String SDK_SIGN = "haiwai01";
    private String SDK_BIN_VERSION = "102";
    private String SDK_LANG_NAME = "zhcn";

    /**
     * Built when the instance is constructed, from SDK_NAME's value at that moment.
     */
    private String LOG_TAG = "SdkImpl_" + SDK_NAME;

    /**
     * Set true on the first doSdkInit call and never reset, so the floating button is posted at
     * most once per process.
     */
    private boolean isSdkInit = false;

    public SdkImpl() {

    }

    public static SdkImpl getInstance() {
        if (impl == null) {
            impl = new SdkImpl();
        }
        return impl;
    }

    public void init(Context _ctx) {
        this.context = _ctx;
    }

    public String getSdkName() {
        return SDK_NAME;
    }

    public String getSdkSubName() {
        return SDK_SUB_NAME;
    }

    public String getSdkSign() {
        return SDK_SIGN;
    }

    public String getSdkBinVersion() {
        return SDK_BIN_VERSION;
    }

    public String getSdkLangName() {
        return SDK_LANG_NAME;
    }

    public void doSdkFlash(String params) {
        JSONObject json = new JSONObject();
        try {
            json.put("isSuccess","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkFlash",json.toString());
    }

    /**
     * Lua receives isSuccess "1" on every call, including repeated ones.
     */
    public void doSdkInit(final String params) {
        if(!isSdkInit){
            ((AppActivity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Garvitia.getInstance((AppActivity) context)
                            .showFloatingAction((AppActivity) context);
                }
            });
        }
        // Set right after posting and before the runnable executes, so a second call is ignored
        // even if the button is not yet shown.
        isSdkInit = true;
        JSONObject json = new JSONObject();
        try {
            json.put("isSuccess","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkInit",json.toString());
    }

    /**
     * Lua hears only from the SDK's callback, and both outcomes send onLuaDoSdkLogin with sdkLogin
     * "1".
     */
    public void doSdkLogin(final String params) {
        ((AppActivity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garvitia.getInstance((AppActivity) context).login((AppActivity) context, new AuthenticationListener() {
                    @Override
                    public void onAuthenticated(int aErrorCode, Account aAccount) {
                        // Error code 1 is treated as success. Any other code is reported as a
                        // failure; for example, code 3 gives errmsg "login failed, errorCode = 3".
                        if(aErrorCode == 1){
                            // The banner is opened before Lua is told of the successful login.
                            Garvitia.getInstance((AppActivity) context).openBanner((AppActivity) context);
                            Log.e(LOG_TAG,"login success!!");
                            JSONObject json = new JSONObject();
                            try {
                                json.put("sdkLogin","1");
                                json.put("isSuccess","1");
                                // userid and nickname come from the Account that the SDK passes to
                                // this callback.
                                json.put("userid",aAccount.getId());
                                json.put("nickname",aAccount.getUsername());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLogin",json.toString());
                        }else{
                            Log.e(LOG_TAG,"login failed!! errorCode = " + aErrorCode);
                            JSONObject json = new JSONObject();
                            try {
                                json.put("sdkLogin","1");
                                json.put("isSuccess","0");
                                json.put("errmsg","login failed, errorCode = " + aErrorCode);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLogin",json.toString());
                        }
                    }
                });

            }
        });
    }

    /**
     * Get MD5 value of given string as lowercase hex, or null on failure.
     */
    public static String getMD5(String string) {
        String md5 = null;
        byte[] bytes = null;

        try {

            // Java platforms must support both MD5 and UTF-8, so the two catch branches are not
            // expected to run.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            bytes = messageDigest.digest(string.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return md5;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return md5;
        }

        StringBuilder md5Builder = new StringBuilder(bytes.length * 2);

        // The mask & 0xFF turns the signed byte into 0..255, and values below 0x10 get a leading
        // zero. Byte -1 gives 255, written "ff"; byte 0x0a gives 10, written "0a". A 16-byte
        // digest therefore gives 32 characters.
        for (byte b : bytes) {
            if ((b & 0xFF) < 0x10) md5Builder.append("0");
            md5Builder.append(Integer.toHexString(b & 0xFF));
        }
        md5 = md5Builder.toString();

        return md5;
    }

    /**
     * Makes no check: it always reports sdkLoginVerify "0" together with isSuccess "1".
     */
    public void doSdkLoginVerify(String params) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdkLoginVerify","0");
            json.put("isSuccess","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginVerify",json.toString());
    }

    /**
     * Lua is told the logout succeeded straight away; the SDK's own result is only logged.
     */
    public void doSdkLogout(String params) {
        ((AppActivity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garvitia.getInstance((AppActivity) context).logout((AppActivity) context, new AuthenticationListener() {
                    @Override
                    public void onAuthenticated(int aErrorCode, Account aAccount) {
                        if(aErrorCode == 1){
                            Log.e(LOG_TAG,"logout success?");
                        }else {
                            Log.e(LOG_TAG,"logout failed?");
                        }
                    }
                });
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("sdkLogout","1");
            json.put("isSuccess","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLogout",json.toString());
    }

    /**
     * params must be JSON holding all twenty keys as values getString accepts. A missing key
     * throws JSONException, which is caught at the end, and then Lua gets no onLuaDoSdkPay
     * callback at all.
     */
    public void doSdkPay(String params) {
        try {
            JSONObject data = new JSONObject(params);
            final String platformId = data.getString("platformId");      //平台id
            final String userId = data.getString("userId");              //用户唯一id
            final String serverId = data.getString("serverId");          //服务器唯一id
            final String serverName = data.getString("serverName");      //服务器名称
            final String serverTime = data.getString("serverTime");      //服务器时间
            final String roleId = data.getString("roleId");              //角色id
            final String roleName = data.getString("roleName");          //角色姓名
            final String goodsId = data.getString("goodsId");            //商品类型id
            final String goodsPrice = data.getString("goodsPrice");      //商品价格
            final String goodsName = data.getString("goodsName");        //商品名称
            final String goodsDesc = data.getString("goodsDesc");        //商品描述
            final String productId = data.getString("productId");
            final String orderId = data.getString("orderId");            //订单id
            final String uniqueId = data.getString("uniqueId");
            final String extbase64encode = data.getString("extbase64encode");
            final String payType = data.getString("payType");            // 2 is valid
            final String roleLevel = data.getString("roleLevel");        //角色等级
            final String currStone = data.getString("currStone");
            final String roleVipLevel = data.getString("roleVipLevel");
            final String factionName = data.getString("factionName");

            // Only "2" starts a top-up. Any other value is echoed back as a failure; for example,
            // "1" gives errmsg "pay type error:1".
            if(payType.equals("2")){
                ((AppActivity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The arguments are positional, in this order: orderId, serverId,
                        // serverName, roleLevel, roleId, roleName, goodsId, goodsName,
                        // extbase64encode.
                        Garvitia.getInstance((AppActivity) context).topup((AppActivity) context, orderId, serverId, serverName, roleLevel, roleId, roleName, goodsId, goodsName, extbase64encode, new TopupListener() {
                            @Override
                            public void onTopupComplete(int aErrorCode, Payment aPayment) {
                                // The top-up result is only logged; Lua gets no further callback
                                // from here.
                                if (aErrorCode == 1) {
                                    // Topup process completed
                                    Log.e(LOG_TAG,"Successfully topup");
                                } else {
                                    // Topup process error
                                    Log.e(LOG_TAG,"Topup fail errorCode:"+aErrorCode);
                                }
                            }
                        });
                    }
                });
                JSONObject json = new JSONObject();
                try {
                    json.put("payType",payType);
                    // isSuccess "1" with "please wait" means the request was handed to the SDK,
                    // not that payment finished.
                    json.put("isSuccess","1");
                    json.put("errmsg","please wait");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkPay",json.toString());
            }else{
                JSONObject json = new JSONObject();
                try {
                    json.put("payType",payType);
                    json.put("isSuccess","0");
                    json.put("errmsg","pay type error:"+payType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkPay",json.toString());
            }

        } catch (Exception e) {
            // Any other runtime error in parsing or posting is printed and swallowed.
            e.printStackTrace();
        }
    }

    /**
     * Like the next three methods, this one sends its Lua callback an empty string whatever params
     * holds.
     */
    public void doSdkSubmitData(String params) {
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkSubmitData","");
    }

    public void doSdkExtra(String params) {
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkExtra","");
    }

    public void doSdkLoginBefore(String params) {
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginBefore","");
    }

    public void doSdkLoginAfter(String params) {
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginAfter","");
    }

    /**
     * Empty hook, reached through SdkAdapter.onKeyDown.
     */
    public void onKeyDown() {

    }

    /**
     * Empty hook, reached through SdkAdapter.onDestroy.
     */
    public void onDestroy() {

    }

    public void doSdkExit(String params) {
        // Ends the app's own process at once.
        android.os.Process.killProcess(android.os.Process.myPid());
        SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkExit","");
    }

}
