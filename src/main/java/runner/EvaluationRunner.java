/*
 * Evaluates recommendation files against a test split and writes per-user metric tables. main
 * parses the arguments, loads train, test and item-feature data into static fields, then starts
 * one listFileRunnable per prediction file; each worker feeds every recommendation to its own
 * metric map and stores the per-user values in resultsUser. After those threads are joined,
 * georisk and gini entries run in a second batch of threads that read all files' metric maps
 * together and put arrays in resultsMetrics. Both batches share the currentThreads counter guarded
 * by syncThread and capped by maxThreadsPrincipal. saveTxtFiles then writes one tab-separated file
 * per prediction file.
 */
package runner;

import es.uam.eps.ir.ranksys.core.feature.SimpleFeatureData;
import es.uam.eps.ir.ranksys.fast.index.FastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.FastUserIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastItemIndex;
import es.uam.eps.ir.ranksys.fast.index.SimpleFastUserIndex;
import es.uam.eps.ir.ranksys.fast.preference.SimpleFastPreferenceData;
import es.uam.eps.ir.ranksys.metrics.SystemMetric;
import es.uam.eps.ir.ranksys.metrics.basic.NDCG;
import es.uam.eps.ir.ranksys.metrics.rank.RankingDiscountModel;
import es.uam.eps.ir.ranksys.metrics.rel.BinaryRelevanceModel;
import es.uam.eps.ir.ranksys.novdiv.distance.CosineFeatureItemDistanceModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import metrics.GeoriskAllEvaluation;
import metrics.GiniAllEvaluation;
import metrics.UserItemAbstractSystemMetric;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.jooq.lambda.tuple.Tuple3;
import org.ranksys.formats.feature.SimpleFeaturesReader;
import org.ranksys.formats.parsing.Parsers;
import org.ranksys.formats.rec.RecommendationFormat;
import org.ranksys.formats.rec.SimpleRecommendationFormat;

import params.paramsDiscount;
import params.paramsMetricEval;

public class EvaluationRunner {


    /**
     * Per-user results nested as fold, then prediction name (file name without extension), then
     * cutoff, then metric description, then user id to value; filled by the file workers and read
     * by saveCutoffTxtFile.
     */
    private static HashMap<String, Map<String, HashMap<Integer, HashMap<String, HashMap<Long, Double>>>>> resultsUser;
    private static int cutoff;
    private static String foldsParam, constFolder;
    private static String predictionsFileExt;
    private static SimpleFastPreferenceData<Long, Long> trainData;
    private static SimpleFastPreferenceData<Long, Long> testData;
    private static double threshold;
    private static String paramDiscountMode;
    private static SimpleFeatureData<Long, Long, Double> featureData;
    /**
     * Monitor for the slot counter currentThreads: workers decrement it and notify, and the main
     * thread waits on it while canContinue is false.
     */
    private static final Object syncThread = new Object();

    private static int currentThreads, maxThreadsPrincipal;
    /**
     * Semicolon-separated metric entries, each an integer id optionally followed by
     * colon-separated options, e.g. "7:alpha=0.5:multiply=1"; main, startMain, saveCutoffTxtFile
     * and writeEntriesByID each split it again.
     */
    private static String idsMetrics;


