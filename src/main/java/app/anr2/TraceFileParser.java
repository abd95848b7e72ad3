/*
 * Reads an ANR trace file and collects the stack of each thread in the current process's section,
 * keyed by thread name and id. getThreadStacks scans line by line in three modes: skipping until
 * the process header, reading a thread header line, and gathering that thread's lines until a
 * blank line closes the block and stores it as a StackLinesSource. An unreadable file is logged
 * and yields whatever was collected before the error, possibly an empty map.
 */
package app.anr2;

import app.radar.StackLinesSource;
import app.device.util.FileUtils;
import app.device.util.Logger;
import app.anr.StackSource;
import app.anr.ThreadKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析trace 文件
 */
public class TraceFileParser implements StackSource {

    /**
     * Read again on each getThreadStacks call; no result is cached between calls.
     */
    public File traceFile;

    public TraceFileParser(File traceFile) {
        this.traceFile = traceFile;
    }

    @Override
    public Map<ThreadKey, StackLinesSource> getThreadStacks() {
        Logger.debug("getStackTraceProviderMap");
        Map<ThreadKey, StackLinesSource> stacks = new HashMap<>();
        BufferedReader reader = null;
        StackLinesSource currentSource = null;

        try {
            reader = new BufferedReader(new FileReader(traceFile));
            // Lines before the header are skipped, and reading stops at the matching "end" line.
            // The space after the pid keeps pid 16159 from matching 161593's section.
            String pidStart = "pid " + android.os.Process.myPid() + " ";
            String pidEnd = "end " + android.os.Process.myPid() + " ";

            boolean pidFound = false, inThreadSection = false;
            ThreadKey currentThread = null;
            List<String> currentLines = new ArrayList<>();

            String line;
            while ((line = reader.readLine()) != null) {
                if (!pidFound) {
                    if (line.contains(pidStart)) {
                        pidFound = true;
                        Logger.debug("read trace file start");
                    }
                    continue;
                }
                if (inThreadSection) {
                    if (line.trim().equals("")) {
                        // end section
                        inThreadSection = false;
                        // Blocks whose header line didn't match the regex leave currentThread
                        // null, so their gathered lines are discarded here instead of stored.
                        if (currentThread != null) {
                            // Copied into an array because currentLines is cleared and reused for
                            // the next thread block.
                            final String[] lines = currentLines.toArray(new String[0]);
                            currentSource = new StackLinesSource() {
                                @Override
                                public String[] getStackLines() {
                                    return lines;
                                }
                            };
                            // A later block with an equal ThreadKey replaces the earlier entry in
                            // the map.
                            stacks.put(currentThread, currentSource);
                        }
                        currentThread = null;
                        currentLines.clear();
                        continue;
                    }
                    // add lines
                    String s = line.trim();
                    // Frame lines lose their "at " text, so "at
                    // android.os.MessageQueue.nativePollOnce(Native Method)" is stored as
                    // "android.os.MessageQueue.nativePollOnce(Native Method)"; other lines, such
                    // as lock notes, are kept trimmed as they are.
                    if (s.startsWith("at ")) {
                        s = s.replace("at ", "");
                    }
                    currentLines.add(s);
                    continue;
                }

                // Any line containing tid= opens a thread block, even when the regex below fails
                // to match it.
                if (line.contains("tid=")) {
                    inThreadSection = true;
                    // find tid and tname

                    String reg = "\"(.*)\".*prio=(\\d+).*tid=(\\d+)\\s(.*)";
                    Matcher matcher = Pattern.compile(reg).matcher(line);
                    if (matcher.find()) {
                        String tName = matcher.group(1);
                        String tPriority = matcher.group(2);
                        String tId = matcher.group(3);
                        String tState = matcher.group(4);

                        currentThread = new ThreadKey(tName, Long.parseLong(tId));
                        currentLines.clear();
                        // The block's first stored line summarizes priority and state, ahead of
                        // the frame lines.
                        currentLines.add("priority: " + tPriority + " state: " + tState);
                    }
                } else if (line.contains(pidEnd)) {
                    Logger.debug("read trace file finish");
                    break;
                }
            }
        } catch (IOException e) {
            Logger.printThrowable(e);
        } finally {
            FileUtils.closeQuietlyAll(reader);
        }
        return stacks;
    }

}
