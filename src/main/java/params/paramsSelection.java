/*
 * Creates jMetal selection operators from a name;key:value spec or a numeric id. Options are
 * overlaid on a new default map, the name is mapped to an id, and the id switch builds the
 * operator. Only ids 6 and 7 read options, and unknown names or ids give null.
 */
package params;

import java.util.HashMap;
import java.util.Map;

import org.uma.jmetal.operator.SelectionOperator;
import org.uma.jmetal.operator.impl.selection.BinaryTournamentSelection;
import org.uma.jmetal.operator.impl.selection.DifferentialEvolutionSelection;
import org.uma.jmetal.operator.impl.selection.NaryRandomSelection;
import org.uma.jmetal.operator.impl.selection.NaryTournamentSelection;
import org.uma.jmetal.operator.impl.selection.RandomSelection;
import org.uma.jmetal.operator.impl.selection.SpatialSpreadDeviationSelection;
import org.uma.jmetal.operator.impl.selection.TournamentSelection;

public class paramsSelection {

    /**
     *
     * @param ArgParameter Name of the selection operator followed by the params splited
     * by ";", and key:value
     */
    public static SelectionOperator getSelection(String ArgParameter) {

        // For example, "TournamentSelection;n_arity:3" gives arity 3, while "TournamentSelection"
        // alone uses the default 2.
        String[] splittedArgs = ArgParameter.split(";");

        String nomeSelection = splittedArgs[0];

        //se tem parâmetro algum, colocar na fiha parametro a parâmetro junto ao default
        if (splittedArgs.length > 1) {

            HashMap<String, String> updatedParams = getDefaultParams();

            //for the params, to change
            for (int i = 1; i < splittedArgs.length; i++) {
                // An option without ':' throws ArrayIndexOutOfBoundsException; a later duplicate
                // key replaces an earlier one.
                String[] splittedParam = splittedArgs[i].split(":");
                String key = splittedParam[0];
                String value = splittedParam[1];

                updatedParams.put(key, value);
            }

            return getSelection(nomeSelection, updatedParams);
        } else {
            return getSelection(nomeSelection, getDefaultParams());
        }

    }

    /**
     *
     * @param id Id of the selection operator
     */
    public static SelectionOperator getSelection(int id) {
        // Uses only defaults, so id 6 gets 10 tournaments and id 7 an arity of 2.
        return getSelection(id, getDefaultParams());
    }

    /**
     *
     * @param id Id of the selection operator
     */
    public static SelectionOperator getSelection(int id, Map<String, String> params) {

        // Ids 1 to 5 use no-argument constructors and never read params, so options given for them
        // have no effect.
        switch (id) {

            case 1:
                //BinaryTournamentSelection
                return new BinaryTournamentSelection();

            case 2:
                //DifferentialEvolutionSelection
                return new DifferentialEvolutionSelection();

            case 3:
                //NaryRandomSelection
                return new NaryRandomSelection();
            case 4:
                //NaryTournamentSelection
                return new NaryTournamentSelection();
            case 5:
                //RandomSelection
                return new RandomSelection();
            case 6:
                //SpatialSpreadDeviationSelection
                int numberOfTournaments = Integer.parseInt(params.get("numberOfTournaments"));
                // This value and n_arity both go through parseInt, so a non-integer option throws
                // NumberFormatException, and a map missing the key hands null to parseInt, which
                // throws.
                return new SpatialSpreadDeviationSelection(numberOfTournaments);

            case 7:
                //TournamentSelection

                int n_arity = Integer.parseInt(params.get("n_arity"));
                return new TournamentSelection(n_arity);

        }

        return null;
    }

    //----------------------------by String-----------------------------------
    public static SelectionOperator getSelection(String identification, Map<String, String> params) {

        // Names are exact and case-sensitive; the ids here must match the numbering of the id
        // switch.
        switch (identification) {
            case "BinaryTournamentSelection":
                return getSelection(1, params);
            case "DifferentialEvolutionSelection":
                return getSelection(2, params);
            case "NaryRandomSelection":
                return getSelection(3, params);
            case "NaryTournamentSelection":
                return getSelection(4, params);
            case "RandomSelection":
                return getSelection(5, params);
            case "SpatialSpreadDeviationSelection":
                return getSelection(6, params);
            case "TournamentSelection":
                return getSelection(7, params);

        }

        return null;
    }

    /**
     * Holds only the two integer options read by ids 6 and 7, stored as strings like the parsed
     * overrides.
     */
    private static HashMap<String, String> getDefaultParams() {

        HashMap<String, String> params = new HashMap<>();

        params.put("numberOfTournaments", 10 + "");
        params.put("n_arity", 2 + "");

        return params;
    }
}//end class
