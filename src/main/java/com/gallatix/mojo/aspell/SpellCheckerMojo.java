/*
 * Runs aspell in list mode over each matching file under a source directory and reports the
 * unknown words found in each file. execute builds one command line and one executor and reuses
 * them for every file. For each file, checkSpelling installs a fresh stream handler that feeds the
 * file to aspell's stdin and captures its stdout. Any captured output counts as unknown words: the
 * file name goes into failedFiles and a warning is logged, or the build fails on the first such
 * file when failOnWordsFound is set. A personal dictionary is copied into the aspell home
 * directory while the command line is built.
 */
package com.gallatix.mojo.aspell;

import com.gallatix.mojo.common.AbstractAddcMojo;
import com.gallatix.mojo.common.ExecOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * The spell-checker mojo.
 */
@Mojo(name = "check-spelling")
public class SpellCheckerMojo extends AbstractAddcMojo {

	/**
	 * {0} receives the file name and {1} the whole captured aspell output.
	 */
	private static final String BAD_WORDS = "Unknown words found in {0} :\n{1}";

	private static final String ASPELL = "aspell";
	private static final String MASTER = "--master={0}";
	private static final String MODE = "--mode={0}";
	private static final String ENCODING = "--encoding={0}";
	private static final String PER_DICT = "--personal={0}";
	private static final String PER_CONF = "--per-conf={0}";
	private static final String HOME = "--home-dir={0}";
	/**
	 * Added only in sgml mode; names DocBook elements whose content aspell should skip.
	 */
	private static final String DOCBOOK_SKIP = "--lset-f-sgml-skip=literal:mathphrase:filename:screen:command:replaceable:date:biblioentry:orgname:publishername:productname:application:trademark";

	@Parameter(required = true)
	private File sourceDirectory;
	/**
	 * The value "." is special-cased by copyDictionaryToHomeDir, which then copies the dictionary
	 * into sourceDirectory instead.
	 */
	@Parameter(defaultValue = ".")
	private String homeDir;
	@Parameter(defaultValue = "xml")
	private String extension;
	@Parameter
	private File personal;
	@Parameter
	private File personalConf;
	@Parameter(defaultValue = "false")
	private boolean failOnWordsFound;
	@Parameter(defaultValue = "en_US")
	private String master;
	@Parameter(defaultValue = "utf-8")
	private String encoding;
	@Parameter(defaultValue = "sgml")
	private Mode mode;
	@Parameter(defaultValue = "true")
	private boolean ignoreCase;
	/**
	 * Holds file names, not paths, of files that produced unknown words; nothing in this class
	 * clears it.
	 */
	private final List<String> failedFiles = new ArrayList<>();

	public List<String> getFailedFiles() {
		return failedFiles;
	}

	public File getSourceDirectory() {
		return sourceDirectory;
	}

	public void setSourceDirectory(File sourceDirectory) {
		this.sourceDirectory = sourceDirectory;
	}

	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public File getPersonal() {
		return personal;
	}

	public void setPersonal(File personal) {
		this.personal = personal;
	}

	public File getPersonalConf() {
		return personalConf;
	}

	public void setPersonalConf(File personalConf) {
		this.personalConf = personalConf;
	}

	public String getMaster() {
		return master;
	}

	public void setMaster(String master) {
		this.master = master;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public boolean isFailOnWordsFound() {
		return failOnWordsFound;
	}

	public void setFailOnWordsFound(boolean failOnWordsFound) {
		this.failOnWordsFound = failOnWordsFound;
	}

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		if (isSkip()) {
			getLog().info("Skipping spell checking");
		} else {
			init();
			List<File> filesToProcess = getFilesToProcess(sourceDirectory, extension);// Build the collection of input files
			CommandLine cmdLine = getCommandLine();// Build the command line for executing aspell
			Executor executor = getExecutor(sourceDirectory);

			// Every file shares the same CommandLine and Executor, so checkSpelling must set its
			// own stream handler before each run.
			for (File inputFile : filesToProcess) {
				checkSpelling(executor, cmdLine, inputFile);
			}
		}
	}

