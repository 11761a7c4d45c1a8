/*
 * Runs localCommunityFinder as a separate Java process for each scenario, writing small
 * tab-separated networks into a temporary folder and passing the file paths as arguments. run
 * launches the program and returns everything it prints. assertCluster then reads back the cluster
 * file that the run wrote. Valid inputs must produce a cluster file plus size and conductance
 * lines. Invalid inputs must print exactly one message and create no file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs localCommunityFinder.main as a user does, each run in a fresh JVM because the class keeps
 * the network and the starting vertex in static fields.
 */
public class localCommunityFinderTest {
    /**
     * Two 4-cliques, {a,b,c,d} and {e,f,g,h}, joined only by the edge d-e, with no weight column.
     */
    private static final String TWO_CLIQUES = "a\tb\na\tc\na\td\nb\tc\nb\td\nc\td\nd\te\n"
            + "e\tf\ne\tg\ne\th\nf\tg\nf\th\ng\th\n";

    /**
     * A new folder is made for each test and deleted after it, so output paths never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String run(String... args) throws Exception {
        // Locates the directory or jar that holds the compiled localCommunityFinder class, so the
        // child JVM loads the same build.
        String classes = Paths.get(localCommunityFinder.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).toString();
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes, "localCommunityFinder"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets every message be compared, whichever stream the program
        // uses.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read in full before waitFor, so a child that fills the pipe buffer cannot
        // stall both processes.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Even bad input must exit with status 0; the printed output becomes the failure message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /**
     * Only the first line's position is checked, as the starting vertex; the rest are compared as
     * a set, so order and repeats are ignored.
     */
    private void assertCluster(String path, String first, String... rest) throws Exception {
        List<String> cluster = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        assertEquals(first, cluster.get(0));
        assertEquals(new HashSet<String>(Arrays.asList(rest)),
                new HashSet<String>(cluster.subList(1, cluster.size())));
    }

    @Test
    public void unweightedClusterKeepsStartingVertexFirst() throws Exception {
        String network = write("cliques.tsv", TWO_CLIQUES);
        String out = new File(folder.getRoot(), "cluster.txt").getPath();
        // The starting vertex is given as "A", yet the file is expected to begin with "a".
        String printed = run(network, "A", "2", "5", "true", out);
        assertCluster(out, "a", "b", "c", "d");
        assertTrue(printed, printed.contains("size: 4\n"));
        // 1/13: one cut edge d-e against the degree total 3+3+3+4 of a, b, c, d.
        assertTrue(printed, printed.contains("conductance: 0.07692307692307693\n"));
        // the edge d-e listed again as e-d still counts once
        String twice = write("twice.tsv", TWO_CLIQUES + "e\td\n");
        printed = run(twice, "A", "2", "5", "true", out);
        assertTrue(printed, printed.contains("conductance: 0.07692307692307693\n"));
    }

    @Test
    public void clusterWithoutStartingVertexConstraint() throws Exception {
        String network = write("cliques.tsv", TWO_CLIQUES);
        String out = new File(folder.getRoot(), "cluster.txt").getPath();
        String printed = run(network, "f", "2", "5", "false", out);
        assertCluster(out, "f", "e", "g", "h");
        assertTrue(printed, printed.contains("size: 4\n"));
    }

    @Test
    public void weightsDecideTheCluster() throws Exception {
        // Six-vertex ring with heavy edges of weight 5 and two light edges of weight 0.5, at c-d
        // and f-a.
        String network = write("ring.tsv", "a\tb\t5\nb\tc\t5\nc\td\t0.5\nd\te\t5\ne\tf\t5\nf\ta\t0.5\n");
        String out = new File(folder.getRoot(), "cluster.txt").getPath();
        String printed = run(network, "a", "3", "3", "true", out);
        assertCluster(out, "a", "b", "c");
        // 1/21: cut weight 0.5+0.5 against the weighted degrees 5.5+10+5.5 of a, b and c.
        assertTrue(printed, printed.contains("conductance: 0.047619047619047616\n"));
    }

    @Test
    public void badInputPrintsMessageAndWritesNothing() throws Exception {
        String network = write("cliques.tsv", TWO_CLIQUES);
        String badWeight = write("bad.tsv", "a\tb\t1\nb\tc\theavy\n");
        File out = new File(folder.getRoot(), "cluster.txt");
        String missing = new File(folder.getRoot(), "missing.tsv").getPath();
        // Each row holds the exact expected output followed by the arguments; the first row omits
        // the output path.
        String[][] cases = {
            {"invalid arguments, see usage", network, "a", "2", "5", "true"},
            {"invalid arguments, see usage", network, "a", "two", "5", "true", out.getPath()},
            {"invalid network file", missing, "a", "2", "5", "true", out.getPath()},
            {"invalid network file", badWeight, "a", "2", "5", "true", out.getPath()},
            {"the network does not contain the starting vertex", network, "z", "2", "5", "true", out.getPath()},
            {"no cluster can be found which fits your constraints", network, "a", "9", "12", "true", out.getPath()},
        };
        for (String[] c : cases) {
            assertEquals(c[0] + "\n", run(Arrays.copyOfRange(c, 1, c.length)));
            // Because the folder is fresh, this shows that no case created the file.
            assertFalse(out.exists());
        }
    }
}
