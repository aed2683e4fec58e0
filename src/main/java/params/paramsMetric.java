/*
 * Turns a semicolon-separated list of metric ids into RankSys system metrics keyed by a short
 * name. getMetrics parses each id and its optional alpha and multiply options, asks getDescription
 * for the key and getMetric for the instance, and stores both in the caller's map. getMetric
 * builds plain per-user metrics averaged over numUsers, Georisk and Gini wrappers around those
 * averages, or two fairness metrics. getDescription and getDescriptionSub follow the same id
 * numbering, so the three switches must be changed together.
 */
package params;

import es.uam.eps.ir.ranksys.diversity.distance.metrics.EILD;
import es.uam.eps.ir.ranksys.fast.preference.FastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.AverageRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.basic.NDCG;
import es.uam.eps.ir.ranksys.metrics.rank.RankingDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;
import es.uam.eps.ir.ranksys.novdiv.distance.CosineFeatureItemDistanceModel;
import es.uam.eps.ir.ranksys.novelty.longtail.PCItemNovelty;
import es.uam.eps.ir.ranksys.novelty.longtail.metrics.EPC;
import es.uam.eps.ir.ranksys.novelty.unexp.PDItemNovelty;
import es.uam.eps.ir.ranksys.novelty.unexp.metrics.EPD;

import java.util.Map;

import metrics.AllUserItemFairnessRecommendationMetric;
import metrics.F1;
import metrics.GeoriskSolution;
import metrics.GiniSolution;
import metrics.Sim;
import metrics.SimA;

public class paramsMetric {


    /**
     * Fills sysMetrics in place; a repeated id overwrites its earlier entry, and an unknown id
     * passes null as both key and value.
     */
    public static void getMetrics(String argArrayIdsParameter, Map<String, SystemMetric<Long, Long>> sysMetrics, int cutoff, double threshold, int numUsers, RankingDiscountModel disc, NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance,
                                  BinaryRelevanceModel<Long, Long> binRel, CosineFeatureItemDistanceModel<Long, Long> dist,
                                  FastPreferenceData<Long, Long> testData){
        String[] ids = argArrayIdsParameter.split(";");
        for(int i = 0; i < ids.length; i++){
            // split do int
            String[] subParams = ids[i].split(":");
            // Segment format is id[:alpha=x][:multiply=1]; a non-numeric id throws
            // NumberFormatException.
            int id = Integer.parseInt(subParams[0]);

            // Defaults are reset for each id; only the Georisk and Gini cases read them.
            double alpha = 1.0;
            boolean flagMultiply = false;

            // The scan starts at index 0, so options are matched by substring in every piece,
            // including the id. Example: "4:alpha=0.5:multiply=1" gives id 4, alpha 0.5 and
            // flagMultiply true, stored as "georisk-ndcg".
            for(int k = 0; k < subParams.length; k++){
                if (subParams[k].contains("multiply")) {
                    // Any value other than "1", such as "multiply=0", leaves the flag false.
                    if (subParams[k].split("multiply=")[1].equals("1")) {
                        flagMultiply = true;
                    }
                }
                if (subParams[k].contains("alpha")) {
                    alpha = Double.parseDouble(subParams[k].split("alpha=")[1]);
                }
            }
            String name = getDescription(id);
            sysMetrics.put(name, getMetric(id, cutoff, threshold, numUsers, disc, ndcgRelevance, binRel, dist, testData, flagMultiply, alpha));
        }

    }
    /**
     * Each call builds new metric objects around the passed-in models and test data; unknown ids
     * return null.
     */
    public static SystemMetric<Long, Long> getMetric( int id, int cutoff, double threshold, int numUsers, RankingDiscountModel disc, NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance,
                                                    BinaryRelevanceModel<Long, Long> binRel, CosineFeatureItemDistanceModel<Long, Long> dist,
                                                     FastPreferenceData<Long, Long> testData, boolean flagMultiply, double alpha){
        switch (id){
            case 1:
                // Ids 1, 2, 3, 7 and 8 are base metrics; the wrapped ids below rebuild the same
                // base and pass its getDescription name as the tag.
                return new AverageRecommendationMetric<>(new NDCG<>(cutoff, ndcgRelevance), numUsers);

            case 2:
                 // EPD and EILD use the cosine item distance, and EPD's novelty model is also
                 // built from testData.
                 return new AverageRecommendationMetric<>(new EPD<>(cutoff, new PDItemNovelty<>(false, testData, dist), binRel, disc), numUsers);

            case 3:
                return new AverageRecommendationMetric<>(new EILD<>(cutoff, dist, binRel, disc), numUsers);

            // Georisk

            case 4:
                // Georisk receives the averaged metric plus flagMultiply, alpha, cutoff and
                // binRel; the tag string matches the base key, e.g. "ndcg" for id 1.
                return new GeoriskSolution<>(new AverageRecommendationMetric<>(new NDCG<>(cutoff, ndcgRelevance), numUsers), "ndcg", flagMultiply, alpha, cutoff, binRel);
            case 5:
                return new GeoriskSolution<>(new AverageRecommendationMetric<>(new EPD<>(cutoff, new PDItemNovelty<>(false, testData, dist), binRel, disc), numUsers), "epd", flagMultiply, alpha, cutoff, binRel);
            case 6:
                return new GeoriskSolution<>(new AverageRecommendationMetric<>(new EILD<>(cutoff, dist, binRel, disc), numUsers), "eild", flagMultiply, alpha, cutoff, binRel);

            // F1 and EPC

            case 7:
                return new AverageRecommendationMetric<>(new F1<>(cutoff, binRel, true), numUsers);
            case 8:
                return new AverageRecommendationMetric<>(new EPC<>(cutoff, new PCItemNovelty<>(testData), binRel, disc), numUsers);


            // Georisk F1 and EPC

            case 9:
                return new GeoriskSolution<>(new AverageRecommendationMetric<>(new F1<>(cutoff, binRel, true), numUsers), "f1", flagMultiply, alpha, cutoff, binRel);
            case 10:
                return new GeoriskSolution<>(new AverageRecommendationMetric<>(new EPC<>(cutoff, new PCItemNovelty<>(testData), binRel, disc), numUsers), "epc", flagMultiply, alpha, cutoff, binRel);

            // Recdisp

            case 11:
                // Ids 11 and 12 ignore alpha, flagMultiply and disc; only 12 needs testData.
                return new AllUserItemFairnessRecommendationMetric<>(new Sim<>(cutoff, binRel), numUsers);

            case 12:
                return new AllUserItemFairnessRecommendationMetric<>(new SimA<>(cutoff, binRel, testData), numUsers);

            // Gini

            case 13:
                // Ids 13 to 17 mirror 4 to 6, 9 and 10, with GiniSolution in place of
                // GeoriskSolution.
                return new GiniSolution<>(new AverageRecommendationMetric<>(new NDCG<>(cutoff, ndcgRelevance), numUsers), "ndcg", flagMultiply, alpha, cutoff, binRel);
            case 14:
                return new GiniSolution<>(new AverageRecommendationMetric<>(new EPD<>(cutoff, new PDItemNovelty<>(false, testData, dist), binRel, disc), numUsers), "epd", flagMultiply, alpha, cutoff, binRel);
            case 15:
                return new GiniSolution<>(new AverageRecommendationMetric<>(new EILD<>(cutoff, dist, binRel, disc), numUsers), "eild", flagMultiply, alpha, cutoff, binRel);

            // Gini F1 and EPC
            case 16:
                return new GiniSolution<>(new AverageRecommendationMetric<>(new F1<>(cutoff, binRel, true), numUsers), "f1", flagMultiply, alpha, cutoff, binRel);
            case 17:
                return new GiniSolution<>(new AverageRecommendationMetric<>(new EPC<>(cutoff, new PCItemNovelty<>(testData), binRel, disc), numUsers), "epc", flagMultiply, alpha, cutoff, binRel);

            default:
                return null;
        }
    }

