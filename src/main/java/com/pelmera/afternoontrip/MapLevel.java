/*
 * Builds a level from one definition row and its saved progress, then derives its difficulty. The
 * constructor parses the row in a fixed order: first identity and mode, then a guarded block of
 * difficulty data, then the texture and map fields, then the saved progress read from
 * SharedPreferences. calcDifficulty runs last because it reads repeats, fields, submode, layers
 * and tileSetPath. Each level not yet done adds one to the shared MapLevelSet's readCount.
 * saveProgress writes the same four keys the constructor reads, so a level built later sees the
 * new values.
 */
package com.pelmera.afternoontrip;

import android.content.SharedPreferences;
import com.pelmera.tools.MiscUtils;

/**
 * One level entry built from a split definition row plus saved progress in
 * SharedPreferences. Field indexes used here: 0 name, 1 map x, 2 map y, 3 mode, 4 tile set id, 5
 * difficulty hint, 6 difficulty override, 7 to 16 difficulty data, 17 to 23 texture, map and text
 * fields.
 */
public class MapLevel
{

  int mapY;
  String shortId;
  String modeCode;
  /**
   * This is the mode number from levels.parseMode, or 0 when parsing fails. Mode 2 is narrowed
   * further by getEffectiveMode.
   */
  int mode;
  String levelName;

  int mapX;

  final MapLevelSet levels;

  /**
   * Ranges from 0 to 8 and is derived from difficulty at the end of the constructor. It stays 99
   * when preferences or row is null.
   */
  int difficulty_index;

  /**
   * The layer count matters only with mode 2, where a value above 1 makes getEffectiveMode return
   * 1.
   */
  int layers;
  int difficulty_repeats;
  int difficulty_fields;
  int difficulty_submode;
  
  String musicFile;
  String hint;
  

  int tileSetId;
  
  String texturePath;
  int panoramaWidth;

  String mapFile;
  String mapDirectory;

  /**
   * Set by updateReadiness from tileSetId.
   */
  boolean ready;
  
  String displayName;
  /**
   * calcDifficulty matches substrings of this path to pick the tile set factor. In mode 8 it holds
   * the texture path instead.
   */
  String tileSetPath;
  String author;
  
  /**
   * After the constructor this is either a whole number from 1 to 9 from calcDifficulty, or the
   * override value from field 6 taken unchanged.
   */
  float difficulty;

  /**
   * These are time limits in seconds for gold, silver and bronze, which LevelGui.pickMedal
   * compares with the elapsed time. They keep 9999 when the guarded block fails before reaching
   * them.
   */
  int target1max;
  int target2max;
  int target3max;
  int totalPlayTime;

  float musicQuietAfter;

  /**
   * A value of 9999 means there is no best time; both the total-time fallback below and pickMedal
   * compare against it.
   */
  int bestTime;
  boolean levelDone;
  int reachedMedal;
  boolean flagged;
  boolean markerShown;

  float pulsePhase;
  float markerFade;

  String extraInfo;

  boolean filteredOut;

