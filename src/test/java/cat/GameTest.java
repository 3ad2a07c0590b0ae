package cat;

import cat.game.PuzzleCanvas;
import cat.game.Sprite;
import cat.game.TileMap;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots cat.gameMIDlet in MicroEmulator's headless device, once for each test class (surefire
 * forks a JVM per class), and presses keys on the screens that the game shows.
 */
public abstract class GameTest {
    /**
     * Negative codes are the game keys; digit keys are sent as their chars, as in press('5').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** x of the zone slots on every map; the player stands on slot s at x = SLOT[s] - 13. */
    static final int[] SLOT = {24, 72, 120, 168, 216, 264, 312, 360};

    /** The colour of the earlier screen that frame() paints over. */
    static final int MARK = 0x010203;

    /**
     * Captured once, so writes here reach the game only while PuzzleCanvas keeps this same array.
     */
    static byte[] flags = PuzzleCanvas.flags;
    static gameMIDlet midlet;

    /**
     * A subclass's own static boot() hides this one, and JUnit then runs only the subclass's,
     * which passes its device options.
     */
    @BeforeClass
    public static void boot() throws Exception {
        boot(new String[0]);
    }

    /** Boots with the given device options; a subclass's own boot() picks them. */
    static void boot(String... device) throws Exception {
        // One boot per JVM; later calls reuse the running MIDlet.
        if (midlet != null) return;
        // copyOf pads with two nulls, which are filled next: device options come first, and the
        // MIDlet class is last.
        String[] args = java.util.Arrays.copyOf(device, device.length + 2);
        args[device.length] = "--usesystemclassloader";
        args[device.length + 1] = "cat.gameMIDlet";
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet) || shown() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
            Thread.sleep(50);
        }
        midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        // The context and display access can lag behind the current MIDlet, and press() needs
        // device().
        until(() -> MIDletBridge.getMIDletContext(midlet) != null && device() != null);
    }

    static Displayable shown() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static DisplayAccess device() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the events queued before this call have been handled. */
    static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        // The await result is ignored: a stuck queue only delays the caller by 5 s and does not
        // fail the test.
        done.await(5, TimeUnit.SECONDS);
    }

    static void press(int key) throws InterruptedException {
        device().keyPressed(key);
        device().keyReleased(key);
        sync();
    }

    static void hold(int key, int frames) throws InterruptedException {
        device().keyPressed(key);
        sync();
        frames(frames);
        device().keyReleased(key);
        sync();
    }

    static void frames(int n) throws InterruptedException {
        // Counts a frame as 100 ms plus a 50 ms margin; frames(2) sleeps 250 ms.
        Thread.sleep(n * 100L + 50);
    }

    /** Waits until the game shows a screen of class c. */
    static <T> T shows(final Class<T> c) throws Exception {
        until(() -> c.isInstance(shown()));
        return c.cast(shown());
    }

    /** A new start of the MIDlet, as the host makes it. */
    static GameScreen start() throws InterruptedException {
        // Called directly, as the host does on a resume; the same GameScreen may come back.
        midlet.startApp();
        sync();
        return (GameScreen) shown();
    }

    static PuzzleCanvas game() {
        return (PuzzleCanvas) shown();
    }

    /** A new start of the MIDlet, then New game from the menu; the opening story panel is closed. */
    static PuzzleCanvas newGame() throws Exception {
        start();
        press(FIRE);
        // UP reaches New game (group 0) also when the menu opens on Continue.
        press(UP);
        press(FIRE);
        shows(PuzzleCanvas.class);
        frames(1);
        // Closes the opening story panel.
        press(SOFT_RIGHT);
        frames(2);
        return game();
    }

    /** The RGB pixels of one frame that the game paints over a screen of the colour MARK. */
    static int[] frame() throws Exception {
        int w = gameMIDlet.screenWidth, h = gameMIDlet.screenHeight;
        Image screen = Image.createImage(w, h);
        final Graphics g = screen.getGraphics();
        g.setColor(MARK);
        g.fillRect(0, 0, w, h);
        final PuzzleCanvas game = game();
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { game.paint(g); }
        });
        sync();
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        // getRGB returns ARGB, so the alpha is dropped to compare with MARK.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Waits until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            // 1000 tries of 20 ms give about 20 s.
            if (i == 1000) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Moves the player as a level change does, and returns once the new map is loaded. */
    static void arrive(int stage, int x) throws Exception {
        final TileMap old = map();
        game().setLevelArgs(stage, 0, x, 130);
        // Relies on each level change building a new TileMap.
        until(() -> map() != old);
    }

    static void goTo(int stage, int x) throws Exception {
        arrive(stage, x);
        frames(2);
    }

    /** Stands on zone slot s of the current map. */
    static void stand(int stage, int slot) throws Exception {
        // For slot 6 this is x = 312 - 13 = 299.
        goTo(stage, SLOT[slot] - 13);
    }

    /** Opens the item row, moves its cursor to the item and uses it. */
    static void use(int item) throws Exception {
        press('5');
        byte[] slots = (byte[]) get(game(), "slots");
        // The item must be in the row, because the loop has no other stop.
        for (int i = 0; slots[i] != item; i++) {
            press(RIGHT);
            frames(1);
        }
        press('5');
        frames(1);
    }

    static boolean holds(int item) throws Exception {
        byte[] slots = (byte[]) get(game(), "slots");
        // Only the first slotCount entries are held items.
        for (int i = 0; i < (Integer) get(game(), "slotCount"); i++)
            if (slots[i] == item) return true;
        return false;
    }

    static TileMap map() throws Exception {
        return (TileMap) get(game(), "map");
    }

    static Sprite sprite(int i) throws Exception {
        return ((Sprite[]) get(map(), "sprites"))[i];
    }

    static int nextStep() throws Exception {
        return (Integer) get(game(), "nextStep");
    }

    /** RMS record 1: the two toggles, then the saved game. */
    static byte[] record() throws Exception {
        SaveStore.openStore();
        String r = SaveStore.getInstance().readRecord(1);
        SaveStore.closeStore();
        return r.getBytes();
    }

    /** The open screen of PuzzleCanvas, or null. */
    static Object dialog() throws Exception {
        return get(game(), "dialog");
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static Object get(Object o, String name) throws Exception {
        // Walks superclasses so that private fields declared in a parent class are found too.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
