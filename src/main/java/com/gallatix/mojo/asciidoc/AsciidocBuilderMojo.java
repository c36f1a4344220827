/*
 * Maven goal that, unless skipping is configured, runs the external asciidoc command once for each
 * source file found and writes each result into outputDirectory. After each run it scans that
 * result for broken cross references. A base command line holding the backend, doctype, config
 * files, attributes and verbose flag is built once. Each file then gets a copy of it with its own
 * --out-file and input path added. init must run before getBaseCmd, because the loops there read
 * configFiles and attributes, which init replaces with empty lists when they are unset.
 */
package com.gallatix.mojo.asciidoc;

import com.gallatix.mojo.common.AbstractAddcMojo;
import com.gallatix.mojo.common.ExecOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "process-asciidoc")
public class AsciidocBuilderMojo extends AbstractAddcMojo {

    /**
     * Name handed to the inherited getExecutable to resolve the command that is run.
     */
    private static final String ASCIIDOC = "asciidoc";

    /**
     * MessageFormat templates where {0} is replaced by a single value, e.g. BACKEND with html5
     * gives --backend=html5.
     */
    private static final String ATTR = "--attribute={0}";
    private static final String BACKEND = "--backend={0}";
    private static final String DOCTYPE = "--doctype={0}";
    private static final String CONFFILE = "--conf-file={0}";
    private static final String OUTFILE = "--out-file={0}";

    /**
     * Read only by getOutputExtension; a backend in neither list, such as latex, falls through to
     * .tex.
     */
    private static final List<Backend> DOCBOOK_BACKENDS = new ArrayList<>();
    private static final List<Backend> HTML_BACKENDS = new ArrayList<>();

    static {
        DOCBOOK_BACKENDS.add(Backend.docbook);
        DOCBOOK_BACKENDS.add(Backend.docbook45);

        HTML_BACKENDS.add(Backend.html);
        HTML_BACKENDS.add(Backend.xhtml11);
        HTML_BACKENDS.add(Backend.html4);
        HTML_BACKENDS.add(Backend.html5);
    }

    /**
     * where to place the asciidoc docbook files after processing
     */
    @Parameter(defaultValue = "${project.build.directory}/generated-docs/end-user/docbkx")
    private File outputDirectory;
    public File getOutputDirectory() {
        return outputDirectory;
    }
    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    /**
     * Used both as the directory searched for sources and as the argument to getExecutor.
     */
    @Parameter(defaultValue = "${basedir}/src/main/asciidoc")
    protected File sourceDirectory;
    public File getSourceDirectory() {
        return sourceDirectory;
    }
    public void setSourceDirectory(File sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    /**
     * the extension of the asciidoc source files (for discovering files)
     */
    @Parameter(defaultValue = "txt")
    private String extension;
    public String getExtension() {
        return extension;
    }
    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * The enum constant's name is passed verbatim as the --doctype value.
     */
    @Parameter(defaultValue = "book")
    protected Doctype doctype;
    public Doctype getDoctype() {
        return doctype;
    }
    public void setDoctype(Doctype doctype) {
        this.doctype = doctype;
    }

    /**
     * The type of backend to use for the conversion
     */
    @Parameter(defaultValue = "docbook")
    protected Backend backend;
    public Backend getBackend() {
        return backend;
    }
    public void setBackend(Backend backend) {
        this.backend = backend;
    }

    /**
     * whether to run asciidoc with the --verbose option
     */
    @Parameter(defaultValue="false")
    private boolean verbose;
    public boolean isVerbose() {
        return verbose;
    }
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * the asciidoc configuration files to use
     */
    @Parameter
    private List<File> configFiles;
    public List<File> getConfigFiles() {
        return configFiles;
    }
    public void setConfigFiles(List<File> configFiles) {
        this.configFiles = configFiles;
    }

    /**
     * the asciidoc attributes to add
     */
    @Parameter
    private List<String> attributes;
    public List<String> getAttributes() {
        return attributes;
    }
    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public void execute() throws MojoExecutionException {
        if (isSkip()) {
            getLog().info("Skipping asciidoc processing");
        } else {
            // Must precede getBaseCmd so that unset configFiles and attributes are empty lists
            // rather than null.
            this.init();

            // mkdirs is only tried when the directory is absent, and a failure aborts the goal
            // before any file is translated.
            if ((!this.outputDirectory.exists()) && !this.outputDirectory.mkdirs()) {
                throw new MojoExecutionException("Could not create output directory:" + this.outputDirectory.getAbsolutePath());
            }

            List<File> filesToProcess = getFilesToProcess(this.sourceDirectory, this.extension);

            // Built once; each iteration copies it with the CommandLine copy constructor, so
            // per-file arguments do not pile up across files.
            final CommandLine baseCmd = getBaseCmd();
            final BrokenLinksChecker brokenLinkChecker = new BrokenLinksChecker(this.getLog());
            final Executor executor = getExecutor(this.sourceDirectory);

            File outputFile;
            for (File inputFile : filesToProcess) {
                // E.g. chapter1.txt with backend docbook becomes outputDirectory/chapter1.xml.
                outputFile = getOutputFileName(inputFile);
                this.getLog().info("Translating " + inputFile.getName() + " from Asciidoc to " + this.backend);

                CommandLine cmdLine = new CommandLine(baseCmd);
                cmdLine.addArgument(MessageFormat.format(OUTFILE, outputFile.getAbsolutePath()));
                cmdLine.addArgument(inputFile.getAbsolutePath());
                processAsciidoc(executor, cmdLine);

                // Runs only after asciidoc returns; if no output was written, the checker logs a
                // warning instead of failing the build.
                brokenLinkChecker.checkBrokenLinks(outputFile);
            }
        }
    }
    
    /**
     * Pumps the process's stdout and stderr into two ExecOutputStreams on the plugin log, the true
     * flag marking the error stream. Both are closed in finally, even when executeTarget throws.
     */
    private void processAsciidoc(Executor executor, CommandLine cmdLine) throws MojoExecutionException {
        OutputStream out = new ExecOutputStream(this.getLog(), false);
        OutputStream err = new ExecOutputStream(this.getLog(), true);
        PumpStreamHandler streamHandler = new PumpStreamHandler(out, err);
        try {
            this.executeTarget(executor, cmdLine, streamHandler);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // fixme I think we should log this situation
            }
            try {
                err.close();
            } catch (IOException e) {
                // fixme I think we should log this situation
            }
        }
    }
    
