/*
 * Applies the GeoRisk-style computation to a single user, treating each candidate solution as a
 * system and each listed metric as a query. Each cell holds the solution's stored value for
 * evaluatedUser under the metric named by the matching splitted entry. Unlike the other variants,
 * the scores are returned as computed, without negation.
 */
package metrics;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;

import params.paramsMetric;

import runner.itemSolutionList;

public class GeoriskPerSolution {

    private ArrayList<itemSolutionList> solutionsListMetrics;
    private double alpha;
    private Integer evaluatedUser;
    private String[] splitted;

    public GeoriskPerSolution(ArrayList<itemSolutionList> solutionsListMetrics, double alpha, Integer evaluatedUser, String[] splitted) {
        this.alpha = alpha;
        this.solutionsListMetrics = solutionsListMetrics;
        this.splitted = splitted;
        this.evaluatedUser = evaluatedUser;
    }

    public double[] evaluate() {
        //(numSystems == solutionsListMetrics.size)
        int numSystems = this.solutionsListMetrics.size();
        // The query count is the number of metrics on the first solution. splitted must have at
        // least that many entries, and entry j supplies query j.
        int numQueries = this.solutionsListMetrics.get(0).solutionMetrics.size();

        double[] Tj = new double[numQueries];
        double[] Si = new double[numSystems];
        double[] Geo = new double[numSystems];
        double[] z = new double[numSystems];

        for (int i = 0; i < numSystems; ++i) {
            Si[i] = 0.0;
            //Si
            for (int j = 0; j < numQueries; ++j) {
                // The text before the first colon must parse as an integer, which paramsMetric
                // maps to the metric key. A non-numeric prefix throws NumberFormatException.
                String keyS = paramsMetric.getDescription(Integer.parseInt(this.splitted[j].split(":")[0]));
                Si[i] += this.solutionsListMetrics.get(i).solutionMetrics.get(keyS).get(this.evaluatedUser);

            }
        }
        double N = 0.0;
        for (int i = 0; i < numQueries; ++i) {
            Tj[i] = 0.0;
            //Tj + N
            for (int j = 0; j < numSystems; ++j) {
                String keyS = paramsMetric.getDescription(Integer.parseInt(this.splitted[i].split(":")[0]));
                Tj[i] += this.solutionsListMetrics.get(j).solutionMetrics.get(keyS).get(this.evaluatedUser);
            }
            N = N + Tj[i];
        }

        for (int i = 0; i < numSystems; ++i) {
            double zi = 0.0;
            for (int j = 0; j < numQueries; ++j) {
                double eij = N == 0 ? 0 : Si[i] * (Tj[j] / N);
                String keyS = paramsMetric.getDescription(Integer.parseInt(this.splitted[j].split(":")[0]));
                double xij_eij = this.solutionsListMetrics.get(i).solutionMetrics.get(keyS).get(this.evaluatedUser) - eij;
                double ziq = 0.0;
                if (eij != 0) {
                    ziq = (xij_eij) / Math.sqrt(eij);
                }
                // Only shortfalls below the expected value are scaled by 1 + alpha. For example, a
                // term of -0.5 with alpha 0.5 becomes -0.75.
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
            // A solution whose total is 0 scores 0, whatever its z.
            Geo[i] = Math.sqrt((Si[i] / numQueries) * ncd);
        }

        return Geo;
    }
}
