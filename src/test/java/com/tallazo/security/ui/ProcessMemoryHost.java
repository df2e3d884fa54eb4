package com.tallazo.security.ui;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The system's answer to ActivityManager.getProcessMemoryInfo (the host's part, which Robolectric
 * leaves null): each process uses 4 MB of Java heap and 2 MB of native memory.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryHost extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = 4 * 1024;
            infos[i].nativePss = 2 * 1024;
        }
        return infos;
    }
}
