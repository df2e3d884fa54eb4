/*
 * A base activity that gives subclasses a back button, an option button and a drop-down option
 * menu over a dimmed backdrop. setupOptionMenu must run before the option button is tapped,
 * because the click handler and toggleOptionMenu use optionMenuList and optionDimmedLayer without
 * null checks. setupButtons wires both buttons, and bringOverlaysToFront restacks the overlay
 * layers so that the title bar ends up above them. toggleOptionMenu slides the list down from
 * above and fades the backdrop in over 200 ms; on close it reverses both and hides the views only
 * when the slide has ended.
 */
package com.tallazo.security.utils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tallazo.security.adapter.OptionMenuAdapter;

import kr.co.hcncctv.surveillance.R;

public abstract class OptionMenuActivity extends BaseActivity {

	/**
	 * Looked up in setupOptionMenu only if a subclass has not already assigned it.
	 */
	protected ViewGroup securityAreaLayer = null;
	protected OptionMenuAdapter optionMenuAdapter = null;
	protected ListView optionMenuList = null;
	protected View optionDimmedLayer = null;

	/**
	 * The layout must contain back_btn, since its listener is set without a null check; option_btn
	 * is optional.
	 */
	protected void setupButtons() {

		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageButton optionButton = (ImageButton) findViewById(R.id.option_btn);
		if(optionButton != null) {
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					// Any state other than VISIBLE counts as closed, including the INVISIBLE left
					// after a close animation, so a tap opens the menu.
					toggleOptionMenu(optionMenuList.getVisibility() != View.VISIBLE);
				}
			});
		}
	}
	protected void setupOptionMenu() {
		if(securityAreaLayer == null)
			securityAreaLayer = (ViewGroup)findViewById(R.id.select_security_area_layer);

		optionMenuAdapter = new OptionMenuAdapter(getBaseContext());
		optionMenuList = (ListView)findViewById(R.id.option_menu);
		optionMenuList.setAdapter(optionMenuAdapter);

		optionDimmedLayer = findViewById(R.id.option_dimmed_layer);
		optionDimmedLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOptionMenu(false);
			}
		});
	}
	/**
	 * Each bringToFront moves a view to the end of its parent's child order, so this call order
	 * leaves the list above the dim layer and the title bar above both when they share a parent.
	 */
	protected void bringOverlaysToFront() {

		View titleBar = findViewById(R.id.title_bar);
		if(securityAreaLayer != null)
			securityAreaLayer.bringToFront();
		if(optionDimmedLayer != null)
			optionDimmedLayer.bringToFront();
		if(optionMenuList != null)
			optionMenuList.bringToFront();
		if(titleBar != null) //타이틀 바 항상 최상단으로
			titleBar.bringToFront();
	}
	protected void toggleOptionMenu(boolean showMenu) {

		BaseInterpolator interpolator;
		ViewPropertyAnimator animator;
		if(showMenu) { //보일 차례
			interpolator = new DecelerateInterpolator();
			// The list starts one full height above its resting place and slides to 0; if it has
			// not been laid out yet, getHeight is 0 and the list just appears.
			optionMenuList.setTranslationY(-optionMenuList.getHeight());
			optionMenuList.setVisibility(View.VISIBLE);
			optionMenuList.animate()
					.translationY(0)
					.setDuration(200)
					.setInterpolator(interpolator)
					.setListener(null).start();
			optionDimmedLayer.setVisibility(View.VISIBLE);
			optionDimmedLayer.setAlpha(0);
			animator = optionDimmedLayer.animate().alpha(1);

		}
		else { //사라질 차례
			interpolator = new AccelerateInterpolator();
			optionMenuList.animate()
					.translationY(-optionMenuList.getHeight())
					.setDuration(200)
					.setInterpolator(interpolator)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) {
							// The views are hidden only after the slide finishes, so the menu is
							// seen moving out, and the dim layer keeps catching taps until then.
							optionMenuList.setVisibility(View.INVISIBLE);
							optionDimmedLayer.setVisibility(View.INVISIBLE);
						}
						@Override
						public void onAnimationCancel(Animator animation) {}
						@Override
						public void onAnimationRepeat(Animator animation) {}
					}).start();
			animator = optionDimmedLayer.animate().alpha(0);
		}
		// The backdrop fade uses the same 200 ms and interpolator as the list, so the two
		// animations move together.
		animator.setDuration(200)
				.setInterpolator(interpolator)
				.start();
	}
}
