/* Stand-in for the platform's ChunkBasedAction: applies an action to a list in consecutive chunks of a fixed size (written from its callers). */
package com.evvirex.common.utils;

import java.util.List;

public class ChunkBasedAction<T> {

    public interface Action<T> {
        void applyChunk(List<T> chunk);
    }

    private final Action<T> action;
    private final int chunkSize;

    public ChunkBasedAction(Action<T> action, int chunkSize) {
        this.action = action;
        this.chunkSize = chunkSize;
    }

    /**
     * For example 250 items with a chunk size of 100 give chunks of 100, 100 and 50, in list
     * order. A chunk size below 1 sends the whole list as one chunk.
     */
    public void applyChunking(List<T> list) {
        int size = chunkSize < 1 ? Math.max(list.size(), 1) : chunkSize;
        for (int from = 0; from < list.size(); from += size) {
            action.applyChunk(list.subList(from, Math.min(from + size, list.size())));
        }
    }
}
