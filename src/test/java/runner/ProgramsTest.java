/*
 * Runs each program the way a user would, through Main.main or EvaluationRunner.main with
 * positional argument arrays, against a fresh copy of example/ made before every test. The tests
 * then read what the run wrote under out/R1 or results/ and check row counts, value shapes, signs
 * and chosen values. The static helpers build the argument arrays and parse output, so the tests
 * share no state beyond the per-test data path.
 */
package runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each program started as a user starts it, through runner.Main, on a copy of example/.
 */
public class ProgramsTest {

    /**
     * Each test gets its own temporary directory, deleted afterwards, so output written by one
     * test is never read by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The copy of example/, ending with "/" as the programs join paths by concatenation. */
    private String data;

    @Before
    public void copyExample() throws IOException {
        FileUtils.copyDirectory(new File("example"), tmp.getRoot());
        data = tmp.getRoot().getPath() + "/";
    }

    /**
     * The positions are fixed for the example data and only the listed parameters vary; booleans
     * are passed as the strings true or false.
     */
    static String[] nsga2Args(String data, String metrics, long timeLimit, int population,
                              int populationInitialRun, boolean extreme, boolean statisticalTest) {
        return new String[] {"nsga2", data, "dados/", "feat/", "out/", "items.tsv", "features.txt", "keys.txt",
            "nsga2-", metrics, "3", "5", String.valueOf(timeLimit), "0", String.valueOf(population), "SBXCrossover",
            "PolynomialMutation", "BinaryTournamentSelection", "c1;0;0;0;0", "LogarithmicDiscountModel", "1", "1",
            "1", "1", String.valueOf(populationInitialRun), "1", String.valueOf(extreme),
            String.valueOf(statisticalTest), "0.05", "priorities.tsv"};
    }

    static String[] spea2Args(String data, long timeLimit, int population, int populationInitialRun) {
        String[] nsga2 = nsga2Args(data, "1;3", timeLimit, population, populationInitialRun, false, false);
        // Keeping the first 26 entries drops the trailing extreme, statisticalTest, 0.05 and
        // priorities.tsv values; the program name and the output prefix at index 8 are then
        // swapped.
        String[] args = Arrays.copyOf(nsga2, 26);
        args[0] = "spea2";
        args[8] = "spea2-";
        return args;
    }

    /** Rows of a space-separated jMetal output file, each split into its values. */
    static List<double[]> rows(File file) throws IOException {
        // Each line is trimmed and split on single spaces, so a blank line or a double space
        // yields an empty token and parseDouble throws.
        return Files.readAllLines(file.toPath()).stream()
            .map(line -> Arrays.stream(line.trim().split(" ")).mapToDouble(Double::parseDouble).toArray())
            .collect(Collectors.toList());
    }

    /** VAR and FUN of prefix: `solutions` lines, 3 weights and 2 non-positive objectives each. */
    static void assertSolutions(String prefix, int solutions) throws IOException {
        // For example, the prefix out/R1/nsga2-c1 reads out/R1/nsga2-c1-VAR.tsv and
        // out/R1/nsga2-c1-FUN.tsv.
        List<double[]> var = rows(new File(prefix + "-VAR.tsv"));
        List<double[]> fun = rows(new File(prefix + "-FUN.tsv"));
        assertEquals(solutions, var.size());
        assertEquals(solutions, fun.size());
        for (int i = 0; i < solutions; i++) {
            assertEquals(3, var.get(i).length);
            assertEquals(2, fun.get(i).length);
            for (double objective : fun.get(i)) {
                assertTrue(objective <= 0);
            }
        }
    }

