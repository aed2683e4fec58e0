/*
 * Averages a wrapped per-user recommendation metric over users while also keeping each user's own
 * value. Each add evaluates one recommendation, stores the value under its user and adds it to a
 * running sum. evaluate divides that sum by a user count that is either fixed at construction or
 * counted as values arrive. combine folds in another instance's partial results, and reset clears
 * the state.
 */
package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.RecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AllUserItemAverageRecommendationMetric<U, I> extends UserItemAbstractSystemMetric<U, I> {

    public final RecommendationMetric<U, I> metric;
    private double sum;
    public int numUsers;
    public boolean allUsers;
    private final boolean ignoreNaN;
    public HashMap<U,Double> usersValues;

    /**
     * Fixed-count mode: every value, NaN included, is summed, and users never added weigh as 0.
     * For example, values summing 1.2 with numUsers 10 average 0.12.
     */
    public AllUserItemAverageRecommendationMetric(RecommendationMetric<U, I> metric, int numUsers) {
        this.metric = metric;
        this.sum = 0.0;
        this.numUsers = numUsers;
        this.allUsers = true;
        this.ignoreNaN = false;
        //////hashmaps:
        this.createHashMaps();
    }

    /**
     * Counting mode: with ignoreNaN, a NaN skips both the sum and the count, so 0.2, NaN and 0.6
     * average 0.4.
     */
    public AllUserItemAverageRecommendationMetric(RecommendationMetric<U, I> metric, boolean ignoreNaN) {
        this.metric = metric;
        this.sum = 0.0;
        this.numUsers = 0;
        this.allUsers = false;
        this.ignoreNaN = ignoreNaN;
        //////hashmaps:
        this.createHashMaps();
    }
    
    private void createHashMaps(){
    	this.usersValues = new LinkedHashMap<U,Double>();
    }

    public double addAndEvaluate(Recommendation<U, I> recommendation) {
        double v = metric.evaluate(recommendation);

        //add each value per user:
        this.usersValues.put(recommendation.getUser(), v);

        if (!ignoreNaN || !Double.isNaN(v)) {
            this.sum += v;

            if (!allUsers) {
                this.numUsers++;
            }
        }

        return v;
    }

    @Override
    public void add(Recommendation<U, I> recommendation) {
        addAndEvaluate(recommendation);
    }

    @Override
    public void combine(SystemMetric<U, I> other) {
        // other must be this same class or the cast throws ClassCastException. On a shared user,
        // the other instance's value replaces this one's.
        this.sum += ((AllUserItemAverageRecommendationMetric<U, I>) other).sum;
        this.usersValues.putAll(((AllUserItemAverageRecommendationMetric<U, I>) other).usersValues);

        if (!this.allUsers) {
            this.numUsers += ((AllUserItemAverageRecommendationMetric<U, I>) other).numUsers;
        }
    }

    @Override
    public double evaluate() {
        // With nothing counted, this is 0.0 / 0, which is NaN.
        return this.sum / this.numUsers;
    }

    @Override
	public HashMap<U,Double> evaluateUsers() {
    	LinkedHashMap<U,Double> result = new LinkedHashMap<U,Double>();
    	for(Map.Entry<U,Double> user : this.usersValues.entrySet()){
    		result.put(user.getKey(), user.getValue());
    	}
        return result;
    }
    
    @Override
   	public ArrayList<Double> arrEvaluateUsers() {
       	ArrayList<Double> result = new ArrayList<Double>();
       	for(Map.Entry<U,Double> user : this.usersValues.entrySet()){
       		result.add(user.getValue());
       	}
           return result;
       }

	@Override
	public HashMap<I, Double> evaluateItems() {
		return null;
	}
	
	@Override
	public int getNumUsers(){
		return this.numUsers;
	}

	@Override
	public GeoriskSolutionEval<U, I> getMetric() {
		return null;
	}

    @Override
    public void reset() {
        this.sum = 0.0;
        this.numUsers = 0;
        // Afterwards the instance counts users itself, even if it was built with a fixed count.
        this.allUsers = false;
        this.createHashMaps();
    }
}
