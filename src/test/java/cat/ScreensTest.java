/*
 * Drives the puzzle screens end to end through the GameTest harness. Each test starts a new game,
 * places the player, uses a slot to open a PuzzleScreen, then feeds key presses and frame ticks.
 * It checks the screen state, private fields read by reflection, the loaded image width, the stage
 * and the global flags. Tests also write static data such as flags and AnimationData.puzzleBoard
 * directly, to force a known setup before the screen reacts.
 */
package cat;

import static org.junit.Assert.*;

import cat.game.AnimationData;
import cat.game.PuzzleCanvas;
import cat.game.PuzzleScreen;

import java.lang.reflect.Field;

import org.junit.Test;

public class ScreensTest extends GameTest {
    /**
     * Casts whatever dialog() returns, so it fails with ClassCastException if a different dialog
     * is open.
     */
    static PuzzleScreen screen() throws Exception {
        return (PuzzleScreen) dialog();
    }

    /**
     * The tests use the width of the map's first image (132, 72, 80 or 360 here) to tell which art
     * is loaded.
     */
    static int imageWidth() throws Exception {
        return map().images[0].getWidth();
    }

    /** Moves the cursor of the open screen to (x, y). */
    static void cursorTo(int x, int y) throws Exception {
        while (num(screen(), "cursorX") != x) press(num(screen(), "cursorX") < x ? RIGHT : LEFT);
        while (num(screen(), "cursorY") != y) press(num(screen(), "cursorY") < y ? DOWN : UP);
    }

    @Test
    public void travelMovesToTheChosenOptionAndOption0NeedsFlag14() throws Exception {
        newGame();
        stand(4, 0);
        use(0);
        frames(1);
        assertEquals(0, screen().getState());
        assertEquals(132, imageWidth());
        assertEquals(1, num(screen(), "phase"));
        // DOWN then '1' leaves phase at 1, and SOFT_LEFT then closes without travelling, so stage
        // stays 4.
        press(DOWN);
        press('1');
        assertEquals(1, num(screen(), "phase"));
        press(SOFT_LEFT);
        frames(2);
        assertNull(dialog());
        assertEquals(72, imageWidth());
        assertEquals(4, PuzzleCanvas.stage);

        // SOFT_RIGHT also closes without travelling.
        use(0);
        press(DOWN);
        press(SOFT_RIGHT);
        frames(2);
        assertNull(dialog());
        assertEquals(4, PuzzleCanvas.stage);

        // Only FIRE travels, here to stage 0, and it sets flags[3] to 2.
        use(0);
        press(DOWN);
        press(FIRE);
        frames(3);
        assertEquals(0, PuzzleCanvas.stage);
        assertEquals(2, flags[3]);

        // With flags[14] set, this spot opens at phase 0, and FIRE goes to stage 5 at the first
        // travel option's x.
        flags[14] = 2;
        stand(0, 1);
        use(0);
        press(DOWN);
        assertEquals(0, num(screen(), "phase"));
        press(FIRE);
        frames(3);
        assertEquals(5, PuzzleCanvas.stage);
        assertEquals(AnimationData.travelOptions[0][2], PuzzleCanvas.targetX);
    }

