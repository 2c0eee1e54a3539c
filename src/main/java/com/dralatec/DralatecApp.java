/*
 * Keeps the application context in a static field for SDK code that has no Context of its own, and
 * tracks whether the app is in the foreground by counting started activities. onCreate must run
 * first: until then getAppContext returns null and isForeground returns false. The counter posts
 * AppToForegroundEvent on the bus when it goes from 0 to 1 and AppToBackgroundEvent when it goes
 * from 1 to 0.
 */
package com.dralatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;

/**
 * The SDK's Application: keeps the application context for the SDK's classes and tracks whether
 * the app is in the foreground.
 */
public class DralatecApp extends Application {

    private static Context sContext = null;

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // The instance is set before it is registered, so isForeground finds it at once; a second
        // onCreate would replace it with a fresh count of zero.
        ForegroundService.sInstance = new ForegroundService();
        registerActivityLifecycleCallbacks(ForegroundService.sInstance);
    }

    /**
     * Counts the started activities: the first one to start posts AppToForegroundEvent and the
     * last one to stop posts AppToBackgroundEvent.
     */
    public static class ForegroundService implements ActivityLifecycleCallbacks {

        private static ForegroundService sInstance = null;

        private int mStartedActivities = 0;

        public static boolean isForeground() {
            return sInstance != null && sInstance.mStartedActivities > 0;
        }

        public static boolean isBackground() {
            return !isForeground();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The post-increment compares the old count: with none started, the first start posts
            // the event and leaves 1, and a second start sees 1 and posts nothing.
            if (mStartedActivities++ == 0) {
                BusProvider.getInstance().post(new AppToForegroundEvent());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count from going below zero on a stop without a matching start;
            // only the stop that brings 1 down to 0 posts the background event.
            if (mStartedActivities > 0 && --mStartedActivities == 0) {
                BusProvider.getInstance().post(new AppToBackgroundEvent());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
