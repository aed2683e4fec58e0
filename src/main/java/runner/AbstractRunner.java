/*
 * Declares access to named system metrics keyed by string.
 */
package runner;

import es.uam.eps.ir.ranksys.metrics.SystemMetric;

import java.util.LinkedHashMap;

public interface AbstractRunner {
    LinkedHashMap<String, SystemMetric<Long, Long>> getSysMetrics();
}
