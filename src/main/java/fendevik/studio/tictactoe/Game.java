/*
 * Keeps a 3×3 board of Cell objects, each holding a Seed, along with score counters and round
 * flags. The constructor creates the cells once, and reset() only clears their contents, so the
 * same Cell instances last as long as the Game. hasWon stores the line it found in winningPattern,
 * and setMarkedWinLineID turns that into the 1-based markWinID. isTie reports whether the board is
 * full.
 */
package fendevik.studio.tictactoe;

import fendevik.studio.libs.Log;

public class Game {
    public static int ROWS=3, COLS=3;
    public int starScore=0, starScoreFile=0;
    public int sunScore=0,sunScoreFile=0;
    public int tieScore=0,tieScoreFile=0;
    public Seed user1Seed,user2Seed;
    public int markWinID=0; // отметка что выиграл для прорисовки линии //
    private String winningPattern;
    public boolean tie,roundOver;
    /**
     * The order sets markWinID: columns left to right are 1–3, then the bottom, middle and top
     * rows are 4–6, the main diagonal is 7 and the anti-diagonal is 8, the same numbering
     * GameLogic.checkWin uses.
     */
    private String[] winningPatterns={"100100100","010010010","001001001","000000111","000111000","111000000",
    "100010001","001010100"};

    public Cell[][] cells;

    public enum Seed {
        CROSS, NOUGHT, EMPTY
    }
    public enum DiffLvl {EASY,MEDIUM,HARD}

    public Game(){
        cells=new Cell[ROWS][COLS];
        for(int row=0;row<ROWS;row++){for(int col=0;col<COLS;col++){cells[row][col]=new Cell();}}
        reset();
    }

    public void reset() {
        for(int row=0;row<ROWS;row++){for(int col=0;col<COLS;col++)
        {cells[row][col].content=Seed.EMPTY;}}
        tie=false;roundOver=false;
    }

     public void resetScore(){
         Log.d("score reserted in game.");
         starScore=0;starScoreFile=0;sunScore=0;sunScoreFile=0;
         tieScore=0;tieScoreFile=0;
     }

    public boolean hasWon(Seed thePlayer) // Check whether thePlayer has a complete line
    {
        // Builds a row-major mask of the player's cells at index row*3+col; the row 0 branch gives
        // the same index. For example, marks at (1,0),(1,1),(1,2) give 000111000.
        char[]p={'0','0','0','0','0','0','0','0','0'};
        String pattern="";

        for(int row=0;row<ROWS;row++)
        {for(int col=0;col<COLS;col++)
        {if(cells[row][col].content==thePlayer)
        {if(row==0)p[col]='1';else p[row*3+col]='1';
                }}}
        // Rows are tried first, then columns, then diagonals, and the first complete line wins.
        // With no line the pattern stays empty, nothing below matches, the result is false and
        // winningPattern keeps its old value.
        if(p[0]==p[1] && p[1]==p[2] && p[0]=='1')pattern="111000000";
        else if(p[3]==p[4] && p[4]==p[5] && p[3]=='1')pattern="000111000";
        else if(p[6]==p[7] && p[7]==p[8] && p[6]=='1')pattern="000000111";
        else if(p[0]==p[3] && p[3]==p[6] && p[0]=='1')pattern="100100100";
        else if(p[1]==p[4] && p[4]==p[7] && p[1]=='1')pattern="010010010";
        else if(p[2]==p[5] && p[5]==p[8] && p[2]=='1')pattern="001001001";
        else if(p[0]==p[4] && p[4]==p[8] && p[0]=='1')pattern="100010001";
        else if(p[2]==p[4] && p[4]==p[6] && p[2]=='1')pattern="001010100";

        Log.d("pattern generated = "+pattern+", p = "+String.valueOf(p));
        // check for winning pattern
        for(String wp:winningPatterns){
            if(wp.equals(pattern)){
                Log.d("WinningPattern = "+ wp +", won = "+thePlayer.toString());
                winningPattern=wp;
                return true;
            }
        }
        return false;
    }

    public String getWinningPattern(){return winningPattern;}

    /**
     * Call only after hasWon has returned true, since winningPattern is set only there; z starts
     * at 1, so the first entry maps to 1.
     */
    public void setMarkedWinLineID(){
        int z=1;
        for(String wp:winningPatterns){
            if(winningPattern.equals(wp)){Log.d("markedWinID = "+z);markWinID=z;break;}
            z++;
        }
    } // end method

    public boolean isTie(){ // Check if game is tie
        int counter=0;boolean itsTie=false;
        if(roundOver)return itsTie;
        for(int row=0;row<ROWS;row++){
            for(int col=0;col<COLS;col++) {
                if(cells[row][col].content!=Seed.EMPTY){counter++;}
            }
        }
        // Only fullness is counted, not lines, so a board filled by a winning move also counts as
        // a tie unless roundOver was already set.
        if(counter==9){itsTie=true;tie=true;}
        return itsTie;
    }
    public class Cell{
        Seed content;

    }

};
