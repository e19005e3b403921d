/* Stand-in for Google Analytics' Tracker (not served): keeps the hits it is sent, nothing leaves the device. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker
{
    private final List<Map<String, String>> hits = new ArrayList<>();

    public synchronized void send(Map<String, String> params)
    {
        hits.add(params);
    }
}
