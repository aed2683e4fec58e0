/*
 * Reads test user-item pairs with sparse feature vectors, builds RankSys preference data and item
 * features from them, then starts one worker thread per matching Pareto-front file in each
 * replication folder. Each worker reads the front's weight vectors, scores every test pair as a
 * weighted sum of its features, ranks each user's items and evaluates every configured metric per
 * user. It then writes two files mapping each user to the weights of the solution that scores
 * best: one by a weighted sum of that user's metric values, one by the GeoriskPerSolution result.
 * main fills the shared static lists and counts before any worker starts, and a counter guarded by
 * syncThread caps how many workers run at once.
 */
package runner;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.core.feature.SimpleFeatureData;
import es.uam.eps.ir.ranksys.fast.index.FastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.FastUserIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastUserIndex;
import es.uam.eps.ir.ranksys.fast.preference.FastPreferenceData;
import es.uam.eps.ir.ranksys.fast.preference.SimpleFastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.AverageRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.basic.NDCG;
import es.uam.eps.ir.ranksys.metrics.rank.RankingDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;
import es.uam.eps.ir.ranksys.novdiv.distance.CosineFeatureItemDistanceModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import metrics.GeoriskPerSolution;
import metrics.GeoriskSolution;
import metrics.GiniSolution;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.jooq.lambda.tuple.Tuple3;
import org.ranksys.core.util.tuples.Tuple2od;
import org.ranksys.formats.feature.SimpleFeaturesReader;
import org.ranksys.formats.parsing.Parser;
import org.ranksys.formats.parsing.Parsers;

import params.paramsDiscount;
import params.paramsMetric;

import utils.Example;
import utils.IdDoubleComparator;

/**
 * Takes as input a list of solutions, with their weights, and outputs files that map
 * each user to the best solution (weights) within a Pareto Front obtained in the training
 * process of a multi-objective optimization algorithm.
 */
@SuppressWarnings("Duplicates")
public class SelectBestSolutionsRunner<U, I> {

    //Features from dataset
    private static ArrayList<Example> features; // Features
    /**
     * Holds "user,item" strings in the same order as features, so index i of both lists refers to
     * the same test line; workers split them back into user and item.
     */
    private static ArrayList<String> keys; // Key (user,item)

    /**
     * Static and shared with every worker: numberOfVariables is the largest feature index read
     * from the test file, and numberOfObjectives is the number of ';'-separated metric ids.
     */
    private static Integer numberOfVariables, numberOfObjectives;
    /**
     * A ';'-separated list of metric ids; the part of each entry before ':' is parsed as an
     * integer and passed to paramsMetric.getDescription.
     */
    private String idsMetrics;
    /**
     * A front file is processed only if its name starts with this prefix.
     */
    private String configuration;

    //Cutoff
    private int cutoff;

    //User-item threshold
    private double threshold;

    //RankSys data
    private SimpleFastPreferenceData<Long, Long> testData;

    //Path to item attributes file
    private String itensAttributes;

    //Dataset path
    private String datasetPath;

    //NDCG parameters
    private String paramDiscountMode;

    //Genaral path for the experiments
    private String outPath;
    /**
     * Split on ';': part 0 names the weighted-sum output and part 1 the georisk output, each
     * replacing "PF-VAR.tsv" in the input file name.
     */
    private String nameOutput;

    /**
     * Counts workers started but not yet finished; it is read and changed only while holding
     * syncThread.
     */
    private int currentThreads;
    /**
     * Lock and monitor together: main waits on it when all slots are taken, and each worker
     * notifies it when it exits.
     */
    private final Object syncThread = new Object();//Synchronize threads

    //Max number of threads allowed per dataset
    private int maxThreadsPrincipal;
    
    /**
     * Item attributes loaded in main, used by the cosine distance model inside the metrics.
     */
    private SimpleFeatureData<Long, Long, Double> featureData;
    /**
     * Passed unchanged to GeoriskPerSolution for each user.
     */
    public double alpha_georisk;
    /**
     * A ';'-separated list of weights; entry k multiplies the metric at position k of idsMetrics,
     * so it needs at least as many entries as idsMetrics.
     */
    public String weightsSum;


