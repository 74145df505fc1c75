/*
 * Process-wide singleton holding the game's trial settings and the last status answer. init must
 * run first: it loads the stored trial start and keeps the key, package and version that
 * fetchAppStatus sends. fetchAppStatus queries the server on a background thread and posts the
 * result to the main looper, updating the project and subscription flags before the callback runs.
 * appVisible starts the trial only if that answer said the project is active, and every trial
 * query works on a fresh TrialPeriod built from the length and the stored start.
 */
package com.sylatia.sdk.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sylatia.commonlib.Callback;
import com.sylatia.commonlib.Environment;
import com.sylatia.sdk.Sylatia;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

/**
 * Keeps the game's settings and its trial, and asks the status server whether the game's project
 * is active and the player subscribed.
 */
public class SDKServiceBroker {

    /**
     * The trial start is stored in this preferences file so that a restarted game resumes its
     * trial; the tests check that a restart after expiry stays expired.
     */
    private static final String PREFERENCES = "sylatia";
    private static final String TRIAL_START = "trialStart";

    private static SDKServiceBroker sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SharedPreferences mPreferences;
    private long mTrial = Sylatia.NO_GAME_TRIAL;
    private long mTrialStart = 0;
    private String mAppVersionName;
    private String mSdkKey;
    private String mPackageId;
    private Environment mEnvironment = Environment.PRODUCTION;
    /**
     * These are written only on the main looper and may be read from any thread. They stay false
     * until a fetch succeeds, and a failed fetch leaves them as they were.
     */
    private volatile boolean mProjectActive = false;
    private volatile boolean mSubscriptionActive = false;

    public static synchronized SDKServiceBroker getInstance() {
        if (sInstance == null) {
            sInstance = new SDKServiceBroker();
        }
        return sInstance;
    }

    // No benefit notifications are scheduled here, so notificationFreq is not kept.
    public void init(Application application,
                     Context activity,
                     long trial,
                     long notificationFreq,
                     String appVersionName,
                     String sdkKey,
                     String packageId) {
        mPreferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mTrial = trial;
        // A missing value reads as 0, which TrialPeriod.hasStarted treats as not started.
        mTrialStart = mPreferences.getLong(TRIAL_START, 0);
        mAppVersionName = appVersionName;
        mSdkKey = sdkKey;
        mPackageId = packageId;
    }

    public void useEnvironment(Environment environment) {
        mEnvironment = environment;
    }

    public void fetchAppStatus(final Callback callback) {
        // The system property lets the tests redirect the SDK to a local server; without it the
        // loopback default is used.
        final String server = System.getProperty("sylatia.server", "http://localhost:8480");
        // Captured before the thread starts, so a useEnvironment call during the request does not
        // change its path.
        final Environment environment = mEnvironment;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Each value is URL-encoded. If init was skipped, the null key, package or
                    // version makes encoding throw, and the catch below reports it as a failure.
                    URL url = new URL(server + "/" + environment.name().toLowerCase(Locale.ROOT)
                            + "/status?sdkKey=" + URLEncoder.encode(mSdkKey, "UTF-8")
                            + "&packageId=" + URLEncoder.encode(mPackageId, "UTF-8")
                            + "&version=" + URLEncoder.encode(mAppVersionName, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        int status = connection.getResponseCode();
                        // Any status other than 200, such as a 404 for an unregistered key, is a
                        // failure. The finally block still disconnects after this return.
                        if (status != HttpURLConnection.HTTP_OK) {
                            fail(callback, "Status server answered " + status);
                            return;
                        }
                        InputStream in = connection.getInputStream();
                        // The \A delimiter makes the Scanner return the whole body as one token.
                        // An empty body, or a missing or non-boolean field, throws and becomes a
                        // failure.
                        final JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                        final boolean projectActive = json.getBoolean("projectActive");
                        final boolean subscriptionActive = json.getBoolean("subscriptionActive");
                        // The flags are set on the main looper just before success is called, so
                        // the callback already sees the new state.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProjectActive = projectActive;
                                mSubscriptionActive = subscriptionActive;
                                callback.success(json);
                            }
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    fail(callback, e.toString());
                }
            }
        }.start();
    }

    /**
     * Posting to the main looper means failure runs on the same thread as success, wherever the
     * error arose.
     */
    private void fail(final Callback callback, final String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(message);
            }
        });
    }

    // Starts the trial clock the first time the game is seen with its project active.
    public void appVisible() {
        // A start of 0 is the only "not started" mark, so later calls leave an existing start
        // alone. apply writes it to disk asynchronously. mPreferences is set only by init, so this
        // needs init first.
        if (mProjectActive && inGameTrialAllowed() && mTrialStart == 0) {
            mTrialStart = System.currentTimeMillis();
            mPreferences.edit().putLong(TRIAL_START, mTrialStart).apply();
        }
    }

    public boolean isProjectActive() {
        return mProjectActive;
    }

    public boolean hasActiveSubscription() {
        return mSubscriptionActive;
    }

    public boolean inGameTrialAllowed() {
        return mTrial != Sylatia.NO_GAME_TRIAL;
    }

    public TrialPeriod getTrialPeriod() {
        return new TrialPeriod(mTrial, mTrialStart);
    }

    public boolean isInTrial() {
        TrialPeriod trialPeriod = getTrialPeriod();
        // All three must hold: a game without a trial, a trial not yet started, or one past its
        // length is not in trial.
        return inGameTrialAllowed() && trialPeriod.hasStarted() && !trialPeriod.hasExpired();
    }

    public long getTrialTimeLeft() {
        return getTrialPeriod().getTimeLeft();
    }

    public String getTrialLeftFormatted() {
        long seconds = getTrialTimeLeft() / 1000;
        // Hours are not wrapped at 24. One week left is 604800 seconds, which gives 168, 0 and 0,
        // formatted as "168:00:00".
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
