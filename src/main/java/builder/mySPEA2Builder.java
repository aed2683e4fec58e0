/*
 * Gathers the settings of a mySPEA2 run and passes them to its constructor in build, picking the
 * evaluator by the same thread-count rule as myNSGAIIBuilder. Population size and iteration count
 * default to 100 and 250. Like selection and the time limit, they can be replaced through chaining
 * setters before build is called.
 */
package builder;

import java.util.ArrayList;
import java.util.List;

import org.uma.jmetal.operator.CrossoverOperator;
import org.uma.jmetal.operator.MutationOperator;
import org.uma.jmetal.operator.SelectionOperator;
import org.uma.jmetal.operator.impl.selection.BinaryTournamentSelection;
import org.uma.jmetal.problem.Problem;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.evaluator.SolutionListEvaluator;

/**
 * Builds a mySPEA2 with k = 1.
 */
public class mySPEA2Builder<S extends Solution<?>> {
  private final Problem<S> problem;
  private final CrossoverOperator<S> crossoverOperator;
  private final MutationOperator<S> mutationOperator;
  private final SolutionListEvaluator<S> evaluator;
  private final ArrayList<ArrayList<Double>> populationInitial;
  private final int type_of_georisk;
  private final List<DoubleSolution> paretoSolutionList;

  /**
   * A binary tournament with the library's default comparator, unlike the ranking-and-crowding
   * tournament of myNSGAIIBuilder.
   */
  private SelectionOperator<List<S>, S> selectionOperator = new BinaryTournamentSelection<S>();
  private int maxIterations = 250;
  private int populationSize = 100;
  /**
   * Stays 0 unless setExecutionTimeLimit is called.
   */
  private long executionTimeLimit;

  public mySPEA2Builder(Problem<S> problem, CrossoverOperator<S> crossoverOperator,
                        MutationOperator<S> mutationOperator, int maxThreadsForSolution,
                        ArrayList<ArrayList<Double>> populationInitial, int type_of_georisk,
                        List<DoubleSolution> paretoSolutionList) {
    this.problem = problem;
    this.crossoverOperator = crossoverOperator;
    this.mutationOperator = mutationOperator;
    // Delegates to myNSGAIIBuilder.evaluator, so a thread count of 1 evaluates sequentially and
    // any other value uses that many threads.
    this.evaluator = myNSGAIIBuilder.evaluator(maxThreadsForSolution, problem);
    this.populationInitial = populationInitial;
    this.type_of_georisk = type_of_georisk;
    this.paretoSolutionList = paretoSolutionList;
  }

  public mySPEA2Builder<S> setSelectionOperator(SelectionOperator<List<S>, S> selectionOperator) {
    this.selectionOperator = selectionOperator;
    return this;
  }

  public mySPEA2Builder<S> setMaxIterations(int maxIterations) {
    this.maxIterations = maxIterations;
    return this;
  }

  public mySPEA2Builder<S> setPopulationSize(int populationSize) {
    this.populationSize = populationSize;
    return this;
  }

  public mySPEA2Builder<S> setExecutionTimeLimit(long executionTimeLimit) {
    this.executionTimeLimit = executionTimeLimit;
    return this;
  }

  public mySPEA2<S> build() {
    // The literal 1 is the k passed to mySPEA2. Every built instance shares this builder's
    // evaluator and list objects.
    return new mySPEA2<>(problem, maxIterations, populationSize, crossoverOperator, mutationOperator,
        selectionOperator, evaluator, 1, executionTimeLimit, populationInitial, type_of_georisk,
        paretoSolutionList);
  }
}
