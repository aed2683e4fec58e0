/*
 * Tests MyDominanceComparator on solutions that carry eight per-user values and weights for
 * objective 0. Lower values are better, and -1 means the first solution dominates. The tests cover
 * a clear difference, a small mixed difference that is a tie only with the statistical test on, a
 * copied solution, and per-user weighting when the first flag is set.
 */
package problem;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MyDominanceComparatorTest {

    private final AbstractProblemGeoriskObjParameter<Long, Long> problem =
        new AbstractProblemGeoriskObjParameter<>(3, 1, null, null, null);

    private MyDefaultDoubleSolution solution(double[] perUser, double[] weights) {
        // The cast holds because the problem creates MyDefaultDoubleSolution instances, which keep
        // the per-user arrays.
        MyDefaultDoubleSolution solution = (MyDefaultDoubleSolution) problem.createSolution();
        solution.setObjectiveArrays(0, perUser, weights);
        return solution;
    }

    private static double[] ones() {
        double[] weights = new double[8];
        Arrays.fill(weights, 1.0);
        return weights;
    }

    @Test
    public void significantDifferenceIsDecidedByTheMeans() {
        MyDefaultDoubleSolution better = solution(new double[] {-0.9, -0.8, -0.7, -0.9, -0.6, -0.8, -0.7, -0.9}, ones());
        MyDefaultDoubleSolution worse = solution(new double[] {-0.5, -0.3, -0.4, -0.2, -0.3, -0.5, -0.1, -0.4}, ones());

        // Every user is lower in better than in worse, and the means are -0.7875 against -0.3375.
        // The result is therefore -1, and swapping the arguments gives 1.
        assertEquals(-1, new MyDominanceComparator<MyDefaultDoubleSolution>(false, true, 0.05).compare(better, worse));
        assertEquals(1, new MyDominanceComparator<MyDefaultDoubleSolution>(false, true, 0.05).compare(worse, better));
    }

    @Test
    public void smallMixedDifferenceIsATieOnlyWithTheTest() {
        MyDefaultDoubleSolution lower = solution(new double[] {-0.6, -0.4, -0.6, -0.4, -0.6, -0.4, -0.6, -0.45}, ones());
        MyDefaultDoubleSolution higher = solution(new double[] {-0.5, -0.5, -0.5, -0.5, -0.5, -0.5, -0.5, -0.5}, ones());

        // Per-user differences alternate between -0.1 and 0.1, ending with 0.05, so the means
        // -0.50625 and -0.5 differ by only 0.00625. With the test on the result is 0; with it off
        // the lower mean wins and the result is -1.
        assertEquals(0, new MyDominanceComparator<MyDefaultDoubleSolution>(false, true, 0.05).compare(lower, higher));
        assertEquals(-1, new MyDominanceComparator<MyDefaultDoubleSolution>(false, false, 0.05).compare(lower, higher));
    }

    @Test
    public void aCopyKeepsTheObjectivesAndPerUserValues() {
        MyDefaultDoubleSolution solution = solution(new double[] {-0.9, -0.8, -0.7, -0.9, -0.6, -0.8, -0.7, -0.9}, ones());
        // The copy must keep this overridden objective as well as the per-user arrays, which the
        // comparator then finds equal.
        solution.setObjective(0, -0.8);
        MyDefaultDoubleSolution copy = solution.copy();

        assertEquals(-0.8, copy.getObjective(0), 0);
        assertEquals(0, new MyDominanceComparator<MyDefaultDoubleSolution>(false, true, 0.05).compare(solution, copy));
    }

    @Test
    public void extremeWeighsEachUser() {
        double[] weights = ones();
        weights[0] = 5.0;
        // unweighted means -0.1875 and -0.2; user 0, weighted 5, turns them to -0.5875 and -0.3
        MyDefaultDoubleSolution first = solution(new double[] {-0.8, -0.1, -0.1, -0.1, -0.1, -0.1, -0.1, -0.1}, weights);
        MyDefaultDoubleSolution second = solution(new double[] {-0.2, -0.2, -0.2, -0.2, -0.2, -0.2, -0.2, -0.2}, weights);

        // With the first flag off the weights are ignored: -0.1875 is above -0.2, so first is
        // worse and the result is 1. With the flag on, -0.5875 against -0.3 reverses the result to
        // -1.
        assertEquals(1, new MyDominanceComparator<MyDefaultDoubleSolution>(false, false, 0.05).compare(first, second));
        assertEquals(-1, new MyDominanceComparator<MyDefaultDoubleSolution>(true, false, 0.05).compare(first, second));
    }
}
