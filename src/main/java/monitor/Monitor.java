/*
 * Pairs a RAMUsage and a CPUTimer under one label: start() samples the heap and starts the timer,
 * and print() reports memory, then stops the timer and calls printNano.
 */
package monitor;

public class Monitor {
    protected String name="Monitor";
    private RAMUsage ramUsage;
    private CPUTimer cpuTimer;

    /**
     * Static, so this one switch governs print() on every Monitor.
     */
    public static boolean doPrint=true;

    public Monitor() {
        ramUsage=new RAMUsage("Monitor\t");
        cpuTimer=new CPUTimer("Monitor\t");
    }
    public Monitor(String nm) {
        name=nm;
        ramUsage=new RAMUsage("Monitor\t"+nm);
        cpuTimer=new CPUTimer("Monitor\t"+nm);
    }
    public void start() {
        // The return value is dropped; the call only seeds the peak.
        ramUsage.getUsedMemoryMegas();
        cpuTimer.start();
    }

    public void setUsedMemoryMegas() { ramUsage.getUsedMemoryMegas();}

    public void print() { // only prints when doPrint is set
        if (doPrint) {
            ramUsage.print();
            cpuTimer.stop();
            cpuTimer.printNano();
        }
    }
}
