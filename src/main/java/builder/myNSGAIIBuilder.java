/*
 * Collects everything a myNSGAII run needs and hands it to the algorithm's constructor in build.
 * The problem, the variation operators, the population size, the initial population,
 * type_of_georisk and the Pareto list are fixed at construction. Selection, the dominance
 * comparator, the evaluation budget and the time limit have defaults that fluent setters replace.
 * Each setter returns the same builder so calls chain, and only values set before build take
 * effect. The evaluator is chosen once, in the constructor, from the thread count.
 */
package builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.uma.jmetal.operator.CrossoverOperator;
import org.uma.jmetal.operator.MutationOperator;
import org.uma.jmetal.operator.SelectionOperator;
import org.uma.jmetal.operator.impl.selection.BinaryTournamentSelection;
import org.uma.jmetal.problem.Problem;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.comparator.DominanceComparator;
import org.uma.jmetal.util.comparator.RankingAndCrowdingDistanceComparator;
import org.uma.jmetal.util.evaluator.SolutionListEvaluator;
import org.uma.jmetal.util.evaluator.impl.MultithreadedSolutionListEvaluator;
import org.uma.jmetal.util.evaluator.impl.SequentialSolutionListEvaluator;

/**
 * Builds a myNSGAII whose mating pool and offspring sizes equal the population size.
 */
public class myNSGAIIBuilder<S extends Solution<Double>> {
  private final Problem<S> problem;
  private final CrossoverOperator<S> crossoverOperator;
  private final MutationOperator<S> mutationOperator;
  private final int populationSize;
  private final SolutionListEvaluator<S> evaluator;
  private final ArrayList<ArrayList<Double>> populationInitial;
  private final int type_of_georisk;
  private final List<DoubleSolution> paretoSolutionList;

  /**
   * Default parent selection is a binary tournament decided by rank first and crowding distance
   * second.
   */
  private SelectionOperator<List<S>, S> selectionOperator =
      new BinaryTournamentSelection<S>(new RankingAndCrowdingDistanceComparator<S>());
  /**
   * Plain Pareto dominance is used unless setDominanceComparator supplies another comparator, such
   * as one that compares per-user values.
   */
  private Comparator<S> dominanceComparator = new DominanceComparator<>();
  private int maxEvaluations = 25000;
  /**
   * Stays 0 unless setExecutionTimeLimit is called, and build passes it on unchanged.
   */
  private long executionTimeLimit;

  public myNSGAIIBuilder(Problem<S> problem, CrossoverOperator<S> crossoverOperator,
                         MutationOperator<S> mutationOperator, int populationSize, int maxThreadsForMetric,
                         ArrayList<ArrayList<Double>> populationInitial, int type_of_georisk,
                         List<DoubleSolution> paretoSolutionList) {
    this.problem = problem;
    this.crossoverOperator = crossoverOperator;
    this.mutationOperator = mutationOperator;
    this.populationSize = populationSize;
    // The evaluator is built here rather than in build, so every algorithm this builder creates
    // shares one evaluator instance.
    this.evaluator = evaluator(maxThreadsForMetric, problem);
    this.populationInitial = populationInitial;
    this.type_of_georisk = type_of_georisk;
    this.paretoSolutionList = paretoSolutionList;
  }

  /**
   * A value of 1 evaluates sequentially; any other value is the evaluator's thread count.
   */
  static <S> SolutionListEvaluator<S> evaluator(int maxThreadsForMetric, Problem<S> problem) {
    if (maxThreadsForMetric == 1) {
      return new SequentialSolutionListEvaluator<S>();
    }
    return new MultithreadedSolutionListEvaluator<S>(maxThreadsForMetric, problem);
  }

  public myNSGAIIBuilder<S> setSelectionOperator(SelectionOperator<List<S>, S> selectionOperator) {
    this.selectionOperator = selectionOperator;
    return this;
  }

  public myNSGAIIBuilder<S> setMaxEvaluations(int maxEvaluations) {
    this.maxEvaluations = maxEvaluations;
    return this;
  }

  public myNSGAIIBuilder<S> setExecutionTimeLimit(long executionTimeLimit) {
    this.executionTimeLimit = executionTimeLimit;
    return this;
  }

  public myNSGAIIBuilder<S> setDominanceComparator(Comparator<S> dominanceComparator) {
    this.dominanceComparator = dominanceComparator;
    return this;
  }

  public myNSGAII<S> build() {
    // Each call creates a new myNSGAII, but all of them share this builder's evaluator, operators,
    // initial population and Pareto list objects.
    return new myNSGAII<>(problem, maxEvaluations, populationSize, populationSize, populationSize,
        crossoverOperator, mutationOperator, selectionOperator, dominanceComparator, evaluator,
        executionTimeLimit, populationInitial, type_of_georisk, paretoSolutionList);
  }
}
