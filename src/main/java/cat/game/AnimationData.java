package cat.game;

import cat.screen.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The game's tables: messages (filled from "/m.d" by GameScreen.loadData), trigger and blocking
 * zones, scripted animations, object frames and the data of the puzzle screens.
 */
public class AnimationData {

    /** Texts: {color index, x offset, glyph codes...}; filled by GameScreen.loadData. */
    public static byte[][] messages;

    /** Scoring list rows: {color index, x offset, glyph codes...}; 79 breaks words. */
    public static byte[][] listEntries = {
            {2, 0, 0, 1, 2, 79, 3},
            {2, 0, 4, 5, 6, 79, 7},
            {2, 0, 8, 9, 10, 79, 11},
            {2, 0, 12, 13, 14, 79, 15},
            {2, 0, 16, 17, 18, 79, 19},
            {2, 0, 20, 21, 22, 79, 23},
            {2, 0, 24, 25, 26, 79, 27},
            {2, 0, 28, 29, 30, 79, 31},
            {2, 0, 32, 33, 34, 79, 35},
            {2, 0, 36, 37, 38, 79, 39}
    };

    /**
     * Flags of a new game. 3: travel option of the start place; 28 to 31: the four hand-ins, 1
     * until their item is given (100) and 0 once handed in.
     */
    public static byte[] defaultFlags = {
            0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
            1, 1
    };

    /**
     * {type, zone kind, facing or -1, stage, args...}; see PuzzleCanvas.processTrigger.
     */
    public static short[][] triggers = {
            // stage 4
            {3, 3, -1, 4, 0, 0, -1},                 // travel
            {0, 4, -1, 4, 2, 0, 60, 130, 0, -1},     // to stage 2
            {9, 5, -1, 4, 10, 5, 24, 0},             // item 10 for 5, opens the gate
            {0, 7, -1, 4, 3, 0, 60, 130, 0, 12},     // to stage 3 once flag 12 is 100
            {1, 8, 0, 4, 0, 1},                      // message, facing right
            // stage 2
            {0, 3, -1, 2, 4, 1, 136, 130, 0, -1},    // to stage 4
            {5, 4, -1, 2, 12, 23, 11},               // lever
            {10, 5, -1, 2, 6, 12, 2},                // item 6
            {3, 6, -1, 2, 0, 6, 100},                // dialogs 0 and 4, path I
            // stage 0
            {0, 3, -1, 0, 1, 0, 60, 130, 0, -1},     // to stage 1
            {3, 4, -1, 0, 0, 0, -1},                 // travel
            {2, 5, -1, 0, 0, 2, 7, 3},               // jump, item 7
            {6, 6, -1, 0, 4, 31, 4},                 // item 4
            // stage 1
            {0, 3, -1, 1, 0, 0, 60, 130, 0, -1},     // to stage 0
            {0, 4, -1, 1, 3, 0, 60, 130, 7, -1},     // to stage 3 with item 7
            {3, 5, -1, 1, 0, 1, 13},                 // scoring list
            {3, 6, -1, 1, 0, 2, 200},                // before and after the scoring list
            // stage 3
            {0, 3, -1, 3, 4, 1, 274, 130, 0, -1},    // to stage 4
            {6, 4, -1, 3, 1, 28, 5},                 // item 1
            {4, 5, -1, 3, 5, 2, 29, 9},              // item 5 for 2
            {7, 6, -1, 3, 7, 10, 26, 23, 1, -1, -1}, // first NPC
            {0, 7, -1, 3, 5, 0, 60, 130, 0, -1},     // to stage 5
            // stage 5
            {3, 3, -1, 5, 0, 0, -1},                 // travel
            {7, 4, -1, 5, 9, 11, 14, 5, 1, 26, 14},  // second NPC, after the first: item 14
            {3, 5, -1, 5, 14, 5, -1},                // path E
            {11, 6, -1, 5, 1, 28, 12},               // hand-ins
            {11, 6, -1, 5, 2, 29, 13},
            {11, 6, -1, 5, 3, 30, 14},
            {11, 6, -1, 5, 4, 31, 15},
            {3, 9, -1, 5, 19, 3, 22},                // 15-puzzle
            // stage 6
            {0, 3, -1, 6, 4, 1, 40, 130, 0, -1},     // to stage 4
            {3, 4, -1, 6, 0, 4, 21},                 // memory game
            {3, 5, -1, 6, 0, 2, 125},                // text page 25
            {6, 6, -1, 6, 3, 30, 16},                // item 3
            {3, 10, -1, 6, 15, 6, -1},               // path I
            {3, 11, -1, 6, 11, 2, 300}               // ending
    };

