/*
 * Runs an NSGA-II style genetic algorithm on jMetal solutions and stops when either an evaluation
 * budget or a wall-clock limit is reached. Its first individuals can be seeded from given rows of
 * variable values. The jMetal base class drives the hooks below: it creates and evaluates the
 * population, then each generation draws a mating pool, breeds offspring, evaluates them and calls
 * replacement. Replacement does the extra work: when solutions carry metrics whose names contain
 * "georisk", those objectives are recomputed together over a set chosen by type_of_georisk. Every
 * joint solution is then offered to a caller-shared non-dominated archive keyed by solution id,
 * and survivors are selected from the joint population.
 */
package builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import metrics.GeoriskAll;

import org.uma.jmetal.algorithm.impl.AbstractGeneticAlgorithm;
import org.uma.jmetal.operator.CrossoverOperator;
import org.uma.jmetal.operator.MutationOperator;
import org.uma.jmetal.operator.SelectionOperator;
import org.uma.jmetal.problem.Problem;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.SolutionListUtils;
import org.uma.jmetal.util.comparator.DominanceComparator;
import org.uma.jmetal.util.evaluator.SolutionListEvaluator;

import problem.AbstractProblemGeoriskObjParameter;
import problem.MyDefaultDoubleSolution;
import problem.MyRankingAndCrowdingSelection;

@SuppressWarnings("serial")
public class myNSGAII<S extends Solution<Double>> extends AbstractGeneticAlgorithm<S, List<S>> {
  /**
   * Budget compared against evaluations; the initial population is charged as
   * getMaxPopulationSize() evaluations and each generation as offspringPopulationSize.
   */
  protected final int maxEvaluations;
  
  protected final SolutionListEvaluator<S> evaluator;

  /**
   * Rows of variable values copied into the first individuals; when null, every individual stays
   * as the problem created it.
   */
  private ArrayList<ArrayList<Double>> populationInitial;
  
  protected int evaluations;

  protected Comparator<S> dominanceComparator;

  protected int matingPoolSize;
  
  protected int offspringPopulationSize;

  public long initTime;
  
  public long executionTimeLimit;

  private int numberPopulation; // number of evaluated populations


  /**
   * Chooses which solutions GeoRisk is computed over in replacement: 1 is the joint population
   * plus the archive, 2 the joint population only, 3 the archive only; any other value leaves the
   * set to score empty.
   */
  public int type_of_georisk;
  
  /**
   * The initializer is replaced by the constructor's list, so the caller's list is the one read
   * and changed, and its contents carry over between runs that share it.
   */
  private List<DoubleSolution> paretoSolutionList = new ArrayList<DoubleSolution>();

  /**
   * jMetal dominance comparator: compare(a, b) is -1 when a dominates b, 1 when b dominates a and
   * 0 otherwise, and the archive logic relies on this sign convention.
   */
  private DominanceComparator<DoubleSolution> dominance = new DominanceComparator<DoubleSolution>();
  
  public myNSGAII(Problem<S> problem,
                  int maxEvaluations, 
                  int populationSize,
                  int matingPoolSize,
                  int offspringPopulationSize,
                  CrossoverOperator<S> crossoverOperator, 
                  MutationOperator<S> mutationOperator,
                  SelectionOperator<List<S>, S> selectionOperator,
                  SolutionListEvaluator<S> evaluator,
                  long executionTimeLimit,
                  ArrayList<ArrayList<Double>> populationInitial,
                  int type_of_georisk,
                  List<DoubleSolution> paretoSolutionList) {
    // Delegates with a fresh DominanceComparator, which replacement hands to the survivor
    // selection.
    this(problem, maxEvaluations, populationSize, matingPoolSize, offspringPopulationSize, crossoverOperator,
      mutationOperator, selectionOperator, new DominanceComparator<>(), evaluator, executionTimeLimit, populationInitial, type_of_georisk, paretoSolutionList) ;
  }
  
