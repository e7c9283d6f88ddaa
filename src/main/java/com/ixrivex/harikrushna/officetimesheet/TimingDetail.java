/*
 * A plain holder of four strings with getters and setters; it does no checks, so any field stays
 * null until its setter is called.
 */
package com.ixrivex.harikrushna.officetimesheet;

/**
 * One day's first (IN) and last (OUT) sighting of one Wi-Fi network.
 */
public class TimingDetail {

    /**
     * All four values are kept as text, and nothing here parses or validates the date or the
     * times.
     */
    private String wifiName;
    private String date;
    private String inTime;
    private String outTime;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }
}
