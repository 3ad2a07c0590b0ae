/*
 * Drives the title and menu of GameScreen through the headless device: moving between groups, the
 * Continue group that is skipped until a game is saved, and the music and vibration toggles with
 * their bytes in RMS record 1. Reflection reads the screen's private current and mode fields and
 * resets the static unlocked flag. One test swaps DeviceFactory's device for a proxy that counts
 * vibrate calls. The saved record and the static toggles persist from test to test, because boot
 * runs once per class.
 */
package cat;

import static org.junit.Assert.*;

import cat.game.PuzzleCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MenuTest extends GameTest {
    /**
     * Index of the highlighted menu group, read by reflection from whatever screen is shown.
     */
    static int current() throws Exception {
        return (Integer) get(shown(), "current");
    }

    /** A new start, the title left with a key, then the menu moved to group g. */
    static GameScreen menuAt(int g) throws Exception {
        start();
        return toGroup(g);
    }

    /** The title left with a key, then the menu moved to group g. */
    static GameScreen toGroup(int g) throws Exception {
        // The key '0' only leaves the title. The loop then steps one group at a time, so g must be
        // a group the cursor can land on; a locked Continue (1) is passed over.
        press('0');
        while (current() != g) press(current() < g ? DOWN : UP);
        return (GameScreen) shown();
    }

    @Test
    public void titleThenGroupsMovePastTheLockedContinue() throws Exception {
        // Record 1 becomes just the two toggle bytes with no game after them, and unlocked is
        // cleared, so this start treats Continue as locked.
        SaveStore.openStore();
        SaveStore.getInstance().saveRecord(1, "\0\0");
        SaveStore.closeStore();
        Field unlocked = GameScreen.class.getDeclaredField("unlocked");
        unlocked.setAccessible(true);
        unlocked.set(null, false);
        start();
        // Mode 1 is the title and mode 2 the menu; the key '7' only switches the mode, and the
        // cursor starts on group 0.
        assertEquals(1, get(shown(), "mode"));
        press('7');
        assertEquals(2, get(shown(), "mode"));
        assertEquals(0, current());
        // With Continue locked, one DOWN skips group 1 and lands on 2.
        press(DOWN);
        assertEquals(2, current());
        // The pixel at (0, 40) of a 176 by 220 paint is taken as the background. Of the five rows
        // 20 pixels apart from y 62, only the selected row 2 may differ from it at x 30, and every
        // row must draw something at x 41.
        int[] screen = new int[176 * 220];
        Image image = Image.createImage(176, 220);
        ((GameScreen) shown()).paint(image.getGraphics());
        image.getRGB(screen, 0, 176, 0, 0, 176, 220);
        assertEquals(0x203080, screen[40 * 176] & 0xffffff);
        for (int row = 0; row < 5; row++) {
            assertEquals(row == 2, screen[(62 + 20 * row) * 176 + 30] != screen[40 * 176]);
            assertTrue(screen[(63 + 20 * row) * 176 + 41] != screen[40 * 176]);
        }
        // The keys '8' and '2' step like DOWN and UP: from 2 to 3, and after UP back to 2, from 2
        // to 0, again passing over 1.
        press('8');
        assertEquals(3, current());
        press(UP);
        press('2');
        assertEquals(0, current());
        // LEFT and the right soft key must leave the cursor on 0, and FIRE there starts a game.
        press(LEFT);
        press(SOFT_RIGHT);
        assertEquals(0, current());
        press(FIRE);
        frames(2);
        assertTrue(shown() instanceof PuzzleCanvas);
    }

    @Test
    public void continueShowsOnceSavedAndResumes() throws Exception {
        PuzzleCanvas game = newGame();
        // Leaving the game saves it, so the menu now opens on Continue (1), and UP then DOWN comes
        // back to it.
        press(SOFT_RIGHT);
        shows(GameScreen.class);
        assertEquals(1, current());
        press(UP);
        press(DOWN);
        assertEquals(1, current());
        // Continue within the same start must show the very same PuzzleCanvas instance.
        press(FIRE);
        frames(1);
        assertSame(game, shown());
        // A further start keeps Continue selected, because the save is in the record and not only
        // in memory.
        start();
        assertEquals(1, current());
    }

    @Test
    public void musicToggleIsSavedAndReadByTheNextStart() throws Exception {
        // Group 2 is music, and toggle value 1 means off. Turning it off drops the player back to
        // PREFETCHED and writes 1 at byte 0 of the record.
        GameScreen menu = menuAt(2);
        assertEquals(Player.STARTED, menu.players[0].getState());
        press(FIRE);
        assertEquals(1, GameScreen.toggles[0]);
        assertEquals(Player.PREFETCHED, menu.players[0].getState());
        assertEquals(1, record()[0]);

        // The static toggle is zeroed before the start, so the 1 seen afterwards must have been
        // read back from the record.
        GameScreen.toggles[0] = 0;
        start();
        assertEquals(1, GameScreen.toggles[0]);
        assertEquals(Player.PREFETCHED, ((GameScreen) shown()).players[0].getState());
        toGroup(2);
        press(FIRE);
        assertEquals(0, GameScreen.toggles[0]);
        assertEquals(Player.STARTED, ((GameScreen) shown()).players[0].getState());
        assertEquals(0, record()[0]);
        ((GameScreen) shown()).loadPlayer(0, "/none.m", "audio/midi");
        assertNull(((GameScreen) shown()).players[0]);
    }

    @Test
    public void vibrationToggleSilencesABlockedMove() throws Exception {
        // The proxy counts vibrate calls and passes every call to the real device. The finally
        // block puts the real device back for later tests in this JVM.
        final Device real = DeviceFactory.getDevice();
        final int[] buzz = {0};
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("vibrate")) buzz[0]++;
                        return m.invoke(real, a);
                    }
                }));
        try {
            newGame();
            // Walking right from the start runs into stage 4's closed blocking zone, which must
            // stop the player short of SLOT[4] + 4 and buzz.
            hold(RIGHT, 20);
            assertTrue(PuzzleCanvas.targetX < SLOT[4] + 4);
            assertTrue(buzz[0] > 0);

            press(SOFT_RIGHT);
            shows(GameScreen.class);
            while (current() != 3) press(DOWN);
            press(FIRE);
            assertEquals(1, GameScreen.toggles[1]);
            assertEquals(1, record()[1]);
            // Two UPs from group 3 reach Continue, which resumes the game.
            press(UP);
            press(UP);
            press(FIRE);
            frames(1);
            buzz[0] = 0;
            // The same blocked walk must now make no vibrate call at all.
            hold(RIGHT, 10);
            assertTrue(PuzzleCanvas.targetX < SLOT[4] + 4);
            assertEquals(0, buzz[0]);
        } finally {
            device.set(null, real);
        }
    }
}
