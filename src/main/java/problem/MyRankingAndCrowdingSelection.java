package problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.uma.jmetal.operator.impl.selection.RankingAndCrowdingSelection;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.solutionattribute.Ranking;

/**
 * Ranking and crowding selection whose fronts are ranked with the given dominance comparator
 * (MyDominanceComparator in myNSGAII).
 */
@SuppressWarnings("serial")
public class MyRankingAndCrowdingSelection<S extends Solution<?>> extends RankingAndCrowdingSelection<S> {
  private List<S> solutionList;

  public MyRankingAndCrowdingSelection(int solutionsToSelect, Comparator<S> dominanceComparator) {
    super(solutionsToSelect, dominanceComparator);
  }

  @Override
  public List<S> execute(List<S> solutionList) {
    this.solutionList = solutionList;
    return super.execute(solutionList);
  }

  /**
   * With the statistical test the comparator is not transitive, and solutions in a dominance cycle
   * get no front. When the fronts hold too few solutions, all of them are taken and the rest is
   * filled with those unranked solutions, in list order.
   */
  @Override
  protected List<S> crowdingDistanceSelection(Ranking<S> ranking) {
    List<S> population = new ArrayList<>();
    for (int rank = 0; rank < ranking.getNumberOfSubfronts(); rank++) {
      population.addAll(ranking.getSubfront(rank));
    }
    if (population.size() >= getNumberOfSolutionsToSelect()) {
      return super.crowdingDistanceSelection(ranking);
    }

    Set<S> ranked = Collections.newSetFromMap(new IdentityHashMap<>());
    ranked.addAll(population);
    for (S solution : solutionList) {
      if (population.size() < getNumberOfSolutionsToSelect() && !ranked.contains(solution)) {
        population.add(solution);
      }
    }
    return population;
  }
}
