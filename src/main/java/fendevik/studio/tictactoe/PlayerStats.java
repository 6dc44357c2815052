/*
 * Holds one player's name with win, tie and loss counts. It is serializable, and its natural order
 * sorts by win count from highest to lowest.
 */
package fendevik.studio.tictactoe;

import java.io.Serializable;

public class PlayerStats implements Serializable, Comparable<PlayerStats>{

	public String name;
	public int winScore=0, tieScore=0, lossScore=0; 
	
	public PlayerStats()
	{
	  name = null;
	  winScore = 0;
	  tieScore = 0;
	  lossScore = 0;
	}
	
	public PlayerStats(String _name, int win, int tie, int loss)
	{
	  name = _name;
	  winScore = win;
	  tieScore = tie;
	  lossScore = loss;
	}
	
	@Override
	public String toString() {
	  return "name: "+name+", winScore: "+winScore+", tieScore: "+tieScore+", lossScore: "+lossScore;
	}

	// orders by wins, highest first
	@Override
	public int compareTo(PlayerStats another)
	{
		// Only wins are compared, so two entries with 5 wins each compare as 0 whatever their
		// ties, losses or names.
		if(winScore < another.winScore)
			return 1;
		else if(winScore > another.winScore)
			return -1;
		else return 0;
	}

}
