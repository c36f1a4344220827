/*
 * Runs the aspell goal on files in a temporary docbkx folder. setUp configures a fresh mojo with
 * xml sources, the en_US master dictionary, utf-8, sgml mode and case ignored. Each test writes
 * files, runs execute and checks getFailedFiles and the captured log. The tests cover per-file
 * warnings, stopping at the first failure, a personal dictionary and configuration, aspell errors,
 * and skip.
 */
package com.gallatix.mojo.aspell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gallatix.mojo.common.RecordingLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpellCheckerMojoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final RecordingLog log = new RecordingLog();
	private final SpellCheckerMojo mojo = new SpellCheckerMojo();
	private File source;

	@Before
	public void setUp() throws IOException {
		source = tmp.newFolder("docbkx");
		// the defaults that Maven injects
		mojo.setLog(log);
		mojo.setSourceDirectory(source);
		mojo.setHomeDir(".");
		mojo.setExtension("xml");
		mojo.setMaster("en_US");
		mojo.setEncoding("utf-8");
		mojo.setMode(Mode.sgml);
		mojo.setIgnoreCase(true);
	}

	private File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void warnsWithTheUnknownWordsOfEachFile() throws Exception {
		// Only "sentance" should be reported. "london" passes while case is ignored, "qwzzxv" sits
		// inside literal, which sgml mode skips, and other.txt is left out by its extension.
		write(source, "bad.xml", "<para>This sentance is in london.</para>\n<literal>qwzzxv</literal>\n");
		write(source, "good.xml", "<para>Every word here is right.</para>\n");
		write(source, "other.txt", "Wrongg wordz.\n");

		mojo.execute();

		assertEquals(Collections.singletonList("bad.xml"), mojo.getFailedFiles());
		// The message names the file, then lists each unknown word on its own line.
		assertTrue(log.has("WARN", "Unknown words found in bad.xml :\nsentance\n"));
		// the DocBook skip list leaves literal alone, and case is ignored
		assertFalse(log.has("WARN", "qwzzxv"));
		assertFalse(log.has("WARN", "london"));

		// With case now checked, the same file also reports "london"; the log keeps the earlier
		// run's lines.
		mojo.setIgnoreCase(false);
		mojo.execute();
		assertTrue(log.has("WARN", "london"));
	}

	@Test
	public void failOnWordsFoundStopsAtTheFirstFileWithUnknownWords() throws Exception {
		write(source, "a.xml", "<para>Wrongg.</para>\n");
		write(source, "b.xml", "<para>Wordz.</para>\n");
		mojo.setFailOnWordsFound(true);

		MojoExecutionException e = assertThrows(MojoExecutionException.class, mojo::execute);
		// Both files hold unknown words, yet only one is recorded. Which file comes first depends
		// on listing order, so the expected name is read back from getFailedFiles.
		assertEquals(1, mojo.getFailedFiles().size());
		assertTrue(e.getMessage().startsWith("Unknown words found in " + mojo.getFailedFiles().get(0)));
	}

	@Test
	public void personalDictionaryIsCopiedToTheHomeDirAndUsed() throws Exception {
		write(source, "a.xml", "<para>The frobnicator and the misspeling.</para>\n");
		// The first line is aspell's personal word list header, and frobnicator is the only word
		// it adds.
		File dictionary = write(tmp.newFolder("dict"), "words.pws", "personal_ws-1.1 en 1\nfrobnicator\n");
		mojo.setPersonal(dictionary);

		mojo.execute();

		assertTrue(new File(source, "words.pws").isFile());
		assertTrue(log.has("WARN", "Unknown words found in a.xml :\nmisspeling\n"));

		// a relative personal configuration still reaches aspell, which runs in sourceDirectory
		File conf = write(tmp.getRoot(), "aspell.conf", "ignore 12\n");
		// The path is made relative to the current working directory, not to sourceDirectory where
		// aspell runs.
		mojo.setPersonalConf(new File(new File("").getAbsoluteFile().toPath().relativize(conf.toPath()).toString()));
		// The failed list carries over between runs, so it is cleared to judge only this run.
		mojo.getFailedFiles().clear();
		mojo.execute();
		// "ignore 12" makes aspell skip words of up to twelve letters, so "misspeling" (ten
		// letters) is no longer reported.
		assertTrue(mojo.getFailedFiles().isEmpty());
	}

	@Test
	public void missingPersonalDictionaryFailsTheBuild() throws Exception {
		write(source, "a.xml", "<para>Wrongg.</para>\n");
		mojo.setPersonal(new File(tmp.getRoot(), "missing.pws"));

		assertThrows(MojoExecutionException.class, mojo::execute);
		// Nothing was checked, because the dictionary is looked up before any file is processed.
		assertTrue(mojo.getFailedFiles().isEmpty());
	}

	@Test
	public void aspellErrorsReachTheLogAndFailTheBuild() throws Exception {
		write(source, "a.xml", "<para>Text.</para>\n");
		// No such dictionary exists, so aspell fails and prints an error naming it.
		mojo.setMaster("xx_NONE");

		assertThrows(MojoExecutionException.class, mojo::execute);
		assertTrue(log.has("ERROR", "xx_NONE"));
	}

	@Test
	public void skipDoesNothing() throws Exception {
		// The directory does not exist, so the goal must return before touching it.
		mojo.setSourceDirectory(new File(tmp.getRoot(), "missing"));
		mojo.setSkip(true);

		mojo.execute();

		assertTrue(log.has("INFO", "Skipping spell checking"));
	}
}