  MapLevel(MapLevelSet levels, SharedPreferences preferences, String row[])
  {
    this.levels = levels;
    // The defaults come first, so every field is set even after the early return or a failed
    // parse.
    mode = 0;
    difficulty_index = 99;
    layers = 99;
    difficulty_repeats = 99;
    difficulty_fields = 99;
    difficulty_submode = 0;
    difficulty = 0.0f;
    target1max = 9999;
    target2max = 9999;
    target3max = 9999;
    totalPlayTime = 0;
    musicQuietAfter = 30;
    tileSetId = 0;
    tileSetPath = "";
    bestTime = 9999;
    levelDone = false;
    reachedMedal = 0;
    flagged = false;
    markerShown = false;
    pulsePhase = 0.0f;
    markerFade = 0.0f;
    filteredOut = false;
    // With no preferences or no row, the level keeps only these defaults, and levelName stays
    // null.
    if ((preferences == null) || (row == null))
    {
      return;
    }
    this.levelName = row[0];
    this.mapX = Integer.parseInt(row[1]);
    // Map x positions of 710 and up are shifted by 128, so 710 is stored as 838.
    if (this.mapX >= 710)
    {
      this.mapX += 128;
    }
    this.mapY = Integer.parseInt(row[2]);
    Exception modeError = null;
    try {
      // parseMode belongs to the shared MapLevelSet. If it fails, the error is logged and the mode
      // falls back to 0.
      this.mode = levels.parseMode(row[3]);
    }
    catch (Exception e)
    {
      // The error is kept so the later parse-failure log can include it.
      modeError = e;
      this.mode = 0;
      AfternoonTripGameView.logger.log(1, "MapLogic: Error parsing mapfield '" + this.levelName + "': " + e.getMessage());
    }
    this.modeCode = MapLevelSet.modeName(this.mode);
    // The mode code is the first letter of the mode name, so an empty name would throw here.
    this.modeCode = this.modeCode.substring(0, 1);
    this.tileSetId = Integer.parseInt(row[4]);
    // updateReadiness reads tileSetId, so it runs right after that field is parsed.
    updateReadiness();

    // A failure inside this block leaves the remaining fields at their defaults (99, 9999, 30).
    // Values parsed before the failure are kept.
    try {
      this.layers = Integer.parseInt(row[7]);
      this.difficulty_repeats = Integer.parseInt(row[8]);
      this.difficulty_fields = Integer.parseInt(row[9]);
      this.difficulty_submode = Integer.parseInt(row[10]);

      if ( (this.layers > 1) && (this.mode != 2) )
      {
        // This case is only logged. The layer count is kept, and getEffectiveMode ignores it
        // outside mode 2.
        AfternoonTripGameView.logger.log(0, "MapLogic ERROR on level: " + this.levelName + " has layers given with inapropriate gamemode:" + MapLevelSet.modeName(this.mode) );
      }

      target1max = Integer.parseInt(row[11]);
      target2max = Integer.parseInt(row[12]);
      target3max = Integer.parseInt(row[13]);

      // Float division, for example 120 fields with targets 100 and 200 gives 60 * 120 / 115,
      // about 62.6. Zero targets give Infinity rather than an exception.
      musicQuietAfter = 60.0f * (this.difficulty_fields / (target1max * 0.85f + target2max * 0.15f));
      
      musicFile = row[14];
      hint = row[15];

      // In mode 8 this value is replaced below by the texture path.
      tileSetPath = "tilesets/" + row[16];
    } catch (Exception ex) {
      AfternoonTripGameView.logger.log(1, "MapLogic: Error parsing mapfield '" + this.levelName + "'. Probably level entry incomplete!?! " + (modeError == null ? null : modeError.getMessage()) + " Exception:" + ex.getMessage());
    }

    // Fields 17 to 23 are outside the try, so a short row or a non-numeric 18 throws out of the
    // constructor.
    this.texturePath = "textures/" + row[17];
    this.panoramaWidth = Integer.parseInt(row[18]);
    if (mode == 8) { 
      // This must run before calcDifficulty, because the tile set factor then matches against the
      // texture path.
      tileSetPath = texturePath;
    }
    this.mapFile = row[19];
    this.mapDirectory = row[20];
    this.displayName = row[21];
    this.author = row[22];
    this.extraInfo = row[23];

    // The keys are built from levelName, so two rows with the same name share one saved progress.
    this.bestTime = preferences.getInt("BestTime_User1_" + this.levelName, 9999);
    this.reachedMedal = preferences.getInt("ReachedMedal_" + this.levelName, 0);
    this.totalPlayTime = preferences.getInt("TotalPlayTime_" + this.levelName, 0);
    if ( ( this.bestTime < 9999 ) && ( totalPlayTime == 0 ))
    {
      // When a best time exists but no total was stored, the best time stands in as the total.
      this.totalPlayTime = bestTime;
    }
    
    this.levelDone = preferences.getBoolean("LevelDone_" + this.levelName, false);
    this.flagged = false;
    if (this.levelDone == false)
    {
      // The count lives on the shared MapLevelSet, and LevelController.getSymbolsTotal reports it.
      levels.readCount += 1;
    }
    if (this.mode == 6)
    {
      if (this.difficulty_repeats != 3)
      {
        this.difficulty_repeats = 3;
        AfternoonTripGameView.logger.log(1, "MapLogic WARNING: for level '" + this.levelName + "' (slide mode) difficulty_repeats was unequal to 3, defaulted to 3!");
      }
    }
    if (this.mode == 5)
    {
      // Integer division, so 140 fields require at least 10 repeats.
      if (this.difficulty_repeats < this.difficulty_fields / 14)
      {
        AfternoonTripGameView.logger.log(1, "MapLogic WARNING: for level '" + this.levelName + "' (chains mode) difficulty_repeats: " + this.difficulty_repeats + " is smaller than 7% of fields (total: " + this.difficulty_fields + ")");
      }
    }

    // This runs after the mode 6 repeat fix and after tileSetPath is final, since both feed the
    // result.
    calcDifficulty();
    
    //check if difficulty is there for forced overwrite
    if ( row[6].length() > 0 )
    {
      int level_difficulty = Integer.parseInt(row[6]);
        AfternoonTripGameView.logger.log("MapStats", 1, "For " + this.levelName + " overriding calculated difficulty: " + this.difficulty + " with: " + level_difficulty + " (hint in file: "+row[5]+")");
        // An override replaces the calculated value without the clamp, scale or truncation of
        // calcDifficulty.
        this.difficulty = level_difficulty;
    } 

    
    // Calculated difficulty is 1 to 9, which maps to index 0 to 8. For example, 4 gives 3.
    difficulty_index = MiscUtils.clampInt((int) difficulty - 1, 0, 8);
  }

