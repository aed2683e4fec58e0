/*
 * Turns a semicolon-separated list of numeric metric ids into named RankSys SystemMetric objects
 * for evaluating recommendations. getMetrics parses each entry's id and its optional multiply and
 * alpha options. It asks getDescription for the map key and getMetric for the object, then stores
 * the pair in the caller's map, so those two switches must keep the same id numbering. Ids 1, 2,
 * 3, 7 and 8 wrap a per-user metric in AllUserItemAverageRecommendationMetric. Ids 4, 5, 6, 9 and
 * 10 further wrap that in GeoriskSolutionEval with the Pareto solution values.
 */
package params;

import es.uam.eps.ir.ranksys.diversity.distance.metrics.EILD;
import es.uam.eps.ir.ranksys.fast.preference.FastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.NDCG;
import es.uam.eps.ir.ranksys.metrics.rank.RankingDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;
import es.uam.eps.ir.ranksys.novdiv.distance.CosineFeatureItemDistanceModel;
import es.uam.eps.ir.ranksys.novelty.longtail.PCItemNovelty;
import es.uam.eps.ir.ranksys.novelty.longtail.metrics.EPC;
import es.uam.eps.ir.ranksys.novelty.unexp.PDItemNovelty;
import es.uam.eps.ir.ranksys.novelty.unexp.metrics.EPD;

import java.util.List;
import java.util.Map;

import metrics.AllUserItemAverageRecommendationMetric;
import metrics.F1;
import metrics.GeoriskSolutionEval;

public class paramsMetricEval {

    /**
     *
     * @param argArrayIdsParameter contain the list of the metrics
     * @param sysMetrics list of metrics to be calculated and returned
     * @param cutoff ranking cutoff for the metrics
     * @param threshold relevance threshold to be considered a relevance item
     * @param numUsers number of users to average over
     * @param paretoSolutionsListMetrics metric values of the Pareto solutions
     * @param disc metrics discounted model
     * @param ndcgRelevance  NDCGRelevanceModel
     * @param binRel BinaryRelevanceModel
     * @param dist item distance model
     * @param testData test preferences
     */
    public static void getMetrics(String argArrayIdsParameter, Map<String, SystemMetric<Long, Long>> sysMetrics, int cutoff, double threshold, int numUsers, List<Map<String, List<Double>>> paretoSolutionsListMetrics, RankingDiscountModel disc, NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance, BinaryRelevanceModel<Long, Long> binRel, CosineFeatureItemDistanceModel<Long, Long> dist, FastPreferenceData<Long, Long> testData) {
        // Each ';' entry is one metric, e.g. "1;4:multiply=1:alpha=0.5" gives two entries; an
        // entry repeating an earlier id gets the same name and replaces the earlier map value.
        String[] ids = argArrayIdsParameter.split(";");
        for (int i = 0; i < ids.length; i++) {
            String[] subParams = ids[i].split(":");
            // The first ':' piece must be the integer id, so a non-numeric piece, or an empty
            // input string, throws NumberFormatException here.
            int id = Integer.parseInt(subParams[0]);

            //for georisk
            boolean flagMultiply=false;
            // Defaults used when the entry gives no options; only the georisk cases (4, 5, 6, 9,
            // 10) pass them on to a metric.
            double alpha=1d;
            //get params 
            for (int k = 0; k < subParams.length; k++) {
                // Scanning starts at k = 0, the id piece, which holds neither word. For
                // "4:multiply=1:alpha=0.5" this sets flagMultiply true and alpha 0.5; any other
                // multiply value leaves it false, and a piece containing multiply but nothing
                // after "multiply=" throws ArrayIndexOutOfBoundsException.
                if (subParams[k].contains("multiply") && subParams[k].split("multiply=")[1].equals("1")) {
                    flagMultiply=true;
                }
                if (subParams[k].contains("alpha")) {
                    // A later alpha piece overrides an earlier one; a non-numeric value throws
                    // NumberFormatException.
                    alpha=Double.parseDouble(subParams[k].split("alpha=")[1]);
                }
            }

            // An unknown id gives a null name and a null metric, and both are passed to put.
            String name = getDescription(id);
            sysMetrics.put(name, getMetric(id, cutoff, threshold, numUsers, paretoSolutionsListMetrics, disc, ndcgRelevance, binRel, dist, testData, flagMultiply, alpha));
        }
    }


