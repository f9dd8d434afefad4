package com.evvirex.epm.tcpagent.comm;

import com.evvirex.epm.core.Statistics;

import java.nio.ByteBuffer;
import java.util.AbstractQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingPool {
	private static CachingPool pool = new CachingPool();
	public final int CAPACITY = 4096;
	private AbstractQueue<ByteBuffer> queue;
	private int allocatedBuffers = 0;
	private int maxAllocatedBuffers = DEFAULT_MAX_ALLOCATED_BUFS; //default of 300Mb
	private static final Logger logger = LoggerFactory.getLogger(CachingPool.class);
	private static final int DEFAULT_MAX_ALLOCATED_BUFS = 300*1024*1024/4096; //default of 300Mb
	private static boolean isInitialized = false;
	private Statistics statistics;
	
	//condition to cause all threads expecting a buffer to wait till its available
	final Lock lock = new ReentrantLock();
	final Condition noBufferAvailable = lock.newCondition();
	
	private CachingPool() {
		queue = new LinkedBlockingQueue<ByteBuffer>();	
	}

	/**
	 * @param maxAllocatedBuffers - the max number of buffers, not memory to limit to
	 */
	public void init(int maxAllocatedBuffers, Statistics statistics) {
		if (isInitialized) return;
		
		if (maxAllocatedBuffers < 1024) {
			logger.info("the maxAllocatedBuffer defined in the config is too small. Setting default of 300M");
			this.maxAllocatedBuffers = DEFAULT_MAX_ALLOCATED_BUFS;
		} else {
			if (logger.isDebugEnabled())
				logger.debug("setting maxAllocatedBuffer to " + maxAllocatedBuffers + " buffers");
			this.maxAllocatedBuffers = maxAllocatedBuffers;
		}
		this.statistics = statistics;
	}
	
	public int getCapacity() {
		return CAPACITY;
	}
	
	// tries to get a buffer at all cost
	public ByteBuffer get(Logger logger) {
		return get(-1, logger);
	}

	//get a buffer and wait for millisecs milliseconds for an available buffer
	//will return NULL if timeout has occurred or the wait was interrupted
	public ByteBuffer get(long millisecs, Logger logger){
		lock.lock();
		ByteBuffer buf = null;
		
		try {
			//loop because when await is returned not always threre is a free buffer
			while (null == (buf = getBuffer())) {
				try {
					if (logger.isTraceEnabled())
						logger.trace("no buffer available going into wait with timeout of " + millisecs);
					boolean wasNotTO = false; //notTimeOut
					if (millisecs > 0) {
						wasNotTO = noBufferAvailable.await(millisecs, TimeUnit.MILLISECONDS);
						if (!wasNotTO) {
							if (logger.isTraceEnabled())
								logger.trace("out of wait because of timeout. returning null");
							return null;
						}
					}
					else {
						noBufferAvailable.await();
					}
					
					if (logger.isTraceEnabled())
						logger.trace("out of wait");
				} catch (InterruptedException e) {
					logger.error("caught an InterruptedException when waiting for a free buffer", e);
					Thread.currentThread().interrupt();
					return null;
				}
			}
		} finally {
			lock.unlock();
		}
		
		
		return buf;
	}
	
	private ByteBuffer getBuffer() {
		if (queue.size() == 0) {
			if (allocatedBuffers < maxAllocatedBuffers) {
				statistics.incrementValue(Statistics.Item.BuffersAllocated);
				allocatedBuffers++;
				if (logger.isDebugEnabled() && allocatedBuffers % 100 == 0)
					logger.debug("notice : " + allocatedBuffers + " were allocated");
				if (allocatedBuffers == maxAllocatedBuffers * 80 / 100) {
					logger.info("notice : 80% of maximum allowed buffers allocated " + allocatedBuffers);
				}
				return ByteBuffer.allocateDirect(CAPACITY);
			}
			else {
				return null;
			}
		}
		else {
			statistics.decrementValue(Statistics.Item.BuffersAvailable);		
			return queue.remove();
		}
	}

	public void put(ByteBuffer buffer, Logger logger){
		lock.lock();
		try {
			statistics.incrementValue(Statistics.Item.BuffersAvailable);
			buffer.flip();
			buffer.clear();
			queue.add(buffer);
			noBufferAvailable.signalAll();
		} finally {
			lock.unlock();
		}
	}
	
	public static CachingPool getInstance() {
		return pool;

	}



}
