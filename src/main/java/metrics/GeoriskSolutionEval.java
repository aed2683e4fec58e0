/*
 * Computes the GeoRisk of one solution relative to a list of comparison solutions passed to the
 * constructor. The own per-query scores come from setSolutionListMetrics under "georisk-" plus the
 * metric name. evaluate stacks them after the comparison rows, derives each cell's expected value
 * from row, column and grand totals, and sums the scaled deviations into one z-value per row. The
 * last row's value is mapped through the standard normal CDF, combined with its mean score, and
 * optionally multiplied by the wrapped metric's result.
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

import org.apache.commons.math3.distribution.NormalDistribution;

public class GeoriskSolutionEval<U, I> extends AbstractRecommendationMetric<U, I> implements SystemMetric<Long ,Long> {

    private boolean flagMultiply;
    private SystemMetric metricEvaluated;
    /**
     * Supplied by the constructor and only read here; evaluate copies it before adding the own
     * row, so the caller's list keeps its size.
     */
    private List<Map<String, List<Double>>> paretoSolutionsListMetrics;
    /**
     * Starts empty, so evaluate returns 0 until setSolutionListMetrics supplies a map.
     */
    private Map<String, List<Double>> mySolutionListMetrics;
    private double alpha;
    private String evaluatedSystemMetric;
    private RelevanceModel<U, I> relModel;

    public void setSolutionListMetrics(Map<String, List<Double>> mySolutionListMetrics) {
        this.mySolutionListMetrics = mySolutionListMetrics;
    }

    
    public GeoriskSolutionEval(SystemMetric metricEvaluated, List<Map<String, List<Double>>> paretoSolutionsListMetrics, String evaluatedSystemMetric, boolean flagMultiply, double alpha, int cutoff, 
            RelevanceModel relModel){
        this.paretoSolutionsListMetrics = paretoSolutionsListMetrics;
        this.mySolutionListMetrics = new HashMap<>();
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
        List<Map<String, List<Double>>> tempParetoSolutionsListMetrics = new ArrayList<>(paretoSolutionsListMetrics);
		tempParetoSolutionsListMetrics.add(this.mySolutionListMetrics);

		int numSystems = tempParetoSolutionsListMetrics.size();
		if (this.mySolutionListMetrics.size() == 0) {
			return 0.0;
		}

		// The own solution fixes the number of queries; every comparison row is indexed up to this
		// count.
		int numQueries = this.mySolutionListMetrics.get("georisk-" + evaluatedSystemMetric).size();
		if (numSystems <= 1) {
			return 0.0;
		}

		// GeoRisk calculation
		double Tj[] = new double[numQueries]; // total of the metric for each
												// query
		double Si[] = new double[numSystems]; // total of the metric in a
												// system
		double geoRisk[] = new double[numSystems]; // geo risk of each system
		double zRisk[] = new double[numSystems]; // zRisk of each system

		// Si holds each system's total over all queries.
		for (int i = 0; i < numSystems; i++) {
			Si[i] = 0.0;
			for (int j = 0; j < numQueries; j++) {
				Si[i] += tempParetoSolutionsListMetrics.get(i).get("georisk-" + evaluatedSystemMetric).get(j);
			}
		}

		double N = 0;
		// Tj holds each query's total over all systems; N accumulates their sum.
		for (int i = 0; i < numQueries; i++) {
			Tj[i] = 0.0;
			for (int j = 0; j < numSystems; j++) {
				Tj[i] += tempParetoSolutionsListMetrics.get(j).get("georisk-" + evaluatedSystemMetric).get(i);
			}
			N += Tj[i];
		}

		for (int i = 0; i < numSystems; i++) {
			double temp_zRisk = 0.0;
			for (int j = 0; j < numQueries; j++) {
				// For example, Si 0.5, Tj 0.5 and N 1.5 give an expected 1/6. N of 0 gives 0
				// instead of NaN.
				double eij = N == 0 ? 0 : Si[i] * (Tj[j] / N);
				double xij_eij = tempParetoSolutionsListMetrics.get(i).get("georisk-" + evaluatedSystemMetric).get(j) - eij;
				double ziq = 0.0;

				// With a zero expectation the term stays 0, which avoids a division by zero.
				if (eij != 0) {
					ziq = xij_eij / Math.sqrt(eij);
				}
				// Only shortfalls are amplified by 1 + alpha; a deviation of -0.408 with alpha 1
				// becomes -0.816.
				if (xij_eij < 0) {
					ziq = (1 + alpha) * ziq;
				}
				
				temp_zRisk += ziq;
			}
			zRisk[i] = temp_zRisk;
		}
		// final calculation of the geoRisk
		NormalDistribution norm = new NormalDistribution();
		double ncd;

		for (int i = 0; i < numSystems; i++) {
			// zRisk is averaged over the queries before the CDF, and the result is the square root
			// of the mean score times that probability, so it is never negative when scores are
			// non-negative.
			ncd = norm.cumulativeProbability(zRisk[i] / numQueries);
			geoRisk[i] = Math.sqrt((Si[i] / numQueries) * ncd);
		}

		// getting the georisk of the last system x the metric used in the
		// evaluation
		if (flagMultiply) {
			return geoRisk[numSystems - 1] * metricEvaluated.evaluate();
		}
		return geoRisk[numSystems - 1];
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
