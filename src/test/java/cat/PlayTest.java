/*
 * Plays the stages through keys and reflection and checks how PuzzleCanvas carries out
 * AnimationData's trigger, blocking and animation tables. It covers walking limits and the camera,
 * using items from the item row on zones, level changes, the lever, hand-ins, NPC chains, arrivals
 * and the frames of map objects. stand and goTo move the player straight to a zone slot, as a
 * level change does. Flags and item slots are set directly, so each case is reached without
 * playing the whole route. Results are read from PuzzleCanvas statics and private fields after
 * waits of a few frames, while the game moves on between them.
 */
package cat;

import static org.junit.Assert.*;

import cat.game.PuzzleCanvas;
import cat.game.Sprite;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameTest {
    @Test
    public void walkingStopsAtWallsAndEdgesAndTheCameraFollows() throws Exception {
        newGame();
        // A new game starts on stage 4 at y 130. Walking right moves from x 136 in steps of 4, and
        // it stops as soon as the key is released.
        assertEquals(130, PuzzleCanvas.targetY);
        hold(RIGHT, 5);
        int x = PuzzleCanvas.targetX;
        assertTrue(x >= 136 + 16 && (x - 136) % 4 == 0);
        assertEquals(0, PuzzleCanvas.pressedAction);
        frames(2);
        assertEquals(x, PuzzleCanvas.targetX);
        // Holding UP must stop at y 122 and holding '8' at 134, so y stays within that band.
        hold(UP, 8);
        assertEquals(122, PuzzleCanvas.targetY);
        hold('8', 10);
        assertEquals(134, PuzzleCanvas.targetY);

        // At the left edge targetX and scrollX both stop at 0. At the right edge the player stops
        // 26 short of 384, and the camera stops at 384 - 176 across and 240 - 220 down, the
        // expected values for a 176 by 220 screen.
        goTo(4, 4);
        hold(LEFT, 3);
        assertEquals(0, PuzzleCanvas.targetX);
        assertEquals(0, PuzzleCanvas.scrollX);
        goTo(4, 350);
        hold('6', 3);
        assertEquals(384 - 26, PuzzleCanvas.targetX);
        assertEquals(384 - 176, PuzzleCanvas.scrollX);
        assertEquals(240 - 220, PuzzleCanvas.scrollY);
    }

    @Test
    public void theItemRowUsesTheChosenItemOnTheZoneFacingAsThePlayerFaces() throws Exception {
        newGame();
        // touchedZone is -1 until the player stands in a zone; slot 6 of stage 4 touches zone 8.
        assertEquals(-1, PuzzleCanvas.touchedZone);
        stand(4, 6);
        assertEquals(8, PuzzleCanvas.touchedZone);
        press(FIRE);
        press(LEFT);
        frames(1);
        press(RIGHT);
        frames(1);
        press(RIGHT);
        frames(1);
        assertEquals(1, get(game(), "cursorSlot"));
        // The item in cursor slot 1 starts nothing on zone 8, so nextStep stays -1.
        press(FIRE);
        frames(1);
        assertEquals(-1, nextStep());

        // Zone 8's trigger has facing field 0. Item 0 does nothing after a step left, and after a
        // step right it sets nextStep to 1, the trigger's last field.
        hold(LEFT, 1);
        use(0);
        assertEquals(-1, nextStep());
        hold(RIGHT, 1);
        use(0);
        assertEquals(1, nextStep());
    }

    @Test
    public void aMessageBoxFitsItsLinesAndAnyKeyClearsIt() throws Exception {
        newGame();
        stand(4, 6);
        use(0);
        frames(1);
        // The message fills one text row. Any key, here '1', closes it and resets both textRows
        // and nextStep to -1.
        assertEquals(1, get(game(), "textRows"));
        press('1');
        assertEquals(-1, nextStep());
        assertEquals(-1, get(game(), "textRows"));
    }

    @Test
    public void levelChangesNeedTheirItemAndFlag() throws Exception {
        newGame();
        // Item 0 at slot 1 of stage 4 fires the type-0 trigger to stage 2.
        stand(4, 1);
        use(0);
        frames(2);
        assertEquals(2, PuzzleCanvas.stage);

        // Flag 19 is what the first visit to stage 1 sets, so setting it first keeps the arrival
        // dialog shut.
        flags[19] = 1;
        stand(1, 1);
        // Item 0 is refused, because the trigger to stage 3 wants item 7 in its ninth field;
        // addSlot supplies it.
        use(0);
        frames(2);
        assertEquals(1, PuzzleCanvas.stage);
        game().addSlot((byte) 7);
        use(7);
        frames(2);
        assertEquals(3, PuzzleCanvas.stage);

        // The trigger to stage 3 on stage 4 names flag 12 in its last field, and it does nothing
        // until that flag is 100.
        stand(4, 5);
        use(0);
        frames(2);
        assertEquals(4, PuzzleCanvas.stage);
        flags[12] = 100;
        use(0);
        frames(2);
        assertEquals(3, PuzzleCanvas.stage);
    }

    @Test
    public void theLeverTogglesItsFlagsAndLeavesLockedOnesAlone() throws Exception {
        newGame();
        stand(2, 2);
        use(10);
        // A wrong item (10) leaves the lever alone.
        assertEquals(0, flags[23]);
        // Item 0 flips each of the lever's three flags, 12, 23 and 11, from 0 to 1 and sets step
        // 37.
        use(0);
        assertArrayEquals(new int[] {1, 1, 1, 37}, new int[] {flags[12], flags[23], flags[11], nextStep()});
        // Item 6 is not given while flag 12 is 1. Once the lever flips it back, the same zone
        // gives the item, sets flag 12 to 100 and sets step 2.
        stand(2, 3);
        use(0);
        assertFalse(holds(6));
        stand(2, 2);
        use(0);
        stand(2, 3);
        use(0);
        assertTrue(holds(6));
        assertEquals(100, flags[12]);
        assertEquals(2, nextStep());
        // The lever now leaves flag 12 at 100 while 23 and 11 go on toggling; step 37 goes with
        // switching on and 36 with switching off.
        stand(2, 2);
        use(0);
        assertArrayEquals(new int[] {100, 1, 1, 37}, new int[] {flags[12], flags[23], flags[11], nextStep()});
        use(0);
        assertArrayEquals(new int[] {100, 0, 0, 36}, new int[] {flags[12], flags[23], flags[11], nextStep()});
    }

    @Test
    public void theFourHandInsGiveItem19() throws Exception {
        newGame();
        stand(4, 2);
        use(0);
        // Item 0 on the exchange zone gives nothing. Item 10 trades for 5 and sets flag 24, the
        // flag that opens the blocking zone.
        assertFalse(holds(5));
        use(10);
        assertTrue(holds(5) && !holds(10));
        assertEquals(1, flags[24]);
        // Items 1 to 4 are picked up on stages 3, 3, 6 and 0, each raising its flag among 28 to 31
        // from 1 to 100. Item 2 is the trade for item 5 (step 9), and flag 20 is set first so
        // stage 6 opens no dialog.
        stand(3, 2);
        use(0);
        stand(3, 4);
        use(5);
        assertEquals(9, nextStep());
        flags[20] = 1;
        stand(6, 6);
        use(0);
        stand(0, 3);
        use(0);
        assertArrayEquals(new int[] {100, 100, 100, 100}, new int[] {flags[28], flags[29], flags[30], flags[31]});

        stand(5, 6);
        // On stage 5 each of items 1 to 3 gives step 11 + item, the last fields 12 to 14. The
        // fourth gives step 39 and item 19, and leaves flag 31 at 100 while 28 to 30 drop to 0.
        for (int item = 1; item <= 3; item++) {
            use(item);
            assertEquals(11 + item, nextStep());
        }
        assertFalse(holds(19));
        use(4);
        assertEquals(39, nextStep());
        assertTrue(holds(19));
        assertArrayEquals(new int[] {0, 0, 0, 100}, new int[] {flags[28], flags[29], flags[30], flags[31]});
        for (int item = 1; item <= 4; item++) assertFalse(holds(item));
    }

    @Test
    public void aWrongItemOrAFlagNotYetSetDoesNothing() throws Exception {
        newGame();
        stand(0, 2);
        // Item 10 on the jump zone, whose trigger wants item 0, must start no animation and give
        // no item 7.
        use(10);
        assertFalse(sprite(0).hasAnimation() || holds(7));
        // With flag 28 at 0 the pick-up of item 1 gives nothing, and with flag 29 at 100 the trade
        // of item 5 for 2 is refused.
        flags[28] = 0;
        stand(3, 2);
        use(0);
        assertFalse(holds(1));
        game().addSlot((byte) 1);
        game().addSlot((byte) 5);
        flags[29] = 100;
        stand(3, 4);
        use(5);
        assertFalse(holds(2));
        // frames(6) lets stage 5's arrival animations run. Handing in item 1 with flag 28 at 0
        // must keep the item and start no step.
        stand(5, 6);
        frames(6);
        use(1);
        assertTrue(holds(1));
        assertEquals(-1, nextStep());
    }

    @Test
    public void typeSevenChainsAnimateTheNpcsAndTheJumpGivesItem7Once() throws Exception {
        newGame();
        // The jump plays on the player's sprite 0, turns it to facing 2, sets step 3 and gives
        // item 7. A second use after it ends does nothing, so the item comes only once.
        stand(0, 2);
        use(0);
        assertTrue(sprite(0).hasAnimation());
        assertEquals(2, PuzzleCanvas.playerFacing);
        assertEquals(3, nextStep());
        assertTrue(holds(7));
        frames(4);
        use(0);
        assertEquals(-1, nextStep());

        // The second NPC's trigger names flag 26, which the first NPC sets. Before that the NPC
        // keeps item 9 away and flag 14 stays 0.
        game().addSlot((byte) 9);
        stand(5, 2);
        frames(6);
        use(9);
        assertTrue(holds(9));
        assertEquals(0, flags[14]);
        // Each type-7 trigger sets its flag to 2 and plays animation 1 on its sprite: 23 for the
        // first NPC, 5 for the second. The second also swaps item 9 for 14 and sets step 11.
        stand(3, 6);
        frames(6);
        use(7);
        assertFalse(holds(7));
        assertEquals(2, flags[26]);
        assertEquals(1, sprite(23).animation);
        stand(5, 2);
        frames(6);
        use(9);
        assertFalse(holds(9));
        assertTrue(holds(14));
        assertEquals(2, flags[14]);
        assertEquals(1, sprite(5).animation);
        assertEquals(11, nextStep());
    }

    @Test
    public void theBlockingZonePushesBackUntilItsFlagOpens() throws Exception {
        newGame();
        hold(RIGHT, 30);
        // Holding UP across a level change to x 222, inside the closed zone, must leave x at 222
        // and y at 134 after ten frames.
        assertTrue(PuzzleCanvas.targetX < SLOT[4] + 4);
        device().keyPressed(UP);
        arrive(4, 222);
        frames(10);
        device().keyReleased(UP);
        assertEquals(222, sprite(0).getX());
        assertEquals(134, sprite(0).getY());
        // Trading item 10 for 5 sets flag 24, after which the same walk passes SLOT[4] + 4.
        stand(4, 2);
        use(10);
        goTo(4, 136);
        hold(RIGHT, 30);
        assertTrue(PuzzleCanvas.targetX > SLOT[4] + 4);
    }

    @Test
    public void arrivalsFirstVisitsAndBands() throws Exception {
        newGame();
        arrive(5, 60);
        // The first arrival on stage 5 runs animation 15 on sprite 5 and 16 on the player.
        assertEquals(15, sprite(5).animation);
        assertEquals(16, sprite(0).animation);
        goTo(4, 136);
        arrive(3, 60);
        // Sprite 23 on stage 3 loops with animation 2 before stage 1 has been visited, and arrives
        // with 15 afterwards.
        assertEquals(2, sprite(23).animation);
        goTo(1, 60);
        // The first visit to stage 1 opens a dialog at phase 28 and sets flag 19. A second visit
        // leaves pendingState at -1, so no dialog opens.
        assertEquals(28, num(dialog(), "phase"));
        assertEquals(1, flags[19]);
        press(SOFT_RIGHT);
        drawnWithBand(1, 166, "/bg.png");
        arrive(3, 60);
        assertEquals(15, sprite(23).animation);
        goTo(1, 60);
        assertEquals(-1, num(game(), "pendingState"));
        goTo(6, 60);
        // Stage 6 does the same with phase 2 and flag 20.
        assertEquals(2, num(dialog(), "phase"));
        assertEquals(1, flags[20]);
        press(SOFT_RIGHT);
        drawnWithBand(6, 358, "/bg2.png");
        drawnWithBand(0, 166, "/bg.png");
        goTo(2, 60);
        // Stage 2 loads no second image, so it has no band.
        assertNull(map().images[1]);
    }

    /** At both ends of the map a frame leaves no pixel of the earlier screen, and at the right end the band shows. */
    static void drawnWithBand(int stage, int end, String band) throws Exception {
        // The band image's top-left pixel is the colour looked for. Every frame must cover all
        // MARK pixels, but the band need only appear at the right end.
        int[] colour = new int[1];
        Image.createImage(band).getRGB(colour, 0, 1, 0, 0, 1, 1);
        for (int x : new int[] {0, end}) {
            goTo(stage, x);
            boolean shown = false;
            for (int p : frame()) {
                assertNotEquals(MARK, p);
                shown |= p == (colour[0] & 0xffffff);
            }
            assertTrue(shown || x == 0);
        }
    }

    @Test
    public void mapObjectsTakeTheirFramesFromFlagsAndAnimations() throws Exception {
        newGame();
        // On stage 2, sprite 6 alternates frames 0 and 1 until flag 23 holds it on 1. Sprite 5
        // takes flag 12's value as its frame, for example 0, 1 and 100.
        goTo(2, 60);
        Sprite item = sprite(5), loop = sprite(6);
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 8; i++, frames(1)) seen[loop.getDisplayFrame()] = true;
        assertTrue(seen[0] && seen[1]);
        flags[23] = 1;
        for (int i = 0; i < 4; i++, frames(1)) assertEquals(1, loop.getDisplayFrame());
        assertEquals(0, item.getDisplayFrame());
        flags[12] = 1;
        assertEquals(1, item.getDisplayFrame());
        flags[12] = 100;
        assertEquals(100, item.getDisplayFrame());

        // Sprite 7 on stage 5 moves in y within 15 to 110, and sprite 7 on stage 4 alternates
        // frames 0 and 1.
        goTo(5, 60);
        Sprite bounce = sprite(7);
        int y = bounce.getY();
        frames(3);
        assertTrue(bounce.getY() != y && bounce.getY() >= 15 && bounce.getY() <= 110);
        goTo(4, 136);
        Sprite decoration = sprite(7);
        seen = new boolean[2];
        for (int i = 0; i < 8; i++, frames(1)) seen[decoration.getDisplayFrame()] = true;
        assertTrue(seen[0] && seen[1]);
    }
}