    @Test
    public void theScoringListRewardsATotalOfExactly100() throws Exception {
        newGame();
        // With flags[19] set, this spot shows phase 33, which SOFT_RIGHT dismisses.
        flags[19] = 1;
        stand(1, 3);
        use(0);
        assertEquals(33, num(screen(), "phase"));
        press(SOFT_RIGHT);

        stand(1, 2);
        use(0);
        assertEquals(1, screen().getState());
        // order is the on-screen order of the ten entries. last is the row the cursor is on, and
        // '8' steps down until it reaches row i. FIRE then marks the entry if its original index
        // is picked. Example: if picked entries sit at rows 2 and 5, '8' is pressed twice, then
        // FIRE, then three more times, then FIRE.
        byte[] order = (byte[]) get(screen(), "order");
        boolean[] pick = {true, true, true, true, false, false, true, false, false, false};
        for (int i = 0, last = 0; i < 10; i++) {
            if (!pick[order[i]]) continue;
            for (; last < i; last++) press('8');
            press(FIRE);
        }
        // The first SOFT_LEFT leaves state 1 open; only the second one closes, granting item 9 and
        // setting flags[13].
        press(UP);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(1, screen().getState());
        press(FIRE);
        press(SOFT_LEFT);
        frames(1);
        assertNull(dialog());
        assertTrue(holds(9));
        assertEquals(1, flags[13]);

        // After the list is done, the first spot leads to stage 6 at phase 2.
        stand(1, 3);
        use(0);
        frames(4);
        assertEquals(6, PuzzleCanvas.stage);
        assertEquals(2, num(screen(), "phase"));
    }

    @Test
    public void storyPanelsAndTextPagesCloseWithTheRightSoftKeyOnly() throws Exception {
        newGame();
        stand(2, 5);
        use(0);
        frames(2);
        assertEquals(0, num(screen(), "phase"));
        assertEquals(132, imageWidth());
        // FIRE, SOFT_LEFT and UP do not close the state-2 page; only SOFT_RIGHT does.
        press(FIRE);
        press(SOFT_LEFT);
        press(UP);
        assertEquals(2, screen().getState());
        press(SOFT_RIGHT);
        frames(2);
        assertNull(dialog());
        assertEquals(72, imageWidth());

        // flags[11] turns the same spot into phase 4, and holding slot 6 turns it into state 6.
        flags[11] = 1;
        use(0);
        assertEquals(4, num(screen(), "phase"));
        press(SOFT_RIGHT);
        game().addSlot((byte) 6);
        use(0);
        assertEquals(6, screen().getState());

        newGame();
        flags[20] = 1;
        stand(6, 5);
        use(0);
        assertEquals(25, num(screen(), "phase"));
    }

