package com.zalneto.netscan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Traces a route by running the system ping with increasing TTL, so no raw sockets are needed;
 * results go to the listener from a background thread.
 */
public class TracerouteNonRoot implements Traceroute {
    private OnTraceListener listener;
    /**
     * Cleared by stop, or when ping cannot be run, and set again by start, so the same instance
     * can trace again.
     */
    private volatile boolean WAS_STARTED = true;
    /**
     * The hop being traced; parse_line labels its lines with it.
     */
    private int counter = 1;
    private String TTL, WAIT, HOST;

    @Override
    public void stop() {
        this.WAS_STARTED = false;
    }

    @Override
    public void start(String host, String ttl, String wait) {
        HOST = host;
        TTL = ttl;
        WAIT = wait;
        WAS_STARTED = true;

        this.start_trace();
    }

    public interface OnTraceListener {
        public void print(String text, int hop);
        public void stop();
    }

    /**
     * Joins hop, address and round-trip time with newlines; callers test for "\n" to tell a full
     * hop line from a bare IP.
     */
    private static String make_line(String hop_number, String ip, String time) {
        return hop_number + "\n" + ip + "\n" + time;
    }

    /**
     * Returns null for lines to ignore, "_exit_" for fatal ping messages, a bare IP for a
     * TTL-exceeded reply, or a full hop line for an echo reply.
     */
    private String parse_line(String line) {
        String ttl = "",
                time = "",
                ip = "",
                hostname = "";

        try {
            String str = line;

            int i = 0;
            int n = str.length();

            if (str.length() == 0) {
                return null;
            }
            if (str.charAt(0) == '-') {
                return null;
            }
            if (str.contains("Do you want to ping broadcast")) {
                return "_exit_";
            }
            if (str.contains("unknown host")) {
                return "_exit_";
            }
            if (str.contains("Usage:")) {
                return "_exit_";
            }
            if (str.contains("Destination Host Unreachable")) {
                return null;
            }
            if (str.contains("packets transmitted")) {
                return null;
            }

            // An echo reply starts with the byte count, e.g. "64 bytes from ...".
            if (str.charAt(0) >= '0' && str.charAt(0) <= '9') {
                while (i < n && (str.charAt(i) != ' ')) {
                    i++;
                }// skip byte size
                while (i < n && (str.charAt(i) == ' ')) {
                    i++;
                }// skip spaces
                while (i < n && (str.charAt(i) != ' ')) {
                    i++;
                }// skip word 'bytes'
                while (i < n && (str.charAt(i) == ' ')) {
                    i++;
                }// skip spaces

                while (i < n && (str.charAt(i) != ' ')) {
                    i++;
                }// skip second part before ip address
                while (i < n && (str.charAt(i) == ' ')) {
                    i++;
                }// skip spaces

                while (i < n && (str.charAt(i) != ' ')) {
                    if (str.charAt(i) != ':') {
                        ip = ip + str.charAt(i);
                    }
                    i++;
                }// read ip address or hostname
                while (i < n && (str.charAt(i) == ' ')) {
                    i++;
                }//skip spaces

                // If the token is followed by a space-free end of line, i equals n and charAt
                // throws; the outer catch then yields null.
                if (str.charAt(i) == '(') {
                    // the token read before the brackets is kept as the fallback hostname
                    hostname = ip;
                    ip = "";
                    while (i < n && (str.charAt(i) != ')') && (str.charAt(i) != ':')) {
                        if ((str.charAt(i) != '(') && (str.charAt(i) != ')')) {
                            ip = ip + str.charAt(i);
                        }
                        i++;
                    } // read ip address after brackets

                }

                // Reverse lookup may block; when it fails hostname keeps the bracketed fallback or
                // stays empty.
                try {
                    hostname = InetAddress.getAllByName(ip)[0].getHostName();
                } catch (UnknownHostException e) {
                }
                if (!hostname.isEmpty()) {
                    if (!hostname.equals(ip)) {
                        ip = ip + " (" + hostname + ")";
                    }
                }

                while (i < n && (str.charAt(i) != '=')) {
                    i++;
                }// skip str 'icmp_seq='
                // Steps past '=' itself; at end of line this pushes i beyond n, which the
                // following loops tolerate.
                i++;
                while (i < n && (str.charAt(i) != ' ')) {
                    i++;
                }// skip icmp_seq

                while (i < n && (str.charAt(i) != '=')) {
                    i++;
                }// skip str 'ttl='
                i++;
                while (i < n && (str.charAt(i) != ' ')) {
                    ttl = ttl + str.charAt(i);
                    i++;
                }// read ttl

                while (i < n && (str.charAt(i) != '=')) {
                    i++;
                }// skip str 'time='
                i++;
                while (i < n && (str.charAt(i) != ' ')) {
                    time = time + str.charAt(i);
                    i++;
                }// read time

                return make_line(Integer.toString(counter), ip, time);
            }// parse line types like
            // //"64 bytes from 203.0.113.10 (203.0.113.10): icmp_seq=1 ttl=128 time=6.62 ms"
            else if (str.contains("Time to live exceeded")) {
                while (i < n && (str.charAt(i) != ' ')) {
                    i++;
                }//skip 'From'
                while (i < n && (str.charAt(i) == ' ')) {
                    i++;
                }//skip spaces
                while (i < n && (str.charAt(i) != ' ') && (str.charAt(i) != ':')) {
                    ip = ip + str.charAt(i);
                    i++;
                }//read ip
                // Returns only the address with no newline, which start_trace treats as "IP but no
                // details yet".
                return ip;
            } // parse lines types like
            // // "From 203.0.113.1 icmp_seq=1 Time to live exceeded"
            else {
                return null;
            }

        } catch (Exception e) {
        }


        return null;
    }

