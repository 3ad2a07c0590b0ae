/*
 * Each frame, advance moves the sprite by PuzzleCanvas.pressedAction and publishes its position
 * and facing through static PuzzleCanvas fields. A running scripted animation takes over from
 * input. onHit finds the touched zone and, when a matching blocking entry's flag is still zero,
 * marks a push-back that the next advance applies in place of the saved move. draw paints frame 0
 * below walking frames before the frame itself.
 */
package cat.game;

import javax.microedition.lcdui.Graphics;

import cat.screen.GameCanvas;

public class PlayerSprite extends Sprite
{
    private static short[] COLLISION_BOX = {0, 0, 26, 29};
    /**
     * Facing as set by the move branches: 0 right, 1 left, 2 down, 3 up; it indexes PLAYER_STATES,
     * ANIMATION_FRAMES and ZLAYER.
     */
    private int ORIENTATION;
    private short[] PLAYER_STATES = {6, 11, 0, 3};
    private short[] STATIC_FRAMES = {471, 22, 23, 7};
    private int[] ZLAYER = {4, -2, 1, 1};
    /**
     * Starts outside the action range 0..4, so the first advance resets ANIMATION_STATE.
     */
    private int last_action = 1000;
    private boolean ChangeDirection = false;
    /**
     * Walk cycles per facing: eight frames for left and right and two for up and down, which is
     * why the vertical branches wrap after index 1.
     */
    private byte[][] ANIMATION_FRAMES = {{7, 8, 7, 6, 9, 10, 9, 6}, {12, 13, 12, 11, 14, 15, 14, 11}, {1, 2}, {4, 5}};
    private int ANIMATION_STATE;

    public PlayerSprite(byte index, byte frames, byte size, byte delay, int x, int y, TileMap map, short ORIENTATION)
    {
        super(index, frames, size, delay, x, y, COLLISION_BOX, map, (byte)1);
        this.ORIENTATION = ORIENTATION;
        animated = true;
    }

    public void advance()
    {
        // Set only while a scripted animation runs, so the save menu waits for it to end.
        PuzzleCanvas.playerAnimating = false;
        if (hasAnimation())
        {
            // While scripted, the base advance moves the sprite; position is copied out and facing
            // is read in from PuzzleCanvas.
            super.advance();
            PuzzleCanvas.targetX = x;
            PuzzleCanvas.targetY = y;
            ORIENTATION = PuzzleCanvas.playerFacing;
            PuzzleCanvas.playerAnimating = true;
            return;
        }
        int x2 = x;
        int y2 = y;
        int action = PuzzleCanvas.pressedAction;
        // A changed action restarts the cycle at 0; otherwise a horizontal index up to 7 would
        // overrun a two-frame vertical row.
        if (last_action != action)
        {
            ANIMATION_STATE = 0;
        }
        // actions: 0 idle, 1 left, 2 right, 3 up, 4 down
        if (action == 0)
        {
            frame = (byte)PLAYER_STATES[ORIENTATION];
            ANIMATION_STATE = 0;
        }
        else if (action == 1)
        {
            ORIENTATION = 1;
            x -= 4;
            frame = ANIMATION_FRAMES[ORIENTATION][ANIMATION_STATE];
            ANIMATION_STATE++;
            if (ANIMATION_STATE > 7)
            {
                ANIMATION_STATE = 0;
            }
        }
        else if (action == 2)
        {
            ORIENTATION = 0;
            x += 4;
            frame = ANIMATION_FRAMES[ORIENTATION][ANIMATION_STATE];
            ANIMATION_STATE++;
            if (ANIMATION_STATE > 7)
            {
                ANIMATION_STATE = 0;
            }
        }
        else if (action == 3)
        {
            ORIENTATION = 3;
            y -= 2;
            frame = ANIMATION_FRAMES[ORIENTATION][ANIMATION_STATE];
            ANIMATION_STATE++;
            if (ANIMATION_STATE > 1)
            {
                ANIMATION_STATE = 0;
            }
        }
        else if (action == 4)
        {
            ORIENTATION = 2;
            y += 2;
            frame = ANIMATION_FRAMES[ORIENTATION][ANIMATION_STATE];
            ANIMATION_STATE++;
            if (ANIMATION_STATE > 1)
            {
                ANIMATION_STATE = 0;
            }
        }
        // A blocked step puts the sprite back where it was, while the walk frame has still
        // advanced.
        if (isBlocked(x, y))
        {
            x = x2;
            y = y2;
        }
        // A blocking hit from onHit moves the sprite back 2 pixels against its facing, unless that
        // is blocked, asks for a vibration, and skips saving the action.
        if (ChangeDirection)
        {
            x = x2;
            y = y2;
            // For example, facing left (1) at x 100 ends at x 102 unless that spot is blocked.
            if (ORIENTATION == 1)
            {
                x = x2 + 2;
            }
            else if (ORIENTATION == 0)
            {
                x = x2 - 2;
            }
            else
            {
                y = y2 + (ORIENTATION == 2 ? -2 : 2);
            }
            if (isBlocked(x, y))
            {
                x = x2;
                y = y2;
            }
            PuzzleCanvas.vibrateRequest = true;
            ChangeDirection = false;
            return;
        }
        last_action = action;
        PuzzleCanvas.targetX = x;
        PuzzleCanvas.targetY = y;
        PuzzleCanvas.playerFacing = ORIENTATION;
    }

    public int[] getTypeInfo()
    {
        return new int[]{index, 1, ORIENTATION, y, height};
    }

    public void onHit()
    {
        // Rows come from the Sprite base class and only those whose value at index 1 lies in 3..11
        // count; if none do, touchedZone keeps its previous value.
        for (int i = 0; i < getRowCount(); i++)
        {
            int[] anpc = getFrameRow(i);
            if (anpc == null)
            {
                continue;
            }
            if (anpc[1] < 3 || anpc[1] > 11)
            {
                continue;
            }
            // The last frame row whose value falls in 3..11 becomes the touched zone.
            PuzzleCanvas.touchedZone = anpc[1];
        }
        // An entry blocks when it holds 8 at [0], the current stage at [3], -1 at [2] and the
        // touched zone at [1], and the flag indexed by [4] is still 0.
        for (int p = 0; p < AnimationData.blockingZones.length; p++)
        {
            short[] pentry = AnimationData.blockingZones[p];
            if ((pentry[0] == 8) && (pentry[3] == PuzzleCanvas.stage) && (pentry[2] == -1) && (pentry[1] == PuzzleCanvas.touchedZone) && (PuzzleCanvas.flags[pentry[4]] == 0))
            {
                ChangeDirection = true;
            }
        }
    }

    public void draw(Graphics g, int x, int y)
    {

        if (frame == -1)
        {
            return;
        }
        // Frames below 16 first get frame 0 through STATIC_FRAMES 24 px lower, shifted by ZLAYER
        // for the facing (4 right, -2 left, 1 up or down), so the frame drawn next lands on top.
        if (frame < 16)
   	        GameCanvas.drawClippedOffset(g, map.images[2], 0, x + ZLAYER[ORIENTATION], y + 24, STATIC_FRAMES);

        GameCanvas.drawClippedOffset(g, map.images[2], frame, x, y, COLLISION_BOX);
    }

    /**
     * Turns the sprite without moving it; while an animation runs, advance replaces this with
     * PuzzleCanvas.playerFacing.
     */
    public void setFacing(int ORIENTATION)
    {
        this.ORIENTATION = ORIENTATION;
    }
}
