/*
 * Plain JUnit test of EventSink delivery. Handlers registered before `start()` receive nothing
 * while the sink is locked. After `UnLock()`, queued and new events reach each handler in
 * registration order. After `stop()`, nothing more is delivered. Each handler records
 * "name:source", and `waitFor` polls up to 200 × 10 ms for a given count.
 */
package com.belvemex.aCoDriver.data.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSinkTest {
    private final List<String> received = new CopyOnWriteArrayList<>();

    private IEventHandler handler(final String name) {
        return new IEventHandler() {
            @Override
            public boolean onEvent(EventArgs e) {
                received.add(name + ":" + e.getSource());
                return true;
            }
        };
    }

    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && received.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void eventsWaitForUnLockReachEveryHandlerInOrderAndStopEndsDelivery() throws Exception {
        EventSink sink = new EventSink();
        sink.registerEventHandler(handler("a"));
        sink.registerEventHandler(handler("b"));

        sink.start();
        sink.dispatchEvent(new EventArgs("1"));
        Thread.sleep(200);
        // Event "1" is held back, not dropped: it shows up first once the sink is unlocked.
        assertEquals("locked: nothing is delivered", 0, received.size());

        sink.UnLock();
        sink.dispatchEvent(new EventArgs("2"));
        waitFor(4);
        // Both handlers see event "1" before event "2", each event first in "a" and then in "b".
        assertEquals(List.of("a:1", "b:1", "a:2", "b:2"), received);

        sink.stop();
        // The 100 ms pause gives `stop()` time to take effect before event "3" is dispatched.
        Thread.sleep(100);
        sink.dispatchEvent(new EventArgs("3"));
        Thread.sleep(200);
        assertEquals(4, received.size());
    }
}
