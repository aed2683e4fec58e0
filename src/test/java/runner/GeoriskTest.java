/*
 * Feeds one score matrix of 3 systems by 4 queries, or per-user values arranged the same way,
 * through each GeoRisk implementation and compares the results with the same hand-computed values.
 * Georisk takes the matrix transposed, and GeoriskAll reads per-user lists from solutions and
 * takes alpha and multiply from the runner's metric. GeoriskAllEvaluation aligns system metrics by
 * user key, and GeoriskPerSolution treats one user's metrics as queries. GeoriskAll and
 * GeoriskAllEvaluation return the values negated, and a last test checks Trisk on its own.
 */
package runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import metrics.AllUserItemAverageRecommendationMetric;
import metrics.Georisk;
import metrics.GeoriskAll;
import metrics.GeoriskAllEvaluation;
import metrics.GeoriskPerSolution;
import metrics.GeoriskSolution;
import metrics.Trisk;
import metrics.UserItemAbstractSystemMetric;

import org.junit.Test;

import problem.AbstractProblemGeoriskObjParameter;
import problem.MyDefaultDoubleSolution;

/**
 * One score matrix, 3 systems by 4 queries, through every GeoRisk implementation.
 */
public class GeoriskTest {

    /**
     * Row i is system i and column j is query j.
     */
    private static final double[][] SCORES = {{0.5, 0.2, 0.8, 0.4}, {0.3, 0.6, 0.4, 0.0}, {0.7, 0.1, 0.5, 0.3}};
    // worked out by hand with alpha 0.5: sqrt(mean score * Phi(mean z)), losses' z weighted 1.5
    private static final double[] GEORISK = {0.47818020503446634, 0.3902503623339772, 0.4354840825497772};

    private static double[] times(double[] values, double factor) {
        return Arrays.stream(values).map(v -> v * factor).toArray();
    }

    @Test
    public void georiskOfOneSystemFromTheMatrix() {
        // Georisk expects queries as rows and systems as columns.
        double[][] queriesBySystems = new double[4][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                queriesBySystems[j][i] = SCORES[i][j];
            }
        }
        for (int i = 0; i < 3; i++) {
            // The argument i picks which system column is scored.
            assertEquals(GEORISK[i], new Georisk<Long, Long>(queriesBySystems, 0.5, i, 5, null).evaluate(null), 1e-12);
        }
    }

    @Test
    public void georiskAllTakesAlphaAndMultiplyFromTheRunnersMetric() {
        for (boolean multiply : new boolean[] {false, true}) {
            LinkedHashMap<String, SystemMetric<Long, Long>> sysMetrics = new LinkedHashMap<>();
            // GeoriskAll finds this metric by key through the runner and takes its alpha of 0.5
            // and its multiply flag from it.
            sysMetrics.put("georisk-ndcg", new GeoriskSolution<Long, Long>(null, "ndcg", multiply, 0.5, 5, null));
            AbstractProblemGeoriskObjParameter<Long, Long> problem =
                new AbstractProblemGeoriskObjParameter<>(3, 1, null, null, () -> sysMetrics);
            ArrayList<MyDefaultDoubleSolution> solutions = new ArrayList<>();
            for (double[] row : SCORES) {
                MyDefaultDoubleSolution solution = (MyDefaultDoubleSolution) problem.createSolution();
                solution.solutionMetrics = new LinkedHashMap<>();
                solution.solutionMetrics.put("georisk-ndcg", new ArrayList<>(Arrays.asList(row[0], row[1], row[2], row[3])));
                solutions.add(solution);
            }

            double[] expected = times(GEORISK, -1);
            if (multiply) {
                for (int i = 0; i < 3; i++) {
                    // multiply scales each value by the system's mean score, for example (0.5 +
                    // 0.2 + 0.8 + 0.4) / 4 = 0.475 for system 0.
                    expected[i] *= Arrays.stream(SCORES[i]).sum() / 4;
                }
            }
            assertArrayEquals(expected, new GeoriskAll<>(solutions, "georisk-ndcg", problem).evaluate(), 1e-12);
        }
    }

    @Test
    public void georiskAllEvaluationAlignsUsersByKeyAndAMissingUserCountsZero() {
        // users 1..4 are the queries; each system adds them in another order, and system 1 lacks user 4
        long[][] order = {{1, 2, 3, 4}, {2, 1, 3}, {4, 3, 2, 1}};
        ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> systems = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            double[] row = SCORES[i];
            // Each value is read by user id, not by insertion order, so the shuffled orders must
            // produce the same matrix.
            AllUserItemAverageRecommendationMetric<Long, Long> ndcg =
                new AllUserItemAverageRecommendationMetric<>(rec -> row[rec.getUser().intValue() - 1], 4);
            for (long user : order[i]) {
                ndcg.add(new Recommendation<>(user, Collections.emptyList()));
            }
            Map<String, UserItemAbstractSystemMetric<Long, Long>> metrics = new HashMap<>();
            metrics.put("ndcg", ndcg);
            systems.add(metrics);
        }

        // System 1's score for user 4 is 0.0, so the unmodified expected values hold only if the
        // missing user counts as 0.
        assertArrayEquals(times(GEORISK, -1), new GeoriskAllEvaluation<>(systems, "ndcg", 0.5, false).evaluate(), 1e-12);
    }

    @Test
    public void georiskPerSolutionTakesTheMetricsOfOneUserAsQueries() {
        // The four metric ids name the four metrics below, which act as the four queries.
        String[] ids = "1;2;3:alpha=1;7".split(";");
        String[] names = {"ndcg", "epd", "eild", "f1"};
        ArrayList<itemSolutionList> solutions = new ArrayList<>();
        for (double[] row : SCORES) {
            itemSolutionList solution = new itemSolutionList(4);
            solution.solutionMetrics = new LinkedHashMap<>();
            for (int j = 0; j < 4; j++) {
                // user 0 scores 9 everywhere; the evaluated user is user 1
                solution.solutionMetrics.put(names[j], new ArrayList<>(Arrays.asList(9.0, row[j])));
            }
            solutions.add(solution);
        }

        // User index 1 is evaluated, so user 0's value of 9.0 must not affect the result. Unlike
        // GeoriskAll, these values are not negated.
        assertArrayEquals(GEORISK, new GeoriskPerSolution(solutions, 0.5, 1, ids).evaluate(), 1e-12);
    }

    @Test
    public void triskIsTheMeanWeightedDifferenceOverItsStandardError() {
        // differences 0.2, -0.1 weighted to -0.2, 0.3, 0.2: mean 0.125, sample deviation 0.2217
        double[] aps = {0.5, 0.3, 0.9, 0.4};
        double[] base = {0.3, 0.4, 0.6, 0.2};

        // A mean of 0.125 over a standard error of 0.2217 / sqrt(4) ≈ 0.1109 gives about 1.1275.
        // The loss of -0.1 is doubled with alpha 1.0.
        assertEquals(1.127469042004243, new Trisk<Long, Long>(aps, base, 1.0, 5, null).evaluate(null), 1e-12);
    }
}
