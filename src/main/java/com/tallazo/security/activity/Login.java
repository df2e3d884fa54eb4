/*
 * Runs the login screen, which validates the typed id and password, signs in and then chains
 * background checks before moving on to the device list or the registration screen. attemptLogin
 * starts LoginTask, and each task's onPostExecute chooses and starts the next one: permission,
 * usable-device, an optional device download, a warning message and a notice message. The running
 * task is kept in the inherited asyncTask field, and the signed-in account is shared through
 * AppState.getDeviceStore(). The saved user id, password, token and the notice hide time live in
 * SettingsPrefs. A back press is treated as exit only if it repeats within two seconds.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.DeviceSummary;
import com.tallazo.security.device.ItemListStore;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.NetConnect.ServerErrorMessage;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class Login extends BaseActivity {
  /**
   * True only during the two-second window after a first back press; onKeyUp lets a second back
   * press exit while this is set.
   */
  private boolean exitPending = false;
  /**
   * Created in initExitHandler and used by onKeyUp to clear exitPending after a delay.
   */
  private Handler exitHandler = null;
  private EditText idInput = null;
  private EditText pwInput = null;

  /**
   * The callback reacts only to the message code that onKeyUp posts, and that message reopens the
   * window for a fresh first back press.
   */
  private void initExitHandler() {
    exitHandler = new Handler(new Handler.Callback() {
      @Override public boolean handleMessage(Message msg) {
        if (msg.what == 52480) {
          exitPending = false;
        }
        return isDestroyed();
      }
    });
  }

  /**
   * Reached when the warning popup is closed and when the warning fetch fails. The check
   * remainTime > 0 means the stored hide time has passed. With no stored value the default 0 makes
   * it positive, so the notice is fetched whenever failCount > 0.
   */
  private void checkPopupNotice(DeviceSummary summary) {
    if (summary.id.equals("2")) {
      AppState.setDeviceStore(new UserAccount());
      return;
    }
    SharedPreferences prefs = SettingsPrefs.getPreferences(getBaseContext());
    long targetTime = prefs.getLong("hideNoticePopupDate", 0);
    long remainTime = System.currentTimeMillis() - targetTime;

    if (AppState.getDeviceStore().failCount > 0 && remainTime > 0) {
      final DeviceSummary arg = new DeviceSummary();
      arg.id = "0";
      asyncTask = new NoticeCheckTask().execute(arg);
    } else {
      goToNextScreen();
    }
  }

  /**
   * Wires the input fields and buttons. It must run after setContentView, and onCreate skips it
   * when the state is invalid.
   */
  private void initViews() {
    idInput = findViewById(R.id.id_input);
    pwInput = findViewById(R.id.pw_input);
    // A password field that still shows the mask is emptied on focus, so the user types a new
    // password instead of editing the placeholder.
    pwInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        EditText text = (EditText)v;
        String currentText = text.getText().toString();
        if (hasFocus && currentText.equals("********")) {
          text.setText("");
        }
      }
    });
    pwInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
          attemptLogin();
        }
        // Returning false lets the keyboard's default NEXT/DONE handling still run after the login
        // attempt starts.
        return false;
      }
    });

    // Prefills the id from the last successful login or sign-up. An empty stored value leaves the
    // field untouched.
    String lastUserId = SettingsPrefs.getPreferences(getBaseContext()).getString("userId", "");
    if (!lastUserId.isEmpty()) {
      idInput.setText(lastUserId);
    }

    Button loginButton = (Button)findViewById(R.id.login_btn);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        attemptLogin();
      }
    });

    Button signUpButton = (Button)findViewById(R.id.sign_up_btn);
    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent i = new Intent(getBaseContext(), Privacy.class);
        startActivityForResult(i, 30224);
      }
    });

    Button findPasswordButton = (Button)findViewById(R.id.find_pw_btn);
    findPasswordButton.setVisibility(View.GONE);

    // The support button is wired only when AppFlags.pushEnabled is set; otherwise it is hidden.
    boolean useCs = AppFlags.pushEnabled;
    final Button expandButton = findViewById(R.id.cs_btn);
    if (useCs) {
      expandButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          ActivityUtils.dialSupportNumber(Login.this);
        }
      });
    } else {
      expandButton.setVisibility(View.GONE);
    }

    ImageView logo = (ImageView)findViewById(R.id.logo_img);
    DebugTools.attachDebugTrigger(logo, null);
  }

  /**
   * The id is trimmed and lower-cased, while the password is taken as typed. Checks run in order
   * (id, password, network, push token), and only the first failing one shows a toast. For
   * example, an empty id with no network reports only no_id.
   */
  private void attemptLogin() {
    String uid = idInput.getText().toString().trim().toLowerCase();
    String pwd = pwInput.getText().toString();
    String token = AppState.getFcmToken();

    int msgResId = 0;
    if (uid.isEmpty()) {
      msgResId = R.string.no_id;
    } else if (pwd.isEmpty()) {
      msgResId = R.string.no_pw;
    } else if (NetworkStateReceiver.updateNetworkType(getBaseContext()) == 54799) {
      msgResId = R.string.network_disconnect;
    } else if (token == null || token.isEmpty()) {
      msgResId = R.string.google_play_error;
    }
    if (msgResId != 0) {
      DisplayHelper.showToastRes(getBaseContext(), msgResId, Toast.LENGTH_SHORT);
    } else {
      UserAccount arg = new UserAccount(uid, pwd);
      arg.decryptPassword();
      // a masked password means the stored one is reused
      if (pwd.equals("********")) {
        arg.password = SettingsPrefs.getPreferences(getBaseContext()).getString("securedPw", "");
      }
      // Cancels any running task first, so that asyncTask tracks only the new login chain.
      cancelTask();
      asyncTask = new LoginTask().execute(arg);
    }
  }

  /**
   * Opens Main when AppState already holds at least one device and RequestRegister when the list
   * is null or empty. It then finishes this activity, so back does not return to login.
   */
  private void goToNextScreen() {
    Intent i;
    List<DeviceInfo> items = AppState.getDevices();
    if (items != null && !items.isEmpty()) {
      i = new Intent(getBaseContext(), Main.class);
    } else {
      i = new Intent(getBaseContext(), RequestRegister.class);
    }
    startActivity(i);
    finish();
  }

  /**
   * Replaces the shared account with an empty UserAccount, so later steps cannot reuse the
   * rejected login. The user stays on this screen after the dialog is dismissed.
   */
  private void showLoginError(ServerErrorMessage msgObj) {
    AppState.setDeviceStore(new UserAccount());
    msgObj.resolveMessage(getBaseContext());
    new AlertDialog.Builder(this)
        .setTitle(R.string.login_failed)
        .setMessage(msgObj.message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .show();
  }

  @SuppressLint("StaticFieldLeak")
  private class NoticeCheckTask extends AsyncTask<DeviceSummary, Void, DeviceSummary> {
    @Override protected void onPreExecute() {
      ActivityUtils.showProgress(Login.this, R.string.progress_loading);
    }

    @Override protected DeviceSummary doInBackground(DeviceSummary... params) {
      final UserAccount storeObj = AppState.getDeviceStore();
      int retries = 2;
      DeviceSummary item = params[0];
      // The post-decrement allows exactly two attempts: the test sees 2, then 1, then stops at 0.
      // Each failure sleeps for 1 s, including the last one, and an interrupted sleep is ignored.
      // The same retry pattern is used in every task below.
      while (retries-- > 0 && !isCancelled()) {
        if (WebApi.getNoticeMessage(storeObj, item)) {
          return item;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (DebugTools.debugMode) Log.w("3R_Login", "Retry count left: " + retries + " / 2");
      }
      // The summary is returned even after both attempts fail, so onPostExecute decides from its
      // success flag.
      return item;
    }

    @Override protected void onPostExecute(DeviceSummary summary) {
      // The activity may have been destroyed while the request ran, so no UI is touched then.
      if (isDestroyed()) {
        return;
      }
      ActivityUtils.hideProgress(Login.this);
      if (summary == null || !summary.success) {
        goToNextScreen();
      } else {
        showNoticePopup(summary);
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class WarningCheckTask extends AsyncTask<DeviceSummary, Void, DeviceSummary> {
    @Override protected void onPreExecute() {
      ActivityUtils.showProgress(Login.this, R.string.progress_loading);
    }

    @Override protected DeviceSummary doInBackground(DeviceSummary... params) {
      final UserAccount storeObj = AppState.getDeviceStore();
      int retries = 2;
      DeviceSummary item = params[0];
      while (retries-- > 0 && !isCancelled()) {
        if (WebApi.getWarningMessage(storeObj, item)) {
          return item;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (DebugTools.debugMode) Log.w("3R_Login", "Retry count left: " + retries + " / 2");
      }
      return item;
    }

    @Override protected void onPostExecute(DeviceSummary summary) {
      if (isDestroyed()) {
        return;
      }
      ActivityUtils.hideProgress(Login.this);
      if (summary == null) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
      } else if (summary.success) {
        showWarningPopup(summary);
      } else {
        // After the toast, checkPopupNotice resets the account and stays on this screen for id
        // "2", and goes on to the notice check or the next screen for any other id.
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
        checkPopupNotice(summary);
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class DeviceCheckTask extends AsyncTask<UserAccount, Void, ItemListStore> {
    @Override protected void onPreExecute() {
      ActivityUtils.showProgress(Login.this, R.string.progress_device);
    }

    @Override protected ItemListStore doInBackground(UserAccount... params) {
      int retries = 2;
      ItemListStore result = new ItemListStore();
      UserAccount account = params[0];
      while (retries-- > 0 && !isCancelled()) {
        // Each returned device is upserted before updateDeviceOrder runs, so the order update sees
        // the full list. A null return after both attempts tells onPostExecute that the network
        // failed.
        if (WebApi.getUserdataForMobile(account, result)) {
          List<DeviceInfo> items = result.load();
          for (DeviceInfo item : items) {
            AppState.upsertDevice(item);
          }
          AppState.updateDeviceOrder(items);
          return result;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (DebugTools.debugMode) Log.w("3R_Login", "Retry count left: " + retries + " / 2");
      }
      return null;
    }

    @Override protected void onPostExecute(ItemListStore result) {
      if (isDestroyed()) {
        return;
      }
      ActivityUtils.hideProgress(Login.this);
      // An httpCode of 400 or more counts as a network error before success is looked at.
      if (result == null || result.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
      } else {
        // The retry and fail counts are read from the shared account in AppState, not from the
        // download result.
        UserAccount storeObj = AppState.getDeviceStore();
        SharedPreferences prefs = SettingsPrefs.getPreferences(getBaseContext());
        long targetTime = prefs.getLong("hideNoticePopupDate", 0);
        long remainTime = System.currentTimeMillis() - targetTime;
        if (!result.success) {
          showLoginError(result);
        } else if (storeObj.retryCount != 0) {
          final DeviceSummary arg = new DeviceSummary();
          // Passes the count as the summary id. For example, a retryCount of 2 becomes id "2",
          // which checkPopupNotice treats specially if the warning fetch fails.
          arg.id = String.valueOf(storeObj.retryCount);
          asyncTask = new WarningCheckTask().execute(arg);
        } else if (storeObj.failCount > 0 && remainTime > 0) {
          final DeviceSummary arg = new DeviceSummary();
          arg.id = "0";
          asyncTask = new NoticeCheckTask().execute(arg);
        } else {
          goToNextScreen();
        }
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class AuthCheckTask extends AsyncTask<UserAccount, Void, UserAccount> {
    @Override protected void onPreExecute() {
      ActivityUtils.showProgress(Login.this, R.string.progress_device);
    }

    @Override protected UserAccount doInBackground(UserAccount... params) {
      int retries = 2;
      UserAccount account = params[0];
      while (retries-- > 0 && !isCancelled()) {
        // Returns the same account object that getUsableDevice filled, or null after two failed
        // attempts.
        if (WebApi.getUsableDevice(account)) {
          return account;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (DebugTools.debugMode) Log.w("3R_Login", "Retry count left: " + retries + " / 2");
      }
      return null;
    }

    @Override protected void onPostExecute(UserAccount account) {
      if (isDestroyed()) {
        return;
      }
      ActivityUtils.hideProgress(Login.this);
      if (account == null || account.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
      } else {
        SharedPreferences prefs = SettingsPrefs.getPreferences(getBaseContext());
        long targetTime = prefs.getLong("hideNoticePopupDate", 0);
        long remainTime = System.currentTimeMillis() - targetTime;
        if (!account.success) {
          showLoginError(account);
        } else if (AppFlags.legacyMode) {
          asyncTask = new DeviceCheckTask().execute(account);
        } else if (account.retryCount != 0) {
          final DeviceSummary arg = new DeviceSummary();
          arg.id = String.valueOf(account.retryCount);
          asyncTask = new WarningCheckTask().execute(arg);
        } else if (account.failCount > 0 && remainTime > 0) {
          final DeviceSummary arg = new DeviceSummary();
          arg.id = "0";
          asyncTask = new NoticeCheckTask().execute(arg);
        } else {
          goToNextScreen();
        }
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class PermissionCheckTask extends AsyncTask<Void, Void, UserAccount> {
    @Override protected void onPreExecute() {
      ActivityUtils.showProgress(Login.this, R.string.progress_permission);
    }

    @Override protected UserAccount doInBackground(Void... params) {
      UserAccount storeObj = AppState.getDeviceStore();
      int retries = 2;
      while (retries-- > 0 && !isCancelled()) {
        if (WebApi.getPermission(storeObj)) {
          // Strips the error codes tied to features whose AppFlags are off, so those codes are not
          // carried with the account into later steps.
          if (!AppFlags.traceLogging) {
            storeObj.removeError("100");
          }
          if (!AppFlags.proxyEnabled) {
            storeObj.removeError("300");
            storeObj.removeError("310");
          }
          return storeObj;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (DebugTools.debugMode) Log.w("3R_Login", "Retry count left: " + retries + " / 2");
      }
      return null;
    }

    @Override protected void onPostExecute(UserAccount result) {
      if (isDestroyed()) {
        return;
      }
      ActivityUtils.hideProgress(Login.this);
      if (result == null || result.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
      } else if (result.success) {
        // The same account object is passed on, so AuthCheckTask sees the errors as they were left
        // after the removals above.
        asyncTask = new AuthCheckTask().execute(result);
      } else {
        showLoginError(result);
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class LoginTask extends AsyncTask<UserAccount, Void, UserAccount> {
    @Override protected void onPreExecute() {
      ActivityUtils.showProgress(Login.this, R.string.progress_login);
    }

    @Override protected UserAccount doInBackground(UserAccount... params) {
      UserAccount arg = params[0];
      String fcmToken = AppState.getFcmToken();
      // attemptLogin already rejects a missing token, but onActivityResult starts this task
      // without that check, so an empty token is sent instead of null.
      if (fcmToken == null) {
        Log.w("3R_Login", "FCM token not found");
        fcmToken = "";
      }
      int retries = 2;
      while (retries-- > 0 && !isCancelled()) {
        if (WebApi.logIn(arg, fcmToken)) {
          return arg;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (DebugTools.debugMode) Log.w("3R_Login", "Retry count left: " + retries + " / 2");
      }
      return null;
    }

    @Override protected void onPostExecute(UserAccount result) {
      if (isDestroyed()) {
        return;
      }
      ActivityUtils.hideProgress(Login.this);
      if (result == null || result.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
      } else if (result.success) {
        // On success the id, the password held in the account and the connect token are saved. The
        // next launch then prefills the id, and a masked password can reuse the saved value.
        SharedPreferences prefs = SettingsPrefs.getPreferences(getBaseContext());
        prefs.edit()
            .putString("userId", result.userId)
            .putString("securedPw", result.password)
            .putString("userToken", result.connectToken)
            .apply();
        long targetTime = prefs.getLong("hideNoticePopupDate", 0);
        long remainTime = System.currentTimeMillis() - targetTime;

        // Stored before any follow-up task starts, because those tasks read the account from
        // AppState.
        AppState.setDeviceStore(result);

        // When getErrors() is null the permission and usable-device checks run first. Any non-null
        // error list skips straight to the legacy, warning or notice branches.
        if (result.getErrors() == null) {
          asyncTask = new PermissionCheckTask().execute();
        } else if (AppFlags.legacyMode) {
          asyncTask = new DeviceCheckTask().execute(result);
        } else if (result.retryCount != 0) {
          final DeviceSummary arg = new DeviceSummary();
          arg.id = String.valueOf(result.retryCount);
          asyncTask = new WarningCheckTask().execute(arg);
        } else if (result.failCount > 0 && remainTime > 0) {
          final DeviceSummary arg = new DeviceSummary();
          arg.id = "0";
          asyncTask = new NoticeCheckTask().execute(arg);
        } else {
          goToNextScreen();
        }
      } else {
        showLoginError(result);
      }
    }

  }

  /**
   * Covers the screen with a full-size overlay. The touch listener returning true consumes touches
   * so the login form underneath cannot be used. Closing it hands the same summary to
   * checkPopupNotice.
   */
  private void showWarningPopup(DeviceSummary storeObj) {
    final ViewGroup popup = (ViewGroup)View.inflate(getBaseContext(), R.layout.popup_warning, null);
    popup.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    TextView remainTryCountView = popup.findViewById(R.id.title_text);
    remainTryCountView.setText(storeObj.region);
    TextView descriptionView = popup.findViewById(R.id.message_text);
    descriptionView.setText(storeObj.extra);
    Button closeButton = (Button)popup.findViewById(R.id.close_btn);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        popup.setVisibility(View.GONE);
        checkPopupNotice(storeObj);
        // The popup is removed from its parent after checkPopupNotice, which may already have
        // started another task or left the screen.
        ViewGroup rootView = (ViewGroup)popup.getParent();
        rootView.removeView(popup);
      }
    });

    addContentView(popup, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Shows the fetched notice as a blocking overlay. Both buttons lead to the next screen, and only
   * one of them also stores a hide time.
   */
  private void showNoticePopup(DeviceSummary storeObj) {
    final ViewGroup popup = (ViewGroup)View.inflate(getBaseContext(), R.layout.popup_notice, null);
    popup.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    TextView titleText = popup.findViewById(R.id.title_text);
    titleText.setText(storeObj.region);
    TextView descriptionView = popup.findViewById(R.id.message_text);
    descriptionView.setText(storeObj.extra);
    Button doNotShowTodayButton = (Button)popup.findViewById(R.id.do_not_show_today);
    doNotShowTodayButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Adds one day in milliseconds to ConvertUtils.toDayStart(now). Until that stored time
        // passes, now minus it stays negative, so the checks that need remainTime > 0 skip the
        // notice.
        long tomorrow = ConvertUtils.toDayStart(System.currentTimeMillis()) + 86400000L;
        SettingsPrefs.getPreferences(getBaseContext()).edit()
            .putLong("hideNoticePopupDate", tomorrow)
            .apply();
        popup.setVisibility(View.GONE);
        // The popup is only hidden, not removed, because goToNextScreen finishes the activity
        // anyway.
        goToNextScreen();
      }
    });
    Button closeButton = (Button)popup.findViewById(R.id.close_btn);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        popup.setVisibility(View.GONE);
        goToNextScreen();

        ViewGroup rootView = (ViewGroup)popup.getParent();
        rootView.removeView(popup);
      }
    });

    addContentView(popup, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * After the sign-up flow returns RESULT_OK, the account in AppState is saved as the last id and
   * logged in directly. This skips the field checks of attemptLogin.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 30224 && resultCode == Activity.RESULT_OK) {
      UserAccount account = AppState.getDeviceStore();
      SettingsPrefs.getPreferences(getBaseContext()).edit().putString("userId", account.userId).apply();
      idInput.setText(account.userId);
      asyncTask = new LoginTask().execute(account);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    DisplayHelper.applyOrientation(this);
    DisplayHelper.setStatusBarStyle(this, R.color.gray_e6, true);
    // When the state is invalid the app is restarted before the views and the exit handler are set
    // up.
    if (!isStateValid()) {
      restartApp();
      return;
    }

    initExitHandler();
    initViews();
  }

  /**
   * A back press is swallowed while a progress dialog shows. The first back press arms exitPending
   * and posts the reset message 2000 ms later. A second back press in that window falls through to
   * the default handling.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      if (ActivityUtils.isProgressShowing(this)) {
        return true;
      }
      if (!exitPending) {
        exitPending = true;
        DisplayHelper.showToastRes(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);
        exitHandler.sendEmptyMessageDelayed(52480, 2000);
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Overrides the BaseActivity hook. On this screen it only turns off fullscreen in AppState.
   */
  @Override public void logout() {
    AppState.setFullscreen(false);
  }

  @Override public void showPushAlert() {
  }

}
