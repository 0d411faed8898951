package com.pelmera.tools;

/**
 * Per-title totals. totalMillis holds milliseconds from lap(), and report() zeroes all counters.
 */
class StopWatchEntry {
	final StopWatch owner;
	
	long count = 0;
	long sum = 0;
	double avgMs = 0;
	double totalMillis = 0;
	
	StopWatchEntry(StopWatch in_StopWatch) {
		owner = in_StopWatch;
		count = 0;
		sum = 0;
		avgMs = 0;
		totalMillis = 0;
	}
}
