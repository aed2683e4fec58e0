/*
 * Averages, over added users, the value a GeoriskSolutionEval metric returns at the time of each
 * add, and records that value per user. Each add calls the metric's no-argument evaluate, stores
 * the result under the recommendation's user and adds it to a running sum. evaluate divides the
 * sum by a count that is either fixed at construction or counted per accepted value.
 */
package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllUserItemAverageSystemMetric<U, I> extends UserItemAbstractSystemMetric<U, I> {

    public final GeoriskSolutionEval<U, I> metric;
    private double sum;
    public int numUsers;
    public boolean allUsers;
    private final boolean ignoreNaN;
    private HashMap<U, Double> usersValues;

    public AllUserItemAverageSystemMetric(GeoriskSolutionEval<U, I> metric, int numUsers) {
        this.metric = metric;
        this.sum = 0.0;
        this.numUsers = numUsers;
        this.allUsers = true;
        this.ignoreNaN = false;
        this.createHashMaps();
    }

    public AllUserItemAverageSystemMetric(GeoriskSolutionEval<U, I> metric, boolean ignoreNaN) {
        this.metric = metric;
        this.sum = 0.0;
        this.numUsers = 0;
        this.allUsers = false;
        this.ignoreNaN = ignoreNaN;
        this.createHashMaps();
    }

    private void createHashMaps() {
        this.usersValues = new HashMap<>();
    }

    public double addAndEvaluate(Recommendation<U, I> recommendation) {
        // The recommendation is not passed to the metric; it only names the user under which the
        // result is stored.
        double v = metric.evaluate();

        //add each value per user:
        this.usersValues.put(recommendation.getUser(), v);

        // A skipped NaN is still stored per user above, so evaluateUsers can list users that the
        // average leaves out.
        if (!ignoreNaN || !Double.isNaN(v)) {
            this.sum += v;

            if (!allUsers) {
                this.numUsers++;
            }
        }

        return v;
    }

    @Override
    public void add(Recommendation<U, I> recommendation) {
        addAndEvaluate(recommendation);
    }

    @Override
    public void combine(SystemMetric<U, I> other) {
        this.sum += ((AllUserItemAverageSystemMetric<U, I>) other).sum;
        // other must be this same class or the cast throws. A fixed count is left as it is; only a
        // counted one is merged.
        this.usersValues.putAll(((AllUserItemAverageSystemMetric<U, I>) other).usersValues);

        if (!this.allUsers) {
            this.numUsers += ((AllUserItemAverageSystemMetric<U, I>) other).numUsers;
        }
    }

    @Override
    public double evaluate() {
        return this.sum / this.numUsers;
    }

    @Override
    public HashMap<U, Double> evaluateUsers() {
        // The backing map is a HashMap, so the order here and in arrEvaluateUsers is unspecified.
        HashMap<U, Double> result = new HashMap<>();
        for (Map.Entry<U, Double> user : this.usersValues.entrySet()) {
            result.put(user.getKey(), user.getValue());
        }
        return result;
    }

    @Override
    public ArrayList<Double> arrEvaluateUsers() {
        ArrayList<Double> result = new ArrayList<>();
        for (Map.Entry<U, Double> user : this.usersValues.entrySet()) {
            result.add(user.getValue());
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
        return this.metric;
    }

    @Override
    public void reset() {
        this.sum = 0.0;
        this.numUsers = 0;
        // After reset the instance counts users itself, even if it was built with a fixed count.
        this.allUsers = false;
        this.createHashMaps();
    }

}
