/*
 * Shows the terms screen before sign-up. The sign-up button stays disabled until the agree box is
 * checked, and it opens SignUp for a result. When SignUp returns RESULT_OK under request code
 * 30224, this screen also finishes with RESULT_OK, passing success on to whatever opened it. Back
 * closes it with the default cancelled result.
 */
package com.tallazo.security.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.tallazo.security.ui.DisplayHelper;

import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

public class Privacy extends BaseActivity {
    private Button signUpButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 30224 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CheckBox termCheckbox = (CheckBox) findViewById(R.id.agree_checkbox);
        // The listener reads signUpButton, which is assigned below. It fires only on later check
        // changes, after onCreate has set the field.
        termCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                signUpButton.setEnabled(isChecked);
            }
        });

        signUpButton = (Button) findViewById(R.id.sign_up_btn);
        // Starts disabled, so sign-up needs an explicit check of the agree box.
        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SignUp.class);
                startActivityForResult(intent, 30224);
            }
        });
    }
}
