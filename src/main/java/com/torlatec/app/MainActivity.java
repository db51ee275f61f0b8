/*
 * Hosts the Capacitor bridge, restores the stored secure-screen flag at creation and applies any
 * deferred icon switch when the app leaves the screen.
 */
package com.torlatec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Aplica FLAG_SECURE antes de super.onCreate si está guardado en preferencias.
        SharedPreferences prefs = getSharedPreferences(DisguisePlugin.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DisguisePlugin.KEY_SECURE_SCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Plugins are registered before super.onCreate, which builds the bridge that uses them.
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(DisguisePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Si el usuario solicitó cambio automático, aplicarlo al salir de pantalla.
        if (isChangingConfigurations() || isFinishing()) return;
        // Reached only when not rotating or finishing; the immediate path already cleared the
        // pending value before finishing the task.
        DisguisePlugin.applyPendingAliasIfAny(getApplicationContext());
    }
}
