/*
 * Scans a generated document line by line and logs an error naming the file and the 1-based line
 * number for every line containing the broken-reference marker. A file that cannot be opened
 * produces a warning, not an exception, so the calling goal continues with its next file.
 */
package com.gallatix.mojo.asciidoc;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.apache.maven.plugin.logging.Log;

class BrokenLinksChecker {
    /**
     * Matched with indexOf as a plain substring, not a regex, so the question marks need no
     * escaping; a line holding the marker several times is reported once.
     */
    private static final String BROKEN_LINK_PATTERN = "???";

    private final Log logger;

    BrokenLinksChecker(Log log) {
        this.logger = log;
    }

    void checkBrokenLinks(File file) {
        logger.info("Checking broken links in " + file);

        long start = System.currentTimeMillis();

        int lineCounter = 0;
        Scanner scanner = null;
        try {
            scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                lineCounter++;
                if (line.indexOf(BROKEN_LINK_PATTERN) != -1) {
                    printBrokenLink(file, lineCounter);
                }
            }
        } catch (FileNotFoundException e) {
            logger.warn("Could not find file " + file.getAbsolutePath(), e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }

            // Logged in finally, so the elapsed time is reported even when the file was not found.
            logger.info("Check time:" + (System.currentTimeMillis() - start) + " ms.");
        }
    }

    private void printBrokenLink(File file, int lineNumber) {
        logger.error(String.format("File %s has broken cross references at line %d", file.getName(), lineNumber));
    }
}
