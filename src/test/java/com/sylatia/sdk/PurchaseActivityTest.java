/*
 * Robolectric tests of the purchase screen and MasterAppMonitorService. Each screen is opened from
 * an intent carrying the game's extras, its views are found by child index, and the started
 * activities and services recorded by the shadow application show what each button did.
 * "Installing" the master app means registering a launcher activity for its package with the
 * shadow package manager, which makes getLaunchIntentForPackage non-null.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private static final String MASTER_APP = "com.multiscription.app";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by open, so the helpers can check whether the last screen opened is finishing.
     */
    private PurchaseActivity activity;

    // Opens the screen as Sylatia.showPurchaseDialog does and returns its layout.
    private ViewGroup open(int themeColor) {
        Intent intent = new Intent(application, PurchaseActivity.class)
                .putExtra("sylatia.appName", "Game")
                .putExtra("sylatia.packageId", "com.example.game")
                .putExtra("sylatia.sdkKey", "key")
                .putExtra("sylatia.themeColor", themeColor);
        activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // android.R.id.content holds the view passed to setContentView, so its first child is the
        // screen's LinearLayout.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private int subscribeColor(int themeColor) {
        // Opens a new screen on each call and reads the Subscribe button's background, which
        // setBackgroundColor made a ColorDrawable.
        return ((ColorDrawable) open(themeColor).getChildAt(1).getBackground()).getColor();
    }

    private void installMasterApp() {
        ComponentName main = new ComponentName(MASTER_APP, MASTER_APP + ".Main");
        // getLaunchIntentForPackage looks for a MAIN activity in the LAUNCHER category, so both
        // the activity and this filter are needed for the app to count as launchable.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void assertMonitorStarted() {
        Intent monitor = shadowOf(application).getNextStartedService();
        assertEquals(MasterAppMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertEquals("com.example.game", monitor.getStringExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID));
        assertEquals("key", monitor.getStringExtra(MasterAppMonitorService.SOURCE_SDK_KEY));
        // Subscribe must also close the screen once the service is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenShowsAppNameAndThemeColor() {
        assertEquals("Game", ((TextView) open(0).getChildAt(0)).getText().toString());
        // Indices 0 and 2 must give different colours, while 4 and -1 are out of range and fall
        // back to index 0's colour.
        assertNotEquals(subscribeColor(0), subscribeColor(2));
        assertEquals(subscribeColor(0), subscribeColor(4));
        assertEquals(subscribeColor(0), subscribeColor(-1));
    }

    @Test
    public void subscribeWithoutMasterAppOpensItsStorePage() {
        open(1).getChildAt(1).performClick();
        // No master app is registered in this test, so the launch intent is null and the store
        // page is opened.
        Intent store = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + MASTER_APP, store.getDataString());
        assertMonitorStarted();
    }

    @Test
    public void subscribeWithMasterAppStartsOnlyTheMonitor() {
        installMasterApp();
        open(1).getChildAt(1).performClick();
        // No activity at all is started: with the app launchable, Subscribe leaves launching it to
        // the service.
        assertNull(shadowOf(application).getNextStartedActivity());
        assertMonitorStarted();
    }

    @Test
    public void closeFinishes() {
        open(0).getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void monitorLaunchesMasterAppWhileHoldingAWakeLock() {
        installMasterApp();
        // create() alone must take the wake lock, before any intent is handled.
        ServiceController<MasterAppMonitorService> controller = Robolectric.buildService(MasterAppMonitorService.class).create();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Called directly on the test thread; with the app already launchable, it must return
        // after making the launch.
        controller.get().onHandleIntent(new Intent()
                .putExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID, "com.example.game")
                .putExtra(MasterAppMonitorService.SOURCE_SDK_KEY, "key"));
        Intent launched = shadowOf(application).getNextStartedActivity();
        assertEquals(MASTER_APP, launched.getComponent().getPackageName());
        assertTrue(launched.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals("com.example.game", launched.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals("key", launched.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));

        // Destroying the service must release the wake lock taken in create.
        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void monitorGivesUpWhenMasterAppNeverInstalls() throws InterruptedException {
        final ServiceController<MasterAppMonitorService> controller = Robolectric.buildService(MasterAppMonitorService.class).create();
        // onHandleIntent blocks while it waits for the master app. It therefore runs on a daemon
        // thread, which cannot keep the JVM alive if the wait never ends.
        Thread worker = new Thread() {
            @Override
            public void run() {
                controller.get().onHandleIntent(new Intent());
            }
        };
        worker.setDaemon(true);
        worker.start();
        // Up to three rounds, each moving Robolectric's clock 11 minutes and giving the worker 1.5
        // s of real time. The worker must end within that, at most 33 simulated minutes.
        for (int i = 0; i < 3 && worker.isAlive(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            worker.join(1500);
        }
        assertFalse(worker.isAlive());
        // An empty intent names no source, and nothing may be launched when the app never appears.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