    /**
     * Creates the system metrics identified by the given ids.
     *
     * @param argArrayIdsParameter : Ids of the metrics to be created
     * @param cutoff               : Cutoff of the metrics
     * @param threshold            : User-item relevance threshold
     * @param testData             : Test preference data
     * @param itensAttributes      : Path to the item attributes file
     * @param paramDiscountMode    : Discount model of the ranking
     * @param featureData          : Item feature data
     * @return Map from metric name to metric
     * @throws IOException
     */
    private static LinkedHashMap<String, SystemMetric<Long, Long>> createSysMetrics(String argArrayIdsParameter, int cutoff,
                                                                                    double threshold, FastPreferenceData<Long, Long> testData, String itensAttributes,
                                                                                    String paramDiscountMode, SimpleFeatureData<Long, Long, Double> featureData) throws IOException {

        // Relevance for precision- and recall-style metrics, decided by comparing each test rating
        // with threshold.
        BinaryRelevanceModel<Long, Long> binRel = new BinaryRelevanceModel<>(false, testData, threshold); // Precision/Recall

        // The ranking discount is chosen by name through paramsDiscount.
        RankingDiscountModel disc = paramsDiscount.getDiscountModel(paramDiscountMode);

        // Graded relevance for NDCG, built from the same test data and threshold as binRel.
        NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance = new NDCG.NDCGRelevanceModel<>(false, testData, threshold);

        // Users with at least one test preference, passed to metrics that average over users.
        int numUsers = testData.numUsersWithPreferences();

        // Insertion order is kept, and the worker relies on it: the k-th metric in iteration order
        // fills meanObj[k] and objective k.
        LinkedHashMap<String, SystemMetric<Long, Long>> sysMetrics = new LinkedHashMap<String, SystemMetric<Long, Long>>();

        // Cosine distance between item feature vectors, for metrics that measure how different the
        // recommended items are.
        CosineFeatureItemDistanceModel<Long, Long> dist = new CosineFeatureItemDistanceModel<>(featureData);

        // paramsMetric fills sysMetrics in place from the id list, using the models built above.
        paramsMetric.getMetrics(argArrayIdsParameter, sysMetrics, cutoff,
                threshold, numUsers, disc, ndcgRelevance, binRel, dist, testData);

        // A new map is built on every call; the worker calls this once per solution, so no metric
        // object is shared between solutions or threads.
        return sysMetrics;
    }

