/*
 * Runs the game's native loop through NativeActivity and gives the native library Java entry
 * points for keyboard input, the background service, HTTP downloads, publishing screenshots to the
 * gallery, APK updates and version queries. onCreate fixes the setup order: the debug flag and the
 * optional server override reach native code before super.onCreate, then billing, the service
 * budget and the restrictive-ROM flag are set up, and the hidden input view is built. onStart
 * copies notification, budget and battery state into volatile fields that startBgOnlineService
 * reads later from whichever thread calls it. The keyboard methods hop to the UI thread and mirror
 * the hidden EditText's text into a volatile string that native code polls. Both download paths
 * share one daemon watchdog thread and report their last failure as a short label through
 * lastHttpError().
 */
package com.mu.online;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

// =============================================================================
//  MuNativeActivity — Activity principal del cliente MU.
// -----------------------------------------------------------------------------
//  Subclase NativeActivity (game loop nativo) que expone al código nativo:
//   · IME: un EditText invisible (`mSink`) recibe el texto del teclado y
//     getSinkText() lo devuelve al lado nativo.
//   · Servicio de segundo plano (MuBackgroundService) según el flavor.
//   · Descargas HTTP con watchdog de inactividad.
//   · Publicación de capturas en la galería.
//   · Actualización del APK y compras in-app (MuBilling).
// =============================================================================
public class MuNativeActivity extends NativeActivity
{
	/**
	 * Stall window used by the overloads that take no stallMs: 45000 ms, so a watchdog timeout
	 * reads "sin datos por 45s".
	 */
	private static final int DEFAULT_HTTP_STALL_MS = 45000;
	// Códigos de retorno de httpGetToFile (los valores >= 0 son bytes escritos).
	private static final long DL_ALREADY_COMPLETE = -4L;
	/**
	 * Returned when out.write throws, after the bytes already written by this call have stayed in
	 * the file.
	 */
	private static final long DL_ERR_LOCAL_WRITE = -3L;
	/**
	 * Returned for any status other than 200, 206 or 416, and for exceptions outside the
	 * read/write loop, such as a failed connect or an output file that cannot be opened.
	 */
	private static final long DL_ERR_NO_BODY = -1L;
	/**
	 * Returned when in.read throws mid-stream. The file is closed but not truncated, so it still
	 * holds the bytes received before the error.
	 */
	private static final long DL_ERR_READ_PARTIAL = -2L;
	/**
	 * A 416 reply to a Range request is treated as "nothing left to send", not as an error.
	 */
	private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

	/**
	 * A load failure is only logged, so the class still loads. Later native calls then throw
	 * UnsatisfiedLinkError, which every call site in this class catches as Throwable.
	 */
	static
	{
		try { System.loadLibrary("muclient"); }
		catch (Throwable t) { Log.e("MUMEM", "System.loadLibrary(muclient) fallo", t); }
	}

	// Se pone en true en onCreate y en false en onDestroy.
	private static volatile boolean sActivityAlive = false;

	/**
	 * Static, so it can be queried without holding a reference to the Activity.
	 */
	static boolean isActivityAlive() { return sActivityAlive; }

	// Provider de cuenta para el canje server-side de compras: la cuenta logueada en el
	// cliente nativo, o null si no se puede leer.
	private static final HttpServerFulfillment.AccountProvider BILLING_ACCOUNT_PROVIDER =
		() -> { try { return nativeLoggedInAccount(); } catch (Throwable t) { Log.w("MUBILLING", "no se pudo leer la cuenta logueada: " + t); return null; } };

	// Base URL de la API activa en el cliente nativo; null si no se puede leer.
	private static String billingApiBaseUrl()
	{
		// Catching Throwable also covers UnsatisfiedLinkError, so billing receives null instead of
		// crashing when the library is absent.
		try { return nativeActiveApiBaseUrl(); }
		catch (Throwable t) { Log.w("MUBILLING", "no se pudo leer la API activa: " + t); return null; }
	}

	// Solo en builds debuggable: la línea 1 de `<filesDir>/rex-server.txt` ("host [puerto]")
	// se inyecta vía Os.setenv en MU_SERVER_IP / MU_SERVER_PORT para el lado nativo.
	// Líneas vacías o que empiezan con '#' se ignoran.
	private void applyRexServerFile(boolean isDebugBuild)
	{
		// In release builds the file is never read, even if it exists.
		if (!isDebugBuild) return;
		File f = new File(getFilesDir(), "rex-server.txt");
		if (!f.isFile()) return;
		try (BufferedReader r = new BufferedReader(new FileReader(f)))
		{
			String line = r.readLine();
			// An empty file yields null from readLine and changes nothing.
			if (line == null) return;
			line = line.trim();
			if (line.isEmpty() || line.charAt(0) == '#') return; // comentario
			// Splitting the trimmed line on runs of whitespace gives one token per word. With one
			// token only the IP is set. With two tokens the port is set too. Any further tokens
			// are ignored.
			String[] parts = line.split("\\s+");
			if (parts.length < 1 || parts[0].isEmpty()) return;
			// The overwrite flag true replaces any value already present in the process
			// environment.
			Os.setenv("MU_SERVER_IP", parts[0], true);
			if (parts.length >= 2 && !parts[1].isEmpty())
				Os.setenv("MU_SERVER_PORT", parts[1], true);
			Log.i("MUSERVER", "rex-server.txt -> " + parts[0] + (parts.length >= 2 ? (":" + parts[1]) : ""));
		}
		catch (Throwable t) { Log.w("MUSERVER", "rex-server.txt", t); }
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Set first, so isActivityAlive() is already true while the rest of setup runs.
		sActivityAlive = true;

		// Reads the debuggable flag from the installed application info, not from a build
		// constant.
		boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		try { nativeSetDebugBuild(debuggable); }
		catch (Throwable t) { Log.w("MUSERVER", "nativeSetDebugBuild fallo", t); }

		// Must run before super.onCreate, because NativeActivity starts the native side there and
		// the environment variables have to be in place by then.
		applyRexServerFile(debuggable);

		// Billing, the service budget and the ROM flag are set up only after the native side
		// exists. Each step has its own try, so one failure does not skip the rest.
		super.onCreate(savedInstanceState);

		// Compras in-app: si el módulo no inicia, el juego sigue.
		try { MuBilling.init(this,
				new HttpServerFulfillment(
					MuNativeActivity::billingApiBaseUrl, BILLING_ACCOUNT_PROVIDER),
				new MuBilling.PurchaseUpdateListener()
				{
					@Override public void onPurchasePending(MuBilling.PurchaseInfo p)
					{ Log.i("MUBILLING", "compra pendiente: " + p.orderId); }
					@Override public void onPurchaseFulfilled(MuBilling.PurchaseInfo p)
					{ Log.i("MUBILLING", "compra acreditada: " + p.orderId); }
					@Override public void onPurchaseFailed(int code, String message)
					{ Log.w("MUBILLING", "compra fallida: " + code + " " + message); }
					@Override public void onPurchaseCanceled()
					{ Log.i("MUBILLING", "compra cancelada por el usuario"); }
				});
		} catch (Throwable t) { Log.e("MUBILLING", "MuBilling.init fallo", t); }

		// The budget is reconciled only in flavors whose hooks report a background service.
		try { if (MuDistHooks.hasBackgroundService()) MuBackgroundService.budgetReconcile(this); }
		catch (Throwable t) { Log.w("MUFGSVC", "budgetReconcile fallo", t); }

		try { nativeSetRestrictiveRom(MuBackgroundService.isRestrictiveRom()); }
		catch (Throwable t) { Log.w("MUFGSVC", "nativeSetRestrictiveRom fallo", t); }

		// IME sink wiring (UI thread).
		runOnUiThread(new Runnable() { @Override public void run() { setupSink(); } });

		// POST_NOTIFICATIONS solo una vez instalado el contenido.
		if (isContentInstalled()) requestNotificationPermission();

		// Cancela la notificación vieja que pudiera haber quedado publicada.
		try {
			// The notification id is owned by MuBackgroundService. It is cancelled here on every
			// create, whether or not the service is running.
			NotificationManager nm =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm != null) nm.cancel(MuBackgroundService.NOTIF_ID);
		} catch (Throwable t) {
			Log.w("MUFGSVC", "cancel de la notificacion vieja fallo", t);
		}