    @Test
    public void the15PuzzleOnceSolvedTradesItem19ForItem11() throws Exception {
        newGame();
        game().addSlot((byte) 19);
        stand(5, 7);
        frames(6);
        use(19);
        frames(2);
        assertEquals(3, screen().getState());
        assertEquals(80, imageWidth());

        // Fills the board so that board[x][y] == y*4+x, then swaps the last two tiles, leaving one
        // move to solve. The later move shows that 15 acts as the gap.
        byte[][] board = AnimationData.puzzleBoard;
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++) board[x][y] = (byte) (y * 4 + x);
        board[2][3] = 15;
        board[3][3] = 14;
        // SOFT_LEFT does not close an unsolved board.
        frames(12);
        press(SOFT_LEFT);
        assertEquals(3, screen().getState());
        // FIRE on a tile not next to the gap leaves the board unchanged.
        cursorTo(0, 3);
        press(FIRE);
        assertEquals(14, board[3][3]);
        // '5' at (3,3) slides tile 14 into the gap at (2,3), which solves the board.
        cursorTo(3, 3);
        press('5');
        assertEquals(14, board[2][3]);
        until(() -> (Boolean) get(screen(), "solved"));
        press(SOFT_LEFT);
        assertEquals(24, num(screen(), "phase"));
        assertTrue(holds(11) && !holds(19));
        assertEquals(1, flags[22]);
        press(SOFT_RIGHT);
        frames(2);
        assertEquals(72, imageWidth());
        // Once flags[22] is set, using item 19 here opens nothing.
        game().addSlot((byte) 19);
        use(19);
        assertNull(dialog());
    }

    @Test
    public void theMemoryGameKeepsPairsOpenAndRewardsAFullBoard() throws Exception {
        newGame();
        flags[20] = 1;
        stand(6, 3);
        use(0);
        frames(2);
        assertEquals(4, screen().getState());
        assertEquals(360, imageWidth());
        // cursorX stays -1 until the card at (0,0) drops below 10, and becomes 0 some frames
        // later.
        assertEquals(-1, num(screen(), "cursorX"));
        byte[][] cards = (byte[][]) get(screen(), "tileVal");
        until(() -> cards[0][0] < 10);
        frames(12);
        press(SOFT_LEFT);
        assertEquals(4, screen().getState());
        until(() -> num(screen(), "cursorX") == 0);

        // Moving starttime 61 s into the past sends cursorX back to -1 until the board is ready
        // again.
        Field start = PuzzleScreen.class.getDeclaredField("starttime");
        start.setAccessible(true);
        start.setLong(screen(), System.currentTimeMillis() - 61000);
        frames(2);
        assertEquals(-1, num(screen(), "cursorX"));
        until(() -> num(screen(), "cursorX") == 0);
        frames(4);

        // at[v] holds both positions of pair v, which is stored in the cards as 100+v. at[v][0] ==
        // -1 means the pair is not yet seen. Example: 103 at (2,1), then at (4,0), gives at[3] =
        // {2,1,4,0}.
        int[][] at = new int[10][4];
        for (int[] a : at) a[0] = -1;
        for (int x = 0; x < 5; x++)
            for (int y = 0; y < 4; y++) {
                int v = cards[x][y] - 100, k = at[v][0] == -1 ? 0 : 2;
                at[v][k] = x;
                at[v][k + 1] = y;
            }
        // A mismatch turns the first card to 70 or more, while the second card stays at 1 and
        // matching it keeps both at 1.
        pick(at[0][0], at[0][1]);
        pick(at[1][0], at[1][1]);
        assertTrue(cards[at[0][0]][at[0][1]] >= 70);
        assertEquals(1, cards[at[1][0]][at[1][1]]);
        pick(at[1][2], at[1][3]);
        assertEquals(1, cards[at[1][2]][at[1][3]]);
        for (int v = 0; v < 10; v++) {
            if (v == 1) continue;
            pick(at[v][0], at[v][1]);
            // Before the last card, SOFT_LEFT does not close the incomplete board.
            if (v == 9) {
                frames(12);
                press(SOFT_LEFT);
                assertEquals(4, screen().getState());
            }
            pick(at[v][2], at[v][3]);
        }
        // A full board gives phase 35, item 15 and flags[21].
        until(() -> (Boolean) get(screen(), "complete"));
        press(SOFT_LEFT);
        assertEquals(35, num(screen(), "phase"));
        assertTrue(holds(15));
        assertEquals(1, flags[21]);
    }

    /**
     * The four frames let the screen react before the next pick.
     */
    static void pick(int x, int y) throws Exception {
        cursorTo(x, y);
        press(FIRE);
        frames(4);
    }

    @Test
    public void pathEEndsTakingItem14AndPathIOnTheEndingPanel() throws Exception {
        newGame();
        game().addSlot((byte) 14);
        stand(5, 4);
        frames(6);
        use(14);
        frames(2);
        assertEquals(5, screen().getState());
        assertEquals(132, imageWidth());
        // SOFT_RIGHT does not close state 5. The screen moves itself to state 2 at phase 42 and
        // takes item 14.
        press(SOFT_RIGHT);
        assertEquals(5, screen().getState());
        until(() -> screen().getState() == 2);
        assertEquals(42, num(screen(), "phase"));
        assertFalse(holds(14));

        // With flags[20] set, using item 15 here runs state 6 into the ending panel. SOFT_RIGHT on
        // that panel returns to GameScreen.
        newGame();
        flags[20] = 1;
        game().addSlot((byte) 15);
        stand(6, 4);
        use(15);
        frames(2);
        assertEquals(6, screen().getState());
        until(() -> screen().getState() == 2);
        assertEquals(3, num(screen(), "phase"));
        assertEquals(132, imageWidth());
        press(SOFT_RIGHT);
        assertTrue(shows(GameScreen.class) instanceof GameScreen);
    }
}
