/*
 * Lets the user pick a start and end time for the event log and hands both back to the calling
 * activity as the "startTime" and "endTime" extras. The launching intent supplies the first
 * values, where zero means unset. The user changes them either through the slide-down preset menu
 * or by tapping a date label, which opens a date dialog followed by a time dialog. Both routes go
 * through setStartTime/setEndTime and then updateDateLabels. finish() always reports RESULT_OK and
 * returns the incoming value for any end the user never changed.
 */
package com.tallazo.security.activity.eventlog;

import android.animation.Animator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallazo.security.adapter.OptionMenuAdapter;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.BaseActivity;

import java.util.concurrent.TimeUnit;

import kr.co.hcncctv.surveillance.R;

public class SelectTerm extends BaseActivity {

    private ListView optionMenu = null;
    private View dimmedLayer = null;

    /**
     * Shown range in epoch milliseconds. The initial* pair keeps exactly what the caller sent, 0
     * when the extra was absent.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long initialStartTime = 0;
    private long initialEndTime = 0;
    /**
     * Set once the user changes that end by any route. finish() reads them to choose between the
     * edited value and the caller's value.
     */
    private boolean startTimeSet = false;
    private boolean endTimeSet = false;

    private TextView startDateText;
    private TextView endDateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_term);
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // Returns before reading extras or touching any view, so no field below is set up on this
        // path.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        Intent intent = getIntent();
        initialStartTime = intent.getLongExtra("startTime", 0);
        initialEndTime = intent.getLongExtra("endTime", 0);

        // A zero extra means unset: the start falls back to a time ConvertUtils builds from the
        // year 2017 and the end to now, so the labels always show a range. The initial* fields
        // keep the zero, so finish() hands 0 back for an untouched end.
        startTime = initialStartTime != 0 ? initialStartTime : ConvertUtils.toEpochMillis(2017);
        endTime = initialEndTime != 0 ? initialEndTime : System.currentTimeMillis();

        setupViews();
        setupOptionMenu();
        updateDateLabels();
    }

    private void setupViews() {

        findViewById(R.id.title_bar).bringToFront();

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ImageButton optionBtn = (ImageButton) findViewById(R.id.option_btn);
        if (optionBtn != null) {
            optionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close animation leaves the menu VISIBLE until it ends, so a tap during
                    // that 200 ms counts as "open" and reopens it.
                    setOptionMenuVisible(optionMenu.getVisibility() != View.VISIBLE);
                }
            });
        }

        startDateText = (TextView) findViewById(R.id.start_date_text);
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the current start into the shared picker array, and pickingStart tells the
                // later time dialog which end to write.
                pickerFields = ConvertUtils.toDateFields(startTime);
                pickingStart = true;
                showDatePicker();
            }
        });
        endDateText = (TextView) findViewById(R.id.end_date_text);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerFields = ConvertUtils.toDateFields(endTime);
                pickingStart = false;
                showDatePicker();
            }
        });
    }

    /**
     * Adapter positions 0 to 3 follow the order of the addItemRes calls, and the switch below
     * depends on that order.
     */
    private void setupOptionMenu() {

        OptionMenuAdapter adapter = new OptionMenuAdapter(getBaseContext());

        adapter.addItemRes(R.string.all);
        adapter.addItemRes(R.string.a_month);
        adapter.addItemRes(R.string.an_week);
        adapter.addItemRes(R.string.today);

        optionMenu = (ListView) findViewById(R.id.option_menu);
        optionMenu.setAdapter(adapter);

        optionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                switch (index) {
                    case 0: {
                        // 전체
                        setStartTime(ConvertUtils.toEpochMillis(2017));
                        setEndTime(System.currentTimeMillis());
                        updateDateLabels();
                    }
                    break;
                    case 1: {
                        // 1개월
                        setStartTime(System.currentTimeMillis() - (TimeUnit.DAYS.toMillis(1) * 30));
                        setEndTime(System.currentTimeMillis());
                        updateDateLabels();
                    }
                    break;
                    case 2: {
                        // 1주일
                        setStartTime(System.currentTimeMillis() - (TimeUnit.DAYS.toMillis(1) * 7));
                        setEndTime(System.currentTimeMillis());
                        updateDateLabels();
                    }
                    break;
                    case 3: {
                        // 오늘
                        int[] fields = ConvertUtils.toDateFields(System.currentTimeMillis());
                        long basetime = ConvertUtils.toEpochMillis(fields[0], fields[1], fields[2], 0, 0, 0);
                        setStartTime(basetime);
                        setEndTime(System.currentTimeMillis());
                        updateDateLabels();
                    }
                    break;
                }

                // Every item click closes the menu, including an index that matches no case.
                setOptionMenuVisible(false);
            }
        });

        dimmedLayer = findViewById(R.id.option_dimmed_layer);
        dimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOptionMenuVisible(false);
            }
        });
    }

    /**
     * Opening slides the menu down from one full height above its place while the dimmed layer
     * fades in. Closing slides it back up while the layer fades out, and both views become
     * INVISIBLE only when the slide ends.
     */
    private void setOptionMenuVisible(boolean visible) {

        BaseInterpolator interpolator;
        ViewPropertyAnimator animator;

        if (visible) {
            // INCOMING
            interpolator = new DecelerateInterpolator();

            // Places the menu one full height above its resting position before showing it, so the
            // animation to translationY 0 slides it into view.
            optionMenu.setTranslationY(-optionMenu.getHeight());
            optionMenu.setVisibility(View.VISIBLE);
            optionMenu.animate()
                    .translationY(0)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setListener(null)
                    .start();

            // 배경 Dim 처리
            dimmedLayer.setVisibility(View.VISIBLE);
            // Starts the dim from fully transparent so the fade-in always begins at 0, whatever
            // alpha an interrupted close left behind.
            dimmedLayer.setAlpha(0);
            animator = dimmedLayer.animate().alpha(1.0f);

        } else {
            // OUTGOING
            interpolator = new AccelerateInterpolator();

            optionMenu.animate()
                    .translationY(-optionMenu.getHeight())
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs only after the slide-up finishes, so the menu stays visible
                            // while it moves out.
                            optionMenu.setVisibility(View.INVISIBLE);

                            // 배경 Dim 처리
                            dimmedLayer.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();

            // 배경 Dim 처리
            animator = dimmedLayer.animate().alpha(0);
        }

        // The dim fade uses the same 200 ms and interpolator as the menu slide, so the two move
        // together in either direction.
        animator.setDuration(200).setInterpolator(interpolator).start();
    }

    /**
     * Every change to a time goes through these two setters, so the *Set flags reliably mark user
     * edits.
     */
    private void setStartTime(long milliseconds) {
        startTime = milliseconds;
        startTimeSet = true;
    }

    private void setEndTime(long milliseconds) {
        endTime = milliseconds;
        endTimeSet = true;
    }

    private void updateDateLabels() {
        String format = getString(R.string.log_date_format);

        // Both labels are reformatted from the current millis on every change, using the date
        // format string resource.
        startDateText.setText(ConvertUtils.formatMillis(startTime, format));
        endDateText.setText(ConvertUtils.formatMillis(endTime, format));
    }

    /**
     * Overridden so that every path that calls finish(), including the back button, returns a
     * result.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();

        // Example: if the user edits only the end, startTimeSet stays false. The start extra is
        // then initialStartTime, which may be 0 even though the label showed the 2017 default.
        intent.putExtra("startTime", startTimeSet ? startTime : initialStartTime);
        intent.putExtra("endTime", endTimeSet ? endTime : initialEndTime);

        setResult(RESULT_OK, intent);

        super.finish();
    }

    //------
    // date/time picker

    private int[] pickerFields = null;
    /**
     * pickingStart picks which end the time dialog writes. pickerFields (above) holds the date
     * being edited as year, 1-based month, day, hour, minute, second, so it needs at least six
     * entries.
     */
    private boolean pickingStart = false;

    /**
     * Opens a date dialog on the stored date and chains to the time dialog when a date is set.
     * Cancelling leaves both times and flags unchanged.
     */
    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                pickerFields[0] = year;
                // The dialog's month is zero-based, which is why it receives pickerFields[1] - 1
                // and this line adds 1 back.
                pickerFields[1] = month + 1;
                pickerFields[2] = day;
                showTimePicker();
            }
        }, pickerFields[0], pickerFields[1] - 1, pickerFields[2]);
        // Dates up to one day (86,400,000 ms) past the current moment can be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        dialog.show();
    }

    /**
     * Opens a 24-hour time dialog on the stored hour and minute. On set, it zeroes the seconds,
     * converts all six fields to millis, stores them in the chosen end and refreshes both labels.
     */
    private void showTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                pickerFields[3] = hour;
                pickerFields[4] = minute;
                pickerFields[5] = 0;

                long millis = ConvertUtils.toEpochMillis(pickerFields);
                if (pickingStart) {
                    setStartTime(millis);
                } else {
                    setEndTime(millis);
                }
                updateDateLabels();
            }
        }, pickerFields[3], pickerFields[4], true);
        dialog.show();
    }
}
