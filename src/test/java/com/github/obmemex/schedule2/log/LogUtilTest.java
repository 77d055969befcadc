/*
 * Checks LogUtil's named loggers. "help_log" writes a file of that name in the folder of its first
 * call, and a later call with the same name reuses that file. Its console twin has a started
 * appender, and LogUtil.stop closes the file. Open files are read from /proc/self/fd, so the test
 * needs Linux.
 */
package com.github.obmemex.schedule2.log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogUtilTest {

    @Test
    void aNamedLoggerWritesItsOwnFileUntilStopped() throws Exception {
        // A new folder under target for each run, so the file holds only this run's lines.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "help_log").toAbsolutePath();
        Path file = dir.resolve("help_log.log");
        LogUtil.getLogger(dir.toString(), "help_log").info("one");
        // the name is registered once: the path of a later call does not count
        LogUtil.getLogger(dir.resolve("other").toString(), "help_log").info("two");
        String text = Files.readString(file);
        assertTrue(text.contains("INFO  help_log - one") && text.contains("help_log - two"), text);
        // The file is held open by this process while the logger is live.
        assertTrue(openFiles().contains(file));
        // its console twin takes events: a non-started appender refuses every one
        Logger console = (Logger) LogUtil.getLogger(dir.toString(), "help_logConsole");
        assertTrue(console.getAppenders().get("help_logConsole").isStarted());

        LogUtil.stop("help_log");
        // After stop, no descriptor of the process points at the file.
        assertFalse(openFiles().contains(file));
    }

    private static Set<Path> openFiles() throws Exception {
        // Each entry is a link to the file that descriptor has open; an entry whose link cannot be
        // read stays as its own fd path, which never equals the log file.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd);
                } catch (Exception e) {
                    return fd;
                }
            }).collect(Collectors.toSet());
        }
    }
}
