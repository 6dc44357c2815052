/*
 * Runs a tic-tac-toe round on an int grid where 0 is empty and STAR (1) or SUN (2) marks a side,
 * with a computer opponent at two strengths plus win, tie and score bookkeeping. compTurnMedium
 * and compTurnHard each place one computer mark. Both use fillThirdCell to complete or block a
 * line, fall back to fillFirstEmptyCell, and advance count. gameOver treats count as the number of
 * marks placed and uses checkWin to find a line and its markWinID. It then credits the winning
 * symbol. newGame clears the board and round flags but leaves scores alone, so they accumulate.
 */
package fendevik.studio.tictactoe;

import java.util.Random;

import fendevik.studio.libs.Log;

public class GameLogic{

    public int[][] square;
    public int starScore=0, starScoreFile=0;
    public int sunScore=0,sunScoreFile=0;
    public int tieScore=0,tieScoreFile=0;
    public boolean tie;


    private int rowInd,colInd;
    private boolean user1First;
    public int count;
    public boolean multiplayer;
    public boolean user1Won;
    public int user1Side,compSide,user2Side;
    /**
     * Set once a step of the current computer turn has placed a mark, so later steps skip; it is
     * cleared at the end of the turn.
     */
    private boolean compDidMove;
    public int markWinID;
    public boolean roundOver;
    /**
     * A side field left at its default 0 can never equal a winning value, which is always 1 or 2.
     */
    public final byte STAR=1;
    public final byte SUN=2;


    /**
     * compFirstCenter records the count-0 centre opening in compTurnHard. winPosition is decided
     * at count 2 and steers every later hard turn until newGame.
     */
    private boolean compFirstCenter;
    private boolean winPosition;

    /**
     * When oponentMode is true, user2Side gets the other symbol and compSide stays 0. When it is
     * false, compSide gets that symbol and user2Side stays 0.
     */
    GameLogic(boolean oponentMode, boolean starSymbol){ // if true user1 = STAR
        square= new int[3][3];
        tie=false; count=0; user1Won=false; compDidMove=false;
        markWinID=0; roundOver=false;
        compFirstCenter=false;
        winPosition=false;
        multiplayer=oponentMode; tie=false;
        if(!multiplayer){ // COMPUTER
            if(starSymbol) {user1Side=STAR;compSide=SUN;}
            else {user1Side=SUN;compSide=STAR;}
        }else {// MULTIPLAYER
            if(starSymbol){user1Side=STAR;user2Side=SUN;}
            else {user1Side=SUN;user2Side=STAR;}
            Log.d("GameLogic user2Side="+user2Side+", user1Side="+user1Side);
        }
        Log.d("GameLogic compSide="+compSide+", user1Side="+user1Side);
    }

    public void userFirstTurn(boolean isFirst){
        user1First=isFirst;
    }

    public void newGame(boolean user1First){
        for(byte i=0;i<3;i++){for(byte j=0;j<3;j++)square[i][j]=0;}

        this.user1First=user1First;user1Won=false;roundOver=false;
        compDidMove=false;tie=false;count=0;
        markWinID=0;compFirstCenter=false;winPosition=false;

    }
    public void compTurnMedium(){  // curently we are on medium
        Log.d("compTurnMedium start count="+count);
        // pick randomly first one
        if (count==0 && !user1First){
            Random gen = new Random();
            rowInd = gen.nextInt(3);
            colInd = gen.nextInt(3);
            square[rowInd][colInd]=compSide;
        } // if user set first one
        else if(count==1 && user1First) {
            // With one user mark on the board, a taken random pick falls back to (0,0), or to
            // (2,2) if the user holds (0,0), so a mark is always placed.
            Random gen = new Random();
            rowInd = gen.nextInt(3);
            colInd = gen.nextInt(3);
            // then choose near
            if(square[rowInd][colInd]==0) square[rowInd][colInd]=compSide;
            else if(square[0][0]==0)square[0][0]=compSide; // corners
            else if(square[2][2]==0)square[2][2]=compSide;
            else if(square[1][1]==0)square[1][1]=compSide; // center
            Log.d("compTurnMedium count==1 && user1First");
        } // end else if(count==1 && user1First)
        else{ // if more
            // Winning comes before blocking. Passing compSide as enemy completes a computer line;
            // then user1Side blocks the user; then the first empty cell, row by row, is taken.
            fillThirdCell(compSide,compSide); // try to win fill empty
            if(!compDidMove) fillThirdCell(user1Side,compSide); // try to defend
            if(!compDidMove) fillFirstEmptyCell(); // then just fill it cycling
            // Cleared so the next turn starts with no move recorded.
            compDidMove=false;
        }
        count++;
        Log.d("compTurnMedium finish "+rowInd+", "+colInd);
    }