    /**
     * Runs one ping command and returns the last useful parsed line, or "" if none arrived within
     * about one second; if ping cannot be run, a "ping failed" hop line, and the trace ends.
     */
    private String pinger(String s) {
        String res = "";
        try {
            Process myProcess = Runtime.getRuntime().exec(s);
            InputStreamReader i = new InputStreamReader(myProcess.getInputStream());
            BufferedReader r = new BufferedReader(i);

            InputStreamReader errorStream = new InputStreamReader(myProcess.getErrorStream());
            BufferedReader error_reader = new BufferedReader(errorStream);

            long timerStart = System.nanoTime();
            long timerEnd;
            long timerResult;

            while (WAS_STARTED) {
                timerEnd = System.nanoTime();

                timerResult = (timerEnd - timerStart) / 1000000; // milliseconds

                // Hard one-second budget per run regardless of ping's own -w/-W, so a slow reply
                // is dropped.
                if (timerResult < 1000) {

                    /* read stdout first, fall back to stderr */
                    String line = null;
                    if (r.ready()) {
                        try {
                            line = r.readLine();
                        } catch (IOException e) {
                        }
                    }

                    if (line == null) {
                        if (error_reader.ready()) {
                            try {
                                line = error_reader.readLine();
                            } catch (IOException e) {
                            }
                        }
                    }

                    if (line == null) {
                        try {
                            // Polling with ready() avoids blocking on one stream while the other
                            // has output.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }

                        continue; // wait until at least 1 of the buffers has output
                    }

                    String res_line = parse_line(line);
                    if (res_line != null) {
                        // "_exit_" lines are discarded but do not end the loop; the loop still
                        // runs until the time budget expires.
                        if (!res_line.equals("_exit_")) {
                            res = res_line;
                        }
                    }
                } else {
                    break;
                }


            }


            r.close();
            i.close();

            // Kills ping in case it is still running after the budget.
            myProcess.destroy();
        } catch (IOException e) {
            WAS_STARTED = false;
            res = make_line(Integer.toString(counter), "ping failed", "*");
        }

        return res;
    }

    private void start_trace() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int max_count = 0, sleep_time = 0;

                InetAddress address;
                String ip_address = "";
                try {
                    // Resolves once so every probe and the end-of-route test use the same numeric
                    // address.
                    address = InetAddress.getAllByName(HOST)[0];
                    ip_address = address.getHostAddress();
                } catch (IOException e) {
                    if (listener != null) {
                        String unknown_address_hop = make_line("*", "unknown host", "*");
                        listener.print(unknown_address_hop, 0);
                        listener.stop();
                    }
                    return;
                }


                // Empty or non-numeric max hops falls back to 30.
                if (!TTL.isEmpty()) {
                    try {
                        max_count = Integer.parseInt(TTL);
                    } catch (Exception e) {
                        max_count = 30;
                    }
                }// if ttl == '', set to default 30
                else {
                    max_count = 30;
                }

                // Empty, bad or negative wait leaves 0, so hops run back to back.
                if (!WAIT.isEmpty()) {
                    try {
                        sleep_time = Math.max(0, Integer.parseInt(WAIT));
                    } catch (Exception e) {
                        sleep_time = 0;
                    }

                }

                boolean end_reached = false;

                // Stops on stop(), on reaching the target, or after max_count hops.
                for (int i = 1; ((WAS_STARTED) && (!end_reached) && (i <= max_count)); i++) {
                    // ping no more than max_count times

                    counter = i;
                    String line = "", cycler = "";
                    int end_found = -1;

                    // Up to three attempts per hop, since a single probe may be lost.
                    for (int j = 0; j < 3; j++) {
                        line = pinger("ping -c 1 -w 1 -W 1 -t " + i + " " + ip_address);
                        // default ping test
                        if (!line.isEmpty()) {
                            end_found = 1;
                            break;
                        }
                    }

                    if (line.isEmpty()) {
                        end_found = 0;
                    }

                    if (end_found == 1) { // if something returned on ping return
                        // The target address standing as a whole field of the reply marks the last
                        // hop.
                        if (Arrays.asList(line.split("[\n ]")).contains(ip_address)) {
                            end_reached = true;
                        }
                    }

                    if (end_found == 1) {  // if ip address is received but no hostname
                        if (!line.contains("\n")) {

                            // A TTL-exceeded reply gives only the router IP; pinging it directly
                            // yields time and name.
                            for (int k = 0; k < 3; k++) {
                                cycler = pinger("ping -c 1 -w 1 -W 1 " + line);
                                if (!cycler.isEmpty()) {
                                    break;
                                }
                            }


                            if (cycler.contains("\n")) {
                                line = cycler;
                            }

                            if (!line.contains("\n")) {
                                // Router did not answer the direct ping, so show the IP with "*"
                                // as the time.
                                line = make_line(Integer.toString(i), line, "*");
                            }

                        }
                    }

                    if (!line.contains("\n")) {

                        if ((end_found != 1) && (listener != null)) {
                            String noreply_line = make_line(Integer.toString(i), "no reply", "*");
                            listener.print(noreply_line, i);
                        }
                    } else {

                        if (listener != null) {
                            listener.print(line, i);
                        }
                    }


                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                    }

                }

                // Called on every exit path after resolution, including stop() and reaching
                // max_count.
                if (listener != null) {
                    listener.stop();
                }

            }
        });
        t.start();
    }

    public void setTraceListener(OnTraceListener tListener) {
        this.listener = tListener;
    }
}
