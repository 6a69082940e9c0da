package com.mu.online;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

/**
 * Foreground service that keeps a time ledger in SharedPreferences. run_since opens a run,
 * last_beat is refreshed every minute, and used_ms holds closed runs for the current 24 h window.
 */
public class MuBackgroundService extends Service {

    private static final String TAG = "MUFGSVC";
    static final int NOTIF_ID = 1001;
    private static final String CHANNEL_ID = "mu_session";

    // === Presupuesto de FGS `dataSync` =====
    // 6 h totales por ventana de 24 h. Contabiliza el tiempo EN PIE real
    // (run_since: inicio del tramo; last_beat: último latido — lo más cercano
    // anterior a un kill abrupto).
    private static final String BUDGET_PREFS = "mu_fgs_budget";
    private static final String K_WIN_START = "win_start";
    private static final String K_USED_MS = "used_ms";
    private static final String K_RUN_SINCE = "run_since";
    private static final String K_LAST_BEAT = "last_beat";
    /**
     * Worked numbers: the window is 86,400,000 ms and the cap is 21,600,000 ms. With the reserve,
     * the budget counts as exhausted once used reaches 5 h 50 min (21,000,000 ms).
     */
    private static final long WINDOW_MS = 24L * 60 * 60 * 1000;
    private static final long CAP_MS = 6L * 60 * 60 * 1000;
    private static final long RESERVE_MS = 10L * 60 * 1000; // < 10 min restantes: sin presupuesto
    private static final long BEAT_MS = 60_000L;
    // Gap máximo creíble entre dos latidos. Un tramo sin latidos más largo se
    // considera terminado en su último latido — no en el ahora.
    private static final long STALE_BEAT_MS = 3 * BEAT_MS;

    private static volatile String sStatusLine = "";
    static volatile boolean sBudgetOk = true;
    /**
     * Read by budgetReconcile and updateStatus. Set only after startForeground succeeds, and
     * cleared on every way down.
     */
    private static volatile boolean sForegroundStarted = false;
    // Pedido de parada recibido antes de que el servicio arranque; se
    // consume en onStartCommand.
    private static volatile boolean sStopRequested = false;
    // Caché del diagnóstico de ROM (no cambia dentro de un proceso).
    // -1 = sin evaluar, 0 = estándar, 1 = restrictiva.
    private static volatile int sRestrictiveRom = -1;

