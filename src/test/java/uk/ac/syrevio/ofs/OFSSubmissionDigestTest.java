/*
 * Tests the digest program end to end: each test writes inputs into the temporary folder with
 * write, launches the program through run, then checks the exit status, the printed text and the
 * CSV files that csv reads back. run leaves status and output in fields, so each assertion reads
 * the results of the latest run call only. example supplies the baseline submission, and tests
 * derive variants or broken inputs by string replacement on it. A CSV is named after the group
 * argument, a dash, the input file name and ".crwdflwr.csv", and lands in the working directory.
 */
package uk.ac.syrevio.ofs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do, in a separate java process with a temporary working
 * directory, since every error path ends with System.exit.
 */
public class OFSSubmissionDigestTest {

    /**
     * The folder is new for each test and doubles as the child's working directory, so relative
     * input names and the written CSVs both resolve inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int status;
    private String output;

    private void run(String... args) throws IOException, InterruptedException {
        // Reusing this JVM's classpath lets the child find the program and its dependencies
        // without a separate build step.
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
                System.getProperty("java.class.path"), OFSSubmissionDigest.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts error messages and usage text into the same output
        // string the assertions search.
        Process process = new ProcessBuilder(command).directory(tmp.getRoot())
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that fills the pipe buffer
        // cannot block while the test waits on it.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = process.waitFor();
    }

    private String example() throws Exception {
        return new String(Files.readAllBytes(new File(getClass().getResource("/example.ofs.out.xml")
                .toURI()).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, String content) throws IOException {
        Path path = tmp.getRoot().toPath().resolve(name);
        // This makes subdirectories for names such as "in/a.ofs.out.xml"; for a top-level name the
        // parent is the root, which already exists.
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> csv(String name) throws IOException {
        return Files.readAllLines(tmp.getRoot().toPath().resolve(name), StandardCharsets.UTF_8);
    }

    @Test
    public void digestsOneFileWithSentencesInContext() throws Exception {
        write("a.ofs.out.xml", example());

        run("a.ofs.out.xml", "GRP");
        // Passing output as the message shows what the program printed when the status check
        // fails.
        assertEquals(output, 0, status);
        assertEquals("Validating submission... \n\t> File a.ofs.out.xml successfully validated!\n",
                output);
        // Context at the start, middle and end of a run of sentences, kept within one comment,
        // and an art_sentence that names a commentary sentence.
        assertEquals(Arrays.asList("id,apiObjectID,comment,statement,argumentLabel,sentimentLabel",
                "0,TODO,<b>C1.</b>C2.C3.,<b>A1.</b>A2.A3.,in_favour,positive",
                "1,TODO,C1.<b>C2.</b>C3.,A1.A2.<b>A3.</b>A4.A5.,against,negative",
                "2,TODO,C1.C2.<b>C3.</b>,A3.A4.<b>A5.</b>,impartial,neutral",
                "3,TODO,<b>D1.</b>,C1.<b>C2.</b>C3.,against,neutral"), csv("GRP-a.ofs.out.xml.crwdflwr.csv"));

        // With no group argument the file name starts with a bare dash, and its rows match the GRP
        // run exactly.
        run("a.ofs.out.xml");
        assertEquals(output, 0, status);
        assertEquals(csv("GRP-a.ofs.out.xml.crwdflwr.csv"), csv("-a.ofs.out.xml.crwdflwr.csv"));

        // A sentence holding a comma and a quote is quoted as one field.
        write("q.ofs.out.xml", example().replace(">D1.<", ">D1, \"so\".<"));
        run("q.ofs.out.xml", "GRP");
        // Index 4 is the fifth line, the header plus rows 0 to 3, and row 3 is the one holding D1;
        // embedded quotes are doubled inside the quoted field.
        assertEquals("3,TODO,\"<b>D1, \"\"so\"\".</b>\",C1.<b>C2.</b>C3.,against,neutral",
                csv("GRP-q.ofs.out.xml.crwdflwr.csv").get(4));
    }

    @Test
    public void digestsEachSubmissionInADirectory() throws Exception {
        write("in/a.ofs.out.xml", example());
        write("in/b.ofs.out.xml", example());
        write("in/notes.xml", example());

        run("in", "GRP");
        assertEquals(output, 0, status);
        assertTrue(output.contains("\t> File a.ofs.out.xml successfully validated!"));
        assertTrue(output.contains("\t> File b.ofs.out.xml successfully validated!"));
        // Five lines are the header plus the same four rows the single-file test expects.
        assertEquals(5, csv("GRP-a.ofs.out.xml.crwdflwr.csv").size());
        assertEquals(5, csv("GRP-b.ofs.out.xml.crwdflwr.csv").size());
        // notes.xml holds valid content, so its absence shows it is skipped by its name, not
        // rejected.
        assertFalse(output.contains("notes.xml"));
        assertFalse(new File(tmp.getRoot(), "GRP-notes.xml.crwdflwr.csv").exists());
    }

    /**
     * Expects exit status 1, the given message, and no file reported as validated.
     */
    private void assertExits(String content, String message) throws Exception {
        write("x.ofs.out.xml", content);
        run("x.ofs.out.xml", "GRP");
        assertEquals(output, 1, status);
        assertTrue(output, output.contains(message));
        assertFalse(output, output.contains("successfully validated"));
    }

    @Test
    public void rejectsMalformedInvalidAndUndeclaredXml() throws Exception {
        String example = example();
        assertExits(example.substring(0, example.length() - 5),
                "must be terminated by the matching end-tag \"</submission>\".\nExiting...\n");
        assertExits(example.replace("<sentiment label=\"neutral\"/>", ""),
                "The content of element type \"link\" is incomplete");
        // The non-greedy, dot-all pattern removes the DOCTYPE and its internal subset up to the
        // first "]>", leaving nothing to validate against.
        assertExits(example.replaceFirst("(?s)<!DOCTYPE.*?\\]>", ""), "must match DOCTYPE root \"null\"");
    }

    @Test
    public void rejectsLinksToMissingSentences() throws Exception {
        assertExits(example().replace("art_sentence=\"a3\"", "art_sentence=\"a9\""),
                "Error: art_sentence value in link l2 points to non-existent sentence id!");
        // a2 exists but is an article sentence, so this hits the second check rather than the
        // missing-id one.
        assertExits(example().replace("com_sentence=\"c2\"", "com_sentence=\"a2\""),
                "Error: com_sentence value in link l2 points to a sentence which is not part of the commentaries!");
    }

    @Test
    public void printsUsageWithoutInputOrWithHelp() throws Exception {
        run();
        assertEquals(1, status);
        assertTrue(output, output.contains("Parameter 'input file/directory' is required."));
        assertFalse(output.contains("Validating"));

        // Help also exits with status 1, like a missing input, and validates nothing.
        run("--help");
        assertEquals(1, status);
        assertTrue(output, output.contains("Usage:"));
        assertFalse(output.contains("Validating"));
    }
}
