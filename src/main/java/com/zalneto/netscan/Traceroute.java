/*
 * Declares starting a trace for a host with string settings, and stopping it.
 */
package com.zalneto.netscan;

public interface Traceroute {
    public void start(String host, String ttl, String wait);
    public void stop();
}
