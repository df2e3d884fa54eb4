/*
 * Turns per-minute on/off tables for one hour into millisecond offsets of the moments each table
 * changes state. Start and end tables are tracked separately, and the lists accumulate across
 * calls, so calling it once per hour builds a whole schedule that the getters return as primitive
 * arrays.
 */
package com.tallazo.security.device;

import java.util.ArrayList;

public class ScheduleTimes {
    private ArrayList<Long> startTimes;
    private ArrayList<Long> endTimes;

    public ScheduleTimes() {
        this.startTimes = new ArrayList<Long>();
        this.endTimes = new ArrayList<Long>();
    }

    // Parses a 60-minute bitmap of the given hour into start/end timestamps.
    public void parseSchedule(int hour, char[] beginArray, char[] endArray) {
        // Both arrays need at least 60 entries, holding char values 0 or 1 rather than the digits
        // '0' and '1'; any other value leaves the state unchanged.
        boolean endActive = false;
        boolean beginActive = false;
        long millis = 0L;
        for(int i = 0; i < 60; ++i) {
            final long minuteMillis = hour * 3600000L + i * 60000L;
            // Each change is recorded, so the list alternates between on and off edges. For
            // example, hour 2 with minutes 10-19 set gives 7800000 and 8400000.
            if(beginArray[i] == 0 && beginActive) {
                this.startTimes.add(minuteMillis);
                beginActive = false;
            } else if(beginArray[i] == 1 && !beginActive) {
                this.startTimes.add(minuteMillis);
                beginActive = true;
            }
            if(endArray[i] == 0 && endActive) {
                this.endTimes.add(minuteMillis);
                endActive = false;
            } else if(endArray[i] == 1 && !endActive) {
                this.endTimes.add(minuteMillis);
                endActive = true;
            }
            millis = minuteMillis;
        }
        // A run still on at minute 59 is closed at the end of the hour, e.g. 3600000 past the
        // hour's start.
        if(beginActive) {
            this.startTimes.add(millis + 60 * 1000L);
        }
        if(endActive) {
            this.endTimes.add(millis + 60 * 1000L);
        }
    }

    public long[] getEndTimes() {
        long[] array = new long[this.endTimes.size()];
        for(int i = 0; i < this.endTimes.size(); ++i) {
            array[i] = this.endTimes.get(i);
        }
        return array;
    }

    // Returns the start timestamps as a primitive array.
    public long[] getStartTimes() {
        long[] array = new long[this.startTimes.size()];
        for(int i = 0; i < this.startTimes.size(); ++i) {
            array[i] = this.startTimes.get(i);
        }
        return array;
    }
}
