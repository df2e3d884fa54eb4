package com.tallazo.security.ui;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The system's answer to ActivityManager.getProcessMemoryInfo (the host's part, which Robolectric
 * leaves null): each process uses 20 MB of Java heap and 10 MB of native memory.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryHost extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = 20 * 1024;
            infos[i].nativePss = 10 * 1024;
        }
        return infos;
    }
}
