/*
 * Runs a SPEA2-style genetic algorithm that stops after maxIterations generations or a wall-clock
 * limit. A bounded archive, built with jMetal's strength fitness and environmental selection,
 * serves both as the mating pool and as the result. Each generation the base class calls
 * selection, reproduction, evaluation and replacement. Selection merges the archive with the
 * current population, and when metric names contain "georisk" it recomputes those objectives over
 * a set chosen by type_of_georisk. It then offers the merged solutions to a caller-shared
 * non-dominated list keyed by id and refills the archive. Reproduction breeds a full offspring
 * population from that archive, and replacement adopts it whole.
 */
package builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import metrics.GeoriskAll;

import org.uma.jmetal.algorithm.impl.AbstractGeneticAlgorithm;
import org.uma.jmetal.algorithm.multiobjective.spea2.util.EnvironmentalSelection;
import org.uma.jmetal.operator.CrossoverOperator;
import org.uma.jmetal.operator.MutationOperator;
import org.uma.jmetal.operator.SelectionOperator;
import org.uma.jmetal.problem.Problem;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.comparator.DominanceComparator;
import org.uma.jmetal.util.evaluator.SolutionListEvaluator;
import org.uma.jmetal.util.solutionattribute.impl.StrengthRawFitness;

import problem.AbstractProblemGeoriskObjParameter;
import problem.MyDefaultDoubleSolution;

@SuppressWarnings("serial")
public class mySPEA2<S extends Solution<?>> extends AbstractGeneticAlgorithm<S, List<S>> {
	/**
	 * Generation cap; because iterations starts at 1, a cap of 250 allows 249 generations before
	 * the loop stops.
	 */
	protected final int maxIterations ;

  protected final SolutionListEvaluator<S> evaluator;
  
  private int numberPopulation; // number of evaluated populations
  
  public long executionTimeLimit;

  protected int iterations;
  /**
   * Elite set rebuilt from archive plus population in every selection call and returned by
   * getResult.
   */
  protected List<S> archive ;

  /**
   * Sets each solution's strength raw fitness attribute, which environmental selection reads, so
   * it must run on the same list first.
   */
  protected final StrengthRawFitness<S> strenghtRawFitness = new StrengthRawFitness<S>();
  protected final EnvironmentalSelection<S> environmentalSelection;

  /**
   * Neighbour rank that jMetal's SPEA2 environmental selection uses for density when truncating.
   */
  protected final int k;
  public long initTime;
  
  /**
   * Rows of variable values used for seeding; when null, the whole population stays random.
   */
  private ArrayList<ArrayList<Double>> populationInitial;
  
  /**
   * 1 scores the union plus the non-dominated list, 2 the union only, 3 that list only; any other
   * value leaves the set to score empty.
   */
  public int type_of_georisk;
  
  private DominanceComparator<DoubleSolution> dominance = new DominanceComparator<DoubleSolution>();
  /**
   * The initializer is replaced by the constructor's list, so the caller's list is the one read
   * and changed.
   */
  private List<DoubleSolution> paretoSolutionList = new ArrayList<DoubleSolution>();

  public mySPEA2(Problem<S> problem,
                 int maxIterations,
                 int populationSize,
                 CrossoverOperator<S> crossoverOperator,
                 MutationOperator<S> mutationOperator,
                 SelectionOperator<List<S>, S> selectionOperator,
                 SolutionListEvaluator<S> evaluator,
                 int k, long executionTimeLimit,
                 ArrayList<ArrayList<Double>> populationInitial,
                 int type_of_georisk,
                 List<DoubleSolution> paretoSolutionList) {
    super(problem) ;

    this.maxIterations = maxIterations ;
    setMaxPopulationSize(populationSize) ;
    this.k = k;

    this.crossoverOperator = crossoverOperator;
    this.mutationOperator = mutationOperator;
    this.selectionOperator = selectionOperator;
    this.environmentalSelection = new EnvironmentalSelection<>(populationSize, k);
    // The archive starts empty, so the first selection's union is the population alone.
    this.archive = new ArrayList<>(populationSize);
    this.evaluator = evaluator;
    
    this.executionTimeLimit = executionTimeLimit;
    this.numberPopulation = 0;
    
    this.populationInitial = populationInitial;
    
    this.type_of_georisk = type_of_georisk;
    this.paretoSolutionList = paretoSolutionList;
  } 
 
