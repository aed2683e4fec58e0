/*
 * Tests the parsers that turn text specifications into jMetal operators, discount models and
 * metrics. An operator spec is a name optionally followed by ";key:value" overrides, and an
 * unknown name yields null. A metric spec is a list of ids separated by ';' with ":key=value"
 * options, and it fills the given map in spec order. The evaluation table maps each georisk and
 * gini id to the id of its base metric.
 */
package params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.uam.eps.ir.ranksys.fast.index.SimpleFastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastUserIndex;
import es.uam.eps.ir.ranksys.fast.preference.SimpleFastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.NDCG;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.stream.Stream;

import metrics.GeoriskSolution;

import org.jooq.lambda.tuple.Tuple3;
import org.junit.Test;
import org.uma.jmetal.operator.impl.crossover.NPointCrossover;
import org.uma.jmetal.operator.impl.mutation.PolynomialMutation;

public class ParamsTest {

    /**
     * Reads an operator's private field by reflection, since the tested settings have no getter.
     * getDeclaredField searches only the concrete class, not its superclasses.
     */
    private static Object field(Object operator, String name) throws Exception {
        Field field = operator.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(operator);
    }

    @Test
    public void operatorsTakeTheirOverridesOrDefaultsAndUnknownNamesGiveNull() throws Exception {
        // The override sets the crossover point count to 3, while the probability keeps its
        // default of 0.9.
        NPointCrossover<?> crossover = (NPointCrossover<?>) paramsCrossover.getCrossover("NPointCrossover;ncrossovers:3");
        assertEquals(3, field(crossover, "crossovers"));
        assertEquals(0.9, crossover.getCrossoverProbability(), 0);
        assertEquals(2, field(paramsCrossover.getCrossover("NPointCrossover"), "crossovers"));

        // Only the probability is overridden here. The distribution index stays at its default of
        // 20, and without overrides the probability is 0.3.
        PolynomialMutation mutation = (PolynomialMutation) paramsMutation.getMutation("PolynomialMutation;mutationProbability:0.1");
        assertEquals(0.1, mutation.getMutationProbability(), 0);
        assertEquals(20.0, mutation.getDistributionIndex(), 0);
        assertEquals(0.3, ((PolynomialMutation) paramsMutation.getMutation("PolynomialMutation")).getMutationProbability(), 0);

        assertEquals(3, field(paramsSelection.getSelection("TournamentSelection;n_arity:3"), "n_arity"));
        assertEquals(2, field(paramsSelection.getSelection("TournamentSelection"), "n_arity"));

        // With base 0.5, disc(1) is 0.5. The default model gives 0.1 at rank 1.
        assertEquals(0.5, paramsDiscount.getDiscountModel("ExponentialDiscountModel;base:0.5").disc(1), 1e-12);
        assertEquals(0.1, paramsDiscount.getDiscountModel("ExponentialDiscountModel").disc(1), 1e-12);

        assertNull(paramsCrossover.getCrossover("Unknown"));
        assertNull(paramsMutation.getMutation("Unknown"));
        assertNull(paramsSelection.getSelection("Unknown"));
        assertNull(paramsDiscount.getDiscountModel("Unknown"));
    }

    @Test
    public void metricEntriesKeepTheirOrderAndOptions() {
        SimpleFastPreferenceData<Long, Long> test = SimpleFastPreferenceData.load(Stream.of(new Tuple3<>(1L, 10L, 5.0)),
            SimpleFastUserIndex.load(Stream.of(1L)), SimpleFastItemIndex.load(Stream.of(10L)));
        LinkedHashMap<String, SystemMetric<Long, Long>> metrics = new LinkedHashMap<>();

        // Ids 1, 4, 11 and 13 map to ndcg, georisk-ndcg, recdisparity and gini-ndcg. The options
        // alpha=0.5 and multiply=1 belong to id 4 only, and multiply=1 turns flagMultiply on.
        paramsMetric.getMetrics("1;4:alpha=0.5:multiply=1;11;13", metrics, 5, 3, 1, null,
            new NDCG.NDCGRelevanceModel<>(false, test, 3), new BinaryRelevanceModel<>(false, test, 3), null, test);

        // Keys must come back in spec order, which the LinkedHashMap preserves.
        assertEquals(Arrays.asList("ndcg", "georisk-ndcg", "recdisparity", "gini-ndcg"), new ArrayList<>(metrics.keySet()));
        GeoriskSolution<?, ?> georisk = (GeoriskSolution<?, ?>) metrics.get("georisk-ndcg");
        assertEquals(0.5, georisk.alpha, 0);
        assertTrue(georisk.flagMultiply);
    }

    @Test
    public void evalMapsEachGeoriskAndGiniIdToItsBaseMetric() {
        // Scans ids 1 to 17. For a georisk or gini id, getDescriptionSub must return the id whose
        // description is the part after the first '-', so georisk-ndcg maps to ndcg. Other ids are
        // not checked.
        for (int id = 1; id <= 17; id++) {
            String name = paramsMetricEval.getDescription(id);
            if (name.startsWith("georisk-") || name.startsWith("gini-")) {
                assertEquals(name.substring(name.indexOf('-') + 1),
                    paramsMetricEval.getDescription(paramsMetricEval.getDescriptionSub(id)));
            }
        }
    }
}
