/*
 * Runs one of several small screens chosen by state, with paint called each frame and onKey on
 * each key: 0 cycles and confirms a travel option, 1 toggles ten weighted rows toward a total of
 * exactly 100, 2 shows a numbered intro, 3 is a 4x4 sliding puzzle on the shared
 * AnimationData.puzzleBoard, 4 is a timed pair-matching grid of 5x4 cards, and 5 and 6 step
 * through a path drawing. Solving 3 or 4, or finishing 5 or 6, switches the same object to state 2
 * with a new phase.
 */
package cat.game;

import cat.screen.GameCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PuzzleScreen {

    private byte state;
    private PuzzleCanvas view;
    /**
     * Meaning depends on state: the selected option in 0, the cursor row in 1, the intro number in
     * 2.
     */
    private byte phase;
    private byte[] flags = new byte[10];
    /**
     * Points per row; confirming needs exactly 100, for example the entries at indices 0, 1, 2, 3
     * and 6: 24+14+16+15+31.
     */
    private byte[] score = {24,14,16,15,19,12,31,28,4,34};
    /**
     * Permutation of 0..9 that maps each shown row to a score entry, shuffled whenever a state-1
     * screen is built.
     */
    private byte[] order = new byte[10];
    private static Random random = new Random();
    /**
     * checkCount limits the board scans in testSolution and checkBoardComplete to every tenth
     * call, with cached results in between.
     */
    private int cursorX,cursorY,checkCount=0;
    private boolean solved = false;
    /**
     * Card codes for state 4 are a base value 0..9 plus an offset: 0..9 is the side completion
     * needs, 100..109 the other side, and 10..39 or 70..99 are in-between frames that restoreCards
     * steps toward them.
     */
    private byte[][] tileVal = new byte[5][4];
    private int countdown=0;
    /**
     * Grid position of the one unmatched open pick, or -1,-1 when there is none.
     */
    private int[] openCard = {-1,-1};
    private boolean complete=false;
    private long starttime=0;
    private int chars = 0;
    private int cnt =0;

    public PuzzleScreen(byte state,PuzzleCanvas view,byte phase){
        this.state=state;this.view=view;
        if(state==2)this.phase =phase;
    }

    public PuzzleScreen(byte state,PuzzleCanvas view){
        this.state=state;this.view=view;
        if(state==0) this.phase=PuzzleCanvas.flags[3];
        if(state==1){
           for(int i=0;i<10;i++)order[i] = (byte)i;
           for(int i=0;i<20;i++)swap(randomByte(10),randomByte(10));
           this.phase=0;
        }
        // Scrambles only on the first visit; later visits resume the shared board as it was left.
        if(state==3 && view.firstRun){
            scramble();
            view.firstRun=false;
        }
        if(state==4)init();
        if(state==5)view.pathSteps=AnimationData.E;
        if(state==6)view.pathSteps=AnimationData.I;
    }

    /**
     * Sets up a new round: countdown counts frames down from 60, the tiles are shown (+100), and
     * the cursor is off until the countdown ends.
     */
    private void init(){this.complete=false;shuffle();this.countdown=60;shiftCards(100);this.starttime=-1;enableCursor(false);openCard[0]=-1;openCard[1]=-1;}

    /**
     * Fills the grid with the pairs 0,0,1,1 up to 9,9, then makes 100 random swaps.
     */
    private void shuffle(){
      byte count=0;boolean num=true;
      for(int i=0;i<5;i++)
         for(int j=0;j<4;j++){
           tileVal[i][j]=count;
           num=!num;if(num)count++;
         }
      for(int i=0;i<100;i++)swap(randomByte(5),randomByte(4),randomByte(5),randomByte(4),false);
    }

    private void shiftCards(int offset){for(int i=0;i<5;i++)for(int j=0;j<4;j++)tileVal[i][j]+=offset;}

    private boolean testSolution(){
        checkCount++;
        if(checkCount==10){
            checkCount=0;int comp=0;boolean correct=true;
            for(int i=0;i<4;i++)
                for(int j=0;j<4;j++){
        	        // Solved when the grid reads 0..15 column by column with x inner, for example
        	        // puzzleBoard[1][0]==1 and puzzleBoard[0][1]==4.
        	        if(AnimationData.puzzleBoard[j][i]!=comp++){correct=false;break;}
                }
            solved = correct;
            return correct;
        }
        return solved;
    }

    /**
     * Starts from the solved order with 15 at (3,3) as the gap and makes up to 50 random gap
     * moves, skipping any that would leave the grid, so the result stays solvable.
     */
    private void scramble(){
        // The first four entries are x steps and the last four y steps, for left, up, right and
        // down.
        int[] xdto= {-1,0,+1,0,0,-1,0,+1};
        byte count=0;
        for(int i=0;i<4;i++)
          for(int j=0;j<4;j++)AnimationData.puzzleBoard[j][i]= count++;
        // position of the empty tile
        int emptyX=3,emptyY=3;
        for(int i=0;i<50;i++){
          byte rAndDIR=randomByte(4);
          int moveon=emptyX+xdto[rAndDIR],moveto=emptyY+xdto[rAndDIR+4];
          if(moveon>=0 && moveon<4 && moveto>=0 && moveto<4){
             swap(emptyX,emptyY,moveon,moveto,true);
             emptyX=moveon;emptyY=moveto;
          }
        }
    }

    /**
     * Takes the magnitude of a random int and returns its remainder by b.
     */
    public byte randomByte(int b){int x=random.nextInt();if(x<0)x*=-1;return (byte)(x-x/b*b);}

    private boolean checkBoardComplete(){
        this.checkCount++;
        if(this.checkCount>=10){
          boolean complete=true;
             for(int i=0;i<5;i++)
              for(int j=0;j<4;j++)if(this.tileVal[i][j]>9){
                     complete=false;
                     break;
              }
           // The cards open during the preview do not count.
           this.complete=complete && countdown==-1;
           return complete;
        }
        return this.complete;
    }

    private void swap(int x1,int y1,int x2,int y2,boolean shouldComp){
      if(shouldComp){
       byte temp = AnimationData.puzzleBoard[x1][y1];
       AnimationData.puzzleBoard[x1][y1] = AnimationData.puzzleBoard[x2][y2];
       AnimationData.puzzleBoard[x2][y2] = temp;
      }
      else{
       byte temp = this.tileVal[x1][y1];
       this.tileVal[x1][y1] = this.tileVal[x2][y2];
       this.tileVal[x2][y2] = temp;
      }
    }

    /**
     * Returns true after the right soft key outside states 5 and 6, after a confirm in state 0,
     * and after a confirm at score 100 in state 1; otherwise false.
     */
    public boolean onKey(int keyCode){
        if(keyCode==GameCanvas.KEY_SOFT_RIGHT && this.state!=5 && this.state!=6){
            if(this.state==2)
            if(this.phase==3)this.view.ready=false;
            return true;
        }
        if(state==0){
          if(keyCode==GameCanvas.KEY_SOFT_LEFT||keyCode==GameCanvas.KEY_FIRE){
                // Only a changed choice reloads the level array.
                if(view.flags[3]!=this.phase){
                    view.setLevelArray(AnimationData.travelOptions[phase]);
                    view.flags[3]=this.phase;
                }
                return true;
          }
          // Any other key moves to the next option; past 2 it wraps to 1 while flags[14] is 0, so
          // option 0 then drops out of the cycle.
          this.phase++;
          if(phase>2){
              if(view.flags[14]==0)this.phase=1;
              else this.phase=0;
          }
        }
        if(state==1){
            if(keyCode==GameCanvas.KEY_SOFT_LEFT && this.computeScore()==100){
                this.view.addSlot((byte)9);
                this.view.flags[13]=1;
                return true;
            }
            // Fire toggles the row under the cursor; up and down keep the cursor in rows 0..9.
            if(keyCode==Canvas.KEY_NUM5 || keyCode==GameCanvas.KEY_FIRE)this.flags[this.phase]=(byte)(1-flags[phase]);
            if(keyCode==Canvas.KEY_NUM8 || keyCode==GameCanvas.KEY_DOWN){if(this.phase!=9)this.phase++;}
            if(keyCode==Canvas.KEY_NUM2 || keyCode==GameCanvas.KEY_UP){if(this.phase!=0)this.phase--;}
            return false;
        }
        if(state==3){
            // A solved board with flags[22] unset awards once and switches to intro 24; otherwise
            // the key falls through to the checks below, which ignore it.
            if(keyCode==GameCanvas.KEY_SOFT_LEFT && this.solved){
                if(this.view.flags[22]!=1){
                    view.addSlot((byte)11);
                    view.removeSlot((byte)19);
                    this.view.flags[22]=1;
                    state=2;
                    phase=24;
                    return false;
                }
            }
            if(keyCode==Canvas.KEY_NUM5 || keyCode==GameCanvas.KEY_FIRE){
                // Fire slides the selected tile into the gap (value 15) when it sits beside it,
                // checking left, right, up and down in that order.
                if(cursorX!=0 && AnimationData.puzzleBoard[cursorX-1][cursorY]==15)swap(cursorX,cursorY,cursorX-1,cursorY,true);
                else if(cursorX!=3 && AnimationData.puzzleBoard[cursorX+1][cursorY]==15)swap(cursorX,cursorY,cursorX+1,cursorY,true);
                else if(cursorY!=0 && AnimationData.puzzleBoard[cursorX][cursorY-1]==15)swap(cursorX,cursorY,cursorX,cursorY-1,true);
                else if(cursorY!=3 && AnimationData.puzzleBoard[cursorX][cursorY+1]==15)swap(cursorX,cursorY,cursorX,cursorY+1,true);
            }
            moveCursor(keyCode,4,4);
        }
        if(state==4){
            if(keyCode==GameCanvas.KEY_SOFT_LEFT && this.complete){
                if(this.view.flags[21]!=1){
                    this.view.addSlot((byte)15);
                    this.view.flags[21]=1;
                    state=2;phase=35;
                    return false;
                }
            }
            // cursorX -1 means the cursor is off during the preview, so picks are ignored. For
            // example, an open card one frame into turning reads 13, and 13%10=3, so a picked 103
            // matches; on a miss the new pick opens and becomes openCard while the old one turns
            // back by +70.
            if((keyCode==Canvas.KEY_NUM5 || keyCode==GameCanvas.KEY_FIRE) && cursorX!=-1){
                // First pick: 170-range becomes 100-range, so the card is shown as open and its
                // position is kept in openCard.
                if(this.tileVal[cursorX][cursorY]>10 && this.openCard[0]==-1 && this.openCard[1]==-1){
                     this.tileVal[cursorX][cursorY]-=70;
                     this.openCard[0]=cursorX;this.openCard[1]=cursorY;
                }
                else if(this.tileVal[cursorX][cursorY]>10 && this.openCard[0]!=-1 && this.openCard[1]!=-1){
                          // A match when the second card's shown value minus 100 equals the open
                          // card, taken modulo 10 while it still turns; both then stay shown.
                          if(this.tileVal[cursorX][cursorY]-100==this.tileVal[this.openCard[0]][this.openCard[1]]%10){
                              this.tileVal[cursorX][cursorY]-=70;
                              this.openCard[0]=-1;this.openCard[1]=-1;
                          }
                          else{this.tileVal[cursorX][cursorY]-=70;this.tileVal[this.openCard[0]][this.openCard[1]]+=70;this.openCard[0]=cursorX;this.openCard[1]=cursorY;}
                }
             }
            moveCursor(keyCode,5,4);
        }
        return false;
    }

    /**
     * Keeps the cursor inside columns by rows and ignores keys while it is off at -1,-1.
     */
    private void moveCursor(int keyCode,int columns,int rows){
        if(this.cursorX==-1 && this.cursorY==-1)return;
        if(keyCode==Canvas.KEY_NUM2 || keyCode==GameCanvas.KEY_UP){
            if(cursorY!=0)this.cursorY--;
        }
        if(keyCode==Canvas.KEY_NUM8 || keyCode==GameCanvas.KEY_DOWN){
            if(cursorY<rows-1)this.cursorY++;
        }
        if(keyCode==Canvas.KEY_NUM4 || keyCode==GameCanvas.KEY_LEFT)if(cursorX!=0)this.cursorX--;
        if(keyCode==Canvas.KEY_NUM6 || keyCode==GameCanvas.KEY_RIGHT)if(cursorX<columns-1)this.cursorX++;
    }

    public boolean paint(Graphics graphics){
        if(state==0)view.drawLevelSelect(graphics,this.phase);
        if(state==1)view.drawProgress(graphics,24,5,this.computeScore(),this.phase,flags,order);
        if(state==2)view.drawStageIntro(graphics,this.phase);
        if(state==3)view.drawGrid(graphics,26,48,this.cursorX,this.cursorY,AnimationData.puzzleBoard,testSolution());
        // Each paint ticks the preview: from 60, at 40 the cards turn to the low side (-70) and at
        // 0 back (+70), and then the cursor turns on and the timer starts.
        if(state==4){
           if(countdown>0)countdown--;
           if(countdown==40)shiftCards(-70);
           if(countdown==0){countdown=-1;shiftCards(70);starttime=view.timer.currentTime();enableCursor(true);}
           // currtime stays -1 during the preview and after completion; a round still open after
           // 60000 ms restarts with a fresh shuffle.
           int currtime=-1;if(this.starttime!=-1 && !complete)currtime=(int)(view.timer.currentTime()-this.starttime);
           if(currtime>=60000 && !complete)init();
           view.drawPuzzleBoard(graphics,14,38,cursorX,cursorY,this.tileVal,checkBoardComplete() && countdown==-1,currtime);
           // Undoes the temporary draw shift; see restoreCards for the ranges.
           restoreCards();
        }
        // One path step every second frame; the right soft key does nothing here, so the drawing
        // always runs to its end.
        if(state==5 || state==6){
            this.chars++;
            if(this.chars%2==0 && this.cnt<view.pathSteps.length)this.cnt++;
            view.drawPath(graphics,this.cnt);
            // State 6 ends on intro 3 after a final drawPath(-1); state 5 removes slot 14 and ends
            // on intro 42.
            if(this.cnt>=view.pathSteps.length){
                if(state==6){
                    state=2;phase=3;
                    view.drawPath(graphics,-1);
                }
                else {
                    view.removeSlot((byte)14);
                    state=2;phase=42;
                }
            }
        }
        return false;
    }

    /**
     * Trace of picking card 3: onKey sets 33, then successive paints draw 33, 23, 13 and 3; a card
     * turned back from 3 draws 73, 83, 93 and then rests at 103.
     */
    private void restoreCards(){
      for(int i=0;i<5;i++){
          for(int j=0;j<4;j++){
              if(this.tileVal[i][j]>=10 && this.tileVal[i][j]<40)this.tileVal[i][j]-=10;
              if(this.tileVal[i][j]>=70 && this.tileVal[i][j]<100)this.tileVal[i][j]+=10;
          }
      }
    }

   private void enableCursor(boolean enabled){if(enabled){this.cursorX=0;this.cursorY=0;}else{this.cursorX=-1;this.cursorY=-1;}}

  /**
   * Adds the score entry that each toggled row maps to through order.
   */
  private int computeScore(){int score=0;for(int i=0;i<10;i++){if(this.flags[i]!=0)score+=this.score[this.order[i]];}return score;}

  /**
   * Swaps two entries of order; only the state-1 shuffle in the constructor calls it.
   */
  private void swap(int i,int j){byte temp = order[i];order[i]=order[j];order[j]=temp;}

  public byte getState(){return this.state;}
}
