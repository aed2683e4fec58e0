/*
 * Scores user-item pairs with a linear model whose weights are the solution's variables. It then
 * rates each user's ranked list with the runner's system metrics to fill the solution's
 * objectives. myEvaluate builds one sorted score list per user from the parallel features and keys
 * lists, and runs each metric from runner.getSysMetrics() over the users in turn. It stores the
 * negated mean of each metric, plus every user's value and priority weight, in a
 * MyDefaultDoubleSolution. Solutions come from createSolution, which numbers them through this
 * problem's identifier; evaluate casts its argument to that type.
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
import org.uma.jmetal.problem.DoubleProblem;
import org.uma.jmetal.problem.impl.AbstractGenericProblem;
import org.uma.jmetal.solution.DoubleSolution;

import runner.AbstractRunner;

import utils.Example;
import utils.IdDoubleComparator;
import utils.Identifier;

/**
 * Every variable is bounded to [-1, 1]. Objective slots follow the iteration order of the runner's
 * metric map, so that map may not hold more entries than there are objectives.
 */
public class AbstractProblemGeoriskObjParameter<U, I> extends AbstractGenericProblem<DoubleSolution> implements DoubleProblem, MyProblem{   
    /**
     * Optional per-user weights keyed by user id; list position o is the weight for the o-th
     * metric. When the map is null, every user weighs 1.0.
     */
    private HashMap<Long, ArrayList<Double>> usersPriorities;

    public AbstractRunner runner;
    private List<Double> lowerLimit;
    private List<Double> upperLimit;
    /**
     * features.get(i) and keys.get(i) describe the same user-item pair; each keys entry holds the
     * user and then the item, separated by a comma.
     */
    private ArrayList<Example> features;
    private ArrayList<String> keys;

    @Override
    public Identifier getIdentifier(){
        return identifier;
    }

    @Override
    public AbstractRunner getRunner() {
        return runner;
    }

    /**
     * Counts myEvaluate calls that ran to the end; read through getNumSolutions.
     */
    private int numSolutionsEvaluated = 0;
    /**
     * Handed to every solution created here, which draws its id from it; this field hides the
     * constant of the same name in MyProblem.
     */
    public Identifier identifier = new Identifier(0, new ReentrantLock());

    @Override
    public Double getUpperBound(int index) {
        return upperLimit.get(index) ;
    }

    @Override
    public Double getLowerBound(int index) {
        return lowerLimit.get(index);
    }

