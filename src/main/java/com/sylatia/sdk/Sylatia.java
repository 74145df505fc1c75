/*
 * Exposes a static facade over the SDKServiceBroker singleton: init stores the plugin callback,
 * then on the main thread initialises the broker and fetches the app status, and starts a
 * once-a-second state-change tick. The query methods read the broker each time they are called,
 * and showPurchaseDialog starts PurchaseActivity only while the broker reports the project active.
 * The broker is initialised only inside the runnable that init posts, so queries made before it
 * runs find a broker init has not yet set up.
 */
package com.sylatia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sylatia.commonlib.Callback;
import com.sylatia.commonlib.Environment;
import com.sylatia.sdk.model.SDKServiceBroker;

public class Sylatia {

    /**
     * A sentinel of -1, set apart from every positive millisecond duration below.
     */
    public final static long NO_GAME_TRIAL = -1L;

    public final static long ONE_SECOND_GAME_TRIAL = 1000L;
    public final static long ONE_MINUTE_GAME_TRIAL = 60 * 1000L;
    public final static long ONE_HOUR_GAME_TRIAL = 60 * 60 * 1000L;
    public final static long ONE_DAY_GAME_TRIAL = 24 * 60 * 60 * 1000L;
    public final static long ONE_WEEK_GAME_TRIAL = 7 * 24 * 60 * 60 * 1000L;

    public final static long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY = 24 * 60 * 60 * 1000L;
    public final static long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_3_DAYS = 3 * 24 * 60 * 60 * 1000L;
    public final static long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Each product starts as an int and is promoted to long only by the final 1000L, so 30 * 24 *
     * 60 * 60 = 2,592,000 is an int and times 1000L gives 2,592,000,000 ms, above the int maximum
     * of 2,147,483,647.
     */
    public final static long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_MONTH = 30 * 24 * 60 * 60 * 1000L;

    public static final String PRODUCTION = "PRODUCTION";
    /**
     * setEnvironment resolves its argument with Environment.valueOf, so a string must match an
     * Environment constant name exactly, or valueOf throws.
     */
    public static final String TEST = "TEST";

    /**
     * Bound to the main looper, so everything posted here runs on the UI thread whatever thread
     * the caller used.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static PluginCallback pluginCallback = null;

    /**
     * Holds the pending tick so the next makeCallbackTick can cancel it.
     */
    private static Runnable sCallbackTick;

    // Notifies the plugin callback of a state change every second; a new chain replaces the
    // pending one, so calling init again keeps a single chain.
    private static void makeCallbackTick() {
        sMainHandler.removeCallbacks(sCallbackTick);
        // The assignment happens before posting, so the runnable stored is the one in the queue.
        sMainHandler.postDelayed(sCallbackTick = new Runnable() {
            @Override
            public void run() {
                // Reads the static field on each tick, so a later init with a new callback
                // redirects the ticks.
                pluginCallback.pluginStateChanged();
                makeCallbackTick();
            }
        }, 1000);
    }

    /**
     * The int overloads of showPurchaseDialog take this order's ordinals directly (GOLD 0, PINK 1,
     * GREEN 2, BLUE 3), so reordering the constants changes what those ints select.
     */
    public enum ThemeColor {
        GOLD,
        PINK,
        GREEN,
        BLUE
    }

    /**
     * Initialize the plugin.
     *
     * Immediately after this is done, the app status is fetched and the callback is told
     * that the plugin is ready.
     */
    public static void init(final Application application,
                            final Context activity,
                            final long trial,
                            final long notificationFreq,
                            final String appVersionName,
                            final String sdkKey,
                            final String packageId,
                            final PluginCallback pluginCallback) {

        Sylatia.pluginCallback = pluginCallback;

        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs before fetchAppStatus on the same main-thread turn, so the fetch sees the
                // supplied keys and trial settings.
                SDKServiceBroker.getInstance().init(application,
                        activity,
                        trial,
                        notificationFreq,
                        appVersionName,
                        sdkKey,
                        packageId);
                // Both outcomes report pluginReady; only success also marks the app visible.
                SDKServiceBroker.getInstance().fetchAppStatus(new Callback() {
                    @Override
                    public void failure(String message) {
                        // This is the init parameter, not the static field, so it reaches the
                        // callback passed to this call.
                        pluginCallback.pluginReady();
                    }

                    @Override
                    public void success(Object result) {
                        SDKServiceBroker.getInstance().appVisible();
                        pluginCallback.pluginReady();
                    }
                });
            }
        });
        // Scheduled unconditionally, so the first pluginStateChanged comes a second later whether
        // or not pluginReady has been reported.
        makeCallbackTick();
    }

    public static boolean isInGameTrial() {
        return SDKServiceBroker.getInstance().isInTrial();
    }

    public static boolean isInGameTrialExpired() {
        return SDKServiceBroker.getInstance().getTrialPeriod().hasExpired();
    }

    public static boolean hasActiveSubscription() {
        return SDKServiceBroker.getInstance().hasActiveSubscription();
    }

    public static boolean inGameTrialAllowed() {
        return SDKServiceBroker.getInstance().inGameTrialAllowed();
    }

    public static long getTrialTimeLeft() {
        return SDKServiceBroker.getInstance().getTrialTimeLeft();
    }

    public static String getTrialTrialLeftFormatted() {
        return SDKServiceBroker.getInstance().getTrialLeftFormatted();
    }

    public static void setEnvironment(String environment) {
        SDKServiceBroker.getInstance().useEnvironment(Environment.valueOf(environment));
    }

    public static void showPurchaseDialog(final Context ctx,
                                          final String appName,
                                          final String packageId,
                                          final String sdkKey,
                                          final ThemeColor themeColor) {
        // The active check is made on the calling thread at call time, not when the posted
        // runnable runs.
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(ctx, PurchaseActivity.class);
                    i.putExtra("sylatia.appName", appName);
                    i.putExtra("sylatia.packageId", packageId);
                    i.putExtra("sylatia.sdkKey", sdkKey);
                    i.putExtra("sylatia.themeColor", themeColor.ordinal());
                    ctx.startActivity(i);
                }
            });
        }
    }

    public static void showPurchaseDialog(final Context ctx,
                                          final int appNameResId,
                                          final String packageId,
                                          final String sdkKey,
                                          final ThemeColor themeColor) {
        // The name is resolved on the calling thread; an unknown resource id throws here, before
        // any check or post.
        String appName = ctx.getString(appNameResId);
        showPurchaseDialog(ctx, appName, packageId, sdkKey, themeColor);
    }


    public static void showPurchaseDialog(final Context ctx,
                                          final String appName,
                                          final String packageId,
                                          final String sdkKey,
                                          final int themeColorIndex) {
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(ctx, PurchaseActivity.class);
                    i.putExtra("sylatia.appName", appName);
                    i.putExtra("sylatia.packageId", packageId);
                    i.putExtra("sylatia.sdkKey", sdkKey);
                    // Passed through with no range check against ThemeColor.
                    i.putExtra("sylatia.themeColor", themeColorIndex);
                    ctx.startActivity(i);
                }
            });
        }
    }

    public static void showPurchaseDialog(final Context ctx,
                                          final int appNameResId,
                                          final String packageId,
                                          final String sdkKey,
                                          final int themeColorIndex) {
        String appName = ctx.getString(appNameResId);
        showPurchaseDialog(ctx, appName, packageId, sdkKey, themeColorIndex);
    }

    /**
     * A fixed string returned as is.
     */
    public static String getVersionNumber() {
        return "2.4.0";
    }

    @Deprecated
    public static void dismiss() {
        // Should have no effect.
    }

}