  /**
   * A random population whose first min(population size, rows) individuals take the rows of
   * populationInitial, as in myNSGAII.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected List<S> createInitialPopulation() {
    // The base class fills the population with getMaxPopulationSize() solutions created by the
    // problem.
    List<S> population = super.createInitialPopulation();
    if (populationInitial != null) {
      for (int i = 0; i < Math.min(getMaxPopulationSize(), populationInitial.size()); i++) {
        // The cast is needed because S leaves the variable type open; each row must supply
        // getNumberOfVariables() values.
        for (int j = 0; j < problem.getNumberOfVariables(); j++) {
          ((Solution<Double>) population.get(i)).setVariableValue(j, populationInitial.get(i).get(j));
        }
      }
    }
    return population;
  }

  @Override protected void initProgress() {
    // Treats the initial population as the first iteration.
    iterations = 1 ;
    initTime = System.currentTimeMillis();
  }

  @Override protected void updateProgress() {
    iterations += 1 ;
  }
  
  @Override protected boolean isStoppingConditionReached() {
    // Time is checked only between generations, so one slow generation can run past
    // executionTimeLimit.
    return iterations >= maxIterations || (System.currentTimeMillis() - initTime >= executionTimeLimit);
  }
  
  @Override protected List<S> evaluatePopulation(List<S> population) {
    // Only the evaluator call is timed.
    long initEvaluateTime = System.currentTimeMillis();
    population = evaluator.evaluate(population, getProblem());
    long endEvaluateTime = System.currentTimeMillis();
        
    numberPopulation++;
    // Prints one semicolon-separated line per call: call number, population size and evaluation
    // milliseconds, for example 3;100;42.
    System.out.print(numberPopulation);
    System.out.print(";");
    System.out.print(population.size());
    System.out.print(";");
    System.out.println(endEvaluateTime - initEvaluateTime);

    return population;
  }

  /**
   * Same rule as in myNSGAII: duplicate ids are ignored, dominated candidates are rejected, and an
   * accepted candidate evicts what it dominates.
   */
  private void addParetoSolutionList(DoubleSolution solution){
      //verify in the paretoSolutionList
      // check if exist in the pareto
      for(int i = 0; i < paretoSolutionList.size(); i++){
          if (((MyDefaultDoubleSolution) solution).id == ((MyDefaultDoubleSolution) paretoSolutionList.get(i)).id){  
              return;
          }
      }

      boolean dominated = false;
      int i = 0;
      while (!dominated && (i < paretoSolutionList.size())) {
          // A result of 1 means the archived entry dominates the candidate.
          if (dominance.compare(solution, paretoSolutionList.get(i)) == 1) {
              dominated = true;
          } else {
              i++;
          }
      }
      if (!dominated) {
         // Solution should be inserted
         i = paretoSolutionList.size() - 1;
         // Iterates backwards so that removals do not skip entries.
         while (i >= 0) {
             if (dominance.compare(paretoSolutionList.get(i), solution) == 1) {
                 paretoSolutionList.remove(i);
             }
             i--;
         }
         paretoSolutionList.add(solution);
       }
  }
  @Override
  protected List<S> selection(List<S> population) {
    // Archive first, then population; on the first call the archive is empty.
    List<S> union = new ArrayList<>(2*getMaxPopulationSize());
    union.addAll(archive);
    union.addAll(population);
            
    boolean flag = false;
    int index;
    // Metric names come from the first solution of population, which must therefore be non-empty.
    for (Map.Entry<String, ArrayList<Double>> entry : ((MyDefaultDoubleSolution) population.get(0)).solutionMetrics.entrySet()) {
        String key = entry.getKey();
        if (key.contains("georisk")){   
            flag = true;
        }
    }
    
    ArrayList<S> allSolutions = new ArrayList<S>();
    HashMap<Integer,Integer> inside = new HashMap<Integer,Integer>();
    
    // calculating the Georisk!
    if (flag){        
        // Calculating the GeoRisk
        if (type_of_georisk == 1){
            
            // Mode 1 takes union solutions first, then listed non-dominated ones not already
            // present, deduplicated by id.
            for (int i = 0; i < union.size(); i++){
                if (!inside.containsKey(((MyDefaultDoubleSolution)union.get(i)).id)){
                    allSolutions.add(union.get(i));
                    inside.put(((MyDefaultDoubleSolution)union.get(i)).id, 0);
                }
            }

            for (int i = 0; i < paretoSolutionList.size(); i++){

                if (!inside.containsKey(((MyDefaultDoubleSolution)paretoSolutionList.get(i)).id)){
                    allSolutions.add((S)paretoSolutionList.get(i));
                    inside.put(((MyDefaultDoubleSolution)paretoSolutionList.get(i)).id, 0);
                }
            }           
        }
        if (type_of_georisk == 2){
            // Mode 2 scores only the archive and the current population.
            for (int i = 0; i < union.size(); i++){
                if (!inside.containsKey(((MyDefaultDoubleSolution)union.get(i)).id)){
                    allSolutions.add(union.get(i));
                    inside.put(((MyDefaultDoubleSolution)union.get(i)).id, 0);
                }
            }            
        }
        if (type_of_georisk == 3){
            // An empty archive is seeded with the non-dominated part of the union, so the first
            // mode-3 call has solutions to score.
            if (paretoSolutionList.size() == 0){
                for (int i = 0; i < union.size(); i++){
                    addParetoSolutionList((DoubleSolution) union.get(i));
                }
            }
            for (int i = 0; i < paretoSolutionList.size(); i++){

                if (!inside.containsKey(((MyDefaultDoubleSolution)paretoSolutionList.get(i)).id)){
                    allSolutions.add((S)paretoSolutionList.get(i));
                    inside.put(((MyDefaultDoubleSolution)paretoSolutionList.get(i)).id, 0);
                }
            }
        }
        double[] result;
        index = 0;
        // index counts every metric key, so a georisk metric writes the objective at its key's
        // position in this map's iteration.
        for (Map.Entry<String, ArrayList<Double>> entry : ((MyDefaultDoubleSolution) population.get(0)).solutionMetrics.entrySet()) {
            String key = entry.getKey();
            if (key.contains("georisk")){
                GeoriskAll g = new GeoriskAll(allSolutions, key, (AbstractProblemGeoriskObjParameter)problem);
                result = g.evaluate();
                
                for(int i = 0; i < allSolutions.size(); i++){
                	// Positive results are reported and stored as 0, so the written georisk
                	// objectives are never positive.
                	if (result[i] > 0) {
                		System.out.println("Erro no calculo do Georisk ...");
                		allSolutions.get(i).setObjective(index, 0.0000);
                	}else
                		allSolutions.get(i).setObjective(index, result[i]);    
                }
            }
            index++;
        }
    }

    // Union solutions are offered after rescoring, so dominance in the shared list uses the new
    // values.
    for (int i = 0; i < union.size(); i++){
        addParetoSolutionList((DoubleSolution) union.get(i));
    }
    
    // Must precede environmental selection, which reads the fitness attribute set here.
    strenghtRawFitness.computeDensityEstimator(union);
    // The new archive is also the mating pool handed back to the base class for reproduction.
    archive = environmentalSelection.execute(union);
    
    return archive;
  }
  
