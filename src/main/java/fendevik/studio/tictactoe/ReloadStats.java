/*
 * Merges the gains from a game into per-level statistics files. saveScores loads the file for the
 * given level if it exists. saveCurrentPlayers turns the score change since the last save into two
 * PlayerStats entries, and RewriteList merges them into the list by name. saveScores then stores
 * the list and marks the game's scores as saved, so the next call counts only newer results.
 */
package fendevik.studio.tictactoe;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import fendevik.studio.libs.FileManager;
import fendevik.studio.libs.Log;

public class ReloadStats {

  /**
   * Index 0 holds the first user's gains and index 1 the opponent's; saveCurrentPlayers refills
   * both on each save.
   */
  private PlayerStats [] currPlayers;
  /**
   * One file per level: MEDIUM uses lvl1_stats.txt, HARD uses lvl2_stats.txt and EASY uses
   * lvl3_stats.txt.
   */
  private FileManager fileManager1, fileManager2, fileManager3;
  private ArrayList<PlayerStats> userList1;
  private ArrayList<PlayerStats> userList2;
  private ArrayList<PlayerStats> userList3;
  
  public ReloadStats(Context mContext)
  {
	String DataDir = null;
	
	// If the package lookup throws, the exception is ignored and DataDir stays null when passed to
	// the file managers.
	try {
	  PackageManager m = mContext.getPackageManager();
	  DataDir = m.getPackageInfo(mContext.getPackageName(), 0).applicationInfo.dataDir;
    } catch (Exception e) {}
	
    currPlayers = new PlayerStats[2];
    fileManager1 = new FileManager(mContext, "lvl1_stats.txt", DataDir);
    fileManager2 = new FileManager(mContext, "lvl2_stats.txt", DataDir);
    fileManager3 = new FileManager(mContext, "lvl3_stats.txt", DataDir);
    userList1 = new ArrayList<PlayerStats>();
    userList2 = new ArrayList<PlayerStats>();
    userList3 = new ArrayList<PlayerStats>();
    Log.d("ReloadStats - constructor finish");
  }
  
  public void saveScores(Game game, Game.DiffLvl lvl, boolean multiplayer, String user1Name, String user2Name)
  {
	Log.d("ReloadStats - saveScores start");
    // Only the file for the given level is loaded, and only if it exists. Otherwise its list stays
    // empty, and RewriteList starts it with the two current players.
    if(fileManager1.file.exists() && lvl == Game.DiffLvl.MEDIUM)
    {
      Log.d("ReloadStats - saveScores if 1");
      userList1 = fileManager1.loadData();
    }
    if(fileManager2.file.exists() && lvl == Game.DiffLvl.HARD)
    {
      Log.d("ReloadStats - saveScores if 2");
      userList2 = fileManager2.loadData();
    }
    if(fileManager3.file.exists() && lvl == Game.DiffLvl.EASY)
    {
      Log.d("ReloadStats - saveScores if 3");
      userList3 = fileManager3.loadData();
    }
    
    // Must run before RewriteList, which reads currPlayers.
    saveCurrentPlayers(game, multiplayer, user1Name, user2Name);
    Log.d("ReloadStats - after save curr players");
    
    
    if(lvl == Game.DiffLvl.MEDIUM)
    {
      Log.d("ReloadStats - saveScores if lvl2");
      RewriteList(userList1);
      fileManager1.storeData(userList1);
    }
    
    if(lvl == Game.DiffLvl.HARD)
    {
	  Log.d("ReloadStats - saveScores if !lvl3");
	  RewriteList(userList2);
	  fileManager2.storeData(userList2);
    }
    
    if(lvl == Game.DiffLvl.EASY)
    {
	  Log.d("ReloadStats - saveScores if !lvl1");
	  RewriteList(userList3);
	  fileManager3.storeData(userList3);
	}
    
    // Gains are measured from the *ScoreFile fields, so without this step the next save would
    // count the same results again.
    markScoresSaved(game);
    
    // Clearing stops lists from carrying over between calls; the next save rebuilds them from the
    // files.
    userList1.clear();
    userList2.clear();
    userList3.clear();
    Log.d("ReloadStats - saveScores finish");
  }
  
