/*
 * Loads a recommender test set and item features, then tunes a particle-swarm optimiser over many
 * parameter combinations in parallel threads. main reads positional arguments and builds the
 * shared data. That data is the static features and keys lists, the preference data, the item
 * feature data and the optional user priority weights. It then starts one TunningRunnable per
 * replication and combination. Each runnable calls startMain, which builds its own metric map, a
 * SingleProblem and a myStandardPSO2011 run, then writes results under datasetPath + outPath +
 * "R<n>/". The number of running workers is capped by maxThreadsPrincipal through wait/notify on
 * syncThread.
 */
package runner;

import builder.myStandardPSO2011;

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
import java.util.Arrays;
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
import org.uma.jmetal.algorithm.Algorithm;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.util.AbstractAlgorithmRunner;
import org.uma.jmetal.util.AlgorithmRunner;
import org.uma.jmetal.util.JMetalLogger;
import org.uma.jmetal.util.evaluator.SolutionListEvaluator;
import org.uma.jmetal.util.evaluator.impl.MultithreadedSolutionListEvaluator;
import org.uma.jmetal.util.evaluator.impl.SequentialSolutionListEvaluator;

import params.paramsDiscount;
import params.paramsMetric;

import problem.AbstractProblemGeoriskObjParameter;
import problem.SingleProblem;

import utils.Example;
import utils.SingleResultWatcher;

/**
 * Each SingleProblem receives this instance, and getSysMetrics rebuilds the metric map from the
 * fields that main fills in, so main must finish loading before any worker calls it.
 */
public class PSORunnerArgs extends AbstractAlgorithmRunner implements AbstractRunner {

	private static final int DEFAULT_NUMBER_OF_CORES = 1;
	/**
	 * features and keys are parallel lists: entry i of each comes from the same pair of lines in
	 * the features and keys files.
	 */
	private static ArrayList<Example> features;
	private static ArrayList<String> keys;
	/**
	 * Holds the largest feature index seen rather than a count of features, so indices 1, 2 and 7
	 * give 7.
	 */
	private static Integer numberOfVariables;
	/**
	 * Overwritten by every worker in startMain with the size of its metric map.
	 */
	private static Integer numberOfObjectives;
	private static ReentrantLock lock;
	private String idsMetrics;
	private int cutoff;
	private double threshold;
	private String prioritizationFile;
	private long executionTimeLimit;
	private int saveInterval;
	private SimpleFastPreferenceData<Long, Long> testData;
	private String itensAttributes;
	private String datasetPath;
	private String paramDiscountMode;
	private String outPath;
	private String nameOutput;
	/**
	 * Number of workers started and not yet finished; it is read and changed only while syncThread
	 * is held.
	 */
	private int currentThreads;
	private final Object syncThread = new Object();
	private int maxThreadsPrincipal;
	private int maxThreadsForMetric;
	private SimpleFeatureData<Long, Long, Double> featureData;
	protected HashMap<Long, ArrayList<Double>> usersPriorities;

	/**
	 * Each line is "id<TAB>w1<TAB>w2..." and becomes the normalised weight list for that user id.
	 * A later line with the same id replaces the earlier list.
	 */
	protected void ReadUsersPriorities(File file) throws IOException {

		this.usersPriorities = new HashMap<Long, ArrayList<Double>>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] values = line.split("\t");
				Long id = Long.parseLong(values[0]);
				ArrayList<Double> weights = new ArrayList<Double>();
				// normalization
				double sum = 0.0;
				// Each weight is divided by the row's sum, so a user's weights add up to 1. For
				// example, "7\t1\t3" stores 0.25 and 0.75 for user 7, and "nan" counts as 0.0. A
				// row that sums to 0 gets equal weights.
				for (int i = 0; i < values.length - 1; i++) {
					double v = values[i + 1].equals("nan") ? 0.0 : Double.valueOf(values[i + 1]);
					weights.add(v);
					sum += v;
				}

