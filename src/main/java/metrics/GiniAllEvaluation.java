/*
 * Computes a Gini-style evenness score per system over per-user metric values, returned negated in
 * an array aligned with the input list. All systems are measured over one shared user key list
 * taken from the system with the most per-user entries. Each system's value is 1 minus the mean
 * absolute difference over user pairs, divided by twice the mean. With flagMultiply, it is also
 * scaled by the mean per-user value.
 */
package metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.uma.jmetal.solution.Solution;

public class GiniAllEvaluation<S extends Solution<Double>> {

    private ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics;
    private double alpha;
    private String evaluatedMetric;
    private boolean flagMultiply;

    public GiniAllEvaluation(ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics, String evaluatedMetric, double alpha, boolean flagMultiply) {
        this.alpha = alpha;
        this.flagMultiply = flagMultiply;
        this.evaluatedMetric = evaluatedMetric;
        this.listSysMetrics = listSysMetrics;
    }

    public double[] evaluate() {

        int numSystems = listSysMetrics.size();
        // The system with the most entries in arrEvaluateUsers sets numQueries and supplies the
        // user key order applied to every system.
        int numQueries = listSysMetrics.get(0).get(evaluatedMetric).arrEvaluateUsers().size();
        Long[] usersKeys = listSysMetrics.get(0).get(evaluatedMetric).evaluateUsers().keySet().toArray(new Long[listSysMetrics.get(0).get(evaluatedMetric).evaluateUsers().size()]);
        for (int i = 0; i < numSystems; i++) {
            if (listSysMetrics.get(i).get(evaluatedMetric).arrEvaluateUsers().size() > numQueries) {
                numQueries = listSysMetrics.get(i).get(evaluatedMetric).arrEvaluateUsers().size();
                usersKeys = listSysMetrics.get(i).get(evaluatedMetric).evaluateUsers().keySet().toArray(new Long[listSysMetrics.get(i).get(evaluatedMetric).evaluateUsers().size()]);
            }
        }

        double[] div = new double[numSystems];
        double[] cumm_sub = new double[numSystems];
        double[] giniAllSystems = new double[numSystems];
        for (int i = 0; i < numSystems; i++) {
            div[i] = 0d;
            cumm_sub[i] = 0d;
            HashMap<Long, Double> temp = listSysMetrics.get(i).get(evaluatedMetric).evaluateUsers();
            for (int j = 0; j < numQueries; j++) {
                for (int k = 0; k < numQueries; k++) {
                    // Sums |x_j - x_k| over every ordered pair, so each unordered pair counts
                    // twice. A user missing from a system's map counts as 0.0.
                    cumm_sub[i] += Math.abs(temp.getOrDefault(usersKeys[j], 0.0) - temp.getOrDefault(usersKeys[k], 0.0));
                }
                div[i] += temp.getOrDefault(usersKeys[j], 0.0);
            }
        }

        for (int i = 0; i < numSystems; i++) {
            // A zero total (or no users) yields 0 instead of dividing by zero.
            if ((numQueries * div[i]) == 0) {
                giniAllSystems[i] = 0d;
            } else {
                // For values [1, 3]: the pair sum is 4, div is 4, and the value is 1 - 4 / (2 * 2
                // * 4) = 0.75.
                giniAllSystems[i] = 1 - (cumm_sub[i] / (2 * numQueries * div[i]));
            }
        }

        if (flagMultiply) {
            for (int i = 0; i < numSystems; i++) {
                // Continuing [1, 3]: 0.75 * 4 * 0.5 = 1.5, returned as -1.5.
                giniAllSystems[i] = giniAllSystems[i] * div[i] * (1d / numQueries) * -1d;
            }
        } else {
            for (int i = 0; i < numSystems; i++) {
                // Without scaling, the same system returns -0.75.
                giniAllSystems[i] = -1d * giniAllSystems[i];
            }
        }
        return giniAllSystems;
    }
}
