/*
 * Exposes to JavaScript three things: a launcher-icon switch between two activity aliases, a
 * screenshot-blocking window flag and a salted SHA-256 helper. Alias changes take one of two
 * paths. The immediate path hands the switch to IconSwitchService and closes the task. The
 * deferred path stores a pending choice in shared preferences for MainActivity.onStop to apply
 * through applyPendingAliasIfAny. Both paths end in applyAliasSwitch. The secure-screen choice
 * lives in the same preferences file, so it survives restarts and getCamouflageStatus can report
 * it.
 */
package com.torlatec.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Plugin Capacitor para el modo DISFRAZ en Android.
 *
 * Funciones:
 *  - setCamouflageMode: programa el cambio de icono normal/calculadora.
 *  - setSecureScreen:   activa FLAG_SECURE (evita capturas/preview en recientes).
 */
@CapacitorPlugin(name = "Disguise")
public class DisguisePlugin extends Plugin {

    /**
     * Preference file shared with MainActivity.
     */
    public static final String PREFS_NAME = "TorlaTecDisguise";
    /**
     * Holds "calculator" or "normal" while a deferred switch waits for the app to leave the
     * screen; when absent, nothing is pending.
     */
    public static final String KEY_PENDING_ALIAS = "pending_alias";
    public static final String KEY_SECURE_SCREEN = "secure_screen";
    /**
     * applyAliasSwitch enables one of these aliases and disables the other.
     */
    private static final String ALIAS_NORMAL = "com.torlatec.app.MainActivityNormal";
    private static final String ALIAS_CALCULATOR = "com.torlatec.app.MainActivityCalculator";

    @PluginMethod
    public void setCamouflageMode(PluginCall call) {
        Boolean enabledValue = call.getBoolean("enabled", false);
        Boolean closeTaskValue = call.getBoolean("closeTask", false);
        boolean enableCalculator = enabledValue != null && enabledValue;
        boolean closeTask = closeTaskValue != null && closeTaskValue;
        try {
            Context appCtx = getContext().getApplicationContext();

            // The immediate path first drops any pending deferred choice, so a later onStop cannot
            // reapply an older value over this one.
            if (closeTask) {
                // Cambio inmediato solicitado por el usuario: no depende de onStop.
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PENDING_ALIAS)
                    .apply();

                // The service switches after a delay and may let the system kill the app, which is
                // why the task is finished right after.
                Intent switchIntent = new Intent(appCtx, IconSwitchService.class);
                switchIntent.putExtra(IconSwitchService.EXTRA_ENABLE_CALCULATOR, enableCalculator);
                appCtx.startService(switchIntent);

                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("enabled", enableCalculator);
                // Resolve before finishing the task so the JavaScript side still receives the
                // result.
                call.resolve(ret);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> getActivity().finishAndRemoveTask());
                }
                return;
            }

            // Cambio automático: se aplica al salir de la app para no destruirla ahora.
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_ALIAS, enableCalculator ? "calculator" : "normal")
                .commit();

            // The commit above writes synchronously, so the pending value is stored before success
            // is reported.
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("enabled", enableCalculator);
            call.resolve(ret);

        } catch (Exception e) {
            call.reject("No se pudo programar el cambio de ícono: " + e.getMessage(), e);
        }
    }

    /**
     * Applies and clears a deferred choice only once, because the key is removed before switching
     * and a second onStop finds nothing. Any stored value other than "calculator" selects the
     * normal alias. Errors are swallowed so onStop never throws. It shares the class lock with
     * applyAliasSwitch.
     */
    public static synchronized void applyPendingAliasIfAny(Context context) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String pending = prefs.getString(KEY_PENDING_ALIAS, "");
            if (pending == null || pending.isEmpty()) return;

            prefs.edit().remove(KEY_PENDING_ALIAS).commit();
            applyAliasSwitch(context, "calculator".equals(pending), false);
        } catch (Throwable ignored) {}
    }

    /**
     * Enables the target alias before disabling the other, so both are never disabled at once.
     * Each state is written only when it differs, and an alias at its manifest default reads as
     * DEFAULT, so it gets set explicitly. With allowAppKill, flag 0 lets the system kill the app
     * on disable; otherwise DONT_KILL_APP keeps it running. Failures are silently ignored.
     */
    public static synchronized void applyAliasSwitch(Context context, boolean enableCalculator, boolean allowAppKill) {
        if (context == null) return;
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName normal = new ComponentName(context, ALIAS_NORMAL);
            ComponentName calculator = new ComponentName(context, ALIAS_CALCULATOR);
            ComponentName enable = enableCalculator ? calculator : normal;
            ComponentName disable = enableCalculator ? normal : calculator;

            if (pm.getComponentEnabledSetting(enable) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(
                    enable,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                );
            }
            if (pm.getComponentEnabledSetting(disable) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(
                    disable,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    allowAppKill ? 0 : PackageManager.DONT_KILL_APP
                );
            }
        } catch (Throwable ignored) {}
    }

    @PluginMethod
    public void setSecureScreen(PluginCall call) {
        Boolean enabledValue = call.getBoolean("enabled", false);
        final boolean enable = enabledValue != null && enabledValue;
        try {
            // Persisted so MainActivity can reapply the flag before its window is built on the
            // next launch.
            getContext().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SECURE_SCREEN, enable)
                .apply();

            if (getActivity() != null) {
                // Window flags are changed on the UI thread; with no activity, only the stored
                // preference changes.
                getActivity().runOnUiThread(() -> {
                    if (enable) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                });
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("secureScreen", enable);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("No se pudo actualizar FLAG_SECURE: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getCamouflageStatus(PluginCall call) {
        try {
            Context appCtx = getContext().getApplicationContext();
            ComponentName calculator = new ComponentName(appCtx, ALIAS_CALCULATOR);
            int setting = appCtx.getPackageManager().getComponentEnabledSetting(calculator);
            // Only an explicit ENABLED state counts, so an alias left at its manifest default
            // reports false here.
            boolean enabled = setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            boolean secureScreen = appCtx
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SECURE_SCREEN, false);

            JSObject ret = new JSObject();
            ret.put("aliasEnabled", enabled);
            ret.put("secureScreen", secureScreen);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error al consultar estado de camuflaje: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void hashSecret(PluginCall call) {
        String secret = call.getString("secret", "");
        String salt = call.getString("salt", "");

        // A null or empty secret is rejected, while a null salt is treated as empty.
        if (secret == null || secret.isEmpty()) {
            call.reject("El secreto es obligatorio");
            return;
        }

        try {
            // The digest input is salt, colon and secret as UTF-8; salt "ab" with secret "x" gives
            // "ab:x".
            String input = (salt == null ? "" : salt) + ":" + secret;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking maps a signed byte to 0-255, so byte -1 gives "ff". A value such as 10
                // gives "a" and gets a leading zero, keeping 64 hex characters in total.
                String part = Integer.toHexString(b & 0xff);
                if (part.length() == 1) hex.append('0');
                hex.append(part);
            }

            JSObject ret = new JSObject();
            ret.put("hash", hex.toString());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error al calcular hash SHA-256: " + e.getMessage(), e);
        }
    }
}
