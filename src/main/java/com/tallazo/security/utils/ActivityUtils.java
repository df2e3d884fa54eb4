/*
 * Static helpers that activities call for common UI work: they show and hide a shared progress
 * overlay, build dialogs, and launch dialer, browser, settings and messaging intents. The progress
 * helpers all look up the same progress_layer view, so they only work in layouts that include it.
 * Both logout dialogs depend on BaseActivity: they set the AppState fullscreen flag and call
 * BaseActivity.logout.
 */
package com.tallazo.security.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tallazo.security.json.NetConnect;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;

import kr.co.hcncctv.surveillance.R;

/**
 * UI 처리 편리함수
 */
public class ActivityUtils {

    /**
     * strStart~strEnd 사이 시간인지 판단
     * @param strStart strStart~strEnd 시간
     * @param strEnd strStart~strEnd 시간
     * @return strStart~strEnd 사이면 true
     */
    public static boolean isWithinTimeRange(String strStart, String strEnd) {
        // Packs fields 3 and 4 of the current time as first*100+second, so totalSeconds can be
        // compared directly with the start and end values built the same way below.
        int[] calendars = ConvertUtils.toDateFields(System.currentTimeMillis());
        int totalSeconds = calendars[3] * 100 + calendars[4];

        try {
            // Reads the two digits at positions 0-1 and 5-6 of each string. A string shorter than
            // seven characters, or one with non-digits at those positions, throws and ends in
            // false. For example, digits 09 and 30 give 930.
            int valueOfStart = Integer.valueOf(strStart.substring(0, 2), 10) * 100 + Integer.valueOf(strStart.substring(5, 7), 10);
            int valueOfEnd = Integer.valueOf(strEnd.substring(0, 2), 10) * 100 + Integer.valueOf(strEnd.substring(5, 7), 10);

            // 예: 09:00~12:00
            if ( valueOfStart<valueOfEnd ) {
                return valueOfStart<=totalSeconds && totalSeconds<valueOfEnd;
            } else {
                // 반대인 경우 : 21:00~03:00
                return valueOfStart<=totalSeconds || totalSeconds<valueOfEnd;
            }
        }
        catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 전화접속
     */
    public static void dialNumber(Activity activity, String tel) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + tel));

        activity.startActivity(intent);
    }

    /**
     * CS 센터로 전화 접속
     */
    public static void dialSupportNumber(Activity activity) {
        dialNumber(activity, AppState.getCsPhoneNumber());
    }

    /**
     * Emergency 전화 접속
     */
    public static void dialEmergency(Activity activity) {
        dialNumber(activity, "112");
    }

    public static void hideProgress(Activity activity) {
        // If the layout has no overlay, the missing view is only logged, so callers on such
        // screens carry on without an error.
        final View layer = activity.findViewById(R.id.progress_layer);
        if (layer == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }

        layer.setVisibility(View.GONE);
    }

    /**
     * @return 이메일 형식에 맞지 않으면 true
     */
    public static boolean isInvalidEmail(CharSequence email) {
        Pattern p = Pattern.compile("^([A-Za-z0-9-_.])+@([A-Za-z0-9-_.])+\\.([A-Za-z]){2,}$");
        Matcher m = p.matcher(email);
        return !m.matches();
    }

    public static boolean isProgressShowing(Activity activity) {
        final View layer = activity.findViewById(R.id.progress_layer);
        return layer!=null && layer.getVisibility()==View.VISIBLE;
    }

    public static String getNotifyAction(Context context) {
        // Each action is prefixed with the package name, so a package "x.y" gives "x.y.NOTIFY";
        // senders and receivers must use these helpers to get matching strings.
        return context.getPackageName() + ".NOTIFY";
    }

    public static String getReleaseAction(Context context) {
        return context.getPackageName() + ".RELEASE";
    }

    public static String getVigilanceAction(Context context) {
        return context.getPackageName() + ".VIGILANCE";
    }

    public static void openUrl(Activity activity, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        activity.startActivity(intent);
    }

    public static void showLogoutDialog(BaseActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.info)
                .setMessage(R.string.server_error_1009)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag set here causes BaseActivity.onResume to call logout in every
                        // activity that resumes while it is set, so the activities underneath also
                        // close one by one. This dialog is cancelable, so pressing back dismisses
                        // it without logging out.
                        AppState.setFullscreen(true);
                        activity.logout();

                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static AlertDialog showMessageDialog(Activity activity, NetConnect.ServerErrorMessage errorMessage) {
        // resolveMessage has to run before the builder, because it fills in errorMessage.message,
        // which is read on the next lines.
        errorMessage.resolveMessage(activity);

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.info)
                .setMessage(errorMessage.message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @SuppressLint("ResourceType")
    public static void showProgress(Activity activity, int messageRes) {
        // Zero or a negative id means no text, which showProgressWithMessage shows as an empty
        // label.
        showProgressWithMessage(activity, messageRes > 0 ? activity.getString(messageRes) : null);
    }

    /**
     * Progress 표시
     */
    public static void showProgressWithMessage(Activity activity, String message) {
        final View layer = activity.findViewById(R.id.progress_layer);
        if (layer == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }

        // A missing text view is only logged; the overlay is still shown without a message.
        TextView textView = layer.findViewById(R.id.progress_text);
        if (textView == null) {
            new Exception("Progress text not found").printStackTrace();
        } else {
            textView.setText(message == null ? "" : message);
        }

        // 프로그레스 보여지는 동안 터치 막기
        layer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // bringToFront moves the layer to the end of its parent's child order, so it is drawn
        // above its siblings.
        layer.bringToFront();
        layer.setVisibility(View.VISIBLE);
    }

    public static AlertDialog showAlert(Activity activity, int titleRes, int messageRes) {
        return new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void showForcedLogoutDialog(BaseActivity activity) {
        // Unlike showLogoutDialog, this one cannot be cancelled, so the only way to close it is
        // OK, and OK always logs out.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.info)
                .setMessage(R.string.server_error_1103)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppState.setFullscreen(true);
                        activity.logout();

                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static void sendSms(Activity activity, String content) {
        // This opens a messaging app with the recipient and body filled in; the user still has to
        // send the message.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", "112");
        sendIntent.putExtra("sms_body", content);
        activity.startActivity(sendIntent);
    }
}
