package runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A solution (weights) with its objectives and its metric values per user.
 *
 */
public class itemSolutionList {

    public ArrayList<Double> weights = new ArrayList<>(); //weigths of this solution
    public ArrayList<Double> objectives = new ArrayList<>(); //objectives of this solution
    public LinkedHashMap <String, ArrayList<Double>> solutionMetrics; //each metric used, and its values per user, of this solution

    /**
     * The list is pre-filled with zeros so setObjective can use set(index). Calling set on an
     * empty ArrayList would throw.
     */
    itemSolutionList(Integer numberObjectives){
        for (int i = 0 ; i < numberObjectives; i++){
            this.objectives.add(0.0);
        }
    }

    /**
     * The index is 0-based into weights.
     */
    public Double getVariableValue(int index) {
        return this.weights.get(index);
    }

    public void setObjective(Integer index, Double value) {
        this.objectives.set(index, value);
    }
}
