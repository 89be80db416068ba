package org.valvino.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The log tail. Reads what is appended to a server log and reports each
 * ERROR or FATAL entry, with its continuation lines, as an {@link ErrorBlock}.
 */
public final class LogWatcher {
    /**
     * Any timestamped line, error or not. Inside a block it marks where the block ends. A bracket
     * or space may follow the seconds.
     */
    private static final Pattern STAMP =
            Pattern.compile("^\\[\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?[\\] ]");

    /**
     * A timestamped line whose level is ERROR or FATAL, with or without a
     * thread tag before the level.
     */
    private static final Pattern ERROR = Pattern.compile(
            "^\\[\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:\\] \\[[^\\]]*/| )(?:ERROR|FATAL)\\]");

    /** Lines kept from before an error, so a cause printed first is not lost. */
    private static final int CONTEXT_LINES = 3;

    /** Cap so a very long entry cannot make memory grow without bound. */
    private static final int BLOCK_MAX_LINES = 80;

    /**
     * Most bytes read in one poll; a larger backlog is read over several
     * ticks.
     */
    private static final int READ_MAX_BYTES = 1024 * 1024;

    /** One line of {@link ErrorBlock#summary}, not the whole thing. */
    private static final int SUMMARY_MAX = 200;

    private static final String OWN_TAG = "[valvino]";

    private final File file;
    private final Consumer<ErrorBlock> sink;
    private final LinkedList<String> context = new LinkedList<>();
    private List<String> block;
    private String blockHead;
    // Number of leading block lines that are only context from before the
    // error line.
    private int blockContext;
    /**
     * -1 means no baseline yet, so the first poll only records the file length.
     */
    private long position = -1;

    public LogWatcher(File file, Consumer<ErrorBlock> sink) {
        this.file = file;
        this.sink = sink;
    }

    /**
     * Reads what was appended since the last call and reports every error
     * block found in it. The first call only records where the file ends, so
     * what was already in it is not reported.
     */
    public synchronized void poll() {
        if (!file.isFile()) return;   // rotation or a slow start -- not an error
        long len = file.length();
        if (position < 0) { position = len; return; }   // baseline: skip history
        // The pending block is reported first. Context from the old file is dropped so it cannot
        // lead an error in the new one.
        if (len < position) { flush(); context.clear(); position = 0; }   // rotated
        if (len == position) { flush(); return; }       // nothing new, but detect end of a block
        final byte[] chunk;
        try {
            chunk = read(len);
        } catch (IOException e) {
            return;   // resume from the same spot once it's readable again
        }
        int end = lastNewline(chunk);
        if (end < 0) return;   // no complete line yet; don't advance, reread next tick
        // end is the newline's index, so a 10-byte chunk ending in '\n' advances position by 10.
        position += end + 1;
        // '\n' never occurs inside a multi-byte UTF-8 character, so cutting at it never splits
        // one.
        for (String line : new String(chunk, 0, end, StandardCharsets.UTF_8).split("\n", -1)) {
            // Drops the carriage return of a CRLF ending so reported text has none.
            handle(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }
    }

    /**
     * Reads from the current position up to {@code len}, but at most
     * {@link #READ_MAX_BYTES}.
     */
    private byte[] read(long len) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // len - position is positive here, and the cap keeps the cast to int in range.
            byte[] buf = new byte[(int) Math.min(READ_MAX_BYTES, len - position)];
            raf.seek(position);
            raf.readFully(buf);
            return buf;
        }
    }

    private static int lastNewline(byte[] buf) {
        for (int i = buf.length - 1; i >= 0; i--) {
            if (buf[i] == '\n') return i;
        }
        return -1;
    }

    private void handle(String line) {
        if (block != null) {
            // Lines past BLOCK_MAX_LINES are still consumed, so they do not end up as context.
            if (!STAMP.matcher(line).find()) {
                if (block.size() < BLOCK_MAX_LINES) block.add(line);
                return;
            }
            flush();   // a new timestamped line ends the block
        }
        // A line that just ended a block is checked like any other, so an error right after starts
        // its own block.
        if (ERROR.matcher(line).find()) {
            // Up to CONTEXT_LINES earlier lines come first, then the error line.
            block = new ArrayList<>(context);
            blockContext = block.size();
            block.add(line);
            blockHead = line;
            // Block lines never enter context, so the next error only gets lines from after this
            // block.
            context.clear();
            return;
        }
        context.add(line);
        while (context.size() > CONTEXT_LINES) context.removeFirst();
    }

    private void flush() {
        if (block == null) return;
        List<String> lines = block;
        String head = blockHead;
        // Cleared before the tag check and the sink, so an early return or a throwing sink never
        // reports the block twice.
        block = null;
        blockHead = null;
        StringBuilder text = new StringBuilder();
        // A block whose own lines carry our tag is dropped, so our own errors
        // are not reported; the context lines before it are not checked.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (i >= blockContext && line.contains(OWN_TAG)) return;
            text.append(line).append('\n');
        }
        String summary = head.trim();
        // Cut by characters: a 250-character line gives a 200-character summary, which is also the
        // cooldown key.
        if (summary.length() > SUMMARY_MAX) summary = summary.substring(0, SUMMARY_MAX);
        sink.accept(new ErrorBlock(text.toString(), summary));
    }
}
