/*
 * Keeps an application data list whose presence marks the process as properly started, along with
 * a count of live activities and a weak reference to the current one. onCreate fills the list
 * through initData, which lets acquire succeed. BaseActivity acquires in onCreate and releases in
 * onDestroy. When the count falls below one, or when a restart is forced, exitApp finishes the
 * task, clears the data and ends the process.
 */
package com.tallazo.security.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.tallazo.security.ui.DisplayHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DSApplication extends Application {

    /**
     * User data
     */
    private ArrayList<Object> appData = null;

    /**
     * 최상단 액티비티
     */
    private WeakReference<Activity> currentActivity = null;

    /**
     * 살아있는 액티비티 수
     */
    private int activityCount = 0;

    /**
     * Clear all user data
     */
    public void clearData() {
        if ( appData!=null ) {
            appData.clear();
            appData = null;
        }
    }

    /**
     * Release, on destroy activity
     */
    public void release() {
        // With one activity alive, destroying it drops the count from 1 to 0 and ends the process.
        if ( --this.activityCount<1 ) {
            this.exitApp(null);
        }
    }

    /**
     * Get current activity
     * @return null if have no activity instance
     */
    public Activity getCurrentActivity() {
        if ( this.currentActivity!=null ) return currentActivity.get();

        return null;
    }

    /**
     * Acquire activity, on start any activity
     */
    public boolean acquire() {
        if ( this.appData==null ) {
            Log.e("DS_App", "Invalid start: application data cleared by system with some unknown reason!");
            new Exception().printStackTrace();
            return false;
        }

        ++this.activityCount;
        return true;
    }

    public boolean isDataLoaded() {
        return this.appData!=null;
    }

    /**
     * Create application data
     */
    public void initData() {
        if ( !isDataLoaded() ) {
            this.addData(DisplayHelper.init(this));
        }
    }

    public void addData(Object newObj) {
        if ( this.appData==null ) {
            this.appData = new ArrayList<>();
        }

        // Removing before adding keeps a single copy, matched by equals, and places it at the end
        // of the list.
        this.appData.remove(newObj);
        this.appData.add(newObj);
    }

    /**
     * 앱 종료
     */
    public void exitApp(Activity activity) {
        if ( activity!=null ) {
            androidx.core.app.ActivityCompat.finishAffinity(activity);
        }

        this.activityCount = 0;
        this.currentActivity = null;

        this.clearData();
        DisplayHelper.release();

        // System.exit can throw SecurityException; it is caught so that exitApp still returns
        // normally.
        try {
            System.exit(0);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void setCurrentActivity(Activity current) {
        // The weak reference does not keep a finished activity in memory; get can return null once
        // the activity has been collected.
        this.currentActivity = (current!=null) ? new WeakReference<>(current) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.initData();
    }
}
