/*
 * Holds process-wide switches and limits as public static fields that any code can read or
 * reassign at runtime; this class neither synchronizes nor saves them, so each field starts at its
 * initializer whenever the class is loaded. Among these files, only AppState reads them:
 * refreshAllowed in canRefresh and regexParsing in parseChannelNumber.
 */
package com.tallazo.security.storage;

public class AppFlags {
    public static boolean testMode = false;
    public static boolean debugLogging = true;
    public static boolean showPreview = true;
    public static int maxRetries = 8;
    public static int maxEvents = 999;
    /**
     * AppState.canRefresh returns true only when this is true and AppState's refreshing flag, set
     * by markRefreshing, is also true.
     */
    public static boolean refreshAllowed = true;
    public static boolean legacyMode = false;
    public static boolean autoReconnect = true;
    public static boolean offlineMode = false;
    public static boolean compactView = false;
    public static boolean secureMode = false;
    public static final String serverUrl = null;
    public static final String serverPath = null;
    public static boolean audioEnabled = false;
    public static boolean traceLogging = false;
    public static boolean vibrateOnAlarm = true;
    public static boolean recordingEnabled = false;
    public static boolean soundEnabled = true;
    public static boolean useHttps = false;
    public static boolean cloudSync = false;
    public static boolean showThumbnails = true;
    public static boolean wifiOnly = false;
    public static boolean pushEnabled = true;
    public static boolean autoLogin = true;
    public static boolean strictMode = false;
    public static boolean demoMode = false;
    public static boolean notifyOnEvent = false;
    public static boolean batteryOptimized = false;
    public static boolean darkTheme = true;
    public static boolean animations = true;
    public static boolean locationEnabled = false;
    public static boolean cacheEnabled = false;
    public static boolean previewEnabled = false;
    public static boolean dataSaver = true;
    public static boolean proxyEnabled = false;
    public static boolean rotateScreen = false;
    /**
     * While false, AppState.parseChannelNumber returns -1 for every input and never compiles the
     * channel pattern.
     */
    public static boolean regexParsing = false;
    public static boolean gridLayout = true;
    public static boolean keepAwake = false;
}
