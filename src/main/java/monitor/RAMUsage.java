/*
 * Samples used heap (total minus free) from the JVM Runtime, keeps the peak seen, and reports both
 * in decimal megabytes.
 */
package monitor;

public class RAMUsage {
    Runtime runtime;
    private long heapMaxSize; // peak used heap in bytes, updated on each query
    protected String name="RAMUsage";

    public RAMUsage() {
        runtime = Runtime.getRuntime();
        heapMaxSize = Long.MIN_VALUE;
    }
    public RAMUsage(String nm) { this(); name=nm; }

    public long getUsedMemoryMegas() {
        long usedHeap =  runtime.totalMemory() - runtime.freeMemory();
        if (usedHeap > heapMaxSize)
            heapMaxSize = usedHeap;
        // Integer division truncates, so 1,999,999 bytes gives 1.
        return usedHeap/1000000;
    }
    public long getMaxUsedMemoryMegas() {
        return heapMaxSize/1000000;
    }

    public void print() {
        // Concatenation runs left to right, so the current sample updates the peak before the peak
        // is read.
        System.out.println(name+":\tRAM usage:"+getUsedMemoryMegas()+"\tMax RAM usage:"+getMaxUsedMemoryMegas());
    }

}
