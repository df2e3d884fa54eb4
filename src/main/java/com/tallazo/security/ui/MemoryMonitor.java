/*
 * Samples one process's memory through ActivityManager and keeps current, free, peak and
 * running-average figures in kilobytes, refreshed on each updateMemory call.
 */
package com.tallazo.security.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryMonitor {
    public int totalMemory = 0;
    public int usedMemory = 0;
    public int freeMemory = 0;
    public int peakMemory = 0;
    public int averageMemory = 0;
    private int sampleCount = 0;

    public void updateMemory(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager == null)
            return;

        int pids[] = new int[1];
        pids[0] = pid;
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

        // The large memory class is in megabytes; times 1024 gives kilobytes to match the PSS
        // values.
        totalMemory = activityManager.getLargeMemoryClass() * 1024;
        usedMemory = memoryInfo[0].dalvikPss + memoryInfo[0].nativePss;
        freeMemory = totalMemory - usedMemory;
        if(peakMemory < usedMemory)
            peakMemory = usedMemory;

        if(sampleCount < 100)
            sampleCount ++;
        // Exact mean for the first 100 samples, after which each new sample has weight 1/100:
        // average 100 and new 200 give (100*99+200)/100 = 101.
        averageMemory = (int)((long)averageMemory * (sampleCount - 1) + usedMemory) / sampleCount;
    }
}
