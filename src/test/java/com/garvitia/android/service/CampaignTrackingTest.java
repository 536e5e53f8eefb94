package com.garvitia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.util.Map;

import org.cocos2dx.lua.AppTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingTest extends AppTestBase {

    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private Map<String, String> awaitCampaign(int count) throws InterruptedException {
        await(() -> server.campaigns.size() >= count);
        return server.campaigns.get(count - 1);
    }

    @Test
    public void installReferrerBroadcastPostsTheHit() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        int before = server.campaigns.size();
        activity.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=test"));
        Map<String, String> hit = awaitCampaign(before + 1);
        assertEquals("1", hit.get("g"));
        assertEquals("utm_source=test", hit.get("tracker"));
        assertEquals("device-42", hit.get("device_id_android"));
        assertTrue(hit.containsKey("device_id_telephony"));
    }

    @Test
    public void missingReferrerStillPostsAndOtherActionsPostNothing() throws Exception {
        int before = server.campaigns.size();
        new MyTrackerCampaignListenerService().onReceive(activity, new Intent("other").putExtra("referrer", "ignored"));
        activity.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("other", "x"));
        Map<String, String> hit = awaitCampaign(before + 1);
        assertEquals("1", hit.get("g"));
        assertFalse(hit.containsKey("tracker"));
        Thread.sleep(200);
        assertEquals(before + 1, server.campaigns.size());
    }
}
