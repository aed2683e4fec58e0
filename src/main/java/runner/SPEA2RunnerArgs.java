/*
 * Loads a test set of user-item examples and launches one SPEA2 tuning run per replication and
 * parameter combination, each on its own thread. The examples come from two parallel files, and
 * item features are read as well; from these the runner builds RankSys preference and feature
 * data. main parses positional arguments and fills the static feature and key lists that every run
 * shares, then starts threads while a counter guarded by syncThread stays below a cap. Each
 * TunningRunnable calls startMain, which builds metrics, problem, operators and the algorithm,
 * runs them, writes results, then decrements the counter and notifies the launcher. main finally
 * joins every started thread.
 */
package runner;

import builder.mySPEA2;
import builder.mySPEA2Builder;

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

import java.io.File;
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

import utils.Example;
import utils.Output;
import utils.ResultWatcher;

/**
 * Each problem built in startMain receives this runner instance along with the shared features and
 * keys.
 */
public class SPEA2RunnerArgs extends AbstractAlgorithmRunner implements AbstractRunner{

	/**
	 * One example per line of the test feature file, in file order and parallel to keys; filled
	 * once in main before any run thread starts, then shared by all of them.
	 */
	private static ArrayList<Example> features;
	private static ArrayList<String> keys;
	/**
	 * Holds the largest feature index seen, not the count of distinct indices, and is used as the
	 * number of decision variables.
	 */
	private static Integer numberOfVariables;
	/**
	 * Static, so every startMain call overwrites it with the size of its own metric map.
	 */
	private static Integer numberOfObjectives;
	private String idsMetrics;
	private int cutoff;
	private double threshold;
	private long executionTimeLimit;
	private int saveInterval;
	private SimpleFastPreferenceData<Long, Long> testData;
	private String itensAttributes;
	private String datasetPath;
	private String paramDiscountMode;
	private String outPath;
	private String nameOutput;
	/**
	 * Runs started but not yet finished; changed only inside blocks synchronized on syncThread.
	 */
	private int currentThreads;
	private final Object syncThread = new Object();
	private int maxThreadsPrincipal;
	private int maxThreadsForSolution;
	/**
	 * 1 reads an initial population from this replication's folder, 0 reads it from the R0 folder,
	 * and any other value starts without one.
	 */
	private int populationInitialRun;
	private SimpleFeatureData<Long, Long, Double> featureData;
	private int type_of_georisk;
	private static ReentrantLock lock;
		
		
	/**
	 * Builds a fresh metric map from the stored settings on each call, and returns null if reading
	 * fails with an IOException.
	 */
	@Override
	public LinkedHashMap<String, SystemMetric<Long, Long>> getSysMetrics() {

		try {
			return createSysMetrics(idsMetrics, cutoff, threshold, this.testData, itensAttributes,
					this.paramDiscountMode, this.featureData);
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Binary relevance and NDCG relevance share one threshold over testData, and the cosine
	 * distance works on item features; paramsMetric.getMetrics fills the ordered map from the id
	 * string, so objective order and count follow its insertions.
	 */
	private static LinkedHashMap<String, SystemMetric<Long, Long>> createSysMetrics(String argArrayIdsParameter, int cutoff,
			double threshold, FastPreferenceData<Long, Long> testData, String itensAttributes, String paramDiscountMode, SimpleFeatureData<Long, Long, Double> featureData) throws IOException {

		BinaryRelevanceModel<Long, Long> binRel = new BinaryRelevanceModel<>(false, testData, threshold);
		RankingDiscountModel disc = paramsDiscount.getDiscountModel(paramDiscountMode);
		NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance = new NDCG.NDCGRelevanceModel<>(false, testData, threshold);
		
		int numUsers = testData.numUsersWithPreferences();

		LinkedHashMap<String, SystemMetric<Long, Long>> sysMetrics = new LinkedHashMap<>();
		
		CosineFeatureItemDistanceModel<Long, Long> dist =  new CosineFeatureItemDistanceModel<>(featureData);
				
		paramsMetric.getMetrics(argArrayIdsParameter, sysMetrics, cutoff, threshold, numUsers, disc, ndcgRelevance, binRel, dist, testData);
	
		
		return sysMetrics;
	}
	
	/**
	 * Expects 25 positional arguments in a fixed order; fewer raise ArrayIndexOutOfBoundsException
	 * before any file is read.
	 */
	public void main(String[] args) throws Exception {
		int argIndex = 0;

		lock = new ReentrantLock();
		
		this.datasetPath = args[argIndex++];
		String dadosPath = args[argIndex++];
		String featuresPath = args[argIndex++];
		this.outPath = args[argIndex++]; 
	
		String itensAttributesFile = args[argIndex++];
		String featuresFile = args[argIndex++];
		String keysFile = args[argIndex++];
		this.nameOutput = args[argIndex++];

		this.idsMetrics = args[argIndex++];
		this.threshold = Double.parseDouble(args[argIndex++]);
		this.cutoff = Integer.parseInt(args[argIndex++]);
		this.executionTimeLimit = Long.parseLong(args[argIndex++]);
		this.saveInterval = Integer.parseInt(args[argIndex++]);
		
		String listPopulations = args[argIndex++];
		String crossoverParams = args[argIndex++];
		String mutationParams = args[argIndex++];
		String selectionParams = args[argIndex++];
		
		
		String listCombinations = args[argIndex++];
		
		this.paramDiscountMode = args[argIndex++];
		this.maxThreadsForSolution = Integer.parseInt(args[argIndex++]);
		this.maxThreadsPrincipal = Integer.parseInt(args[argIndex++]);
		
		int startReplications = Integer.parseInt(args[argIndex++]);
		int endReplications = Integer.parseInt(args[argIndex++]);
		this.populationInitialRun = Integer.parseInt(args[argIndex++]);	
		this.type_of_georisk = Integer.parseInt(args[argIndex++]);
		
		
		this.currentThreads = 0;
		numberOfVariables = 0;
		numberOfObjectives = 0;
		
		// Paths are joined by plain concatenation, so directory arguments need a trailing
		// separator, e.g. "data/" + "feat/" + "test.txt".
		String testDataPath = this.datasetPath+featuresPath+featuresFile;
		
		this.itensAttributes = this.datasetPath+dadosPath+itensAttributesFile;
		String testKeys = this.datasetPath+featuresPath+keysFile;

		features = new ArrayList();
		keys = new ArrayList();

		
		Stream<Long> userStream = null; 
		Stream<Long> itemStream = null; 
		Set<Long> users = new HashSet<>();
		Set<Long> items = new HashSet<>();
		
		ArrayList<Tuple3<Long, Long, Double>> ratings = new ArrayList<>();
							
		// The two files are read in lockstep, so key line i pairs with feature line i; the loop
		// ends with the key file, and a shorter feature file makes nextLine throw
		// NoSuchElementException.
		LineIterator it = FileUtils.lineIterator(new File(testDataPath), "UTF-8");
		LineIterator itKeys = FileUtils.lineIterator(new File(testKeys), "UTF-8");
		try {
			
			while (itKeys.hasNext()) {
				String[] line = itKeys.nextLine().split(",");
				// A feature line holds the target rating, then index:value pairs; "4.0 1:0.5
				// 3:nan" gives target 4.0 and features {1=0.5, 3=0.0}, and raises
				// numberOfVariables to at least 3.
				String[] lineR = it.nextLine().split(" ");
				
				String user = line[0];
				String item = line[1];
				Double rating = Double.parseDouble(lineR[0]);
				
				Example example = new Example();
				example.setTargetValue(Double.valueOf(lineR[0]));
				HashMap<Integer, Double> f = new HashMap();
				for (int v = 1; v < lineR.length; v++) {
					String[] parse = lineR[v].split(":");
					
					int n = Integer.parseInt(parse[0]);
					if(n > numberOfVariables) {
						numberOfVariables = n;
					}
					
					// "nan" is mapped to 0.0 because Double.valueOf accepts only "NaN" and would
					// throw on the lowercase form.
					f.put(n, Double.valueOf(parse[1].equals("nan") ? "0.0" : parse[1]));
				}
				example.setFeatures(f);

				features.add(example);

				// The "user,item" key is stored at the same position as its example, keeping keys
				// and features aligned.
				String keyTest = user + "," + item;
				keys.add(keyTest);
				
				// User and item ids must parse as longs; the sets keep each id once for the
				// indexes.
				ratings.add(new Tuple3<Long, Long, Double>(Long.parseLong(user), Long.parseLong(item),rating));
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
		
		FastUserIndex<Long> userIndex = SimpleFastUserIndex.load(userStream);
		FastItemIndex<Long> itemIndex = SimpleFastItemIndex.load(itemStream);
		this.testData = SimpleFastPreferenceData.load(ratingsStream, userIndex, itemIndex);
		// Item features come from the attributes file, with item ids and feature ids both parsed
		// as longs; the cosine distance model reads this data.
		this.featureData =  SimpleFeatureData.load(SimpleFeaturesReader.get().read(this.itensAttributes, Parsers.lp, Parsers.lp));
		

		// Lists are split on "/". A combination has the form "name;pop;cross;mut;sel", with each
		// number indexing a list. With populations "50/100", combination "c1;1;2;0;0" runs
		// population 100, the third crossover entry and the first mutation and selection entries.
		String[] splittedPopulations = listPopulations.split("/");
		
		
		String[] splittedCrossovers = crossoverParams.split("/");
		String[] splittedMutations = mutationParams.split("/");
		String[] splittedSelections = selectionParams.split("/");
		
		String[] splittedCombinations = listCombinations.split("/");
		
		List<Thread> myThreads = new ArrayList<>();
		// Both replication bounds are inclusive, so the launcher starts (end - start + 1) times
		// the number of combinations runs.
		for(int replic = startReplications; replic <= endReplications; replic++) {
		
			for(String tempCombination: splittedCombinations) {
					
				String[] tempSplitComb = tempCombination.split(";");
				
					
				// If the wait is interrupted, only this combination's launch is skipped, and the
				// loop moves on.
				try {
									
					// wait releases the monitor until startMain's notify arrives; the while loop
					// rechecks the cap after each wake-up. The counter is raised under the same
					// monitor, so the next check sees it.
					synchronized (this.syncThread) {

						while (!canContinue()) {
							this.syncThread.wait();
						}
												
						Thread t = new Thread(new TunningRunnable(splittedCrossovers[Integer.parseInt(tempSplitComb[2])], splittedMutations[Integer.parseInt(tempSplitComb[3])], splittedSelections[Integer.parseInt(tempSplitComb[4])], replic, Integer.valueOf( splittedPopulations[Integer.parseInt(tempSplitComb[1])] ) , tempSplitComb[0]));
						
							
						System.out.println("Starting thread: " + splittedCrossovers[Integer.parseInt(tempSplitComb[2])] + " "
								+ splittedMutations[Integer.parseInt(tempSplitComb[3])] + " " + splittedSelections[Integer.parseInt(tempSplitComb[4])] + " " + splittedPopulations[Integer.parseInt(tempSplitComb[1])] + " ");
						t.start();
											
						myThreads.add(t);
	
						this.currentThreads += 1;
					}
				} catch (InterruptedException e) {
				}
			}
		}
		
		// main returns only after every started run has ended.
		for (Thread currentThread : myThreads) {
			currentThread.join();
		}
	}


	/**
	 * True while fewer runs than maxThreadsPrincipal are active; with a cap of 0 or less, the
	 * first launch waits indefinitely because no run exists to notify.
	 */
	private boolean canContinue() {
		return this.maxThreadsPrincipal > this.currentThreads;
	}
 
	
	/**
	 * Carries one run's operator strings, replication number, population size and combination name
	 * to startMain.
	 */
	public class TunningRunnable implements Runnable{

		private Integer numberOfReplication;
		private String crossoverParams;
		private String mutationParams;
		private String selectionParams;
		private String nameCombination;
		private Integer tamPopulation;
		
		
		TunningRunnable(String crossoverParams, String mutationParams, String selectionParams, Integer numberOfReplication, Integer tamPopulation, String nameCombination){
			this.crossoverParams = crossoverParams;
			this.mutationParams = mutationParams;
			this.selectionParams = selectionParams;
			this.numberOfReplication = numberOfReplication;
			this.tamPopulation = tamPopulation;
			this.nameCombination = nameCombination;
		}
		
		
		@Override
		public void run() {
			
			
			// The output prefix is the base name followed by the combination name, e.g. "out" +
			// "c1" gives "outc1".
			String prefix = SPEA2RunnerArgs.this.nameOutput+this.nameCombination;
			
			// The replication folder is datasetPath + outPath + "R<n>/", e.g. ".../R3/" for
			// replication 3. mkdirs creates any missing parents, and its result is ignored.
			File theFile = new File(SPEA2RunnerArgs.this.datasetPath+ SPEA2RunnerArgs.this.outPath + "R" + this.numberOfReplication .toString() + "/");

			if (!theFile.exists()) {
				theFile.mkdirs();
			}
						
			// startMain gets outPath and "R3/" separately and rebuilds the same folder path from
			// them.
			SPEA2RunnerArgs.this.startMain(this.crossoverParams, this.mutationParams, this.selectionParams, prefix, tamPopulation, SPEA2RunnerArgs.this.outPath, "R" + this.numberOfReplication.toString() + "/");		

		}
		
		
	}
	
	

	private void startMain(String crossoverParams, String mutationParams, String selectionParams, String nameOutput, Integer tamPopulation, String outPath, String replication) {
								
		
		try {
			// For example, "data/" + "out/" + "R3/" + "outc1"; the initial-population files add
			// suffixes to this name.
			String outFileName = this.datasetPath + outPath  + replication + nameOutput;

			// The same list goes to the builder, the ResultWatcher and Output, which all work with
			// Pareto solutions.
			List<DoubleSolution> paretoSolutionList = new ArrayList<>();
			
	    	 		 	      	
			Map<String, SystemMetric<Long, Long>> sysMetrics = null;

			try {
				// Each run builds its own metric objects; on an IOException sysMetrics stays null,
				// and the next line's NullPointerException lands in the outer catch.
				sysMetrics = createSysMetrics(idsMetrics, cutoff, threshold, this.testData, this.itensAttributes, this.paramDiscountMode, this.featureData);
			} catch (IOException e) {
				e.printStackTrace();
			}
			

			numberOfObjectives = sysMetrics.size();

			AbstractProblemGeoriskObjParameter problem = new AbstractProblemGeoriskObjParameter<>(numberOfVariables, numberOfObjectives, features, keys, this);

			CrossoverOperator crossover = paramsCrossover.getCrossover(crossoverParams);

			MutationOperator mutation = paramsMutation.getMutation(mutationParams);

			SelectionOperator selection = paramsSelection.getSelection(selectionParams);

													
			ArrayList<ArrayList<Double>> populationInicial = null;
			// Mode 1 looks for "-VAR.tsv" and "-PF-VAR.tsv" beside this run's output, and mode 0
			// looks under R0 with the same name.
			if(this.populationInitialRun == 1 || this.populationInitialRun == 0) {										
				populationInicial = new ArrayList<>();
				
				String populationInitialFile = outFileName+"-VAR.tsv";
				String paretoInitialFile = outFileName+"-PF-VAR.tsv";

				if(this.populationInitialRun == 0) {
					populationInitialFile = this.datasetPath + outPath + "R0/" + nameOutput+"-VAR.tsv";
					paretoInitialFile = this.datasetPath + outPath + "R0/" + nameOutput+"-PF-VAR.tsv";
					
				}
				
				// A missing file or the path "." leaves the list empty but not null.
				readSolutions(populationInitialFile, populationInicial);
				// The solutions built from the Pareto file are not kept here. Only the
				// createSolution and evaluate calls on problem act on them.
				readAndCreateSolutions(paretoInitialFile, problem);
												
			}
			
			// The iteration cap is Integer.MAX_VALUE, so the time limit is the other stop setting
			// the builder receives.
			mySPEA2 algorithm = new mySPEA2Builder<>(problem, 
					crossover, mutation, this.maxThreadsForSolution, populationInicial, this.type_of_georisk, paretoSolutionList)
	                .setSelectionOperator(selection)
	    	        .setMaxIterations(Integer.MAX_VALUE)
	                .setPopulationSize(tamPopulation)
	                .setExecutionTimeLimit(executionTimeLimit)
	                .build();
			
			// The watcher runs alongside execute and is interrupted once execute returns.
			ResultWatcher rwatch = new ResultWatcher(algorithm,outFileName,saveInterval, paretoSolutionList);
			
			rwatch.start();

			AlgorithmRunner algorithmRunner = new AlgorithmRunner.Executor(algorithm).execute();

			rwatch.interrupt();

			List<DoubleSolution> population = algorithm.getPopulation();

			long computingTime = algorithmRunner.getComputingTime();

			JMetalLogger.logger.info("JMetal solutions created (" + outFileName + "): " + problem.getNumSolutions());
			JMetalLogger.logger.info("Total execution time (" + outFileName + "): " + computingTime + "ms");

						
			// Writes the final population together with the collected Pareto solutions under
			// outFileName.
			Output.printSolutionSet(population, paretoSolutionList, outFileName);
			
		} catch (Exception e) {
			System.out.println("Ending thread: " + crossoverParams + " " + mutationParams + " " + selectionParams);
			System.out.println("with error: ");
			System.out.println(e.getMessage());
		}
			
		
		// After an error this line prints a second "Ending thread" message.
		System.out.println("Ending thread: " + crossoverParams + " " + mutationParams + " " + selectionParams);

		// The decrement and notify must share the launcher's monitor; otherwise main could miss
		// the wake-up and stay blocked in wait.
		synchronized (this.syncThread) {
			this.currentThreads -= 1;
			this.syncThread.notify();
		}

	}


	/**
	 * Each line supplies space-separated variable values in order; a line with more values than
	 * the solution has variables throws at set(i).
	 */
	private void readAndCreateSolutions(String solutionInitialFile, AbstractProblemGeoriskObjParameter problem) {
		File popFile = new File(solutionInitialFile);
		// The path "." is treated the same as a missing file.
		if(!solutionInitialFile.equals(".") && popFile.exists()) {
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
	 * Each line becomes one list of doubles appended to populationInicial, e.g. "0.1 0.5 2" gives
	 * [0.1, 0.5, 2.0].
	 */
	private void readSolutions(String populationInitialFile, ArrayList<ArrayList<Double>> populationInicial) {
		File popFile = new File(populationInitialFile);
		if(!populationInitialFile.equals(".") && popFile.exists()) {
			LineIterator itPop = null;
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
						
						solution.add(i,Double.parseDouble(lineR[i]));
					}
					
					
					populationInicial.add(solution);
				}
		
					
			} finally {
				itPop.close();
			}
		}
		
	}

	
}
