package monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * CPU time of the calling thread between start and stop, printed in RAMUsage's style.
 */
public class CPUTimer {
    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private long startTime;
    private long elapsed;
    protected String name="CPUTimer";

    public CPUTimer(String nm) { name=nm; }

    public void start() { startTime = threadBean.getCurrentThreadCpuTime(); }

    public void stop() { elapsed = threadBean.getCurrentThreadCpuTime() - startTime; }

    public void printNano() {
        System.out.println(name+":\tCPU time (ns):"+elapsed);
    }
}
