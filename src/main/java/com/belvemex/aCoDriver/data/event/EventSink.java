/*
 * Queues events from any thread and delivers them in order to registered handlers on one
 * background thread. dispatchEvent only enqueues, and nothing is delivered until UnLock starts the
 * dispatcher thread, so earlier events wait in the queue. stop interrupts delivery and relocks, so
 * a later start does nothing until UnLock is called again. shutdown also drops all handlers and
 * pending events.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.IService;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class EventSink implements IService {
private static final String EVENT_DISPATCHER_THREAD_NAME = "EventDispatcher";
    private final String TAG = this.getClass().getSimpleName();
    private final CopyOnWriteArrayList<IEventHandler> eventHandlers = new CopyOnWriteArrayList<IEventHandler>();
    private LinkedBlockingQueue< EventArgs> eventQueue = new LinkedBlockingQueue<EventArgs>();
    private Thread eventDispatcherThread;

    /**
     * Gates start(): only UnLock sets it and stop clears it.
     */
    private boolean unlocked = false;

    @Override
    public void start() {
        if (unlocked)
        {
            eventDispatcherThread = new Thread(new EventDispatcher(),EVENT_DISPATCHER_THREAD_NAME);
            eventDispatcherThread.start();
        }
    }

    @Override
    public void stop() {
        if (eventDispatcherThread != null) {
            eventDispatcherThread.interrupt();
        }
        eventDispatcherThread = null;
        this.unlocked = false;
    }

    @Override
    public void shutdown() {
        this.stop();
        eventHandlers.clear();
        eventQueue.clear();
    }

    public void dispatchEvent(EventArgs eventArgs)
    {
        eventQueue.add(eventArgs);
    }

    /**
     * Duplicate registrations are ignored, so a handler is called at most once per event.
     */
    public void registerEventHandler(IEventHandler eventHandler) {
        if ( ! eventHandlers.contains(eventHandler)) {
            eventHandlers.add(eventHandler);
        }
    }

    public void unRegisterEventHandler(IEventHandler eventHandler) {
        if ( eventHandlers.contains(eventHandler)) {
            eventHandlers.remove(eventHandler);
        }
    }

    private class EventDispatcher implements Runnable {

        @Override
        public void run() {
            // The loop ends when stop interrupts the blocking take, or when the reference no
            // longer points to this thread; in that case the loop exits after delivering its
            // current event.
            while (eventDispatcherThread == Thread.currentThread()) {
                try {
                    EventArgs eventArgs = eventQueue.take();
                    synchronized (eventHandlers) {
                        for (IEventHandler eventHandler : eventHandlers) {
                            eventHandler.onEvent(eventArgs);

                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public void UnLock()
    {
        if ( ! this.unlocked) {
            this.unlocked = true;
            this.start();
        }
    }
}
