/*
 * Computes a per-user F1 score at a cutoff as the harmonic mean 2PR/(P+R) of precision and recall.
 * Each of the two is kept in its own averaging accumulator.
 */
package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.AbstractRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.basic.Precision;
import es.uam.eps.ir.ranksys.metrics.basic.Recall;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;

/**
 * F1 metric.
 * 	 
 * Use the formula 2*precision*recall/(precision+recall)
 *
 * @param <U> type of the users
 * @param <I> type of the items
 */
public class F1<U, I> extends AbstractRecommendationMetric<U, I> {

    private AllUserItemAverageRecommendationMetric<U, I> precision;
    private AllUserItemAverageRecommendationMetric<U, I> recall;

    public F1(int cutoff, BinaryRelevanceModel<U, I> relModel, boolean ignoreNaN) {
        this.precision = new AllUserItemAverageRecommendationMetric<U, I>(new Precision<U, I>(cutoff, relModel), ignoreNaN);
        this.recall = new AllUserItemAverageRecommendationMetric<U, I>(new Recall<U, I>(cutoff, relModel), ignoreNaN);
    }

    @Override
    public double evaluate(Recommendation<U, I> recommendation) {
    	// Besides returning this user's values, these calls add them to the accumulators' sums and
    	// user maps. Evaluating the same recommendation twice therefore counts it twice in their
    	// averages.
    	double precisionValue = this.precision.addAndEvaluate(recommendation);
        double recallValue = this.recall.addAndEvaluate(recommendation);

        // Guards the 0/0 case. Otherwise, for example, P 0.5 and R 0.25 give 0.25 / 0.75 ≈ 0.333.
        if (precisionValue == 0 && recallValue == 0) {
            return 0;
        }

        return 2 * (precisionValue * recallValue) / (precisionValue + recallValue);
    }
}
