/*
 * Installs an APK on Android from a Capacitor call, either from a local path or URI, or after
 * downloading it with the system DownloadManager into the app's external downloads folder. Both
 * paths end in launchPackageInstaller, which opens the system installer through a FileProvider
 * content URI and resolves the call with success true. During a download, a background thread
 * polls DownloadManager and sends "downloadProgress" events, then resolves or rejects the held
 * call. On Android O and later, separate methods report or request the per-app "install unknown
 * apps" setting.
 */
package com.torlatec.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    /**
     * Holds -1 until the first enqueue, and each downloadAndInstall call overwrites it. The
     * monitor thread gets its own copy as queryId, so a later download does not redirect an
     * earlier monitor.
     */
    private long downloadId = -1;
    private BroadcastReceiver onDownloadCompleteReceiver;

    @PluginMethod
    public void installApk(PluginCall call) {
        String filePath = call.getString("filePath");
        String fileUri = call.getString("fileUri");

        // The call is rejected only when both inputs are null or empty. When both are given,
        // filePath wins.
        if ((filePath == null || filePath.isEmpty()) && (fileUri == null || fileUri.isEmpty())) {
            call.reject("filePath o fileUri es requerido");
            return;
        }

        try {
            Context context = getContext();
            File apkFile = null;

            if (filePath != null && !filePath.isEmpty()) {
                String cleanPath = filePath;
                if (cleanPath.startsWith("file://")) {
                    cleanPath = cleanPath.substring("file://".length());
                }
                apkFile = new File(cleanPath);
            } else {
                Uri uri = Uri.parse(fileUri);
                // A file-scheme URI contributes its decoded path. Any other string is used
                // verbatim as a file path.
                if ("file".equals(uri.getScheme())) {
                    apkFile = new File(uri.getPath());
                } else {
                    apkFile = new File(fileUri);
                }
            }

            // Checking here rejects a missing file with its absolute path, before any FileProvider
            // lookup runs.
            if (!apkFile.exists()) {
                call.reject("El archivo APK no existe en: " + apkFile.getAbsolutePath());
                return;
            }

            // The call is not resolved here. launchPackageInstaller resolves or rejects it.
            launchPackageInstaller(context, apkFile, call);

        } catch (Exception e) {
            call.reject("Error al iniciar el instalador de APK: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void checkInstallPermission(PluginCall call) {
        Context context = getContext();
        boolean canInstall = false;
        // canRequestPackageInstalls exists from API 26. Below that, the code simply reports
        // granted as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canInstall = context.getPackageManager().canRequestPackageInstalls();
        } else {
            canInstall = true;
        }

        JSObject ret = new JSObject();
        ret.put("granted", canInstall);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestInstallPermission(PluginCall call) {
        Context context = getContext();
        // Opens the settings screen for this package only when install permission is missing. It
        // does not wait for the user, so "requested" is true on every path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // Required so startActivity works when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        JSObject ret = new JSObject();
        ret.put("requested", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String urlString = call.getString("url");
        if (urlString == null || urlString.isEmpty()) {
            call.reject("URL es requerida");
            return;
        }

        Context context = getContext();

        // Same check as requestInstallPermission, but the download is abandoned with code
        // PERMISSION_REQUIRED so the web side can retry after the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                call.reject("PERMISSION_REQUIRED", "Se requiere permiso para instalar aplicaciones desconocidas. Por favor actívalo y regresa a la app.");
                return;
            }
        }

        try {
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir can return null, in which case directory creation is skipped.
            if (downloadDir != null && !downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            // A fixed name means each update replaces the previous one. The old copy is deleted
            // first so the installer opens only the fresh download.
            final File apkFileLocal = new File(downloadDir, "torlatec_update.apk");

            if (apkFileLocal.exists()) {
                apkFileLocal.delete();
            }

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                call.reject("DownloadManager no disponible en este dispositivo");
                return;
            }

            Uri uri = Uri.parse(urlString);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("TorlaTec");
            request.setDescription("Descargando actualización oficial...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(apkFileLocal));
            request.setMimeType("application/vnd.android.package-archive");

            // enqueue hands the transfer to the system service and returns its id. The call stays
            // open until the monitor settles it.
            downloadId = dm.enqueue(request);

            startProgressMonitor(context, dm, downloadId, apkFileLocal, call);

        } catch (Exception e) {
            // Uses the same event shape as the monitor's failure event, so listeners can treat
            // both errors alike.
            JSObject error = new JSObject();
            error.put("percentage", 0);
            error.put("stage", "error");
            error.put("error", e.getMessage());
            notifyListeners("downloadProgress", error);

            call.reject("Error al programar la descarga en DownloadManager: " + e.getMessage(), e);
        }
    }

    /**
     * Runs one query per pass on a new thread, every 250 ms. It stops on success, failure, a
     * missing row, or an interrupt. Paused or other statuses loop without sending an event.
     */
    private void startProgressMonitor(Context context, DownloadManager dm, long queryId, File apkFileLocal, PluginCall call) {
        new Thread(() -> {
            boolean isDownloading = true;
            while (isDownloading) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(queryId);
                Cursor cursor = dm.query(query);

                if (cursor != null && cursor.moveToFirst()) {
                    int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int bytesSoFarColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int totalBytesColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                    // Missing columns fall back to defaults. Status -1 matches no branch, so
                    // polling continues.
                    long bytesSoFar = (bytesSoFarColumnIndex != -1) ? cursor.getLong(bytesSoFarColumnIndex) : 0;
                    long totalBytes = (totalBytesColumnIndex != -1) ? cursor.getLong(totalBytesColumnIndex) : 0;
                    int status = (statusColumnIndex != -1) ? cursor.getInt(statusColumnIndex) : -1;
                    int reason = (reasonColumnIndex != -1) ? cursor.getInt(reasonColumnIndex) : 0;

                    // The cursor is closed before branching, so it is not held while events are
                    // sent or the installer starts.
                    cursor.close();

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        isDownloading = false;

                        JSObject progress = new JSObject();
                        progress.put("percentage", 100);
                        // When the total size is not positive, bytesSoFar is reported as both
                        // loaded and total.
                        progress.put("loadedBytes", totalBytes > 0 ? totalBytes : bytesSoFar);
                        progress.put("totalBytes", totalBytes > 0 ? totalBytes : bytesSoFar);
                        progress.put("stage", "installing");
                        notifyListeners("downloadProgress", progress);

                        // This posts the installer start and settles the call. The break ends the
                        // thread.
                        launchPackageInstaller(context, apkFileLocal, call);
                        break;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        isDownloading = false;
                        // Embeds the numeric DownloadManager reason code in the message.
                        String reasonStr = "Fallo en la descarga (código de error: " + reason + ")";

                        JSObject errorProgress = new JSObject();
                        errorProgress.put("percentage", 0);
                        errorProgress.put("stage", "error");
                        errorProgress.put("error", reasonStr);
                        notifyListeners("downloadProgress", errorProgress);

                        call.reject(reasonStr);
                        break;
                    } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                        // For example, 512000 of 1024000 bytes gives (100*512000)/1024000 = 50.
                        // The cap of 99 keeps 100 for the success event only, and an unknown total
                        // shows 0.
                        int pct = (totalBytes > 0) ? (int) Math.min(99, (100 * bytesSoFar) / totalBytes) : 0;

                        JSObject progress = new JSObject();
                        progress.put("percentage", pct);
                        progress.put("loadedBytes", bytesSoFar);
                        progress.put("totalBytes", totalBytes);
                        progress.put("stage", "downloading");
                        notifyListeners("downloadProgress", progress);
                    }
                } else {
                    // A null or empty cursor means no row exists for this id.
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The row is gone: the download was cancelled or removed.
                    call.reject("La descarga fue cancelada");
                    break;
                }

                try {
                    // Sets the pace of about four progress events per second while a download is
                    // running or pending.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // Polling stops after this pass, and nothing more is sent to the call or to
                    // listeners.
                    isDownloading = false;
                }
            }
        }).start();
    }

    /**
     * Called from the plugin thread by installApk and from the monitor thread after a download.
     * The runnable carries the whole start sequence, so it can be moved to the UI thread.
     */
    private void launchPackageInstaller(Context context, File apkFileLocal, PluginCall call) {
        Runnable startInstaller = () -> {
            try {
                // The authority must match a FileProvider declared with this suffix, and the file
                // must lie under one of its configured paths. Otherwise getUriForFile throws, and
                // the catch below rejects the call.
                String authority = context.getPackageName() + ".fileprovider";
                Uri fileUri = FileProvider.getUriForFile(context, authority, apkFileLocal);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                // Lets the installer read the content URI, which it could not otherwise open.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);

                JSObject ret = new JSObject();
                ret.put("success", true);
                // Success means the installer screen was started, not that the package was
                // installed.
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Error al iniciar el instalador de APK: " + e.getMessage(), e);
            }
        };

        // Prefers the UI thread when an Activity is attached. Otherwise the runnable runs on the
        // calling thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(startInstaller);
        } else {
            startInstaller.run();
        }
    }
}