    private static SharedPreferences budgetPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(BUDGET_PREFS, MODE_PRIVATE);
    }

    /** Tiempo gastado en la ventana, incluyendo el tramo abierto: hasta ahora
     * si hay latido reciente, o solo hasta su último latido si hubo un hueco
     * sin latidos. */
    private static long usedMs(SharedPreferences p, long now) {
        long winStart = p.getLong(K_WIN_START, 0L);
        // No window yet (0), a clock earlier than the window start, or a window older than 24 h
        // all count as zero spent.
        if (winStart <= 0L || now < winStart || now - winStart >= WINDOW_MS) return 0L;
        long used = p.getLong(K_USED_MS, 0L);
        long runSince = p.getLong(K_RUN_SINCE, 0L);
        if (runSince > 0L) {
            long runEnd = runEndMs(p, now);
            // Guards against a clock that moved backwards. A run is never credited with negative
            // time.
            if (runEnd > runSince) used += (runEnd - runSince);
        }
        return Math.max(0L, used);
    }

    /** Hasta dónde el tramo abierto acumuló tiempo real: el ahora, salvo que el
     * último latido sea más viejo que un gap creíble (entonces ahí murió). */
    private static long runEndMs(SharedPreferences p, long now) {
        long lastBeat = p.getLong(K_LAST_BEAT, 0L);
        // A last_beat of 0 or a future last_beat falls back to now.
        if (lastBeat > 0L && now > lastBeat && (now - lastBeat) > STALE_BEAT_MS) return lastBeat;
        return now;
    }

    /** Si quedó un tramo abierto de una corrida cuyo servicio murió sin
     * cleanup, lo cierra con el último latido registrado. No hace nada
     * mientras el servicio está en foreground. */
    static void budgetReconcile(Context ctx) {
        try {
            // While foreground is up, the live beat owns the open run. Closing it here would
            // double-count it when budgetStop runs.
            if (sForegroundStarted) return; // corrida viva: su latido lleva el ledger
            SharedPreferences p = budgetPrefs(ctx);
            long runSince = p.getLong(K_RUN_SINCE, 0L);
            if (runSince <= 0L) return;
            // Uses last_beat directly, not runEndMs. The process is gone, so nothing after its
            // last beat is credited.
            long runEnd = p.getLong(K_LAST_BEAT, 0L);
            // A missing beat (0) or one before run_since credits nothing instead of a negative
            // amount.
            long used = Math.max(0L, runEnd - runSince);
            p.edit()
                .putLong(K_USED_MS, p.getLong(K_USED_MS, 0L) + used)
                .putLong(K_RUN_SINCE, 0L)
                .putLong(K_LAST_BEAT, 0L)
                .apply();
            sBudgetOk = hasDataSyncBudget(ctx);
            Log.i(TAG, "budgetReconcile: tramo huerfano cerrado (+" + (used / 60000) + " min reales)");
        } catch (Throwable t) {
            Log.w(TAG, "budgetReconcile fallo", t);
        }
    }

    /** True si el fabricante/marca está en la lista de ROMs de kill agresivo.
     * El resultado se cachea por proceso. */
    static boolean isRestrictiveRom() {
        // Unsynchronized cache. Concurrent first calls only recompute the same value.
        if (sRestrictiveRom >= 0) return sRestrictiveRom == 1;
        boolean restrictive = false;
        try {
            // Locale.US keeps lowercasing independent of the device language, for example the
            // Turkish dotless i.
            String m = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US));
            String b = (Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US));
            String both = m + " " + b;
            // Substring match on manufacturer and brand together, so a hit in either field marks
            // the ROM restrictive.
            restrictive = both.contains("xiaomi") || both.contains("redmi") || both.contains("poco")
                || both.contains("oppo") || both.contains("realme") || both.contains("oneplus") || both.contains("honor")
                || both.contains("huawei") || both.contains("infinix") || both.contains("tecno") || both.contains("itel")
                || both.contains("vivo") || both.contains("iqoo") || both.contains("meizu")
                || both.contains("zte") || both.contains("nubia") || both.contains("blackview") || both.contains("umidigi")
                || both.contains("doogee") || both.contains("cubot");
            Log.i(TAG, "ROM: manufacturer=" + m + " brand=" + b + " restrictiva=" + restrictive);
        } catch (Throwable t) {
            Log.w(TAG, "no se pudo leer Build.MANUFACTURER/BRAND", t);
        }
        // If Build could not be read, the cache stores non-restrictive for the rest of the
        // process.
        sRestrictiveRom = restrictive ? 1 : 0;
        return restrictive;
    }

    /** True si queda presupuesto `dataSync`: lo gastado en la ventana deja al
     * menos RESERVE_MS por debajo de CAP_MS. Si no se puede leer, se permite. */
    static boolean hasDataSyncBudget(Context ctx) {
        try {
            SharedPreferences p = budgetPrefs(ctx);
            long now = System.currentTimeMillis();
            long remaining = CAP_MS - usedMs(p, now);
            // Example: 5 h 55 min used leaves 5 min, which is under the 10-minute reserve, so the
            // result is false.
            if (remaining < RESERVE_MS) {
                Log.w(TAG, "presupuesto dataSync agotado (quedan " + (remaining / 60000) + " min)");
                return false;
            }
        } catch (Throwable t) {
            Log.w(TAG, "no se pudo leer el presupuesto dataSync; se permite", t);
        }
        return true;
    }

    /** Abre un tramo en pie: si la ventana caducó la reinicia; si no, acredita
     * el tramo anterior aún abierto hasta su fin real. */
    private static void budgetStart(Context ctx) {
        try {
            SharedPreferences p = budgetPrefs(ctx);
            long now = System.currentTimeMillis();
            long winStart = p.getLong(K_WIN_START, 0L);
            SharedPreferences.Editor ed = p.edit();
            // Mirrors the expiry test in usedMs. A clock earlier than win_start also restarts the
            // window.
            boolean expired = winStart <= 0L || now < winStart || now - winStart >= WINDOW_MS;
            long used = expired ? 0L : p.getLong(K_USED_MS, 0L);
            if (expired) ed.putLong(K_WIN_START, now);
            long prevRun = p.getLong(K_RUN_SINCE, 0L);
            // An unclosed run from an expired window is dropped rather than credited to the new
            // window.
            if (!expired && prevRun > 0L) {
                long prevEnd = runEndMs(p, now);
                if (prevEnd > prevRun) used += (prevEnd - prevRun);
            }
            ed.putLong(K_USED_MS, used);
            // commit writes synchronously, so run_since and last_beat are on disk before the beat
            // starts. A kill right after start still leaves an open run to reconcile.
            ed.putLong(K_RUN_SINCE, now).putLong(K_LAST_BEAT, now).commit();
            sBudgetOk = hasDataSyncBudget(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "budgetStart fallo", t);
        }
    }

    /** Cierra el tramo en pie acreditando el tiempo real. Idempotente: si no
     * hay run_since abierto no hace nada. */
    private static void budgetStop(Context ctx) {
        try {
            SharedPreferences p = budgetPrefs(ctx);
            long runSince = p.getLong(K_RUN_SINCE, 0L);
            // Callers may overlap: onStartCommand, onTimeout and onDestroy can all reach here.
            // Only the first call after a start credits anything.
            if (runSince <= 0L) return;
            // runEndMs stops at a stale last beat, so a gap without beats is not billed.
            long runEnd = runEndMs(p, System.currentTimeMillis());
            long used = Math.max(0L, runEnd - runSince);
            p.edit()
                .putLong(K_USED_MS, p.getLong(K_USED_MS, 0L) + used)
                .putLong(K_RUN_SINCE, 0L)
                .putLong(K_LAST_BEAT, 0L)
                .commit();
            sBudgetOk = hasDataSyncBudget(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "budgetStop fallo", t);
        }
    }

    static void requestStop() {
        sStopRequested = true;
    }

    static void clearStopRequest() {
        sStopRequested = false;
    }

    static boolean isForegroundStarted() {
        return sForegroundStarted;
    }

    // Latido periódico que registra last_beat mientras el servicio está en pie.
    private Handler mBeatHandler;
    /**
     * Re-posts itself every BEAT_MS while mBeatHandler is non-null. stopBeat nulls the handler,
     * which ends the loop after any tick already running.
     */
    private final Runnable mBeatTick = new Runnable() {
        @Override public void run() {
            try {
                // El gasto real del presupuesto solo se acredita hasta el
                // último latido.
                budgetPrefs(MuBackgroundService.this).edit()
                    .putLong(K_LAST_BEAT, System.currentTimeMillis()).apply();
                // Refreshes sBudgetOk every minute so callers see exhaustion while the run is
                // still open.
                sBudgetOk = hasDataSyncBudget(MuBackgroundService.this);
            } catch (Throwable t) {
                Log.w(TAG, "latido del presupuesto fallo", t);
            }
            Handler handler = mBeatHandler;
            // Reads the field once so a concurrent stopBeat cannot null it between the check and
            // the post.
            if (handler != null) handler.postDelayed(this, BEAT_MS);
        }
    };

    /** Actualiza el texto de la notificación persistente si el servicio está en foreground. */
    static void updateStatus(Context ctx, String status) {
        // The text is stored even when not in foreground, so the next buildNotification shows it.
        sStatusLine = (status == null) ? "" : status;
        if (!sForegroundStarted) return;
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(ctx));
        } catch (Throwable e) {
            Log.e(TAG, "updateStatus failed", e);
        }
    }

    private void startBeat() {
        // Cancels any earlier loop so a repeated onStartCommand never runs two beats.
        stopBeat();
        mBeatHandler = new Handler(Looper.getMainLooper());
        mBeatHandler.post(mBeatTick);
    }

    private void stopBeat() {
        Handler handler = mBeatHandler;
        mBeatHandler = null;
        if (handler != null) handler.removeCallbacks(mBeatTick);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Si buildNotification() falla se cae a una notificación mínima antes
        // de llamar a startForeground.
        Notification n = null;
        try {
            n = buildNotification();
        } catch (Throwable t) {
            Log.e(TAG, "buildNotification fallo — se usa la de respaldo", t);
        }
        if (n == null) {
            try { n = buildFallbackNotification(this); } catch (Throwable t) {
                Log.e(TAG, "hasta la notificacion de respaldo fallo", t);
            }
        }
        try {
            if (n == null) throw new IllegalStateException("sin notificacion que postear");
            // startForeground is called before any early exit, so even the orphan path satisfies
            // the foreground start.
            startForeground(NOTIF_ID, n);
            sForegroundStarted = true;
            // Sin Activity viva el servicio no tiene sentido: se baja.
            if (!MuNativeActivity.isActivityAlive()) {
                Log.w(TAG, "servicio levantado sin Activity viva (proceso huerfano): se baja");
                try { stopForeground(true); } catch (Throwable ign) {}
                sForegroundStarted = false;
                budgetStop(this);
                stopSelf();
                return START_NOT_STICKY;
            }
            // Contabiliza el tramo en pie y arranca el latido que sostiene el
            // ledger ante un kill abrupto.
            budgetStart(this);
            startBeat();
            Log.i(TAG, "onStartCommand: startForeground done");
            // Parada pegajosa: un pedido de parada que llegó antes de que este
            // servicio arrancara se cumple acá.
            if (sStopRequested) {
                sStopRequested = false;
                Log.i(TAG, "parada pegajosa pendiente — bajando el servicio");
                try { stopForeground(true); } catch (Throwable ign) {}
                stopBeat();
                budgetStop(this);
                stopSelf();
                return START_NOT_STICKY;
            }
        } catch (Throwable t) {
            // Si el sistema rechaza el paso a foreground no se tira el proceso:
            // la sesión sigue sin el servicio en foreground.
            sForegroundStarted = false;
            Log.e(TAG, "startForeground rechazado por el sistema — la sesion sigue por el bombeo de red, sin escudo", t);
        }
        // Not restarted after a kill. The orphan run left behind is closed by budgetReconcile.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Límite de tiempo de la plataforma alcanzado: se baja el servicio.
        Log.w(TAG, "onTimeout: platform cap reached, stopping service");
        // The beat is stopped before the run is closed, so no later tick writes last_beat for a
        // closed run.
        stopBeat();
        budgetStop(this);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Cleared before budgetStop, so budgetReconcile and updateStatus no longer treat the
        // service as live.
        sForegroundStarted = false;
        sStopRequested = false;
        stopBeat();
        budgetStop(this);
        // Cancela la notificación por id.
        try {
            NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable t) {
            Log.w(TAG, "cancel(NOTIF_ID) fallo", t);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // -- helpers ----------------------------------------------------------

    private Notification buildNotification() {
        return buildNotification(this);
    }

    /** Notificación de respaldo mínima (canal + título + icono del sistema),
     * usada por startForeground si buildNotification falla. */
    private static Notification buildFallbackNotification(Context ctx) {
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only if missing, so an existing channel's settings are kept.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "99bforever", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID);
        b.setContentTitle("99bforever")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE);
        return b.build();
    }

    private static Notification buildNotification(Context ctx) {
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "99bforever",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Mantiene la sesion activa mientras el juego esta en segundo plano.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent openIntent = new Intent(ctx, MuNativeActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 (API 31) and later require an explicit mutability flag on a PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, openIntent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID);
        String status = sStatusLine;
        // El texto corto muestra solo la primera línea; el status completo
        // va en BigTextStyle si es multilínea.
        String contentLine = status.isEmpty()
            ? "Corriendo en segundo plano — tocá para volver"
            : (status.indexOf('\n') >= 0 ? status.substring(0, status.indexOf('\n')) : status);
        b.setContentTitle("99bforever")
            .setContentText(contentLine)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE);
        if (status.indexOf('\n') >= 0) {
            b.setStyle(new Notification.BigTextStyle().bigText(status));
        }

        // setForegroundServiceBehavior exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mostrar la notificación del servicio sin demora.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        return b.build();
    }
}
