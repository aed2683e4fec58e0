/*
 * Scores one candidate solution with GeoRisk, which weighs its mean per-query score by how well it
 * holds up, query by query, against a set of comparison solutions. Per-query scores arrive through
 * setSolutionListMetrics under the key "georisk-" plus the metric name. evaluate appends them as
 * the last row of a system-by-query table, builds observed-versus-expected z-scores from the row
 * and column totals, and returns that row's GeoRisk, optionally multiplied by the wrapped metric's
 * evaluate(). The per-recommendation hooks do nothing.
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

public class GeoriskSolution<U, I> extends AbstractRecommendationMetric<U, I> implements SystemMetric<Long ,Long> {

    
    /**
     * When true, evaluate returns the GeoRisk multiplied by metricEvaluated.evaluate() instead of
     * the bare GeoRisk.
     */
    public boolean flagMultiply;
    private SystemMetric metricEvaluated;
    /**
     * Rows of per-query scores for the comparison solutions; evaluate reads each map under the
     * same key as the own solution and indexes it up to the own solution's query count.
     */
    private List<Map<String, List<Double>>> paretoSolutionsListMetrics = new ArrayList<>();
    private Map<String, List<Double>> mySolutionListMetrics = new HashMap<>();
    /**
     * Extra weight on queries below expectation: a negative z-score is multiplied by 1 + alpha, so
     * 0 treats losses and gains alike.
     */
    public double alpha;
    private String evaluatedSystemMetric;
    private RelevanceModel<U, I> relModel;

    /**
     * Must be called before evaluate, since an empty map makes evaluate return 0.
     */
    public void setSolutionListMetrics(Map<String, List<Double>> mySolutionListMetrics) {
        this.mySolutionListMetrics = mySolutionListMetrics;
    }

    
    public GeoriskSolution(SystemMetric metricEvaluated, String evaluatedSystemMetric, boolean flagMultiply, double alpha, int cutoff, 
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
        // Working copy, so the own solution can be appended as the last system without growing the
        // stored list; index numSystems - 1 is read back at the end.
        List<Map<String, List<Double>>> tempParetoSolutionsListMetrics = new ArrayList<>(paretoSolutionsListMetrics);
		tempParetoSolutionsListMetrics.add(this.mySolutionListMetrics);

		int numSystems = tempParetoSolutionsListMetrics.size();
		if (this.mySolutionListMetrics.size() == 0) {
			return 0.0;
		}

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

		for (int i = 0; i < numSystems; i++) {
			Si[i] = 0.0;
			for (int j = 0; j < numQueries; j++) {
				Si[i] += tempParetoSolutionsListMetrics.get(i).get("georisk-" + evaluatedSystemMetric).get(j);
			}
		}

		// N is the grand total of all scores, which turns row and column totals into expected
		// values.
		double N = 0;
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
				// Expected score Si * Tj / N, as in a contingency table; if every score is zero, N
				// is 0 and the expectation becomes 0 rather than a division by zero.
				double eij = N == 0 ? 0 : Si[i] * (Tj[j] / N);
				double xij_eij = tempParetoSolutionsListMetrics.get(i).get("georisk-" + evaluatedSystemMetric).get(j) - eij;
				double ziq = 0.0;

				// A zero expectation leaves ziq at 0 instead of dividing by zero.
				if (eij != 0) {
					ziq = xij_eij / Math.sqrt(eij);
				}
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
			// With alpha 1, comparison row [0.5, 0.5] and own row [0.5, 0.0], the z-scores are
			// 0.289 and -0.408 * 2 = -0.816, so the mean is -0.264, the normal CDF is about 0.396,
			// and GeoRisk is sqrt(0.25 * 0.396), about 0.315.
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
