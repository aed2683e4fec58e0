package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.core.preference.PreferenceData;
import es.uam.eps.ir.ranksys.metrics.AbstractRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Mean test rating of the first cutoff recommended items (sum / cutoff), the per-user value behind
 * the scoredisparity fairness metric. An item the user did not rate in the test data counts 0.
 */
public class SimA<U, I> extends AbstractRecommendationMetric<U, I> {

    private final int cutoff;
    private final PreferenceData<U, I> testData;

    public SimA(int cutoff, BinaryRelevanceModel<U, I> relModel, PreferenceData<U, I> testData) {
        this.cutoff = cutoff;
        this.testData = testData;
    }

    @Override
    public double evaluate(Recommendation<U, I> recommendation) {
        Map<I, Double> ratings = testData.getUserPreferences(recommendation.getUser())
                .collect(Collectors.toMap(pref -> pref.v1, pref -> pref.v2));

        return recommendation.getItems().stream().limit(cutoff)
                .mapToDouble(item -> ratings.getOrDefault(item.v1, 0.0)).sum() / cutoff;
    }
}
