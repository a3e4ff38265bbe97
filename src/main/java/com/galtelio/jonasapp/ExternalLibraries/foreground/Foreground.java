package com.galtelio.jonasapp.ExternalLibraries.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app as a whole comes to the foreground (an activity resumes while the
 * app was in the background) and when it goes to the background (no activity has resumed a short
 * while after the last pause, so going from one activity to the next does not count).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Foreground";
    /**
     * When one activity opens another, the first pauses before the next resumes. This delay covers
     * that gap.
     */
    private static final long BACKGROUND_DELAY_MS = 600;

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    /**
     * There is one instance per Application.
     */
    private static Foreground sInstance;

    private final Application mApplication;
    /**
     * Lifecycle callbacks and the delayed check both run on the main thread, so the counter and
     * flag are only ever touched from that one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();
    private int mResumedCount = 0;
    private boolean mIsForeground = false;

    private final Runnable mBackgroundCheck = new Runnable() {
        @Override
        public void run() {
            // The flag means the background event is sent once for each foreground period.
            if (mResumedCount == 0 && mIsForeground) {
                mIsForeground = false;
                Log.d(TAG, "onBecameBackground");
                // A copy is iterated, so a listener can unbind during the callback without a
                // ConcurrentModificationException.
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onBecameBackground();
                }
            }
        }
    };

    private Foreground(Application application) {
        mApplication = application;
    }

    /**
     * The instance of this application; it registers for the activity callbacks when first made.
     */
    public static Foreground get(Application application) {
        // A different Application replaces the instance. The old instance stays registered with
        // its own application and keeps its listeners.
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public Binding addListener(final Listener listener) {
        // Adding a listener twice makes it notified twice. Each unbind removes one entry.
        mListeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                mListeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumedCount++;
        // This cancels a pending check. For example, A pauses (count 0, check due at 600 ms), then
        // B resumes at 300 ms (count 1, check cancelled), and no background event is sent.
        mHandler.removeCallbacks(mBackgroundCheck);

        if (!mIsForeground) {
            mIsForeground = true;
            Log.d(TAG, "onBecameForeground");
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The count never goes below zero, even for a pause whose resume was not seen.
        if (mResumedCount > 0) {
            mResumedCount--;
        }
        // Only one check is ever pending, and it is timed from the latest pause.
        mHandler.removeCallbacks(mBackgroundCheck);
        mHandler.postDelayed(mBackgroundCheck, BACKGROUND_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
