package com.belvemex.aCoDriver.data;

import android.content.Context;

/**
 * SKELETON: the known-sign lookup (issue 7).
 */
public class DatabaseManager implements IService {
    public DatabaseManager(Context context) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void shutdown() {
    }
}
