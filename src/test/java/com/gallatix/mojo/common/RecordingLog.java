package com.gallatix.mojo.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * A Maven log for tests: prints each message and keeps it, prefixed with its level.
 */
public class RecordingLog extends SystemStreamLog {

    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void info(CharSequence content) {
        lines.add("INFO " + content);
        super.info(content);
    }

    @Override
    public void warn(CharSequence content) {
        lines.add("WARN " + content);
        super.warn(content);
    }

    @Override
    public void error(CharSequence content) {
        lines.add("ERROR " + content);
        super.error(content);
    }

    /**
     * Whether a message of that level contains the text.
     */
    public boolean has(String level, String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.startsWith(level + " ") && line.contains(text));
        }
    }
}