    /**
     * Builds a new metric object on every call; every created metric shares the same cutoff,
     * relevance models and distance model passed in.
     */
    public static SystemMetric<Long, Long> getMetric(int id, int cutoff, double threshold, int numUsers, List<Map<String, List<Double>>> paretoSolutionsListMetrics, RankingDiscountModel disc, NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance, BinaryRelevanceModel<Long, Long> binRel, CosineFeatureItemDistanceModel<Long, Long> dist, FastPreferenceData<Long, Long> testData, boolean flagMultiply, double alpha) {
        // Ids 11 to 17 and any id outside 1 to 17 return null, while getDescription still names 11
        // to 17.
        switch (id) {
            case 1:
                //NDCG
                return new AllUserItemAverageRecommendationMetric<>(new NDCG(cutoff, ndcgRelevance), numUsers);
            case 2:
                //Novelty
                return new AllUserItemAverageRecommendationMetric<>(new EPD(cutoff, new PDItemNovelty<>(false, testData, dist), binRel, disc), numUsers);
            case 3:
                //diversity
                return new AllUserItemAverageRecommendationMetric<>(new EILD(cutoff, dist, binRel, disc), numUsers);
            
            case 4:
                //georisk-ndcg
                return new GeoriskSolutionEval<>(new AllUserItemAverageRecommendationMetric<>(new NDCG(cutoff, ndcgRelevance), numUsers), paretoSolutionsListMetrics, "ndcg",flagMultiply,alpha, cutoff, binRel);
            case 5:
                //georisk-novelty
                return new GeoriskSolutionEval<>(new AllUserItemAverageRecommendationMetric<>(new EPD(cutoff, new PDItemNovelty<>(false, testData, dist), binRel, disc), numUsers), paretoSolutionsListMetrics, "epd",flagMultiply,alpha, cutoff, binRel);
            case 6:
                //georisk-diversity
                return new GeoriskSolutionEval<>(new AllUserItemAverageRecommendationMetric<>(new EILD(cutoff, dist, binRel, disc), numUsers), paretoSolutionsListMetrics, "eild",flagMultiply,alpha, cutoff, binRel);
            case 7:
                //F1
                return new AllUserItemAverageRecommendationMetric<>(new F1(cutoff, binRel, true), numUsers);
            case 8:
                //EPC
                return new AllUserItemAverageRecommendationMetric<>(new EPC(cutoff, new PCItemNovelty<>(testData), binRel, disc), numUsers);

            case 9:
                //georisk-F1
                return new GeoriskSolutionEval<>(new AllUserItemAverageRecommendationMetric<>(new F1(cutoff, binRel, true), numUsers), paretoSolutionsListMetrics, "f1",flagMultiply,alpha, cutoff, binRel);

            case 10:
                //georisk-EPC
                return new GeoriskSolutionEval<>(new AllUserItemAverageRecommendationMetric<>(new EPC(cutoff, new PCItemNovelty<>(testData), binRel, disc), numUsers), paretoSolutionsListMetrics, "epc",flagMultiply,alpha, cutoff, binRel);

            case 11:
                //recdisparity
                return null;
            case 12:
                //scoredisparity
                return null;
            case 13:
                //gini-ndcg
                return null;
            case 14:
                //gini-EPD
                return null;
            case 15:
                //gini-EILD
                return null;
            case 16:
                //gini-F1
                return null;
            case 17:
                //gini-EPC
                return null;
        }

        return null;
    }


    /**
     * Key under which getMetrics stores each metric; returns null for ids outside 1 to 17. Derived
     * names prefix the base name with georisk- or gini-.
     */
    public static String getDescription(int id) {
        switch (id) {
            case 1:
                //NDCG
                return "ndcg";
            case 2:
                //Novelty
                return "epd";
            case 3:
                //diversity
                return "eild";
            
            case 4:
                //georisk-ndcg
                return "georisk-ndcg";
            case 5:
                //georisk-novelty
                return "georisk-epd";
            case 6:
                //georisk-diversity
                return "georisk-eild";
            case 7:
                //F1
                return "f1";
            case 8:
                //EPC
                return "epc";

            case 9:
                //georisk-F1
                return "georisk-f1";

            case 10:
                //georisk-EPC
                return "georisk-epc";

            case 11:
                //recdisparity
                return "recdisparity";
            case 12:
                //scoredisparity
                return "scoredisparity";
            case 13:
                //gini-ndcg
                return "gini-ndcg";
            case 14:
                //gini-EPD
                return "gini-epd";
            case 15:
                //gini-EILD
                return "gini-eild";
            case 16:
                //gini-F1
                return "gini-f1";
            case 17:
                //gini-EPC
                return "gini-epc";
        }
        return null;
    }


    /**
     * Maps a derived id to its base metric id, e.g. 9 (georisk-f1) gives 7, which getDescription
     * names "f1". Gini ids 13 to 17 map to the same bases as georisk ids 4 to 6, 9 and 10. Base
     * and unknown ids give 0, which matches no case in getMetric or getDescription.
     */
    public static int getDescriptionSub(int id) {
        switch (id) {
            case 4: //georiskndcg

                return 1;
            case 5: //georisk-epd

                return 2;
            case 6: //georisk-eild

                return 3;

            case 9: //georisk-f1

                return 7;

            case 10: //georisk-epc

                return 8;


            //gini
            case 13: //gini-ndcg

                return 1;
            case 14: //gini-EPD
                return 2;
            case 15: //gini-EILD

                return 3;
            case 16: //gini-F1

                return 7;
            case 17: //gini-EPC
                return 8;

        }
        return 0;
    }
}
