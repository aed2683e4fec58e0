/*
 * Creates jMetal mutation operators from a text spec or a numeric id. The one-argument string form
 * splits off the operator name and overlays any key:value options onto a new default map. It then
 * passes both to the name-based overload, which maps the name to an id for the id switch that
 * parses the values and calls the constructor. Unknown names or ids give null instead of an
 * operator.
 */
package params;

import java.util.HashMap;
import java.util.Map;

import org.uma.jmetal.operator.MutationOperator;
import org.uma.jmetal.operator.impl.mutation.BitFlipMutation;
import org.uma.jmetal.operator.impl.mutation.CDGMutation;
import org.uma.jmetal.operator.impl.mutation.IntegerPolynomialMutation;
import org.uma.jmetal.operator.impl.mutation.NonUniformMutation;
import org.uma.jmetal.operator.impl.mutation.PermutationSwapMutation;
import org.uma.jmetal.operator.impl.mutation.PolynomialMutation;
import org.uma.jmetal.operator.impl.mutation.SimpleRandomMutation;
import org.uma.jmetal.operator.impl.mutation.UniformMutation;

public class paramsMutation {

    /**
     *
     * @param ArgParameter Name of the mutation operator followed by the params splited
     * by ";", and key:value
     */
    public static MutationOperator getMutation(String ArgParameter) {

        // Spec format is name;key:value;key:value, e.g.
        // "PolynomialMutation;mutationProbability:0.1" gives probability 0.1 with the default
        // distribution index 20.0.
        String[] splittedArgs = ArgParameter.split(";");

        String nomeMutation = splittedArgs[0];

        //se tem parâmetro algum, colocar na fiha parametro a parâmetro junto ao default
        if (splittedArgs.length > 1) {

            // A new default map is built on each call, so overrides never carry into later calls;
            // keys the chosen operator does not read are kept but ignored.
            HashMap<String, String> updatedParams = getDefaultParams();

            //for the params, to change
            for (int i = 1; i < splittedArgs.length; i++) {
                // Each option needs a ':' or splittedParam[1] throws
                // ArrayIndexOutOfBoundsException; text after a second ':' is dropped, and a
                // repeated key keeps its last value.
                String[] splittedParam = splittedArgs[i].split(":");
                String key = splittedParam[0];
                String value = splittedParam[1];

                updatedParams.put(key, value);
            }

            return getMutation(nomeMutation, updatedParams);
        } else {
            return getMutation(nomeMutation, getDefaultParams());
        }
    }

    /**
     *
     * @param id Id of the mutation operator
     */
    public static MutationOperator getMutation(int id) {
        // Uses only defaults, e.g. id 6 gives PolynomialMutation(0.3, 20.0).
        return getMutation(id, getDefaultParams());
    }

    /**
     *
     * @param id Id of the mutation operator
     */
    public static MutationOperator getMutation(int id, Map<String, String> params) {

        // Values are parsed only here, so a non-numeric option fails with NumberFormatException
        // when the operator is created. A caller-supplied map lacking a needed key hands null to
        // parseDouble or parseInt, which throws. Ids 1 to 8 follow the order of the name switch
        // below.
        switch (id) {

            case 1:
                //UniformMutation

                double mutationProbabilityUniformMutation = Double.parseDouble(params.get("mutationProbability"));
                double perturbation = Double.parseDouble(params.get("perturbation"));
                return new UniformMutation(mutationProbabilityUniformMutation, perturbation);

            case 2:
                //PermutationSwapMutation

                double mutationProbabilityPermutationSwapMutation = Double.parseDouble(params.get("mutationProbability"));
                return new PermutationSwapMutation(mutationProbabilityPermutationSwapMutation);

            case 3:
                //CDGMutation

                double mutationProbabilityCDGMutation = Double.parseDouble(params.get("mutationProbability"));
                double delta = Double.parseDouble(params.get("delta"));
                return new CDGMutation(mutationProbabilityCDGMutation, delta);

            case 4:
                //IntegerPolynomialMutation

                double mutationProbabilityIntegerPolynomialMutation = Double.parseDouble(params.get("mutationProbability"));
                double mutationDistributionIndexIntegerPolynomialMutation = Double.parseDouble(params.get("mutationDistributionIndex"));
                return new IntegerPolynomialMutation(mutationProbabilityIntegerPolynomialMutation, mutationDistributionIndexIntegerPolynomialMutation);

            case 5:
                //NonUniformMutation

                double mutationProbabilityNonUniformMutation = Double.parseDouble(params.get("mutationProbability"));
                double mutationDistributionIndexNonUniformMutation = Double.parseDouble(params.get("mutationDistributionIndex"));
                // Parsed as an int, so an override written as 2.0 throws NumberFormatException.
                int maxIterations = Integer.parseInt(params.get("maxIterations"));
                return new NonUniformMutation(mutationProbabilityNonUniformMutation, mutationDistributionIndexNonUniformMutation, maxIterations);

            case 6:
                //PolynomialMutation

                double mutationProbabilityPolynomialMutation = Double.parseDouble(params.get("mutationProbability"));
                double mutationDistributionIndexPolynomialMutation = Double.parseDouble(params.get("mutationDistributionIndex"));
                return new PolynomialMutation(mutationProbabilityPolynomialMutation, mutationDistributionIndexPolynomialMutation);

            case 7:
                //SimpleRandomMutation

                double mutationProbabilitySimpleRandomMutation = Double.parseDouble(params.get("mutationProbability"));
                return new SimpleRandomMutation(mutationProbabilitySimpleRandomMutation);

            case 8:
                //BitFlipMutation

                double mutationProbabilityBitFlipMutation = Double.parseDouble(params.get("mutationProbability"));
                return new BitFlipMutation(mutationProbabilityBitFlipMutation);

        }

        return null;
    }

    //----------------------------by String-----------------------------------
    public static MutationOperator getMutation(String identification, Map<String, String> params) {

        // Names are matched exactly, case included; the ids here must stay in step with the id
        // switch above.
        switch (identification) {
            case "UniformMutation":
                return getMutation(1, params);

            case "PermutationSwapMutation":
                return getMutation(2, params);

            case "CDGMutation":
                return getMutation(3, params);
            case "IntegerPolynomialMutation":
                return getMutation(4, params);

            case "NonUniformMutation":
                return getMutation(5, params);

            case "PolynomialMutation":
                return getMutation(6, params);

            case "SimpleRandomMutation":
                return getMutation(7, params);

            case "BitFlipMutation":
                return getMutation(8, params);

        }

        return null;
    }

    /**
     * Values are stored as strings (0.3 + "" gives "0.3") so they share one map with parsed
     * overrides; every key the id switch reads has a default here.
     */
    private static HashMap<String, String> getDefaultParams() {

        HashMap<String, String> params = new HashMap<>();

        params.put("mutationProbability", 0.3 + "");
        params.put("perturbation", 0.10 + "");
        params.put("delta", 0.5 + "");

        //used by the polynomial and non-uniform mutations
        params.put("mutationDistributionIndex", 20d + "");

        //specific to NonUniform Mutation
        params.put("maxIterations", 2 + "");

        return params;
    }

}