    private void setLowerLimit(List<Double> lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    private void setUpperLimit(List<Double> upperLimit) {
        this.upperLimit = upperLimit;
    }

    /**
     * Leaves usersPriorities null, so every user gets weight 1.0 in the per-user weight rows.
     */
    public AbstractProblemGeoriskObjParameter(Integer numberOfVariables, Integer numberOfObjectives, ArrayList<Example> features, ArrayList<String> keys, AbstractRunner runner){
        this(numberOfVariables, numberOfObjectives);
        this.runner = runner;
        this.features = features;
        this.keys = keys;
    }

    public AbstractProblemGeoriskObjParameter(Integer numberOfVariables, Integer numberOfObjectives, ArrayList<Example> features, ArrayList<String> keys, HashMap<Long, ArrayList<Double>> usersPriorities, AbstractRunner runner){
        this(numberOfVariables, numberOfObjectives);
        this.runner = runner;
        this.features = features;
        this.keys = keys;
        this.usersPriorities = usersPriorities;
    }

    public int getNumSolutions(){
        return numSolutionsEvaluated;
    }

    /**
     * Shared setup for the public constructors. It sets the sizes and name and gives each variable
     * the range [-1, 1], which a new MyDefaultDoubleSolution samples from.
     */
    private AbstractProblemGeoriskObjParameter(Integer numberOfVariables, Integer numberOfObjectives) {
        setNumberOfVariables(numberOfVariables);
        setNumberOfObjectives(numberOfObjectives);
        setName("problema de teste");

        List<Double> lowerLimit = new ArrayList<>(getNumberOfVariables());
        List<Double> upperLimit = new ArrayList<>(getNumberOfVariables());

        for (int i = 0; i < getNumberOfVariables(); i++) {
                lowerLimit.add(-1.0);
                upperLimit.add(1.0);
        }

        setLowerLimit(lowerLimit);
        setUpperLimit(upperLimit);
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
     * Runs in three phases: score every pair, sort each user's list, then feed the users to every
     * metric. Each metric is reset first, so totals left from the previous solution do not carry
     * over.
     */
    public void myEvaluate(MyDefaultDoubleSolution solution) {
        Map<String, SystemMetric<Long,Long>> sysMetrics = runner.getSysMetrics();

        LinkedHashMap<U, ArrayList<Tuple2od<I>>> usersScores = new LinkedHashMap<>();

        for (int index = 0; index < features.size(); index++) {
            // Part 0 of the key is parsed as the user and part 1 as the item, both with the long
            // parser.
            String[] strKeys = keys.get(index).split(",");
            double score = 0; 
            // Weight var-1 multiplies feature var, so feature position 0 is never read, and an
            // index the line left out counts 0. Example: with 3 variables, score =
            // w0*f1 + w1*f2 + w2*f3.
            for(int var = 1; var <= getNumberOfVariables(); var++){
                score += solution.getVariableValue(var -1) * features.get(index).getFeatures().getOrDefault(var, 0.0);
            }
            Parser<U> uParser = (Parser<U>) Parsers.lp; 
            Parser<I> iParser = (Parser<I>) Parsers.lp; 

            U Uuser = uParser.parse(strKeys[0]);
            I Iitem = iParser.parse(strKeys[1]);
    
            Tuple2od<I> idDouble = new Tuple2od<>(Iitem, score);

            // The LinkedHashMap keeps users in first-seen order, and that order fixes the column
            // each user takes in solObj and solWei.
            if (!usersScores.containsKey(Uuser)) {
                usersScores.put(Uuser, new ArrayList<>());
            }

            usersScores.get(Uuser).add(idDouble);
        }

        // Lists are sorted with IdDoubleComparator before any metric reads them.
        usersScores.forEach((user, scores) -> scores.sort(new IdDoubleComparator<I>()));
        
        int contObj = 0;
        // Row o holds metric o, with one column per user in usersScores order.
        double meanObj[] = new double[getNumberOfObjectives()];
        double solObj[][] = new double[getNumberOfObjectives()][usersScores.size()];
        double solWei[][] = new double[getNumberOfObjectives()][usersScores.size()];
        LinkedHashMap<String, ArrayList<Double>> solutionMetrics = new LinkedHashMap<String, ArrayList<Double>>();

        for(Map.Entry<String,SystemMetric<Long,Long>> entry : sysMetrics.entrySet()){
            String name[] = {entry.getKey()};
            SystemMetric metric = entry.getValue();
            meanObj[contObj] = 0.0;
            ArrayList<Double> obj = new ArrayList<Double>();

            // For georisk and gini entries, the wrapped metric is reset as well, because the
            // per-user values are taken from it rather than from the wrapper.
            if (name[0].contains("georisk")) {
                var metricInternal = (GeoriskSolution<Long,Long>) entry.getValue();
                metricInternal.getMetricEvaluated().reset();
            }
            if (name[0].contains("gini")) {
                var metricInternal = (GiniSolution<Long,Long>) entry.getValue();
                metricInternal.getMetricEvaluated().reset();
            } 
            metric.reset();
            if (name[0].contains("georisk")) {
                var metricInternal = (GeoriskSolution<Long,Long>) entry.getValue();
                metricInternal.getMetricEvaluated().reset();
            }
            if (name[0].contains("gini")) {
                var metricInternal = (GiniSolution<Long,Long>) entry.getValue();
                metricInternal.getMetricEvaluated().reset();
            }
            final int finalContObj = contObj;

            //  Measure all users' scores
            int [] contUser = {0};
            // contUser is a one-element array so the lambda can advance the column index.
            usersScores.forEach((user, scores) -> {
                double value = -1.0;
                
                if (name[0].contains("georisk")) {
                    var metricInternal = (GeoriskSolution<Long,Long>) entry.getValue();
                    // addAndEvaluate adds the user to the average and returns that user's own
                    // value.
                    value = ((AverageRecommendationMetric) metricInternal.getMetricEvaluated()).addAndEvaluate(new Recommendation<>(user, scores));
                } else if (name[0].contains("gini")) {
                    
                    var metricInternal = (GiniSolution<Long,Long>) entry.getValue();
                    value = ((AverageRecommendationMetric) metricInternal.getMetricEvaluated()).addAndEvaluate(new Recommendation<>(user, scores));
                } else if (metric instanceof AverageRecommendationMetric) {
                    value = ((AverageRecommendationMetric) metric).addAndEvaluate(new Recommendation<>(user, scores));
                } else {
                    // A fairness index has no value of one user: it reports the index over the
                    // users added so far.
                    metric.add(new Recommendation<>(user, scores));
                    value = metric.evaluate();
                }
                obj.add(value);
                meanObj[finalContObj] += value;
                // Per-user values are stored as non-positive numbers: 0.4 becomes -0.4, and -0.2
                // stays -0.2.
                solObj[finalContObj][contUser[0]] = value <= 0 ? value : -1 * value;
                // Weight for this user and metric. A user missing from usersPriorities, or a null
                // map, gets 1.0.
                solWei[finalContObj][contUser[0]] = (usersPriorities != null && usersPriorities.containsKey(user)) ? usersPriorities.get(user).get(finalContObj) : 1.0;
                contUser[0]++;
            });

            // With no features the map is empty, so the mean is 0.0/0, which is NaN.
            meanObj[contObj] /= usersScores.size();
            contObj++;

            solutionMetrics.put(name[0], obj);
        };
        


        for(int o = 0; o < getNumberOfObjectives(); o++){
            // The mean is made non-positive the same way, e.g. 0.25 gives -0.25, so a larger
            // absolute mean yields a smaller objective.
            solution.setObjective(o, meanObj[o] <= 0 ? meanObj[o] : -1 * meanObj[o]);
            // setObjectiveArrays stores clones of both rows.
            solution.setObjectiveArrays(o, solObj[o], solWei[o]);
        }

        // Holds each metric's per-user values, keyed by metric name in map order.
        solution.solutionMetrics = solutionMetrics;

        // Not reached if any metric call above throws.
        numSolutionsEvaluated++;
    }
}
