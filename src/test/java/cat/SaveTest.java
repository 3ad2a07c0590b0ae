/*
 * Checks what leaving the game writes to RMS record 1, and how Continue and New game use it.
 * playAndSave builds a known state: item 10 traded for 5 so that flag 24 is 1, then stage 3 at
 * (205, 131) facing left. It then leaves with the right soft key, which saves and shows the menu.
 */
package cat;

import static org.junit.Assert.*;

import cat.game.AnimationData;
import cat.game.PuzzleCanvas;
import cat.game.TileMap;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest extends GameTest {
    /** A game on stage 3 at (205, 131) facing left, with flag 24 set and item 5 for item 10. */
    static PuzzleCanvas playAndSave() throws Exception {
        PuzzleCanvas game = newGame();
        stand(4, 2);
        use(10);
        game.setLevelArgs(3, 1, 205, 131);
        frames(3);
        press(SOFT_RIGHT);
        shows(GameScreen.class);
        return game;
    }

    @Test
    public void saveAndLeaveWritesTheGameAfterTheToggles() throws Exception {
        newGame();
        arrive(5, 60);
        frames(1);
        // While stage 5's arrival animation plays, the right soft key must leave the game on
        // screen.
        assertTrue(PuzzleCanvas.playerAnimating);
        press(SOFT_RIGHT);
        frames(2);
        assertTrue(shown() instanceof PuzzleCanvas);
        frames(6);

        playAndSave();
        byte[] r = record();
        // The record holds the two toggles, then stage, facing, x / 8 and y / 2, then the 32
        // flags, the item count, and 12 item slots with -1 for empty.
        assertEquals(2 + 4 + 32 + 1 + 12, r.length);
        assertArrayEquals(new byte[] {0, 0, 3, 1, 205 / 8, 131 / 2}, Arrays.copyOf(r, 6));
        for (int i = 0; i < 32; i++) assertEquals(flags[i], r[6 + i]);
        assertEquals(1, r[6 + 24]);
        assertArrayEquals(new byte[] {2, 0, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                Arrays.copyOfRange(r, 38, 51));
        assertEquals(1, get(shown(), "current"));
    }

    @Test
    public void continueInTheSameStartResumesTheSameGame() throws Exception {
        PuzzleCanvas game = playAndSave();
        // Leaving drops the map images. Continue reloads them into the same game, which can then
        // walk on from 205.
        assertNull(((TileMap) get(game, "map")).images);
        press(FIRE);
        shows(PuzzleCanvas.class);
        assertSame(game, shown());
        frames(2);
        assertNotNull(map().images[0]);
        assertEquals(205, PuzzleCanvas.targetX);
        hold(RIGHT, 2);
        assertTrue(PuzzleCanvas.targetX > 205);
    }

    @Test
    public void continueInANewStartRebuildsTheSavedGame() throws Exception {
        PuzzleCanvas saved = playAndSave();
        // Flag 24 is cleared so the rebuilt game must read it from the record. The position comes
        // back rounded: 205 / 8 * 8 = 200 and 131 / 2 * 2 = 130.
        flags[24] = 0;
        start();
        assertEquals(1, get(shown(), "current"));
        press('0');
        press(FIRE);
        PuzzleCanvas game = shows(PuzzleCanvas.class);
        assertNotSame(saved, game);
        frames(2);
        assertEquals(3, PuzzleCanvas.stage);
        assertEquals(200, PuzzleCanvas.targetX);
        assertEquals(130, PuzzleCanvas.targetY);
        assertEquals(1, flags[24]);
        assertTrue(holds(5) && !holds(10));
        assertEquals(-1, num(game, "pendingState"));
    }

    @Test
    public void newGameAfterASaveStartsFromTheDefaults() throws Exception {
        // New game must ignore the save and restore the default flags, items and position.
        playAndSave();
        newGame();
        assertEquals(4, PuzzleCanvas.stage);
        assertArrayEquals(AnimationData.defaultFlags, flags);
        assertTrue(holds(10) && !holds(5));
        assertEquals(136, PuzzleCanvas.targetX);
    }

    @Test
    public void theEndingClearsTheSaveAndLocksContinue() throws Exception {
        playAndSave();
        newGame();
        game().addSlot((byte) 11);
        // Flag 20 keeps stage 6's dialog shut. Item 11 at slot 7 plays the ending (phase 3), and
        // leaving it cuts the record to the two toggles and locks Continue, so DOWN from 0 lands
        // on 2.
        flags[20] = 1;
        stand(6, 7);
        use(11);
        frames(2);
        assertEquals(3, num(dialog(), "phase"));
        press(SOFT_RIGHT);
        shows(GameScreen.class);
        assertEquals(2, record().length);
        assertEquals(0, get(shown(), "current"));
        press(DOWN);
        assertEquals(2, get(shown(), "current"));
    }
}
