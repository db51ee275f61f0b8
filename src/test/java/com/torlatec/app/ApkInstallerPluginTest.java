/*
 * The ApkInstaller plugin's jobs, called from the web layer. The test plays DownloadManager.
 */
package com.torlatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest extends WebLayerTest {
    /**
     * MIME type the installer intent must carry; assertInstallerStartedFor compares it against the
     * type of the started VIEW intent.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Robolectric's application for the current test; the helpers reach the package manager, the
     * app directories and the queue of started activities through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Data of the last non-reply message that replyTo skipped, so a test can check the final
     * progress event sent before the plugin's reply; only replyTo sets it.
     */
    private JSONObject lastEvent;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots per authority for the JVM's life; Robolectric gives each
        // test new directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection opens it; clearing it before start()
        // makes content URIs resolve against this test's new directories rather than roots cached
        // by an earlier test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        start();
    }

    private void allowInstalls(boolean allowed) {
        // Sets what PackageManager.canRequestPackageInstalls() returns, which decides whether the
        // plugin reports the permission, opens settings or refuses a download.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Creates the directory if needed and writes a two-byte stub named update.apk; the assertions
     * compare only the file's name, never its content.
     */
    private static File apk(File dir) throws Exception {
        dir.mkdirs();
        File file = new File(dir, "update.apk");
        Files.write(file.toPath(), new byte[] {'P', 'K'});
        return file;
    }

    private void assertInstallerStartedFor(File apk) {
        // Takes the next started activity off the shadow's queue, so each call checks a different
        // start; if nothing was started, intent is null and getAction throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK_TYPE, intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.torlatec.app.fileprovider", intent.getData().getAuthority());
        // Only the suffix is compared, since the URI path also carries the provider's root segment
        // before the file name.
        assertTrue(intent.getData().getPath().endsWith(apk.getName()));
        // The read grant is what lets the installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void assertSettingsOpened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Settings must open on this package's own unknown-sources page, as the package: data URI
        // shows.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals(Uri.parse("package:com.torlatec.app"), intent.getData());
    }

    /**
     * Asserts that the reply failed and returns error.message; failed replies carry no data
     * object.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void installApkTakesAPathOrAFileUri() throws Exception {
        File inFiles = apk(app.getFilesDir());
        File inCache = apk(app.getCacheDir());
        File inExternal = apk(app.getExternalFilesDir(null));
        String[] options = {
            "{\"filePath\":\"" + inFiles + "\"}",
            "{\"filePath\":\"file://" + inCache + "\"}",
            "{\"fileUri\":\"" + Uri.fromFile(inExternal) + "\"}",
        };
        File[] files = {inFiles, inCache, inExternal};
        // options and files are parallel arrays; each successful call must start exactly one
        // installer activity, for the file at the same index.
        for (int i = 0; i < options.length; i++) {
            assertTrue(call("ApkInstaller", "installApk", options[i]).getJSONObject("data").getBoolean("success"));
            assertInstallerStartedFor(files[i]);
        }

        // With neither key given the call is refused before any file check.
        assertEquals("filePath o fileUri es requerido", error(call("ApkInstaller", "installApk", "{}")));
        File missing = new File(app.getFilesDir(), "missing.apk");
        assertEquals("El archivo APK no existe en: " + missing,
            error(call("ApkInstaller", "installApk", "{\"filePath\":\"" + missing + "\"}")));
        // The three starts above were consumed, so a null here shows neither failing call started
        // an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installPermissionIsReportedAndRequestedOnlyWhileMissing() throws Exception {
        allowInstalls(false);
        assertFalse(call("ApkInstaller", "checkInstallPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // Without the permission, the request reports requested true and opens the settings page.
        assertTrue(call("ApkInstaller", "requestInstallPermission", "{}").getJSONObject("data").getBoolean("requested"));
        assertSettingsOpened();

        allowInstalls(true);
        assertTrue(call("ApkInstaller", "checkInstallPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // Once installs are allowed, the request opens nothing; its reply is not checked.
        call("ApkInstaller", "requestInstallPermission", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadIsRefusedWithoutUrlOrPermission() throws Exception {
        allowInstalls(false);
        // An empty url string counts as missing.
        assertEquals("URL es requerida", error(call("ApkInstaller", "downloadAndInstall", "{\"url\":\"\"}")));
        // With a url but no permission the call fails with the code PERMISSION_REQUIRED, and
        // settings open as in requestInstallPermission.
        assertEquals("PERMISSION_REQUIRED",
            error(call("ApkInstaller", "downloadAndInstall", "{\"url\":\"https://example.com/a.apk\"}")));
        assertSettingsOpened();
    }

    /** Starts a download with a listener added, and returns DownloadManager's request once it reports progress. */
    private ShadowDownloadManager.ShadowRequest startDownload(String listenerId) throws Exception {
        allowInstalls(true);
        // addListener is sent first, so in a fresh test its id is "1" and progress events come
        // back under that callback id.
        assertEquals(listenerId, send("ApkInstaller", "addListener", "{\"eventName\":\"downloadProgress\"}"));
        // send rather than call: the reply to downloadAndInstall, id "2", comes only once the
        // download ends, and replyTo("2") waits for it later.
        send("ApkInstaller", "downloadAndInstall", "{\"url\":\"https://example.com/a.apk\"}");
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Polls up to about 5 s (500 × 10 ms), because the request reaches DownloadManager only
        // after the plugin has handled the message.
        for (int i = 0; i < 500 && dm.getRequestCount() == 0; i++) Thread.sleep(10);
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals(Uri.parse("https://example.com/a.apk"), request.getUri());
        File target = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "torlatec_update.apk");
        assertEquals(Uri.fromFile(target), request.getDestination());

        // 50 of 200 bytes with status RUNNING must be reported as 50 / 200 = 25 percent.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        JSONObject event = nextMessage();
        assertEquals(listenerId, event.getString("callbackId"));
        assertEquals("downloading", event.getJSONObject("data").getString("stage"));
        assertEquals(25, event.getJSONObject("data").getInt("percentage"));
        return request;
    }

    /** Reads the bridge's messages up to the reply to callId, keeping the last event before it. */
    private JSONObject replyTo(String callId) throws Exception {
        JSONObject message;
        // Any message whose callbackId is not callId is an event from the listener; each one
        // overwrites lastEvent, so the loop ends holding the last event before the reply.
        while (!callId.equals((message = nextMessage()).getString("callbackId"))) {
            lastEvent = message.getJSONObject("data");
        }
        return message;
    }

    @Test
    public void downloadThenInstall() throws Exception {
        ShadowDownloadManager.ShadowRequest request = startDownload("1");
        File target = new File(request.getDestination().getPath());
        // The file is written where DownloadManager would have put it before success is reported,
        // so the plugin finds it when it goes on to install.
        Files.write(target.toPath(), new byte[] {'P', 'K'});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Id "2" is downloadAndInstall's; the event just before its reply must be the installing
        // stage.
        JSONObject reply = replyTo("2");
        assertEquals("installing", lastEvent.getString("stage"));
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
        assertInstallerStartedFor(target);
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        ShadowDownloadManager.ShadowRequest request = startDownload("1");
        request.setStatus(DownloadManager.STATUS_FAILED);

        JSONObject reply = replyTo("2");
        assertEquals("error", lastEvent.getString("stage"));
        assertTrue(lastEvent.getString("error").startsWith("Fallo en la descarga"));
        // The reply's error message repeats the one in the error event.
        assertEquals(lastEvent.getString("error"), error(reply));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelledDownloadIsReported() throws Exception {
        startDownload("1");
        // Cancelling from the notification removes the download's row, as remove does.
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0);

        // A download row that disappears is reported as a failed reply with the cancellation
        // message, and no installer starts.
        assertEquals("La descarga fue cancelada", error(replyTo("2")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
