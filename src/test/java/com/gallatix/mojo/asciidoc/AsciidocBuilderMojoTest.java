/*
 * Runs the asciidoc goal end to end in a temporary folder. Each test writes source files, sets
 * parameters as Maven would, calls execute, and then checks the output directory and the messages
 * the RecordingLog captured. setUp builds a fresh mojo for each test with txt sources, the docbook
 * backend and the book doctype. The tests cover parameter passing, reporting of broken cross
 * references, failure on a missing config file or a tool error, and skip.
 */
package com.gallatix.mojo.asciidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gallatix.mojo.common.RecordingLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsciidocBuilderMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RecordingLog log = new RecordingLog();
    private final AsciidocBuilderMojo mojo = new AsciidocBuilderMojo();
    private File source;
    private File output;

    @Before
    public void setUp() throws IOException {
        source = tmp.newFolder("src");
        output = new File(tmp.getRoot(), "target/docbkx");
        // the defaults that Maven injects
        mojo.setLog(log);
        mojo.setSourceDirectory(source);
        mojo.setOutputDirectory(output);
        mojo.setExtension("txt");
        mojo.setBackend(Backend.docbook);
        mojo.setDoctype(Doctype.book);
    }

    private File write(File dir, String name, String... lines) throws IOException {
        File file = new File(dir, name);
        FileUtils.writeLines(file, "UTF-8", Arrays.asList(lines));
        return file;
    }

    private String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(output, name), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsEachSourceWithTheParametersOnTheCommandLine() throws Exception {
        // {product} comes from setAttributes and {state} from the [attributes] section of
        // extra.conf, so the line should come out as "The Widget is configured.".
        write(source, "guide.txt", "Guide", "=====", "", "The {product} is {state}.");
        write(source, "notes.txt", "Notes", "=====", "", "Short notes.");
        write(source, "readme.md", "Not a source.");
        File conf = write(tmp.getRoot(), "extra.conf", "[attributes]", "state=configured");
        mojo.setConfigFiles(Collections.singletonList(conf));
        mojo.setAttributes(Collections.singletonList("product=Widget"));
        // This overrides the book default, and the "<article" check on guide.xml proves the
        // doctype reached the command line.
        mojo.setDoctype(Doctype.article);
        mojo.setVerbose(true);

        mojo.execute();

        assertEquals(2, output.list().length);
        String guide = read("guide.xml");
        assertTrue(guide.contains("<article"));
        assertTrue(guide.contains("The Widget is configured."));
        assertTrue(read("notes.xml").contains("Short notes."));
        // what asciidoc prints reaches the log: --verbose writes to its error stream
        assertTrue(log.has("ERROR", "asciidoc: reading: " + new File(source, "notes.txt").getCanonicalPath()));

        // The second run writes into the same directory, and the output name follows the backend:
        // guide.txt becomes guide.html instead of guide.xml.
        mojo.setBackend(Backend.html5);
        mojo.execute();
        assertTrue(read("guide.html").contains("<html"));
    }

    @Test
    public void logsEachLineWithBrokenReferencesAndGoesOn() throws Exception {
        write(source, "a.txt", "A", "=", "", "See ??? for more.");
        write(source, "b.txt", "B", "=", "", "Nothing broken.");

        mojo.execute();

        List<String> lines = FileUtils.readLines(new File(output, "a.xml"), StandardCharsets.UTF_8);
        // indexOf is zero-based, so adding 1 gives the one-based line number the message uses. If
        // the line were absent, indexOf returns -1 and the expected number would be 0.
        int line = 1 + lines.indexOf("<simpara>See ??? for more.</simpara>");
        assertTrue(log.has("ERROR", "File a.xml has broken cross references at line " + line));
        assertFalse(log.has("ERROR", "File b.xml"));
        // b.xml exists, so processing went on after the broken reference in a.xml.
        assertTrue(new File(output, "b.xml").isFile());
    }

    @Test
    public void missingConfigFileFailsBeforeAnythingIsConverted() throws Exception {
        write(source, "a.txt", "A", "=", "", "Text.");
        mojo.setConfigFiles(Collections.singletonList(new File(tmp.getRoot(), "missing.conf")));

        assertThrows(MojoExecutionException.class, mojo::execute);
        // The directory exists but is empty: the config file is checked before any source is
        // converted.
        assertEquals(0, output.list().length);
    }

    @Test
    public void conversionThatAsciidocFailsFailsTheBuild() throws Exception {
        // The listing block opened by ---- is never closed, so asciidoc exits with an error.
        write(source, "a.txt", "A", "=", "", "----", "a listing block that is never closed");

        MojoExecutionException e = assertThrows(MojoExecutionException.class, mojo::execute);
        // A non-zero exit shows up as an IOException from the executor, wrapped as the cause.
        assertTrue(e.getCause() instanceof IOException);
        assertTrue(log.has("ERROR", "missing closing delimiter"));
    }

    @Test
    public void skipDoesNothing() throws Exception {
        write(source, "a.txt", "A", "=", "", "Text.");
        mojo.setSkip(true);

        mojo.execute();

        assertTrue(log.has("INFO", "Skipping asciidoc processing"));
        assertFalse(output.exists());
    }
}
