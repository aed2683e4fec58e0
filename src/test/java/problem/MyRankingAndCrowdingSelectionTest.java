/*
 * Builds a dominance cycle to check that MyRankingAndCrowdingSelection fills the remaining places
 * with unranked solutions in list order when the ranked fronts are too small.
 */
package problem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class MyRankingAndCrowdingSelectionTest {

    @Test
    public void solutionsInADominanceCycleFillTheRestAfterTheFronts() {
        AbstractProblemGeoriskObjParameter<Long, Long> problem = new AbstractProblemGeoriskObjParameter<>(3, 1, null, null, null);
        List<MyDefaultDoubleSolution> solutions = Arrays.asList((MyDefaultDoubleSolution) problem.createSolution(),
            (MyDefaultDoubleSolution) problem.createSolution(), (MyDefaultDoubleSolution) problem.createSolution(),
            (MyDefaultDoubleSolution) problem.createSolution());
        // solution 3 dominates every other; 0 dominates 1, 1 dominates 2 and 2 dominates 0
        Comparator<MyDefaultDoubleSolution> cyclic = (a, b) -> {
            int i = solutions.indexOf(a), j = solutions.indexOf(b);
            // Solution 3 wins against any other. Among 0, 1 and 2, i dominates j when j follows i
            // cyclically, so each of the three is dominated by another and none reaches a front.
            if (i == 3 || j == 3) return i == 3 ? -1 : 1;
            return (i + 1) % 3 == j ? -1 : 1;
        };

        // Three solutions are wanted but only solution 3 is ranked. The two remaining places are
        // filled from the list with 0 and 1, leaving out 2.
        List<MyDefaultDoubleSolution> selected = new MyRankingAndCrowdingSelection<>(3, cyclic).execute(solutions);

        assertEquals(3, selected.size());
        assertSame(solutions.get(3), selected.get(0));
        assertEquals(Arrays.asList(solutions.get(0), solutions.get(1)), selected.subList(1, 3));
    }
}
