/*
 * Exercises MuNativeActivity's launch steps and the helpers it offers the engine: the keyboard
 * sink, vibration, toasts, gallery export, APK update offers, post-login prompts, memory trimming
 * and exit history. Each test first arranges the state that launch reads (the budget ledger, the
 * content marker file, a rex-server.txt or a stale notification) and then launches a fresh
 * activity through launch(), which the service and HTTP tests reuse. Outcomes are read back from
 * Robolectric shadows and from log lines counted per tag.
 */
package com.mu.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MuNativeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, post-create, resume and visible, so every caller gets a fully
     * started activity.
     */
    static MuNativeActivity launch() {
        return Robolectric.buildActivity(MuNativeActivity.class).setup().get();
    }

    private void markContentInstalled() throws Exception {
        // This marker file in external files marks game content as installed; launch asks for
        // notification permission only when the file exists.
        assertTrue(new File(app.getExternalFilesDir(null), ".data_extracted_v2").createNewFile());
    }

    private static long countLogs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void launchClosesOrphanRunAsksNotificationsAndAttachesSink() throws Exception {
        // An orphan run opened 30 minutes ago, with its last beat 20 minutes ago, is closed at
        // launch by crediting time only up to that beat: 30 - 20 = 10 minutes, the 600000 ms
        // asserted below.
        long now = System.currentTimeMillis();
        SharedPreferences budget = app.getSharedPreferences("mu_fgs_budget", Context.MODE_PRIVATE);
        budget.edit().putLong("win_start", now - 3_600_000L).putLong("used_ms", 0L)
            .putLong("run_since", now - 1_800_000L).putLong("last_beat", now - 1_200_000L).commit();
        markContentInstalled();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A notification already posted under id 1001 before launch must be gone after it.
        nm.notify(1001, new Notification.Builder(app, "old").setSmallIcon(R.mipmap.ic_launcher).build());

        MuNativeActivity activity = launch();

        assertEquals(600_000L, budget.getLong("used_ms", -1L));
        assertEquals(0L, budget.getLong("run_since", -1L));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(nm).getNotification(1001));
        activity.showKeyboard("abc");
        assertEquals("abc", activity.getSinkText());
    }

    @Test
    public void notificationPermissionWaitsForContent() {
        // Without the content marker, no permission request is made.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void rexServerFileOnlyInDebuggableBuilds() throws Exception {
        File rex = new File(app.getFilesDir(), "rex-server.txt");
        Files.writeString(rex.toPath(), "127.0.0.1 7000\n");
        launch();
        assertEquals(0, countLogs("MUSERVER", "rex-server.txt"));

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Files.writeString(rex.toPath(), "# 127.0.0.1 7000\n");
        launch();
        assertEquals(0, countLogs("MUSERVER", "rex-server.txt"));

        Files.writeString(rex.toPath(), "  127.0.0.1   7000 \n");
        launch();
        assertEquals(1, countLogs("MUSERVER", "rex-server.txt -> 127.0.0.1:7000"));
    }

    @Test
    public void keyboardSinkSeedTypingBackspaceAndHide() {
        MuNativeActivity activity = launch();
        // The sink is the first child of the content view.
        EditText sink = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.showKeyboard("hol");
        assertTrue(sink.isEnabled() && sink.isFocused());
        // Appending to the Editable acts as input from the keyboard.
        sink.getText().append("a");
        assertEquals("hola", activity.getSinkText());
        activity.backspaceSink();
        assertEquals("hol", activity.getSinkText());

        activity.showKeyboard("");
        // Backspace on an empty sink leaves it empty rather than failing.
        activity.backspaceSink();
        assertEquals("", activity.getSinkText());

        activity.hideKeyboard();
        assertFalse(sink.isEnabled() || sink.isFocusable() || sink.isFocusableInTouchMode());
        // The seeded text does not appear in the MUIME log.
        assertEquals(0, countLogs("MUIME", "hol"));
    }

    @Test
    public void vibrateTickDefaultsTo12Ms() {
        MuNativeActivity activity = launch();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // A duration of 0 falls back to 12 ms; a positive one is used as given.
        activity.vibrateTick(0);
        assertEquals(12L, shadowOf(vibrator).getMilliseconds());
        activity.vibrateTick(30);
        assertEquals(30L, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void showToastIsLong() {
        launch().showToast("hola");
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void publishToGalleryCopiesIntoPendingRow() throws Exception {
        MuNativeActivity activity = launch();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        File shot = new File(activity.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), png);
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test expects the first inserted MediaStore row at this URI and captures whatever is
        // written to it.
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), row);

        // One is returned on success: the row is inserted as pending under a Pictures/ relative
        // path, filled with the file's bytes, then updated with is_pending 0.
        assertEquals(1, activity.publishToGallery(shot.getPath(), "shot.png"));
        assertTrue(Arrays.equals(png, row.toByteArray()));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(1, (int) inserted.getAsInteger("is_pending"));
        assertTrue(inserted.getAsString("relative_path").startsWith(Environment.DIRECTORY_PICTURES + "/"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

        File empty = new File(activity.getCacheDir(), "empty.png");
        assertTrue(empty.createNewFile());
        // An empty or missing source returns 0 before any row is inserted, as the unchanged insert
        // count shows.
        assertEquals(0, activity.publishToGallery(empty.getPath(), "empty.png"));
        assertEquals(0, activity.publishToGallery(new File(activity.getCacheDir(), "none.png").getPath(), "x.png"));
        assertEquals(1, resolver.getInsertStatements().size());
    }

    /** An APK made by aapt from a manifest with the given versionCode. */
    private File apk(int versionCode) throws Exception {
        // Needs aapt on the PATH and framework-res at a fixed system path; the APK goes under
        // external files, so the FileProvider URI below uses external_files.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.mu.online\" android:versionCode=\"" + versionCode + "\"/>");
        File out = new File(app.getExternalFilesDir(null), "update-" + versionCode + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath())
            .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return out;
    }

    private static void resolvable(Intent intent) {
        // Registers a resolving activity for this exact intent, so the package manager can find a
        // target for it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(intent, info);
    }

    @Test
    public void installApkOffersNewerVersionAtMostThreeTimes() throws Exception {
        MuNativeActivity activity = launch();
        File v1 = apk(1);
        File v2 = apk(2);
        assertEquals(1L, activity.getInstalledVersionCode());
        assertEquals("1.0", activity.getInstalledVersionName());
        assertEquals(2L, activity.getApkVersionCode(v2.getPath()));

        Intent settings = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
            Uri.parse("package:com.mu.online"));
        resolvable(settings);
        // Without permission to install packages, the first offer opens the unknown-sources
        // settings page with a toast; it counts as offer one, which is why the loop starts at 2.
        activity.installApk(v2.getPath());
        assertEquals(settings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Instalar apps desconocidas"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        for (int offer = 2; offer <= 3; offer++) {
            activity.installApk(v2.getPath());
            Intent view = shadowOf(activity).getNextStartedActivity();
            // The APK is shared as a FileProvider content URI with a read grant, not as a file
            // path.
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("content://com.mu.online.fileprovider/external_files/update-2.apk",
                view.getData().toString());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // A fourth offer of the same newer APK starts nothing.
        activity.installApk(v2.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // v1 is not newer than the installed version 1, so nothing starts; after that call, v2 is
        // offered again.
        activity.installApk(v1.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.installApk(v2.getPath());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void postLoginPromptsAskOnce() throws Exception {
        markContentInstalled();
        Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:com.mu.online"));
        resolvable(battery);
        // Notifications are turned off before launch, and the battery-optimisation request is made
        // resolvable, for the prompts below.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MuNativeActivity activity = launch();
        shadowOf(activity).clearNextStartedActivities(); // POST_NOTIFICATIONS

        activity.maybeRequestReview();
        // The first call opens the battery-optimisation request and shows one toast; the second
        // call shows nothing more.
        assertEquals(battery.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, ShadowToast.shownToastCount());
        activity.maybeRequestReview();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void trimMemoryForwardsBackgroundLevelsOnly() {
        MuNativeActivity activity = launch();
        // RUNNING_LOW is a level sent while the app is in the foreground and is not forwarded;
        // BACKGROUND is forwarded, as the one MUMEM log line shows.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, countLogs("MUMEM", "nativeOnTrimMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(1, countLogs("MUMEM", "nativeOnTrimMemory"));
    }

    @Test
    public void lastExitSummaryHasOneRowPerExit() {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Two exit records are added, for pids 11 and 12; the summary joins one row per record
        // with newlines.
        shadowOf(am).addApplicationExitInfo("com.mu.online", 11, ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        shadowOf(am).addApplicationExitInfo("com.mu.online", 12, ApplicationExitInfo.REASON_CRASH, 1);
        String[] rows = launch().getLastExitSummary().split("\n");
        assertEquals(2, rows.length);
        assertTrue(rows[0].startsWith("reason=") && rows[1].startsWith("reason="));
    }
}