    /**
     * Read the main parameters and execute the methodology.
     *
     * @param args : List of parameters.
     * @throws Exception
     */
    public void main(String[] args) throws Exception {
        // Reads 18 positional arguments in a fixed order; fewer arguments throw
        // ArrayIndexOutOfBoundsException.
        int argIndex = 0;
        this.datasetPath = args[argIndex++];
        // Paths are joined by plain concatenation below, so the directory parts must end with a
        // separator.
        String dadosPath = args[argIndex++];
        String featuresPath = args[argIndex++];
        this.outPath = args[argIndex++];
        String itensAttributesFile = args[argIndex++];
        String featuresFile = args[argIndex++];
        String keysFile = args[argIndex++];

        this.nameOutput = args[argIndex++];
        this.configuration = args[argIndex++];
        this.idsMetrics = args[argIndex++];
        this.threshold = Double.parseDouble(args[argIndex++]);
        this.cutoff = Integer.parseInt(args[argIndex++]);
        this.paramDiscountMode = args[argIndex++];
        // Must be at least 1; with 0, canContinue is never true and the wait loop below never
        // ends.
        this.maxThreadsPrincipal = Integer.parseInt(args[argIndex++]);
        // startReplications and endReplications form an inclusive range of folders named R<n>/.
        int startReplications = Integer.parseInt(args[argIndex++]);
        int endReplications = Integer.parseInt(args[argIndex++]);
        this.alpha_georisk = Double.parseDouble(args[argIndex++]);    
        this.weightsSum = args[argIndex++];
        
        // numberOfVariables starts at 0 and is raised to the largest feature index read below.
        this.currentThreads = 0;
        numberOfVariables = 0;
        numberOfObjectives = 0;

        //Path for test data file
        String testDataPath, testKeys;

        //Path to test data file
        testDataPath = this.datasetPath + featuresPath + featuresFile;

        //Path to item attributes file
        this.itensAttributes = this.datasetPath + dadosPath + itensAttributesFile;

        //Path to user-item file
        testKeys = this.datasetPath + featuresPath + keysFile;

        // The static lists are replaced here and only read by the workers started later.
        features = new ArrayList<Example>();
        keys = new ArrayList<String>();

        //Set to identify the necessary users and items
        Stream<Long> userStream = null, itemStream = null;
        // Sets drop repeated ids so each user and item enters its index once.
        Set<Long> users = new HashSet<>();
        Set<Long> items = new HashSet<>();

        // Read data as ranksys Framework
        ArrayList<Tuple3<Long, Long, Double>> ratings = new ArrayList<Tuple3<Long, Long, Double>>();
        String[] line, lineR;
        Double rating;
        String user, item;
        String parse[];

        // The two files are read in step: line i of the keys file belongs to line i of the test
        // file.
        LineIterator testLines = FileUtils.lineIterator(new File(testDataPath), "UTF-8");
        LineIterator keyLines = FileUtils.lineIterator(new File(testKeys), "UTF-8");
        try {
            HashMap<Integer, Double> featureValues;
            // The keys file drives the loop; if the test file has fewer lines, nextLine throws
            // NoSuchElementException, and any extra test lines are ignored.
            while (keyLines.hasNext()) {
                // Only the first two comma-separated fields, user and item, are used.
                line = keyLines.nextLine().split(",");
                // A test line is space-separated: a target value followed by "index:value" tokens.
                lineR = testLines.nextLine().split(" ");

                // Read User-Item relation
                user = line[0];
                item = line[1];
                // The first token is both the Example target and the rating given to RankSys.
                rating = Double.parseDouble(lineR[0]);

                // Read class
                Example example = new Example();
                example.setTargetValue(Double.valueOf(lineR[0]));

                // Read Features
                featureValues = new HashMap<>();

                // Example: "3 1:0.5 4:nan" gives target 3.0, features {1:0.5, 4:0.0}, and raises
                // numberOfVariables to at least 4.
                for (int v = 1; v < lineR.length; v++) {
                    parse = (lineR[v]).split(":");
                    int featureIndex = Integer.parseInt(parse[0]);
                    // Taking the maximum over all lines means a line that skips indices still
                    // pairs with the full weight vector.
                    if (featureIndex > numberOfVariables) {
                        numberOfVariables = featureIndex;
                    }

                    // The literal "nan" becomes 0.0; any other value that is not a number throws
                    // NumberFormatException.
                    featureValues.put(featureIndex, Double.valueOf(parse[1].equals("nan") ? "0.0" : parse[1]));
                }

                example.setFeatures(featureValues);
                features.add(example);

                String keyTest = user + "," + item;
                keys.add(keyTest);

                // User and item ids must parse as long, or NumberFormatException ends main.
                Tuple3<Long, Long, Double> tuple = new Tuple3<Long, Long, Double>(Long.parseLong(user), Long.parseLong(item), rating);
                ratings.add(tuple);

                users.add(Long.parseLong(user));
                items.add(Long.parseLong(item));
            }
        } finally {
            // Both iterators are closed in finally, so the files are released even when a line
            // fails to parse.
            testLines.close();
            keyLines.close();
        }

        // Each stream is consumed once by the index loader below.
        userStream = users.stream();
        itemStream = items.stream();

        Stream<Tuple3<Long, Long, Double>> ratingsStream = ratings.stream();

        FastUserIndex<Long> userIndex = SimpleFastUserIndex.load(userStream);
        FastItemIndex<Long> itemIndex = SimpleFastItemIndex.load(itemStream);
        // Test preferences hold every rating read, keyed through the two indexes.
        this.testData = SimpleFastPreferenceData.load(ratingsStream, userIndex, itemIndex);

        // Read Features
        featureData = SimpleFeatureData.load(
                SimpleFeaturesReader.get()
                        .read(this.itensAttributes, Parsers.lp, Parsers.lp)
        );

        // meanObj is sized by this count and indexed in metric order, so it must equal the number
        // of metrics paramsMetric creates.
        numberOfObjectives = (this.idsMetrics).split(";").length;

        // Runnig all files in the folder
        List<Thread> myThreads = new ArrayList<>();
        for (int idReplic = startReplications; idReplic <= endReplications; idReplic++) {
            // Front files of replication n are looked up in datasetPath + outPath + "R<n>/".
            String finalPath = this.datasetPath + this.outPath + "R" + Integer.toString(idReplic) + "/";
            ArrayList<File> listOfFiles = new ArrayList<File>();
            File folder = new File(finalPath);
            // listFiles returns null when the folder is missing or not a directory; such
            // replications are skipped.
            if (folder.listFiles() != null) {
                listOfFiles.addAll(Arrays.asList(folder.listFiles()));

                for (File file : listOfFiles) {
                    // A file is processed only if it passes every filter below; this one skips
                    // DS_Store metadata files.
                    if (file.getName().contains("DS_Store")) {
                        continue;
                    }

                    //Select only files of the given configuration
                    if (!file.getName().startsWith(this.configuration)) {
                        continue;
                    }

                    // Files starting with "SO_" are excluded even when they match the
                    // configuration prefix.
                    if (file.getName().startsWith("SO_")) {
                        continue;
                    }

                    //Remove permutation solutions
                    if (file.getName().contains("-seq_")) {
                        continue;
                    }


                    // If featuresFile holds one of the six feature-set tags, the front file must
                    // hold the same tag: with "x-HR-sel.txt", "cfg-HR-sel-PF-VAR.tsv" passes and
                    // "cfg-FWLS-sel-PF-VAR.tsv" is skipped. A featuresFile with no tag filters
                    // nothing.
                    if ((featuresFile.contains("HR-all") && !file.getName().contains("HR-all")) ||
                            (featuresFile.contains("FWLS-all") && !file.getName().contains("FWLS-all")) ||
                            (featuresFile.contains("STREAM-all") && !file.getName().contains("STREAM-all")) ||
                            (featuresFile.contains("HR-sel") && !file.getName().contains("HR-sel")) ||
                            (featuresFile.contains("FWLS-sel") && !file.getName().contains("FWLS-sel")) ||
                            (featuresFile.contains("STREAM-sel") && !file.getName().contains("STREAM-sel"))) {
                        continue;
                    }

                    // Only Pareto-front variable files pass; the worker later builds output names
                    // by replacing "PF-VAR.tsv" in this name.
                    if (!file.getName().contains("-PF-VAR.tsv")) {
                        continue;
                    }

                    // wait releases the lock so a finishing worker can decrement and notify; the
                    // while loop re-checks the count after each wake-up.
                    synchronized (this.syncThread) {
                        //Thread control
                        while (!canContinue()) {
                            this.syncThread.wait();
                        }

                        // TunningRunnable is an inner class, so it reads this instance's fields
                        // such as cutoff, idsMetrics and weightsSum.
                        Thread t = new Thread(new TunningRunnable(finalPath, file));

                        System.out.println("Starting thread: " + finalPath);

                        t.start();

                        myThreads.add(t);
                        // The count is raised under the same lock the worker lowers it under, so
                        // the two never race.
                        this.currentThreads++;
                    }
                }
            }
        }

        // Joining every worker makes main return only after all output files are written.
        for (Thread currentThread : myThreads) {
            currentThread.join();
        }
    }