    /**
     * Scans cells holding enemy in row-major order. At the first cell where a line has two enemy
     * marks and one empty cell, it writes own there and leaves through the labelled break.
     * Example: enemy at (0,0) and (0,1) with (0,2) empty fills (0,2).
     */
    private void fillThirdCell(int enemy, int own){ // complete a line of two enemy cells with own
        Log.d("fillThirdCell, enemy="+enemy+", own="+own);
        search:
        for(byte i=0;i<3;i++){for(byte j=0;j<3;j++){
                if(square[i][j]==enemy) {
                    if(j==0 && square[i][j+1]==enemy && square[i][j+2]==0){square[i][j+2]=own;
                    Log.d("fillThirdCell, 1 if - horizontal");
                        rowInd=i;colInd=j+2; compDidMove=true; break search;}
                    else if(j==1 && square[i][j+1]==enemy && square[i][0]==0){square[i][0]=own;
                    Log.d("fillThirdCell, 2 if - horizontal"); rowInd=i;colInd=0; compDidMove=true;break search;}
                    else if(i<2 && square[i+1][j]==enemy){
                        if(i==0 && square[2][j]==0) {square[2][j]=own; Log.d("fillThirdCell, 3 if - vertical");
                        rowInd=2;colInd=j; compDidMove=true;break search;}
                        else if(i==1 && square[0][j]==0) {square[0][j]=own;Log.d("fillThirdCell, 4 if - vertical");
                        rowInd=0;colInd=j; compDidMove=true;break search;}
                    }

                    // A separate if, so the diagonal and gap cases are still tried when the row
                    // and column tests above placed nothing.
                    if(i==0 && j==0 && square[1][1]==enemy && square[2][2]==0){square[2][2]=own;
                        Log.d("fillThirdCell, 5 if - diagonal"); rowInd=2;colInd=2; compDidMove=true;break search;}
                    else if(i==0 && j==2 && square[1][1]==enemy && square[2][0]==0){square[2][0]=own;
                        Log.d("fillThirdCell, 6 if - diagonal"); rowInd=2;colInd=0; compDidMove=true;break search;}
                    else if(i==1 && j==1 && square[2][2]==enemy && square[0][0]==0){square[0][0]=own;
                        Log.d("fillThirdCell, 7 if - diagonal"); rowInd=0;colInd=0; compDidMove=true;
                        break search;}
                    else if(i==1 && j==1 && square[2][0]==enemy && square[0][2]==0){square[0][2]=own;
                        Log.d("fillThirdCell, 8 if - diagonal"); rowInd=0;colInd=2; compDidMove=true;
                        break search;}

                    else if(i==0 && j==0 && square[0][0]==square[0][2] && square[0][1]==0) {square[0][1]=own; Log.d("fillThirdCell, 9 if");
                    // In this and the following gap cases the current cell holds enemy, so
                    // equality with the far end means both ends are enemy and only the middle cell
                    // is open.
                    rowInd=0;colInd=1; compDidMove=true;break search;}
                    else if(i==0 && j==0 && square[0][0]==square[2][0] && square[1][0]==0) {square[1][0]=own; Log.d("fillThirdCell, 10 if");
                    rowInd=1;colInd=0; compDidMove=true;break search;}
                    else if(i==0 && j==0 && square[0][0]==square[2][2] && square[1][1]==0) {square[1][1]=own; Log.d("fillThirdCell, 11 if");
                    rowInd=1;colInd=1; compDidMove=true;break search;}

                    else if(i==0 && j==2 && square[0][2]==square[2][2] && square[1][2]==0) {square[1][2]=own; Log.d("fillThirdCell, 12 if");
                    rowInd=1;colInd=2; compDidMove=true;break search;}
                    else if(i==0 && j==2 && square[0][2]==square[2][0] && square[1][1]==0) {square[1][1]=own; Log.d("fillThirdCell, 13 if");
                    rowInd=1;colInd=1; compDidMove=true;break search;}

                    else if(i==2 && j==0 && square[2][0]==square[2][2] && square[2][1]==0) {square[2][1]=own; Log.d("fillThirdCell, 12 if");
                    rowInd=2;colInd=1; compDidMove=true;break search;}

                    else if(i==0 && j==1 && square[0][1]==square[2][1] && square[1][1]==0) {square[1][1]=own; Log.d("fillThirdCell, 14 if");
                    rowInd=1;colInd=1; compDidMove=true;break search;}

                    else if(i==1 && j==0 && square[1][0]==square[1][2] && square[1][1]==0) {square[1][1]=own; Log.d("fillThirdCell, 15 if");
                    rowInd=1;colInd=1; compDidMove=true;break search;}

                } // end if enemy present
            }
        }
    } // end method

