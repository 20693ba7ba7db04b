/*
 * Runs one route trace to the host named on the command line, printing each hop the listener
 * receives as a single line. A daemon thread stops the trace early when a line arrives on standard
 * input. A latch counted down in the listener's stop callback keeps main waiting until the trace
 * reports its end.
 */
import com.zalneto.netscan.TracerouteNonRoot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

/**
 * Traces a route and prints one line per hop. Enter stops the trace early.
 * Run after the build: java -cp target/classes example/TraceExample.java HOST [MAX_HOPS] [WAIT_MS]
 */
public class TraceExample {
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: TraceExample HOST [MAX_HOPS] [WAIT_MS]");
            System.exit(2);
        }
        CountDownLatch ended = new CountDownLatch(1);
        TracerouteNonRoot trace = new TracerouteNonRoot();
        trace.setTraceListener(new TracerouteNonRoot.OnTraceListener() {
            @Override
            public void print(String text, int hop) {
                // Hop text may span several lines, so its newlines become " | " to keep one hop
                // per output line.
                System.out.println(text.replace("\n", " | "));
            }

            @Override
            public void stop() {
                System.out.println("trace ended");
                ended.countDown();
            }
        });

        Thread input = new Thread(() -> {
            try {
                if (new BufferedReader(new InputStreamReader(System.in)).readLine() != null) {
                    // Only a real line stops the trace; end of input gives null and leaves it
                    // running.
                    trace.stop();
                }
            } catch (IOException e) {
            }
        });
        input.setDaemon(true);
        input.start();

        // Missing optional arguments are passed as empty strings.
        trace.start(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
        ended.await();
    }
}