    /**
     * Handles one front file: evaluates all its solutions, then writes the two per-user
     * best-solution files.
     */
    public class TunningRunnable implements Runnable {

        private String finalPath;
        private File file;

        TunningRunnable(String finalPath, File file) {
            this.finalPath = finalPath;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                // Recover all solutions (weights) in the frontier
                ArrayList<itemSolutionList> allSolutions = new ArrayList<itemSolutionList>();
                // If the path is "." or the file is missing, the list stays empty and the later
                // allSolutions.get(0) throws.
                readSolutions(this.finalPath + this.file.getName(), allSolutions, numberOfObjectives);

                // Rebuilt for every solution; after the loop it holds the last solution's
                // rankings, whose user order gives listKeys.
                LinkedHashMap<U, ArrayList<Tuple2od<I>>> usersScores = new LinkedHashMap<>();

                // Each solution gets fresh metrics and fresh rankings, so results of one solution
                // do not leak into the next.
                for (int indexSol = 0; indexSol < allSolutions.size(); indexSol++) {
                    itemSolutionList solution = allSolutions.get(indexSol);

                    // Create metrics
                    Map<String, SystemMetric<Long, Long>> sysMetrics = null;
                    try {
                        sysMetrics = createSysMetrics(idsMetrics, cutoff, threshold, testData, itensAttributes,
                                paramDiscountMode, featureData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Initialize the scores of each user
                    usersScores = new LinkedHashMap<>();

                    // The same index reads features and keys, pairing each feature vector with its
                    // user and item.
                    for (int index = 0; index < features.size(); index++) {
                        String[] strKeys = keys.get(index).split(",");
                        double score = 0.0;

                        // Feature indices start at 1 and weights start at 0, so weight var-1 pairs
                        // with feature var. With weights [0.2, 0.5] and features {1:1.0, 2:0.4}, the
                        // score is 0.2*1.0 + 0.5*0.4 = 0.4. An index the line left out counts 0.
                        for (int var = 1; var <= numberOfVariables; var++) {
                            score += solution.getVariableValue(var - 1) * features.get(index).getFeatures().getOrDefault(var, 0.0);
                        }

                        Parser<U> uParser = (Parser<U>) Parsers.lp;
                        Parser<I> iParser = (Parser<I>) Parsers.lp;

                        U Uuser = uParser.parse(strKeys[0]);
                        I Iitem = iParser.parse(strKeys[1]);

                        Tuple2od<I> idDouble = new Tuple2od<>(Iitem, score);
                        // A user gets a list on first appearance, so the LinkedHashMap keeps users
                        // in the order they first appear in the keys file; this order is the same
                        // for every solution.
                        if (!usersScores.containsKey(Uuser)) {
                            usersScores.put(Uuser, new ArrayList<>());
                        }

                        usersScores.get(Uuser).add(idDouble);
                    }

                    // Each user's candidates are ordered by IdDoubleComparator, giving the ranking
                    // the metrics read.
                    usersScores.forEach((user, scores) -> scores.sort(new IdDoubleComparator<>()));

                    // contObj is the position of the current metric in sysMetrics iteration order.
                    int contObj = 0;
                    double meanObj[] = new double[numberOfObjectives];
                    LinkedHashMap<String, ArrayList<Double>> solutionMetrics = new LinkedHashMap<String, ArrayList<Double>>();
                    for (Map.Entry<String, SystemMetric<Long, Long>> entry : sysMetrics.entrySet()) {
                        String[] name = {entry.getKey()};
                        SystemMetric metric = entry.getValue();
                        meanObj[contObj] = 0.0;
                        ArrayList<Double> obj = new ArrayList<>();

                        // For georisk and gini wrappers, the inner metric is reset before and
                        // after the wrapper's own reset, so it starts empty for this solution
                        // whatever metric.reset does to it.
                        if (name[0].contains("georisk")) {
                            GeoriskSolution<Long, Long> metricInternal = (GeoriskSolution<Long, Long>) entry.getValue();
                            metricInternal.getMetricEvaluated().reset();
                        }
                        if (name[0].contains("gini")) {
                            GiniSolution<Long, Long> metricInternal = (GiniSolution<Long, Long>) entry.getValue();
                            metricInternal.getMetricEvaluated().reset();
                        }
                        metric.reset();

                        if (name[0].contains("georisk")) {
                            GeoriskSolution<Long, Long> metricInternal = (GeoriskSolution<Long, Long>) entry.getValue();
                            metricInternal.getMetricEvaluated().reset();
                        }
                        if (name[0].contains("gini")) {
                            GiniSolution<Long, Long> metricInternal = (GiniSolution<Long, Long>) entry.getValue();
                            metricInternal.getMetricEvaluated().reset();
                        }

                        // The lambda below needs an effectively final copy of the metric position.
                        int finalContObj = contObj;
                        // For every user, the recommendation is added and addAndEvaluate returns that
                        // user's own value. obj holds these values in usersScores order, and meanObj
                        // sums them. A fairness index has no value of one user: it reports the index
                        // over the users added so far.
                        usersScores.forEach((user, scores) -> {
                            // The -1 start is overwritten by every branch.
                            double value = -1;
                            if (name[0].contains("georisk")) {
                                GeoriskSolution<Long, Long> metricInternal = (GeoriskSolution<Long, Long>) entry.getValue();
                                value = ((AverageRecommendationMetric) metricInternal.getMetricEvaluated()).addAndEvaluate(new Recommendation<>(user, scores));
                            } else if (name[0].contains("gini")) {
                                GiniSolution<Long, Long> metricInternal = (GiniSolution<Long, Long>) entry.getValue();
                                value = ((AverageRecommendationMetric) metricInternal.getMetricEvaluated()).addAndEvaluate(new Recommendation<>(user, scores));
                            } else if (metric instanceof AverageRecommendationMetric) {
                                value = ((AverageRecommendationMetric) metric).addAndEvaluate(new Recommendation<>(user, scores));
                            } else {
                                metric.add(new Recommendation<>(user, scores));
                                value = metric.evaluate();
                            }
                            obj.add(value);
                            meanObj[finalContObj] += value;
                        });

                        // Mean over users; with no users this is 0.0/0 and gives NaN.
                        meanObj[contObj] /= usersScores.size();
                        contObj++;
                        solutionMetrics.put(name[0], obj);
                    }

                    for (int o = 0; o < numberOfObjectives; o++) {
                        // A positive mean is negated and a non-positive one kept, so every
                        // objective is at most 0: a mean of 0.35 is stored as -0.35, and -0.1
                        // stays -0.1.
                        solution.setObjective(o, meanObj[o] <= 0 ? meanObj[o] : -1 * meanObj[o]);
                    }


                    // Per-user values are stored under the metric name, the key later looked up
                    // through paramsMetric.getDescription.
                    solution.solutionMetrics = solutionMetrics;
                }

                //////////////////////////// INICIO OTIMO USUARIO

                String resultMax = this.finalPath + this.file.getName().replace("PF-VAR.tsv", nameOutput.split(";")[0] + ".csv");
                // The weighted-sum selection is written here; the file is overwritten, not
                // appended.
                BufferedWriter bwUsers = null;
                try {
                    bwUsers = new BufferedWriter(new PrintWriter(new FileWriter(resultMax, false)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            
                //TODO: PRECISO PRECAVER QUE AS SOLUCOES NAO SAO DE MESMO TAMANHO USUARIOS E OBJETIVOS. PRA ISSO SO ITERAR VARRENDO O ARRAYY DE METRICAS,
                // E RECUPERAR A PROXIMA COM A MESMA DESCRICAO. SE NAO TIVER, VOU PRECISAR CRIAR ZEROS.
                int numUsuarios = allSolutions.get(0).solutionMetrics.get(paramsMetric.getDescription(Integer.parseInt(idsMetrics.split(";")[0].split(":")[0]))).size();
            
                // numUsuarios is read from the first solution's first metric list and used for
                // every solution.
                int numSolucoes = allSolutions.size();
                // Each id's integer part is mapped through paramsMetric.getDescription to the key
                // in solutionMetrics, so that description must match the name the metric was
                // stored under.
                String[] splitted = idsMetrics.split(";");
            
                // Because user order is the same for every solution, position numUser in listKeys
                // matches position numUser in every per-user metric list.
                List<U> listKeys = new ArrayList<U>(usersScores.keySet());
            
                String[] weightsSumSplitted = weightsSum.split(";");
            
                // Example with weightsSum "0.5;0.5": solution A with user values (0.4, 0.2) scores
                // 0.3, B with (0.1, 0.6) scores 0.35, so B is chosen. The strict > keeps the
                // earlier solution on ties, and if no sum exceeds -999, bestSol stays -1.
                for (int numUser = 0; numUser < numUsuarios; numUser++) {
                    Double bestResult = new Double(-999);
                    Integer bestSol = -1;
                    for (int numSol = 0; numSol < numSolucoes; numSol++) {
                        Double r = new Double(0.0);
                        for (int numMetric = 0; numMetric < splitted.length; numMetric++) {
                            r = r + Double.parseDouble(weightsSumSplitted[numMetric]) * allSolutions.get(numSol).solutionMetrics.get(paramsMetric.getDescription(Integer.parseInt(splitted[numMetric].split(":")[0]))).get(numUser);
                        }
                        if (r > bestResult) {
                            bestResult = r;
                            bestSol = numSol;
                        }
                    }
                
                    try {
                        // Each output line is "user;" followed by the chosen weights separated by
                        // tabs, with no tab after the last one.
                        bwUsers.write(listKeys.get(numUser) + ";");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                
                    // Writes numberOfVariables weights, so each front line must hold at least that
                    // many values.
                    for (int numVar = 0; numVar < numberOfVariables; numVar++){
                        if (numVar != numberOfVariables - 1){
                            try {
                                bwUsers.write(Double.toString(allSolutions.get(bestSol).weights.get(numVar)) + "\t");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                bwUsers.write(Double.toString(allSolutions.get(bestSol).weights.get(numVar)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }                        
                        }
                    }
                    try {
                        bwUsers.newLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            
                try {
                    // The writer is flushed and closed before being reused for the second file.
                    bwUsers.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    bwUsers.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }            
            
                //////////////////////////// FIM OTIMO USUARIO            
                //////////////////////////// INICIO OTIMO GEOMEAN
            
                //TODO: PRECISO PRECAVER QUE AS SOLUCOES NAO SAO DE MESMO TAMANHO USUARIOS E OBJETIVOS. PRA ISSO SO ITERAR VARRENDO O ARRAYY DE METRICAS,
                // E RECUPERAR A PROXIMA COM A MESMA DESCRICAO. SE NAO TIVER, VOU PRECISAR CRIAR ZEROS.
  
                String resultGeo = this.finalPath + this.file.getName().replace("PF-VAR.tsv", nameOutput.split(";")[1] + ".csv");
            
                try {
                    // The same variable now writes the georisk selection to the second output
                    // name.
                    bwUsers = new BufferedWriter(new PrintWriter(new FileWriter(resultGeo, false)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            
                for (int numUser = 0; numUser < numUsuarios; numUser++) {
                    // GeoriskPerSolution receives all solutions, alpha_georisk, the user position
                    // and the metric ids; evaluate returns one value per solution, indexed like
                    // allSolutions.
                    GeoriskPerSolution geo = new GeoriskPerSolution(allSolutions, alpha_georisk, numUser, splitted);
                    double[] result = geo.evaluate();
                
                    Double bestResult = new Double(-999);
                    Integer bestSol = -1;
                    for (int numSol = 0; numSol < numSolucoes; numSol++) {
                        // Same argmax as the weighted-sum selection: the strict > keeps the first
                        // solution on ties.
                        if (result[numSol] > bestResult) {
                            bestResult = result[numSol];
                            bestSol = numSol;
                        }
                    }
                
                    try {
                        // Same line format as the first file: "user;" then the tab-separated
                        // weights.
                        bwUsers.write(listKeys.get(numUser) + ";");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                
                    for (int numVar = 0; numVar < numberOfVariables; numVar++){
                        if (numVar != numberOfVariables - 1){
                            try {
                                bwUsers.write(Double.toString(allSolutions.get(bestSol).weights.get(numVar)) + "\t");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                bwUsers.write(Double.toString(allSolutions.get(bestSol).weights.get(numVar)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }                        
                        }
                    }
                    try {
                        bwUsers.newLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            
                try {
                    bwUsers.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    bwUsers.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }            
                       
                //////////////////////////// FIM OTIMO GEOMEAN
                System.out.println("Ending thread: " + this.finalPath);
            } finally {
                // Freeing the slot and notifying must be the last step, also when the work above
                // threw. This wakes the main loop if it is blocked waiting for a free slot.
                synchronized (syncThread) {
                    // Runs in finally, so the slot is freed even when the worker throws before
                    // reaching this point.
                    currentThreads -= 1;
                    syncThread.notify();
                }
            }
        }
    }

    /**
     * Return a boolean that indicate if it is possible to run more
     * threads at this moment.
     *
     * @return: True - If the number of threads that are being used is
     * less than the maximum number of threads manually set. False if it
     * is the opposite.
     */
    private boolean canContinue() {
        // A strict comparison: at the limit, main waits until a worker exits.
        return maxThreadsPrincipal > this.currentThreads;
    }

    // Reads every solution (weights) in the population file, one per line.
    private void readSolutions(String populationFile, ArrayList<itemSolutionList> allSolutions, int numberObjectives) {
        // Each line of the file becomes one solution whose weights are in line order.
        File popFile = new File(populationFile);

        // A path of "." or a missing file leaves allSolutions unchanged.
        if (!populationFile.equals(".") && popFile.exists()) {
            LineIterator itPop = null;
            try {
                itPop = FileUtils.lineIterator(new File(populationFile), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                String[] lineR;
                //SOLUTION = solution.weights
                itemSolutionList itemSolution;
                while (itPop.hasNext()) {
                    ArrayList<Double> solution = new ArrayList<>();
                    // Values are separated by single spaces, and every token must parse as a
                    // double or NumberFormatException ends the worker.
                    lineR = itPop.nextLine().split(" ");
                    for (int i = 0; i < lineR.length; i++) {
                        solution.add(i, Double.parseDouble(lineR[i]));
                    }
                    // The objectives list starts with numberObjectives zeros, which setObjective
                    // later overwrites by index.
                    itemSolution = new itemSolutionList(numberObjectives);
                    itemSolution.weights = solution;
                    allSolutions.add(itemSolution);
                }
            } finally {
                // The iterator is closed in finally, even when a value fails to parse.
                itPop.close();
            }
        }
    }
}
