/*
 * Computes a Gini-style evenness score for one solution's per-user values, stored under the key
 * "gini-" plus the metric name via setSolutionListMetrics. evaluate returns 1 minus the summed
 * absolute pairwise differences divided by twice the count times the total. It returns 0 for an
 * empty map or a zero total. The per-recommendation hooks do nothing.
 */
package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.AbstractRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.rel.RelevanceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiniSolution<U, I> extends AbstractRecommendationMetric<U, I> implements SystemMetric<Long ,Long> {

    
    public boolean flagMultiply;
    private SystemMetric metricEvaluated;
    private List<Map<String, List<Double>>> paretoSolutionsListMetrics = new ArrayList<>();
    /**
     * Starts empty, so evaluate returns 0 until setSolutionListMetrics supplies a map holding the
     * "gini-" key.
     */
    private Map<String, List<Double>> mySolutionListMetrics = new HashMap<>();
    public double alpha;
    private String evaluatedSystemMetric;
    private RelevanceModel<U, I> relModel;

    public void setSolutionListMetrics(Map<String, List<Double>> mySolutionListMetrics) {
        this.mySolutionListMetrics = mySolutionListMetrics;
    }

    
    public GiniSolution(SystemMetric metricEvaluated, String evaluatedSystemMetric, boolean flagMultiply, double alpha, int cutoff, 
            RelevanceModel relModel){
        this.alpha = alpha;
        this.evaluatedSystemMetric  = evaluatedSystemMetric;
        this.relModel = relModel;
        
        this.metricEvaluated = metricEvaluated; 
        this.flagMultiply = flagMultiply;
    }

    public SystemMetric getMetricEvaluated() {
        return metricEvaluated;
    }

    public String getNameMetricEvaluated() {
        return this.evaluatedSystemMetric;
    }

    @Override
    public double evaluate() {
		if (this.mySolutionListMetrics.size() == 0) {
			return 0.0;
		}

        double result = 0.0;
        // The length of the list is the number of users; it is held as a double so the final
        // division stays floating point.
        double numUsers_s = this.mySolutionListMetrics.get("gini-" + evaluatedSystemMetric).size();
        double div = 0.0d;
        for (int i = 0; i < numUsers_s; i++) {

            // Quadratic in the number of users; each unordered pair is counted twice and
            // self-pairs add 0.
            for (int j = 0; j < numUsers_s; j++) {
                result += Math.abs(this.mySolutionListMetrics.get("gini-" + evaluatedSystemMetric).get(i) - this.mySolutionListMetrics.get("gini-" + evaluatedSystemMetric).get(j));
            }
            div += this.mySolutionListMetrics.get("gini-" + evaluatedSystemMetric).get(i);
        }

        // Guards against division by zero when there are no users or all values are zero.
        if (numUsers_s * div == 0.0) {
            return 0.0;
        }
        // For [1, 3]: result 4, div 4, giving 1 - 4 / 16 = 0.75; equal values give 1.
        return 1.0 - (result / (2 * numUsers_s * div));
    }

    @Override
    public void add(Recommendation<Long, Long> recommendation) {
    }

    @Override
    public void combine(SystemMetric<Long, Long> systemMetric) {
    }

    @Override
    public void reset() {
    }

    @Override
    public double evaluate(Recommendation<U, I> recommendation) {
        return 0.0;
    }
}