    /**
     * Reads sixteen positional arguments in the order below, and a missing one throws
     * ArrayIndexOutOfBoundsException. The predictions, constant-folder and results paths are
     * joined to datasetPath with no separator added.
     */
    public static void main(String args[]) throws Exception {


        int argIndex = 0;
        System.out.println("Parameters: " + Arrays.toString(args));
        String datasetPath = args[argIndex++];
        String dadosPath = args[argIndex++];
        String itensAttributesFile = args[argIndex++];
        String trainFile = args[argIndex++];
        String testFile = args[argIndex++];
        String predictionsPath = datasetPath + args[argIndex++];
        foldsParam = args[argIndex++];
        constFolder = args[argIndex++];
        // An empty constFolder means no extra prediction folder; only a non-empty one becomes a
        // path under datasetPath.
        if(!constFolder.equals(""))
            constFolder = datasetPath + constFolder;
        predictionsFileExt = args[argIndex++];
        String resultsPath = datasetPath + args[argIndex++] + "/";
        String predPrefix = args[argIndex++];
        threshold = Double.parseDouble(args[argIndex++]);
        cutoff = Integer.parseInt(args[argIndex++]);
        paramDiscountMode = args[argIndex++];
        maxThreadsPrincipal = Integer.parseInt(args[argIndex++]);
        idsMetrics = args[argIndex++];

        File theFile = new File(resultsPath);
        if (!theFile.exists()) {
            theFile.mkdirs();
        }

        // The data file names are built by appending .train and .test, e.g. dadosPath "d/" and
        // trainFile "u1" give datasetPath + "d/u1.train".
        String trainDataPath = datasetPath + dadosPath + trainFile + ".train";
        String testDataPath = datasetPath + dadosPath + testFile + ".test";
        String itensAttributes = datasetPath + dadosPath + itensAttributesFile;
        trainData = readTrainTestFiles(trainDataPath);
        testData = readTrainTestFiles(testDataPath);
        featureData = SimpleFeatureData.load(SimpleFeaturesReader.get().read(itensAttributes, Parsers.lp, Parsers.lp));

        resultsUser = new HashMap<>();
        // The file workers add their slots at the same time, so this level is concurrent.
        resultsUser.put(foldsParam, new ConcurrentHashMap<>());

        FilenameFilter filter;
        File folder;
        ArrayList<File> listOfFiles = new ArrayList<>();
        // Prediction files come from predictionsPath/foldsParam/ and are kept only if their names
        // end with predictionsFileExt; mkdirs creates the folder first, so listFiles gets a
        // directory even when none existed before.
        folder = new File(String.format("%s/%s/", predictionsPath, foldsParam));
        folder.mkdirs();
        filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(predictionsFileExt);
            }
        };
        listOfFiles.addAll(Arrays.asList(folder.listFiles(filter)));
        // Files from the constant folder are appended after the fold's files, so their positions
        // follow them in listOfFiles.
        if (!constFolder.equals("")) {
            folder = new File(String.format(constFolder));
            folder.mkdirs();
            filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(predictionsFileExt);
                }
            };
            listOfFiles.addAll(Arrays.asList(folder.listFiles(filter)));
        }

        // One metric map per started worker, added in start order; saveCutoffTxtFile pairs
        // listSysMetrics.get(i) with listOfFiles.get(i), and the georisk and gini arrays are read
        // at that same index.
        ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics = new ArrayList();

        List<Thread> myThreads = new ArrayList<>();

        currentThreads = 0;
        System.out.println("TOTAL THREADS:" + String.valueOf(listOfFiles.size()));
        for (File file : listOfFiles) {
            // Files whose names contain DS_Store get no worker and no metric map.
            if (file.getName().contains("DS_Store"))
                continue;
            Map<String, UserItemAbstractSystemMetric<Long, Long>> sysMetrics = new HashMap<>();
            listSysMetrics.add(sysMetrics);
            // Waits under the monitor until a slot is free, then starts the worker and takes the
            // slot; the worker returns it in startMain's finally block. wait releases the lock, so
            // workers can enter and notify.
            synchronized (syncThread) {
                while (!canContinue()) {
                    syncThread.wait();
                }
                Thread t = new Thread(new listFileRunnable(file, sysMetrics, 1));
                t.start();
                myThreads.add(t);
                System.out.println("COMEÇANDO UMA THREAD");
                currentThreads++;
                System.out.println(currentThreads);
            }
        }
        // All file workers must finish before georisk and gini start, because those read every
        // file's metric map.
        for (Thread currentThread : myThreads) {
            currentThread.join();
        }

        currentThreads = 0;
        // Parses each metric entry again; entries whose description holds neither georisk nor gini
        // were already evaluated per file and start no thread here.
        String[] ids = idsMetrics.split(";");
        // Filled by concurrent georisk and gini threads.
        Map<String, double[]> resultsMetrics = new ConcurrentHashMap<String, double[]>();
        List<Thread> myThreadsGeo = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            String subParams[] = ids[i].split(":");
            int id = Integer.parseInt(subParams[0]);
            boolean flagMultiply = false;
            double alpha = 1.0;
            // Options are matched by substring: "multiply=1" sets flagMultiply, any other multiply
            // value leaves it false, and "alpha=0.5" sets alpha to 0.5; with no options alpha
            // stays 1.0.
            for (int k = 0; k < subParams.length; k++) {
                if (subParams[k].contains("multiply")) {
                    if (subParams[k].split("multiply=")[1].equals("1"))
                        flagMultiply = true;
                }
                if (subParams[k].contains("alpha")) {
                    alpha = Double.parseDouble(subParams[k].split("alpha=")[1]);
                }
            }
            String name = paramsMetricEval.getDescription(id);
            // The georisk or gini entry names a sub-metric, and startMain registered that
            // sub-metric in every file's map under its description, so that name selects the
            // per-file metric objects.
            if (name.contains("georisk")) {
                int subMetric = paramsMetricEval.getDescriptionSub(id);
                String nameSubMetric = paramsMetricEval.getDescription(subMetric);
                synchronized (syncThread) {
                    while (!canContinue()) {
                        syncThread.wait();
                    }
                    // The result goes into resultsMetrics under the full entry string, options
                    // included, which is the key writeEntriesByID looks up.
                    Thread t = new Thread(new georiskRunnable(listSysMetrics, nameSubMetric, alpha, flagMultiply, resultsMetrics, ids[i]));
                    t.start();
                    myThreadsGeo.add(t);
                    currentThreads++;
                    System.out.println("COMEÇANDO UMA THREAD");
                    System.out.println(currentThreads);
                }
            } else if (name.contains("gini")) {
                int subMetric = paramsMetricEval.getDescriptionSub(id);
                String nameSubMetric = paramsMetricEval.getDescription(subMetric);
                synchronized (syncThread) {
                    while (!canContinue()) {
                        syncThread.wait();
                    }
                    Thread t = new Thread(new giniRunnable(listSysMetrics, nameSubMetric, alpha, flagMultiply, resultsMetrics, ids[i]));
                    t.start();
                    myThreadsGeo.add(t);
                    currentThreads++;
                    System.out.println("COMEÇANDO UMA THREAD");
                    System.out.println(currentThreads);
                }
            }
        }
        for (Thread currentThread : myThreadsGeo) {
            currentThread.join();
        }

        System.out.println("Saving txt files: " + foldsParam);
        // Only one cutoff is evaluated; it is wrapped in an array for saveTxtFiles.
        int cutoffs[] = new int[1];
        cutoffs[0] = cutoff;
        saveTxtFiles(foldsParam, listOfFiles, cutoffs, resultsPath, predPrefix, listSysMetrics, resultsMetrics);
        System.out.println("Fim");
    }

    /**
     * True while fewer than maxThreadsPrincipal workers hold slots; main calls it only while
     * holding syncThread, so it reads the counter under the lock.
     */
    private static boolean canContinue() {
        return maxThreadsPrincipal > currentThreads;
    }

    /**
     * Worker for one prediction file; run acts only when typeRun is 1, and main always passes 1.
     */
    public static class listFileRunnable implements Runnable {
        private final File file;
        private final Map<String, UserItemAbstractSystemMetric<Long, Long>> sysMetrics;
        private final int typerun;

        listFileRunnable(File file, Map<String, UserItemAbstractSystemMetric<Long, Long>> sysMetrics, int typeRun) {
            this.file = file;
            this.sysMetrics = sysMetrics;
            this.typerun = typeRun;
        }

        public void run() {
            if (this.typerun == 1) {
                EvaluationRunner.startMain(this.file, this.sysMetrics);
            }
        }
    }

    /**
     * Worker that runs GeoriskAllEvaluation for one metric entry over every file's metric map and
     * stores the returned array under the entry string. Its finally block frees the slot and
     * notifies main even if evaluation throws.
     */
    public static class georiskRunnable implements Runnable {
        private final ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics;
        private final String nameSubMetric;
        private final double alpha;
        private final boolean flagMultiply;
        private final Map<String, double[]> resultsMetrics;
        private final String id;

        public georiskRunnable(ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics, String nameSubMetric, double alpha, boolean flagMultiply, Map<String, double[]> resultsMetrics, String id) {
            this.listSysMetrics = listSysMetrics;
            this.nameSubMetric = nameSubMetric;
            this.alpha = alpha;
            this.flagMultiply = flagMultiply;
            this.resultsMetrics = resultsMetrics;
            this.id = id;
        }


        public void run() {
            System.out.println("running Geo: " + id);
            try {
                GeoriskAllEvaluation evaluation = new GeoriskAllEvaluation(listSysMetrics, nameSubMetric, alpha, flagMultiply);
                resultsMetrics.put(id, evaluation.evaluate());
            } finally {
                synchronized (syncThread) {
                    EvaluationRunner.currentThreads -= 1;
                    System.out.println("FINALIZANDO UMA THREAD");
                    System.out.println(EvaluationRunner.currentThreads);
                    syncThread.notify();
                }
            }


        }
    }

    /**
     * Same pattern as georiskRunnable, using GiniAllEvaluation; the array is stored under the
     * entry string and read by writeEntriesByID at each file's position.
     */
    public static class giniRunnable implements Runnable {
        private final ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics;
        private final String nameSubMetric;
        private final double alpha;
        private final boolean flagMultiply;
        private final Map<String, double[]> resultsMetrics;
        private final String id;

        public giniRunnable(ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics, String nameSubMetric, double alpha, boolean flagMultiply, Map<String, double[]> resultsMetrics, String id) {
            this.listSysMetrics = listSysMetrics;
            this.nameSubMetric = nameSubMetric;
            this.alpha = alpha;
            this.flagMultiply = flagMultiply;
            this.resultsMetrics = resultsMetrics;
            this.id = id;
        }


        public void run() {
            System.out.println("running Gini: " + id);
            try {
                GiniAllEvaluation evaluation = new
                        GiniAllEvaluation(listSysMetrics, nameSubMetric, alpha, flagMultiply);
                resultsMetrics.put(id, evaluation.evaluate());
            } finally {
                synchronized (syncThread) {
                    EvaluationRunner.currentThreads -= 1;
                    System.out.println("FINALIZANDO UMA THREAD");
                    System.out.println(EvaluationRunner.currentThreads);
                    syncThread.notify();
                }
            }
        }
    }

    /**
     * Evaluates one prediction file on a worker thread. It builds fresh metric objects into
     * inSysMetrics, feeds every recommendation read from the file to each of them, then stores
     * each metric's evaluateUsers map in resultsUser under fold, file name and cutoff.
     */
    public static void startMain(File file, Map<String, UserItemAbstractSystemMetric<Long, Long>> inSysMetrics) {
        String fold = foldsParam;
        // dist stays null when featureData is null; the relevance models judge test preferences
        // against threshold.
        CosineFeatureItemDistanceModel dist = featureData == null ? null : new CosineFeatureItemDistanceModel(featureData);
        BinaryRelevanceModel<Long, Long> binRel = new BinaryRelevanceModel<>(false, testData, threshold);
        RankingDiscountModel disc = paramsDiscount.getDiscountModel(paramDiscountMode);
        NDCG.NDCGRelevanceModel<Long, Long> ndcgRelevance = new NDCG.NDCGRelevanceModel<>(false, testData, threshold);
        int numUsers = testData.numUsersWithPreferences();
        String recIn = file.getAbsolutePath();
        // algNick is the file name with the extension removed, e.g. "knn.pred" with extension
        // ".pred" gives "knn"; it keys resultsUser and names the output file.
        String algNick = file.getName().replace(predictionsFileExt, "");
        System.out.println("recIn: " + recIn + " Without Georisk | Cutoffs:");


        try {
            resultsUser.get(foldsParam).put(algNick, new HashMap<>());
            String ids[] = idsMetrics.split(";");
            for (int i = 0; i < ids.length; i++) {
                String subParams[] = ids[i].split(":");
                int id = Integer.parseInt(subParams[0]);
                String nameMetric = paramsMetricEval.getDescription(id);
                // Plain metrics are stored under their own description. For georisk and gini
                // entries the sub-metric is built instead, and containsKey keeps two entries that
                // share a sub-metric from replacing it. Options after the id are not read here.
                if (!(nameMetric.contains("georisk")) && !(nameMetric.contains("gini"))) {
                    // The cast fails with ClassCastException if getMetric returns a metric of
                    // another type.
                    SystemMetric temp = paramsMetricEval.getMetric(id, cutoff, threshold, numUsers, null, disc, ndcgRelevance, binRel, dist, trainData, false, 0.0);
                    inSysMetrics.put(nameMetric, (UserItemAbstractSystemMetric) temp);
                } else {
                    // georisk and gini are computed later from their sub-metric
                    int idSubMetric = paramsMetricEval.getDescriptionSub(id);
                    nameMetric = paramsMetricEval.getDescription(idSubMetric);
                    if (!inSysMetrics.containsKey(nameMetric)) {
                        SystemMetric temp = paramsMetricEval.getMetric(idSubMetric, cutoff, threshold, numUsers, null, disc, ndcgRelevance, binRel, dist, trainData, false, 0.0);
                        inSysMetrics.put(nameMetric, (UserItemAbstractSystemMetric) temp);
                    }

                }
            }
            System.out.println(" " + cutoff);
            resultsUser.get(foldsParam).get(algNick).put(cutoff, new HashMap<>());
            RecommendationFormat<Long, Long> format = new SimpleRecommendationFormat<>(Parsers.lp, Parsers.lp);
            try {
                // Each recommendation goes to every metric of this file; a read error is printed,
                // and evaluation goes on with whatever was added before it.
                format.getReader(recIn).readAll().forEach(rec -> inSysMetrics.values().forEach(metric -> metric.add(rec)));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each metric's per-user values are stored under its description at this cutoff.
            inSysMetrics.forEach((name, metric) -> resultsUser.get(fold).get(algNick).get(cutoff).put(name, metric.evaluateUsers()));
        } finally {
            // Releases this worker's slot and wakes the main thread, also when the work above
            // threw. Only the main thread waits on syncThread, so notify is enough.
            synchronized (syncThread) {
                EvaluationRunner.currentThreads -= 1;
                System.out.println("FINALIZANDO UMA THREAD");
                System.out.println(EvaluationRunner.currentThreads);
                syncThread.notify();
            }
        }

        System.out.println(".");

    }

    private static void saveTxtFiles(String fold, ArrayList<File> listOfFiles, int[] cutoffs, String resultsPath, String predictionsPrefix, ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics, Map<String, double[]> resultsMetrics) throws IOException {
        /*
          Saves the txt files with the per-user evaluation metrics for the current fold.

          @param fold:                current fold being processed
          @param listOfFiles:         prediction files
          @param cutoffs:             list of cutoffs to be considered in the evaluation
          @param resultsPath:         folder where to save the files with the evaluation metrics
          @param predictionsPrefix:   extension appended to the output file names
          @param listSysMetrics:      system evaluation metrics, one map per prediction file
          @param resultsMetrics:      georisk and gini results, by metric id
        */
        for (int cutoff : cutoffs) {
            saveCutoffTxtFile(fold, listOfFiles, cutoff, resultsPath, predictionsPrefix, listSysMetrics, resultsMetrics);
        }
    }

    /**
     * Writes one file per prediction file to
     * resultsPath/N<cutoff>/<fold>/users/<algNick>.<predictionsPrefix>, e.g. cutoff 10, fold "f1",
     * file "knn.pred" and prefix "tsv" give .../N10/f1/users/knn.tsv. The header is "id" followed
     * by each raw metric entry string, tab-separated.
     */
    private static void saveCutoffTxtFile(String fold, ArrayList<File> listOfFiles, int cutoff, String resultsPath, String predictionsPrefix, ArrayList<Map<String, UserItemAbstractSystemMetric<Long, Long>>> listSysMetrics, Map<String, double[]> resultsMetrics) throws IOException {
        String outPath = String.format("%s/N%d/%s/", resultsPath, cutoff, fold);
        int cont = 0;
        for (File file : listOfFiles) {
            String algNick = file.getName().replace(predictionsFileExt, "");
            // cont walks listOfFiles and listSysMetrics together, so both must list the files in
            // the same order.
            Map<String, UserItemAbstractSystemMetric<Long, Long>> sysMetrics = listSysMetrics.get(cont);
            cont++;
            File fileUsers = new File(String.format("%susers/%s.%s", outPath, algNick, predictionsPrefix));
            fileUsers.getParentFile().mkdirs();
            BufferedWriter bwUsers = new BufferedWriter(new PrintWriter(new FileWriter(fileUsers, false)));
            bwUsers.write("id");
            String ids[] = idsMetrics.split(";");
            for (int i = 0; i < ids.length; i++) {
                String subParams[] = ids[i].split(":");
                int id = Integer.parseInt(subParams[0]);
                paramsMetricEval.getDescription(id);
                bwUsers.write("\t" + ids[i]);
            }

            bwUsers.newLine();
            // A failure here ends the run with its error, after the rows written so far are saved.
            try {
                // cont-1 is this file's index, which picks its element from each georisk and gini
                // array.
                writeEntriesByID(cont-1, resultsUser.get(fold).get(algNick).get(cutoff), bwUsers, sysMetrics, resultsMetrics);
            } finally {
                bwUsers.flush();
                bwUsers.close();
            }

        }
    }

    private static void writeEntriesByID(int cont, HashMap<String, HashMap<Long, Double>> hashMap, BufferedWriter bw, Map<String, UserItemAbstractSystemMetric<Long, Long>> sysMetrics, Map<String, double[]> resultsMetrics) throws IOException {
        /*
        Converts entries in HashMap<String, HashMap<Long, Double>> --- metric, user, value
        into HashMap<Long, HashMap<String, Double>> ---user, metric, value
        Writes into the writer bw
        */

        HashMap<Long, HashMap<String, Double>> byId = new HashMap<Long, HashMap<String, Double>>();
        for (Map.Entry<String, HashMap<Long, Double>> metricEntry : hashMap.entrySet()) {
            //iterating metrics
            String metric = metricEntry.getKey();
            for (Map.Entry<Long, Double> entry : metricEntry.getValue().entrySet()) {
                //iterating pairs of user-value
                Long id = entry.getKey();
                if (!byId.containsKey(id)) {
                    //instantiate metric list if it was not yet
                    byId.put(id, new HashMap<String, Double>());
                }
                // Each value is stored negated, so a per-user 0.25 is written as -0.2500000000.
                byId.get(id).put(metric, entry.getValue() * -1d);
            }
        }
        String ids[] = idsMetrics.split(";");

        //byId filled, need to write them into file
        for (Map.Entry<Long, HashMap<String, Double>> entry : byId.entrySet()) {
            bw.write(String.valueOf(entry.getKey()));
            for (int i = 0; i < ids.length; i++) {
                String subParams[] = ids[i].split(":");
                int id = Integer.parseInt(subParams[0]);
                String name = paramsMetricEval.getDescription(id);
                // georisk and gini columns repeat this file's single array element on every user
                // row; other columns look up the user's value by metric description. Column order
                // follows idsMetrics, matching the header.
                if (name.contains("georisk") || (name.contains("gini"))) {
                    bw.write(String.format("\t%.10f", resultsMetrics.get(ids[i])[cont]));
                } else
                    bw.write(String.format("\t%.10f", entry.getValue().get(name)));

            }

            bw.newLine();
        }
    }

    private static SimpleFastPreferenceData<Long, Long> readTrainTestFiles(String ratingsDataPath) throws IOException {
        /*
          Initializes the SimpleFastPreferenceData structure with ratings data.

          :param ratingsDataPath:     path of the .train or .test file
          :return:                    ratings
        */

        Stream<Long> userStream = null;
        Stream<Long> itemStream = null;
        // The sets keep distinct ids, so each user and item enters its index once.
        Set<Long> users = new HashSet<>();
        Set<Long> items = new HashSet<>();
        ArrayList<Tuple3<Long, Long, Double>> ratings = new ArrayList<>();

        //READ LINE BY LINE
        LineIterator it = FileUtils.lineIterator(new File(ratingsDataPath), "UTF-8");
        try {
            while (it.hasNext()) {
                String line = it.nextLine();
                // Each line needs at least three tab-separated fields (user id, item id, rating),
                // e.g. "5\t17\t4.0"; fewer fields or non-numeric values throw and stop the load,
                // and extra fields are ignored.
                String[] stringData = line.split("\t"); // id_user, id_item, rating
                String user = stringData[0];
                String item = stringData[1];
                Double rating = Double.parseDouble(stringData[2]);
                ratings.add(new Tuple3<>(Long.parseLong(user), Long.parseLong(item), rating));
                users.add(Long.parseLong(user));
                items.add(Long.parseLong(item));
            }
        } finally {
            // Closes the iterator even when parsing a line throws.
            it.close();
        }

        // convert to streams
        userStream = users.stream();
        itemStream = items.stream();
        Stream<Tuple3<Long, Long, Double>> ratingsStream = ratings.stream();

        // The user and item indexes are built from the distinct ids collected above, and the
        // preference data is loaded against them.
        FastUserIndex<Long> userIndex = SimpleFastUserIndex.load(userStream);
        FastItemIndex<Long> itemIndex = SimpleFastItemIndex.load(itemStream);

        return SimpleFastPreferenceData.load(ratingsStream, userIndex, itemIndex);
    }


}