	/**
	 * The input file is supplied on stdin, so the arguments don't depend on it and are built once;
	 * copying the personal dictionary is a side effect of this call.
	 */
	private CommandLine getCommandLine() throws MojoExecutionException {
		CommandLine cmdLine = new CommandLine(getExecutable(ASPELL));
		cmdLine.addArgument("list");
		cmdLine.addArgument(MessageFormat.format(MASTER, master));
		cmdLine.addArgument(MessageFormat.format(MODE, mode.name()));
		cmdLine.addArgument(MessageFormat.format(ENCODING, encoding));

		if (Mode.sgml == mode) {
			// Need a special skip for DocBook xml
			cmdLine.addArgument(DOCBOOK_SKIP);
		}

		cmdLine.addArgument(MessageFormat.format(HOME, homeDir));

		if (personal != null) {
			File dict = copyDictionaryToHomeDir();
			// Only the file name is passed because the copy lives in the --home-dir directory; for
			// example, /x/words.pws becomes --personal=words.pws.
			cmdLine.addArgument(MessageFormat.format(PER_DICT, dict.getName()));
			getLog().info("Using personal dictionary: " + dict.getAbsolutePath());
		}

		if (ignoreCase) {
			cmdLine.addArgument("--ignore-case");
		} else {
			cmdLine.addArgument("--dont-ignore-case");
		}

		if (personalConf != null) {
			try {
				// A path that can't be canonicalised aborts the build rather than being silently
				// dropped.
				cmdLine.addArgument(MessageFormat.format(PER_CONF, personalConf.getCanonicalPath()));
			} catch (IOException e) {
				throw new MojoExecutionException("Cannot resolve " + personalConf.getAbsolutePath(), e);
			}
		}

		getLog().debug(cmdLine.toString());
		return cmdLine;
	}

	private void checkSpelling(Executor executor, CommandLine cmdLine, File file) throws MojoExecutionException {
		ByteArrayOutputStream wordStream = new ByteArrayOutputStream();
		OutputStream errStream = new ExecOutputStream(getLog(), true);
		InputStream inStream = null;

		try {
			inStream = new FileInputStream(file);
			// Stdout goes to an in-memory buffer so its size can be tested afterwards, while
			// stderr is forwarded to the Maven log.
			PumpStreamHandler streamHandler = new PumpStreamHandler(wordStream, errStream, inStream);
			executor.setStreamHandler(streamHandler);
			getLog().info("Spell-checking " + file.getName());
			executeTarget(executor, cmdLine, streamHandler);
			getLog().debug("The file has been spell-checked");

			// aspell list prints only unrecognised words, so any output bytes mean at least one
			// unknown word.
			if (wordStream.size() > 0) {
				failedFiles.add(file.getName());
				String errorMsg = MessageFormat.format(BAD_WORDS, file.getName(), wordStream.toString());

				if (failOnWordsFound) {
					// Throwing here ends the loop in execute, so later files go unchecked, but
					// this file is already recorded in failedFiles.
					throw new MojoExecutionException(errorMsg);
				} else {
					getLog().warn(errorMsg);
				}
			}
		} catch (FileNotFoundException e) {
			// An unopenable file is only warned about and is not added to failedFiles.
			getLog().warn("Failed to open input file", e);
		} finally {

			try {
				errStream.close();
			} catch (IOException ignore) {
			}

			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Copies the personal dictionary to the aspell home directory and returns the copy; an
	 * existing file of the same name is overwritten. A homeDir of "." maps to sourceDirectory, and
	 * any other value is used as a path on its own.
	 */
	private File copyDictionaryToHomeDir() throws MojoExecutionException {
		File targetDictionary;

		if (!personal.exists()) {
			throw new MojoExecutionException("Personal dictionary " + personal.getAbsolutePath() + " does not exist!");
		}

		if (".".equals(homeDir)) {
			targetDictionary = new File(sourceDirectory, personal.getName());
		} else {
			targetDictionary = new File(new File(homeDir), personal.getName());
		}

		getLog().info("Copying personal dictionary to " + targetDictionary.getAbsolutePath());

		try {
			FileUtils.copyFile(personal, targetDictionary);
		} catch (IOException e) {
			throw new MojoExecutionException("Could not copy dictionary", e);
		}

		return targetDictionary;
	}
}