    public void compTurnHard(){
        Log.d("compTurnHard start");

        // Win and block are tried only from count 3 on, once two marks in a line are possible.
        if(count>=3){fillThirdCell(compSide,compSide); // try to win fill empty
            if(!compDidMove) fillThirdCell(user1Side,compSide); // try to defend

            // stage 1
        }
            // At count 0 the centre is taken unconditionally.
            if(count==0){square[1][1]=compSide; compFirstCenter=true;compDidMove=true;}
            // With the centre taken and at most one other mark, four equal corners can only be
            // four empty corners, so winPosition marks a user reply on an edge.
            if(count==2 && compFirstCenter){
                // check corners
                if(square[0][0]==square[2][0] && square[0][2]==square[2][2] && square[2][2]==square[2][0])
                    winPosition=true; else winPosition=false;
            }
            // implement win position
       if(winPosition && !compDidMove){
           Log.d("compTurnHard if(winPosition && !compDidMove)");
           // At count 2 the computer answers on the edge opposite the user's: (0,1) gets (2,1),
           // (1,2) gets (1,0), (2,1) gets (0,1), otherwise (1,2). On later turns with no win or
           // block it takes the first free corner in the order (0,0), (0,2), (2,0), (2,2), else
           // the first empty cell.
           if(count==2){
               if(square[0][1]==user1Side) {square[2][1]=compSide;}
               else if(square[1][2]==user1Side){square[1][0]=compSide;}
               else if(square[2][1]==user1Side){square[0][1]=compSide;}
               else{square[1][2]=compSide;}
               compDidMove=true;
           }else {if(!compDidMove){if(square[0][0] == 0)
               square[0][0] = compSide;
               else if (square[0][2] == 0)
                   square[0][2] = compSide;
               else if (square[2][0] == 0)
                   square[2][0] = compSide;
               else if (square[2][2] == 0)
                   square[2][2] = compSide;
               else fillFirstEmptyCell(); // no free corner
               compDidMove=true;
           }
               // then just fill it cycling
               if (!compDidMove) fillFirstEmptyCell();
             }
       } // implement other not win position
      if(!winPosition && !compDidMove){
          Log.d("compTurnHard (!winPosition && !compDidMove) ");
          // The centre is taken if free. If the user holds it, a free corner is taken in the same
          // order. Otherwise the first empty cell is used.
          if(square[1][1]==0) {Log.d("compTurnHard (!winPosition && !compDidMove) square[1][1]==0");square[1][1] = compSide;compDidMove=true;}
          if(square[1][1]==user1Side && !compDidMove) {Log.d("compTurnHard if(square[1][1]==user1Side && !compDidMove)");
              if(square[0][0] == 0) {square[0][0] = compSide;compDidMove=true;}
          else if (square[0][2] == 0){square[0][2] = compSide;compDidMove=true;}
          else if (square[2][0] == 0){square[2][0] = compSide;compDidMove=true;}
          else if (square[2][2] == 0){square[2][2] = compSide;compDidMove=true;}
              else {compDidMove=false;} // no free corner, fill first empty cell
          }
          if(!compDidMove) fillFirstEmptyCell();
      } // end if
        count++;compDidMove=false;
    } // end method

