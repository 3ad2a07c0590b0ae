/*
 * Title and menu screen of the game. It loads a packed layout file into sprite, color, frame,
 * group and text tables. It then paints either a full title image or the current menu group. Key
 * presses map to menu actions that move between groups, flip the two toggles, start or resume the
 * puzzle, or exit. The toggles and extra data are stored through SaveStore as one record, and the
 * length of that record decides the unlocked flag.
 */
package cat;

import cat.screen.GameCanvas;
import cat.game.AnimationData;
import cat.game.PuzzleCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas {

	private gameMIDlet midlet = null;
	private PuzzleCanvas game = null;
	/**
	 * glyphX[c] is the x offset of glyph c in the font image and glyphWidth[c] is its width;
	 * drawText indexes both by the byte codes of a text row.
	 */
	private static final int[] glyphX = { 0, 7, 14, 21, 28, 35, 42, 49, 56, 61, 68, 75, 82, 90, 97, 104, 111, 118, 125, 132, 139, 146, 153, 162, 169, 176, 183, 190, 197, 204, 210, 218, 225, 236, 243, 250, 257, 264, 272, 279, 285, 292, 299, 306, 313, 320, 327, 335, 341, 349, 358, 365, 373, 379, 384, 392, 399, 406, 410, 417, 424, 431, 438, 445, 452, 459, 466, 470, 473, 480, 487, 494, 497, 500, 504, 511, 517, 523, 530, 0 };
	private static final byte[] glyphWidth = { 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 5, 7, 6, 10, 6, 6, 6, 6, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6, 5, 7, 8, 6, 7, 5, 4, 7, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 6, 6, 4, 2, 2, 3, 6, 6, 6, 6, 3, 0 };
	/**
	 * toggles[0] is passed to playSound as true when it is 0; both toggles are saved as the first
	 * two bytes of the settings record.
	 */
	public static int[] toggles = { 0, 0 };
	private static byte[] extraData = null;
	private static boolean unlocked = false;
	private int mode = 0;
	private static Image screenImage = null;
	private static Image fontImage = null;
	int readPos = 0;
	private int spriteCount, frameCount, groupCount, textRowCount, textLineCount, current = 1;
	private static int colorCount;
	private int[] modeIds;
	private static int[] colors;
	private short[][] sprites;
	private int[][] groups, menuActions, frames;
	private byte[][] textRows, textLines;
	public int textWidth = 0;
	private byte[] data;
	/**
	 * Maps key codes to menu action columns: 0 up, 1 down, 2 left, 3 right, 4 select and 5 right
	 * soft key; column 6 of each menuActions row is a flag, not an action.
	 */
	public static final int[][] keyMap = { { KEY_NUM4, 2 }, { KEY_NUM6, 3 }, { KEY_NUM2, 0 }, { KEY_NUM8, 1 }, { KEY_LEFT, 2 }, { KEY_RIGHT, 3 }, { KEY_UP, 0 }, { KEY_DOWN, 1 }, { KEY_NUM5, 4 }, { KEY_FIRE, 4 }, { KEY_SOFT_LEFT, 4 }, { KEY_SOFT_RIGHT, 5 } };

	public GameScreen(gameMIDlet midlet) {
		this.midlet = midlet;
		// Settings load first so that unlocked is known before modeIds picks the starting group,
		// and loadData must run before modeIds is read.
		loadSettings();
		setMode(1);
		loadData();
		current = modeIds[(unlocked ? 1 : 0)];
		loadPlayer(0, "/1.m", "audio/midi");
		playSound(0, toggles[0] == 0);
	}

	/**
	 * Java bytes are signed, so a stored 0xFF reads as -1 and is returned here as 255; readPos
	 * advances by one on each call.
	 */
	private short readUnsigned() {
		short s = data[readPos++];
		return s < 0 ? (short) (256 + s) : s;
	}

	private short readUnsignedAt(int i) {
		short s = data[i];
		return s < 0 ? (short) (256 + s) : s;
	}

	private void loadData() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/m.d");
			// Read to the end of the stream, since available() and one read() may cover only a part.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for(int b = in.read(); b != -1; b = in.read())
				out.write(b);
			data = out.toByteArray();
		} catch(Exception ex) {
		} finally {
			if(in != null) try {
				in.close();
			} catch(IOException ioex) {
			}
		}
		// Layout, in order: two start group ids, then sprites, colors, frames, groups, menu
		// actions, text rows and text lines. Each table is preceded by a one-byte count, so no
		// table holds more than 255 entries.
		readPos = 0;
		modeIds = new int[] { readUnsigned(), readUnsigned() };
		this.spriteCount = readUnsigned();
		sprites = new short[this.spriteCount][4];
		for(int i = 0; i < this.spriteCount; i++) {
			for(int j = 0; j < 4; j++)
				sprites[i][j] = readUnsigned();
		}
		colorCount = readUnsigned();
		colors = new int[colorCount];
		for(int i = 0; i < colorCount; i++) {
			// Colors are three bytes with the most significant first, so the bytes 0x12 0x34 0x56
			// give 0x123456.
			colors[i] = readUnsignedAt(readPos + 2) + readUnsignedAt(readPos + 1) * 256 + readUnsignedAt(readPos) * 65536;
			readPos += 3;
		}
		this.frameCount = readUnsigned();
		frames = new int[this.frameCount][4];
		for(int i = 0; i < this.frameCount; i++) {
			for(int j = 0; j < 4; j++)
				frames[i][j] = readUnsigned();
		}
		this.groupCount = readUnsigned();
		groups = new int[this.groupCount][];
		for(int i = 0; i < this.groupCount; i++) {
			// A group's count byte leaves out its first entry, the background color index, so a
			// count of 2 yields three entries.
			int[] group = new int[readUnsigned() + 1];
			for(int j = 0; j < group.length; j++)
				group[j] = readUnsigned();
			groups[i] = group;
		}
		// Each group has seven action bytes: six indexed by keyMap columns, plus the flag checked
		// in keyPressed.
		menuActions = new int[this.groupCount][7];
		for(int i = 0; i < this.groupCount; i++) {
			for(int j = 0; j < 7; j++)
				menuActions[i][j] = readUnsigned();
		}
		this.textRowCount = readUnsigned();
		textRows = new byte[this.textRowCount][];
		for(int i = 0; i < this.textRowCount; i++) {
			// Text rows carry two header bytes, a color index and an x offset, before their glyph
			// codes.
			byte[] group = new byte[readUnsigned() + 2];
			for(int j = 0; j < group.length; j++)
				group[j] = (byte) readUnsigned();
			textRows[i] = group;
		}
		this.textLineCount = readUnsigned();
		textLines = new byte[this.textLineCount][];
		for(int i = 0; i < this.textLineCount; i++) {
			// Text lines carry three header bytes, x, y and line spacing, before the indices of
			// their text rows.
			byte[] group = new byte[readUnsigned() + 3];
			for(int j = 0; j < group.length; j++)
				group[j] = (byte) readUnsigned();
			textLines[i] = group;
		}
		// The remaining bytes are messages, each ending in a 255 byte; this first pass counts them
		// and records each length, terminator included.
		int remaining = data.length - readPos;
		int count = 0;
		int ad = 0;
		byte[] cs = new byte[50];
		for(int i = 0; i < remaining; i++) {
			ad++;
			if(readUnsignedAt(readPos + i) == 255) {
				cs[count] = (byte) ad;
				ad = 0;
				count++;
			}
		}
		AnimationData.messages = new byte[count][];
		for(int i = 0; i < count; i++) {
			// Each message gets the two-byte header that drawText expects, color index 3 and x
			// offset 0, followed by its bytes. The 255 terminator is read but skipped, which
			// leaves the array exactly full.
			AnimationData.messages[i] = new byte[cs[i] + 1];
			AnimationData.messages[i][0] = (byte) 3;
			AnimationData.messages[i][1] = 0;
			for(int j = 0; j < cs[i]; j++) {
				byte b = (byte) readUnsigned();
				if(b != -1) AnimationData.messages[i][j + 2] = b;
			}
		}
	}

	/**
	 * Mode 1 shows the title image, 2 the menu image, and 0 releases the screen image. A failed
	 * load is ignored and leaves the previous image in place.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		try {
			if(fontImage == null) fontImage = Image.createImage("/f.png");
			switch(mode) {
			case 1:
				screenImage = Image.createImage("/t.png");
				break;
			case 2:
				screenImage = Image.createImage("/m.png");
				break;
			case 0:
				screenImage = null;
				System.gc();
				break;
			}
		} catch(Exception ex) {
		} //Interface loading 
	}

	/**
	 * Entry 0 is a background color index. Each later entry is a frame index, offset by 160 for a
	 * text line, by 80 to add toggles[1] to the sprite index, or by 40 to add toggles[0]. For
	 * example, entry 85 draws frame 5 with sprite frames[5][0] + toggles[1].
	 */
	private void drawGroup(Graphics g, int i) { //Draw the group entered
		fillScreen(g, colors[groups[i][0]]); //Clear screen
		for(int k = 1; k < groups[i].length; k++) {
			boolean frameAvail = true;
			int ptr = 0; //1 if text 
			int group = groups[i][k];
			int t = 0;
			if(group >= 160) {
				ptr = 1;
				group -= 160;
			} else if(group >= 80) {
				group -= 80;
				t = toggles[1];
			} else if(group >= 40) {
				t = toggles[0];
				group -= 40;
			}
			int sprite = frames[group][0];
			// Sprite indices of 120 and above mark frames that are drawn only when unlocked is
			// set.
			if(sprite >= 120) {
				frameAvail = unlocked;
				sprite -= 120;
			}
			// Frames are {sprite, x, y, color}, and a color of 100 passes -1 instead of a palette
			// color.
			if(ptr == 1) drawTextGroup(g, group);
			else if(frameAvail) drawFilledClip(g, screenImage, frames[group][1], frames[group][2], sprites[sprite + t], frames[group][3] == 100 ? -1 : colors[frames[group][3]]);
		}
	}

	/**
	 * Exceptions while painting are caught and dropped, so a failing frame ends this paint early.
	 */
	public void paintGame(Graphics g) {
		try {
			if(mode == 1) g.drawImage(screenImage, 0, 0, 0);
			else drawGroup(g, current);
		} catch(Exception ex) {
		} //Display drawn image
	}

	/**
	 * Drops the menu image before showing the puzzle. An existing puzzle is restarted; otherwise a
	 * new one is built from the saved extra data.
	 */
	private void resumeGame() {
		screenImage = null;
		System.gc();
		if(game != null) game.restart();
		else game = new PuzzleCanvas(midlet, this, extraData);
		midlet.showScreen(game);
	}

	/**
	 * Builds a fresh puzzle without saved data, releasing the old one first.
	 */
	private void newGame() {
		screenImage = null;
		game = null;
		System.gc();
		game = new PuzzleCanvas(midlet, this);
		midlet.showScreen(game);
	}

	private void exit() {
		midlet.notifyDestroyed();
	}

	/**
	 * While the title image is shown, any key switches to the menu, and the title image is freed
	 * before the menu image loads.
	 */
	public void keyPressed(int key) {
		if(mode == 1) { //Full-screen image is shown
			setMode(0); //Free memory
			setMode(2); //Load interface
			flushScreen(this);
			return;
		}
		for(int i = 0; i < keyMap.length; i++) { //Search for key in list
			if(keyMap[i][0] == key) {
				// Action codes: 100 ignores the key; above 180 resumes and above 140 starts a
				// game, with current set to the code minus that base; 66 exits; 40 and 80 flip a
				// toggle and save; any other value is the next group index.
				int group = menuActions[current][keyMap[i][1]];
				if(group == 100) return;
				if(group > 180) {
					current = group - 180;
					flushScreen(this);
					resumeGame();
					return;
				} else if(group > 140) {
					current = group - 140;
					flushScreen(this);
					newGame();
					return;
				} else if(group == 66) { //If require exit
					exit();
				} else if(group == 40) {
					toggles[0] = 1 - toggles[0];
					playSound(0, toggles[0] == 0);
					saveSettings();
				} else if(group == 80) {
					toggles[1] = 1 - toggles[1];
					saveSettings();
				} else current = group;
				// If the new group's flag byte is 120 and the game is locked, the same key is
				// replayed on that group, passing through it to the group its action names.
				if(menuActions[current][6] == 120) {
					if(!unlocked)
					keyPressed(key);
				}
				flushScreen(this);
				return;
			}
		}
	}

	public int drawText(Graphics g, byte[] text, int x, int y, int t) {
		short[] clip1 = { 0, 0, 7, 7 }, clip2 = { 536, 0, 7, 7 }, clip3 = { 545, 0, 7, 7 };
		int lines = 1, lX = 0;
		for(int i = 2; i < text.length; i++) {
			if(text[i] >= 79) {
				int size = 0;
				for(int j = i + 1; j < text.length; j++) {
					size += glyphWidth[text[j]];
					if(text[j] == 79) break;
				}
				if(size + lX > 110) {
					lX = 0;
					y += 8;
					lines++;
				} else {
					lX += 3;
				}
			} else {
				clip1[0] = (short) glyphX[text[i]];
				clip1[2] = (short) glyphWidth[text[i]];
				clip2[2] = (short) glyphWidth[text[i]];
				clip3[2] = (short) glyphWidth[text[i]];
				if(t != 5) {
					if(t == 0) {
						clip1[1] = 7;
						drawFilledClip(g, fontImage, x + lX + text[1], y, clip1, colors[text[0]]);
					} else if(t == 2) drawFilledClip(g, fontImage, x + lX + text[1], y, clip1, colors[text[0]]);
					else if(t == 3) {
						clip1[1] = 14;
						drawFilledClip(g, fontImage, x + lX + text[1], y, clip1, -1);
					} else {
						if(t == 4) drawFilledClip(g, fontImage, x + lX + text[1], y, clip3, -1);
						else drawFilledClip(g, fontImage, x + lX + text[1], y, clip2, -1);
						drawFilledClip(g, fontImage, x + lX + text[1], y, clip1, -1);
					}
				}
				// The advance is the glyph width plus one pixel, and clip1[2] is set even when t
				// is 5, so measuring matches drawing.
				lX += clip1[2] + 1;
			}
		}
		textWidth = lX;
		return lines;
	}

	/**
	 * Rows are drawn one below another, offset by the line's spacing byte; a row that wraps still
	 * advances by only one spacing.
	 */
	private void drawTextGroup(Graphics g, int i) {
		byte[] data = textLines[i];
		int oY = 0;
		for(int j = 3; j < data.length; j++) {
			drawText(g, textRows[data[j]], data[0], data[1] + oY, 0);
			oY += data[2];
		}
	}

	/**
	 * setMode(mode) reloads the current mode's image, which resumeGame and newGame set to null.
	 * The saved record marks unlocked only through its length.
	 */
	public void setUnlocked(boolean unlocked) {
		if(unlocked) current = modeIds[1];
		else current = modeIds[0];
		saveSettings();
		setMode(mode);
		GameScreen.unlocked = unlocked;
	}

	/**
	 * Writes the shared static field, which is stored on the next saveSettings.
	 */
	public void setExtraData(byte[] extraData) {
		this.extraData = extraData;
	}

	/**
	 * An empty record throws on dat[0] and the exception is ignored, leaving the toggles at 0 and
	 * unlocked false. Any bytes past the two toggles become extra data and set unlocked.
	 */
	private void loadSettings() {
		try {
			// Get a reference to the singleton SaveStore
			SaveStore store = SaveStore.getInstance();
			// Open the persistent store for reading
			SaveStore.openStore();
			// Read in the settings string (record 1)
			String txt = store.readRecord(1);
			// Close the persistent store
			SaveStore.closeStore();
			// Break up the settings string into the toggle
			// values and the extra data
			byte[] dat = txt.getBytes();
			toggles[0] = dat[0];
			toggles[1] = dat[1];
			if(dat.length > 2) {
				unlocked = true;
				int q = 0;
				extraData = new byte[dat.length - 2];
				for(int i = 2; i < dat.length; i++) extraData[q++] = dat[i];
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Record layout: bytes 0 and 1 are the toggles, followed by the extra data bytes if any.
	 * Errors while saving are ignored.
	 */
	private void saveSettings() {
		int size = 0;
		if(extraData != null) size = extraData.length;
		byte[] data = new byte[2 + size];
		data[0] = (byte) toggles[0];
		data[1] = (byte) toggles[1];
		if(size != 0) for(int i = 0; i < size; i++)
			data[i + 2] = extraData[i];
		try {
			// Get a reference to the singleton SaveStore
			SaveStore store = SaveStore.getInstance();
			// Open the persistent store for writing
			SaveStore.openStore();
			// Save the settings string (record 1)
			store.saveRecord(1, new String(data));
			// Close the persistent store
			SaveStore.closeStore();
		} catch(Exception ex) {
		}
	}
}
