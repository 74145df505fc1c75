/*
 * Sample game activity built by RunExample. On create it calls LibraryLoaderActivity's entry
 * points, then starts the SDK against the test environment with a one-hour trial. When the plugin
 * reports ready, it prints the trial and subscription state and opens the purchase screen; state
 * changes are only counted.
 */
package com.sylatia.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanvira.LibraryLoaderActivity;
import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.Sylatia;

/**
 * Does the game's part: stands for the Unity player activity that loads the SDK.
 */
public class ExampleActivity extends Activity {

    public static final String SDK_KEY = "example-sdk-key";

    /**
     * Static so that RunExample can read it after building the activity. Nothing resets it, so it
     * keeps counting across runs in one class loader.
     */
    public static int stateChanges = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryLoaderActivity.ll();
        LibraryLoaderActivity.DoSmth(this);

        Sylatia.setEnvironment(Sylatia.TEST);
        Sylatia.init(getApplication(), this, Sylatia.ONE_HOUR_GAME_TRIAL,
                Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, "1.0", SDK_KEY, getPackageName(),
                new PluginCallback() {
                    @Override
                    public void pluginReady() {
                        System.out.println("pluginReady: in trial " + Sylatia.isInGameTrial()
                                + ", trial left " + Sylatia.getTrialTrialLeftFormatted()
                                + ", subscription active " + Sylatia.hasActiveSubscription());
                        Sylatia.showPurchaseDialog(ExampleActivity.this, "Example Game", getPackageName(),
                                SDK_KEY, Sylatia.ThemeColor.BLUE);
                    }

                    @Override
                    public void pluginStateChanged() {
                        stateChanges++;
                    }
                });
    }
}
