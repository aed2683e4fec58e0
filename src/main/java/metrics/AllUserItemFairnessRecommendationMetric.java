/*
 * Turns a wrapped per-user recommendation metric into one Gini-style fairness score over users.
 * Each add evaluates one recommendation, stores the value under its user and recomputes the score
 * from all stored values, so each call takes time quadratic in the number of users. evaluate,
 * evaluateUsers and arrEvaluateUsers repeat the same computation. The two per-user methods give
 * each stored user the single overall score rather than a figure of its own.
 */
package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.RecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AllUserItemFairnessRecommendationMetric<U, I> extends UserItemAbstractSystemMetric<U, I> {

    public final RecommendationMetric<U, I> metric;
    private double sum;
    public int numUsers;
    private final boolean allUsers;
    private final boolean ignoreNaN;
    public HashMap<U, Double> usersValues;

    /**
     * Fixed-count mode: the given numUsers stays the denominator however many users are stored.
     * NaN values are stored, and any stored NaN makes the score NaN.
     */
    public AllUserItemFairnessRecommendationMetric(RecommendationMetric<U, I> metric, int numUsers) {
        this.metric = metric;
        this.sum = 0.0;
        this.numUsers = numUsers;
        this.allUsers = true;
        this.ignoreNaN = false;
        //////hashmaps:
        this.createHashMaps();
    }

    /**
     * Counting mode: numUsers follows usersValues.size() after each add.
     */
    public AllUserItemFairnessRecommendationMetric(RecommendationMetric<U, I> metric, boolean ignoreNaN) {
        this.metric = metric;
        this.sum = 0.0;
        this.numUsers = 0;
        this.allUsers = false;
        this.ignoreNaN = ignoreNaN;
        //////hashmaps:
        this.createHashMaps();
    }

    private void createHashMaps() {
        this.usersValues = new LinkedHashMap<U, Double>();
    }

    public double addAndEvaluate(Recommendation<U, I> recommendation) {
        double v = metric.evaluate(recommendation);

        //add each value per user; with ignoreNaN a NaN value is left out
        if (!ignoreNaN || !Double.isNaN(v)) {
            this.usersValues.put(recommendation.getUser(), v);
        }
        // Without a fixed count, the users added so far are the count.
        if (!allUsers) {
            this.numUsers = this.usersValues.size();
        }

        // Gini-style fairness: 1 - sum of pairwise differences / (2 * n * total)
        double result = 0.0;
        double div = 0.0;

        for (Map.Entry<U, Double> u1 : this.usersValues.entrySet()) {
            for (Map.Entry<U, Double> u2 : this.usersValues.entrySet()) {
                // Each unordered pair is visited twice and self-pairs add 0. For stored values 1
                // and 3 this sums 0 + 2 + 2 + 0 = 4 and div is 4, so with numUsers 2 the score is
                // 1 - 4/(2*2*4) = 0.75.
                result += Math.abs(u1.getValue() - u2.getValue());
            }
            div += u1.getValue();
        }

        // The denominator uses the numUsers fixed at construction, if one was given, not
        // usersValues.size(). If all values are 0, div is 0 and the result is NaN.
        return 1 - (result / (2 * this.numUsers * div));
    }

    @Override
    public void add(Recommendation<U, I> recommendation) {
        addAndEvaluate(recommendation);
    }

    @Override
    public void combine(SystemMetric<U, I> other) {
    }

    @Override
    public double evaluate() {
        double result = 0.0;
        double div = 0.0;

        for (Map.Entry<U, Double> u1 : this.usersValues.entrySet()) {
            for (Map.Entry<U, Double> u2 : this.usersValues.entrySet()) {
                result += Math.abs(u1.getValue() - u2.getValue());
            }
            div += u1.getValue();
        }

        // Equal values give 1. With a fixed numUsers of 4 and the same values 1 and 3, the score
        // is 1 - 4/(2*4*4) = 0.875. With no stored users this is 0/0, which is NaN.
        return 1 - (result / (2 * this.numUsers * div));
    }

    @Override
    public HashMap<U, Double> evaluateUsers() {
        double result_sum = 0.0;
        double div = 0.0;

        for (Map.Entry<U, Double> u1 : this.usersValues.entrySet()) {
            for (Map.Entry<U, Double> u2 : this.usersValues.entrySet()) {
                result_sum += Math.abs(u1.getValue() - u2.getValue());
            }
            div += u1.getValue();
        }

        LinkedHashMap<U, Double> result = new LinkedHashMap<U, Double>();
        for (Map.Entry<U, Double> user : this.usersValues.entrySet()) {
            // Every user gets the same overall score; the map only shows which users are stored.
            result.put(user.getKey(), 1 - (result_sum / (2 * this.numUsers * div)));
        }
        
        return result;
    }

    @Override
    public ArrayList<Double> arrEvaluateUsers() {
        double result_sum = 0.0;
        double div = 0.0;

        for (Map.Entry<U, Double> u1 : this.usersValues.entrySet()) {
            for (Map.Entry<U, Double> u2 : this.usersValues.entrySet()) {
                result_sum += Math.abs(u1.getValue() - u2.getValue());
            }
            div += u1.getValue();
        }

        ArrayList<Double> result = new ArrayList<Double>();
        for (Map.Entry<U, Double> user : this.usersValues.entrySet()) {
            result.add(1 - (result_sum / (2 * this.numUsers * div)));
        }
        return result;
    }

    @Override
    public HashMap<I, Double> evaluateItems() {
        return null;
    }

    @Override
    public int getNumUsers() {
        return this.numUsers;
    }

    @Override
    public GeoriskSolutionEval<U, I> getMetric() {
        return null;
    }

    @Override
    public void reset() {
        // numUsers is kept, so a fixed denominator stays as configured.
        this.sum = 0.0;
        this.usersValues = new LinkedHashMap<U, Double>();
    }

}