    private void fillFirstEmptyCell(){
        search:
        for(byte i=0;i<3;i++){for(byte j=0;j<3;j++){
                if(square[i][j]==0){ Log.d("postavil na pervoe pustoe mesto"); square[i][j] = compSide; break search;}
            }}
        // compDidMove is set even when no empty cell existed.
        compDidMove=true;
    }

    /**
     * Returns the side value of the first complete line, trying rows top to bottom, then columns,
     * then both diagonals, or 0 if none. markWinID is written only on a win; for example, a full
     * top row gives 6.
     */
    private int checkWin(){
        int val=0;
        if (square[0][0] != 0 && square[0][0] == square[0][1] && square[0][1] == square[0][2]) {
            markWinID = 6; return val=square[0][0]; }
        else if (square[1][0] != 0 && square[1][0] == square[1][1] && square[1][1] == square[1][2]) {
            markWinID = 5;return val = square[1][0]; }
        else if (square[2][0] != 0 && square[2][0] == square[2][1] && square[2][1] == square[2][2]) {
            markWinID = 4;return val = square[2][0]; }
            // check vertical
        else if (square[0][0] != 0 && square[0][0] == square[1][0] && square[1][0] == square[2][0]) {
            markWinID = 1;return val = square[0][0]; }
        else if (square[0][1] != 0 && square[0][1] == square[1][1] && square[1][1] == square[2][1]) {
                markWinID = 2;val = square[0][1];
                Log.d("GameLogic gameOver() vertical po centry = " + val); return val;}
        else if (square[0][2] != 0 && square[0][2] == square[1][2] && square[1][2] == square[2][2]) {
            markWinID = 3;return val = square[0][2]; }
            // check diagonal
        else if (square[0][0] != 0 && square[0][0] == square[1][1] && square[1][1] == square[2][2]) {
            markWinID = 7;return val = square[0][0]; }
        else if (square[2][0] != 0 && square[2][0] == square[1][1] && square[1][1] == square[0][2]) {
            markWinID = 8;return val = square[2][0]; }
        else return val=0;
    }

    public boolean gameOver(){
        Log.d("GameLogic gameOver()");
        boolean returnValue=false;
        if(count<3) returnValue=false; // because it's useless
        else {
         int val;
            Log.d("GameLogic gameOver() if count >= 3");
            val=checkWin();
            if(val!=0) {Log.d("GameLogic gameOver() val!=0");
                // Scores are per symbol, not per player. Example: user1 STAR against computer SUN
                // with a top row of 2s gives val 2, which misses user1Side and matches compSide,
                // so sunScore rises.
                if (val == user1Side){ user1Won=true;
                    if(user1Side==STAR)starScore++;else sunScore++; }// User1Won
                    else if(val==compSide){if(compSide==STAR)starScore++;else sunScore++; } // comp Won
                else if(val==user2Side){user1Won=false;
                    if(user2Side==STAR)starScore++;else sunScore++; } // User2 Won
                roundOver=true;
                return true;
            } else if(val==0 && count==9){
                tie=true;roundOver=true;
                return true;
            }
        }

        Log.d("GameLogic gameOver() returnValue="+returnValue+", count="+count);
        return returnValue;
    } // end method


} // end class
