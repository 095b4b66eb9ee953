/*
 * Logger.record may call append from any thread, and append only queues the line in an unbounded
 * blocking queue. One daemon thread takes lines in order and writes each one. The directory is
 * read from Logger.getLogDir() on every write, so a later Logger.init sends new lines to the new
 * directory.
 */
package com.dalrolor.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the lines Logger hands over to log.txt in the Logger directory, on a background thread
 * started by start(). Lines logged before start() are not kept.
 */
public class LogManager {
    private static final String FILE_NAME = "log.txt";
    private static final LogManager INSTANCE = new LogManager();

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    /**
     * volatile because append is not synchronized and must see start() set this flag from another
     * thread.
     */
    private volatile boolean started;

    private LogManager() {
    }

    public static LogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the writer thread once; later calls do nothing.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                // take blocks until a line arrives; an interrupt is the only exit handled here.
                while (true) {
                    try {
                        write(lines.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "LogManager");
        // As a daemon, the waiting writer does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
    }

    void append(String line) {
        if (started) {
            lines.offer(line);
        }
    }

    private void write(String line) {
        String dir = Logger.getLogDir();
        if (dir == null) {
            return;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Writer out = null;
        try {
            // The file is opened in append mode and closed after each line, so every written line
            // is flushed at once.
            out = new FileWriter(new File(folder, FILE_NAME), true);
            out.write(line);
            out.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
