/*
 * Runs Sim and SimA on one user's ranked list with a cutoff of three. It checks that Sim counts
 * relevant hits while SimA averages raw test ratings, with unrated items counted as 0 and items
 * past the cutoff ignored.
 */
package metrics;

import static org.junit.Assert.assertEquals;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastUserIndex;
import es.uam.eps.ir.ranksys.fast.preference.SimpleFastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;

import java.util.Arrays;
import java.util.stream.Stream;

import org.jooq.lambda.tuple.Tuple3;
import org.junit.Test;
import org.ranksys.core.util.tuples.Tuple2od;

public class SimTest {

    @Test
    public void simCountsRelevantHitsAndSimAAveragesTestRatingsOverTheCutoff() {
        // user 1 rated item 10 with 5, item 11 with 2 and item 12 with 4; threshold 3
        SimpleFastPreferenceData<Long, Long> test = SimpleFastPreferenceData.load(
            Stream.of(new Tuple3<>(1L, 10L, 5.0), new Tuple3<>(1L, 11L, 2.0), new Tuple3<>(1L, 12L, 4.0)),
            SimpleFastUserIndex.load(Stream.of(1L)), SimpleFastItemIndex.load(Stream.of(10L, 11L, 12L, 13L)));
        // A threshold of 3 makes items 10 and 12 relevant and item 11 not.
        BinaryRelevanceModel<Long, Long> relModel = new BinaryRelevanceModel<>(false, test, 3.0);
        // ranked 10, 11, 13, 12: the first three hold one relevant item, 12 lies past the cutoff
        Recommendation<Long, Long> rec = new Recommendation<>(1L, Arrays.asList(new Tuple2od<>(10L, 0.9),
            new Tuple2od<>(11L, 0.8), new Tuple2od<>(13L, 0.7), new Tuple2od<>(12L, 0.6)));

        // Among 10, 11 and 13 only item 10 is a relevant hit, which gives 1 / 3.
        assertEquals(1.0 / 3, new Sim<>(3, relModel).evaluate(rec), 1e-9);
        // SimA uses ratings, not relevance. Item 10 contributes 5, item 11 contributes 2 and
        // unrated item 13 contributes 0, and dividing by the cutoff 3 gives 7/3. Item 12's rating
        // of 4 lies past the cutoff.
        assertEquals((5.0 + 2.0 + 0.0) / 3, new SimA<>(3, relModel, test).evaluate(rec), 1e-9);
    }
}
