package com.tallazo.security.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import com.tallazo.security.ui.DisplayHelper;

/**
 * Shows a panel of buttons positioned around an anchor view, animating them in and out.
 */
public class OverlayButton extends FrameLayout {

    private class AnimationEndListener implements Animator.AnimatorListener {

        // Set when a running fade is replaced, so its end callback is skipped.
        private boolean cancelled = false;

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only the overlay's own fade runs through this listener, so the panel becomes
            // INVISIBLE only after the fade-out finishes. The state is read when the animation
            // ends, so a show() during a fade-out reports true.
            if (cancelled) {
                cancelled = false;
                return;
            }
            if (!expanded) {
                setVisibility(INVISIBLE);
            }
            if (overlayListener != null) {
                overlayListener.onOverlayStateChanged(expanded);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {
        }
    }

    // Listener for button click events that we pipe through to our own client.
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The client is notified before the collapse starts.
            if (overlayListener != null) {
                overlayListener.onButtonClicked(v);
            }
            hide();
        }
    }

    // The view the overlay is positioned against
    private View anchor = null;

    // Currently shown?
    private boolean expanded = false;

    // Our own internal listener to pipe button click events through to the client.
    private ButtonClickListener clickListener;

    // Buttons stacked above the anchor.
    private Button[] upperButtons;

    // Buttons stacked below the anchor.
    private Button[] lowerButtons;

    // Horizontal indent added to the anchor position.
    private int indentOffset = 0;

    // Vertical offset between child buttons. Added to overall height.
    private int buttonOffset = 0;

    // Listener for state changes
    private OverlayListener overlayListener;

    /**
     * Receives button clicks and overlay state changes.
     */
    public interface OverlayListener {

        /**
         * Called on a click notification for one of the overlay buttons.
         *
         * @param button The Button that was clicked.
         */
        void onButtonClicked(View button);

        /**
         * Called when state of overlay changes.
         *
         * @param overlayShowing True if entire panel is visible.
         */
        void onOverlayStateChanged(boolean overlayShowing);
    }

    public OverlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void animateLowerButtonsIn(Interpolator interpolator) {
        if (lowerButtons == null || lowerButtons.length < 1) {
            return;
        }

        int widthSpec = getResources().getDisplayMetrics().widthPixels;
        int heightSpec = getResources().getDisplayMetrics().heightPixels;

        int heightSum = anchor.getHeight();

        // The button animates to the running sum first and is measured afterwards. The first
        // button therefore sits just below the anchor. With an anchor of 100, heights of 40 and an
        // offset of 8, the targets are 100, 148, 196.
        for (Button b : lowerButtons) {
            b.setTranslationY(0);
            b.animate()
                    .setInterpolator(interpolator)
                    .setDuration(300)
                    .translationY(heightSum)
                    .start();
            b.measure(widthSpec, heightSpec);
            heightSum += b.getMeasuredHeight() + buttonOffset;
        }
    }

    private void animateUpperButtonsIn(Interpolator interpolator, int rowColumns) {
        if (upperButtons == null || upperButtons.length < 1) {
            return;
        }

        int rowCount = rowColumns;
        int widthSpec = getResources().getDisplayMetrics().widthPixels;
        int heightSpec = getResources().getDisplayMetrics().heightPixels;

        int heightSum = 0;
        // Each button's height is subtracted before it animates, so its bottom edge sits at the
        // anchor's top. After every rowColumns buttons the sum resets, and the next column starts
        // again at the anchor. With rowColumns 2, heights of 40 and an offset of 8, the targets
        // are -40, -88, -40, -88.
        for (Button b : upperButtons) {
            b.measure(widthSpec, heightSpec);
            heightSum -= b.getMeasuredHeight();
            b.setTranslationY(0);
            b.animate()
                    .setInterpolator(interpolator)
                    .setDuration(300)
                    .translationY(heightSum)
                    .start();

            heightSum -= buttonOffset;
            rowCount--;
            if (rowCount < 1) {
                rowCount = rowColumns;
                heightSum = 0;
            }
        }
    }

    /**
     * Hides the overlay after collapsing with an animation.
     */
    public void hide() {
        // Without an anchor nothing is animated and the state stays unchanged.
        if (anchor == null) {
            return;
        }

        AnticipateInterpolator interpolator = new AnticipateInterpolator(2.0f);
        expanded = false;

        resetUpperButtons(interpolator);
        resetLowerButtons(interpolator);

        animate()
                .setInterpolator(interpolator)
                .alpha(0f)
                .start();
    }

    private void initView() {
        // Translated buttons draw outside the content area, into the padding.
        setClipToPadding(false);
        clickListener = new ButtonClickListener();
        // The listener and duration stay on this view's animator, so every later animate() call
        // uses them.
        animate()
                .setListener(new AnimationEndListener())
                .setDuration(300);

        // Every touch on the background is consumed, so nothing underneath receives it. A release
        // closes the overlay; buttons handle their own clicks first.
        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                }
                return true;
            }
        });
    }

    private void layoutColumns(int rowColumns, float rowOffset, View... buttons) {
        float offset = 0;
        int rowCount = rowColumns;

        // Walks from the last button to the first, so the final group keeps x 0 and earlier groups
        // shift right by rowOffset each. With 4 buttons and rowColumns 2, buttons 3 and 2 get 0
        // and buttons 1 and 0 get rowOffset.
        for (int i = buttons.length; i > 0; i--) {
            buttons[i - 1].setTranslationX(offset);
            rowCount--;
            if (rowCount < 1) {
                rowCount = rowColumns;
                offset += rowOffset;
            }
        }
    }

    private void resetLowerButtons(Interpolator interpolator) {
        if (lowerButtons != null && lowerButtons.length >= 1) {
            for (Button b : lowerButtons) {
                b.animate()
                        .setInterpolator(interpolator)
                        .setDuration(300)
                        .translationY(0)
                        .start();
            }
        }
    }

    private void resetUpperButtons(Interpolator interpolator) {
        if (upperButtons != null && upperButtons.length >= 1) {
            for (Button b : upperButtons) {
                b.animate()
                        .setInterpolator(interpolator)
                        .setDuration(300)
                        .translationY(0)
                        .start();
            }
        }
    }

    /**
     * Updates button labels for upper buttons
     *
     * @param labels Labels for the buttons.
     */
    public void setUpperLabels(String... labels) {
        // Must follow setUpperButtons. Extra labels are ignored, and buttons without a label keep
        // their text.
        for (int i = 0; i < upperButtons.length; i++) {
            if (i < labels.length) {
                upperButtons[i].setText(labels[i]);
            }
        }
    }

    /**
     * Displays the overlay at the anchor using an animation.
     */
    public void show() {
        // Without an anchor there is no position, so the overlay stays as it is.
        if (anchor == null) {
            return;
        }

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);

        int[] thisLoc = new int[2];
        getLocationOnScreen(thisLoc);

        // The padding puts the content origin at the anchor's screen position. Upper buttons with
        // negative translation then draw into this padding, which is why clipping to padding is
        // off.
        setPadding(loc[0] - thisLoc[0] + indentOffset, loc[1] - thisLoc[1], 0, 0);

        // Landscape stacks 2 buttons per column, otherwise 10.
        int rowColumns =
                getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE ? 2 : 10;

        layoutColumns(rowColumns, DisplayHelper.dpToPx(160), upperButtons);

        OvershootInterpolator interpolator = new OvershootInterpolator(2.0f);
        // Set before animating so the end listener sees the new state.
        expanded = true;

        animateUpperButtonsIn(interpolator, rowColumns);
        animateLowerButtonsIn(interpolator);

        // Alpha goes to zero before the view becomes visible, so it fades in without flashing
        // fully opaque.
        setAlpha(0f);
        setVisibility(View.VISIBLE);

        animate()
                .setInterpolator(interpolator)
                .alpha(1f)
                .start();
    }

    /**
     * Sets the anchor view used as reference to show and hide this overlay panel.
     *
     * @param view Anchor view for this overlay.
     */
    public void setAnchor(View view) {
        anchor = view;
    }

    /**
     * Vertical offset to apply between child buttons, in dp.
     *
     * @param rawOffset dp to offset each child button.
     */
    public void setButtonOffsetDp(int rawOffset) {
        // Converted to pixels and truncated to an int.
        buttonOffset = (int) DisplayHelper.dpToPx(rawOffset);
    }

    /**
     * Horizontal indent added to the anchor position, in dp.
     *
     * @param rawIndentOffset dp to indent the buttons.
     */
    public void setIndentOffsetDp(int rawIndentOffset) {
        // Converted to pixels and truncated to an int.
        indentOffset = (int) DisplayHelper.dpToPx(rawIndentOffset);
    }

    /**
     * Sets the buttons stacked below the anchor, from top-to-bottom appearing first-to-last.
     *
     * @param buttons Button objects to be managed by this Overlay.
     */
    public void setLowerButtons(Button... buttons) {
        lowerButtons = buttons;

        ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Each button becomes a child of this view with wrap-content size, so it must not already
        // have a parent.
        for (Button b : buttons) {
            addView(b, lp);
            b.setOnClickListener(clickListener);
        }
    }

    /**
     * Sets a listener for button and overlay events.
     *
     * @param listener Listener instance to receive notifications.
     */
    public void setOnOverlayListener(OverlayListener listener) {
        overlayListener = listener;
    }

    /**
     * Sets the buttons stacked upwards above the anchor, arranged in columns.
     *
     * @param buttons Buttons to be presented above the anchor.
     */
    public void setUpperButtons(Button... buttons) {
        upperButtons = buttons;

        ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (Button b : buttons) {
            addView(b, lp);
            b.setOnClickListener(clickListener);
        }
    }
}