    @Test
    public void nsga2WritesPopulationAndParetoFront() throws Exception {
        Main.main(nsga2Args(data, "1;3", 1000, 6, 2, false, false));

        // The prefix nsga2- and the c1 entry make the file names, and the population of 6 sets the
        // six expected rows.
        assertSolutions(data + "out/R1/nsga2-c1", 6);
        assertTrue(rows(new File(data + "out/R1/nsga2-c1-PF-VAR.tsv")).size() > 0);
        List<double[]> front = rows(new File(data + "out/R1/nsga2-c1-PF-FUN.tsv"));
        assertTrue(front.size() > 0);
        for (double[] a : front) {
            for (double[] b : front) {
                // Objectives are minimised, so a dominates b when it is no worse in both and
                // strictly lower in one. Comparing a row with itself gives noWorse without any
                // strict gain, so it passes.
                boolean noWorse = a[0] <= b[0] && a[1] <= b[1];
                assertTrue("archive row dominated", !(noWorse && (a[0] < b[0] || a[1] < b[1])));
            }
        }
    }

    @Test
    public void spea2WritesPopulationAndParetoFront() throws Exception {
        Main.main(spea2Args(data, 1000, 6, 2));

        assertSolutions(data + "out/R1/spea2-c1", 6);
        assertTrue(rows(new File(data + "out/R1/spea2-c1-PF-VAR.tsv")).size() > 0);
    }

    @Test
    public void seededRunWithoutTimeStartsFromTheRowsOfTheEarlierRun() throws Exception {
        // There are four rows of three weights, matching the population of 4 and the three weights
        // per solution that the run is given below.
        List<String> seed = Arrays.asList("0.1 0.2 0.3", "-0.4 0.5 -0.6", "0.7 -0.8 0.9", "-1.0 0.0 0.25");
        new File(data + "out/R1").mkdirs();
        for (String program : new String[] {"nsga2", "spea2"}) {
            File var = new File(data + "out/R1/" + program + "-c1-VAR.tsv");
            Files.write(var.toPath(), seed);

            // The time limit is 0 and the initial-run value is 1, so the run starts from the
            // seeded VAR file rather than searching.
            Main.main(program.equals("nsga2") ? nsga2Args(data, "1;3", 0, 4, 1, false, false) : spea2Args(data, 0, 4, 1));

            // The file must still hold exactly the seeded rows once each line is trimmed, so a run
            // with no time writes back the population it loaded. The program name in the message
            // shows which run differed.
            assertEquals(program, seed, Files.readAllLines(var.toPath()).stream().map(String::trim)
                .collect(Collectors.toList()));
        }
    }

    @Test
    public void psoWritesTheBestParticle() throws Exception {
        // The pso argument list has its own order: priorities.tsv comes before the time limit, and
        // there is one fold entry, c1;0;0.
        Main.main(new String[] {"pso", data, "dados/", "feat/", "out/", "items.tsv", "features.txt", "keys.txt",
            "pso-", "1;3", "3", "5", "priorities.tsv", "1000", "0", "6", "3", "c1;0;0", "LogarithmicDiscountModel",
            "1", "1", "1", "1"});

        // The PSO writes a single row, the best particle, in the same VAR and FUN shape.
        assertSolutions(data + "out/R1/pso-c1", 1);
    }

    @Test
    public void selectWritesBestWeightsPerUser() throws Exception {
        Main.main(nsga2Args(data, "1;3", 1000, 6, 2, false, false));
        // select reads the nsga2- outputs that the first call just wrote; best;geo asks for one
        // csv per part.
        Main.main(new String[] {"select", data, "dados/", "feat/", "out/", "items.tsv", "features.txt", "keys.txt",
            "best;geo", "nsga2-", "1;3", "3", "5", "LogarithmicDiscountModel", "1", "1", "1", "0.5", "0.7;0.3"});

        for (String part : new String[] {"best", "geo"}) {
            List<String> lines = Files.readAllLines(new File(data + "out/R1/nsga2-c1-" + part + ".csv").toPath());
            // Each line must be an integer id, a semicolon, then three tab-separated numbers, one
            // per weight.
            assertEquals(6, lines.size());
            for (String line : lines) {
                assertTrue(line, line.matches("\\d+;[-0-9.E]+\t[-0-9.E]+\t[-0-9.E]+"));
            }
        }
    }

