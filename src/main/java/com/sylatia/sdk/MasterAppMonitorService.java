package com.sylatia.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps the screen awake while it waits for the master app to become launchable, then launches it
 * with the calling game's package id and SDK key.
 */
public class MasterAppMonitorService extends IntentService {

    public static final String SOURCE_PACKAGE_ID = "SOURCE_PACKAGE_ID";
    public static final String SOURCE_SDK_KEY = "SOURCE_SDK_KEY";

    // How long to wait for the master app to be installed before giving up.
    private static final long MASTER_APP_WAIT_LIMIT = 10 * 60 * 1000L;

    private PowerManager.WakeLock mWakeLock;

    public MasterAppMonitorService() {
        super("MasterAppMonitorService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("DEBUG", "MasterAppMonitorService onCreate() method is invoked.");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The dim-screen lock keeps the display on while polling; ON_AFTER_RELEASE keeps it on
        // briefly after release.
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MasterAppMonitorService:WakeLock");
        this.mWakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("DEBUG", "MasterAppMonitorService onDestroy() method is invoked.");

        // Released only if still held, so a lock that was already released is not released twice.
        if (this.mWakeLock.isHeld())
            this.mWakeLock.release();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no source extras, so nothing is started.
        if (intent != null) {
            // run() is called directly, so the loop runs on the service's worker thread and this
            // method returns only after the launch succeeds or the wait limit passes.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean masterAppOpened = false;
                    final long giveUpAt = SystemClock.elapsedRealtime() + MASTER_APP_WAIT_LIMIT;
                    // Poll every second until the master app can be launched or the limit passes
                    while (!masterAppOpened && SystemClock.elapsedRealtime() < giveUpAt){
                        try {
                            // An interrupt is logged and polling continues; only a successful
                            // launch or the wait limit ends the loop.
                            Thread.sleep(1000);
                            Log.d("DEBUG", "Test...");

                            Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.multiscription.app");
                            if (i != null) {
                                i.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
                                i.putExtra("SOURCE_APPLICATION_PACKAGE_ID", intent.getStringExtra(SOURCE_PACKAGE_ID));
                                i.putExtra("SOURCE_APPLICATION_SDK_KEY", intent.getStringExtra(SOURCE_SDK_KEY));
                                // NEW_TASK is needed because the launch uses the application
                                // context, not an activity.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(i);
                                masterAppOpened = true;
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.run();
        }
    }
}
