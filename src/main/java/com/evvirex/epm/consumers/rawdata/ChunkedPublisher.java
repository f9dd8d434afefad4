package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.utils.ChunkBasedAction;
import com.evvirex.system.communicationlayer.CLApi;

import java.util.List;

/**
 * utility class that export the size when you need to send large collection of events to jms in chunks which apply chucking to the collection so it
 * will not OOM downstream
 */
public abstract class ChunkedPublisher<T> extends BasePublisher {

	private int chunkSize;

	public ChunkedPublisher(CLApi clApi, int chunkSize) {
		super(clApi);
		this.chunkSize = chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	protected int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Stamps every chunk with the time of this call.
	 */
	public void publish(List<T> list) {
		this.publish(System.currentTimeMillis(), list);
	}

	public void publish(final long reportTimestamp, List<T> list) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Enter execute():: reportTimestamp [{}] , num of items [{}]", new Object[] {reportTimestamp, list.size()});
		}
		// An empty list sends nothing and never reaches ChunkBasedAction.
		if (list.isEmpty()) {
			return;
		}

		// how much to send in single message
		int chunkSize = Math.min(list.size(), getChunkSize());
		// The chunk size is capped at the list size, so a 3-item list with a configured size of
		// 100 is sent as a single chunk of 3. getChunkSize is called on each publish, so
		// subclasses can change it between calls.
		ChunkBasedAction<T> chunkBasedAction = new ChunkBasedAction<T>(new ChunkBasedAction.Action<T>() {
			@Override
			public void applyChunk(List<T> chuck) {
				send(reportTimestamp, chuck);
			}
		}, chunkSize);

		chunkBasedAction.applyChunking(list);

		LOG.trace("Exit execute()::");

	}

	protected abstract void send(long reportTimestamp, List<T> items);

}
