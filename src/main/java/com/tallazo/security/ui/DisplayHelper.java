/*
 * Process-wide holder of display and process facts, kept in a lazily created singleton whose
 * fields stay at defaults until init runs. init stores the application context, finds this app's
 * pid, copies the debug flag from the "settings" preferences into DebugTools.debugMode, and
 * records density and screen sides to decide whether landscape is allowed. dpToPx and
 * applyOrientation read those values, so they give real results only after init. release drops the
 * instance, and the next getInstance starts blank. The status bar helpers share no state and do
 * nothing below API 23.
 */
package com.tallazo.security.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class DisplayHelper {
	/**
	 * The lint suppression covers keeping a Context in a static field; init stores only the
	 * application context here.
	 */
	@SuppressLint("StaticFieldLeak")
	private static DisplayHelper instance = null;

	public static void showToastRes(Context context, int resId, int toastType) {
		showToast(context, context.getString(resId), toastType);
	}

	public static void showToast(Context context, String message, int toastType) {
		// toastType is passed as the Toast duration, so it should be LENGTH_SHORT or LENGTH_LONG.
		// Gravity then centers the toast on screen.
		Toast toastMessage = Toast.makeText(context, message, toastType);
		toastMessage.setGravity(Gravity.CENTER, 0, 0);
		toastMessage.show();
	}

	public static void release() {
		if (instance == null) {
			return;
		}
		// The context is cleared before the instance is dropped, so any code still holding the old
		// instance loses it too.
		instance.appContext = null;
		instance = null;	
	}

	private Context appContext = null;
	/**
	 * Stays zero until init runs; dpToPx reports zero as not prepared.
	 */
	private float density = 0;
	private int screenLongSide;
	private int screenShortSide = 0;
	/**
	 * Set only by init. Without init it stays false, so applyOrientation locks to portrait.
	 */
	private boolean landscapeSupported = false;
	
	/**
	 * Stays zero until init finds a running process whose name equals the package name.
	 */
	private int pid = 0;

	public static Context getAppContext() {
		return getInstance().appContext;
	}
	public static float getDensity() {
		return getInstance().density;
	}
	public static float dpToPx(float dp) {
		// Without init, density is 0, so a stack trace is printed and the result is 0 for any dp.
		if (getInstance().density == 0) {
			new Exception("Global variables not prepared: dp").printStackTrace();
		}
		return dp * getInstance().density;
	}
	
	public static DisplayHelper getInstance() {
		// Creates an empty instance on first use, so callers never get null, but its fields hold
		// defaults until init.
		if (instance == null) {instance = new DisplayHelper();}
		return instance;
	}

	public static int getPid() {
		return getInstance().pid;
	}

	/**
	 *
	 * @param context NonNull
	 */
	public static DisplayHelper init(Context context) {
		// Keeps the application context rather than the one passed in, so the static instance does
		// not hold an Activity.
		getInstance().appContext = context.getApplicationContext();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// 프로세스 정보를 얻기 위해
		if (activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityManager.getRunningAppProcesses();

			if (runningProcessList != null) {
				String packageName = context.getPackageName();
				final Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningProcessList.iterator();
				ActivityManager.RunningAppProcessInfo info;
				while (iterator.hasNext()) {
					info = iterator.next();
					// Each match overwrites pid, so the last matching process wins. Processes
					// whose names differ from the package name, such as ones with a suffix, do not
					// match.
					if (packageName.equals(info.processName)) {
						getInstance().pid = info.pid;
					}
				}
			}
		}

		SharedPreferences defaultPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The assignment inside the condition both sets the global debug flag and tests it. Each
		// init call overwrites the flag from the stored preference, which defaults to false.
		if (( DebugTools.debugMode = defaultPref
				.getBoolean("debugMode", false)) ) {
			Log.e("DS_Common", "Running on debug mode");
		}
		
		final Resources resources = context.getResources();
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		// Storing long and short sides instead of width and height makes the values independent of
		// the rotation at init time.
		getInstance().screenLongSide = Math.max(width, height);
		getInstance().screenShortSide = Math.min(width, height);

		getInstance().density = displayMetrics.density;

		// Landscape is allowed only when the short side exceeds 600dp. For example, 1080 px at
		// density 2.625 is about 411dp (portrait only), while 1600 px at density 2.0 is 800dp
		// (allowed). Density is stored on the line above so dpToPx uses the real value here.
		getInstance().landscapeSupported = getInstance().screenShortSide > dpToPx(600);
		if (DebugTools.debugMode) {
			Log.i("DS_Common", "Landscape mode " +
					(getInstance().landscapeSupported? "" : "not ") + "supported (" +
					(getInstance().screenShortSide) / getInstance().density + "dp)");
		}
		Log.i("DS_Common", "Global variable prepared: " + context.getPackageName());
		Log.v("DS_Common", "Display info: " + width + "x" + height + " (" +
				displayMetrics.densityDpi + " dip: x" + getInstance().density + ")");
		return getInstance();
	}

	/**
	 * 상태표시줄 색 정하기
	 * @param activity NonNull
	 * @param colorValue 상태표시줄 색깔의 값 지정
	 */
	public static void setStatusBarColor(Activity activity, int colorValue) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		Window window = activity.getWindow();

		// Need to clear translucent status bar flag
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// The window must draw system bar backgrounds for setStatusBarColor to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		window.setStatusBarColor(colorValue);
	}

	/**
	 * 상태표시줄 색깔의 리소스값 설정
	 * @param activity NonNull
	 * @param statusBarColor - 상태표시줄 색깔색의 값 지정
	 */
	public static void setStatusBarColorRes(Activity activity, int statusBarColor) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// Here statusBarColor is a color resource id, resolved through
		// SystemHelper.getColorCompat, unlike setStatusBarColor, which takes the color value
		// itself.
		setStatusBarColor(activity, SystemHelper.getColorCompat(activity, statusBarColor));
	}

	/**
	 * 상태표시줄 색과 아이콘색 설정
	 * @param activity NonNull
	 * @param statusBarColor 상태표시줄 색깔색의 값 지정
	 * @param isLightStatusBar 아이콘 색깔 여부 설정 - light or dark
	 */
	public static void setStatusBarStyle(Activity activity, int statusBarColor, boolean isLightStatusBar) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		setStatusBarColor(activity, SystemHelper.getColorCompat(activity, statusBarColor));
		// The color is applied first, then the icon style; the two calls change separate settings.
		setLightStatusBar(activity, isLightStatusBar);
	}

	/**
	 * 상태표시줄 아이콘색 설정.(API 23+)
	 * @param activity NonNull
	 * @param isLightStatusBar true = light statusBar color (dark icon, light background). false = dark statusBar color (light icon, dark background)
	 */
	public static void setLightStatusBar(Activity activity, boolean isLightStatusBar) {
		// No version check is needed here because setLightStatusBarView performs it.
		setLightStatusBarView(activity.getWindow().getDecorView().getRootView(), isLightStatusBar);
	}

	/**
	 * 상태표시줄 아이콘색 설정.(API 23+)
	 * @param view NonNull
	 * @param isLightStatusBar true = light statusBar color (dark icon, light background). false = dark statusBar color (light icon, dark background)
	 */
	public static void setLightStatusBarView(View view, boolean isLightStatusBar) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		View decor = view;
		if (isLightStatusBar) {
			// Only the light-status-bar bit is set or cleared, so other system UI flags already on
			// the view are kept.
			decor.setSystemUiVisibility(decor.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		} else {
			decor.setSystemUiVisibility(decor.getSystemUiVisibility()
					& ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}


	/**
	 * 화면의 방향을 결정해준다.
	 * @param activity 액티비티
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	@SuppressWarnings("unused")
	public static void applyOrientation(Activity activity) {
		try {
			// Reads the flag computed by init. USER follows the user's rotation setting, while
			// SENSOR_PORTRAIT allows only the two portrait directions.
			if (getInstance().landscapeSupported) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
