/*
 * Robolectric tests of the Sylatia facade against a local status server on a free port. The server
 * is registered under the test environment, with active-key for the game's package and other-key
 * for a different package. init runs the real plugin start and pumps the main looper until
 * pluginReady, so each check sees the state after the status fetch has landed. Unknown keys get a
 * 404, other-key gets projectActive false, and the server's hook decides the subscription flag.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sylatia.stubs.StatusServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SylatiaTest {

    private static final String GAME = "com.example.game";

    private final Application application = RuntimeEnvironment.getApplication();
    private StatusServer server;
    private int readies;
    private int stateChanges;

    @Before
    public void startServer() throws Exception {
        // A fresh server starts before each test. The overload lets a test swap in a subclass and
        // stops the old server first.
        startServer(new StatusServer(0));
    }

    private void startServer(StatusServer statusServer) {
        if (server != null)
            server.stop();
        server = statusServer;
        server.register(Sylatia.TEST, "active-key", GAME);
        server.register(Sylatia.TEST, "other-key", "com.example.other");
        // Points the next fetch at this server's port and selects the test environment, so
        // /test/status is the path queried.
        System.setProperty("sylatia.server", server.url());
        Sylatia.setEnvironment(Sylatia.TEST);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Starts the plugin as the game does and runs the main looper until it reports ready.
    private void init(long trial, String sdkKey) throws Exception {
        readies = 0;
        Sylatia.init(application, application, trial, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK,
                "1.0", sdkKey, GAME, new PluginCallback() {
                    @Override
                    public void pluginReady() {
                        readies++;
                    }

                    @Override
                    public void pluginStateChanged() {
                        stateChanges++;
                    }
                });
        // Up to 500 rounds of a 10 ms real sleep for the fetch thread and one looper idle, about
        // five seconds, before asserting exactly one ready call.
        for (int i = 0; i < 500 && readies == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, readies);
    }

    @Test
    public void initFetchesStatusStartsTrialAndTicks() throws Exception {
        // active-key matches the game's package, so the project is active and the trial should
        // already be running when init returns.
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "active-key");
        assertTrue(Sylatia.inGameTrialAllowed());
        assertTrue(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrialExpired());
        // Allows up to 5 s of wall time between the trial start and this check.
        assertTrue(Sylatia.getTrialTimeLeft() > Sylatia.ONE_HOUR_GAME_TRIAL - 5000);
        assertFalse(Sylatia.hasActiveSubscription());

        stateChanges = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three simulated seconds must give three state changes, one per second, and no further
        // ready call.
        assertEquals(3, stateChanges);
        assertEquals(1, readies);
    }

    @Test
    public void trialQueriesBeforeStartAndWithoutTrial() throws Exception {
        // other-key is registered for another package, so projectActive comes back false and the
        // trial never starts. The full week remains: 604800 seconds, shown as 168:00:00.
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "other-key");
        assertFalse(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrialExpired());
        assertEquals(Sylatia.ONE_WEEK_GAME_TRIAL, Sylatia.getTrialTimeLeft());
        assertEquals("168:00:00", Sylatia.getTrialTrialLeftFormatted());

        // A second init in the same process replaces the trial length. With no trial, every query
        // reports zero or false.
        init(Sylatia.NO_GAME_TRIAL, "active-key");
        assertFalse(Sylatia.inGameTrialAllowed());
        assertFalse(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrialExpired());
        assertEquals(0, Sylatia.getTrialTimeLeft());
        assertEquals("00:00:00", Sylatia.getTrialTrialLeftFormatted());
    }

    @Test
    public void trialRunsOutAndARestartKeepsItsStart() throws Exception {
        init(Sylatia.ONE_SECOND_GAME_TRIAL, "active-key");
        assertTrue(Sylatia.isInGameTrial());
        // Waits 1100 ms of real time, 100 ms past the one-second length.
        Thread.sleep(1100);
        assertTrue(Sylatia.isInGameTrialExpired());
        assertFalse(Sylatia.isInGameTrial());
        assertEquals(0, Sylatia.getTrialTimeLeft());

        // The restart reads the stored start back, so the trial stays expired instead of starting
        // over.
        init(Sylatia.ONE_SECOND_GAME_TRIAL, "active-key");
        assertTrue(Sylatia.isInGameTrialExpired());
        assertFalse(Sylatia.isInGameTrial());
    }

    @Test
    public void failedFetchStillReportsReadyAndStartsNoTrial() throws Exception {
        // unknown-key gets a 404, and port 1 below refuses the connection. Both fetches fail, yet
        // init still sees one ready call and no trial starts.
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "unknown-key");
        assertFalse(Sylatia.isInGameTrial());

        System.setProperty("sylatia.server", "http://localhost:1");
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "active-key");
        assertFalse(Sylatia.isInGameTrial());
    }

    @Test
    public void subscriptionIsWhatTheServerAnswers() throws Exception {
        // Overriding the server's hook makes it answer subscriptionActive true.
        startServer(new StatusServer(0) {
            @Override
            protected boolean subscriptionActive(String sdkKey, String packageId) {
                return true;
            }
        });
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "active-key");
        assertTrue(Sylatia.hasActiveSubscription());
    }

    /**
     * Passes only if setEnvironment throws IllegalArgumentException for an unknown name. The two
     * init rounds before it show that production does not know a key registered only under test.
     */
    @Test(expected = IllegalArgumentException.class)
    public void environmentChoosesWhereTheProjectIsKnown() throws Exception {
        Sylatia.setEnvironment(Sylatia.PRODUCTION);
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "active-key");
        assertFalse(Sylatia.isInGameTrial());

        Sylatia.setEnvironment(Sylatia.TEST);
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "active-key");
        assertTrue(Sylatia.isInGameTrial());

        Sylatia.setEnvironment("STAGING");
    }

    @Test
    public void showPurchaseDialogStartsTheScreenOnlyForAnActiveProject() throws Exception {
        init(Sylatia.ONE_HOUR_GAME_TRIAL, "active-key");
        Sylatia.showPurchaseDialog(application, "Game", GAME, "active-key", Sylatia.ThemeColor.BLUE);
        Sylatia.showPurchaseDialog(application, android.R.string.ok, GAME, "active-key", Sylatia.ThemeColor.PINK);
        // Both the ThemeColor and the raw int overloads work, and the int 7 is passed through
        // unchanged; the screen itself falls back to its first colour for 7.
        Sylatia.showPurchaseDialog(application, "Game", GAME, "active-key", 2);
        Sylatia.showPurchaseDialog(application, android.R.string.ok, GAME, "active-key", 7);
        shadowOf(Looper.getMainLooper()).idle();
        String[] names = {"Game", application.getString(android.R.string.ok), "Game", application.getString(android.R.string.ok)};
        int[] colors = {3, 1, 2, 7};
        // The last one started comes out first.
        for (int i = 3; i >= 0; i--) {
            Intent started = shadowOf(application).getNextStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(names[i], started.getStringExtra("sylatia.appName"));
            assertEquals(GAME, started.getStringExtra("sylatia.packageId"));
            assertEquals("active-key", started.getStringExtra("sylatia.sdkKey"));
            assertEquals(colors[i], started.getIntExtra("sylatia.themeColor", -1));
        }

        init(Sylatia.ONE_HOUR_GAME_TRIAL, "other-key");
        Sylatia.showPurchaseDialog(application, "Game", GAME, "other-key", Sylatia.ThemeColor.GOLD);
        shadowOf(Looper.getMainLooper()).idle();
        // With other-key the project is not active, so no screen is started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
