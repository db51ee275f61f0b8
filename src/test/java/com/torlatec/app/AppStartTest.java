/*
 * The start: MainActivity comes up as on a device and the web layer reaches its plugins.
 */
package com.torlatec.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends WebLayerTest {
    @Test
    public void startsWithPluginsAndStoredSecureScreen() throws Exception {
        // commit writes synchronously, so secure_screen is already true when start() creates
        // MainActivity and reads it.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("TorlaTecDisguise", Context.MODE_PRIVATE)
            .edit().putBoolean("secure_screen", true).commit();

        start();

        assertNotNull(activity.getBridge().getPlugin("Disguise"));
        assertNotNull(activity.getBridge().getPlugin("ApkInstaller"));
        // FLAG_SECURE on the window shows the stored choice was applied at startup, with no plugin
        // call made.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // The status call reads the same stored preference back through the bridge.
        JSONObject reply = call("Disguise", "getCamouflageStatus", "{}");
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("secureScreen"));
    }
}
