/*
 * Orders id-score pairs by score, highest first.
 */
package utils;

import java.util.Comparator;

import org.ranksys.core.util.tuples.Tuple2od;

public class IdDoubleComparator<I> implements Comparator<Object> {
	@Override
	public int compare(Object o1, Object o2) {
		Tuple2od<I> value1 = (Tuple2od<I>) o1;
		Tuple2od<I> value2 = (Tuple2od<I>) o2;
		// The arguments are swapped so a larger v2 sorts earlier.
		return Double.compare(value2.v2, value1.v2);
	}
}