    /**
     * If the failing files cause select to stall, the one-minute limit fails the test instead of
     * hanging the build.
     */
    @Test(timeout = 60000)
    public void selectPicksEachUsersOwnBestAndGoesOnPastAFailedFile() throws Exception {
        // user 1 likes item 10, user 2 item 11; feature 1 marks item 10, feature 2 item 11, and
        // feature 3 is left out of every line but the first
        Files.write(new File(data + "feat/sparse.txt").toPath(), Arrays.asList("5 1:1 2:0 3:0", "1 1:0 2:1", "1 1:1 2:0", "5 1:0 2:1"));
        // Each key line pairs with the feature line at the same position: user 1 with items 10 and
        // 11, then user 2 with items 10 and 11.
        Files.write(new File(data + "feat/sparsekeys.txt").toPath(), Arrays.asList("1,10", "1,11", "2,10", "2,11"));
        new File(data + "out/R1").mkdirs();
        // The first weight vector counts only feature 1 and the second only feature 2, so each
        // suits one user.
        Files.write(new File(data + "out/R1/t-c1-PF-VAR.tsv").toPath(), Arrays.asList("1.0 0.0 0.0", "0.0 1.0 0.0"));
        // too few weights: these runs fail, and with one thread the others must still get theirs
        Files.write(new File(data + "out/R1/t-c2-PF-VAR.tsv").toPath(), Arrays.asList("0.5"));
        Files.write(new File(data + "out/R1/t-c3-PF-VAR.tsv").toPath(), Arrays.asList("0.5"));

        Main.main(new String[] {"select", data, "dados/", "feat/", "out/", "items.tsv", "sparse.txt", "sparsekeys.txt",
            "best;geo", "t-", "1", "3", "1", "LogarithmicDiscountModel", "1", "1", "1", "0.5", "1"});

        // with NDCG@1 user 2 scores 0 and 1, not the running averages 0.5 and 0.5
        assertEquals(Arrays.asList("1;1.0\t0.0\t0.0", "2;0.0\t1.0\t0.0"),
            Files.readAllLines(new File(data + "out/R1/t-c1-best.csv").toPath()));
    }

    @Test
    public void evalWritesNegatedPerUserValuesAndOneGeoriskValuePerFile() throws Exception {
        // each user's one relevant test item, 17, stands second in popular.rec: NDCG 1 / log2(3)
        List<String> test = new ArrayList<>();
        for (int user = 1; user <= 6; user++) {
            test.add(user + "\t17\t5");
        }
        // All six users get the same single test row, item 17 with value 5.
        Files.write(new File(data + "dados/f1.test").toPath(), test);

        EvaluationRunner.main(new String[] {data, "dados/", "items.tsv", "f1", "f1", "preds/", "f1", "", ".rec",
            "results", "txt", "3", "5", "LogarithmicDiscountModel", "1", "1;4:alpha=0.5"});

        Set<String> georisk = new HashSet<>();
        for (String file : new String[] {"popular", "personal"}) {
            // The N5 directory matches the 5 passed to the evaluation runner.
            List<String> lines = Files.readAllLines(new File(data + "results/N5/f1/users/" + file + ".txt").toPath());
            assertEquals("id\t1\t4:alpha=0.5", lines.get(0));
            // One header line plus one line per user, six in all.
            assertEquals(7, lines.size());
            for (String line : lines.subList(1, 7)) {
                String[] columns = line.split("\t");
                if (file.equals("popular")) {
                    // popular.rec puts item 17 second, so NDCG is 1 / log2(3), about 0.631,
                    // written negated as about -0.631.
                    assertEquals(-1 / (Math.log(3) / Math.log(2)), Double.parseDouble(columns[1]), 1e-9);
                }
                // The georisk column holds one value per file, repeated on every user's line.
                assertEquals(lines.get(1).split("\t")[2], columns[2]);
            }
            georisk.add(lines.get(1).split("\t")[2]);
        }
        // Two distinct values show that popular and personal each get their own georisk result.
        assertEquals(2, georisk.size());
    }
}
