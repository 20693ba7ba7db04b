package com.zalneto.netscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TracerouteNonRootTest {

    /** Records each hop as "number: text" and counts down when the trace ends. */
    static class Recorder implements TracerouteNonRoot.OnTraceListener {
        final List<String> hops = new CopyOnWriteArrayList<>();
        final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public void print(String text, int number_addresses) {
            hops.add(number_addresses + ": " + text.replace("\n", " | "));
        }

        @Override
        public void stop() {
            ended.countDown();
        }

        List<String> await() throws InterruptedException {
            assertTrue(ended.await(60, TimeUnit.SECONDS), "trace did not end; hops so far: " + hops);
            return hops;
        }
    }

    static List<String> trace(String host, String ttl, String wait) throws InterruptedException {
        TracerouteNonRoot trace = new TracerouteNonRoot();
        Recorder recorder = new Recorder();
        trace.setTraceListener(recorder);
        trace.start(host, ttl, wait);
        return recorder.await();
    }

    @Test
    void loopbackIsReachedInOneHop() throws InterruptedException {
        List<String> hops = trace("127.0.0.1", "", "");
        assertEquals(1, hops.size(), hops.toString());
        assertTrue(hops.get(0).matches("1: 1 \\| 127\\.0\\.0\\.1.* \\| [0-9.]+"), hops.toString());
    }

    @Test
    void unknownHostGivesOneLineAndEnds() throws InterruptedException {
        assertEquals(List.of("0: * | unknown host | *"), trace("no-such-host.invalid", "", ""));
    }
}