		// This runs last, so a failure in reading exit reasons cannot affect any earlier setup
		// step.
		logLastExitReason();
	}

	// Pide una única vez por instalación la exención de optimización de batería.
	private void maybeAskBatteryExemption()
	{
		// Uses the same content-installed gate as the notification permission request, so no
		// system prompt appears before data extraction.
		if (!isContentInstalled()) return;
		try {
			SharedPreferences sp =
				getSharedPreferences("mu_prefs", MODE_PRIVATE);
			// The flag in mu_prefs makes this a one-time request per install (until app data is
			// cleared).
			if (sp.getBoolean("battery_exemption_asked", false)) return;
			PowerManager pm =
				(PowerManager) getSystemService(POWER_SERVICE);
			if (pm == null) return;
			// Already-exempt apps are never sent to the settings screen, and the asked flag is not
			// written for them.
			if (pm.isIgnoringBatteryOptimizations(getPackageName())) return; // ya exento

			Intent req = new Intent(
				Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			req.setData(Uri.parse("package:" + getPackageName()));
			// Solo marca "preguntado" si el intent se resuelve en este equipo.
			if (getPackageManager().resolveActivity(req, 0) != null) {
				// The flag is stored before startActivity, so if the launch throws, the request
				// still counts as made and is not retried.
				sp.edit().putBoolean("battery_exemption_asked", true).apply();
				startActivity(req);
				Log.i("MUBATT", "pedida la exencion de optimizacion de bateria");
			}
		} catch (Throwable t) {
			Log.w("MUBATT", "no se pudo pedir la exencion de bateria", t);
		}
	}

	// Resumen de las últimas causas de salida del proceso (API 30+; vacío si no hay).
	private static volatile String sLastExitSummary = "";
	/**
	 * Returns the summary captured by the most recent onCreate on API 30+. On older APIs it stays
	 * "".
	 */
	public String getLastExitSummary() { return sLastExitSummary; }

	private void logLastExitReason()
	{
		// getHistoricalProcessExitReasons exists only from API 30 (R).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
		try
		{
			ActivityManager am =
				(ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (am == null) return;
			// A pid of 0 asks for exits of any process of this package, at most 5 records.
			List<ApplicationExitInfo> exits =
				am.getHistoricalProcessExitReasons(getPackageName(), 0, 5);
			if (exits == null || exits.isEmpty()) return;
			StringBuilder sb = new StringBuilder();
			for (ApplicationExitInfo exit : exits)
			{
				String row = "reason=" + exit.getReason() + " status=" + exit.getStatus()
					+ " importance=" + exit.getImportance() + " pss=" + exit.getPss() + "kB"
					+ " rss=" + exit.getRss() + "kB ts=" + exit.getTimestamp()
					+ " desc=" + exit.getDescription();
				Log.w("MUEXIT", row);
				// The length is checked before each append, so one row can push the summary past
				// 2048 characters. The log still receives every row.
				if (sb.length() < 2048) sb.append(row).append('\n');
			}
			// Published as one volatile write, so readers see either the old summary or the
			// complete new one.
			sLastExitSummary = sb.toString();
		}
		catch (Throwable t) { Log.w("MUEXIT", "no se pudo leer ApplicationExitInfo", t); }
	}

	// A partir de TRIM_MEMORY_BACKGROUND el lado nativo libera cachés.
	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		Log.i("MUMEM", "onTrimMemory level=" + level);
		// Lower levels, such as the running-pressure levels or UI_HIDDEN, are only logged.
		// BACKGROUND and everything above it, up to COMPLETE, reach native code.
		if (level < TRIM_MEMORY_BACKGROUND) return;
		try { nativeOnTrimMemory(level); } catch (Throwable t) { Log.w("MUMEM", "nativeOnTrimMemory fallo", t); }
	}

	// True cuando existe el marcador de extracción de datos. Ante un error de
	// almacenamiento se asume instalado.
	private boolean isContentInstalled()
	{
		try {
			File dir = getExternalFilesDir(null);
			// A null external dir, meaning storage is unavailable, counts as not installed. Only a
			// thrown error counts as installed.
			return dir != null && new File(dir, ".data_extracted_v2").exists();
		} catch (Throwable t) { return true; }
	}

	private void requestNotificationPermission()
	{
		// The runtime POST_NOTIFICATIONS permission exists only from API 33 (TIRAMISU). Below that
		// there is nothing to ask.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
		try {
			if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
				// 1001 is the request code handed back to permission callbacks.
				requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 1001);
			}
		} catch (Throwable t) {
			Log.e("MUFGSVC", "POST_NOTIFICATIONS request failed", t);
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		// Distribution hooks run on every resume, before billing looks for purchases left
		// unfinished.
		MuDistHooks.onResume(this);
		try { MuBilling.queryOrphanPurchases(); }
		catch (Throwable t) { Log.w("MUBILLING", "queryOrphanPurchases fallo", t); }
	}

	// Estado capturado en onStart y leído por startBgOnlineService().
	private volatile boolean mStarted = false;
	/**
	 * These default to true, so a snapshot that never ran or that failed does not block
	 * startBgOnlineService.
	 */
	private volatile boolean mNotificationsEnabled = true;
	private volatile boolean mHasDataSyncBudget = true;
	/**
	 * Only logged by startBgOnlineService. It does not affect whether the service starts.
	 */
	private volatile boolean mBatteryExempt = false;
	// Se arma al lanzar el instalador de APK; solo sirve de diagnóstico.
	private volatile boolean mPendingInstallKill = false;

	@Override protected void onStart()
	{
		// Set before super.onStart, so a native call arriving during start already sees the
		// Activity as started.
		mStarted = true;
		try { mNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled(); }
		catch (Throwable t)
		{
			Log.w("MUFGSVC", "areNotificationsEnabled fallo", t);
			// If the query fails, notifications are assumed enabled. The budget fallback below
			// does the same, so a broken query never blocks the service.
			mNotificationsEnabled = true;
		}
		try { mHasDataSyncBudget = MuBackgroundService.hasDataSyncBudget(this); }
		catch (Throwable t)
		{
			Log.w("MUFGSVC", "hasDataSyncBudget fallo", t);
			mHasDataSyncBudget = true;
		}
		try
		{
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mBatteryExempt = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
		}
		catch (Throwable t) { mBatteryExempt = false; }
		super.onStart();
	}

	@Override protected void onStop()
	{
		// Cleared before super.onStop, so native calls made during stop see the Activity as no
		// longer started.
		mStarted = false;
		super.onStop();
	}

	@Override protected void onPause()
	{
		super.onPause();
		// Clearing the flag here tells the 8-second fallback in installApk that the installer did
		// come to the front.
		if (mPendingInstallKill)
		{
			mPendingInstallKill = false;
			Log.i("MUAPK", "installApk: la Activity se pauso tras lanzar el instalador "
				+ "(diagnostico; el cierre lo hace el propio instalador al reemplazar el APK)");
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The distribution hooks get the first look at every result. True means they consumed it
		// and the superclass never sees it.
		if (MuDistHooks.onActivityResult(requestCode, resultCode)) return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onDestroy()
	{
		// Billing is torn down while the Activity is still marked alive. The flag drops only
		// afterwards.
		try { MuBilling.destroy(); }
		catch (Throwable t) { Log.w("MUBILLING", "MuBilling.destroy fallo", t); }
		sActivityAlive = false;
		super.onDestroy();
	}

	// mCurrent receives every text-watcher update; the read path is via getSinkText().
	private volatile String mCurrent = "";
	/**
	 * Created once and only touched on the UI thread. mCurrent is the copy other threads read.
	 */
	private EditText mSink;

	private void setupSink()
	{
		// Idempotent, so showKeyboard can call it again without adding a second view.
		if (mSink != null) return;
		mSink = new EditText(this);
		// Plain single-line text, using the visible-password variation plus NO_SUGGESTIONS so that
		// no suggestion strip rewrites what native code reads.
		mSink.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
			InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Sin modo "extract" a pantalla completa del IME.
		mSink.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
			EditorInfo.IME_FLAG_NO_FULLSCREEN |
			EditorInfo.IME_ACTION_DONE);
		mSink.setSingleLine(true);
		// Visually absent: 1x1px, transparent.
		mSink.setCursorVisible(false);
		// Kept disabled and unfocusable until showKeyboard, so the hidden view does not take focus
		// or key input from the native surface.
		mSink.setFocusable(false);
		mSink.setFocusableInTouchMode(false);
		mSink.setClickable(false);
		mSink.setEnabled(false);
		mSink.setAlpha(0.0f);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		1, 1, Gravity.TOP | Gravity.LEFT);
		// A 1x1 view at the top-left corner of the content frame, transparent through the alpha
		// set above.
		addContentView(mSink, lp);

		mSink.addTextChangedListener(new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start,
			int before, int count) {}
			@Override public void afterTextChanged(Editable s)
			{
				// Runs on the UI thread. The volatile write lets the native thread's next
				// getSinkText() see the full current text.
				mCurrent = s.toString();
				Log.i("MUIME", "afterTextChanged len=" + mCurrent.length());
			}
		});
		Log.i("MUIME", "sink created + attached");
	}

	// Read by native code to get the live IME buffer.
	public String getSinkText() { return mCurrent; }

	// UI-thread helper. Seeds text, focuses the sink and opens the IME.
	public void showKeyboard(final String seed)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				// Builds the sink lazily if this is called before the setup posted from onCreate
				// has run.
				if (mSink == null) setupSink();
				if (mSink == null) return;
				String init = seed != null ? seed : "";
				// mCurrent is set directly as well. setText then fires afterTextChanged with the
				// same value.
				mCurrent = init;
				mSink.setText(init);
				mSink.setSelection(init.length());
				// Enabled and focusable must be set before requestFocus, because a disabled or
				// unfocusable view refuses focus.
				mSink.setEnabled(true);
				mSink.setFocusable(true);
				mSink.setFocusableInTouchMode(true);
				mSink.requestFocus();

				try
				{
					InputMethodManager imm = (InputMethodManager)
						getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						// SHOW_IMPLICIT is a request, not a force, so the IME may decline to open.
						imm.showSoftInput(mSink, InputMethodManager.SHOW_IMPLICIT);
					}
					Log.i("MUIME", "showKeyboard seed len=" + init.length());
				}
				catch (Throwable t) { Log.e("MUIME", "showKeyboard failed", t); }
			}
		});
	}

	// Deletes the last character of the sink buffer.
	public void backspaceSink()
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				if (mSink == null) return;
				Editable e = mSink.getText();
				// A null Editable is treated as empty, so nothing is deleted.
				int len = e != null ? e.length() : 0;
				if (len > 0)
				{
					// Deletes one char at the end, for example "abc" with len 3 becomes delete(2,
					// 3) and leaves "ab". afterTextChanged then updates mCurrent.
					e.delete(len - 1, len);
					// Keep the cursor at the end of the buffer.
					mSink.setSelection(mSink.getText().length());
				}
			}
		});
	}

	// Pulso corto de vibración; duración por defecto 12 ms si llega <= 0.
	public void vibrateTick(int durationMs)
	{
		try
		{
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vib == null || !vib.hasVibrator()) return;
			// Any duration of zero or below is replaced by 12 ms. Failures, including a missing
			// service, are swallowed silently.
			vib.vibrate(VibrationEffect.createOneShot(durationMs <= 0 ? 12 : durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
		}
		catch (Throwable t) {}
	}

	public void hideKeyboard()
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					InputMethodManager imm = (InputMethodManager)
						getSystemService(INPUT_METHOD_SERVICE);
					// Token from the sink if present, else from the decor view.
					View tok = (mSink != null) ? mSink : getWindow().getDecorView();
					// The window token of whichever view was chosen above identifies the window
					// whose IME is closed.
					if (imm != null && tok != null)
					{
						imm.hideSoftInputFromWindow(tok.getWindowToken(), 0);
					}
					// This reverses the focus setup done by showKeyboard. The text and mCurrent
					// are left as they were, so getSinkText() still returns the last input.
					if (mSink != null)
					{
						mSink.clearFocus();
						mSink.setFocusableInTouchMode(false);
						mSink.setFocusable(false);
						mSink.setEnabled(false);
					}
				}
				catch (Throwable t) { Log.e("MUIME", "hideKeyboard failed", t); }
			}
		});
	}

	/**
	 * @return true si se pidió el arranque del servicio en foreground; false si el flavor no
	 * tiene servicio, la Activity ya no está STARTED en una ROM restrictiva, no hay presupuesto
	 * dataSync, la importancia del proceso es demasiado baja o el arranque lanzó.
	 */
	public boolean startBgOnlineService()
	{
		if (!MuDistHooks.hasBackgroundService()) {
			Log.i("MUFGSVC", "background service no disponible en este flavor \u2014 ignorado");
			return false;
		}

		// Read once, so both the STARTED check and the importance check use the same answer.
		final boolean restrictive = MuBackgroundService.isRestrictiveRom();
		// On ROMs that are not restrictive, a call arriving after onStop is still allowed to try
		// the start.
		if (!mStarted && restrictive) {
			Log.w("MUFGSVC", "startForegroundService OMITIDO: la Activity ya no esta STARTED (ROM restrictiva)");
			return false;
		}

		// Both the local onStart snapshot and the service's own flag must allow it. Either one
		// being false skips the start.
		if (!mHasDataSyncBudget || !MuBackgroundService.sBudgetOk) {
			Log.w("MUFGSVC", "startForegroundService OMITIDO: presupuesto dataSync de 6 h/24 h agotado");
			return false;
		}

		// Disabled notifications only produce a warning and do not stop the start.
		if (!mNotificationsEnabled)
			Log.w("MUFGSVC", "las notificaciones estan DESACTIVADAS: el escudo de segundo plano vale menos");

		// importance > IMPORTANCE_PERCEPTIBLE: el arranque contaría como desde background.
		if (restrictive)
		{
			try
			{
				ActivityManager.RunningAppProcessInfo ri =
					new ActivityManager.RunningAppProcessInfo();
				ActivityManager.getMyMemoryState(ri);
				// Larger importance numbers mean less important processes. Foreground (100) and
				// visible (200) pass, while anything above perceptible (230), such as cached, is
				// skipped.
				if (ri.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE)
				{
					Log.w("MUFGSVC", "startForegroundService OMITIDO: importance=" + ri.importance
						+ " (el arranque contaria como desde background y el sistema mataria el proceso)");
					return false;
				}
			}
			catch (Throwable t) { Log.w("MUFGSVC", "getMyMemoryState fallo, se intenta igual", t); }
		}

		try
		{
			// Clears the stop request that stopBgOnlineServiceInternal registers with requestStop,
			// so a stop asked for earlier does not act on this new start.
			MuBackgroundService.clearStopRequest();
			Intent intent = new Intent(this, MuBackgroundService.class);
			startForegroundService(intent);
			Log.i("MUFGSVC", "startForegroundService requested (restrictive=" + restrictive
				+ " batteryExempt=" + mBatteryExempt + " sdk=" + Build.VERSION.SDK_INT + ")");
			return true;
		}
		catch (Throwable t)
		{
			Log.e("MUFGSVC", "startForegroundService failed", t);
			return false;
		}
	}

	public void stopBgOnlineService()
	{
		// Flavors without the service do nothing, and no stop request is registered.
		if (!MuDistHooks.hasBackgroundService()) return;
		stopBgOnlineServiceInternal(0);
	}

	// Espera (hasta 25 reintentos de 200 ms) a que el servicio llegue a foreground antes
	// de pararlo; si nunca llega, queda el pedido de parada registrado en el servicio.
	private void stopBgOnlineServiceInternal(final int attempt)
	{
		// The stop request is registered only on the first attempt. Retries just poll.
		if (attempt == 0) MuBackgroundService.requestStop();
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					// Retries every 200 ms through the decor view. Attempts 0 to 25 give at most
					// 25 delays, about 5 s, before giving up.
					if (!MuBackgroundService.isForegroundStarted() && attempt < 25)
					{
						getWindow().getDecorView().postDelayed(new Runnable()
						{
							@Override public void run() { stopBgOnlineServiceInternal(attempt + 1); }
						}, 200L);
						return;
					}
					// Reached either when the service is up or when the retries are exhausted.
					// Only the first case calls stopService.
					if (!MuBackgroundService.isForegroundStarted())
					{
						Log.w("MUFGSVC", "stopService OMITIDO: el servicio nunca llego a foreground "
							+ "(queda el pedido pegajoso; se baja solo al completar startForeground)");
						return;
					}
					stopService(new Intent(MuNativeActivity.this, MuBackgroundService.class));
					Log.i("MUFGSVC", "stopService requested (intento " + attempt + ")");
				}
				catch (Throwable t) { Log.e("MUFGSVC", "stopService failed", t); }
			}
		});
	}

	public void updateBgOnlineStatus(String status)
	{
		// Status updates are dropped unless the service reports it has reached foreground.
		if (!MuDistHooks.hasBackgroundService() || !MuBackgroundService.isForegroundStarted()) return;
		try { MuBackgroundService.updateStatus(getApplicationContext(), status); }
		catch (Throwable t) { Log.e("MUFGSVC", "updateBgOnlineStatus failed", t); }
	}

	public void showToast(final String msg)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				try { Toast.makeText(MuNativeActivity.this, msg, Toast.LENGTH_LONG).show(); }
				catch (Throwable t) { Log.e("MUTOAST", "showToast failed", t); }
			}
		});
	}

	// Copia una captura PNG a Pictures/99bforever. @return 1 si se publicó, 0 si no.
	public int publishToGallery(String srcPath, String displayName)
	{
		// A null argument or a missing or empty source file returns 0 without touching MediaStore.
		if (srcPath == null || displayName == null) return 0;
		File src = new File(srcPath);
		if (!src.isFile() || src.length() <= 0L)
		{
			Log.e("MUSHOT", "publishToGallery: no existe o esta vacio: " + srcPath);
			return 0;
		}
		try
		{
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
			// DATE_ADDED is in seconds, hence the division of the millisecond clock by 1000.
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
			// From API 29 (Q) the row is created first and filled through the resolver. Older APIs
			// copy the file to a real path and register that path.
			boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			if (scoped)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/99bforever");
				// IS_PENDING 1 keeps the entry hidden from other apps until it is reset to 0 after
				// the copy.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			}
			else
			{
				// Antes de API 29: se copia el archivo y se registra su ruta.
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"99bforever");
				// An existing directory skips mkdirs. Only a failed mkdirs on a missing directory
				// aborts.
				if (!dir.isDirectory() && !dir.mkdirs())
				{
					Log.e("MUSHOT", "publishToGallery: no se pudo crear " + dir);
					return 0;
				}
				// The destination uses displayName unchanged, so a file with the same name in that
				// folder is overwritten.
				File dst = new File(dir, displayName);
				if (!copyFile(src, dst)) return 0;
				values.put(MediaStore.MediaColumns.DATA, dst.getAbsolutePath());
			}
			// Both branches insert into the same external images table. Only the scoped branch
			// then writes bytes through the returned uri.
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
			{
				Log.e("MUSHOT", "publishToGallery: insert devolvio null");
				return 0;
			}
			if (scoped)
			{
				InputStream in = null;
				OutputStream out = null;
				try
				{
					out = resolver.openOutputStream(uri);
					if (out == null) throw new IOException("openOutputStream null");
					in = new FileInputStream(src);
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
					out.flush();
				}
				catch (Throwable t)
				{
					Log.e("MUSHOT", "publishToGallery: copia fallida", t);
					// The half-written pending row is deleted, so no broken entry is left in the
					// gallery.
					try { resolver.delete(uri, null, null); } catch (Throwable ignored) {}
					return 0;
				}
				finally
				{
					if (in != null) { try { in.close(); } catch (Throwable ignored) {} }
					if (out != null) { try { out.close(); } catch (Throwable ignored) {} }
				}
				ContentValues done = new ContentValues();
				done.put(MediaStore.MediaColumns.IS_PENDING, 0);
				// Publishes the finished image by clearing the pending flag.
				resolver.update(uri, done, null, null);
			}
			Log.i("MUSHOT", "publishToGallery ok: " + uri);
			return 1;
		}
		catch (SecurityException e)
		{
			Log.e("MUSHOT", "publishToGallery sin permiso", e);
			return 0;
		}
		catch (Throwable t)
		{
			Log.e("MUSHOT", "publishToGallery fallo", t);
			return 0;
		}
	}

	// Copia src a dst; ante un error borra dst y devuelve false.
	private static boolean copyFile(File src, File dst)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			// FileOutputStream truncates an existing dst before the copy starts.
			out = new FileOutputStream(dst);
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			out.flush();
			return true;
		}
		catch (Throwable t)
		{
			Log.e("MUSHOT", "copyFile fallo", t);
			// Removes a partial destination so a truncated image is not left behind.
			try { dst.delete(); } catch (Throwable ignored) {}
			return false;
		}
		finally
		{
			if (in != null) { try { in.close(); } catch (Throwable ignored) {} }
			if (out != null) { try { out.close(); } catch (Throwable ignored) {} }
		}
	}

	// Etiqueta corta del último fallo HTTP ("" si la última petición salió bien).
	private static volatile String sLastHttpError = "";

	public static String lastHttpError()
	{
		// Reads the volatile field once and never returns null.
		String err = sLastHttpError;
		return err != null ? err : "";
	}

	private static String classifyHttpFailure(Throwable t)
	{
		// The order matters: SSLHandshakeException is a subclass of SSLException, so it must be
		// tested first. Anything unmatched becomes "RED: " plus the exception's simple class name,
		// cut to 40 characters.
		return sanitizeHttpErrorLabel(t instanceof UnknownHostException ? "DNS: no resuelve el host"
			: t instanceof SSLHandshakeException ? "TLS: handshake rechazado"
			: t instanceof SSLException ? "TLS: error de conexion segura"
			: t instanceof SocketTimeoutException ? "TIMEOUT: el server no responde"
			: t instanceof ConnectException ? "CONEXION rechazada"
			: t instanceof NoRouteToHostException ? "SIN RUTA a la red"
			: t instanceof OutOfMemoryError ? "MEMORIA insuficiente"
			: "RED: " + t.getClass().getSimpleName());
	}

	private static String classifyHttpCode(int code)
	{
		// For example, code 503 becomes "HTTP 503".
		return sanitizeHttpErrorLabel("HTTP " + code);
	}

	// Recorta a 40 caracteres y reemplaza lo que no sea ASCII imprimible por '?'.
	private static String sanitizeHttpErrorLabel(String label)
	{
		if (label == null) return "";
		// Keeps at most the first 40 characters. A 55-character label loses its last 15.
		int len = Math.min(label.length(), 40);
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
		{
			char c = label.charAt(i);
			// Anything outside the range from space to '~', such as control characters or accented
			// letters, becomes '?'.
			if (c < ' ' || c > '~') c = '?';
			sb.append(c);
		}
		return sb.toString();
	}

	private static volatile ScheduledExecutorService sHttpWatchdogExecutor;

	/**
	 * Lazy creation with double-checked locking. The volatile field makes the executor safe to
	 * publish, so concurrent first calls still share one executor.
	 */
	private static ScheduledExecutorService httpWatchdogExecutor()
	{
		ScheduledExecutorService exec = sHttpWatchdogExecutor;
		if (exec != null) return exec;
		synchronized (MuNativeActivity.class)
		{
			exec = sHttpWatchdogExecutor;
			if (exec == null)
			{
				exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
				{
					@Override public Thread newThread(Runnable runnable)
					{
						Thread thread = new Thread(runnable, "MuHttpWatchdog");
						// A daemon thread does not keep the JVM alive. There is one thread for all
						// downloads, so watchdog checks run one at a time.
						thread.setDaemon(true);
						return thread;
					}
				});
				sHttpWatchdogExecutor = exec;
			}
			return exec;
		}
	}

	private static String watchdogTimeoutLabel(int stallMs)
	{
		// Uses integer division, so 45000 ms gives "45s" and 1500 ms gives "1s".
		return sanitizeHttpErrorLabel("TIMEOUT: sin datos por " + stallMs / 1000 + "s");
	}

	public byte[] httpGet(String url)
	{
		// Uses the default 45 s stall window.
		return httpGet(url, DEFAULT_HTTP_STALL_MS);
	}

	// GET completo en memoria. Un watchdog desconecta si pasan stallMs sin recibir datos.
	// @return el cuerpo, o null ante cualquier fallo (ver lastHttpError()).
	public byte[] httpGet(String url, final int stallMs)
	{
		// A one-element array lets the anonymous watchdog reach the connection, which is assigned
		// only after the Runnable type is fixed.
		final HttpURLConnection[] connRef = new HttpURLConnection[1];
		final AtomicBoolean watchdogFired = new AtomicBoolean(false);
		// Set in finally. The watchdog checks it, so no check disconnects or reschedules after the
		// request has ended.
		final AtomicBoolean terminado = new AtomicBoolean(false);
		// Starts at call time, so the time spent connecting and waiting for headers also counts as
		// idle time.
		final AtomicLong lastProgressMs = new AtomicLong(SystemClock.elapsedRealtime());
		final AtomicReference<ScheduledFuture<?>> watchdogRef = new AtomicReference<>();
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connRef[0] = conn;
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			Runnable watchdog = new Runnable()
			{
				@Override public void run()
				{
					if (terminado.get()) return;
					// If data arrived recently, the check reschedules itself for the time that is
					// left. For example, with stallMs 45000 and 30000 ms since the last read, the
					// next check runs in 15000 ms.
					long idle = SystemClock.elapsedRealtime() - lastProgressMs.get();
					if (idle < stallMs)
					{
						if (!terminado.get())
							watchdogRef.set(httpWatchdogExecutor()
								.schedule(this, stallMs - idle, TimeUnit.MILLISECONDS));
						return;
					}
					// The flag is set before disconnecting, so the IOException that disconnect
					// causes in the reading thread gets the timeout label.
					watchdogFired.set(true);
					try
					{
						HttpURLConnection c = connRef[0];
						if (c != null) c.disconnect();
					}
					catch (Throwable t) { Log.w("MUPATCH", "watchdog: disconnect() fallo", t); }
				}
			};
			// Armed before connect, so a stall during connect or while waiting for the status line
			// is covered too.
			watchdogRef.set(httpWatchdogExecutor().schedule(watchdog, stallMs, TimeUnit.MILLISECONDS));
			conn.connect();
			int code = conn.getResponseCode();
			// Redirects are followed automatically. After that, only 200 is a success, and any
			// other code becomes an "HTTP n" label.
			if (code != 200)
			{
				sLastHttpError = classifyHttpCode(code);
				Log.e("MUPATCH", "httpGet " + url + " -> HTTP " + code + " [" + sLastHttpError + "]");
				return null;
			}
			ByteArrayOutputStream out;
			InputStream in = conn.getInputStream();
			try
			{
				int contentLength = conn.getContentLength();
				// Pre-sized from Content-Length when the server sends one. An unknown length (-1)
				// or zero starts at 8192 bytes.
				out = new ByteArrayOutputStream(contentLength <= 0 ? 8192 : contentLength);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
				{
					// Only reads that return bytes reset the idle clock.
					if (n > 0) lastProgressMs.set(SystemClock.elapsedRealtime());
					out.write(buf, 0, n);
				}
			}
			finally { in.close(); }
			// A success clears the previous failure label.
			sLastHttpError = "";
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// The watchdog flag wins, so a stall-induced disconnect reports the timeout and not
			// the resulting socket error.
			sLastHttpError = watchdogFired.get() ? watchdogTimeoutLabel(stallMs) : classifyHttpFailure(e);
			Log.e("MUPATCH", "httpGet failed [" + sLastHttpError + "]: " + url, e);
			return null;
		}
		catch (Throwable t)
		{
			sLastHttpError = watchdogFired.get() ? watchdogTimeoutLabel(stallMs) : classifyHttpFailure(t);
			Log.e("MUPATCH", "httpGet unexpected failure [" + sLastHttpError + "]: " + url, t);
			return null;
		}
		finally
		{
			// cancel(false) stops a pending check but does not interrupt one already running on
			// the watchdog thread.
			terminado.set(true);
			ScheduledFuture<?> future = watchdogRef.get();
			if (future != null) future.cancel(false);
		}
	}

	public long httpGetToFile(String url, String path)
	{
		// Downloads from the start of the file, with the default stall window.
		return httpGetToFile(url, path, 0L, DEFAULT_HTTP_STALL_MS);
	}

	public long httpGetToFile(String url, String path, long offset)
	{
		return httpGetToFile(url, path, offset, DEFAULT_HTTP_STALL_MS);
	}

	// Descarga a archivo, reanudando desde offset con Range si offset > 0.
	// @return bytes escritos, o DL_ALREADY_COMPLETE / DL_ERR_*.
	public long httpGetToFile(String url, String path, long offset, final int stallMs)
	{
		// An offset of zero or below means a fresh download that truncates the file.
		boolean resume = offset > 0L;
		final HttpURLConnection[] connRef = new HttpURLConnection[1];
		final AtomicBoolean watchdogFired = new AtomicBoolean(false);
		final AtomicBoolean terminado = new AtomicBoolean(false);
		final AtomicLong lastProgressMs = new AtomicLong(SystemClock.elapsedRealtime());
		final AtomicReference<ScheduledFuture<?>> watchdogRef = new AtomicReference<>();
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connRef[0] = conn;
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			// Asks for no content encoding, so the body bytes are the file bytes and the Range
			// offset lines up with the file length on disk.
			conn.setRequestProperty("Accept-Encoding", "identity");
			// For example, an offset of 1048576 sends "bytes=1048576-", asking for everything from
			// that byte to the end.
			if (resume) conn.setRequestProperty("Range", "bytes=" + offset + "-");
			conn.setRequestMethod("GET");
			Runnable watchdog = new Runnable()
			{
				@Override public void run()
				{
					if (terminado.get()) return;
					long idle = SystemClock.elapsedRealtime() - lastProgressMs.get();
					if (idle < stallMs)
					{
						if (!terminado.get())
							watchdogRef.set(httpWatchdogExecutor()
								.schedule(this, stallMs - idle, TimeUnit.MILLISECONDS));
						return;
					}
					watchdogFired.set(true);
					try
					{
						HttpURLConnection c = connRef[0];
						if (c != null) c.disconnect();
					}
					catch (Throwable t) { Log.w("MUPATCH", "watchdog: disconnect() fallo", t); }
				}
			};
			watchdogRef.set(httpWatchdogExecutor().schedule(watchdog, stallMs, TimeUnit.MILLISECONDS));
			conn.connect();
			int code = conn.getResponseCode();
			// This is tested before any other status, so a 416 returns DL_ALREADY_COMPLETE with an
			// empty error label whether or not Range was sent.
			if (code == HTTP_RANGE_NOT_SATISFIABLE)
			{
				sLastHttpError = "";
				Log.i("MUPATCH", "httpGetToFile " + url + " -> 416 at offset " + offset
					+ " (already complete, native verifies)");
				return DL_ALREADY_COMPLETE;
			}
			// A full 200 reply to a Range request carries the whole file. Setting resume to false
			// makes the stream below truncate the file instead of appending.
			if (resume && code == 200)
			{
				// El server ignoró el Range: se reescribe el archivo desde 0.
				Log.w("MUPATCH", "httpGetToFile: server ignored Range at offset " + offset
					+ ", restarting from 0: " + url);
				resume = false;
			}
			else if (code != 200 && code != 206)
			{
				sLastHttpError = classifyHttpCode(code);
				Log.e("MUPATCH", "httpGetToFile " + url + " -> HTTP " + code + " (offset " + offset
					+ ") [" + sLastHttpError + "]");
				return DL_ERR_NO_BODY;
			}
			InputStream in = conn.getInputStream();
			long total = 0L;
			try
			{
				// The append flag equals resume: 206 after a Range appends, and every other
				// accepted case rewrites the file from byte 0.
				try (FileOutputStream out = new FileOutputStream(path, resume))
				{
					// Uses a 256 KiB read buffer.
					byte[] buf = new byte[262144];
					while (true)
					{
						int n;
						try { n = in.read(buf); }
						catch (IOException e)
						{
							// A read error keeps whatever was already written and reports
							// DL_ERR_READ_PARTIAL. The watchdog flag decides between a timeout
							// label and the exception's class.
							sLastHttpError = watchdogFired.get() ? watchdogTimeoutLabel(stallMs) : classifyHttpFailure(e);
							Log.e("MUPATCH", "httpGetToFile read failed after " + total + " bytes (offset " + offset
								+ ") [" + sLastHttpError + "]: " + url, e);
							return DL_ERR_READ_PARTIAL;
						}
						if (n == -1) break;
						if (n > 0) lastProgressMs.set(SystemClock.elapsedRealtime());
						try { out.write(buf, 0, n); }
						catch (IOException e)
						{
							sLastHttpError = sanitizeHttpErrorLabel("DISCO: fallo de escritura local");
							Log.e("MUPATCH", "httpGetToFile local write failed after " + total
								+ " bytes [" + sLastHttpError + "]: " + path, e);
							return DL_ERR_LOCAL_WRITE;
						}
						// Counts only the bytes written by this call. A resume from offset 1000
						// that receives 500 bytes returns 500, not 1500.
						total += n;
					}
				}
			}
			finally
			{
				try { in.close(); } catch (IOException ignored) {}
			}
			sLastHttpError = "";
			Log.i("MUPATCH", "httpGetToFile OK +" + total + " bytes (offset " + offset + ", HTTP " + code + ") <- " + url);
			// A successful return is always zero or more bytes, which keeps it apart from the
			// negative DL_* codes.
			return total;
		}
		catch (IOException e)
		{
			sLastHttpError = watchdogFired.get() ? watchdogTimeoutLabel(stallMs) : classifyHttpFailure(e);
			Log.e("MUPATCH", "httpGetToFile failed (offset " + offset + ") [" + sLastHttpError + "]: " + url, e);
			return DL_ERR_NO_BODY;
		}
		catch (Throwable t)
		{
			sLastHttpError = watchdogFired.get() ? watchdogTimeoutLabel(stallMs) : classifyHttpFailure(t);
			Log.e("MUPATCH", "httpGetToFile unexpected failure [" + sLastHttpError + "]: " + url, t);
			return DL_ERR_NO_BODY;
		}
		finally
		{
			terminado.set(true);
			ScheduledFuture<?> future = watchdogRef.get();
			if (future != null) future.cancel(false);
		}
	}

	public long getInstalledVersionCode()
	{
		// Returns -1 if the package lookup fails.
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode(); }
		catch (Throwable t)
		{
			Log.e("MUAPK", "getInstalledVersionCode failed", t);
			return -1L;
		}
	}

	public String getInstalledVersionName()
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A missing versionName is returned as "" rather than null.
			return info.versionName != null ? info.versionName : "";
		}
		catch (Throwable t)
		{
			Log.e("MUAPK", "getInstalledVersionName failed", t);
			return "";
		}
	}

	public long getApkVersionCode(String apkPath)
	{
		try
		{
			// Parses the APK file without installing it. An unreadable file or a failed parse
			// gives -1.
			PackageInfo info = getPackageManager().getPackageArchiveInfo(apkPath, 0);
			return info != null ? info.getLongVersionCode() : -1L;
		}
		catch (Throwable t)
		{
			Log.e("MUAPK", "getApkVersionCode failed for " + apkPath, t);
			return -1L;
		}
	}

	// Lanza el instalador del APK descargado. Omite APKs no más nuevos que el instalado y
	// deja de ofrecerlo 24 h tras 3 intentos sin instalar la misma versión.
	public void installApk(final String path)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				// Stays -1 if parsing fails, and the attempt keys below then use "vc-1".
				long apkVersion = -1L;
				try
				{
					PackageInfo info = getPackageManager().getPackageArchiveInfo(path, 0);
					long installed = getInstalledVersionCode();
					apkVersion = info != null ? info.getLongVersionCode() : -1L;
					// The skip needs a parsed APK, a known installed code and no newer version. It
					// also clears every attempt counter, since the update is evidently in place.
					if (info != null && installed > 0L && apkVersion <= installed)
					{
						Log.i("MUAPK", "installApk: APK " + apkVersion + " <= instalada " + installed
							+ " \u2014 skip (ya instalada)");
						try { getSharedPreferences("mu_apk_install", MODE_PRIVATE).edit().clear().commit(); }
						catch (Throwable ignored) {}
						return;
					}
				}
				catch (Throwable ignored) {}

				try
				{
					SharedPreferences prefs = getSharedPreferences("mu_apk_install", MODE_PRIVATE);
					String attemptsKey = "attempts:vc" + apkVersion;
					String lastKey = "last:vc" + apkVersion;
					int attempts = prefs.getInt(attemptsKey, 0);
					long last = prefs.getLong(lastKey, 0L);
					long now = System.currentTimeMillis();
					// Throttles offers of the same version. For example, a 4th call two hours
					// after the 3rd attempt is refused. Once 24 h have passed the offer is made
					// again and the counter rises to 4. If the clock has gone back so that now is
					// before last, the offer is allowed.
					if (attempts >= 3 && now >= last && now - last < 86400000L)
					{
						Log.w("MUAPK", "installApk: " + attempts + " intentos sin instalar; no se vuelve a ofrecer por 24 h");
						return;
					}
					// commit() writes synchronously, so the attempt is recorded before the
					// installer or Settings opens.
					prefs.edit().putInt(attemptsKey, attempts + 1).putLong(lastKey, now).commit();
				}
				catch (Throwable ignored) {}

				try
				{
					// Without the unknown-sources permission, the installer intent is not sent.
					// The user is taken to the per-app Settings page, and only if that page
					// resolves.
					if (!getPackageManager().canRequestPackageInstalls())
					{
						Log.i("MUAPK", "installApk: REQUEST_INSTALL_PACKAGES not granted yet \u2014 routing to Settings instead of "
							+ path);
						Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.parse("package:" + getPackageName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						boolean resolves = intent.resolveActivity(getPackageManager()) != null;
						try
						{
							Toast.makeText(MuNativeActivity.this,
								resolves ? "99bforever: activa \"Instalar apps desconocidas\" para actualizar"
									: "99bforever: no se puede abrir Ajustes en este equipo; descarga la actualizacion desde la web",
								Toast.LENGTH_LONG).show();
						}
						catch (Throwable ignored) {}
						if (!resolves)
							Log.w("MUAPK", "installApk: ACTION_MANAGE_UNKNOWN_APP_SOURCES no resuelve en esta ROM");
						else
							startActivity(intent);
					}
					else
					{
						File file = new File(path);
						// The authority is the package name plus ".fileprovider". getUriForFile
						// throws IllegalArgumentException for a path outside the provider's
						// configured roots, and the outer catch logs that.
						Uri uri = FileProvider.getUriForFile(MuNativeActivity.this,
							getPackageName() + ".fileprovider", file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						// The read grant lets the package installer open the content uri. NEW_TASK
						// starts it in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
						Log.i("MUAPK", "installApk: install prompt dispatched for " + path);
						// onPause clears this flag. If it is still set 8 s later, the delayed
						// runnable only logs that the installer never came to the front.
						mPendingInstallKill = true;
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
						{
							@Override public void run()
							{
								if (!mPendingInstallKill) return;
								mPendingInstallKill = false;
								Log.w("MUAPK", "installApk: el instalador nunca paso al frente en 8 s; se sigue jugando con la version actual");
							}
						}, 8000L);
					}
				}
				catch (Throwable t) { Log.e("MUAPK", "installApk failed for " + path, t); }
			}
		});
	}

	public void maybeRequestReview()
	{
		// Runs on the UI thread. Each step has its own try, so a failed review request does not
		// skip the battery or notification prompts.
		runOnUiThread(() -> {
			try { MuDistHooks.maybeRequestReview(this); }
			catch (Throwable t) { Log.e("MUAPK", "maybeRequestReview failed", t); }
			try { if (MuDistHooks.hasBackgroundService()) maybeAskBatteryExemption(); }
			catch (Throwable t) { Log.w("MUBATT", "maybeAskBatteryExemption fallo", t); }
			try { if (MuDistHooks.hasBackgroundService()) maybeWarnNotificationsDisabled(); }
			catch (Throwable t) { Log.w("MUFGSVC", "maybeWarnNotificationsDisabled fallo", t); }
		});
	}

	// Avisa una sola vez (toast) si las notificaciones están desactivadas.
	private void maybeWarnNotificationsDisabled()
	{
		boolean enabled;
		// If the query fails, the method returns without touching the cached flag.
		try { enabled = NotificationManagerCompat.from(this).areNotificationsEnabled(); }
		catch (Throwable t) { return; }
		// Refreshes the snapshot that startBgOnlineService reads, in addition to the one taken in
		// onStart.
		mNotificationsEnabled = enabled;
		if (enabled) return;
		Log.w("MUFGSVC", "las notificaciones estan DESACTIVADAS: el escudo de segundo plano vale menos");
		SharedPreferences prefs = getSharedPreferences("mu_prefs", MODE_PRIVATE);
		// The flag is stored before the toast is shown, so the warning appears at most once per
		// install even if showing the toast fails.
		if (prefs.getBoolean("notif_disabled_warned", false)) return;
		prefs.edit().putBoolean("notif_disabled_warned", true).apply();
		showToast("99bforever: activ\u00e1 las notificaciones para seguir online en segundo plano");
	}

	/**
	 * These are implemented in the muclient library loaded by the static block. Every call site
	 * wraps them in catch Throwable, so a missing library only causes log lines.
	 */
	private static native String nativeActiveApiBaseUrl();

	private static native String nativeLoggedInAccount();

	private static native void nativeOnTrimMemory(int level);

	private static native void nativeSetDebugBuild(boolean debuggable);

	private static native void nativeSetRestrictiveRom(boolean restrictive);
}
