/*
 * Holds the totals that MapLevelSet.computeStats gathers; the constructor zeroes every counter,
 * sizes medalCounts for six medal kinds and starts an empty times digest.
 */
package com.pelmera.afternoontrip;

class MapStats {

  final MapLevelSet owner;

  int completedCount;
  int totalCount;
  int playTime;
  int bestTimes;
  int[] medalCounts;
  int highestDifficulty;
  int unlockedCount;
  String timesDigest;

  MapStats(MapLevelSet m) {
    owner = m;
    completedCount = 0;
    totalCount = 0;
    playTime = 0;
    bestTimes = 0;
    medalCounts = new int[6];
    highestDifficulty = 0;
    unlockedCount = 0;
    timesDigest = new String("");
  }
}
