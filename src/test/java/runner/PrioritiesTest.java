/*
 * Checks that the NSGA-II and PSO argument classes turn one tab-separated priorities file into the
 * same per-user weight lists. It also checks that the NSGA-II class reads no file unless its
 * extreme flag is set.
 */
package runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrioritiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachRowIsNormalisedNanCountsZeroAndAZeroRowIsEven() throws Exception {
        File file = tmp.newFile();
        // Each row is a user id and two priorities, and each list is that row divided by its sum:
        // 2 and 6 give 0.25 and 0.75, nan counts as 0 so nan and 4 give 0 and 1, and 0 with nan
        // sums to zero and falls back to 0.5 each.
        Files.write(file.toPath(), Arrays.asList("42\t2\t6", "7\tnan\t4", "5\t0\tnan"));

        NSGA2RunnerArgs nsga2 = new NSGA2RunnerArgs();
        nsga2.extreme = true;
        nsga2.ReadUsersPriorities(file);
        PSORunnerArgs pso = new PSORunnerArgs();
        pso.ReadUsersPriorities(file);

        for (HashMap<Long, ArrayList<Double>> priorities : Arrays.asList(nsga2.usersPriorities, pso.usersPriorities)) {
            assertEquals(Arrays.asList(0.25, 0.75), priorities.get(42L));
            assertEquals(Arrays.asList(0.0, 1.0), priorities.get(7L));
            assertEquals(Arrays.asList(0.5, 0.5), priorities.get(5L));
        }
    }

    @Test
    public void nsga2ReadsNoFileWithoutExtreme() throws Exception {
        NSGA2RunnerArgs nsga2 = new NSGA2RunnerArgs();
        // The file does not exist, so the test passes only if no read is tried and no exception
        // escapes.
        nsga2.ReadUsersPriorities(new File(tmp.getRoot(), "missing.tsv"));

        assertNull(nsga2.usersPriorities);
    }
}
