package cat;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game on a device whose screen is wider than tall. */
public class LandscapeTest extends GameTest {
    @BeforeClass
    public static void boot() throws Exception {
        // A resizable 220 by 176 device; this boot() hides GameTest's.
        boot("--resizableDevice", "220", "176");
    }

    @Test
    public void theMapFillsAScreenWiderThanTall() throws Exception {
        newGame();
        assertEquals(220, gameMIDlet.screenWidth);
        // No pixel of MARK may be left, so the map covers the whole wider screen.
        for (int p : frame()) assertNotEquals(MARK, p);
    }
}
