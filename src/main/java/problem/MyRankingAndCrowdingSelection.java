package problem;

import java.util.Comparator;

import org.uma.jmetal.operator.impl.selection.RankingAndCrowdingSelection;
import org.uma.jmetal.solution.Solution;

/**
 * Ranking and crowding selection whose fronts are ranked with the given dominance comparator
 * (MyDominanceComparator in myNSGAII).
 */
@SuppressWarnings("serial")
public class MyRankingAndCrowdingSelection<S extends Solution<?>> extends RankingAndCrowdingSelection<S> {

  public MyRankingAndCrowdingSelection(int solutionsToSelect, Comparator<S> dominanceComparator) {
    super(solutionsToSelect, dominanceComparator);
  }
}
