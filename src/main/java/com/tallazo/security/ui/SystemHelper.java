/*
 * Static Android platform helpers with no shared state. They cover permission checks and requests,
 * a notification check, color resource lookup, deletion and rescanning of media DocumentFiles, and
 * reading a package's version code. Each method branches on Build.VERSION.SDK_INT to call what the
 * running release offers, and returns early or falls back on older ones. deleteMediaFile always
 * ends by calling scanMediaFile so the media index is asked to pick up the removal.
 * DisplayHelper's status bar helpers use getColorCompat for resource colors.
 */
package com.tallazo.security.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.core.app.ActivityCompat;

import com.tallazo.security.utils.SafStorageHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class SystemHelper {

	/**
	 * 권한 여부를 판별(권한 있음:0, 권한 없음(요청필요):1, 권한 없음(요청불필요):-1)
	 * @param activity - 검사하는 활동
	 * @param fullPermission - 전체 권한
	 * @return int - 0: 권한 있음, 1: 권한 없음(권한요청필요), -1: 권한 없음(권한 요청불필요)
	 */
	public static int checkPermissionState(Activity activity, String fullPermission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Below API 23 permissions are granted at install, so this reports them as granted
			// without checking.
			return 0;
		}
		if ( activity.checkSelfPermission(fullPermission)
				== PackageManager.PERMISSION_GRANTED ) {
			return 0;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, fullPermission)) {
			return 1;
		}
		return -1;
	}

	/**
	 * Notification check
	 * Pre API-19 this always returns true
	 * @param context NonNull
	 * @return if permitted, return true
	 */
	@TargetApi(19)
	public static boolean isNotificationEnabled(Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return true;
		}

		AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getPackageName();
		int uid = appInfo.uid;

		Class<?> appOpsClass = null;
		try {
			// checkOpNoThrow and OP_POST_NOTIFICATION are reached through reflection. The field is
			// static, so the argument passed to get is ignored.
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

			int value = (Integer) opPostNotificationValue.get(Integer.class);
			// Only MODE_ALLOWED counts as enabled; any other mode returns false.
			return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

		} catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
		}

		// Any listed reflection failure is printed and treated as enabled. Other runtime
		// exceptions are not caught and reach the caller.
		return true;
	}

	/**
	 * 정적파일이나 리소스파일에 대한 컬러값을 가져온다.(color불러오는 방법 호환문제)
	 * @param context NonNull
	 * @param colorSourceId 색값
	 * @return int 색값
	 */
	public static int getColorCompat(Context context, int colorSourceId) {
		final int version = Build.VERSION.SDK_INT;
		Resources res = context.getResources();
		// API 23 and later use the two-argument getColor with a null theme, so no theme is
		// applied; older releases use the one-argument form.
		if (version < Build.VERSION_CODES.M) {
			return res.getColor(colorSourceId);
		} else {
			return res.getColor(colorSourceId, null);
		}
	}

	public static void deleteMediaFile(Context context, DocumentFile mediaFile) {
	    ContentResolver resolver = context.getContentResolver();
		Uri uri = mediaFile.getUri();
		// file URIs and document-provider URIs are removed through DocumentFile; any other URI is
		// deleted through the ContentResolver. Neither result is checked.
		if ("file".equals(uri.getScheme()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri))) {
			mediaFile.delete();
		} else {
			resolver.delete(uri, null, null);
		}
		// Scanning runs after deletion so that media indexes drop the removed item.
		scanMediaFile(context, mediaFile);
	}

	public static void scanMediaFile(Context context, DocumentFile mediaFile) {
		// Below API 19 the scanner needs a filesystem path from SafStorageHelper; when no path is
		// found, nothing is scanned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			SafStorageHelper helper = new SafStorageHelper(context);
			final String path = helper.getLocalPath(context, mediaFile);
			if (path != null) {
				MediaScannerConnection.scanFile(context,
						new String[]{path}, null, null);
			}
		} else {
			// From API 19 the file's URI itself is broadcast for scanning.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(mediaFile.getUri());
			context.sendBroadcast(mediaScanIntent);
		}
	}

	/**
	 * Request permission if not permitted
	 * @param activity NonNull
	 * @param allPermissions NonNull
	 */
	public static void requestPermissions(Activity activity,
										  String... allPermissions) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		List<String> requests = new ArrayList<>();

		// Only permissions not yet granted are collected, so when all are granted, or none are
		// passed, no request is made.
		for (String p: allPermissions) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				requests.add(p);
			}
		}

		if (!requests.isEmpty()) {
			// Results arrive in the activity's permission result callback with request code 43520,
			// which the activity has to match.
			ActivityCompat.requestPermissions(
					activity,
					requests.toArray(new String[0]),
					43520);
		}
	}

	public static long getVersionCode(PackageInfo info) {
		// From API 28 the long version code also carries the major version in its high 32 bits;
		// older releases only have the int versionCode.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
				info.getLongVersionCode() : info.versionCode;
	}
}
