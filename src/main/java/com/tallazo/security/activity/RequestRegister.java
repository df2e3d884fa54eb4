/*
 * Shows a screen with a back button and an optional request button, and turns every exit from it
 * into a server logout. The toolbar back button and the system back key both call logout2, which
 * runs LogoutTask. LogoutTask shows progress, calls WebApi.logOut in the background, then clears
 * the saved credentials and replaces this screen with Login. The request button dials the support
 * number when AppFlags.pushEnabled is set and is hidden otherwise. If isStateValid fails in
 * onCreate, the app is restarted before any button is wired.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

public class RequestRegister extends BaseActivity
{
    //---------------------------------------------------------------------------------------
    // Button handling
    //---------------------------------------------------------------------------------------
    private void setupButtons() {
        Button btn;

        // 뒤로가기 버튼
        ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
        // Back goes through logout2 rather than finish, the same path as onBackPressed, so both
        // ways out log the session off.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout2();
            }
        });
        // The flag is read once here, so the button stays as set up for the life of this screen.
        boolean pushEnabled = AppFlags.pushEnabled;
        // 요청 버튼
        btn = (Button)findViewById(R.id.request_btn);
        if (pushEnabled) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtils.dialSupportNumber(RequestRegister.this);
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    //---------------------------------------------------------------------------------------
    // Request API to log out
    //---------------------------------------------------------------------------------------
    private void logout2() {
        // The task is kept in the inherited asyncTask field.
        asyncTask = new LogoutTask().execute();
    }

    //---------------------------------------------------------------------------------------
    // Asynchronous task to log out
    //---------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... inputs) {
            // The result of logOut is not used, so the steps in onPostExecute run whatever the
            // server answered.
            WebApi.logOut(AppState.getDeviceStore());
            return null;
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(RequestRegister.this, R.string.progress_logout);
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // If the activity was destroyed while the request ran, nothing further happens:
            // credentials are not cleared and Login is not opened.
            if (isDestroyed()) {
                return;
            }
            ActivityUtils.hideProgress(RequestRegister.this);
            // The token is gone on the server, so the saved password and token go too.
            SettingsPrefs.clearCredentials(getBaseContext());

            // Login is started before finish, so this screen leaves the back stack and back from
            // Login cannot return here.
            Intent intent = new Intent(getBaseContext(), Login.class);
            startActivity(intent);
            finish();
        }
    }

    //---------------------------------------------------------------------------------------
    // Activity override implementations
    //---------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        logout2();
    }

    //---------------------------------------------------------------------------------------
    // Interface BaseActivity methods
    //---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // The buttons are only wired when the state check passes; otherwise restartApp runs and
        // setup stops.
        if (!isStateValid()) {
            restartApp();
            return;
        }
        setupButtons();
    }

    @Override
    public void logout() {
        // On this screen an invalid-token signal only logs and turns off the fullscreen state.
        Log.w("3R_Signed", "Ignore invalid token");
        AppState.setFullscreen(false);
    }

    @Override
    public void showPushAlert() {
        // A push alert is only logged, and the pending extras are cleared with null.
        Log.w("3R_Signed", "Not support FCM playback, ignore");
        AppState.setExtras(null);
    }
}
