/*
 * Builds RankSys ranking discount models from a name or id, using the same "Name;key:value"
 * parsing over fresh defaults as the crossover factory. The name overload maps four names to ids 1
 * to 4, and the id overload constructs the model. Unknown inputs give null. Only the exponential
 * model reads a parameter.
 */
package params;

import es.uam.eps.ir.ranksys.metrics.rank.ExponentialDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rank.LogarithmicDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rank.NoDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rank.RankingDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rank.ReciprocalDiscountModel;

import java.util.HashMap;
import java.util.Map;

public class paramsDiscount {


    /**
     * Example: "ExponentialDiscountModel;base:0.5" builds an exponential model with base 0.5,
     * while "LogarithmicDiscountModel;base:0.5" ignores the override.
     */
    public static RankingDiscountModel getDiscountModel(String ArgParameter){
        String[] splittedArgs = ArgParameter.split(";");
        String nomeDiscount = splittedArgs[0];
        if(splittedArgs.length > 1){
            // new params discount
            HashMap<String, String> updatedParams = getDefaultParams();

            for(int i = 1; i < splittedArgs.length; i++){
                // split de cada Params até ":"
                String[] splittedParam = splittedArgs[i].split(":");
                // A piece without a colon throws ArrayIndexOutOfBoundsException; unknown keys are
                // kept but ignored.
                String key = splittedParam[0];
                String value = splittedParam[1];
                updatedParams.put(key, value);
            }
            return getDiscount(nomeDiscount, updatedParams);
        }
        else{
            // no params change
            return getDiscount(nomeDiscount, getDefaultParams());
        }
    }

    public static RankingDiscountModel getDiscount(int id) {
        return getDiscount(id, getDefaultParams());
    }

    public static RankingDiscountModel getDiscount(int id, Map<String, String> params){
        switch (id){
            case 1:
                return new NoDiscountModel();
            case 2:
                return new LogarithmicDiscountModel();
            case 3:
                // A missing or non-numeric base throws when parsed; the other cases never read the
                // map.
                double base = Double.parseDouble(params.get("base"));
                return new ExponentialDiscountModel(base);
            case 4:
                return new ReciprocalDiscountModel();
            default:
                return null;
        }
    }

    public static RankingDiscountModel getDiscount(String identification, Map<String, String> params){

        // Provide a switch on string to get the discount model

        switch(identification){
            case "NoDiscountModel":
                return getDiscount(1, params);
            case "LogarithmicDiscountModel":
                return getDiscount(2, params);
            case "ExponentialDiscountModel":
                return getDiscount(3, params);
            case "ReciprocalDiscountModel":
                return getDiscount(4, params);
            default:
                return null;
        }
    }

    /**
     * The default base "0.1" applies whenever the argument string gives no base override.
     */
    private static HashMap<String, String> getDefaultParams(){
        HashMap<String, String> params = new HashMap<>();
        params.put("base", "0.1");
        return params;
    }
}
