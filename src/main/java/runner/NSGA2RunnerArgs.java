/*
 * Loads a test set of user-item ratings with per-pair feature vectors, plus item attribute
 * features and optional per-user weights, then runs NSGA-II once for each parameter combination
 * and replication, each run on its own thread. `main` must finish loading before any run starts,
 * because every run reads `testData`, `featureData`, `features`, `keys` and `usersPriorities`. A
 * counter guarded by `syncThread` caps how many runs are active at once. Each finished run
 * decrements the counter and wakes the launcher. Each run builds its own metrics, problem and
 * operators, and may seed itself from saved solution files. It then runs under a time limit while
 * a `ResultWatcher` saves progress, and finally writes its solutions.
 */
package runner;

import builder.myNSGAII;
import builder.myNSGAIIBuilder;

import es.uam.eps.ir.ranksys.core.feature.SimpleFeatureData;
import es.uam.eps.ir.ranksys.fast.index.FastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.FastUserIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastUserIndex;
import es.uam.eps.ir.ranksys.fast.preference.FastPreferenceData;
import es.uam.eps.ir.ranksys.fast.preference.SimpleFastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.NDCG;
import es.uam.eps.ir.ranksys.metrics.rank.RankingDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;
import es.uam.eps.ir.ranksys.novdiv.distance.CosineFeatureItemDistanceModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.jooq.lambda.tuple.Tuple3;
import org.ranksys.formats.feature.SimpleFeaturesReader;
import org.ranksys.formats.parsing.Parsers;
import org.uma.jmetal.operator.CrossoverOperator;
import org.uma.jmetal.operator.MutationOperator;
import org.uma.jmetal.operator.SelectionOperator;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.util.AbstractAlgorithmRunner;
import org.uma.jmetal.util.AlgorithmRunner;
import org.uma.jmetal.util.JMetalLogger;

import params.paramsCrossover;
import params.paramsDiscount;
import params.paramsMetric;
import params.paramsMutation;
import params.paramsSelection;

import problem.AbstractProblemGeoriskObjParameter;
import problem.MyDefaultDoubleSolution;
import problem.MyDominanceComparator;

import utils.Example;
import utils.Output;
import utils.ResultWatcher;

public class NSGA2RunnerArgs extends AbstractAlgorithmRunner implements AbstractRunner {

	/**
	 * Parallel lists filled once in `main`: `keys.get(i)` is the "user,item" pair for the example
	 * at `features.get(i)`. All runs share them.
	 */
	private static ArrayList<Example> features;
	private static ArrayList<String> keys;
	/**
	 * `numberOfVariables` ends as the largest feature index seen in the test file, not the number
	 * of distinct indices; indices 1..12 give 12. Each run overwrites the shared
	 * `numberOfObjectives` with the size of its own metric map.
	 */
	private static Integer numberOfVariables;
	private static Integer numberOfObjectives;
	private static ReentrantLock lock;

	private String idsMetrics, datasetPath, outPath;
	private int cutoff;
	private double threshold;

	private long executionTimeLimit;
	private int saveInterval;
	private SimpleFastPreferenceData<Long, Long> testData;
	private String itensAttributes;
	private String paramDiscountMode;
	private String nameOutput;

	/**
	 * Counts runs that have started and not yet finished. It is read and changed only inside
	 * `synchronized (syncThread)`.
	 */
	private int currentThreads;
	private final Object syncThread = new Object();
	private int maxThreadsPrincipal;
	private int maxThreadsForMetric;
	
	/**
	 * 1 seeds a run from its own replication's saved files, 0 seeds it from the files of
	 * replication R0, and any other value starts without a seed.
	 */
	private int populationInitialRun;
	private int type_of_georisk;
	private SimpleFeatureData<Long, Long, Double> featureData;
	
	protected boolean extreme, statisticalTest;
	protected double confidence;
	protected HashMap<Long, ArrayList<Double>> usersPriorities;