    /**
     * Keys returned here name the entries in sysMetrics; wrapped ids prefix the base key, e.g. 14
     * gives "gini-epd" for base "epd". Unknown ids give null.
     */
    public static String getDescription(int id){
        switch (id){
            case 1:
                return "ndcg";
            case 2:
                return "epd";
            case 3:
                return "eild";

            // Georisk

            case 4:
                return "georisk-ndcg";
            case 5:
                return "georisk-epd";
            case 6:
                return "georisk-eild";

            //F1 and EPC

            case 7:
                return "f1";
            case 8:
                return "epc";

            // Georisk F1 and EPC

            case 9:
                return "georisk-f1";
            case 10:
                return "georisk-epc";

            // Recdisp and scoredisp

            case 11:
                return "recdisparity";

            case 12:
                return "scoredisparity";

            // Gini

            case 13:
                return "gini-ndcg";
            case 14:
                return "gini-epd";
            case 15:
                return "gini-eild";

            // Gini F1 and EPC
            case 16:
                return "gini-f1";
            case 17:
                return "gini-epc";

            default:
                return null;
        }
    }

    /**
     * Maps each Georisk or Gini id to its base metric id, e.g. 10 and 17 both give 8 (EPC); base
     * ids, 11, 12 and unknown ids give 0.
     */
    public static int getDescriptionSub(int id) {
        switch (id) {
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;

            case 9:
                return 7;
            case 10:
                return 8;
            case 13:
                return 1;
            case 14:
                return 2;
            case 15:
                return 3;
            case 16:
                return 7;
            case 17:
                return 8;

            default:
                return 0;
        }
    }
}