    /** Blocking zones: {8, zone kind, -1, stage, flag that opens it}. */
    public static short[][] blockingZones = {
            {8, 6, -1, 4, 24}
    };

    /** {key code, action}: 1 left, 2 right, 3 up, 4 down. */
    public static int[][] keyMap = {
            {Canvas.KEY_NUM2, 3}, {Canvas.KEY_NUM4, 1}, {Canvas.KEY_NUM6, 2}, {Canvas.KEY_NUM8, 4},
            {GameCanvas.KEY_UP, 3}, {GameCanvas.KEY_LEFT, 1}, {GameCanvas.KEY_RIGHT, 2}, {GameCanvas.KEY_DOWN, 4}
    };

    /** Frame rectangles {srcX, srcY, width, height} of the object types from 10 on. */
    public static short[][] frameRects = {
            {0, 0, 16, 16},     // 10 decoration
            {0, 40, 20, 24},    // 11 to 13 looping objects
            {0, 40, 20, 24},
            {0, 40, 20, 24},
            {0, 20, 12, 12},    // 14 item shown by flag 12
            {40, 0, 8, 8}       // 15 bounce
    };

    /** Scripted animations: steps of {frame, dx, dy}. */
    public static byte[][][] animData = {
            {{0, 0, -2}, {0, 0, -2}, {0, 0, 2}, {0, 0, 2}},     // 0 jump
            {{1, 0, 0}, {0, 0, 0}, {1, 0, 0}, {0, 0, 0}},       // 1 NPC reacts
            {{0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {1, 0, 0}},       // 2 loop
            null, null, null, null, null, null, null, null, null, null, null, null,
            {{0, -2, 0}, {1, -2, 0}, {0, -2, 0}, {1, -2, 0},
                    {0, 2, 0}, {1, 2, 0}, {0, 2, 0}, {1, 2, 0}},    // 15 arrival of the NPC
            {{3, 0, -2}, {3, 0, -2}, {3, 0, -1}, {3, 0, 0},
                    {0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 2}}     // 16 arrival of the player
    };

    /** Board of the 15-puzzle, puzzleBoard[x][y]; 15 is the gap. */
    public static byte[][] puzzleBoard = {
            {0, 4, 8, 12}, {1, 5, 9, 13}, {2, 6, 10, 14}, {3, 7, 11, 15}
    };

    /** Path steps {dx, dy}. */
    public static byte[][] E = {
            {6, 2}, {6, 2}, {6, 3}, {6, 2}, {6, 1}, {6, -1}, {6, -2}, {6, -2}
    };
    public static byte[][] I = {
            {4, 3}, {4, 3}, {6, 2}, {6, 0}, {6, -2}, {6, -3}, {6, 1}, {6, 4}, {6, 4}, {6, 2}
    };

    /** Travel options {stage, facing, x, y}; option 0 is shown once flag 14 is set. */
    public static int[][] travelOptions = {
            {5, 0, 60, 130},
            {4, 0, 136, 130},
            {0, 0, 60, 130}
    };

    /** Travel option marks {x, y} within the travel panel. */
    public static int[] menuPositions = {
            8, 10, 8, 26, 8, 42
    };

    /**
     * This runs in the static initializer, so the first use of any table in this class also calls
     * Font.getFont.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