  public myNSGAII(Problem<S> problem,
                  int maxEvaluations, 
                  int populationSize,
                  int matingPoolSize,
                  int offspringPopulationSize,
                  CrossoverOperator<S> crossoverOperator, 
                  MutationOperator<S> mutationOperator,
                  SelectionOperator<List<S>, S> selectionOperator,
                  Comparator<S> dominanceComparator,
                  SolutionListEvaluator<S> evaluator,
                  long executionTimeLimit,
                  ArrayList<ArrayList<Double>> populationInitial,
                  int type_of_georisk,
                  List<DoubleSolution> paretoSolutionList) {
    super(problem) ;
    this.maxEvaluations = maxEvaluations;
    // This size is used both for the initial population and for the number of survivors that
    // replacement keeps.
    setMaxPopulationSize(populationSize);
    this.crossoverOperator = crossoverOperator ;
    this.mutationOperator = mutationOperator ;
    this.selectionOperator = selectionOperator ;
    this.evaluator = evaluator;
    this.dominanceComparator = dominanceComparator;
    this.matingPoolSize = matingPoolSize;
    this.offspringPopulationSize = offspringPopulationSize;
    this.executionTimeLimit = executionTimeLimit;
    this.numberPopulation = 0;
    this.populationInitial = populationInitial;
    this.type_of_georisk = type_of_georisk;
    this.paretoSolutionList = paretoSolutionList;
  } 
  
  /**
   * Offers one solution to the archive. A solution whose id is already present is ignored, and one
   * dominated by any archived solution is rejected; otherwise every archived solution it dominates
   * is removed and it is appended. Example with minimized objectives: given an archive of (1,3)
   * and (3,1), the candidate (2,2) joins, while (0,0) evicts both and remains alone.
   */
  private void addParetoSolutionList(DoubleSolution solution){
      //verify in the paretoSolutionList
      // check if exist in the pareto
      for(int i = 0; i < paretoSolutionList.size(); i++){
          // Identity is the id field, not the objective values, so two solutions with equal
          // objectives and different ids can both stay, since neither dominates the other.
          if (((MyDefaultDoubleSolution) solution).id == ((MyDefaultDoubleSolution) paretoSolutionList.get(i)).id){  
              return;
          }
      }

      boolean dominated = false;
      int i = 0;
      while (!dominated && (i < paretoSolutionList.size())) {
          // A result of 1 means this archived solution dominates the candidate.
          if (dominance.compare(solution, paretoSolutionList.get(i)) == 1) {
              dominated = true;
          } else {
              i++;
          }
      }
      if (!dominated) {
         // Solution should be inserted
         i = paretoSolutionList.size() - 1;
         // Walks from the end so that removing index i does not shift entries still to be checked.
         while (i >= 0) {
             // Here 1 means the candidate dominates the archived entry, which is therefore
             // dropped.
             if (dominance.compare(paretoSolutionList.get(i), solution) == 1) {
                 paretoSolutionList.remove(i);
             }
             i--;
         }
         paretoSolutionList.add(solution);
       }
  }
  @Override
  protected void initProgress() {
    // The initial population has already been evaluated when progress starts, so its size is
    // charged to the budget.
    evaluations = getMaxPopulationSize() ;
    // Wall-clock start, in milliseconds, from which executionTimeLimit is measured.
    initTime = System.currentTimeMillis();
  }

  @Override
  protected void updateProgress() {
    evaluations += offspringPopulationSize ;
  }
    
  @Override
  protected boolean isStoppingConditionReached() {
	// Either limit ends the run. Example: with a population of 100, 100 offspring per generation
	// and maxEvaluations of 10000, evaluations go 100, 200 and so on, and the run stops after 99
	// updates. Time is checked only between generations, so a slow generation can run past the
	// limit.
	return evaluations >= maxEvaluations || (System.currentTimeMillis() - initTime >= executionTimeLimit);
  }