  /**
   * Worked example for mode 0 with 120 fields, 2 repeats, submode 32 and a tile set path
   * containing jwoc. The base is 120 / 15 / 2 = 4. Times 1.2 gives 4.8, and times 1.2 again gives
   * 5.76. Times 0.9 gives 5.184, and minus 1 gives 4.184, which is inside the clamp. Times 1.5
   * gives 6.276, which is stored as 6.
   */
  private void calcDifficulty()
  {
    // Base value is fields / 15 / repeats. A repeats value of 0 gives Infinity or NaN instead of
    // throwing.
    difficulty = difficulty_fields / 15.0f / difficulty_repeats;
    // Effective modes that have no case here, such as 2, keep the base value.
    switch( getEffectiveMode() )
    {
      case 0:
      {
        // The tens digit picks the set. Each ones step adds 10%, so submode 32 gives 1.2 * 1.2.
        int basic_set = difficulty_submode / 10;

        if( ( basic_set >= 3 ) && ( basic_set != 4 ) )
        {
          difficulty *= 1.2f;
        } else {
          difficulty *= 1.1f;
        }
        difficulty *= ( 10 + difficulty_submode % 10 ) / 10.0f;
        break;
      }
      case 1: //the more layers the harder
      {
        // Three layers give 0.2 + 2.4 = 2.6 times the base.
        difficulty *= 0.2f + layers * 0.8f;
        break;
      }
      case 3:
      {
        // A base of 2 becomes 2 * 2.5 + 1.5 = 6.5.
        difficulty *= 2.5f;
        difficulty += 1.5f;
        break;
      }
      case 4:
      {
        difficulty *= 1.7f;
        difficulty += 0.0f;
        break;
      }
      case 5:
      {
        // Replaces the base value. For example, 200 fields and 12 repeats give 4 * 2 = 8.
        difficulty = (float)Math.pow(difficulty_fields / 100.0,2.0) * (24.0f / difficulty_repeats);
        break;
      }
      case 6:
      {
        // Only the field count matters here, and the base value from repeats is dropped.
        if( difficulty_fields < 40 )
        {
          difficulty = 4.0f;
        } else if( difficulty_fields < 60 ){
          difficulty = 5.0f;
        } else {
          difficulty = 7.0f;
        }
        break;
      }
      case 7:
      {
        // repeats / 2 is integer division, so 3 repeats count as 1.
        difficulty = difficulty * (difficulty_repeats / 2 ) * 1.5f;
        difficulty += 0.0f;
        break;
      }
      // Modes 8 to 11 add 1 to the base and mode 12 adds 2. The multiplications by 1 leave the
      // value unchanged.
      case 8:
      {
        difficulty *= 1.0f;
        difficulty += 1.0f;
        break;
      }
      case 9:
      {
        difficulty *= 1.0f;
        difficulty += 1.0f;
        break;
      }
      case 10:
      {
        difficulty *= 1.0f;
        difficulty += 1.0f;
        break;
      }
      case 11:
      {
        difficulty *= 1.0f;
        difficulty += 1.0f;
        break;
      }
      case 12:
      {
        difficulty *= 1.0f;
        difficulty += 2.0f;
        break;
      }
    }

    // here, also check for tile-set difficulty modifier:
    float tile_set_factor = 1.0f;
    // Substrings are tested in this order and the first match wins. Unmatched paths keep 1.0.
    if( tileSetPath != null )
    {
      if( tileSetPath.contains("ails") )
      {
        tile_set_factor = 0.8f;
      } 
      else if( tileSetPath.contains("jwoc"))
      {
        tile_set_factor = 0.9f;
      }
      else if( tileSetPath.contains("9block"))
      {
        tile_set_factor = 1.0f;
      }
      else if( tileSetPath.contains("usa") )
      {
        tile_set_factor = 1.1f;
      } 
      else if( tileSetPath.contains("mjXL") )
      {
        tile_set_factor = 1.1f;
      }
      else if( tileSetPath.contains("epictor") )
      {
        tile_set_factor = 1.2f;
      } 
      else if( tileSetPath.contains("jcow")) {
        tile_set_factor = 1.3f;
      } 
    }
    difficulty *= tile_set_factor;
    // This yields 1.5 to 9 before truncation. For example, 4.0 becomes 3 * 1.5 = 4.5, then 4.
    difficulty = MiscUtils.clampFloat(difficulty - 1.0f, 1.0f, 6.0f);
    difficulty *= 1.5f;

    difficulty = (int) difficulty;
    AfternoonTripGameView.logger.log("MapStats", 1, "MapLogic: calc_diff:" + this.difficulty + " (tile_set_factor:"+tile_set_factor+") from mode: "+ MapLevelSet.modeName(getEffectiveMode()) + ", for level: "+ this.displayName);
  }
  
