package com.zenlenia.whereisxur.monetization;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MobileAds once per process and holds back ad work until it is ready. Only non-premium users
 * start it, so tasks handed to whenReady never run for premium users.
 */
public class AdsInitManager {

    private static boolean isInitStarted = false;
    private static boolean isReady = false;
    private static final List<Runnable> mWaitingTasks = new ArrayList<>();

    public static void init(Context context) {
        if (isInitStarted)
            return;
        isInitStarted = true;
        // MobileAds answers on the main thread, so the waiting tasks run there.
        MobileAds.initialize(context, initializationStatus -> {
            isReady = true;
            for (Runnable task : mWaitingTasks)
                task.run();
            mWaitingTasks.clear();
        });
    }

    /**
     * Runs the task at once if MobileAds is ready, else as soon as it is. Called on the main thread.
     */
    public static void whenReady(Runnable task) {
        if (isReady)
            task.run();
        else
            mWaitingTasks.add(task);
    }
}
