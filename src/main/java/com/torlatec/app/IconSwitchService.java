/*
 * Runs an alias switch after a short delay on the main thread, so the caller's task can finish
 * before the app may be killed.
 */
package com.torlatec.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class IconSwitchService extends Service {
    public static final String EXTRA_ENABLE_CALCULATOR = "enable_calculator";

    private static final long SWITCH_DELAY_MS = 900L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean enableCalculator = intent != null && intent.getBooleanExtra(EXTRA_ENABLE_CALCULATOR, false);

        // A newer request cancels any switch still waiting, so only the last one within the delay
        // is applied.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            DisguisePlugin.applyAliasSwitch(getApplicationContext(), enableCalculator, true);
            // Stops only if no later start has arrived since this one.
            stopSelf(startId);
        }, SWITCH_DELAY_MS);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
