package com.gallatix.mojo.common;

import org.apache.commons.exec.LogOutputStream;
import org.apache.maven.plugin.logging.Log;

/**
 * Hands each line that a program prints to the Maven log, as an error or as info.
 */
public class ExecOutputStream extends LogOutputStream {

    private final Log log;
    private final boolean error;

    public ExecOutputStream(Log log, boolean error) {
        this.log = log;
        this.error = error;
    }

    @Override
    protected void processLine(String line, int logLevel) {
        if (error) {
            log.error(line);
        } else {
            log.info(line);
        }
    }
}
