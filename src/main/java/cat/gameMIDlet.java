/*
 * Entry point of the application. startApp builds a GameScreen and shows it, showScreen makes any
 * screen passed in the current display, and quit destroys the single stored instance.
 */
package cat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
	private static gameMIDlet instance;
	public static int screenWidth, screenHeight;

	public gameMIDlet() {
		instance = this;
	}

	public void startApp() {
		showScreen(new GameScreen(this));
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void showScreen(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}
}
