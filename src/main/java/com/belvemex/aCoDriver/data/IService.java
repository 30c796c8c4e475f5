package com.belvemex.aCoDriver.data;

/**
 * A part of the app that DataExchanger starts on resume, stops on pause and shuts down at the end.
 */
public interface IService {
    /**
     * start may follow stop again, once per resume.
     */
    void start();

    void stop();

    void shutdown();
}
