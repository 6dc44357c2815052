/*
 * Plain mutable counters for one player's games, results, moves, streak and board progress.
 */
package game.progress;

public class PlayerStats {

    public int totalGames;
    public int wins;
    public int ties;
    public int losses;
    public int played;
    public int moves;

    public int streak;

    public int boardsCompleted;
    public int boardsPlayed;
}