  // marks the current scores as already written to the stats files
  private void markScoresSaved(Game game) {
    game.starScoreFile = game.starScore;
    game.sunScoreFile = game.sunScore;
    game.tieScoreFile = game.tieScore;
  }

private void RewriteList(ArrayList<PlayerStats> list)
  {
    Log.d("ReloadStats - RewriteList start");
    // Bit 1 records that currPlayers[0] was found and bit 2 that currPlayers[1] was; 3 means both
    // are handled.
    int flag = 0;
    
    if (list.isEmpty()) 
    {
      Log.d("ReloadStats - RewriteList isEmpty");
      list.add(currPlayers[0]);
      list.add(currPlayers[1]);
      flag = 3;
    } 
    else 
    {
      for (int i = 0; i < list.size(); i++) 
      {
        // Every entry whose name matches is updated, so duplicate names each receive the gains.
        // Example: if the file holds only the user's entry with 4 wins and the game added 1 win,
        // it becomes 5, flag ends at 1, and the opponent's entry is appended below.
        if (list.get(i).name.equals(currPlayers[0].name)) 
        {
          Log.d("ReloadStats - RewriteList if 1");
          flag |= 1;
          list.get(i).winScore += currPlayers[0].winScore;
          list.get(i).lossScore += currPlayers[0].lossScore;
          list.get(i).tieScore += currPlayers[0].tieScore;
        }
        if (list.get(i).name.equals(currPlayers[1].name)) 
        {
          Log.d("ReloadStats - RewriteList if 2");
          flag |= 2;
          list.get(i).winScore += currPlayers[1].winScore;
          list.get(i).lossScore += currPlayers[1].lossScore;
          list.get(i).tieScore += currPlayers[1].tieScore;
        }
      }
    }
    // A player whose name was not found in the list is appended.
    if (flag != 3) 
    {
      Log.d("ReloadStats - RewriteList flag==0");
      if((flag & 1) == 0)
        list.add(currPlayers[0]);
      if((flag & 2) == 0)
        list.add(currPlayers[1]);
    }
    Log.d("ReloadStats - RewriteList finish, list.size="+list.size());
  }

  private void saveCurrentPlayers(Game game, boolean multiplayer, String user1Name, String user2Name) 
  {
	 // New objects are made on each call, since RewriteList may store these references in the
	 // list.
	 currPlayers[0] = new PlayerStats();
	 currPlayers[1] = new PlayerStats();
	 
	 int u1WinScore, u1LossScore, TieScore;
	 
	 // The user playing CROSS gains wins from starScore; otherwise sunScore counts as the user's
	 // wins. Example: CROSS with starScore 5 (3 saved), sunScore 4 (4 saved) and tieScore 2 (1
	 // saved) gives 2 wins, 0 losses and 1 tie.
	 if(game.user1Seed == Game.Seed.CROSS) 
	 {
	   u1WinScore = game.starScore-game.starScoreFile;
	   u1LossScore = game.sunScore-game.sunScoreFile;
	 }
	 else
	 {
	   u1LossScore = game.starScore-game.starScoreFile;
	   u1WinScore = game.sunScore-game.sunScoreFile;	   
	 }
	 TieScore = game.tieScore-game.tieScoreFile;
	 
	 if (!multiplayer) 
	 {
	   currPlayers[0].name = user1Name;
	   currPlayers[1].name = "Computer";
	 }
	 else 
	 {
	   currPlayers[0].name = user1Name;
	   currPlayers[1].name = user2Name;
	 }
	 
	 currPlayers[0].winScore = u1WinScore;
	 currPlayers[0].tieScore = TieScore;
	 currPlayers[0].lossScore = u1LossScore;
	 // The opponent mirrors the user: its wins are the user's losses and its losses the user's
	 // wins, with the same ties. In the example that gives 0 wins, 2 losses and 1 tie.
	 currPlayers[1].winScore = currPlayers[0].lossScore;
	 currPlayers[1].lossScore = currPlayers[0].winScore;
	 currPlayers[1].tieScore = currPlayers[0].tieScore;
  }
  
}
