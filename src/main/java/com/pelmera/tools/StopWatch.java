/*
 * Profiles code sections by title: each record() call charges the time since the previous lap or
 * record to that title. report() logs per-title averages, largest total first, and then resets the
 * counters. One lap clock is shared by all titles, so record() calls must follow, in sequence, the
 * sections they measure.
 */
package com.pelmera.tools;

import java.util.HashMap;
import java.util.Map;

public class StopWatch {
	private long startMillis = 0;
	private long lapStartNanos = 0;

	private HashMap entries = new HashMap();

	public double roundTenths(double number) {
		 // Truncates toward zero instead of rounding: 2.37 gives 2.3 and -2.37 gives -2.3.
		 return ((long) (number*10))/10d;
	}

	public StopWatch() { 
		restart();
		resetLap();
	}



	/* +++ SUBROUTINES +++ */

	public void restart() {
		startMillis = System.currentTimeMillis();
	}

	public void report(Logger logger, String title) {
			long largestIndex = 0;
			double lastVal = 0;
			
			Object[] entrySet = entries.entrySet().toArray();
			
			double allSum = 0;
			
			for (int i = 0; i < entrySet.length; i++) {
					largestIndex = -1;
					lastVal = -1;
					// A selection pass finds the remaining entry with the largest totalMillis;
					// processed entries are nulled so each is reported once.
					for (int ii = 0; ii < entrySet.length; ii++) {
						if ((entrySet[ii] != null) && (((StopWatchEntry)((Map.Entry)entrySet[ii]).getValue()).totalMillis > lastVal)) {
							largestIndex = ii;
							lastVal = ((StopWatchEntry)((Map.Entry)entrySet[ii]).getValue()).totalMillis;
						}
					}
					StopWatchEntry swe = (StopWatchEntry)((Map.Entry)entrySet[(int)largestIndex]).getValue();
					// nothing recorded under this title since the last report
					if (swe.count == 0) {
						entrySet[(int)largestIndex] = null;
						continue;
					}
					
					// Turns the summed difficulty into a per-call average by integer division.
					swe.sum /= swe.count;
					
					swe.avgMs = roundTenths(swe.totalMillis / swe.count );
					
					allSum += swe.avgMs;
					
					// Averages under half a millisecond are left out of the log but still counted
					// in the total.
					if (swe.avgMs >= 0.5) logger.log(1,"StopWatch AVG " + swe.avgMs + "ms FOR " + swe.sum + " " + (String)((Map.Entry)entrySet[(int)largestIndex]).getKey() + " AT " + swe.count + " times.");
					
					swe.count = 0;
					swe.totalMillis = 0;
					swe.sum = 0;
					
					entrySet[(int)largestIndex] = null;
			}
			logger.log(1,"StopWatch TOTAL " + roundTenths(allSum) + "ms for " + title);
	}

	
	public void record(String title, int addDifficulty) {
		StopWatchEntry swe = null;
		if (entries.containsKey(title)) {
			swe = (StopWatchEntry)entries.get(title);
		}
		else {
			swe = new StopWatchEntry(this);
			entries.put(title, swe);
		}
		swe.count ++;
		swe.sum += addDifficulty;
		swe.totalMillis += lap();
	}

	public long elapsedMillis() {
	    return System.currentTimeMillis() - startMillis;
	}

	/**
	 * Returns the milliseconds since the last lap or reset, as a fraction, and starts the next
	 * lap.
	 */
	public double lap() {
		double nanos = System.nanoTime() - lapStartNanos;
		nanos /= 1000000;
	    resetLap();
	    return nanos;
	}

	public void resetLap() {
		lapStartNanos = System.nanoTime();
	}
		 
}
