/*
 * Loads the map levels from a semicolon-separated asset file, keeps them in an array, and provides
 * progress statistics, filtering and a progress checksum over them. The constructor reads a header
 * line holding the ATRIP tag and the level count, then skips two lines. It builds one MapLevel per
 * 24-field data line and fills the static filter lists with each level's values. It then flags the
 * playable levels and spreads out map points that lie close together. Later calls such as
 * applyFilter, getSummary and buildChecksum work on that array, while the static filter lists and
 * filterIndex hold the active filter for all instances.
 */
package com.pelmera.afternoontrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.pelmera.tools.ErrorLog;
import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.PhoneAbilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MapLevelSet
{
  /**
   * Level count from the header line; it sizes the levels array and bounds the loop in
   * resetProgress.
   */
  public int locationCount = 0;
  public int readCount = 99999;

  /**
   * Number of ready, unfinished levels at or below the lowest unfinished whole difficulty, counted
   * once in the constructor.
   */
  public int incompleteCount = 0;
  /**
   * Filled in file order, one slot per header-counted location; getLevel indexes it directly.
   */
  private MapLevel[] levels;

  /**
   * Display names from the medal_name resource array, indexed by each level's reachedMedal for the
   * medal filter.
   */
  private String[] medalNames = null;

  /**
   * Eight filter lists, static and so shared by every instance; each constructor call replaces all
   * of them. Index 6 is the "All" list and index 7 the medals list.
   */
  public static CyclicStringList[] filters = new CyclicStringList[2 + 1 + 1 + 1 + 1 + 1 + 1];


  /**
   * Starts on the "All" list, so no level is filtered out until the user switches filters.
   */
  public static int filterIndex = 6;
  public static int defaultD = 1;
  public static int likeState = 1;
  public static int tweetState = 1;
  public static int referState = 1;
  public static int levelPackState = 1;
  public static int defaultI = 1;


  /**
   * Any exception while loading, including parse and index errors, is caught at the end and only
   * logged, so the caller still gets an object, possibly only partly filled.
   */
  MapLevelSet(Logger l, Context context, String filename) {
    AfternoonTripGameView.logger.setTagLevel("MapStats", 2);
    int lastLine = -1;
    try (InputStream is = context.getAssets().open(filename, AssetManager.ACCESS_STREAMING))
    {
      medalNames = context.getResources().getStringArray(R.array.medal_name);

      filters[0] = new CyclicStringList("Region");
      filters[1] = new CyclicStringList("Country");
      filters[2] = new CyclicStringList("Playmode");
      filters[3] = new CyclicStringList("Difficulty");
      filters[4] = new CyclicStringList("Level Pack");
      filters[5] = new CyclicStringList("Symbols");
      filters[7] = new CyclicStringList("Medals");
      filters[6] = new CyclicStringList("All");
      // The "All" list holds one placeholder so current() has something to show; applyFilter
      // ignores its value.
      filters[6].addUnique("(Default)");

      final int buffersize = 4 * 1024;
      BufferedReader br = new BufferedReader (new InputStreamReader (is), buffersize);

      String line = br.readLine();
      // The header needs at least two fields: the ATRIP tag, then the level count.
      String[] tokens = unquoteFields(line.split (";"));
      if (!tokens[0].equals("ATRIP"))
        throw new Exception ("Error: Trying to read 'ATRIP' from first line of " + filename + " file, but got: " + tokens[0]);

      locationCount = Integer.parseInt(tokens[1]);
      levels = new MapLevel[locationCount];

      SharedPreferences prefs = context.getSharedPreferences (AfternoonTripGameView.preferencesName, Context.MODE_WORLD_READABLE);

      readCount = 0;
      // skip 2 lines
      br.readLine();
      br.readLine();

      float lowestDifficulty = 999.9f;
      float highestDifficulty = - 999.9f;

      int[] histogram = new int[10];
      int[] lowestByMode = new int[13];
      int[] highestByMode = new int[13];
      for (int i = 0; i < 13; i++)
      {
        lowestByMode[i] = 999;
        highestByMode[i] = -999;
      }

      // go through all levels

      int incompleteLowest = 999;

      int count = 0;
      // Holds the 0-based index of the last line read so the catch can report it; the header and
      // the skipped lines are indices 0 to 2.
      lastLine = 2;
      while ((line = br.readLine()) != null)
      {
        lastLine++;
        // split
        tokens = unquoteFields(line.split (";"));
        // A blank line splits into one empty token and is skipped; any other wrong count aborts
        // loading.
        if (tokens.length != 24) {
          if (tokens.length > 1)
            throw new Exception ("Expected line to be empty OR have exactly 24 elements! " +
                    "But found " + tokens.length + " elements:\n" + line);
          continue;
        }
        int mx = Integer.parseInt (tokens[1]);
        int my = Integer.parseInt (tokens[2]);

        // Map positions must lie in 0..2047 by 0..1023. This check runs before the header-count
        // check, so even a surplus line must hold valid coordinates.
        if (mx >= 2048 || my >= 1024 || mx < 0 || my < 0)
          throw new Exception ("Given map coordinates x:" + mx + ", y:" + my + " are out of range (2048x1024)");

        // Lines beyond the header count are ignored after one warning.
        if (count >= locationCount) {
          AfternoonTripGameView.logger.log (1, "Warning: More Map entries available to be read from file than given in header (" + locationCount + "). Please extend header!");
          break;
        }

        levels[count] = new MapLevel (this, prefs, tokens);
        if (levels[count].difficulty < lowestDifficulty)
          lowestDifficulty = levels[count].difficulty;
        if (levels[count].difficulty > highestDifficulty)
          highestDifficulty = levels[count].difficulty;

        // The per-mode ranges are only logged below; getEffectiveMode must return 0..12 to fit
        // these arrays.
        if (levels[count].difficulty < lowestByMode[levels[count].getEffectiveMode()])
          lowestByMode[levels[count].getEffectiveMode()] = (int) levels[count].difficulty;
        if (levels[count].difficulty > highestByMode[levels[count].getEffectiveMode()])
          highestByMode[levels[count].getEffectiveMode()] = (int) levels[count].difficulty;

        // The truncated difficulty picks the bucket, so a difficulty of 3.7 counts under 3; it
        // must be below 10 to fit.
        histogram[(int) levels[count].difficulty]++;

        // With the same truncation, incompleteLowest ends as the lowest whole difficulty of any
        // ready, unfinished level, or stays 999 if there is none.
        if (levels[count].ready && !levels[count].levelDone && (int) levels[count].difficulty < incompleteLowest)
          incompleteLowest = (int) levels[count].difficulty;

        // Each level adds its own value to every filter list, and addUnique keeps one entry per
        // distinct value.
        filters[0].addUnique (levels[count].mapFile);
        filters[1].addUnique (levels[count].mapDirectory);
        filters[2].addUnique (modeName (levels[count].mode));
        // Difficulty is stored 1-based as a string, so index 2 becomes "3"; applyFilter must build
        // the same string to match.
        filters[3].addUnique ("" + (levels[count].difficulty_index + 1));
        filters[4].addUnique ("" + levels[count].tileSetId);
        filters[5].addUnique (getCategory (levels[count].tileSetPath));
        filters[7].addUnique (medalNames[levels[count].reachedMedal]);
        count++;
      }

      incompleteCount = 0;

      // mark which levels are playable
      for (int i = 0; i < levels.length; i++) {

        // The float difficulty is compared against a whole number, so with incompleteLowest 3 a
        // level at 3.5 is not flagged while one at 3.0 is. If incompleteLowest stayed 999, every
        // ready level is flagged.
        if (levels[i].difficulty > incompleteLowest) {
          levels[i].flagged = false;
        } else
          if (levels[i].ready) {
            levels[i].flagged = true;
            if (!levels[i].levelDone) {
              // flag this level as preferred!
              levels[i].pulsePhase = MiscUtils.randomFloat (0, 1);
              incompleteCount++;
            }
          } else {
            // Levels at or under the threshold that are not ready keep their flag unchanged and
            // are only logged.
            AfternoonTripGameView.logger.log (1, "MapLogic: mapfield " + levels[i].displayName + " from set:" + levels[i].tileSetId + " is not ready but lower/equal to incomplete_lowest_difficulty: " + incompleteLowest);
          }
      }

      if (AfternoonTripGameView.logger.isLogging (1))
      {
        AfternoonTripGameView.logger.log ("MapStats", "MapLogic: lowest incomplete difficulty: " + incompleteLowest);
        AfternoonTripGameView.logger.log ("MapStats", "MapLogic: lowest difficulty=" + lowestDifficulty + ", highest difficulty=" + highestDifficulty);
        for (int i = 1; i < 10; i++)
        {
          AfternoonTripGameView.logger.log ("MapStats", "MapLogic: with difficulty: " + i + " currently " + histogram[i] + " levels!");
        }

        for (int i = 0; i < 13; i++)
          AfternoonTripGameView.logger.log ("MapStats", "MapLogic: difficulty lowest: " + lowestByMode[i] + " - highest: " + highestByMode[i] + " for playmode: " + modeName(i));

        for (int i = 0; i < levels.length; i++)
        {
          AfternoonTripGameView.logger.log ("MapStats", "MapLogic: set " + levels[i].tileSetId + ", level " + levels[i].levelName + " " + levels[i].difficulty + "=calculated difficulty.");
        }
      }




      // push apart map positions that lie too close to each other
      for (int i = 0; i < levels.length; i++)
      {
        for (int k = 0; k < levels.length; k++)
        {
          // Closeness is the Manhattan distance in map units. A level paired with itself moves +6
          // and then -6, so its position does not change.
          float dist = Math.abs (levels[i].mapX - levels[k].mapX) + Math.abs (levels[i].mapY - levels[k].mapY);
          // Example: A at x 100 and B at x 104, both at the same y. A moves to 94 and B to 110,
          // and their y values end 6 apart. When the pass later reaches B against A, the distance
          // is 22, so both stay put. Points move in pair order, so one shift can bring a point
          // near a pair already checked.
          if (dist < 10)
          {
            if (levels[i].mapX < levels[k].mapX)
            {
              levels[i].mapX -= 6;
              levels[k].mapX += 6;
            }
            else
            {
              levels[i].mapX += 6;
              levels[k].mapX -= 6;
            }
            if (levels[i].mapY < levels[k].mapY)
            {
              levels[i].mapY -= 3;
              levels[k].mapY += 3;
            }
            else
            {
              levels[i].mapY += 3;
              levels[k].mapY -= 3;
            }

          }
        }
      }
      // Runs after all levels exist, since it compares every pair of short ids; a collision throws
      // into the catch below.
      assignShortIds();

      // sort() is called only on the region, country and difficulty lists; the others keep
      // first-seen file order.
      filters[0].sort();
      filters[1].sort();
      filters[3].sort();

    }
    catch (Exception e)
    {
      new ErrorLog ("MapLogic::MapLogic()", "Error reading " + filename + " file. Error on line: " + ++lastLine + ".  Exception", e);
    }
  }

  /**
   * Reads only the header line and returns its level count, or -1 if the file can't be opened or
   * the header is bad.
   */
  public static int readLocationCount(Context context, String filename) {
    int result = -1;
    try (InputStream is = context.getAssets().open(filename, AssetManager.ACCESS_STREAMING))
    {
      final int buffersize = 4 * 1024;
      BufferedReader br = new BufferedReader (new InputStreamReader (is), buffersize);
      String[] tokens = unquoteFields(br.readLine().split (";"));
      if (!tokens[0].equals("ATRIP"))
        throw new Exception ("Error: Trying to read 'ATRIP' from first line of " + filename + " file, but got: " + tokens[0]);
      result = Integer.parseInt(tokens[1]);
    }
    catch (Exception e)
    {
      new ErrorLog ("MapLogic::parseLocationsCount()", "Error reading " + filename + " file. Exception", e);
    }
    return result;
  }


  /**
   * Strips the first and last character of each field that starts with a double quote. The given
   * array is changed in place and returned, and empty fields stay as they are.
   */
  static String[] unquoteFields(String[] input) {
    for (int i=0; i<input.length; i++)
    {
      if (input[i].length() > 0 && input[i].charAt(0) == '\"')
        input[i] = input[i].substring(1, input[i].length() - 1);
    }
    return input;
  }


  /**
   * Maps a mode keyword, ignoring case, to a number from 2 to 16. Every unknown keyword throws, so
   * the initial 1 is never returned.
   */
  int parseMode(String text) throws Exception
  {
    int mode = 1;
    if (text.equalsIgnoreCase ("HIDDEN"))
        mode = 3;
    else
      if (text.equalsIgnoreCase ("OPEN"))
        mode = 2;
      else
        if (text.equalsIgnoreCase ("FEW"))
          mode = 4;
        else
          if (text.equalsIgnoreCase ("SHISEN"))
            mode = 7;
          else
            if (text.equalsIgnoreCase ("SLIDE"))
              mode = 6;
            else
              if (text.equalsIgnoreCase ("CHAINS"))
                mode = 5;
              else
                if (text.equalsIgnoreCase ("PUZZLE"))
                  mode = 8;
                else
                  if (text.equalsIgnoreCase ("DIFFERENCE"))
                    mode = 9;
                  else
                    if (text.equalsIgnoreCase ("MAZE"))
                      mode = 10;
                    else
                      if (text.equalsIgnoreCase ("DROP"))
                        mode = 11;
                      else
                        if (text.equalsIgnoreCase ("SETS"))
                          mode = 12;
                        else
                          if (text.equalsIgnoreCase ("HOLE"))
                            mode = 13;
                          else
                            if (text.equalsIgnoreCase ("APPEAR"))
                              mode = 14;
                            else
                              if (text.equalsIgnoreCase ("SETLAYERS"))
                                mode = 15;
                              else
                                if (text.equalsIgnoreCase ("CHANGEFAST"))
                                  mode = 16;
                                else
                                  throw new Exception ("MapLogic.getMode() unknown mode: '" + text + "'.");
    return mode;
  }

  /**
   * Gives the display name for a mode number, covering 0 and 1 as well as the values parseMode
   * returns; other numbers give "Unknown Mode". These names are also the values of the play-mode
   * filter.
   */
  public static String modeName(int mode) {
    String result;
    switch (mode)
    {
      case 2:
        result = "Open Pairs";
        break;
      case 3:
        result = "Hidden Pairs";
        break;
      case 7:
        result = "Shisen-Sho";
        break;
      case 4:
        result = "Few Pairs";
        break;
      case 6:
        result = "Match 3 Slide";
        break;
      case 5:
        result = "Chains";
        break;
      case 8:
        result = "Puzzle";
        break;
      case 9:
        result = "Difference";
        break;
      case 10:
        result = "Maze Pairs";
        break;
      case 11:
        result = "Drop Pairs";
        break;
      case 12:
        result = "Sets";
        break;
      case 1:
        result = "Layered Pairs";
        break;
      case 0:
        result = "Rotated Pairs";
        break;
      case 13:
        result = "Pairs & Holes";
        break;
      case 14:
        result = "Appearing Pairs";
        break;
      case 15:
        result = "Pairs & Sets";
        break;
      case 16:
        result = "Pairs & Sets";
        break;
      default:
        result = "Unknown Mode";
        break;
    }
    return result;
  }

  /**
   * Scans the same file format as the constructor and returns the distinct authors from field 22,
   * joined by ", ". On an error it returns whatever was gathered before it.
   */
  public static String readPanoramaInfos(Context context, String filename) {
    String result = new String("");
    int lastLine = -1;
    try (InputStream is = context.getAssets().open(filename, AssetManager.ACCESS_STREAMING))
    {
      final int buffersize = 4 * 1024;
      BufferedReader br = new BufferedReader (new InputStreamReader (is), buffersize);

      String line = br.readLine();
      String[] tokens = unquoteFields(line.split (";"));
      if (!tokens[0].equals("ATRIP"))
        throw new Exception ("Error: Trying to read 'ATRIP' from first line of " + filename + " file, but got: " + tokens[0]);

      // The same header limit as in the constructor: lines past this count end the scan.
      int locationCount = Integer.parseInt(tokens[1]);

      br.readLine();
      br.readLine();

      int count = 0;
      lastLine = 2;
      while ((line = br.readLine()) != null)
      {
        lastLine++;
        // split
        tokens = unquoteFields(line.split (";"));
        if (tokens.length != 24) {
          if (tokens.length > 1)
            throw new Exception ("Expected line to be empty OR have exactly 24 elements! " +
                    "But found " + tokens.length + " elements:\n" + line);
          continue;
        }
        int mx = Integer.parseInt (tokens[1]);
        int my = Integer.parseInt (tokens[2]);

        if (mx >= 2048 || my >= 1024 || mx < 0 || my < 0)
          throw new Exception ("Given map coordinates x:" + mx + ", y:" + my + " are out of range (2048x1024)");

        if (count >= locationCount) {
          AfternoonTripGameView.logger.log (1, "Warning: More Map entries available to be read from file than given in header (" + locationCount + "). Please extend header!");
          break;
        }

        String author = tokens[22];
        // This is a substring test. An author contained in one already listed is skipped.
        if (!result.contains(author)) {
          // count is the number of data lines read, not authors added, so each author after the
          // first line gets a leading separator.
          if (count > 0) result += ", ";
          result += author;
        }

        count++;
      }

    }
    catch (Exception e)
    {
      new ErrorLog ("MapLogic::parsePanoramaInfos()", "Error reading " + filename + " file. Error on line: " + ++lastLine + ".  Exception", e);
    }
    return result;
  }

  /**
   * Picks a symbol category from substrings of the tile set path. The first match in this order
   * wins, and anything unmatched is "Puzzle".
   */
  private String getCategory(String path) {
    String result = "Puzzle";
    if (path.contains("ails"))
      result = "Fantasy";
    else if (path.contains("block"))
      result = "Abstract 1";
    else if (path.contains("sprite"))
      result = "Abstract 2";
    else if (path.contains("epictor"))
      result = "People";
    else if (path.contains("usa"))
      result = "Pictogram";
    else if (path.contains("mj"))
      result = "Mahjongg";
    return result;
  }

  /**
   * Totals over all levels, where unlocked means ready. Best time, play time, digest and highest
   * difficulty come only from completed levels, while medals count for every ready level.
   */
  private MapStats computeStats() {
    MapStats stats = new MapStats(this);

    for (int i = 0; i < levels.length; i++) {
      stats.totalCount++;
      if (levels[i].ready) {
        stats.unlockedCount++;
        if (levels[i].levelDone) {
          stats.completedCount++;
          stats.bestTimes += levels[i].bestTime;
          stats.playTime += levels[i].totalPlayTime;
          // Example: short id "Ber" with best time 95 and total play time 300 appends "Ber95_300";
          // with equal times it appends only "Ber95".
          stats.timesDigest += levels[i].shortId + levels[i].bestTime;
          if (levels[i].totalPlayTime > levels[i].bestTime)
            stats.timesDigest += "_" + levels[i].totalPlayTime;
          if (levels[i].difficulty_index > stats.highestDifficulty)
            stats.highestDifficulty = levels[i].difficulty_index;
        }
        // reachedMedal must be 0..5 to fit medalCounts.
        stats.medalCounts[levels[i].reachedMedal]++;
      }
    }
    // Turns the 0-based index into the 1-based level shown in the difficulty filter, so a highest
    // completed index of 2 reports 3; with nothing completed it reports 1.
    stats.highestDifficulty++;
    return stats;
  }


  public MapLevel getLevel(int num) { return levels[num]; }

  /**
   * Builds a string from the prefix, the device model, the Android version name and the completion
   * stats, and returns it compressed by MiscUtils.compressToString. It reads shortId, so
   * assignShortIds must have run.
   */
  public String buildChecksum(String prefix) {
    String devId = android.os.Build.MODEL.trim();
    // Long model names are cut to 20 characters and trimmed again in case the cut ends in a space.
    if (devId.length() > 20)
      devId = devId.substring(0, 20).trim();
    String checksum = "awt[" + prefix + "](" + devId + "{" + PhoneAbilities.getAndroidVersionName() + ")";
    MapStats stats = computeStats();
    checksum += stats.timesDigest + "lvl" + stats.highestDifficulty;
    // Appends one marker per medal kind, so three levels at medal 0 give "zz03".
    for (int i = 0; i < 6; i++)
      checksum += "zz" + i + stats.medalCounts[i];
    checksum = MiscUtils.compressToString(checksum);
    return checksum;
  }

  /**
   * Refreshes each level's readiness; the flags and incompleteCount set by the constructor are not
   * recomputed here.
   */
  public void updateLevels() {
    for (int i = 0; i < levels.length; i++) {
      levels[i].updateReadiness();
    }
  }

  /**
   * Clears completion and medal for every level, both in memory and in the stored preferences, and
   * sets the stored best time to 9999. commit writes the changes synchronously.
   */
  public void resetProgress(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences (AfternoonTripGameView.preferencesName, Context.MODE_WORLD_READABLE);
    SharedPreferences.Editor preferedit = prefs.edit();
    for (int i = 0; i < locationCount; i++) {
      levels[i].levelDone = false;
      levels[i].reachedMedal = 0;
      preferedit.putBoolean ("LevelDone_" + levels[i].levelName, false);
      preferedit.putInt ("BestTime_User1_" + levels[i].levelName, 9999);
      preferedit.putInt ("ReachedMedal_" + levels[i].levelName, 0);
    }
    preferedit.commit();
  }

  /*
   * @return true if no level of the lowest unfinished difficulty has been completed yet
   */
  public boolean isLowestUnstarted() {
    // Uses the same rule as the constructor's incompleteLowest; if no ready level is unfinished,
    // it stays 999 and the method returns true.
    int lowest = 999;
    for (int i = 0; i < levels.length; i++) {
      if (levels[i].ready && !levels[i].levelDone && (int) levels[i].difficulty < lowest)
        lowest = (int) levels[i].difficulty;
    }
    int counter = 0;
    // Counts completed levels at that whole difficulty, whether or not they are ready.
    for (int i = 0; i < levels.length; i++) {
      if ((int) levels[i].difficulty == lowest) {
        if (levels[i].levelDone)
          counter++;
      }
    }
    return (counter == 0);
  }

  /**
   * Gives each level the first three characters of its name as shortId and throws if two levels
   * share one. Names shorter than three characters make substring throw.
   */
  public void assignShortIds() throws Exception {
    int idLength = 3;
    for (int i = 0; i < levels.length; i++) {
      levels[i].shortId = levels[i].levelName.substring(0, idLength);
      for (int j = 0; j < i; j++) {
        if (levels[j].shortId.equals(levels[i].shortId))
          throw new Exception ("Can't shorten Field Ids to Length of: " + idLength
                  + ", collision with entry " + j + " and " + i + " on: '" + levels[j].shortId + "'");
      }
    }
  }

  public String getFilterLabel() {
    return "Filter: " + filters[filterIndex].name;
  }

  public String getFilterValue() {
    return "" + filters[filterIndex].current();
  }

  public void nextFilter() {
    // Wraps from the medals list (7) back to region (0), passing through "All" at 6.
    filterIndex = (filterIndex + 1) % MapLevelSet.filters.length;
    applyFilter();
  }

  /**
   * Steps the active list to its next element and refilters at once.
   */
  public void cycleFilterElement() {
    MapLevelSet.filters[MapLevelSet.filterIndex].advance();
    applyFilter();
  }

  public void applyFilter() {
    // Sets filteredOut on each level whose value differs from the current element of the active
    // filter. The "All" filter clears it on every level.
    AfternoonTripGameView.logger.log (1, "doFilterMapFields() CurrentFilter:" + filterIndex +
            ", FilterElementIndex:" + filters[filterIndex].currentIndex());
    for (int j = 0; j < levels.length; j++) {
      switch (filterIndex) {
        case 0:
          {
            levels[j].filteredOut = (filters[0].current().compareTo (levels[j].mapFile) != 0);
            break;
          }
        case 1:
          {
            levels[j].filteredOut = (filters[1].current().compareTo (levels[j].mapDirectory) != 0);
            break;
          }
        case 2:
          {
            levels[j].filteredOut = (filters[2].current().compareTo (modeName (levels[j].mode)) != 0);
            break;
          }
        case 3:
          {
            // Each case rebuilds the value the same way the constructor built it when filling the
            // list, so a level is kept only on an exact string match.
            levels[j].filteredOut = (filters[3].current().compareTo ("" + (levels[j].difficulty_index + 1)) != 0);
            break;
          }
        case 4:
          {
            levels[j].filteredOut = (filters[4].current().compareTo ("" + levels[j].tileSetId) != 0);
            break;
          }
        case 5:
          {
            levels[j].filteredOut = (filters[5].current().compareTo (getCategory (levels[j].tileSetPath)) != 0);
            break;
          }
        case 7:
          {
            levels[j].filteredOut = (filters[7].current().compareTo (medalNames[levels[j].reachedMedal]) != 0);
            break;
          }

        // Reached only for index 6, the "All" list.
        default:
          levels[j].filteredOut = false;

      }
    }
  }

  /**
   * Gold counts medal kinds 4 and 5 together, and silver is kind 3. Medal counts 0,0,1,2,3,1 give
   * gold 4 and silver 2. Best times and play time are formatted by MiscUtils.formatTime.
   */
  public String getSummary() {
    MapStats stats = computeStats();
    int goldMedals = stats.medalCounts[4] + stats.medalCounts[5];
    String summary = "Difficulty reached: " + stats.highestDifficulty;
    summary += "\nLevels: " + stats.completedCount + "/" + stats.unlockedCount + " (" + stats.totalCount + ")";
    summary += "\nGold: " + goldMedals;
    summary += "\nSilver: " + stats.medalCounts[3];
    summary += "\nBest-Times: " + MiscUtils.formatTime(stats.bestTimes, true);
    summary += "\nPlay-Time: " + MiscUtils.formatTime(stats.playTime, true);
    return summary;
  }

}
