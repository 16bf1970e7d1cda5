/*
 * Reads an OnForumS submission XML file, or every file in a directory whose name ends in
 * ofs.out.xml, validates it with a DOM validator and writes one CSV per input. main parses the
 * input path and optional group name, then calls digestSubmission on each file in turn.
 * digestSubmission builds two maps from sentence id to context text: one from the article
 * sentences, and one from all commentary sentences via mapComments. It then walks every link
 * element, checks the link's sentence ids against those maps and prints one CSV row per link. Any
 * validation failure or dangling link id ends the whole process with status 1, so later files are
 * not processed.
 */
package uk.ac.syrevio.ofs;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;
import com.yang.herong.DOMValidator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OFSSubmissionDigest {

    /**
     * The output goes to a relative path made of groupName, the input file name and
     * ".crwdflwr.csv", so "ABC-" and "x.ofs.out.xml" give "ABC-x.ofs.out.xml.crwdflwr.csv" in the
     * working directory.
     */
    private void digestSubmission(File file, String groupName) throws FileNotFoundException, IOException {

        OutputStream fos = new FileOutputStream(groupName + file.getName() + ".crwdflwr.csv");
        OutputStream bos = new BufferedOutputStream(fos);
        OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");

        PrintWriter pw = new PrintWriter(osw);

        pw.println("id,apiObjectID,comment,statement,argumentLabel,sentimentLabel");

        DOMValidator domValidator = new DOMValidator();
        Document document = null;
        try {
            // Each of the three caught failures prints the exception and exits with status 1, so
            // code below runs only with a validated document.
            document = domValidator.validateDocument(file);
        } catch (ParserConfigurationException e) {
            System.out.println(e.toString());
            System.out.println("Exiting...");
            System.exit(1);
        } catch (SAXException e) {
            System.out.println(e.toString());
            System.out.println("Exiting...");
            System.exit(1);
        } catch (IOException e) {
            System.out.println(e.toString());
            System.out.println("Exiting...");
            System.exit(1);
        }

        // First, obtain all sentences in the input article:
        NodeList nl = document.getElementsByTagName("articleText");
        // Only the first articleText element is read; the same holds for commentaries below.
        Map<String, String> mapIdToArtSentence = mapSentencesAndContext(nl.item(0));

        // Second, obtain all sentences in the input commentaries:
        nl = document.getElementsByTagName("commentaries");
        Map<String, String> mapIdToComSentence = mapComments(nl.item(0));

        // Third, process all the links and for each one, create a CSV entry for it:
        nl = document.getElementsByTagName("link");

        for (int i = 0; i < nl.getLength(); i++) {
            Element link = (Element) nl.item(i);

            String idLink = link.getAttribute("id");
            String idComSentence = link.getAttribute("com_sentence");
            String idArtSentence = link.getAttribute("art_sentence");

            // Get link argument label:
            NodeList auxList = link.getElementsByTagName("argument");
            // Only the first argument child is read; getAttribute returns an empty string when the
            // label is absent, which the warning below reports.
            String argumentLabel = ((Element) auxList.item(0)).getAttribute("label");

            // Get link sentiment label:
            auxList = link.getElementsByTagName("sentiment");
            String sentimentLabel = ((Element) auxList.item(0)).getAttribute("label");

            // art_sentence may name either an article sentence or a commentary sentence and is
            // rejected only when found in neither map, while com_sentence must name a commentary
            // sentence.
            if (!(mapIdToArtSentence.containsKey(idArtSentence)) && !(mapIdToComSentence.containsKey(idArtSentence))) {
                System.out.println("Error: art_sentence value in link " + idLink + " points to non-existent sentence id!");
                System.exit(1);
            }
            if (!(mapIdToComSentence.containsKey(idComSentence))) {
                System.out.println("Error: com_sentence value in link " + idLink + " points to a sentence which is not part of the commentaries!");
                System.exit(1);
            }

            if (argumentLabel.isEmpty()) {
                System.out.println("Warning: argument label for link " + idLink + " is null!");
            }

            if (sentimentLabel.isEmpty()) {
                System.out.println("Warning: sentiment label for link " + idLink + " is null!");
            }

            String comment = mapIdToComSentence.get(idComSentence);
            String statement = "";
            // The commentary map is checked first, so an id present in both maps takes its
            // commentary text.
            if (mapIdToComSentence.containsKey(idArtSentence)) {
                statement = mapIdToComSentence.get(idArtSentence);
            } else {
                statement = mapIdToArtSentence.get(idArtSentence);
            }

            String apiObjectID = "TODO";

            // The id column is the link's position in document order, not its id attribute.
            pw.println(i + "," + apiObjectID + "," + csvField(comment) + "," + csvField(statement) + ","
                    + csvField(argumentLabel) + "," + csvField(sentimentLabel));

        }

        pw.close();
        osw.close();
        bos.close();
        fos.close();
    }

    /** Quotes a CSV field holding a comma, quote or line break, doubling its quotes. */
    private static String csvField(String value) {
        // The (?s) flag lets the dots span line breaks, so a break anywhere triggers quoting; a
        // value such as say "hi", becomes "say ""hi""," in quotes.
        if (value.matches("(?s).*[,\"\r\n].*")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Each comment element is windowed separately, so context never crosses from one comment into
     * another; with putAll, an id repeated in a later comment replaces the earlier entry.
     */
    private Map<String, String> mapComments(Node node) {

        Map<String, String> mapResult = new HashMap<String, String>();

        Element parent = (Element) node;

        NodeList nl = parent.getElementsByTagName("comment");
        for (int i = 0; i < nl.getLength(); i++) {

            Map<String, String> mapSentsAndContext = mapSentencesAndContext(nl.item(i));

            // Merge the two maps:
            mapResult.putAll(mapSentsAndContext);

        }

        return mapResult;

    }

    /**
     * A sliding window keeps two sentences before and two after the focus, joined without
     * separators. For s1..s5 the first two passes only buffer, and then s1 maps to <b>s1</b>s2s3,
     * s2 to s1<b>s2</b>s3s4 and s3 to s1s2<b>s3</b>s4s5. The two puts after the loop give
     * s2s3<b>s4</b>s5 and s3s4<b>s5</b>.
     */
    private Map<String, String> mapSentencesAndContext(Node node) {

        Map<String, String> mapResult = new HashMap<String, String>();

        String prevPrevId = "";
        String prevPrevSentence = "";

        String prevId = "";
        String prevSentence = "";

        String nextNextId = "";
        String nextNextSentence = "";

        String nextId = "";
        String nextSentence = "";

        Element parent = (Element) node;

        NodeList nl = parent.getElementsByTagName("s");
        for (int i = 0; i < nl.getLength(); i++) {

            Element sentence = (Element) nl.item(i);

            String id = sentence.getAttribute("id");

            NodeList textNodes = sentence.getChildNodes();

            StringBuffer strBuffer = new StringBuffer();
            for (int j = 0; j < textNodes.getLength(); j++) {
                // Every direct child's node value is appended, so text split over several child
                // nodes joins into one string.
                strBuffer.append(textNodes.item(j).getNodeValue());
            }

            String currentSentence = strBuffer.toString();

            // The first two sentences fill the look-ahead slots; a sentence becomes the focus only
            // once two later ones are read.
            if (i == 0) {
                nextId = id;
                nextSentence = currentSentence;
            } else if (i == 1) {
                nextNextId = id;
                nextNextSentence = currentSentence;
            } else {

                String focusId = nextId;
                String focusSentence = nextSentence;

                nextId = nextNextId;
                nextSentence = nextNextSentence;

                nextNextId = id;
                nextNextSentence = currentSentence;

                mapResult.put(focusId, prevPrevSentence + prevSentence
                        + "<b>" + focusSentence + "</b>" + nextSentence + nextNextSentence);

                prevPrevId = prevId;
                prevPrevSentence = prevSentence;

                prevId = focusId;
                prevSentence = focusSentence;

            }

        }

        // Deal with the last two sentences as a special case:

        mapResult.put(nextId, prevPrevSentence + prevSentence + "<b>" + nextSentence + "</b>"
                + nextNextSentence);
        mapResult.put(nextNextId, prevSentence + nextSentence + "<b>" + nextNextSentence + "</b>");

        return mapResult;

    }

    public static void main(String[] args) throws com.martiansoftware.jsap.JSAPException,
            FileNotFoundException, IOException {

        SimpleJSAP jsap = new SimpleJSAP(
                "OFSSubmissionDigest",
                "Validates and digests system submissions to OnForumS, an evaluation "
                + "campaign for online forum summarization in multiple languages, a pilot track "
                + "within MultiLing 2015.",
                new Parameter[]{
            new UnflaggedOption(
                "input file/directory",
                JSAP.STRING_PARSER,
                true,
                "The input file or directory name for processing (if directory, all files ending in .ofs.out.xml within will be processed)."),
            new UnflaggedOption("participating group name",
                JSAP.STRING_PARSER, false, "The name or acronym of the participating group."),});

        // SimpleJSAP prints usage or error text itself, and messagePrinted reports that, so the
        // program exits with status 1 before any file is touched.
        JSAPResult config = jsap.parse(args);

        if (jsap.messagePrinted()) {
            System.exit(1);
        }

        System.out.println("Validating submission... ");

        String path = config.getString("input file/directory");

        // A missing group name comes back as null and concatenates to "null-". The check below
        // resets that to "-", and it does the same for any name starting with null.
        String groupName = config.getString("participating group name") + "-";

        if (groupName.startsWith("null")) {
            groupName = "-";
        }

        File[] files = new File[1];
        File input = new File(path);
        if (input.isDirectory()) {
            // The suffix test has no leading dot, so it matches every name that ends in those
            // characters.
            files = input.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith("ofs.out.xml");
                }
            });

        } else {
            // A non-directory path is used as given, without the name filter.
            files[0] = input;
        }

        OFSSubmissionDigest ofssd = new OFSSubmissionDigest();
        // The success line prints only after digestSubmission returns, because every failure
        // inside it exits the process.
        for (int i = 0; i < files.length; i++) {

            ofssd.digestSubmission(files[i], groupName);
            System.out.println("\t> File " + files[i].getName()
                    + " successfully validated!");

        }
    }

}