  @Override
  protected List<S> createInitialPopulation() {
    List<S> population = new ArrayList<>(getMaxPopulationSize());
    // Every individual is first created by the problem so that unseeded slots are still complete
    // solutions.
    for (int i = 0; i < getMaxPopulationSize(); i++) {
      S newIndividual = getProblem().createSolution();
      population.add(newIndividual);
    }

    // Seed the first individuals with the given initial values
    int minV = getMaxPopulationSize();
    if (populationInitial != null){
    	// Only min(population size, row count) individuals are seeded. Example: 100 individuals
    	// and 30 rows seed indices 0 to 29 and leave 70 random; with 150 rows, only the first 100
    	// rows are used.
    	if (minV > populationInitial.size())
    		minV = populationInitial.size();
    	
    	for (int i = 0; i < minV; i++){
    		// Each row must hold at least getNumberOfVariables() values or get(j) throws; any
    		// extra values are ignored.
    		for (int j = 0; j < problem.getNumberOfVariables(); j++){
    			population.get(i).getVariables().set(j, populationInitial.get(i).get(j));
    		}
    	}
    }
    return population;
  }

  @Override
  protected List<S> evaluatePopulation(List<S> population) {
	List<S> evaluatedPopulation = evaluator.evaluate(population, getProblem());
    // Counts every call, including the one for the initial population and one per offspring batch.
    numberPopulation++;
	return evaluatedPopulation;
  }

  @Override
  protected List<S> selection(List<S> population) {
    List<S> matingPopulation = new ArrayList<>(population.size());
    // Draws matingPoolSize parents by independent calls to the operator, so the same solution can
    // appear more than once in the pool.
    for (int i = 0; i < matingPoolSize; i++) {
      S solution = selectionOperator.execute(population);
      matingPopulation.add(solution);
    } 
    return matingPopulation ;
  }

  @Override
  protected List<S> reproduction(List<S> matingPool) {
    int numberOfParents = crossoverOperator.getNumberOfRequiredParents();

    checkNumberOfParents(matingPool, numberOfParents);

    List<S> offspringPopulation = new ArrayList<>(offspringPopulationSize);
    // Consumes the pool in consecutive groups of numberOfParents; a pool of 100 with a two-parent
    // crossover gives 50 crossovers.
    for (int i = 0; i < matingPool.size(); i += numberOfParents) {
    	
      List<S> parents = new ArrayList<>(numberOfParents);
      for (int j = 0; j < numberOfParents && i + j < matingPool.size(); j++) {
        parents.add(matingPool.get(i+j));
      }

      // When the final group is short, exactly one newly created solution is added, and the loop
      // below then pads to at least two parents.
      if (parents.size() != numberOfParents) {
    	S newIndividual = getProblem().createSolution();
        parents.add(newIndividual);
      }
      
      // Guarantees at least two parents even for a crossover that declares fewer.
      while (parents.size() < 2){
    	  S newIndividual = getProblem().createSolution();
          parents.add(newIndividual);
      }
      
      List<S> offspring = crossoverOperator.execute(parents);
      for (S s : offspring) {
        // Each child is mutated in place before it is stored.
        mutationOperator.execute(s);
        offspringPopulation.add(s) ;
        
        // This stops only the current group's children once the target size is reached; the outer
        // loop still visits the remaining groups.
        if (offspringPopulation.size() >= offspringPopulationSize) {
          break;
        }
      }
    }
    
    return offspringPopulation;
  }

