/*
 * Scores candidate solutions, treated as systems, with a GeoRisk-style measure over the per-query
 * values of one metric stored on each solution. It builds per-system, per-query and grand totals
 * and derives an expected value for each cell. It then sums a z-score per system, weighting
 * shortfalls by 1 + alpha, and maps it through the standard normal CDF before negating it,
 * optionally after scaling by the mean.
 */
package metrics;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.uma.jmetal.solution.Solution;

import problem.MyDefaultDoubleSolution;
import problem.MyProblem;

public class GeoriskAll<S extends Solution<Double>> {

    private ArrayList<S> solutionsListMetrics;
    private double alpha;
    private String evaluatedMetric;
    private MyProblem problem;

    public GeoriskAll(ArrayList<S> solutionsListMetrics, String evaluatedMetric, MyProblem problem) {
        this.solutionsListMetrics = solutionsListMetrics;
        this.evaluatedMetric = evaluatedMetric;
        this.problem = problem;
    }

    public double[] evaluate() {
        // alpha and flagMultiply come from the runner's system metric registered under
        // evaluatedMetric. That metric must be a GeoriskSolution, or the cast throws.
        this.alpha = ((GeoriskSolution) this.problem.getRunner().getSysMetrics().get(this.evaluatedMetric)).alpha;

        //(numSystems == solutionsListMetrics.size)
        int numSystems = this.solutionsListMetrics.size();
        // The first solution fixes the query count. Every solution must hold at least that many
        // values for the metric, and values are matched by position.
        int numQueries = ((MyDefaultDoubleSolution) this.solutionsListMetrics.get(0)).solutionMetrics.get(this.evaluatedMetric).size();

        double[] Tj = new double[numQueries];
        double[] Si = new double[numSystems];
        double[] Geo = new double[numSystems];
        double[] z = new double[numSystems];

        for (int i = 0; i < numSystems; ++i) {
            Si[i] = 0.0;
            //Si
            for (int j = 0; j < numQueries; ++j) {
                Si[i] += ((MyDefaultDoubleSolution) this.solutionsListMetrics.get(i)).solutionMetrics.get(this.evaluatedMetric).get(j);

            }
        }
        double N = 0.0;
        for (int i = 0; i < numQueries; ++i) {
            Tj[i] = 0.0;
            //Tj + N
            for (int j = 0; j < numSystems; ++j) {
                Tj[i] += ((MyDefaultDoubleSolution) this.solutionsListMetrics.get(j)).solutionMetrics.get(this.evaluatedMetric).get(i);
            }
            N = N + Tj[i];
        }

        for (int i = 0; i < numSystems; ++i) {
            double zi = 0.0;
            for (int j = 0; j < numQueries; ++j) {
                // The expected value comes from the row and column totals. Si 2, Tj 3 and N 6 give
                // eij 1, and an observed 0.5 then adds -0.5, or -1.0 with alpha 1.
                double eij = N == 0 ? 0 : Si[i] * (Tj[j] / N);
                double xij_eij = ((MyDefaultDoubleSolution) this.solutionsListMetrics.get(i)).solutionMetrics.get(this.evaluatedMetric).get(j) - eij;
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
            // This is the square root of the system mean times the normal CDF of its average z. A
            // z of 0 gives a CDF of 0.5, so a mean of 0.5 yields 0.5.
            Geo[i] = Math.sqrt((Si[i] / numQueries) * ncd);
        }

        // values are negated so that lower is better
        if (((GeoriskSolution) this.problem.getRunner().getSysMetrics().get(this.evaluatedMetric)).flagMultiply) {
            for (int i = 0; i < numSystems; ++i) {
                // For example, Geo 0.5 with Si 2 and 4 queries gives -(0.5 * 0.5) = -0.25.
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
