package utils;

import java.util.List;

import org.uma.jmetal.solution.Solution;

/**
 * Writes the final population and Pareto list of a run, in the files ResultWatcher writes.
 */
public class Output {

	public static void printSolutionSet(List<? extends Solution<?>> population, List<? extends Solution<?>> paretoSolutionList, String outFileName) {
		new ResultWatcher(null, outFileName, 0, paretoSolutionList).print(population, outFileName, paretoSolutionList);
	}
}
