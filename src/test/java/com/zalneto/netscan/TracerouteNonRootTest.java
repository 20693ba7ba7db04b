/*
 * Checks TracerouteNonRoot end to end against a small network that a shell script builds before
 * any test runs. Tests attach a Recorder as the listener, start a trace and then block until the
 * listener's stop callback fires or a time limit passes. Each hop is recorded as one "number:
 * text" string with newlines turned into " | ", so assertions compare whole strings or regular
 * expressions per hop.
 */
package com.zalneto.netscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TracerouteNonRootTest {

    /** The tests' ping (src/test/bin, first on their PATH) runs in this network's client namespace. */
    @BeforeAll
    static void buildTestNetwork() throws Exception {
        // The script must exit with 0, or setup fails and no test runs; inheritIO shows its output
        // in the test log.
        assertEquals(0, new ProcessBuilder("bash", "src/test/testnet.sh").inheritIO().start().waitFor());
    }

    /** Records each hop as "number: text" and counts down when the trace ends. */
    static class Recorder implements TracerouteNonRoot.OnTraceListener {
        /**
         * A concurrent list, since callbacks may arrive on a thread other than the one reading the
         * hops.
         */
        final List<String> hops = new CopyOnWriteArrayList<>();
        final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public void print(String text, int hop) {
            hops.add(hop + ": " + text.replace("\n", " | "));
        }

        @Override
        public void stop() {
            ended.countDown();
        }

        List<String> await() throws InterruptedException {
            // Fails with the hops seen so far instead of hanging when no stop arrives within 60
            // seconds.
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
        // The first part is the hop number from the callback and the second is the number inside
        // the text, followed by the address, anything after it, and a numeric time.
        assertTrue(hops.get(0).matches("1: 1 \\| 127\\.0\\.0\\.1.* \\| [0-9.]+"), hops.toString());
        // A negative wait is taken as 0; it must not kill the trace before its end.
        assertEquals(1, trace("127.0.0.1", "", "-1").size());
    }

    @Test
    void unknownHostGivesOneLineAndEnds() throws InterruptedException {
        // An unresolvable name yields exactly one line, numbered hop 0, with star fields.
        assertEquals(List.of("0: * | unknown host | *"), trace("no-such-host.invalid", "", ""));
    }

    @Test
    void routersAndSilentHopCarryTheirOwnNumbers() throws InterruptedException {
        // Max hops "3" caps the trace at three hops even though the target never answers.
        List<String> hops = trace("10.77.3.99", "3", "");
        assertEquals(3, hops.size(), hops.toString());
        assertTrue(hops.get(0).matches("1: 1 \\| 10\\.77\\.1\\.2.* \\| [0-9.]+"), hops.toString());
        // Hop 2 shows its address but a star for the time, and hop 3 reports no reply.
        assertEquals("2: 2 | 10.77.2.2 | *", hops.get(1));
        assertEquals("3: 3 | no reply | *", hops.get(2));
    }

    @Test
    void badMaxHopsStillEndsAtTheTargetPastTheRouters() throws InterruptedException {
        // The unparsable max hops "x" still lets the trace run past both routers to the target at
        // hop 3.
        List<String> hops = trace("10.77.3.2", "x", "");
        assertEquals(3, hops.size(), hops.toString());
        assertTrue(hops.get(2).matches("3: 3 \\| 10\\.77\\.3\\.2.* \\| [0-9.]+"), hops.toString());
    }

    @Test
    void stoppedTraceEndsAndTheSameObjectTracesAgain() throws InterruptedException {
        TracerouteNonRoot trace = new TracerouteNonRoot();
        Recorder first = new Recorder() {
            @Override
            public void print(String text, int hop) {
                super.print(text, hop);
                // Stopping from inside the first callback must end the trace after exactly one
                // recorded hop.
                trace.stop();
            }
        };
        trace.setTraceListener(first);
        trace.start("10.77.3.99", "", "");
        assertTrue(first.ended.await(10, TimeUnit.SECONDS), "stop() did not end the trace: " + first.hops);
        assertEquals(1, first.hops.size(), first.hops.toString());

        Recorder second = new Recorder();
        // A new listener on the same object must receive a complete second trace.
        trace.setTraceListener(second);
        trace.start("127.0.0.1", "", "");
        List<String> hops = second.await();
        assertEquals(1, hops.size(), hops.toString());
        assertTrue(hops.get(0).startsWith("1: 1 | 127.0.0.1"), hops.toString());
    }
}