  @Override
  protected List<S> replacement(List<S> population, List<S> offspringPopulation) {
    // Parents and offspring are pooled so that survivors are chosen across both.
    List<S> jointPopulation = new ArrayList<>();
    jointPopulation.addAll(population);
    jointPopulation.addAll(offspringPopulation);
   
    boolean flag = false;
    int index;
    // Georisk objectives are detected from the metric names of the first parent only, so the
    // population must not be empty.
    for (Map.Entry<String, ArrayList<Double>> entry : ((MyDefaultDoubleSolution) population.get(0)).solutionMetrics.entrySet()) {
        String key = entry.getKey();
        if (key.contains("georisk")){   
            flag = true;
        }
    }
    
    ArrayList<S> allSolutions = new ArrayList<S>();
    // Ids already placed in allSolutions, so a solution that is both in the joint population and
    // in the archive is scored once.
    HashMap<Integer,Integer> inside = new HashMap<Integer,Integer>();
    
    // calculating the Georisk!
    if (flag){        
        // Calculating the GeoRisk
        if (type_of_georisk == 1){
            
            for (int i = 0; i < jointPopulation.size(); i++){
                if (!inside.containsKey(((MyDefaultDoubleSolution)jointPopulation.get(i)).id)){
                    allSolutions.add(jointPopulation.get(i));
                    inside.put(((MyDefaultDoubleSolution)jointPopulation.get(i)).id, 0);
                }
            }

            // Mode 1 also scores archived solutions not already present, so the values are
            // computed against past non-dominated solutions as well.
            for (int i = 0; i < paretoSolutionList.size(); i++){

                if (!inside.containsKey(((MyDefaultDoubleSolution)paretoSolutionList.get(i)).id)){
                    allSolutions.add((S)paretoSolutionList.get(i));
                    inside.put(((MyDefaultDoubleSolution)paretoSolutionList.get(i)).id, 0);
                }
            }           
        }
        if (type_of_georisk == 2){
            // Mode 2 scores only the current parents and offspring.
            for (int i = 0; i < jointPopulation.size(); i++){
                if (!inside.containsKey(((MyDefaultDoubleSolution)jointPopulation.get(i)).id)){
                    allSolutions.add(jointPopulation.get(i));
                    inside.put(((MyDefaultDoubleSolution)jointPopulation.get(i)).id, 0);
                }
            }  
            
        }
        // Mode 3 scores only the archive. An empty archive is first filled with the non-dominated
        // part of the joint population, so the first call has solutions to score.
        if (type_of_georisk == 3){
            if (paretoSolutionList.size() == 0){
                for (int i = 0; i < jointPopulation.size(); i++){
                    addParetoSolutionList((DoubleSolution) jointPopulation.get(i));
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
        // index advances for every metric key, not only georisk ones, so a georisk metric writes
        // the objective whose position matches the key's place in this map's iteration order.
        for (Map.Entry<String, ArrayList<Double>> entry : ((MyDefaultDoubleSolution) population.get(0)).solutionMetrics.entrySet()) {
            String key = entry.getKey();
            if (key.contains("georisk")){
                // The whole set is scored at once, and the returned array is read back by position
                // in allSolutions.
                GeoriskAll g = new GeoriskAll(allSolutions, key, (AbstractProblemGeoriskObjParameter)problem);
                result = g.evaluate();
                
                for(int i = 0; i < allSolutions.size(); i++){
                	// Positive results are reported and stored as 0, so the georisk objectives
                	// written here are never positive.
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

    // Joint solutions are offered after rescoring, so archive dominance uses the new georisk
    // values; solutions just used to seed the archive in mode 3 are skipped by their ids.
    for (int i = 0; i < jointPopulation.size(); i++){
        addParetoSolutionList((DoubleSolution) jointPopulation.get(i));
    }
          
      
      
    // Picks getMaxPopulationSize() survivors from the joint population only, using the configured
    // dominance comparator; archived solutions outside it do not re-enter the population.
    MyRankingAndCrowdingSelection<S> rankingAndCrowdingSelection = new MyRankingAndCrowdingSelection<S>(getMaxPopulationSize(), dominanceComparator);
    return rankingAndCrowdingSelection.execute(jointPopulation);
  }
    
  @Override
  public List<S> getResult() {
    // Returns the non-dominated members of the final population, not the archive.
    return SolutionListUtils.getNondominatedSolutions(getPopulation()) ;
  }

  @Override
  public String getName() {
    return "NSGAII" ;
  }

  @Override
  public String getDescription() {
    return "Nondominated Sorting Genetic Algorithm version II" ;
  }

}
