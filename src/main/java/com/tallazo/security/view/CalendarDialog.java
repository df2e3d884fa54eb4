package com.tallazo.security.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppState;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import kr.co.hcncctv.surveillance.R;

/**
 * Month picker for playback, shown at once over host and opened on the month of the given date.
 * Days on which the selected device's recorder holds recordings are marked, from the search
 * session's month map (one day bitmask per channel, bit day - 1 set when that channel recorded
 * that day). OK reports the chosen date with the time of day it was opened with, and that day's
 * number of recordings: 1 for a marked day, whose recordings play as one record index, and 0 for
 * a day without. Cancel and Back report onCancel. The picker stays open until close.
 */
public class CalendarDialog {
    public interface PickerListener {
        void onCancel();

        /**
         * dates holds year, month (1 to 12), day, hour, minute and second.
         */
        void onConfirm(int[] dates, int count);
    }

    private static final int COLOR_TEXT = 0xff333333;
    private static final int COLOR_EMPTY_DAY = 0xffaaaaaa;
    private static final int COLOR_RECORDED = 0xff3c9be6;

    private final Dialog dialog;
    private final PickerListener listener;
    private final int[] timeParts = new int[3];
    private final int[] dayMasks = new int[32];
    private final TextView[] dayCells = new TextView[42];
    private final TextView titleText;
    private int shownYear;
    private int shownMonth;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * dateParts holds year, month (1 to 12) and day, then hour, minute and second.
     */
    public CalendarDialog(Activity host, int[] dateParts, PickerListener listener) {
        this.listener = listener;
        shownYear = selectedYear = dateParts[0];
        shownMonth = selectedMonth = dateParts[1];
        selectedDay = dateParts[2];
        System.arraycopy(dateParts, 3, timeParts, 0, 3);

        float density = host.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);

        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        root.setPadding(padding, padding, padding, padding);

        // Header: previous month, "yyyy-MM", next month.
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prevButton = new Button(host);
        prevButton.setText("<");
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(shownYear, shownMonth - 1);
            }
        });
        titleText = new TextView(host);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(18);
        Button nextButton = new Button(host);
        nextButton.setText(">");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(shownYear, shownMonth + 1);
            }
        });
        header.addView(prevButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        header.addView(titleText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(nextButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        // Weekday names, Sunday first, then six weeks of day cells.
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout weekdayRow = new LinearLayout(host);
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView weekday = new TextView(host);
            weekday.setGravity(Gravity.CENTER);
            weekday.setTextColor(COLOR_EMPTY_DAY);
            weekday.setText(weekdays[i]);
            weekdayRow.addView(weekday, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(weekdayRow);
        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(host);
            for (int i = 0; i < 7; i++) {
                TextView cell = new TextView(host);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, padding, 0, padding);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedYear = shownYear;
                        selectedMonth = shownMonth;
                        selectedDay = (Integer) v.getTag();
                        updateCells();
                    }
                });
                dayCells[week * 7 + i] = cell;
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(row);
        }

        // Cancel and OK.
        LinearLayout buttons = new LinearLayout(host);
        Button cancelButton = new Button(host);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialog.this.listener.onCancel();
            }
        });
        Button okButton = new Button(host);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Back is reported like Cancel; the listener decides when the picker closes.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) CalendarDialog.this.listener.onCancel();
                return true;
            }
        });

        showMonth(shownYear, shownMonth);
        dialog.show();
    }

    /**
     * Dismisses the picker unless host is already finishing, when its window goes anyway.
     */
    public void close(Activity host) {
        if (dialog.isShowing() && !host.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * month may run past 1 to 12 by one; the year follows. The day map is read again from the
     * recorder for every month shown.
     */
    private void showMonth(int year, int month) {
        if (month < 1) {
            month = 12;
            year--;
        } else if (month > 12) {
            month = 1;
            year++;
        }
        shownYear = year;
        shownMonth = month;
        titleText.setText(String.format(Locale.US, "%04d-%02d", year, month));

        for (int i = 0; i < dayMasks.length; i++) dayMasks[i] = 0;
        DraManager.getInstance().getSearchMonth(AppState.getSelectedDevice(), month, year, dayMasks);

        updateCells();
    }

    private void updateCells() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(shownYear, shownMonth - 1, 1);
        int firstCell = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < dayCells.length; i++) {
            TextView cell = dayCells[i];
            int day = i - firstCell + 1;
            if (day < 1 || day > days) {
                cell.setText("");
                cell.setTag(null);
                cell.setClickable(false);
                cell.setBackgroundColor(0);
                continue;
            }
            boolean recorded = isRecorded(day);
            boolean selected = shownYear == selectedYear && shownMonth == selectedMonth && day == selectedDay;
            cell.setText(String.valueOf(day));
            cell.setTag(day);
            cell.setClickable(true);
            cell.setTypeface(null, recorded ? Typeface.BOLD : Typeface.NORMAL);
            cell.setTextColor(selected ? 0xffffffff : recorded ? COLOR_RECORDED : COLOR_EMPTY_DAY);
            cell.setBackgroundColor(selected ? COLOR_RECORDED : 0);
        }
    }

    /**
     * The count is that of the chosen day; a day in a month not on screen is read again.
     */
    private void confirm() {
        if (selectedYear != shownYear || selectedMonth != shownMonth) {
            showMonth(selectedYear, selectedMonth);
        }
        int[] dates = new int[]{selectedYear, selectedMonth, selectedDay, timeParts[0], timeParts[1], timeParts[2]};
        listener.onConfirm(dates, isRecorded(selectedDay) ? 1 : 0);
    }

    /**
     * True when any channel recorded on day of the month shown.
     */
    private boolean isRecorded(int day) {
        for (int mask : dayMasks) {
            if ((mask & (1 << (day - 1))) != 0) return true;
        }
        return false;
    }
}
