package org.valvino.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogWatcherTest {
    @TempDir
    Path dir;

    private final List<ErrorBlock> reported = new ArrayList<>();

    @Test
    void reportsErrorBlocksAppendedAfterTheFirstPoll() throws IOException {
        File log = dir.resolve("latest.log").toFile();
        append(log, "[09:59:59 ERROR]: history\n");
        LogWatcher watcher = new LogWatcher(log, reported::add);
        watcher.poll();

        append(log, "a\nb\nc\r\nd\n[10:00:01] [Server thread/ERROR]: boom\n\tat x.Y\n");
        watcher.poll();
        assertTrue(reported.isEmpty());
        append(log, "[10:00:02 INFO]: fine\n[10:00:03 ERROR]: [valvino] send failed\n");
        watcher.poll();
        watcher.poll();
        assertEquals(1, reported.size());
        assertEquals("b\nc\nd\n[10:00:01] [Server thread/ERROR]: boom\n\tat x.Y\n", reported.get(0).text);
        assertEquals("[10:00:01] [Server thread/ERROR]: boom", reported.get(0).summary);

        append(log, "[10:00:04 FATAL]: crash\n");
        watcher.poll();
        watcher.poll();
        assertEquals(2, reported.size());
        assertEquals("[10:00:04 FATAL]: crash\n", reported.get(1).text);
    }

    @Test
    void readsARotatedLogFromItsStart() throws IOException {
        File log = dir.resolve("latest.log").toFile();
        append(log, "[09:00:00 INFO]: a long first line of the old log\n");
        LogWatcher watcher = new LogWatcher(log, reported::add);
        watcher.poll();
        Files.write(log.toPath(), "[10:00:00 ERROR]: after\n".getBytes(UTF_8));
        watcher.poll();
        watcher.poll();
        assertEquals(1, reported.size());
        assertEquals("[10:00:00 ERROR]: after", reported.get(0).summary);
    }

    private static void append(File log, String text) throws IOException {
        Files.write(log.toPath(), text.getBytes(UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }
}
