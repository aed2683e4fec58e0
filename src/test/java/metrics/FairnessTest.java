/*
 * Checks the fairness and averaging metrics on tiny hand-made systems whose per-user values come
 * from lambdas keyed by user id, so every expected number can be worked out directly. The system
 * helper wraps one such average metric under the key "ndcg", which the Gini evaluation then reads
 * from each system's map. Other tests cover the fairness metric's two ways of setting its user
 * count, the average metric's combine and reset, GiniSolution over scores it is given, and F1 on a
 * four-item catalogue.
 */
package metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastUserIndex;
import es.uam.eps.ir.ranksys.fast.preference.SimpleFastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.RecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jooq.lambda.tuple.Tuple3;
import org.junit.Test;
import org.ranksys.core.util.tuples.Tuple2od;

public class FairnessTest {

    /** One system whose "ndcg" per-user values are the given ones, users 1, 2, … */
    private static Map<String, UserItemAbstractSystemMetric<Long, Long>> system(double... values) {
        // User ids start at 1, so user u reads values[u - 1]. The count passed is the number of
        // users added.
        AllUserItemAverageRecommendationMetric<Long, Long> ndcg =
            new AllUserItemAverageRecommendationMetric<>(rec -> values[rec.getUser().intValue() - 1], values.length);
        for (long user = 1; user <= values.length; user++) {
            ndcg.add(new Recommendation<>(user, Collections.emptyList()));
        }
        Map<String, UserItemAbstractSystemMetric<Long, Long>> metrics = new HashMap<>();
        metrics.put("ndcg", ndcg);
        return metrics;
    }

    @Test
    public void giniAllEvaluationIsTheNegatedEqualityOfEachSystem() {
        ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> systems =
            new ArrayList<>(Arrays.asList(system(1, 0), system(0, 0), system(2, 2)));

        // (1, 0) has mean 0.5 and Gini index 0.5, so its equality is 0.5 and the result is -0.5.
        // (2, 2) is fully equal, giving -1. The all-zero system yields 0 rather than -1.
        assertArrayEquals(new double[] {-0.5, 0, -1}, new GiniAllEvaluation<>(systems, "ndcg", 1, false).evaluate(), 0);
        // multiply weighs each by its mean user value: 0.5 * 0.5 and 1 * 2
        assertArrayEquals(new double[] {-0.25, 0, -2}, new GiniAllEvaluation<>(systems, "ndcg", 1, true).evaluate(), 0);
    }

    @Test
    public void fairnessOverUsersWithAGivenCountOrTheUsersAddedAsTheCount() {
        RecommendationMetric<Long, Long> values = rec -> rec.getUser() == 1L ? 1.0 : 3.0;
        // One metric is given the user count 2 directly, and the other, built with false, takes
        // the number of users added, so both must give the same value.
        for (AllUserItemFairnessRecommendationMetric<Long, Long> fairness : Arrays.asList(
                new AllUserItemFairnessRecommendationMetric<>(values, 2), new AllUserItemFairnessRecommendationMetric<>(values, false))) {
            fairness.add(new Recommendation<>(1L, Collections.emptyList()));
            fairness.add(new Recommendation<>(2L, Collections.emptyList()));

            // For values 1 and 3, the pairwise absolute differences sum to 4. Dividing by 2 · 2² ·
            // mean 2 gives a Gini index of 0.25, and 0.75 is one minus that.
            assertEquals(0.75, fairness.evaluate(), 1e-12);
        }
    }

    @Test
    public void averageOverAGivenCountWithItsPerUserValuesCombinedAndReset() {
        AllUserItemAverageRecommendationMetric<Long, Long> average =
            new AllUserItemAverageRecommendationMetric<>(rec -> rec.getUser() * 0.5, 4);
        AllUserItemAverageRecommendationMetric<Long, Long> other =
            new AllUserItemAverageRecommendationMetric<>(rec -> rec.getUser() * 0.5, 4);
        average.add(new Recommendation<>(1L, Collections.emptyList()));
        average.add(new Recommendation<>(2L, Collections.emptyList()));
        other.add(new Recommendation<>(3L, Collections.emptyList()));

        // Users 1 and 2 score 0.5 and 1.0. Their sum of 1.5 is divided by the given count 4, not
        // by the two users added.
        assertEquals(1.5 / 4, average.evaluate(), 1e-12);
        average.combine(other);
        // combine merges the other metric's per-user values, which adds user 3.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), average.evaluateUsers().keySet());
        average.reset();
        assertTrue(average.evaluateUsers().isEmpty());
    }

    @Test
    public void giniSolutionOfItsOwnScores() {
        GiniSolution<Long, Long> gini = new GiniSolution<>(null, "ndcg", false, 1, 5, null);
        Map<String, List<Double>> scores = new HashMap<>();
        scores.put("gini-ndcg", Arrays.asList(1.0, 0.0));
        // Scores are looked up under "gini-" plus the metric name and must be set before evaluate;
        // scores 1 and 0 give 0.5.
        gini.setSolutionListMetrics(scores);

        assertEquals(0.5, gini.evaluate(), 0);
    }

    @Test
    public void f1OfPrecisionAndRecallAndZeroWithoutHits() {
        // user 1 finds items 10 and 12 relevant
        SimpleFastPreferenceData<Long, Long> test = SimpleFastPreferenceData.load(
            Stream.of(new Tuple3<>(1L, 10L, 5.0), new Tuple3<>(1L, 12L, 4.0)),
            SimpleFastUserIndex.load(Stream.of(1L)), SimpleFastItemIndex.load(Stream.of(10L, 11L, 12L, 13L)));
        // The relevance threshold of 3 admits both ratings, 5 and 4, and the cutoff is 3.
        F1<Long, Long> f1 = new F1<>(3, new BinaryRelevanceModel<>(false, test, 3), true);

        // precision 1/3, recall 1/2
        assertEquals(0.4, f1.evaluate(new Recommendation<>(1L, Arrays.asList(new Tuple2od<>(10L, 3),
            new Tuple2od<>(11L, 2), new Tuple2od<>(13L, 1)))), 1e-12);
        // Above, F1 is 2PR / (P + R) = (1/3) / (5/6) = 0.4. Here neither item is relevant, so
        // precision and recall are 0 and the metric returns exactly 0 rather than 0 / 0.
        assertEquals(0, f1.evaluate(new Recommendation<>(1L, Arrays.asList(new Tuple2od<>(11L, 2),
            new Tuple2od<>(13L, 1)))), 0);
    }
}
