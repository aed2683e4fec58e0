/*
 * Evaluates a weight vector much like AbstractProblemGeoriskObjParameter, but it multiplies each
 * user's priority weight into the metric value itself and keeps no per-user objective rows.
 * myEvaluate scores every user-item pair as a weighted sum of its features and sorts each user's
 * list. It then feeds all users to each metric from runner.getSysMetrics() and sets each objective
 * to the negated mean of the weighted values. Solutions come from createSolution, which numbers
 * them through this problem's identifier; evaluate casts its argument to MyDefaultDoubleSolution.
 */
package problem;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.AverageRecommendationMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import metrics.GeoriskSolution;
import metrics.GiniSolution;

import org.ranksys.core.util.tuples.Tuple2od;
import org.ranksys.formats.parsing.Parser;
import org.ranksys.formats.parsing.Parsers;
import org.uma.jmetal.problem.impl.AbstractDoubleProblem;
import org.uma.jmetal.solution.DoubleSolution;

import runner.AbstractRunner;

import utils.Example;
import utils.IdDoubleComparator;
import utils.Identifier;

/**
 * Every variable ranges over [-1, 1], as set in the constructor.
 */
public class SingleProblem<U, I> extends AbstractDoubleProblem implements MyProblem {
  public AbstractRunner runner;

  private ArrayList<Example> features;
  private ArrayList<String> keys;
  private List<Map<String, List<Double>>> listMetrics;

  /**
   * Per-user weights keyed by user id, with position o for the o-th metric. A null map or a
   * missing user means weight 1.0.
   */
  private HashMap<Long, ArrayList<Double>> usersPriorities;

  @Override
  public Identifier getIdentifier(){
      return identifier;
  }

  @Override
  public AbstractRunner getRunner() {
      return runner;
  }

  private int numSolutionsEvaluated = 0;
  /**
   * Hides MyProblem.identifier, so each SingleProblem numbers its own solutions.
   */
  public Identifier identifier = new Identifier(0, new ReentrantLock());

  public SingleProblem(Integer numberOfVariables, Integer numberOfObjectives,
                      ArrayList<Example> features, ArrayList<String> keys,
                      List<Map<String, List<Double>>> listMetrics,
                      HashMap<Long, ArrayList<Double>> usersPriorities,
                      AbstractRunner runner) {
    
    setNumberOfVariables(numberOfVariables);
    setNumberOfObjectives(numberOfObjectives);
    setName("SingleProblem");

    this.runner = runner;
    this.features = features;
    this.keys = keys;
    this.listMetrics = listMetrics;
    this.usersPriorities = usersPriorities;

    List<Double> lowerLimit = new ArrayList<>(getNumberOfVariables());
    List<Double> upperLimit = new ArrayList<>(getNumberOfVariables());

    for (int i = 0; i < getNumberOfVariables(); i++) {
        lowerLimit.add(-1.0);
        upperLimit.add(1.0);
    }

    // These are the setters inherited from AbstractDoubleProblem. The bounds are read when each
    // new solution samples its variables.
    setLowerLimit(lowerLimit);
    setUpperLimit(upperLimit);
  }

  public int getNumSolutions() {
      return numSolutionsEvaluated;
  }

  @Override
  public void evaluate(DoubleSolution doubleSolution) {
    myEvaluate((MyDefaultDoubleSolution) doubleSolution);
  }

