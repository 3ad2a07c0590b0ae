/*
 * Runs a redraw loop on its own thread: each pass calls GameCanvas.flushScreen on the canvas, then
 * waits out the rest of the static frameDelay, which every instance shares.
 */
package cat.game;

import javax.microedition.lcdui.Canvas;

public class GameLoop implements Runnable{

    private volatile Thread thread = null;
    private final Canvas canvas;

    public static int frameDelay;

    public GameLoop(Canvas canvas, int delay){
        frameDelay= delay;
        this.canvas = canvas;
    }

    public void setFrameDelay(int frameDelay){
        this.frameDelay= frameDelay;
    }

    public long currentTime(){
        return System.currentTimeMillis();
    }

    public synchronized void start(){
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stop(){
        thread = null;
    }

    public void run(){
        Thread me = Thread.currentThread();
        try{
            // Comparing against the current thread lets stop, or a second start, end an older loop
            // once its pass in progress finishes.
            while(me == thread){
                long start = System.currentTimeMillis();
                cat.screen.GameCanvas.flushScreen(canvas);
                long delta = System.currentTimeMillis() - start;

                // With frameDelay 50 and a 20 ms flush it waits 30 ms; a flush of 50 ms or more
                // starts the next pass at once.
                if(delta<frameDelay){
                    synchronized (this) {
                        this.wait(frameDelay - delta);   //sleep
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
