/*
 * Keeps thread-safe counters for buffer-pool statistics, one AtomicLong per Item, indexed by the
 * item's ordinal. The constructor can register the instance with a registry that calls report
 * every five minutes. report formats only the non-zero counters.
 */
package com.evvirex.epm.core;

import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;

import java.util.Formatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Statistics implements IStatsReporter {
	private static final Logger logger = LoggerFactory.getLogger(Statistics.class);
	
	/**
	 * Sized from Item.values() and indexed by ordinal, so every enum constant always has a
	 * counter.
	 */
	private AtomicLong[] statistics;
	
	// Statistics data entries.
	public static enum Item {
		BuffersAvailable {
			public String toString() { return "# Buffers Available:"; };
		},
		BuffersAllocated {
			public String toString() { return "# Buffers Allocated:"; }			
		}
	}
	
	/**
	 * Sets the order of lines in report. An item left out of this array is still counted but never
	 * reported.
	 */
	private final Item[] statsItems = new Item[] 
         		{
                		Item.BuffersAvailable,
                		Item.BuffersAllocated
        		};
         
	/**
	 * Class constructor
	 * @param stats_manager registry to report to every 5 minutes; may be null
	 */
	public Statistics(StatsReporterRegistry stats_manager) {
		statistics = new AtomicLong[Item.values().length]; // Initialised with default values = 0.
		for (int i = 0; i < statistics.length; i++) {
			statistics[i] = new AtomicLong();
		}

		if(null!=stats_manager) {
			stats_manager.registerReporter(this, 5L, TimeUnit.MINUTES, logger);
		}
	}

	
	@Override
	public StatsReport report() { // Lists only the non-zero items.
		Formatter fmt = new Formatter();
		
		for(Item item: statsItems) {
			long value = statistics[item.ordinal()].get();
			if (value != 0) {
				// Pads the label to 40 characters and right-aligns the value in 10. Negative
				// values from decrements are printed too.
				fmt.format("%-40s%10d\n", item.toString(), value);
			}
		}
		
		return new StatsReport("Caching Pool statistics", fmt.toString());
	}

	
	// Data modifiers and accessors
	public void incrementValue(Item item, long how_much) {
		statistics[item.ordinal()].addAndGet(how_much);
	}
	public void incrementValue(Item item) {
		incrementValue(item, 1L);
	}
	
	public void decrementValue(Item item) {
		incrementValue(item, -1L);
	}
					
	public long getValue(Item item) { 
		return statistics[item.ordinal()].get(); 
	}	
}