  @Override
  public DoubleSolution createSolution() {
      return new MyDefaultDoubleSolution(this,identifier);
  }

  
  /**
   * Objective o is the o-th entry of the metric map in iteration order, so that map may not have
   * more entries than objectives. Each metric is reset before use, so totals from the previous
   * solution do not carry over.
   */
  public void myEvaluate(MyDefaultDoubleSolution solution) {
    Map<String, SystemMetric<Long, Long>> sysMetrics = runner.getSysMetrics();
    
    // usersScores maps each user to the scores (predicted ratings) of its items
    LinkedHashMap<U, ArrayList<Tuple2od<I>>> usersScores = new LinkedHashMap<>();

    for (int index = 0; index < features.size(); index++) {
      // Each key holds the user and then the item, separated by a comma; keys.get(i) belongs to
      // features.get(i).
      String[] strKeys = keys.get(index).split(",");

      double score = 0;
      // Weight var-1 multiplies feature var, so feature position 0 is skipped, and an index the
      // line left out counts 0.
      for(int var = 1; var <= getNumberOfVariables(); var++){

        // Multiply the solution of the network with the features in the dataset
        // "Coordinates" of the network are the dataset
        score += solution.getVariableValue(var -1) * features.get(index).getFeatures().getOrDefault(var, 0.0);
      }
      
      // Usar Long
      Parser<U> uParser = (Parser<U>) Parsers.lp; 
      Parser<I> iParser = (Parser<I>) Parsers.lp; 

      U Uuser = uParser.parse(strKeys[0]);
      I Iitem = iParser.parse(strKeys[1]);

      // Set into a custom container. Contianer has an id = item ID, and v1 = value of evaluation
      Tuple2od<I> idDouble = new Tuple2od<>(Iitem, score);

      // Insertion order follows first appearance, and later metric passes visit users in that
      // order.
      if (!usersScores.containsKey(Uuser)) {
          usersScores.put(Uuser, new ArrayList<>());
      }

      usersScores.get(Uuser).add(idDouble);
    }

    // Sort the scores of each user
    usersScores.forEach((user, scores) -> scores.sort(new IdDoubleComparator<I>()));

    int contObj = 0;
    double meanObj[] = new double[getNumberOfObjectives()];
    LinkedHashMap<String, ArrayList<Double>> solutionMetrics = new LinkedHashMap<String, ArrayList<Double>>();

    for(Map.Entry<String,SystemMetric<Long,Long>> entry : sysMetrics.entrySet()){
        String name[] = {entry.getKey()};
        SystemMetric metric = entry.getValue();
        meanObj[contObj] = 0.0;
        ArrayList<Double> obj = new ArrayList<Double>();

        // For georisk and gini entries, the wrapped metric is reset as well, because the values
        // are taken from it rather than from the wrapper.
        if (name[0].contains("georisk")) {
            var metricInternal = (GeoriskSolution<Long,Long>)entry.getValue();
            metricInternal.getMetricEvaluated().reset();
        }
        if (name[0].contains("gini")) {
            var metricInternal = (GiniSolution<Long,Long>)entry.getValue();
            metricInternal.getMetricEvaluated().reset();
        } 

        metric.reset();

        if (name[0].contains("georisk")) {
            var metricInternal = (GeoriskSolution<Long,Long>)entry.getValue();
            metricInternal.getMetricEvaluated().reset();
        }
        if (name[0].contains("gini")) {
            var metricInternal = (GiniSolution<Long,Long>)entry.getValue();
            metricInternal.getMetricEvaluated().reset();
        }

        final int finalContObj = contObj;

        //  Measure all users' scores
        usersScores.forEach((user, scores) -> {
            double value;
            // addAndEvaluate adds the user to the average and returns that user's own value.
            if (name[0].contains("georisk")) {
                var metricInternal = (GeoriskSolution<Long,Long>)entry.getValue();
                value = ((AverageRecommendationMetric) metricInternal.getMetricEvaluated()).addAndEvaluate(new Recommendation<>(user, scores));

            } else if (name[0].contains("gini")) {
                var metricInternal = (GiniSolution<Long,Long>) entry.getValue();
                value = ((AverageRecommendationMetric) metricInternal.getMetricEvaluated()).addAndEvaluate(new Recommendation<>(user, scores));
            } else if (metric instanceof AverageRecommendationMetric) {
                value = ((AverageRecommendationMetric) metric).addAndEvaluate(new Recommendation<>(user, scores));
            } else {
                // A fairness index has no value of one user: it reports the index over the users
                // added so far.
                metric.add(new Recommendation<>(user, scores));
                value = metric.evaluate();
            }

            // The weight is applied before the value enters the list and the mean: with weight
            // 2.0, a user value of 0.3 adds 0.6.
            value *= (usersPriorities != null && usersPriorities.containsKey(user)) ? usersPriorities.get(user).get(finalContObj) : 1.0;

            obj.add(value);
            meanObj[finalContObj] += value;
        });

        // With no features the map is empty, so the mean is 0.0/0, which is NaN.
        meanObj[contObj] /= usersScores.size();
        contObj++;

        solutionMetrics.put(name[0], obj);
    };

    for(int o = 0; o < getNumberOfObjectives(); o++){
        // A positive mean is negated, e.g. 0.25 gives -0.25, while a mean that is already
        // non-positive is kept as it is.
        solution.setObjective(o, meanObj[o] <= 0 ? meanObj[o] : -1 * meanObj[o]);
    }

    // Holds each metric's weighted per-user values, keyed by metric name.
    solution.solutionMetrics = solutionMetrics;
    
    // Counts only evaluations that ran to the end; read through getNumSolutions.
    this.numSolutionsEvaluated++;
  }
}