	/**
	 * Each line is a user id followed by tab-separated weights. "nan" counts as 0, and a later
	 * line with the same id replaces the earlier one. When `extreme` is false the file is never
	 * opened and the map is null.
	 */
	protected void ReadUsersPriorities(File file) throws IOException {
		if (extreme) {
			usersPriorities = new HashMap<>();
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					String[] values = line.split("\t");
					Long id = Long.parseLong(values[0]);
					ArrayList<Double> weights = new ArrayList<>();
					double sum = 0.0;
					for (int i = 0; i < values.length - 1; i++) {
						double v = values[i + 1].equals("nan") ? 0.0 : Double.valueOf(values[i + 1]);
						weights.add(v);
						sum += v;
					}

					// Each user's weights are scaled to sum to 1. For example, "42\t2\t6" gives
					// 0.25 and 0.75. A row whose values are all zero or "nan" makes the sum 0,
					// and gets equal weights.
					for (int i = 0; i < values.length - 1; i++)
						weights.set(i, sum == 0 ? 1.0 / (values.length - 1) : weights.get(i) / sum);

					usersPriorities.put(id, weights);
				}
			} finally {
				br.close();
			}
		} else {
			usersPriorities = null;
		}
	}

	/**
	 * Builds a new metric map on each call from the configuration read in `main`. If reading fails
	 * it prints the stack trace and returns null.
	 */
	@Override
	public LinkedHashMap<String, SystemMetric<Long, Long>> getSysMetrics() {
		try {
			return createSysMetrics(idsMetrics, cutoff, threshold,
					testData, itensAttributes, paramDiscountMode, featureData);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * `paramsMetric.getMetrics` fills `sysMetrics` in place, so the map's insertion order is the
	 * order in which metrics are listed. Both relevance models judge relevance against
	 * `threshold`, and `numUsers` counts only test users that have preferences.
	 */
	private static LinkedHashMap<String, SystemMetric<Long, Long>> createSysMetrics(String argArrayIdsParameter,
			int cutoff, double threshold, FastPreferenceData<Long, Long> testData, String itensAttributes,
			String paramDiscountMode, SimpleFeatureData<Long, Long, Double> featureData) throws IOException {
		BinaryRelevanceModel<Long, Long> binRel = new BinaryRelevanceModel<>(false, testData, threshold);

		RankingDiscountModel disc = paramsDiscount.getDiscountModel(paramDiscountMode);
		NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance = new NDCG.NDCGRelevanceModel<>(false, testData, threshold);

		int numUsers = testData.numUsersWithPreferences();
		LinkedHashMap<String, SystemMetric<Long, Long>> sysMetrics = new LinkedHashMap<>();

		CosineFeatureItemDistanceModel<Long, Long> dist = new CosineFeatureItemDistanceModel<>(featureData);

		paramsMetric.getMetrics(argArrayIdsParameter, sysMetrics, cutoff, threshold, numUsers, disc,
				ndcgRelevance, binRel, dist, testData);
		return sysMetrics;
	}

	/**
	 * Reads 29 positional arguments in fixed order; fewer make an index read past the array end
	 * throw. Directory arguments are joined by plain string concatenation, so each must end with
	 * its separator.
	 */
	public void main(String[] args) throws Exception {
		int argIndex = 0;
		lock = new ReentrantLock();
		datasetPath = args[argIndex++];
		String dadosPath = args[argIndex++];
		String featuresPath = args[argIndex++];
		outPath = args[argIndex++];
		String itensAttributesFile = args[argIndex++];
		String featuresFile = args[argIndex++];
		String keysFile = args[argIndex++];
		nameOutput = args[argIndex++];

		idsMetrics = args[argIndex++];
		threshold = Double.parseDouble(args[argIndex++]);
		cutoff = Integer.parseInt(args[argIndex++]);

		executionTimeLimit = Long.parseLong(args[argIndex++]);
		saveInterval = Integer.parseInt(args[argIndex++]);

		String listPopulations = args[argIndex++];
		String crossoverParams = args[argIndex++];
		String mutationParams = args[argIndex++];
		String selectionParams = args[argIndex++];
		String listCombinations = args[argIndex++];
		paramDiscountMode = args[argIndex++];
		maxThreadsForMetric = Integer.parseInt(args[argIndex++]);
		maxThreadsPrincipal = Integer.parseInt(args[argIndex++]);

		int startReplications = Integer.parseInt(args[argIndex++]);
		int endReplications = Integer.parseInt(args[argIndex++]);

		populationInitialRun = Integer.parseInt(args[argIndex++]);
		type_of_georisk = Integer.parseInt(args[argIndex++]);

		extreme = Boolean.parseBoolean(args[argIndex++]);
		statisticalTest = Boolean.parseBoolean(args[argIndex++]);
		confidence = Double.parseDouble(args[argIndex++]);

		String prioritizationFile = args[argIndex++];
		
		currentThreads = 0;
		numberOfVariables = 0;
		numberOfObjectives = 0;

		// With datasetPath "data/", featuresPath "feat/" and featuresFile "test.txt", the test
		// file is "data/feat/test.txt".
		String testDataPath = datasetPath + featuresPath + featuresFile;
		itensAttributes = datasetPath + dadosPath + itensAttributesFile;
		String testKeys = datasetPath + featuresPath + keysFile;

		features = new ArrayList<>();
		keys = new ArrayList<>();
		Stream<Long> userStream = null, itemStream = null;
		Set<Long> users = new HashSet<>();
		Set<Long> items = new HashSet<>();
		ArrayList<Tuple3<Long, Long, Double>> ratings = new ArrayList<>();

		// The two files are read in lockstep, and the keys file drives the loop. Line i of the
		// keys file is "user,item" and line i of the feature file is "rating idx:val idx:val ...".
		// If the feature file has fewer lines, `nextLine` throws.
		LineIterator it = FileUtils.lineIterator(new File(testDataPath), "UTF-8");
		LineIterator itKeys = FileUtils.lineIterator(new File(testKeys), "UTF-8");

		try {
			while (itKeys.hasNext()) {
				String[] line = itKeys.nextLine().split(",");
				String[] lineR = it.nextLine().split(" ");

				String user = line[0];
				String item = line[1];
				// The first space-separated token is the rating, which also becomes the example's
				// target value.
				Double rating = Double.parseDouble(lineR[0]);

				Example example = new Example();
				example.setTargetValue(Double.valueOf(lineR[0]));
				HashMap<Integer, Double> f = new HashMap<>();
				for (int v = 1; v < lineR.length; v++) {
					String[] parse = lineR[v].split(":");
					int n = Integer.parseInt(parse[0]);
					// Only the maximum index is tracked, so gaps in the indices still count toward
					// `numberOfVariables`.
					if (n > numberOfVariables)
						numberOfVariables = n;
					// A "nan" feature value is stored as 0.0.
					f.put(n, Double.valueOf(parse[1].equals("nan") ? "0.0" : parse[1]));
				}
				example.setFeatures(f);
				features.add(example);
				String keyTest = user + "," + item;
				keys.add(keyTest);
				ratings.add(new Tuple3<>(Long.parseLong(user), Long.parseLong(item), rating));
				users.add(Long.parseLong(user));
				items.add(Long.parseLong(item));
			}
		} finally {
			it.close();
			itKeys.close();
		}

		// The sets remove duplicate ids before the indexes are built. `ratings` keeps every row,
		// so a repeated user-item pair is passed to `SimpleFastPreferenceData.load` more than
		// once.
		userStream = users.stream();
		itemStream = items.stream();

		Stream<Tuple3<Long, Long, Double>> ratingsStream = ratings.stream();

		FastUserIndex<Long> userIndex = SimpleFastUserIndex.load(userStream);
		FastItemIndex<Long> itemIndex = SimpleFastItemIndex.load(itemStream);
		testData = SimpleFastPreferenceData.load(ratingsStream, userIndex, itemIndex);

		// Creating feature data for calculating novelty and diversity metrics.
		featureData = SimpleFeatureData.load(
				SimpleFeaturesReader.get().read(itensAttributes, Parsers.lp, Parsers.lp));
		
		// The priorities file sits under `datasetPath` + `dadosPath` and is read only when
		// `extreme` is true.
		ReadUsersPriorities(new File(datasetPath + dadosPath + prioritizationFile));

		// Each list is split on "/". A combination is "name;popIdx;crossIdx;mutIdx;selIdx", where
		// each index points into one of these lists. For example, "c1;0;1;0;2" picks the first
		// population size, the second crossover, the first mutation and the third selection, and
		// adds "c1" to the output prefix.
		String[] splittedPopulations = listPopulations.split("/");
		String[] splittedCrossovers = crossoverParams.split("/");
		String[] splittedMutations = mutationParams.split("/");
		String[] splittedSelections = selectionParams.split("/");
		String[] splittedCombinations = listCombinations.split("/");

		List<Thread> myThreads = new ArrayList<>();
		int idReplic;

		// Every combination runs for every replication in the inclusive range: replications 1..3
		// with 4 combinations start 12 runs.
		for (idReplic = startReplications; idReplic <= endReplications; idReplic++) {
			/******************************
			 * E X E C U T I N G
			 *******************************/
			for (String splittedCombination : splittedCombinations) {
				String[] tempSplitComb = splittedCombination.split(";");
				try {
					// The wait loop checks the cap again after each wake-up. The thread is started
					// and the counter raised under the same monitor, so at most
					// `maxThreadsPrincipal` runs are active. With a cap of 0 or less the launcher
					// waits forever. If the wait is interrupted, that combination is skipped.
					synchronized (syncThread) {
						while (!canContinue())
							syncThread.wait();

						Thread t = new Thread(new TunningRunnable(splittedCrossovers[Integer.parseInt(tempSplitComb[2])],
								splittedMutations[Integer.parseInt(tempSplitComb[3])],
								splittedSelections[Integer.parseInt(tempSplitComb[4])], idReplic,
								Integer.parseInt(splittedPopulations[Integer.parseInt(tempSplitComb[1])]),
								tempSplitComb[0]));
						System.out.println("Starting thread: " + splittedCrossovers[Integer.parseInt(tempSplitComb[2])]
								+ " " + splittedMutations[Integer.parseInt(tempSplitComb[3])] + " "
								+ splittedSelections[Integer.parseInt(tempSplitComb[4])] + " "
								+ splittedPopulations[Integer.parseInt(tempSplitComb[1])] + " ");
						t.start();
						myThreads.add(t);
						currentThreads++;

					}
				} catch (InterruptedException e) {
				}
			}
		}

		// Joining every thread keeps `main` from returning until all runs have ended.
		for (Thread currentThread : myThreads) {
			currentThread.join();
		}

	}

	private boolean canContinue() {
		return maxThreadsPrincipal > currentThreads;
	}

	/**
	 * An inner class, so each run reads the outer object's shared data and configuration.
	 */
	public class TunningRunnable implements Runnable {

		private Integer numberOfReplication, tamPopulation;
		private String crossoverParams, mutationParams, selectionParams, nameCombination;

		TunningRunnable(String crossoverParams, String mutationParams, String selectionParams,
				Integer numberOfReplication, Integer tamPopulation, String nameCombination) {
			this.crossoverParams = crossoverParams;
			this.mutationParams = mutationParams;
			this.selectionParams = selectionParams;
			this.numberOfReplication = numberOfReplication;
			this.tamPopulation = tamPopulation;
			this.nameCombination = nameCombination;
		}

		@Override
		public void run() {
			String prefix = nameOutput + nameCombination;

			// Creates the replication folder, for example `datasetPath` + `outPath` + "R3/",
			// before the run writes into it.
			File theFile = new File(datasetPath + outPath + "R" + numberOfReplication.toString() + "/");
			if (!theFile.exists())
				theFile.mkdirs();

			startMain(crossoverParams, mutationParams, selectionParams, prefix, tamPopulation, outPath,
					"R" + numberOfReplication.toString() + "/");
		}
	}

	private void startMain(String crossoverParams, String mutationParams, String selectionParams, String nameOutput,
			Integer tamPopulation, String outPath, String replication) {

		try {

			// Every output and seed file name for this run derives from this path, for example
			// ".../R3/outc1".
			String outFileName = datasetPath + outPath + replication + nameOutput;

			List<DoubleSolution> paretoSolutionList = new ArrayList<>();
			// `extreme`, `statisticalTest` and `confidence` control how this comparator ranks
			// solutions.
			MyDominanceComparator<MyDefaultDoubleSolution> dominance = new MyDominanceComparator<>(extreme,
					statisticalTest, confidence);

			Map<String, SystemMetric<Long, Long>> sysMetrics = null;
			try {
				sysMetrics = createSysMetrics(idsMetrics, cutoff,
						threshold, testData, itensAttributes, paramDiscountMode, featureData);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// If metric creation failed, `sysMetrics` is null here. The resulting exception then
			// ends the run through the outer catch.
			numberOfObjectives = sysMetrics.size();
			AbstractProblemGeoriskObjParameter problem = new AbstractProblemGeoriskObjParameter<>(numberOfVariables, numberOfObjectives, features, keys,
					usersPriorities, this);

			CrossoverOperator crossover = paramsCrossover.getCrossover(crossoverParams);

			MutationOperator mutation = paramsMutation.getMutation(mutationParams);
			SelectionOperator selection = paramsSelection.getSelection(selectionParams);

			ArrayList<ArrayList<Double>> populationInicial = null;
			// Seed files are "-VAR.tsv" for the population and "-PF-VAR.tsv" for the Pareto front.
			// A missing file just leaves that part unseeded.
			if ((populationInitialRun == 1) || (populationInitialRun == 0)) {
				populationInicial = new ArrayList<>();
				String populationInitialFile = outFileName + "-VAR.tsv";
				String paretoInitialFile = outFileName + "-PF-VAR.tsv";

				if (populationInitialRun == 0) {
					// Mode 0 reads files with the same name from replication R0, so every
					// replication can start from one shared seed.
					populationInitialFile = datasetPath + outPath + "R" + 0 + "/" + nameOutput + "-VAR.tsv";
					paretoInitialFile = datasetPath + outPath + "R" + 0 + "/" + nameOutput + "-PF-VAR.tsv";
				}
				readSolutions(populationInitialFile, populationInicial);
				// Each saved Pareto line is turned into a solution and evaluated by problem. The
				// solutions are not kept in this method.
				readAndCreateSolutions(paretoInitialFile, problem);
			}

			// Max evaluations is set to `Integer.MAX_VALUE`, which leaves the execution time limit
			// as the practical stop. `paretoSolutionList` is handed to both the builder and the
			// watcher.
			myNSGAII algorithm = new myNSGAIIBuilder<>(problem, crossover, mutation, tamPopulation,
					maxThreadsForMetric, populationInicial, type_of_georisk, paretoSolutionList)
							.setSelectionOperator(selection).setMaxEvaluations(Integer.MAX_VALUE)
							.setExecutionTimeLimit(executionTimeLimit).setDominanceComparator(dominance).build();

			// The watcher is started before execution and interrupted afterwards, so periodic
			// saves cover only the running time.
			ResultWatcher rwatch = new ResultWatcher(algorithm, outFileName, saveInterval, paretoSolutionList);

			rwatch.start();
			AlgorithmRunner algorithmRunner = new AlgorithmRunner.Executor(algorithm).execute();
			rwatch.interrupt();

			List<DoubleSolution> population = algorithm.getPopulation();
			long computingTime = algorithmRunner.getComputingTime();

			JMetalLogger.logger.info("JMetal solutions created (" + outFileName + "): " + problem.getNumSolutions());
			JMetalLogger.logger.info("Total execution time (" + outFileName + "): " + computingTime + "ms");

			// Writes the final population and the shared Pareto list under `outFileName`.
			Output.printSolutionSet(population, paretoSolutionList, outFileName);

		} catch (Exception e) {
			System.out.println("Ending thread: " + crossoverParams + " " + mutationParams + " " + selectionParams);
			System.out.println("with error: ");
			System.out.println(e.getMessage());
		}

		System.out.println("Ending thread: " + crossoverParams + " " + mutationParams + " " + selectionParams);
		// This point is reached after success and after any caught `Exception`, so the slot is
		// released and the waiting launcher is notified in both cases.
		synchronized (syncThread) {
			currentThreads--;
			syncThread.notify();
		}
	}

	/**
	 * A path of "." or a file that does not exist skips loading. Token i of each line sets
	 * variable i, so a line with more tokens than the solution has variables throws.
	 */
	private void readAndCreateSolutions(String solutionInitialFile, AbstractProblemGeoriskObjParameter problem) {
		File popFile = new File(solutionInitialFile);
		if (!solutionInitialFile.equals(".") && popFile.exists()) {
			LineIterator itPop = null;
			try {
				itPop = FileUtils.lineIterator(new File(solutionInitialFile), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				while (itPop.hasNext()) {
					DoubleSolution solution = problem.createSolution();
					String[] lineR = itPop.nextLine().split(" ");
					for (int i = 0; i < lineR.length; i++)
						solution.getVariables().set(i, Double.parseDouble(lineR[i]));
					problem.evaluate(solution);
				}
			} finally {
				itPop.close();
			}
		}

	}

	/**
	 * Each space-separated line becomes one list of doubles appended to `populationInicial`. A
	 * path of "." or a file that does not exist leaves the list empty.
	 */
	private void readSolutions(String populationInitialFile, ArrayList<ArrayList<Double>> populationInicial) {
		File popFile = new File(populationInitialFile);
		if (!populationInitialFile.equals(".") && popFile.exists()) {
			LineIterator itPop = null;
			try {
				itPop = FileUtils.lineIterator(new File(populationInitialFile), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				while (itPop.hasNext()) {
					ArrayList<Double> solution = new ArrayList<>();
					String[] lineR = itPop.nextLine().split(" ");
					for (int i = 0; i < lineR.length; i++)
						solution.add(i, Double.parseDouble(lineR[i]));
					populationInicial.add(solution);
				}
			} finally {
				itPop.close();
			}
		}

	}
}
