/*
 * Builds jMetal crossover operators from a name or numeric id plus a string map of parameters. The
 * single-string entry parses "Name;key:value;..." over a fresh copy of the defaults. It hands the
 * name and map to the name overload, which maps each known name to an id. The id overload parses
 * the values it needs and constructs the operator. Unknown names or ids give null. Each call
 * builds a new default map, so overrides never carry over between calls.
 */
package params;

import java.util.HashMap;
import java.util.Map;

import org.uma.jmetal.operator.CrossoverOperator;
import org.uma.jmetal.operator.impl.crossover.BLXAlphaCrossover;
import org.uma.jmetal.operator.impl.crossover.DifferentialEvolutionCrossover;
import org.uma.jmetal.operator.impl.crossover.HUXCrossover;
import org.uma.jmetal.operator.impl.crossover.IntegerSBXCrossover;
import org.uma.jmetal.operator.impl.crossover.NPointCrossover;
import org.uma.jmetal.operator.impl.crossover.PMXCrossover;
import org.uma.jmetal.operator.impl.crossover.SBXCrossover;
import org.uma.jmetal.operator.impl.crossover.SinglePointCrossover;
import org.uma.jmetal.operator.impl.crossover.TwoPointCrossover;

public class paramsCrossover {

    public static CrossoverOperator getCrossover(String ArgParameter){
        // split drops trailing empty pieces, so "SBXCrossover;" takes the no-override branch, and
        // "" yields the name "" and then null.
        String[] splittedArgs = ArgParameter.split(";");
        String nomeCrossover = splittedArgs[0];
        if(splittedArgs.length > 1){
            // new params crossover
            HashMap<String, String> updatedParams = getDefaultParams();

            for(int i = 1; i < splittedArgs.length; i++){
                // split de cada Params até ":"
                String[] splittedParam = splittedArgs[i].split(":");
                // Each piece needs a colon or index 1 throws ArrayIndexOutOfBoundsException, and
                // "a:b:c" keeps only b. Example: "SBXCrossover;crossoverProbability:0.8" gives
                // probability 0.8 with distribution index 30.0 from the defaults.
                String key = splittedParam[0];
                String value = splittedParam[1];
                // Unknown keys are stored but never read; a repeated key keeps its last value.
                updatedParams.put(key, value);
            }
            return getCrossover(nomeCrossover, updatedParams);
        }
        else{
            // no params change
            return getCrossover(nomeCrossover, getDefaultParams());
        }
    }

    public static CrossoverOperator getCrossover(int id){
        return getCrossover(id, getDefaultParams());
    }

    /**
     * Values are parsed on demand, so a non-numeric value throws NumberFormatException and a
     * missing key passes null to parseDouble, which throws; only the keys a case reads matter.
     */
    public static CrossoverOperator getCrossover(int id, Map<String, String> params){
        switch (id){
            case 1:
                    // Locals declared in case 1 share the switch scope, which is why later cases
                    // assign them without redeclaring.
                    double crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    double crossoverDistributionIndex = Double.parseDouble(params.get("crossoverDistributionIndex"));
                    return new SBXCrossover(crossoverProbability, crossoverDistributionIndex);
            case 2:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    return new SinglePointCrossover(crossoverProbability);
            case 3:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    return new TwoPointCrossover(crossoverProbability);
            case 4:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    return new PMXCrossover(crossoverProbability);
            case 5:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    crossoverDistributionIndex = Double.parseDouble(params.get("crossoverDistributionIndex"));
                    return new IntegerSBXCrossover(crossoverProbability, crossoverDistributionIndex);
            case 6:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    return new BLXAlphaCrossover(crossoverProbability);
            case 7:
                    // Takes no parameters from the map.
                    return new DifferentialEvolutionCrossover();
            case 8:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    return new HUXCrossover(crossoverProbability);
            case 9:
                    crossoverProbability = Double.parseDouble(params.get("crossoverProbability"));
                    // ncrossovers must be an integer string; "2.0" throws NumberFormatException.
                    int ncrossovers = Integer.parseInt((params.get("ncrossovers")));
                    return new NPointCrossover(crossoverProbability, ncrossovers);
            default:
                return null;
        }
    }

    /**
     * Ids 1 to 9 must stay in step with the id overload; matching is case-sensitive.
     */
    public static CrossoverOperator getCrossover(String identification, Map<String, String> params){

        // Provide a switch on string to get the crossover

        switch(identification){
            case "SBXCrossover":
                return getCrossover(1, params);
            case "SinglePointCrossover":
                return getCrossover(2, params);
            case "TwoPointCrossover":
                return getCrossover(3, params);
            case "PMXCrossover":
                return getCrossover(4, params);
            case "IntegerSBXCrossover":
                return getCrossover(5, params);
            case "BLXAlphaCrossover":
                return getCrossover(6, params);
            case "DifferentialEvolutionCrossover":
                return getCrossover(7, params);
            case "HUXCrossover":
                return getCrossover(8, params);
            case "NPointCrossover":
                return getCrossover(9, params);
            default:
                return null;
        }
    }

    /**
     * Values are kept as strings so defaults and overrides from the argument text share one parse
     * path.
     */
    private static HashMap<String, String> getDefaultParams(){
        HashMap<String, String> params = new HashMap<>();
        params.put("crossoverProbability", "0.9");
        params.put("crossoverDistributionIndex", "30.0");
        params.put("ncrossovers", "2");
        return params;
    }
}
