/*
 * Base full-screen canvas that stores the screen size in gameMIDlet statics on construction;
 * TileMap's viewport reads these values. Static helpers draw one frame of an image strip through a
 * clip, fill the screen and force a repaint. Sounds are loaded from resources into players and
 * played looping.
 */
package cat.screen;

import cat.gameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas {

    // Raw device key codes
    public static final int KEY_FIRE = -5;          // Center
    public static final int KEY_SOFT_RIGHT = -7;    // Right soft key
    public static final int KEY_SOFT_LEFT = -6;     // Left soft key

    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;

    public GameCanvas(){
        setFullScreenMode(true);
        gameMIDlet.screenHeight =  getHeight();

        gameMIDlet.screenWidth = getWidth();
    }

    /**
     * One slot, so loadPlayer and playSound work only with index 0.
     */
    public Player [] players = new Player[1];

    // Override
    public void paint(Graphics g) {
        paintGame(g);
    }

    // Paint.
    public void paintGame(Graphics g) {
    }

    /**
     * Clips to the source rectangle's size at x,y, optionally fills it (-1 skips the fill), then
     * shifts the image so the rectangle lands at x,y.
     */
    public static void drawFilledClip(Graphics g, Image img, int x, int y, short[] anim_array, int clipColor)
    {
        g.setClip(x, y, anim_array[2], anim_array[3]);
        if(clipColor != -1)
        {
            g.setColor(clipColor);
            g.fillRect(x, y, anim_array[2], anim_array[3]);
        }
        g.drawImage(img, x - anim_array[0], y - anim_array[1], Graphics.TOP | Graphics.LEFT);
    }

    // Draws the given frame of a strip of frames, offset by the frame width; frame 100 draws nothing.
    public static void drawClippedOffset (Graphics g, Image img, int frame, int x, int y, short[] anim_array) {

        if (frame == 100)
            return;

        g.setClip(x, y , anim_array[2], anim_array[3]);
        // Frames sit side by side: with rect {0,0,24,24} frame 3 draws the image at x-72. The clip
        // stays set on g afterwards.
        g.drawImage(img, x - anim_array[0] - (frame == 0 ? 0 : (anim_array[2]*frame)), y - anim_array[1], Graphics.TOP | Graphics.LEFT);
    }

    // Fill the background of the screen.

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    }

    public static void flushScreen(Canvas c) {
        c.repaint(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        // serviceRepaints blocks until the requested paint has finished.
        c.serviceRepaints();
    }

    public void loadPlayer(int ind, String filePath, String audioType){
        players[ind] = createPlayer(filePath, audioType);
    }

    public void playSound(int ind, boolean play){
        startPlayer(players[ind], play);
    }

    private void startPlayer(Player player, boolean play) {
        if (player == null)
            return;
        try {
            // Stopping first lets play=false silence the sound; play=true realizes it and loops
            // without end.
            player.stop();
            if (play) {
                player.realize();
                player.stop();
                player.setLoopCount(-1);
                player.start();
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Returns null when the resource is missing or player creation fails, and startPlayer ignores
     * a null player.
     */
    private Player createPlayer(String filePath, String audioType) {
        InputStream stream = null;
        Player player = null;
        try {
            stream = this.getClass().getResourceAsStream(filePath);

            if (stream != null)
                player = Manager.createPlayer(stream, audioType);

            stream = null;
        } catch (IOException ex) {
        } catch (MediaException ex2) {
        } finally {
            // The stream is closed here only when no player took it.
            if (stream != null) try {
                stream.close();
            } catch (IOException ex) {
            }
        }
        return player;
    }

}
