package app.vpn.ui;

/**
 * The admin dashboard's server metrics: CPU, memory and disk use in percent, the devices active in
 * the last 60 s, and the time the request took.
 */
public final class Metrics {
    public final double cpuPercent;
    public final double memoryPercent;
    public final double diskPercent;
    public final int activeDevices;
    public final long latencyMs;

    public Metrics(double cpuPercent, double memoryPercent, double diskPercent, int activeDevices, long latencyMs) {
        this.cpuPercent = cpuPercent;
        this.memoryPercent = memoryPercent;
        this.diskPercent = diskPercent;
        this.activeDevices = activeDevices;
        this.latencyMs = latencyMs;
    }
}
