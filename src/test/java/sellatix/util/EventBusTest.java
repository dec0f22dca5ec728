package sellatix.util;

import static org.junit.Assert.assertEquals;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

public class EventBusTest {
    private static final int ROUNDS = 100000;

    /** Adds itself to a source, posts its own event there and removes itself again; counts the rounds its event missed it. */
    private static class Poster extends Thread implements Observer {
        private final Object mine = new Object();
        private final CyclicBarrier start;
        private int received;
        int missed;

        Poster(CyclicBarrier start) {
            this.start = start;
        }

        public void update(Observable o, Object arg) {
            if (((BusEvent) arg).getEvent() == mine)
                received++;
        }

        public void run() {
            try {
                start.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            for (int i = 0; i < ROUNDS; i++) {
                EventBus.instance().addObserver(this, "shared");
                received = 0;
                EventBus.instance().notifyEvent("shared", mine);
                if (received != 1)
                    missed++;
                EventBus.instance().deleteObserver(this, "shared");
            }
        }
    }

    /** Two threads adding and removing observers of one source at once: each observer receives its events. */
    @Test
    public void observersAddedAndRemovedAtOnceReceiveTheirEvents() throws Exception {
        CyclicBarrier start = new CyclicBarrier(2);
        Poster a = new Poster(start);
        Poster b = new Poster(start);
        a.start();
        b.start();
        a.join();
        b.join();
        assertEquals(0, a.missed + b.missed);
    }
}