				for (int i = 0; i < values.length - 1; i++) {
					weights.set(i, sum == 0 ? 1.0 / (values.length - 1) : weights.get(i) / sum);
				}

				this.usersPriorities.put(id, weights);

			}
		} finally {
			br.close();
		}

	}
	
	
	/**
	 * Builds a new map on every call, so each caller gets its own metric objects. Relevance uses
	 * the threshold, the discount model comes from the mode string, and distances are cosine over
	 * item features. paramsMetric chooses which metrics to add from the id string, and the
	 * LinkedHashMap keeps the order in which they are added.
	 */
	private static LinkedHashMap<String, SystemMetric<Long, Long>> createSysMetrics(String argArrayIdsParameter,
			int cutoff, double threshold, FastPreferenceData<Long, Long> testData,
			String itensAttributes, String paramDiscountMode, SimpleFeatureData<Long, Long, Double> featureData)
			throws IOException {

		BinaryRelevanceModel<Long, Long> binRel = new BinaryRelevanceModel<>(false, testData, threshold);
		RankingDiscountModel disc = paramsDiscount.getDiscountModel(paramDiscountMode);
		NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance = new NDCG.NDCGRelevanceModel<>(false, testData, threshold);

		// Counts only users that have at least one preference in the test data.
		int numUsers = testData.numUsersWithPreferences();

		LinkedHashMap<String, SystemMetric<Long, Long>> sysMetrics = new LinkedHashMap<>();
		CosineFeatureItemDistanceModel<Long, Long> dist = new CosineFeatureItemDistanceModel<>(featureData);
		paramsMetric.getMetrics(argArrayIdsParameter, sysMetrics, cutoff, threshold, numUsers, disc, ndcgRelevance, binRel, dist,
				testData);

		return sysMetrics;
	}


	/**
	 * Expects 22 positional arguments in the order read below. Replications run from
	 * startReplications to endReplications inclusive, and main returns only after every started
	 * worker has been joined.
	 */
	public void main(String[] args) throws Exception {

		int argIndex = 0;

		lock = new ReentrantLock();
		this.datasetPath = args[argIndex++];
		String dadosPath = args[argIndex++];
		String featuresPath = args[argIndex++];
		outPath = args[argIndex++];
		String itensAttributesFile = args[argIndex++];
		String featuresFile = args[argIndex++];
		String keysFile = args[argIndex++];
		this.nameOutput = args[argIndex++];
		this.idsMetrics = args[argIndex++];
		this.threshold = Double.parseDouble(args[argIndex++]);
		this.cutoff = Integer.parseInt(args[argIndex++]);
		this.prioritizationFile = args[argIndex++];
		executionTimeLimit = Long.parseLong(args[argIndex++]);
		saveInterval = Integer.parseInt(args[argIndex++]);

		String swarmSizes = args[argIndex++];
		String numberOfParticlesToInforms = args[argIndex++];
		String listCombinations = args[argIndex++];

		this.paramDiscountMode = args[argIndex++];

		
		this.maxThreadsForMetric = Integer.parseInt(args[argIndex++]);
		this.maxThreadsPrincipal = Integer.parseInt(args[argIndex++]);

		
		
		int startReplications = Integer.parseInt(args[argIndex++]);
		int endReplications = Integer.parseInt(args[argIndex++]);
		
		this.currentThreads = 0;

		numberOfVariables = 0;
		numberOfObjectives = 0;

		// Paths are joined by plain concatenation, so directory arguments need their own trailing
		// separator, e.g. "data/" + "feat/" + "test.txt".
		String testDataPath = this.datasetPath + featuresPath + featuresFile;
		itensAttributes = this.datasetPath + dadosPath + itensAttributesFile;
		String testKeys = this.datasetPath + featuresPath + keysFile;

		//CarregarFeatures
		features = new ArrayList<Example>();
		keys = new ArrayList<String>();
		Stream<Long> userStream = null;
		Stream<Long> itemStream = null;

		Set<Long> users = new HashSet<Long>();
		Set<Long> items = new HashSet<Long>();
		ArrayList<Tuple3<Long, Long, Double>> ratings = new ArrayList<Tuple3<Long, Long, Double>>();

		LineIterator it = FileUtils.lineIterator(new File(testDataPath), "UTF-8");
		LineIterator itKeys = FileUtils.lineIterator(new File(testKeys), "UTF-8");

		try {

			// The keys file drives the loop, and each key line "user,item" is paired with the next
			// features line "rating idx:val ...". For example, "3,42" with "4.0 1:0.5 2:nan" gives
			// target 4.0 and features {1=0.5, 2=0.0}.
			while (itKeys.hasNext()) {

				String[] line = itKeys.nextLine().split(",");
				String[] lineR = it.nextLine().split(" ");
				String user = line[0];
				String item = line[1];

				Double rating = Double.parseDouble(lineR[0]);

				Example example = new Example();
				example.setTargetValue(Double.valueOf(lineR[0]));

				HashMap<Integer, Double> f = new HashMap<Integer, Double>();
				for (int v = 1; v < lineR.length; v++) {
					String parse[] = lineR[v].split(":");
					int n = Integer.parseInt(parse[0]);
					if (n > numberOfVariables)
						numberOfVariables = n;
					f.put(n, Double.valueOf(parse[1].equals("nan") ? "0.0" : parse[1]));
				}
				example.setFeatures(f);
				features.add(example);

				String keyTest = user + "," + item;
				keys.add(keyTest);

				// The same rating becomes a preference triple, so the test preference data holds
				// exactly the pairs listed in the keys file.
				ratings.add(new Tuple3(Long.parseLong(user), Long.parseLong(item), rating));

				users.add(Long.parseLong(user));
				items.add(Long.parseLong(item));

			}

		} finally {
			it.close();
			itKeys.close();
		}

		userStream = users.stream();
		itemStream = items.stream();

		Stream<Tuple3<Long, Long, Double>> ratingsStream = ratings.stream();
		// Indexes are built from the distinct user and item ids collected above.
		FastUserIndex<Long> userIndex = SimpleFastUserIndex.load(userStream);
		FastItemIndex<Long> itemIndex = SimpleFastItemIndex.load(itemStream);

		this.testData = SimpleFastPreferenceData.load(ratingsStream, userIndex, itemIndex);

		// Item ids and feature ids in the attributes file are both parsed as longs.
		this.featureData = SimpleFeatureData
				.load(SimpleFeaturesReader.get().read(this.itensAttributes, Parsers.lp, Parsers.lp));

		// only read priorities when a prioritization file is given
		if (!this.prioritizationFile.isEmpty()) {
			File prioritiesFile = new File(this.datasetPath + dadosPath + this.prioritizationFile);
			this.ReadUsersPriorities(prioritiesFile);
		} else {
			this.usersPriorities = null;
		}

		// The lists are '/'-separated, and a combination's second and third fields index into
		// them. For example, swarm sizes "20/40", informants "3/5" and combination "A;1;0" give
		// swarm size 40, 3 informants and name A.
		String[] splittedSwarmSizes = swarmSizes.split("/");
		String[] splittedNumberOfParticlesToInform = numberOfParticlesToInforms.split("/");
		String[] splittedCombinations = listCombinations.split("/");

		List<Thread> myThreads = new ArrayList<>();
		// Every combination is run once for each replication id, so the thread count is the number
		// of replications times the number of combinations.
		for (int idReplic=startReplications; idReplic<=endReplications; idReplic++) {
			for (int i = 0; i < splittedCombinations.length; i++) {
				// each combination is "name;swarmSizeIndex;particlesToInformIndex"
				String[] tempSplitComb = splittedCombinations[i].split(";");

				try {
					// Blocks while maxThreadsPrincipal workers are running; a finishing worker
					// decrements the count and notifies. The while loop re-checks the condition
					// after every wake-up.
					synchronized (syncThread) {
						while (!canContinue()) {
							syncThread.wait();
						}

						Thread t = new Thread(new TunningRunnable(
								Integer.parseInt(splittedSwarmSizes[Integer.parseInt(tempSplitComb[1])]),
								Integer.parseInt(splittedNumberOfParticlesToInform[Integer.parseInt(tempSplitComb[2])]),
								idReplic,
								tempSplitComb[0]));
		
						System.out.println("Starting thread: " + splittedSwarmSizes[Integer.parseInt(tempSplitComb[1])] + " "
								+ splittedNumberOfParticlesToInform[Integer.parseInt(tempSplitComb[2])] + " ");
						t.start();
						myThreads.add(t);
						// The count is raised while the lock is still held, so a worker that ends
						// at once cannot decrement before this increment.
						this.currentThreads++;
					}
				} catch (InterruptedException e) {

				}
			}
		}
	
		
		for (Thread currentThread : myThreads) {
			currentThread.join();
		}

	}

	/**
	 * Called only while syncThread is held, so it sees a consistent count.
	 */
	private boolean canContinue() {
		return this.maxThreadsPrincipal > this.currentThreads;

	}

	/**
	 * Returns null if building the metrics throws IOException.
	 */
	@Override
	public LinkedHashMap<String, SystemMetric<Long, Long>> getSysMetrics()
	{
		try {
			return createSysMetrics(this.idsMetrics, this.cutoff, this.threshold, this.testData, this.itensAttributes,
					this.paramDiscountMode, this.featureData);	
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Carries one swarm size, informant count, replication id and combination name into a worker
	 * thread.
	 */
	public class TunningRunnable implements Runnable {

		private Integer numberOfReplication;
		private int swarmSize;
		private int numberOfParticlesToInform;
		private String nameCombination;

		TunningRunnable(int swarmSize, int numberOfParticlesToInform, Integer numberOfReplication , String nameCombination) {
			this.swarmSize = swarmSize;
			this.numberOfParticlesToInform = numberOfParticlesToInform;
			this.numberOfReplication = numberOfReplication;
			this.nameCombination = nameCombination;
		}

		@Override
		public void run() {
				// The output prefix is the run name followed by the combination name, e.g. "run" +
				// "A" gives "runA".
				String prefix = PSORunnerArgs.this.nameOutput + this.nameCombination;
				// Creates the replication directory before startMain writes files into it.
				File theFile = new File(PSORunnerArgs.this.datasetPath + PSORunnerArgs.this.outPath + "R" + this.numberOfReplication.toString() +"/");
				if (!theFile.exists()){
					theFile.mkdirs();
				}
				PSORunnerArgs.this.startMain(this.swarmSize, this.numberOfParticlesToInform,prefix,
						PSORunnerArgs.this.outPath, "R" + this.numberOfReplication.toString() +"/");
		}
	}

	private void startMain(int swarmSize, int numberOfParticlesToInform, String nameOutput, String outPath, String replication) {

		try {

			// For example, "data/" + "out/" + "R1/" + "runA" gives "data/out/R1/runA".
			String outFileName = this.datasetPath + outPath + replication + nameOutput;
			
			List<Map<String, List<Double>>> paretoSolutionsListMetrics = new ArrayList<Map<String, List<Double>>>();
			Map<String, SystemMetric<Long, Long>> sysMetrics = null;
			try {
				sysMetrics = createSysMetrics(this.idsMetrics, this.cutoff, this.threshold, this.testData, this.itensAttributes,
						this.paramDiscountMode, this.featureData);
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			this.numberOfObjectives = sysMetrics.size();
			
			// Every worker's problem shares the same static features and keys lists and the same
			// priority map.
			SingleProblem problem = new SingleProblem(numberOfVariables, numberOfObjectives, this.features, this.keys,
					paretoSolutionsListMetrics, this.usersPriorities, this);
			

			

			SolutionListEvaluator<DoubleSolution> evaluator;
			// A value of 1 evaluates solutions one at a time; any other value uses that many
			// evaluator threads.
			if (this.maxThreadsForMetric == 1) {
				evaluator = new SequentialSolutionListEvaluator<DoubleSolution>();
			} else {
				evaluator = new MultithreadedSolutionListEvaluator<DoubleSolution>(this.maxThreadsForMetric, problem);
			}
			Algorithm<DoubleSolution> algorithm = new myStandardPSO2011(problem, swarmSize, Integer.MAX_VALUE,
					numberOfParticlesToInform, evaluator, executionTimeLimit);

			// The watcher thread runs alongside the algorithm with the given save interval and is
			// interrupted once execute returns.
			SingleResultWatcher rwatch = new SingleResultWatcher(algorithm, outFileName, this.saveInterval);
			rwatch.start();

			AlgorithmRunner algorithmRunner = new AlgorithmRunner.Executor(algorithm).execute();

			rwatch.interrupt();

			// getResult yields one DoubleSolution here, wrapped in a one-element list for
			// printing.
			List<DoubleSolution> population = new ArrayList<>(Arrays.asList(algorithm.getResult()));
			long computingTime = algorithmRunner.getComputingTime();

			JMetalLogger.logger.info("JMetal solutions created (" + outFileName + "): " + problem.getNumSolutions());

			JMetalLogger.logger.info("Total execution time (" + outFileName + "): " + computingTime + "ms");

			rwatch.print(population, outFileName);

		} catch (Exception e) {
			System.out.println("Ending thread: " + swarmSize + " " + numberOfParticlesToInform);
			System.out.println("with error: ");
			System.out.println(e.getMessage());

		}
		System.out.println("Ending thread: " + swarmSize + " " + numberOfParticlesToInform);

		// Only main waits on syncThread, so one notify is enough to let it start the next worker.
		synchronized (syncThread) {
			this.currentThreads--;
			syncThread.notify();
		}

	}

	/**
	 * Each line holds space-separated variable values; they are written into a fresh solution,
	 * which is then evaluated. A path of "." or a file that does not exist does nothing.
	 */
	private void readAndCreateSolutions(String solutionInitialFile, AbstractProblemGeoriskObjParameter problem) {
		File popFile = new File(solutionInitialFile);
		LineIterator itPop;
		if (!solutionInitialFile.equals(".") && popFile.exists()) {
			itPop = null;

			try {
				itPop = FileUtils.lineIterator(new File(solutionInitialFile), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {

				while (itPop.hasNext()) {
					DoubleSolution solution = problem.createSolution();

					String[] lineR = itPop.nextLine().split(" ");
					for (int i = 0; i < lineR.length; i++) {
						solution.getVariables().set(i, Double.parseDouble(lineR[i]));
					}
					problem.evaluate(solution);
				}

			} finally {
				itPop.close();
			}
		}
	}

	/**
	 * Parses the same space-separated format into plain lists appended to populationInicial. A
	 * path of "." or a file that does not exist leaves the list unchanged.
	 */
	private void readSolutions(String populationInitialFile, ArrayList<ArrayList<Double>> populationInicial) {
		File popFile = new File(populationInitialFile);
		LineIterator itPop;
		if (!populationInitialFile.equals(".") && popFile.exists()) {
			itPop = null;

			try {
				itPop = FileUtils.lineIterator(new File(populationInitialFile), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {

				while (itPop.hasNext()) {
					ArrayList<Double> solution = new ArrayList<Double>();

					String[] lineR = itPop.nextLine().split(" ");
					for (int i = 0; i < lineR.length; i++) {
						solution.add(i, Double.parseDouble(lineR[i]));
					}
					populationInicial.add(solution);
				}

			} finally {
				itPop.close();
			}
		}

	}

}