    /**
     * Argument order is backend, doctype, each --conf-file, each --attribute, then --verbose;
     * execute later appends --out-file and the input path. A config entry that is missing or not a
     * regular file fails the goal, and an IOException from getCanonicalPath is wrapped in
     * MojoExecutionException.
     */
    private CommandLine getBaseCmd() throws MojoExecutionException{
        CommandLine cmdLine = new CommandLine(getExecutable(ASCIIDOC));
        cmdLine.addArgument(MessageFormat.format(BACKEND, this.getBackend().name()));
        cmdLine.addArgument(MessageFormat.format(DOCTYPE, this.getDoctype().name()));

        for (File confFile : this.configFiles) {
            try {
                if (confFile.exists() && confFile.isFile()) {
                    // The canonical path makes relative or dotted entries absolute, so they
                    // resolve the same whatever directory asciidoc runs in.
                    String path = confFile.getCanonicalPath();
                    cmdLine.addArgument(MessageFormat.format(CONFFILE, path));
                } else {
                    throw new MojoExecutionException(confFile + " does not exist or is not a file");
                }
            } catch (IOException e) {
                throw new MojoExecutionException("Unexpected Exception",  e);
            }

        }
        // Each string is passed whole, e.g. toc becomes --attribute=toc; an empty list adds
        // nothing.
        for (String attr : this.attributes) {
            cmdLine.addArgument(MessageFormat.format(ATTR, attr));
        }

        if (isVerbose()) {
            cmdLine.addArgument("--verbose");
        }
        return cmdLine;
    }

    /**
     * Replaces null parameter lists with empty ones, so unconfigured parameters add no arguments.
     */
    @Override
    public void init() {
        super.init();
        if (this.configFiles == null) {
            this.configFiles = new ArrayList<>();
        }
        if (this.attributes == null) {
            this.attributes = new ArrayList<>();
        }
    }

    private File getOutputFileName(File file) {
        // getBaseName drops only the last extension, e.g. guide.part1.txt gives guide.part1.
        String fileName = FilenameUtils.getBaseName(file.getName());
        String outputFilename = fileName + getOutputExtension();
        return new File(this.outputDirectory, outputFilename);
    }

    private String getOutputExtension() {
        String extension;

        // E.g. html5 is in HTML_BACKENDS and gives .html, docbook45 gives .xml, and latex gives
        // .tex.
        if (DOCBOOK_BACKENDS.contains(this.backend)) {
            extension = ".xml";
        } else if (HTML_BACKENDS.contains(this.backend)) {
            extension = ".html";
        } else {
            extension = ".tex";
        }

        return extension;
    }
}
