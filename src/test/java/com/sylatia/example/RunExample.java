/*
 * Drives the whole flow by hand. It registers the example's key and package with a local status
 * server, points the SDK at it through the sylatia.server property and builds ExampleActivity. It
 * then pumps the main looper while the fetch thread works. Finally it takes the purchase screen
 * intent started from pluginReady, presses Subscribe and prints the resulting store and monitor
 * intents.
 */
package com.sylatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.PurchaseActivity;
import com.sylatia.sdk.Sylatia;
import com.sylatia.stubs.StatusServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * Starts the example: Robolectric hosts it in place of the Unity game, and the status server
 * stand-in answers on a free loopback port. It prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StatusServer server = new StatusServer(0);
        server.register(Sylatia.TEST, ExampleActivity.SDK_KEY, application.getPackageName());
        System.setProperty("sylatia.server", server.url());
        try {
            Robolectric.buildActivity(ExampleActivity.class).setup();
            // Thirty rounds, each sleeping 100 ms of real time for the HTTP thread and then
            // advancing the paused looper 100 ms. That makes about three seconds, so the ready
            // callback and the state changes get to run.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            ShadowApplication app = shadowOf(application);
            for (Toast toast : app.getShownToasts())
                System.out.println("toast shown, " + (toast.getDuration() == Toast.LENGTH_LONG ? "long" : "short"));
            System.out.println("plugin state changes: " + ExampleActivity.stateChanges
                    + ", trial left " + Sylatia.getTrialTrialLeftFormatted());

            // This is null when no purchase screen was started, for instance if the project was
            // not active; the next line then throws.
            Intent purchase = app.getNextStartedActivity();
            System.out.println("started: " + purchase + " " + purchase.getExtras());
            PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
            ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // Child 1 of PurchaseActivity's layout is the Subscribe button.
            layout.getChildAt(1).performClick();
            // Nothing registers the master app here, so this should be the store page intent.
            System.out.println("Subscribe started: " + app.getNextStartedActivity());
            Intent monitor = app.getNextStartedService();
            System.out.println("Subscribe started: " + monitor + " with "
                    + monitor.getStringExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID) + ", "
                    + monitor.getStringExtra(MasterAppMonitorService.SOURCE_SDK_KEY));
        } finally {
            server.stop();
        }
    }
}
