package com.gallatix.mojo.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * The base of the goals that run an external documentation tool once per file.
 */
public abstract class AbstractAddcMojo extends AbstractMojo {

    /**
     * whether to skip the goal
     */
    @Parameter(defaultValue = "false")
    private boolean skip;
    public boolean isSkip() {
        return skip;
    }
    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    /**
     * Called by the goals before their work; subclasses that need to prepare parameters override it.
     */
    public void init() {
    }

    /**
     * The files directly in the directory whose name ends with "." and the extension.
     */
    protected List<File> getFilesToProcess(File directory, String extension) {
        return new ArrayList<>(FileUtils.listFiles(directory, new String[] {extension}, false));
    }

    /**
     * An executor that runs the program in the given directory.
     */
    protected Executor getExecutor(File directory) {
        return DefaultExecutor.builder().setWorkingDirectory(directory).get();
    }

    /**
     * The absolute path of the named program, looked up on PATH.
     */
    protected String getExecutable(String name) throws MojoExecutionException {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, name);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        throw new MojoExecutionException("Could not find the " + name + " executable on the PATH");
    }

    /**
     * Runs the command line with the given streams; a failed run, a non-zero exit value included,
     * fails the build.
     */
    protected void executeTarget(Executor executor, CommandLine cmdLine, PumpStreamHandler streamHandler) throws MojoExecutionException {
        executor.setStreamHandler(streamHandler);
        try {
            executor.execute(cmdLine);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to run " + cmdLine, e);
        }
    }
}
