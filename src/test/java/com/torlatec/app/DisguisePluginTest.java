/*
 * The Disguise plugin's jobs, called from the web layer.
 */
package com.torlatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DisguisePluginTest extends WebLayerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    /**
     * The two launcher components whose enabled state the plugin switches; launcher() reports
     * which of them the system currently lists.
     */
    private final ComponentName normal = new ComponentName(app, "com.torlatec.app.MainActivityNormal");
    private final ComponentName calculator = new ComponentName(app, "com.torlatec.app.MainActivityCalculator");
    /**
     * The preference file the plugin itself writes, holding pending_alias and secure_screen.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TorlaTecDisguise", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        start();
    }

    /** The launcher entries the system lists for this package. */
    private List<String> launcher() {
        // Resolves MAIN/LAUNCHER activities of this package only; the returned class names show
        // which component is enabled.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) names.add(info.activityInfo.name);
        return names;
    }

    @Test
    public void deferredSwitchIsAppliedOnceOnStop() throws Exception {
        // Without closeTask the switch is only stored as pending_alias = "calculator"; the
        // launcher keeps the normal entry until the activity stops.
        JSONObject reply = call("Disguise", "setCamouflageMode", "{\"enabled\":true}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("calculator", prefs.getString("pending_alias", null));
        assertEquals(List.of(normal.getClassName()), launcher());

        // onStop applies the pending choice and removes the key, so the calculator becomes the
        // only launcher entry.
        controller.pause().stop();
        assertEquals(List.of(calculator.getClassName()), launcher());
        assertFalse(prefs.contains("pending_alias"));
        assertTrue(call("Disguise", "getCamouflageStatus", "{}").getJSONObject("data").getBoolean("aliasEnabled"));

        // Nothing is pending any more: a second onStop leaves the launcher as it finds it.
        pm.setComponentEnabledSetting(normal, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // normal was re-enabled by hand; with no pending choice, another stop cycle must leave
        // both components ENABLED.
        controller.restart().resume().pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(normal));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calculator));
    }

    @Test
    public void immediateSwitchGoesThroughTheServiceAfterItsDelay() throws Exception {
        // The calculator shows and a deferred choice waits.
        DisguisePlugin.applyAliasSwitch(app, true, false);
        // Starts from a shown calculator with a deferred choice stored, so the immediate switch
        // below must also clear that pending choice.
        call("Disguise", "setCamouflageMode", "{\"enabled\":true}");

        // closeTask true switches at once through IconSwitchService and finishes the activity
        // instead of waiting for onStop.
        JSONObject reply = call("Disguise", "setCamouflageMode", "{\"enabled\":false,\"closeTask\":true}");
        assertTrue(reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("enabled"));
        assertFalse(prefs.contains("pending_alias"));
        // The plugin's thread posts the finish after its reply: wait for that thread, then run it.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // execute queues the countdown on the plugin's thread behind the earlier work, so once it
        // fires the finish has been posted to the main looper.
        activity.getBridge().execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IconSwitchService.class.getName(), started.getComponent().getClassName());
        // The default is true, so reading false shows the extra was set to ask for the normal
        // icon.
        assertFalse(started.getBooleanExtra(IconSwitchService.EXTRA_ENABLE_CALCULATOR, true));
        // resolveService finds the service in the manifest, so the system can start it with this
        // intent.
        assertNotNull(pm.resolveService(started, 0));

        // The system's part: it starts the service with that intent.
        Robolectric.buildService(IconSwitchService.class, started).create().startCommand(0, 1);
        // At 899 ms the calculator is still the launcher entry; one more millisecond, 900 in all,
        // brings the normal entry back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(899));
        assertEquals(List.of(calculator.getClassName()), launcher());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(normal.getClassName()), launcher());
    }

    @Test
    public void secureScreenFollowsTheChoiceAndIsReported() throws Exception {
        assertTrue(call("Disguise", "setSecureScreen", "{\"enabled\":true}").getBoolean("success"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(prefs.getBoolean("secure_screen", false));
        JSONObject status = call("Disguise", "getCamouflageStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("secureScreen"));
        // No alias switch was made, so aliasEnabled stays false while secureScreen is true.
        assertFalse(status.getBoolean("aliasEnabled"));

        call("Disguise", "setSecureScreen", "{\"enabled\":false}");
        // Disabling clears the window flag; the default of true in the next check proves false was
        // actually stored.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(prefs.getBoolean("secure_screen", true));
    }

    @Test
    public void hashSecretSaltsTheSecretAndRequiresOne() throws Exception {
        // The fixed hex pins the output for secret "x" with salt "ab"; any change to how the salt
        // is combined or the result encoded changes it.
        JSONObject reply = call("Disguise", "hashSecret", "{\"secret\":\"x\",\"salt\":\"ab\"}");
        assertEquals("e4dd0d6af4d21c837f4d87514f286ab1d78e2c27428165240399e0daeee0bbda",
            reply.getJSONObject("data").getString("hash"));

        // An empty secret is refused even when a salt is given.
        reply = call("Disguise", "hashSecret", "{\"secret\":\"\",\"salt\":\"ab\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("El secreto es obligatorio", reply.getJSONObject("error").getString("message"));
    }
}
