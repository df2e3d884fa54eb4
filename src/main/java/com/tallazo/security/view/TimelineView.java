package com.tallazo.security.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/**
 * One day of playback, 00:00 at the left edge and 24:00 at the right. Hour marks run along the
 * top, and below them one row per channel shows its recorded spans with the event spans over
 * them. A line marks the play position; 24:00:00 is live. Dragging moves the line: the time under
 * the finger is reported while it moves and chosen when it lifts.
 */
public class TimelineView extends View {
    public interface TimelineListener {
        /**
         * The finger is at secondsOfDay; nothing is chosen yet.
         */
        void onScrubbed(int secondsOfDay);

        /**
         * The finger lifted at secondsOfDay, which is now the play position.
         */
        void onTimeSelected(int secondsOfDay);

        /**
         * true when a touch starts, false when it ends.
         */
        void onInteractionChanged(boolean touching);
    }

    private static final int DAY_SECONDS = 24 * 3600;
    private static final float DAY_MILLIS = DAY_SECONDS * 1000f;
    /**
     * Hour steps tried for the labels, the first one whose labels do not crowd wins.
     */
    private static final int[] LABEL_STEPS = {1, 2, 3, 4, 6, 12};

    private TimelineListener listener = null;
    private int channelCount = 0;
    private long[][] recordData = new long[0][];
    private long[][] eventData = new long[0][];
    /**
     * Play position in seconds of the day; DAY_SECONDS is live.
     */
    private volatile int position = DAY_SECONDS;
    private int scrubPosition = 0;
    private boolean touching = false;
    private boolean paused = false;
    private final float density;
    private final Paint backgroundPaint = new Paint();
    private final Paint rowPaint = new Paint();
    private final Paint recordPaint = new Paint();
    private final Paint eventPaint = new Paint();
    private final Paint tickPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint();

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(0xff1e1e1e);
        rowPaint.setColor(0xff333333);
        recordPaint.setColor(0xff3c9be6);
        eventPaint.setColor(0xffe64a3c);
        tickPaint.setColor(0xffb0b0b0);
        tickPaint.setStrokeWidth(density);
        textPaint.setColor(0xffb0b0b0);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        cursorPaint.setColor(0xffffd700);
        cursorPaint.setStrokeWidth(2 * density);
    }

    public void setOnTimelineListener(TimelineListener listener) {
        this.listener = listener;
    }

    /**
     * Rows that stay keep their spans; new rows start empty.
     */
    public void setChannelCount(int count) {
        if (count < 0) count = 0;
        channelCount = count;
        recordData = Arrays.copyOf(recordData, count);
        eventData = Arrays.copyOf(eventData, count);
        requestRedraw();
    }

    /**
     * Drops every span and puts the position back to live, as for a new date or device.
     */
    public void reset() {
        Arrays.fill(recordData, null);
        Arrays.fill(eventData, null);
        position = DAY_SECONDS;
        requestRedraw();
    }

    /**
     * Sets the play position; (24, 0, 0) is live.
     */
    public void setTime(int hour, int minute, int second) {
        position = hour * 3600 + minute * 60 + second;
        requestRedraw();
    }

    /**
     * Follows the position of the frames being played, from any thread. A drag in progress keeps
     * the line under the finger.
     */
    public void syncTime(int hour, int minute, int second) {
        if (touching) return;
        position = hour * 3600 + minute * 60 + second;
        requestRedraw();
    }

    /**
     * times holds start/end pairs in ms from midnight (as ScheduleTimes gives them). Channels
     * outside the count set by setChannelCount have no row and are ignored.
     */
    public void setRecordData(int channel, long[] times) {
        if (channel < 0 || channel >= channelCount) return;
        recordData[channel] = times;
        requestRedraw();
    }

    public void setEventData(int channel, long[] times) {
        if (channel < 0 || channel >= channelCount) return;
        eventData[channel] = times;
        requestRedraw();
    }

    /**
     * Writes the play position as hour, minute and second into dateFields 3 to 5.
     */
    public void fillTimeParts(int[] dateFields) {
        int seconds = position;
        dateFields[3] = seconds / 3600;
        dateFields[4] = seconds % 3600 / 60;
        dateFields[5] = seconds % 60;
    }

    /**
     * While paused, position and data changes are kept but do not redraw, as when the panel is
     * hidden.
     */
    public void pauseDrawing() {
        paused = true;
    }

    public void redraw() {
        paused = false;
        postInvalidate();
    }

    private void requestRedraw() {
        if (!paused) postInvalidate();
    }

    /**
     * Seconds of the day under x, kept within 00:00:00 and 23:59:59.
     */
    private int timeAt(float x) {
        int width = getWidth();
        if (width < 1) return 0;
        int seconds = (int) (x / width * DAY_SECONDS);
        if (seconds < 0) seconds = 0;
        if (seconds > DAY_SECONDS - 1) seconds = DAY_SECONDS - 1;
        return seconds;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (listener != null) listener.onInteractionChanged(true);
                scrubPosition = timeAt(event.getX());
                if (listener != null) listener.onScrubbed(scrubPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) break;
                scrubPosition = timeAt(event.getX());
                if (listener != null) listener.onScrubbed(scrubPosition);
                break;
            case MotionEvent.ACTION_UP:
                if (!touching) break;
                touching = false;
                scrubPosition = timeAt(event.getX());
                position = scrubPosition;
                if (listener != null) {
                    listener.onTimeSelected(scrubPosition);
                    listener.onInteractionChanged(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!touching) break;
                touching = false;
                if (listener != null) listener.onInteractionChanged(false);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        if (width < 1 || height < 1) return;

        // Hour marks and labels in the band at the top.
        float padding = 2 * density;
        float bandHeight = textPaint.getTextSize() + padding * 2;
        float hourWidth = width / 24;
        float labelWidth = textPaint.measureText("00") * 1.5f;
        int labelStep = LABEL_STEPS[LABEL_STEPS.length - 1];
        for (int step : LABEL_STEPS) {
            if (hourWidth * step >= labelWidth) {
                labelStep = step;
                break;
            }
        }
        for (int hour = 0; hour <= 24; hour++) {
            float x = hour * hourWidth;
            canvas.drawLine(x, bandHeight - padding * 2, x, bandHeight, tickPaint);
            if (hour % labelStep == 0 && hour > 0 && hour < 24) {
                canvas.drawText(String.format(Locale.US, "%02d", hour), x, textPaint.getTextSize() + padding * 0.5f, textPaint);
            }
        }

        // One row per channel: recorded spans, then event spans over them.
        float rowsTop = bandHeight;
        float rowsHeight = height - rowsTop - padding;
        if (channelCount > 0 && rowsHeight > 0) {
            float rowHeight = rowsHeight / channelCount;
            float gap = rowHeight > 3 * density ? density : 0;
            for (int channel = 0; channel < channelCount; channel++) {
                float top = rowsTop + channel * rowHeight;
                float bottom = top + rowHeight - gap;
                canvas.drawRect(0, top, width, bottom, rowPaint);
                drawSpans(canvas, recordData[channel], top, bottom, recordPaint);
                drawSpans(canvas, eventData[channel], top, bottom, eventPaint);
            }
        }

        // The play position, or the time under the finger while dragging.
        int seconds = touching ? scrubPosition : position;
        float cursorX = seconds * width / DAY_SECONDS;
        float half = cursorPaint.getStrokeWidth() * 0.5f;
        if (cursorX < half) cursorX = half;
        if (cursorX > width - half) cursorX = width - half;
        canvas.drawLine(cursorX, 0, cursorX, height, cursorPaint);
    }

    /**
     * Each start/end pair becomes a bar at least 1 px wide; a lone start at the end is skipped.
     */
    private void drawSpans(Canvas canvas, long[] times, float top, float bottom, Paint paint) {
        if (times == null) return;
        float width = getWidth();
        for (int i = 0; i + 1 < times.length; i += 2) {
            float left = times[i] / DAY_MILLIS * width;
            float right = times[i + 1] / DAY_MILLIS * width;
            if (right - left < 1) right = left + 1;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
