package com.evvirex.epm;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the messages one logger (and its children) writes, e.g. the vCenter contexts' state changes. */
public class LogCapture extends AppenderSkeleton {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public LogCapture(String loggerName) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(Level.INFO);
        logger.addAppender(this);
    }

    public boolean contains(String text) {
        return count(text) > 0;
    }

    public int count(String text) {
        int count = 0;
        for (String message : messages) {
            if (message.contains(text)) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void append(LoggingEvent event) {
        messages.add(event.getRenderedMessage());
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
