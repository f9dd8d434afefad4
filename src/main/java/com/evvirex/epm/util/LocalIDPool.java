/*
 * Hands out int ids from one shared instance. get scans upward from the last position, wraps from
 * Integer.MAX_VALUE to 0 and skips ids still held. put frees an id for reuse.
 */
package com.evvirex.epm.util;

import java.util.HashSet;

public class LocalIDPool {
	private HashSet<Integer> usedIds;
	
	private static LocalIDPool instance = new LocalIDPool();
	private int next = 0;
	
	public static LocalIDPool getInstance() {
		return instance;
	}
	
	private LocalIDPool() {
		usedIds = new HashSet<Integer>(1000);		
	}
	
	public synchronized int get() {
		boolean satisfied = false;
		int rc = 0;
		do {
			rc = next;
			if (next == Integer.MAX_VALUE) {
				next = 0;
			} else {
				next++;
			}
			if (!usedIds.contains(rc)) {
				usedIds.add(rc);
				satisfied = true;
			}
		} while (!satisfied);
		return rc;
	}
	
	public synchronized void put(int id) {
		usedIds.remove(id);
	}

}
