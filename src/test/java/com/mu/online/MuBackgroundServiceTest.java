/*
 * Checks MuBackgroundService and the foreground-time ledger it keeps in the mu_fgs_budget
 * preferences. Tests either start the service the way the Activity asks for it and drive its
 * lifecycle through a ServiceController, or write the ledger directly and ask hasDataSyncBudget
 * for a verdict. The ledger holds the window start, the time used in that window, the start of an
 * open run (0 when there is none) and that run's last heartbeat, all given relative to now.
 */
package com.mu.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MuBackgroundServiceTest {

    private static final long MIN = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences budget = app.getSharedPreferences("mu_fgs_budget", Context.MODE_PRIVATE);
    /**
     * Read once when the test object is built, before any service starts, so a run the service
     * opens later has run_since at or after this value.
     */
    private final long now = System.currentTimeMillis();
    private ServiceController<MuBackgroundService> service;

    @After
    public void destroyService() {
        // Destroys a service that a test left running, so its open run and its foreground flag are
        // closed before the next test.
        if (service != null) service.destroy();
    }

    private void ledger(long winStart, long used, long runSince, long lastBeat) {
        budget.edit().putLong("win_start", winStart).putLong("used_ms", used)
            .putLong("run_since", runSince).putLong("last_beat", lastBeat).commit();
    }

    /** Asks the Activity for the service and plays the system's part with the intent it sent. */
    private MuBackgroundService start(MuNativeActivity activity) {
        assertTrue(activity.startBgOnlineService());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MuBackgroundService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) delivers the Activity's own intent with no flags and start id 1.
        service = Robolectric.buildService(MuBackgroundService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void serviceRunsInForegroundShowsStatusAndStops() {
        MuNativeActivity activity = MuNativeActivityTest.launch();
        MuBackgroundService svc = start(activity);
        Notification shown = shadowOf(svc).getLastForegroundNotification();
        assertEquals("mu_session", shown.getChannelId());
        assertTrue(MuBackgroundService.isForegroundStarted());

        activity.updateBgOnlineStatus("a\nb");
        // 1001 is the status notification id; its short text keeps only the first line, while the
        // expanded text keeps all of it.
        Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("a", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("a\nb", status.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        activity.stopBgOnlineService();
        assertEquals(MuBackgroundService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertFalse(MuBackgroundService.isForegroundStarted());
        assertEquals(0L, budget.getLong("run_since", -1L));
    }

    @Test
    public void stopBeforeStartIsHonouredByOnStartCommand() {
        MuNativeActivity activity = MuNativeActivityTest.launch();
        assertTrue(activity.startBgOnlineService());
        activity.stopBgOnlineService();
        // Six seconds of main-looper time pass without any stopService reaching the system, so the
        // early stop has to be honoured when the start is finally delivered below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStoppedService());

        service = Robolectric.buildService(MuBackgroundService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void exhaustedBudgetRefusesStart() {
        ledger(now - 60 * MIN, 351 * MIN, 0L, 0L);
        assertFalse(MuNativeActivityTest.launch().startBgOnlineService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void budgetKeepsTenMinuteReserveWithinTheWindow() {
        // With 349 used minutes there is budget and with 351 there is none, so the cut lies
        // between them; in the third case the window began 25 hours ago, so even 360 used minutes
        // no longer count.
        ledger(now - 60 * MIN, 349 * MIN, 0L, 0L);
        assertTrue(MuBackgroundService.hasDataSyncBudget(app));
        ledger(now - 60 * MIN, 351 * MIN, 0L, 0L);
        assertFalse(MuBackgroundService.hasDataSyncBudget(app));
        ledger(now - 25 * 60 * MIN, 360 * MIN, 0L, 0L);
        assertTrue(MuBackgroundService.hasDataSyncBudget(app));
    }

    @Test
    public void openRunIsCreditedToNowOrToItsStaleBeat() {
        // The run opened 60 minutes ago. With its last beat 55 minutes ago the beat is stale and
        // only 5 minutes are added, 340 + 5 = 345, which passes; with a beat one minute old the
        // run counts up to now, 340 + 60 = 400, which fails.
        ledger(now - 120 * MIN, 340 * MIN, now - 60 * MIN, now - 55 * MIN);
        assertTrue(MuBackgroundService.hasDataSyncBudget(app));
        ledger(now - 120 * MIN, 340 * MIN, now - 60 * MIN, now - MIN);
        assertFalse(MuBackgroundService.hasDataSyncBudget(app));
    }

    @Test
    public void liveRunOwnsTheLedgerUntilItsSingleStop() {
        MuBackgroundService svc = start(MuNativeActivityTest.launch());
        long runSince = budget.getLong("run_since", 0L);
        assertTrue(runSince >= now);

        // An old beat is planted, so the next assertion shows that the heartbeat, not the start,
        // rewrote last_beat during the minute of looper time.
        budget.edit().putLong("last_beat", now - 10 * MIN).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(budget.getLong("last_beat", 0L) >= now);

        // Reconcile must leave a live service's run open: run_since stays unchanged.
        MuBackgroundService.budgetReconcile(app);
        assertEquals(runSince, budget.getLong("run_since", 0L));

        // Backdating run_since by ten minutes makes the timeout credit about ten minutes, since
        // used_ms starts empty in this test; the later destroy must add nothing more.
        budget.edit().putLong("run_since", System.currentTimeMillis() - 10 * MIN).commit();
        svc.onTimeout(1, 0);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        long used = budget.getLong("used_ms", -1L);
        assertTrue(used >= 10 * MIN && used < 11 * MIN);
        service.destroy();
        service = null;
        assertEquals(used, budget.getLong("used_ms", -1L));
    }
}