  @Override
  protected List<S> reproduction(List<S> population) {
      ArrayList offSpringPopulation = new ArrayList<>(getMaxPopulationSize());

      // Produces exactly getMaxPopulationSize() offspring, one kept child per crossover.
      while(offSpringPopulation.size() < getMaxPopulationSize()) {
    	  List<S> parents = new ArrayList(2);
          // Both parents come from the archive passed in as population by independent draws, so a
          // solution can be paired with itself.
          S candidateFirstParent = this.selectionOperator.execute(population);
          parents.add(candidateFirstParent);
          S candidateSecondParent = this.selectionOperator.execute(population);
          parents.add(candidateSecondParent);
          List<S> offspring = this.crossoverOperator.execute(parents);
          // Only the first child is mutated and kept; any further children from the crossover are
          // dropped.
          this.mutationOperator.execute(offspring.get(0));
          offSpringPopulation.add(offspring.get(0));
      }

      return offSpringPopulation;
  }

  @Override protected List<S> replacement(List<S> population, List<S> offspringPopulation) {
    // Offspring fully replace the population; elitism comes only through the archive merged in the
    // next selection.
    return offspringPopulation;
  }

  @Override
  public List<S> getResult() {
    // This is the archive from the last selection call; offspring evaluated after it are not
    // merged in.
    return archive;
  }

  @Override
  public String getName() {
    return "SPEA2" ;
  }

  @Override
  public String getDescription() {
    return "Strength Pareto. Evolutionary Algorithm" ;
  }
}
