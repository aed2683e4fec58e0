/*
 * Evaluates one solution with both AbstractProblemGeoriskObjParameter and SingleProblem against a
 * stub runner. It checks that each user's ndcg value is stored in user order and that objective 0
 * is the negated mean. The runner is a lambda returning a map whose ndcg metric gives user 1 the
 * value 1.0 and any other user 0.5.
 */
package problem;

import static org.junit.Assert.assertEquals;

import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.AverageRecommendationMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.uma.jmetal.problem.DoubleProblem;

import runner.AbstractRunner;

import utils.Example;

public class MyEvaluateTest {

    @Test
    public void eachUserKeepsItsOwnValueAndAFeatureLeftOutCountsZero() {
        LinkedHashMap<String, SystemMetric<Long, Long>> sysMetrics = new LinkedHashMap<>();
        sysMetrics.put("ndcg", new AverageRecommendationMetric<Long, Long>(rec -> rec.getUser() == 1L ? 1.0 : 0.5, 2));
        AbstractRunner runner = () -> sysMetrics;
        // The keys are user,item pairs that match the features list by position.
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("1,10", "1,11", "2,10", "2,11"));
        ArrayList<Example> features = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            HashMap<Integer, Double> values = new HashMap<>();
            values.put(1, 1.0);
            // Only examples 0 and 2 carry feature 2, so the other two have a sparse feature map.
            if (i % 2 == 0) {
                values.put(2, 1.0);
            }
            Example example = new Example();
            example.setFeatures(values);
            features.add(example);
        }

        for (DoubleProblem problem : Arrays.<DoubleProblem>asList(
                new AbstractProblemGeoriskObjParameter<Long, Long>(2, 1, features, keys, runner),
                new SingleProblem<Long, Long>(2, 1, features, keys, new ArrayList<>(), null, runner))) {
            MyDefaultDoubleSolution solution = (MyDefaultDoubleSolution) problem.createSolution();
            problem.evaluate(solution);

            assertEquals(Arrays.asList(1.0, 0.5), solution.solutionMetrics.get("ndcg"));
            // The objective is the mean negated: -(1.0 + 0.5) / 2 = -0.75.
            assertEquals(-0.75, solution.getObjective(0), 1e-12);
        }
    }
}
