/*
 * Catches the install-referrer broadcast, collects the referrer string, the telephony device ID
 * and the Android ID, and posts them as a form to the campaign tracking URL. onReceive reads the
 * extras and the two IDs and hands everything to okHttpSolo. okHttpSolo builds a POST request,
 * sends it with a newly created OkHttpClient and returns before any reply arrives. The reply is
 * read and logged in the callback, and a failed call is only logged. The referrer field is
 * overwritten by each matching broadcast.
 */
package com.garvitia.android.service;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.HttpMethod;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.manager.net.RequestFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyTrackerCampaignListenerService extends BroadcastReceiver {

    /**
     * Timeouts are in milliseconds (15000 connect, 20000 read, 10000 write) and are applied by
     * getClient.
     */
    public static final int HttpConnectionTimeout = 15 * 1000;
    public static final int HttpReadTimeout = 20 * 1000;
    public static final int HttpWriteTimeout = 10 * 1000;

    private static final String TAG = "Indo.Tracker";
    private RequestListener mListener;
    /**
     * Starts as an empty string, but becomes null when a matching broadcast carries extras without
     * a "referrer" key.
     */
    private String referrer = "";
    private OkHttpClient mOkHttpClient;
    private Activity mActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        ILog.e(TAG, "Intent Get Action : " + intent.getAction());
        // Only the install-referrer action is handled; any other action is logged and nothing else
        // happens.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Bundle.getString returns null for a missing key, and that null travels on to
                // okHttpSolo.
                referrer = extras.getString("referrer");
                ILog.e(TAG, "Referer : " + referrer);

                // Stays empty if anything in the try block throws, for example a SecurityException
                // when READ_PHONE_STATE is not granted.
                String device_id_telephony = "";
                try {
                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // the permission check result is not used
                    if (Build.VERSION.SDK_INT > 21) {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                    }
                    // get Device Id Telephony
                    device_id_telephony = String.valueOf(tManager.getDeviceId());

                } catch(Exception e) {
                    // no permission or other run time exception
                }

                // get Device Id Android
                String device_id_android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String url = RequestFactory.CAMPAIGN_TRACKING_URL;
                // The request is enqueued asynchronously, so onReceive returns without waiting for
                // the network.
                okHttpSolo(context, intent, url, referrer, device_id_android, device_id_telephony);
            }
        }
    }

    /**
     * Build a client from mOkHttpClient with the fixed timeouts and no cache.
     */
    private OkHttpClient getClient() {
        // newBuilder shares mOkHttpClient's connection pool and dispatcher, and overrides only the
        // timeouts and the cache.
        return mOkHttpClient.newBuilder()
                .connectTimeout(HttpConnectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(HttpReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpWriteTimeout, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();

    }

    private void okHttpSolo(Context context, Intent intent, String url, String referrer, String device_id_android, String device_id_telephony){

        ILog.e(TAG, "URL : " + url);
        ILog.e(TAG, "Tracker : " + referrer);
        ILog.e(TAG, "Device ID Android : " + device_id_android);
        ILog.e(TAG, "Device ID Telephony : " + device_id_telephony);

        try {
            HttpMethod method = HttpMethod.POST;
            // Insertion order is kept, so the form fields go out as g, tracker, device_id_android,
            // device_id_telephony.
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            // fill parameter
            params.put("g", StringResourceReader.getGameId(context));
            params.put("tracker", referrer);
            params.put("device_id_android", device_id_android);
            params.put("device_id_telephony", device_id_telephony);

            // A brand-new client with OkHttp's default settings, so the timeout constants above do
            // not apply to this call.
            final OkHttpClient client = new OkHttpClient();
            final Request.Builder requestBuilder = new Request.Builder();
            // Joins the entries as key=value pairs separated by '&'. With four entries, index
            // reaches 1, 2 and 3 below size 4, so three separators are added and none trails.
            int index = 0;
            StringBuilder sb = new StringBuilder();
            if(params != null){
                for(Map.Entry<String, String> param : params.entrySet()){
                    sb.append(param.getKey()).append("=").append(param.getValue());
                    index++;
                    if(index < params.size()){
                        sb.append("&");
                    }
                }
            }
            // FORCE_NETWORK sends no-cache, so the request is never answered from a local cache.
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            requestBuilder.url(url);
            // method is fixed to POST just above, so this branch always runs.
            if(HttpMethod.POST == method){
                FormBody.Builder formBody = new FormBody.Builder();
                for(Map.Entry<String, String> param : params.entrySet()){
                    // Entries whose key or value is null are dropped; for example, a missing
                    // referrer means no tracker field. FormBody URL-encodes the rest.
                    if(param != null && param.getKey() != null && param.getValue() != null){
                        formBody.add(param.getKey(), param.getValue());
                    }
                }
                requestBuilder.post(formBody.build());
            }
            final Request request = requestBuilder.build();

            // enqueue runs the call on OkHttp's dispatcher thread, and both callbacks run on that
            // background thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    Log.v("/b/", "onFailure");
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // Reads the whole body, and closes it, before the response is logged.
                    response.body().bytes();
                    // Response.toString shows the protocol, status code, message and URL, not the
                    // body.
                    ILog.e(TAG, "Response : " + response);
                }
            });
        } catch(Exception e){
            // Any exception while the request is built, such as a malformed URL rejected by
            // Request.Builder, ends the method silently.
            return;
        }




    }
}
