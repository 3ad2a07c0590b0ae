/*
 * Checks the title flow: '1' and FIRE leave GameScreen for a PuzzleCanvas, and SOFT_RIGHT
 * dismisses its opening. Holding RIGHT with hold(RIGHT, 5) then moves targetX at least 12 further.
 */
package cat;

import static org.junit.Assert.*;

import cat.game.PuzzleCanvas;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void titleMenuNewGameAndWalk() throws Exception {
        assertTrue(shown() instanceof GameScreen);
        press('1');
        press(FIRE);
        shows(PuzzleCanvas.class);
        frames(1);
        assertTrue(shown() instanceof PuzzleCanvas);
        press(SOFT_RIGHT);
        frames(2);
        int x = PuzzleCanvas.targetX;
        hold(RIGHT, 5);
        assertTrue(PuzzleCanvas.targetX >= x + 12);
        assertTrue(shown() instanceof PuzzleCanvas);
    }
}
