package metrics;

import es.uam.eps.ir.ranksys.metrics.basic.Precision;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;

/**
 * Share of the first cutoff recommended items that are relevant to the user (hits / cutoff), the
 * per-user value behind the recdisparity fairness metric.
 */
public class Sim<U, I> extends Precision<U, I> {

    public Sim(int cutoff, BinaryRelevanceModel<U, I> relModel) {
        super(cutoff, relModel);
    }
}
