package com.com.survey.note;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs disk work off the UI thread. One thread, so saves and deletes run in the order they are
 * queued.
 */
public class AppExecutor {

    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public Executor diskIO() {
        return diskIO;
    }
}
