/*
 * Computes the same GeoRisk-style score per system when each system is a map from metric names to
 * user-level metric objects, with users acting as queries. The query set is the user list of the
 * system with the most users for the evaluated metric. Every system's values are looked up by user
 * key, and a user a system lacks counts as 0. alpha and the multiply flag are passed in rather
 * than read from a runner.
 */
package metrics;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.uma.jmetal.solution.Solution;

public class GeoriskAllEvaluation<S extends Solution<Double>> {

    private ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics;
    private double alpha;
    private String evaluatedMetric;
    private boolean flagMultiply;

    public GeoriskAllEvaluation(ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics, String evaluatedMetric, double alpha, boolean flagMultiply) {
        this.alpha = alpha;
        this.flagMultiply = flagMultiply;
        this.evaluatedMetric = evaluatedMetric;
        this.listSysMetrics = listSysMetrics;
    }

    public double[] evaluate() {
        //buscar unificar las queries
        int numSystems = this.listSysMetrics.size();
        int numQueries = this.listSysMetrics.get(0).get(this.evaluatedMetric).arrEvaluateUsers().size();
        Long usersKeys[] = this.listSysMetrics.get(0).get(this.evaluatedMetric).evaluateUsers().keySet().toArray(new Long[this.listSysMetrics.get(0).get(this.evaluatedMetric).evaluateUsers().size()]);
        // The strict comparison keeps the first of the systems tied for the largest user count.
        // Users found only in other systems are left out of every total.
        for (int i = 0; i < numSystems; i++) {
            if (this.listSysMetrics.get(i).get(this.evaluatedMetric).arrEvaluateUsers().size() > numQueries) {
                numQueries = this.listSysMetrics.get(i).get(this.evaluatedMetric).arrEvaluateUsers().size();
                usersKeys = this.listSysMetrics.get(i).get(this.evaluatedMetric).evaluateUsers().keySet().toArray(new Long[this.listSysMetrics.get(i).get(this.evaluatedMetric).evaluateUsers().size()]);
            }

        }

        double[] Tj = new double[numQueries];
        double[] Si = new double[numSystems];
        double[] Geo = new double[numSystems];
        double[] z = new double[numSystems];

        for (int i = 0; i < numSystems; ++i) {
            Si[i] = 0.0;
            //Si
            for (int j = 0; j < numQueries; ++j) {
                // The metric classes in this package build a new map on each evaluateUsers() call,
                // so these loops copy it once per looked-up value.
                Si[i] += this.listSysMetrics.get(i).get(this.evaluatedMetric).evaluateUsers().getOrDefault(usersKeys[j], 0.0);

            }
        }
        double N = 0.0;
        for (int i = 0; i < numQueries; ++i) {
            Tj[i] = 0.0;
            //Tj + N
            for (int j = 0; j < numSystems; ++j) {
                Tj[i] += this.listSysMetrics.get(j).get(this.evaluatedMetric).evaluateUsers().getOrDefault(usersKeys[i], 0.0);
            }
            N = N + Tj[i];
        }

        for (int i = 0; i < numSystems; ++i) {
            double zi = 0.0;
            for (int j = 0; j < numQueries; ++j) {
                // When the looked-up values sum to 0, eij is taken as 0 and each term adds 0,
                // giving z 0 and a CDF of 0.5.
                double eij = N == 0 ? 0 : Si[i] * (Tj[j] / N);
                double xij_eij = this.listSysMetrics.get(i).get(this.evaluatedMetric).evaluateUsers().getOrDefault(usersKeys[j], 0.0) - eij;
                double ziq = 0.0;
                if (eij != 0) {
                    ziq = (xij_eij) / Math.sqrt(eij);
                }
                if (xij_eij < 0) {
                    ziq = (1 + this.alpha) * ziq;
                }
                zi += ziq;
            }
            z[i] = zi;
        }

        for (int i = 0; i < numSystems; ++i) {
            NormalDistribution norm = new NormalDistribution();
            double ncd = norm.cumulativeProbability(z[i] / numQueries);
            // If no system has any user, numQueries is 0 and every score comes out NaN.
            Geo[i] = Math.sqrt((Si[i] / numQueries) * ncd);
        }

        // values are negated so that lower is better
        if (this.flagMultiply) {
            for (int i = 0; i < numSystems; ++i) {
                Geo[i] = Geo[i] * Si[i] * (1.0 / numQueries) * -1.0;
            }
        } else {
            for (int i = 0; i < numSystems; ++i) {
                Geo[i] = -1.0 * Geo[i];
            }
        }

        return Geo;
    }
}
