/*
 * Dispatches on the first command-line argument to one of five runners and passes them the
 * remaining arguments. Having no argument, or an unknown name, prints the usage line and exits
 * with status 1.
 */
package runner;

import java.util.Arrays;

/**
 * Starts one of the programs by name and hands it the remaining arguments.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "";
		// Drops the selector from the arguments. With no arguments, the name is empty and the
		// default branch exits before rest is used.
		String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
		switch (name) {
			case "nsga2":
				new NSGA2RunnerArgs().main(rest);
				break;
			case "spea2":
				new SPEA2RunnerArgs().main(rest);
				break;
			case "pso":
				new PSORunnerArgs().main(rest);
				break;
			case "select":
				new SelectBestSolutionsRunner<Long, Long>().main(rest);
				break;
			case "eval":
				EvaluationRunner.main(rest);
				break;
			default:
				System.err.println("usage: runner.Main nsga2|spea2|pso|select|eval <arguments>");
				System.exit(1);
		}
	}
}
