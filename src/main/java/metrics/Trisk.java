/*
 * Computes a risk-adjusted t-statistic comparing per-query scores with baseline scores fixed at
 * construction; the recommendation passed to evaluate is not read. Shortfalls are scaled by 1 +
 * alpha before the mean delta is divided by its standard error.
 */
package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.AbstractRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.rel.RelevanceModel;

public class Trisk<U, I> extends AbstractRecommendationMetric<U, I>{
	private double aps[];
	private double base[];
	private double alpha;
        private RelevanceModel<U, I> relModel;

	public Trisk(double aps[], double base[], double alpha, int cutoff, RelevanceModel relModel){
		this.aps = aps;
		this.base = base;
		this.alpha = alpha;
                this.relModel = relModel;
                
	}
        

	@Override public double evaluate(Recommendation<U,I> recommendation){
		int lenAps = aps.length;
		double vetDelta[] = new double[lenAps];
		double sumDelta = 0;

		for (int i = 0; i < lenAps; i += 1) {
			double delta = aps[i] - base[i];
			if (delta < 0) {
				delta = (1.0 + alpha) * delta;
			}
			vetDelta[i] = delta;
			sumDelta += delta;
		}

		double urisk = sumDelta / lenAps;

		if (urisk == 0)
			return 0;

		// Calculo do denominador
		double deno = SSD(vetDelta, lenAps, urisk) / Math.sqrt(lenAps);

		// For aps [0.5, 0.3], base [0.4, 0.4] and alpha 1, the deltas are 0.1 and -0.2, the mean
		// is -0.05, the sample SD is 0.212, the standard error is 0.15, and the result is about
		// -0.333.
		return urisk / deno;
	}

	private double SSD(double arr[], int lenArr, double meanArr) {
		double sum = 0;

		for (int i = 0; i < lenArr; i += 1)
			sum += ((arr[i] - meanArr) * (arr[i] - meanArr));

		sum = sum / (lenArr - 1);

		return Math.sqrt(sum);
	}
}
