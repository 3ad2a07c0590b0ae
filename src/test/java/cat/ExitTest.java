/*
 * Opens the menu with fire, moves four groups down to group 4 and picks it, then checks that the
 * emulator no longer runs this MIDlet.
 */
package cat;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {
    @Test
    public void exitEndsTheMIDlet() throws Exception {
        press(FIRE);
        for (int i = 0; i < 4; i++) press(DOWN);
        assertEquals(4, get(shown(), "current"));
        press(FIRE);
        frames(2);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