  // mode 2 is split by submode and layer count
  public int getEffectiveMode()
  {
    // The stored mode is left as it is; only the returned value changes. calcDifficulty and its
    // log use this returned value.
    int local_mode = this.mode;
    if( local_mode == 2 )
    {
      // A positive submode takes precedence over the layer count. With neither, mode 2 stays 2.
      if( difficulty_submode > 0 )
      {
        local_mode = 0;
      } else if (layers > 1)
      {
        local_mode = 1;
      }
    }
    return local_mode;
  }

  public void saveProgress(SharedPreferences.Editor editor)
  {
    // These keys must match the ones read in the constructor.
    editor.putBoolean("LevelDone_" + this.levelName, this.levelDone);
    editor.putInt("BestTime_User1_" + this.levelName, this.bestTime);
    editor.putInt("ReachedMedal_" + this.levelName, this.reachedMedal);
    editor.putInt("TotalPlayTime_" + this.levelName, this.totalPlayTime);
    // commit writes synchronously and its success result is not checked. Callers set the fields
    // before calling this, as SkipLevelButton sets levelDone first.
    editor.commit();
    
    AfternoonTripGameView.logger.log(1, "GameLevel.setAsCompleted() saved preferences for level:" + this.levelName + ", best time:" + this.bestTime);
  }
  
  public void updateReadiness()
  {
    // 0 is the constructor default. This case is only logged, and ready is still computed below.
    if( this.tileSetId == 0 )
    {
      AfternoonTripGameView.logger.log(1, "MapLogic MapField.updateReadyness() for " + this.mapDirectory+this.mapFile+this.displayName + " is incorrect!?! set is:" + this.tileSetId);
    }
    // Only the six default set ids count as ready.
    this.ready = (this.tileSetId == MapLevelSet.defaultD) || (this.tileSetId == MapLevelSet.likeState) || (this.tileSetId == MapLevelSet.tweetState) || (this.tileSetId == MapLevelSet.referState) || (this.tileSetId == MapLevelSet.levelPackState) || (this.tileSetId == MapLevelSet.defaultI)  ;
  }

}
