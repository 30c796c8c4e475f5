package com.belvemex.aCoDriver.data;

import android.content.Context;

/**
 * SKELETON: the server connection (issue 7).
 */
public class ServerManager implements IService {
    public ServerManager(Context context) {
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
