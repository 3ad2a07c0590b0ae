/*
 * Runs the in-world part of a tile-map puzzle adventure on a GameCanvas, and each constructor
 * starts a GameLoop on this canvas. Each paintGame call either handles one queued job (image
 * reload, exit to menu, map switch, save) and returns, or paints the active dialog, or draws the
 * scrolled world with its message box and slot row. Key handlers mostly set fields such as
 * menuOpen, pressedAction, cursorSlot and inSelection, and the next paintGame acts on them.
 * Closing the slot row calls processTrigger, which matches AnimationData.triggers against stage,
 * zone and facing to change flags, carried items, messages, dialogs and queued map switches.
 * saveState and the three-argument constructor share one byte layout, and the remaining public
 * draw methods paint mini-puzzle screens from the images the current TileMap has loaded.
 */
package cat.game;

import cat.GameScreen;
import cat.gameMIDlet;
import cat.screen.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main puzzle-adventure gameplay canvas.
 *
 * <p>Drives the top-down puzzle game: scrolling tile maps, object interaction,
 * the inventory slot row, text messages, saved-state serialization via
 * {@link #saveState()}, and the drawing of the mini-puzzle screens.</p>
 *
 * <p>The constructor form taking only {@link gameMIDlet} and {@link GameScreen}
 * is the new-game path; the 3-arg form restores a snapshot written by
 * {@link #saveState()}.</p>
 */
public class PuzzleCanvas
        extends GameCanvas {

    /**
     * Receives the save blob and the unlocked switch on exit, is the screen shown when leaving,
     * and draws all text (drawText returns a row count and leaves a width in textWidth).
     */
    private GameScreen        renderer = null;
    private gameMIDlet  midlet = null;

    /**
     * Replaced whenever paintGame applies queued levelArgs; the draw helpers read its images array
     * at indices 0, 2 and 3, so they depend on which image set was last loaded.
     */
    private TileMap         map = null;

    /**
     * Stopped and restarted around every image load in reloadImages, and stopped for good by
     * saveState until restart runs.
     */
    public GameLoop   timer;

    /**
     * Recomputed from targetX/targetY by clampCamera on every world frame, so writes from
     * elsewhere last only until then.
     */
    static public  int scrollX = 0;
    static public  int scrollY = 0;
    /**
     * Sprite index passed to the TileMap for player animations, both from type-2 triggers and on
     * entering stage 5 or 3.
     */
    static public  short playerIndex = 0;

    /**
     * Saved as targetX / 8 and targetY / 2 with integer division, so a resumed game lands on a
     * rounded position, e.g. x 133 saves as 16 and resumes at 128. Each quotient must fit a signed
     * byte to survive the cast.
     */
    static public  int  targetX  = 0;
    static public  int targetY  = 0;
    /**
     * Taken from the second column of AnimationData.keyMap on key press and reset to 0 by any key
     * release.
     */
    static public  int    pressedAction   = 0;
    /**
     * Zone passed to processTrigger when the slot row is closed; -1 means no zone, and any other
     * value makes paintGame draw an indicator icon at the top left.
     */
    static public  int    touchedZone      = -1;
    /**
     * Saved as header byte 1 and passed back to TileMap as its second argument on resume; type-2
     * triggers overwrite it.
     */
    static public  int    playerFacing = 0;

    /**
     * Sized from AnimationData.defaultFlags, so a save blob only lines up when that length matches
     * at load time. In processTrigger the value 100 marks a flag as used up or locked, and several
     * trigger types test for 0, 1 or 2.
     */
    static public  byte[]  flags = new byte[AnimationData.defaultFlags.length];

    static public  int    stage = 4;//world to load
    /**
     * While false, paintGame does nothing past the vibration check and processTrigger returns
     * false; reloadImages clears it during a load and sets it afterwards.
     */
    static public  boolean running = false;
    /**
     * While true the right soft key does not open the menu.
     */
    static public  boolean playerAnimating = false;
    public  boolean firstRun = true;
    /**
     * When false, the next paintGame leaves to the menu through exitToMenu without saving.
     */
    static public  boolean ready = true;

    /**
     * True while the slot row is shown; arrow keys then move cursorSlot instead of mapping to
     * actions.
     */
    private  boolean    inSelection = false;
    /**
     * Acted on at the start of the next paintGame even when running is false, and cleared by
     * vibrate.
     */
    static public  boolean  vibrateRequest = false;
    /**
     * Carried item ids packed at the front: the first slotCount entries are items, the rest -1.
     * Both constructors overwrite this initializer, and the save writes all of its entries.
     */
    private  byte[]     slots = {
            0, -1,-1,-1,-1, -1,-1,-1,-1,-1,
            -1, -1};
    private  byte[]     initialCodes  = {1, 0, 0x1c, 33, 55, 42, 52};
    /**
     * Number of packed items in slots; the slot cursor is clamped below it.
     */
    private  int        slotCount = 1;
    /**
     * Index into AnimationData.messages shown in the message box; -1 means no message. Every key
     * press resets it to -1.
     */
    private  int        nextStep = -1;
    /**
     * Cached row count of the current message; -1 makes drawMessage measure the text again.
     */
    private  int        textRows = -1;
    /**
     * Index into slots of the highlighted item; several trigger types need it to be 0, the first
     * slot.
     */
    private  int        cursorSlot = 0;
    /**
     * Pending map switch as {mapId, entry, x, y}, applied by the next paintGame while levelPending
     * is true.
     */
    private  int[]      levelArgs;
    private  boolean    levelPending = false;
    /**
     * Allows one cursor step between world frames, because a move clears it and only a world paint
     * sets it again.
     */
    private  boolean    keyRepeatOk = true;
    private  boolean    menuOpen = false;
    /**
     * State of the dialog owning input and drawing; -1 hands both back to the world.
     */
    private  byte       pendingState = -1;
    private  PuzzleScreen dialog;
    /**
     * Flips between 0 and 1 on each mini-screen paint, shifting the button icons by one pixel so
     * they appear to bob.
     */
    private  int        blinkPhase = 0;
    /**
     * Image set id that the next paintGame passes to reloadImages before doing anything else; -1
     * means none.
     */
    private int         pendingScreen = -1;

    /**
     * Relative (dx, dy) byte steps walked by drawPath, one row per step.
     */
    static public byte[][] pathSteps;

    /**
     * New-game constructor. Sets up the initial stage, flags, default slots
     * and opens the first dialog screen.
     */
    public PuzzleCanvas(gameMIDlet m, GameScreen r) {
        renderer = r;
        midlet = m;
        ready = true;
        running = false;
        firstRun = true;

        // New games start on stage 4 with every flag copied from the defaults, so the static
        // arrays left by an earlier game are reset.
        stage = 4;
        for(int i = 0; i<AnimationData.defaultFlags.length; i++)
            flags[i] = AnimationData.defaultFlags[i];

        // Starts with two carried items, 0 and 10, and every other slot empty.
        slotCount = 2;
        for(int i = 0; i<slots.length;i++)
            slots[i] = -1;
        slots[0] = 0;
        slots[1] = 10;

        // Stage 4, entry 0, at position 136, 130.
        map = new TileMap(stage,
                0, 136, 130);

        levelPending = false;
        // pendingState 2 with a dialog means the first key presses go to that dialog rather than
        // the world.
        pendingState = 2;

        // Loads image set 100 for the opening dialog; world images are loaded again when a dialog
        // of state 0, 2, 3 or 4 closes.
        map.loadImages(100);
        dialog = new PuzzleScreen(pendingState, this, (byte) 1);

        // The loop is started last so that map, dialog and slots exist before any frame runs.
        timer = new GameLoop(this, 100);
        timer.start();
    }

    /**
     * Only queues the switch; the map, stage and images stay unchanged until the next paintGame
     * replaces the TileMap.
     */
    public void setLevelArgs(int mapId, int entry, int x, int y) {
        levelPending = true;
        levelArgs = new int[] {mapId, entry, x, y};
    }
    /**
     * Keeps the caller's array itself and expects at least four entries in the same order as
     * setLevelArgs.
     */
    public void setLevelArray(int[] args) {
        levelPending = true;
        levelArgs = args;
    }


    /**
     * Resume-from-save constructor: rebuilds the game state from the byte[]
     * blob produced by {@link #saveState()}. Layout: byte 0 = stage,
     * byte 1 = facing, byte 2 = x / 8, byte 3 = y / 2, then the flags,
     * the slot count and the slot bytes.
     */
    public PuzzleCanvas(gameMIDlet m, GameScreen r, byte[] data) {
        renderer = r;
        midlet   = m;
        ready    = true;

        // pendingState keeps its initializer -1 here, so a resumed game opens straight into the
        // world with no dialog.
        stage = data[0];

        // Bytes 1 to 3 (facing, x / 8, y / 2) are read further down for the TileMap, so the flag
        // block starts at offset 4.
        int z = 4;

        for(int i = 0; i<flags.length; i++)
            flags[i] = data[z++];

        // The slot count comes before the slot bytes, matching the order saveState writes them.
        slotCount = data[z++];
        for(int i = 0; i<slots.length; i++)
            slots[i] = data[z++];

        // Scales the stored position back, e.g. bytes 16 and 37 give x 128 and y 74.
        map = new TileMap(stage,
                data[1], data[2]*8, data[3]*2);

        levelPending = false;

        timer = new GameLoop(this, 100);
        timer.start();
    }

    /**
     * Snapshot the running game into the screen's extra data byte array,
     * then hand control back to the GameScreen.
     */
    private void saveState() {
        // The loop is stopped before the blob is built so no frame changes state during the
        // snapshot; restart starts it again.
        timer.stop();
        map.loadImages(-1);

        int z = 0;
        // Save layout: 4 header bytes (stage, facing, x/8, y/2), then every flag, one
        // slot-count byte, then every slot byte. The resume constructor reads the same order
        // starting at offset 4, so both must change together.
        byte[] data = new byte[4+ flags.length + slots.length+1];

        data[z++] = (byte) stage;
        data[z++] = (byte) playerFacing;
        // The remainder is dropped, e.g. targetX 133 stores 16 and targetY 75 stores 37.
        data[z++] = (byte) (targetX / 8);
        data[z++] = (byte) (targetY / 2);

        for(int i = 0; i<flags.length; i++)
            data[z++] = flags[i];

        data[z++] = (byte) slotCount;
        for(int i = 0; i<slots.length; i++)
            data[z++] = slots[i];

        // Handing over the data with the unlocked switch set lets the renderer offer a resume;
        // exitToMenu clears both.
        renderer.setExtraData(data);
        renderer.setUnlocked(true);

        midlet.showScreen(renderer);
    }


    private void exitToMenu() {
        // Leaves without a snapshot, so no saved data or unlocked state goes to the screen.
        renderer.setExtraData(null);
        renderer.setUnlocked(false);

        midlet.showScreen(renderer);
    }

    /**
     * Apply the triggers of the AnimationData.triggers table that match
     * the given zone and facing to the gameplay state. Slot 0 of each entry
     * is the trigger type.
     *
     * Returns false only when the game isn't running.
     */
    public boolean processTrigger(int stage, int zone, int facing, int type) {

        if(!running)
            return false;

        // Every row is checked, so several triggers can fire in one call and later ones can
        // overwrite nextStep; only type 0 and type 11 return early after a match.
        for(int i = 0; i < AnimationData.triggers.length; i++) {
            short[] args = AnimationData.triggers[i];
            // Number of entries after the 4-field header (type, zone, facing, stage). Type 5
            // toggles that many flag indices, starting at args[4].
            int c = args.length - 4;

            // A trigger matches on stage and zone. A facing of -1 in the table matches any facing.
            if(args[3] == stage
                    && args[1] == zone
                    && (args[2] == facing || args[2] == -1)) {
                // Type 0 changes map: the chosen item must equal args[8], and args[9] must be -1
                // or name a flag at 100. args[4..7] are queued as map, entry, x and y.
                if (args[0] == 0
                        && (args[0] == type || type == -1)) {
                    // keyPressed clears inSelection before calling, so this check passes on that
                    // path.
                    if (!inSelection && slots[cursorSlot] == args[8]
                            && (args[9] == -1 ||
                            flags[args[9]] == 100)) {
                        setLevelArgs(args[4], args[5], args[6], args[7]);
                        return true;
                    }
                } else if (args[0] == 1
                        && slots[cursorSlot] == args[4]
                        && (args[0] == type || type == -1)) {

                    // Type 1 shows message args[5] when the chosen item equals args[4].
                    nextStep = args[5];

                } else if (args[0] == 5
                        && cursorSlot == 0
                        && (args[0] == type || type == -1)) {
                    // toggle every listed flag that isn't locked (100);
                    // the message follows the last toggled flag
                    for (int k = 0; k < c; k++) {
                        if(flags[args[4 + k]] != 100) {
                            flags[args[4 + k]] = (byte) (1 - flags[args[4 + k]]);
                            // Messages 36 and 37 follow the flag's new value, e.g. a flag going
                            // from 0 to 1 selects message 37.
                            nextStep = flags[args[4 + k]] + 36;
                        }
                    }

                } else if (args[0] == 6
                        && cursorSlot == 0
                        && (args[0] == type || type == -1)) {

                    // Type 6 gives item args[4] once when flag args[5] is 1, then sets the flag to
                    // 100 so it cannot repeat; type 10 below does the same for a flag at 0.
                    if(flags[args[5]] == 1) {
                        addSlot((byte) args[4]);
                        flags[args[5]] = 100;
                        nextStep = args[6];
                    }

                } else if (args[0] == 10
                        && cursorSlot == 0
                        && (args[0] == type || type == -1)) {

                    if(flags[args[5]] == 0) {
                        addSlot((byte) args[4]);
                        flags[args[5]] = 100;
                        nextStep = args[6];
                    }

                } else if (args[0] == 11
                        && slots[cursorSlot] == args[4]
                        && (args[0] == type || type == -1)) {

                    // Type 11 takes item args[4] back when its flag is 100, resets the flag to 0
                    // and shows message args[6].
                    if(flags[args[5]] == 100) {
                        removeSlot((byte) args[4]);
                        flags[args[5]] = 0;
                        nextStep = args[6];

                        // Runs after the reset, so the flag just cleared counts; when flags 28 to
                        // 31 are all 0, item 19 is given and message 39 replaces args[6].
                        if(flags[28] == 0
                                && flags[29] == 0 && flags[30] == 0
                                && flags[31] == 0) {
                            flags[31] = 100;
                            addSlot((byte) 19);
                            nextStep = 39;
                        }
                        return true;
                    }

                } else if (args[0] == 4) {//swap item
                    // Type 4 swaps item args[4] for args[5] once, guarded by flag args[6] reaching
                    // 100. Removing first keeps slotCount from growing.
                    if(!inSelection && slots[cursorSlot] == args[4]
                            && (args[0] == type || type == -1)) {
                        if(flags[args[6]] != 100) {
                            removeSlot((byte) args[4]);
                            addSlot((byte) args[5]);
                            flags[args[6]] = 100;
                            nextStep = args[7];
                        }
                    }

                } else if (args[0] == 3) {//summon UI
                    if(slots[cursorSlot] == args[4]
                            && (args[0] == type || type == -1)) {
                        // args[6] selects the dialog: 300 opens state args[5] as variant 3, 200
                        // depends on flags 13 and 18, 100 checks flag 11 and item 6, larger values
                        // open variant args[6] - 100, e.g. 105 gives 5.
                        if(args[6] == 300) {
                            pendingState = (byte) args[5];
                            pendingScreen = 100;
                            dialog = new PuzzleScreen(pendingState, this, (byte) 3);
                        } else if(args[6] == 200) {
                            if(flags[13] != 0
                                    && flags[18] != 1) {

                                // Queues map 6, entry 2, at 102, 122, and image set 100 is
                                // reloaded on the next frame.
                                setLevelArgs(6, 2, 102, 122);

                                pendingState = 2;
                                pendingScreen = 100;
                                dialog = new PuzzleScreen(pendingState, this, (byte) 2);
                            } else {
                                pendingState = 2;
                                dialog = new PuzzleScreen(pendingState, this, (byte) 33);
                            }
                        } else if(args[6] == 100 &&
                                (flags[11] == 0 || !hasSlot((byte) 6))) {
                            pendingState = 2;
                            pendingScreen = 100;

                            int dialogType = 4;
                            if(flags[11] == 0) dialogType = 0;
                            dialog = new PuzzleScreen(pendingState, this, (byte) dialogType);
                        } else if(args[6] > 100) {
                            pendingState = 2;
                            pendingScreen = 100;
                            dialog = new PuzzleScreen(pendingState, this, (byte) (args[6] - 100));
                        } else if(args[6] >= 100 || args[6] == -1
                                || (args[6] != -1
                                && flags[args[6]] == 0)) {

                            pendingState = (byte) args[5];

                            // Maps the dialog state to the pendingScreen id that paintGame passes
                            // to reloadImages on the next frame.
                            if(pendingState == 3)
                                pendingScreen = 200;
                            if(pendingState == 4)
                                pendingScreen = 300;
                            if(pendingState == 0
                                    || pendingState == 5
                                    || pendingState == 6)
                                pendingScreen = 400;

                            dialog = new PuzzleScreen(pendingState, this);
                        }
                    }

                } else if (args[0] == 2) {//trigger effect on map
                    // Type 2 plays animation args[4] on the player sprite and sets the facing;
                    // item args[6] is given when not -1, and message args[7] shows only the first
                    // time.
                    if(cursorSlot == 0
                            && (args[0] == type || type == -1)) {
                        applyMapEffect(playerIndex, (byte) args[4]);

                        playerFacing = args[5];// stored in the save

                        if(args[6] != -1) {
                            // The check has to come before addSlot, since afterwards the item is
                            // always present.
                            if(!hasSlot((byte) args[6]))
                                nextStep = args[7];
                            addSlot((byte) args[6]);
                        }
                    }
                } else if (args[0] == 7) {
                    // Type 7 uses item args[4] up when flag args[6] is not yet 2 and prerequisite
                    // flag args[9] is -1 or already 2. It then sets the flag to 2, animates sprite
                    // args[7] with args[8] and may give item args[10].
                    if (!inSelection && slots[cursorSlot] == args[4]
                            && (args[0] == type || type == -1)) {
                        if (flags[args[6]] != 2
                                && (args[9] == -1 || (args[9] != -1
                                && flags[args[9]] == 2))) {
                            removeSlot((byte) args[4]);
                            nextStep = args[5];
                            flags[args[6]] = 2;
                            applyMapEffect(args[7], (byte) args[8]);

                            if (args[10] != -1) {
                                addSlot((byte) args[10]);
                            }
                        }
                    }
                } else if (args[0] == 9) {
                    // Type 9 exchanges item args[4] for args[5] once, marking flag args[6] as 1.
                    if (!inSelection && slots[cursorSlot] == args[4]
                            && (args[0] == type || type == -1)
                            && flags[args[6]] != 1) {

                        removeSlot((byte) args[4]);
                        addSlot((byte) args[5]);

                        flags[args[6]] = 1;
                        nextStep = args[7];
                    }
                }
            }
        }
        // Also reached when no row matched, so true means only that the game was running.
        return true;
    }


    /** Delegate an animation-state change to the TileMap owned by this canvas. */
    public void applyMapEffect(short sprite, byte anim) {
        map.setSpriteAnimation(sprite, anim);
    }

    public void restart() {
        // Clearing menuOpen first stops the next paint from saving again; images for the current
        // stage are loaded before the loop resumes.
        menuOpen = false;
        map.loadImages(stage);
        timer.start();
    }

    /**
     * Top-level draw dispatcher: loads a pending stage (when
     * {@code pendingScreen > -1}), switches maps, saves on menu request,
     * paints the active dialog screen (when {@code pendingState != -1}) or
     * the in-world canvas (sprites, tiles, slot row, message text).
     */
    public void paintGame(Graphics g) {

        // Handled before the running check, so a queued vibration still fires while loading or
        // paused.
        if(vibrateRequest)
        {
            vibrate();
        }
        if(!running)
            return;

        // An image reload uses up the whole frame and nothing is drawn.
        if(pendingScreen > -1)
        {
            reloadImages(pendingScreen);
            pendingScreen = -1;
            return;
        } else {
            if(!ready) {
                exitToMenu();
                return;
            }

            // A map switch replaces the TileMap and ends the frame; drawing resumes on the next
            // paint with the new map.
            if(levelPending) {
                int lastStage = stage;
                stage = levelArgs[0];

                map = new TileMap(levelArgs[0], levelArgs[1],
                        levelArgs[2], levelArgs[3]);

                levelPending = false;

                // Entering stage 5, or stage 3 from any stage but 4, plays animation 15 on sprite
                // 5 or 23 and animation 16 on the player, e.g. from stage 6 to stage 3 sprite 23
                // is used.
                if(stage == 5
                        || (lastStage != 4 && stage == 3)) {
                    map.setSpriteAnimation(stage == 5 ? (short) 5 : (short) 23, (byte) 15);
                    map.setSpriteAnimation(playerIndex, (byte) 16);
                }

                // Flags 19 and 20 make these arrival dialogs show once per game, and only the map
                // 6 one also reloads image set 100.
                if(levelArgs[0] == 1
                        && flags[19] == 0) {
                    pendingState = 2;
                    dialog = new PuzzleScreen(pendingState, this, (byte) 28);
                    flags[19] = 1;
                }

                if(levelArgs[0] == 6
                        && flags[20] == 0) {
                    flags[20] = 1;

                    pendingState = 2;
                    pendingScreen = 100;
                    dialog = new PuzzleScreen(pendingState, this, (byte) 2);
                }

                return;
            } else {
                if(menuOpen)
                {
                    // saveState hands the display to the renderer, so nothing more is drawn on
                    // this canvas.
                    saveState();
                    return;
                }

                // An open dialog replaces the world frame entirely.
                if(pendingState != -1 && dialog != null) {
                    dialog.paint(g);
                    return;
                }
            }

            map.updateSprite((short) 0);

            // Must follow any sprite update and come before drawing, since all three layers use
            // the clamped scroll.
            clampCamera();

            map.drawBackground(g,
                    scrollX, scrollY);
            map.drawTiles(g,
                    scrollX, scrollY);
            map.drawSprites(g,
                    scrollX,
                    scrollY);

            if(touchedZone != -1) {
                drawFilledClip(g, map.images[3],
                        2, 0,
                        new short[] {57, 2, 12, 12}, -1);
            }

            // On stage 2 a black 96 by 93 block covers world x 72 or 240, chosen by flag 23,
            // shifted by the scroll.
            if(stage == 2) {
                g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
                g.setColor(0);
                g.fillRect((flags[23] == 0 ? 72 : 240) - scrollX,
                        96 - scrollY,
                        96, 93);
            }


            if(nextStep != -1) {
                drawMessage(g);
            }

            // Reset only on a world frame, so the slot cursor moves at most one step per frame.
            keyRepeatOk = true;

            // Drawn last so the slot row sits over the world and any message.
            if(inSelection)
            {
                drawSlots(g, cursorSlot);
            }
        }
    }


    /**
     * Keyboard dispatch. Routes key events to the active dialog if any
     * is pending; otherwise requests saving and leaving (right soft key),
     * toggles the slot row, moves its cursor or maps the key to a
     * movement action.
     */
    public void keyPressed(int keyCode) {
        // Any key dismisses the current message and forces the next one to be measured again.
        nextStep = -1;
        textRows = -1;

        if(pendingState != -1) {
            // The dialog decides when it is finished; on true, states 0, 2, 3 and 4 reload the
            // stage images, which also sets running.
            if(dialog.onKey(keyCode)) {
                if(dialog.getState() == 0 || dialog.getState() == 2
                        || dialog.getState() == 3 || dialog.getState() == 4)
                    reloadImages(stage);

                pendingState = -1;
                dialog = null;
            }
            return;
        }

        // The right soft key sets menuOpen only. The actual save happens on the next paint.
        if(keyCode == KEY_SOFT_RIGHT && !playerAnimating) {//menu
            menuOpen = true;
            return;
        }

        // Fire or 5 opens the row with the cursor on the first slot, or closes it and acts on the
        // chosen item.
        if(keyCode == KEY_NUM5
                || keyCode == KEY_FIRE) {//selezione
            if(!inSelection) {
                cursorSlot = 0;
                inSelection = true;
            } else {
                inSelection = false;
                // Closing the slot row uses the chosen item: it runs the triggers at touchedZone,
                // playerFacing with type -1, which matches every trigger type.
                processTrigger(stage, touchedZone, playerFacing, -1);
            }
        }

        // Closing the row clears inSelection first, so the same key press is also looked up in
        // keyMap here; the first matching row wins.
        if (!inSelection) {
            for(int i = 0; i<AnimationData.keyMap.length; i++) {
                if(keyCode == AnimationData.keyMap[i][0]) {
                    pressedAction = AnimationData.keyMap[i][1];
                    return;
                }
            }

        } else {
            if(keyRepeatOk && (keyCode == KEY_NUM4 || keyCode == KEY_LEFT)) {//Sx
                // Clamps at 0: a step left from 0 reaches -1 and is undone.
                if ((--cursorSlot) < 0)
                    cursorSlot++;

                keyRepeatOk = false;
            }

            if(keyRepeatOk && (keyCode == KEY_NUM6 || keyCode == KEY_RIGHT)) {//Dx
                cursorSlot++;

                // Clamps at slotCount - 1, e.g. with two items a step right from 1 is undone.
                if (cursorSlot >= slotCount)
                    cursorSlot--;

                keyRepeatOk = false;
            }
        }
    }

    public void keyReleased(int keycode) {
        // Clears the action on any release, even of a key other than the one that set it.
        pressedAction = 0;
    }

    private void drawMessage(Graphics g) {
        // The first draw after a key press only learns the row count; the box below then covers
        // that text and it is drawn again on top.
        if(textRows == -1)
            textRows = renderer.drawText(g,
                    AnimationData.messages[nextStep], 5, 4, 1);

        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        g.setColor(255, 255, 255);
        // Box height grows 8 pixels per row plus 2, e.g. 3 rows give 26.
        g.fillRect(2, 2,
                gameMIDlet.screenWidth - 5, 2 + textRows * 8);

        g.setColor(0, 0, 0);
        g.drawRect(2, 2,
                gameMIDlet.screenWidth - 5, 2 + textRows * 8);

        renderer.drawText(g,
                AnimationData.messages[nextStep], 5, 4, 1);
    }

    private void clampCamera() {
        int minX = 0;
        int minY = 0;

        // Puts the target 50 pixels from the left and 80 from the top of the screen before
        // clamping.
        scrollX = targetX - 50;

        scrollY = targetY - 80;

        // The upper clamps run last, so on a map smaller than the screen they win and scroll goes
        // negative, e.g. a 120 pixel wide map on a 132 pixel screen gives -12.
        if(scrollX < minX) scrollX = minX;
        if(scrollY < minY) scrollY = minY;

        if(scrollX > map.mapWidth - gameMIDlet.screenWidth)
            scrollX = map.mapWidth - gameMIDlet.screenWidth;

        if(scrollY > map.mapHeight - gameMIDlet.screenHeight)
            scrollY = map.mapHeight - gameMIDlet.screenHeight;
    }

    private void drawSlots(Graphics g, int offset) {
        int z = 0;
        // Shows a window of seven boxes that slides once the cursor passes index 6, e.g. cursor 9
        // gives z 3, so slots 3 to 9 are shown and box 6 is red.
        if(offset > 6) z = (offset - 6);

        for(int i = 0; i<7; i++) {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

            g.setColor(offset == i+z ? 0xff0000 : 0xeeeeee);

            g.fillRect( 4 + i * 18, gameMIDlet.screenHeight - 17, 16, 16);

            g.setColor(0);
            g.drawRect( 4 + i * 18, gameMIDlet.screenHeight - 17, 15, 15);

            // Empty slots draw just the box; an item id picks the icon frame passed to
            // drawClippedOffset.
            if(slots[i+z] != -1) {
                drawClippedOffset(g, map.images[3],
                        slots[i+z], 6 + i * 18, gameMIDlet.screenHeight - 16,
                        new short[] {57, 0, 12, 14});
            }
        }
    }

    public void drawLevelSelect(Graphics g, int offset) {
        g.setColor(0x888888);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        int offsetY = (gameMIDlet.screenHeight - 60)/2;

        g.setColor(0);
        g.drawRect(0, offsetY -1,
                gameMIDlet.screenWidth, 61);

        PuzzleCanvas.drawFilledClip(g,
                map.images[0],
                0, offsetY,
                new short[] {0, 0, 132, 60}, -1);

        PuzzleCanvas.drawFilledClip(g,
                map.images[3],
                gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + 1 - blinkPhase,
                new short[] {0, 10, 8, 4}, -1);

        blinkPhase = 1 - blinkPhase;
        PuzzleCanvas.drawFilledClip(g,
                map.images[3],
                8 + blinkPhase, gameMIDlet.screenHeight - 11 + blinkPhase,
                new short[] {41, 0, 16, 8}, -1);

        for(int i = 0; i<3; i++) {
            // The first entry is shown only once flag 14 is set; the other two are always drawn.
            if((i == 0 && flags[14] != 0) || i != 0) {
                PuzzleCanvas.drawClippedOffset(g,
                        map.images[3],
                        offset == i ? 1 : 0,
                        AnimationData.menuPositions[i*2],
                        offsetY + AnimationData.menuPositions[i*2+1],
                        new short[] {0, 0, 10, 10});

                // This first drawText fills renderer.textWidth, which sizes the white label box
                // drawn next; the text is then drawn again over the box.
                renderer.drawText(g,
                        AnimationData.messages[i+6],
                        AnimationData.menuPositions[i*2] + 2 + 10,
                        AnimationData.menuPositions[i*2+1] + 2 + offsetY,
                        5);

                g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
                g.setColor(0xffffff);

                g.fillRect(AnimationData.menuPositions[i*2] + 10,
                        AnimationData.menuPositions[i*2+1] + offsetY + 1 - 5,
                        renderer.textWidth + 3, 8);
                g.setColor(0);

                g.drawRect(AnimationData.menuPositions[i*2] + 10,
                        AnimationData.menuPositions[i*2+1] + offsetY + 1 - 5,
                        renderer.textWidth + 3, 8);

                renderer.drawText(g,
                        AnimationData.messages[i+6],
                        AnimationData.menuPositions[i*2] + 2 + 10,
                        AnimationData.menuPositions[i*2+1] + 2 + offsetY - 5,
                        3);
            }
        }
    }

    public void drawProgress(Graphics g,
                             int xOffset, int yOffset,
                             int previousPercent, int cursorPosition,
                             byte[] locks, byte[] indexes) {
        short[][] items = {{26, 102, 17, 45}, {0, 146, 19, 11}, {44, 105, 8, 6}, {44, 145, 23, 11}};

        int percent = previousPercent;

        // Fill height out of 32 pixels, e.g. 50 percent gives 16; above 100 it is capped at 32.
        int rr = 32 * percent/100;
        if(percent > 100) rr = 32;

        g.setFont(AnimationData.font);
        String text = percent + "%";

        g.setColor(0x6494f4);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        g.setColor(0xa42000);
        g.fillRect(xOffset + 17, yOffset + 9, 58, 40);

        g.setColor(0x000000);
        g.drawRect(xOffset + 16,yOffset + 9, 58, 40);
        g.fillRect(xOffset + 10,yOffset + 11, 60, 1);

        PuzzleCanvas.drawFilledClip(g, map.images[0], xOffset, yOffset + 6, items[0], -1);
        PuzzleCanvas.drawFilledClip(g, map.images[0], xOffset + 60, yOffset + 6, items[1], -1);
        PuzzleCanvas.drawFilledClip(g, map.images[0], xOffset + 70, yOffset + 45, items[2], -1);
        PuzzleCanvas.drawFilledClip(g, map.images[0], xOffset + 28, yOffset + 1, items[3], -1);

        blinkPhase = 1 - blinkPhase;

        PuzzleCanvas.drawFilledClip(g,
                map.images[3],
                gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + blinkPhase,
                new short[] {0, 10, 8, 4}, -1);

        // Exactly 100 shows the confirm icon and a green fill; below is yellow, above is red.
        if(percent == 100) {
            PuzzleCanvas.drawFilledClip(g,
                    map.images[3],
                    8 + blinkPhase, gameMIDlet.screenHeight - 13 + blinkPhase,
                    new short[] {31, 0, 10, 10}, -1);
            g.setColor(0xff00);
        } else {
            if (percent < 100)
                g.setColor(0xffff00);
            else
                g.setColor(0xff0000);
        }

        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        // The fill grows upward from the bottom of a 32 pixel area by starting rr pixels above it.
        g.fillRect(xOffset + 15,yOffset + 14 + (32 -rr),
                55, rr);

        g.setColor(0);
        g.drawString(text, gameMIDlet.screenWidth /2, yOffset + 24, Graphics.TOP | Graphics.HCENTER);

        // indexes and locks must hold at least ten entries each.
        for(int i = 0; i < 10; i++) {
            byte index = indexes[i];

            byte[] x = AnimationData.listEntries[index];

            // Writes into the shared AnimationData.listEntries rows, so the cursor marker stays in
            // those arrays after this paint.
            if(cursorPosition == i)
                x[0] = 3;
            else
                x[0] = 2;

            int xx = 10;
            int uu = i * 9 + 44 + yOffset + 8;

            // For an unlocked entry the first draw measures the text, then xx moves so the second
            // draw ends 10 pixels from the right edge.
            if(locks[i] == 0) {
                renderer.drawText(g, x, xx, uu, 5);
                xx = gameMIDlet.screenWidth - renderer.textWidth - 10;
            }
            renderer.drawText(g, x, xx, uu, 0);
        }
    }

    public void drawStageIntro(Graphics g, int offset) {
        short[][] items = {{0, 0, 132, 60}, {0, 60, 132, 60}, {0, 120, 132, 60}, {0, 180, 132, 60}, {0, 0, 132, 60}};
        byte[] indexes = {0x1e, 0x20, 0x22, 0x2d, 0x1f};

        g.setColor(0x888888);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        int offsetY = (gameMIDlet.screenHeight - 60)/2;

        g.setColor(0);
        g.drawRect(0, offsetY - 1,
                gameMIDlet.screenWidth, 61);

        PuzzleCanvas.drawFilledClip(g,
                map.images[3],
                gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 6 + 1 - blinkPhase,
                new short[] {0, 10, 8, 4}, -1);

        blinkPhase = 1 - blinkPhase;

        // Offsets 0 to 4 pick a picture band and message through the local tables; larger offsets
        // show messages[offset] directly on a plain band.
        if(offset < 5) {
            // Drawn once below the band only to count rows; the layout below is then centred on
            // that count.
            int rows = renderer.drawText(g,
                    AnimationData.messages[indexes[offset]], 5, offsetY + 62, 5);

            // Centres the 60 pixel picture, its 4 pixel gap and the text rows, e.g. a 176 pixel
            // screen and 3 rows give (176 - 91) / 2 = 42.
            int startOffset = (gameMIDlet.screenHeight - (4 + 60 + rows * 9))/2;

            PuzzleCanvas.drawFilledClip(g,
                    map.images[0],
                    0, startOffset,
                    items[offset], -1);

            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.setColor(0);
            g.drawRect(0, startOffset - 1,
                    gameMIDlet.screenWidth, 60 + 4 + rows * 9);

            g.setColor(0xffffff);
            g.fillRect(0, startOffset + 60,
                    gameMIDlet.screenWidth, 3 + rows * 9);

            renderer.drawText(g,
                    AnimationData.messages[indexes[offset]], 2, startOffset + 60 + 4, 4);
        } else {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.setColor(0xffffff);

            g.fillRect(0, offsetY,
                    gameMIDlet.screenWidth, 60);

            renderer.drawText(g,
                    AnimationData.messages[offset], 2, 59, 4);
        }
    }

    public void drawGrid(Graphics g,
                         int offsetX, int offsetY,
                         int columnsCount, int rowsCount,
                         byte[][] selected,
                         boolean includeButtons) {
        g.setColor(0x888888);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        g.setColor(0xeeeeee);
        g.drawRect(offsetX - 1,
                offsetY - 1,
                86, 86);
        g.setColor(0);
        g.fillRect(offsetX - 2,
                offsetY - 2,
                87, 87);

        if(includeButtons)
            PuzzleCanvas.drawFilledClip(g,
                    map.images[3],
                    8 + blinkPhase, gameMIDlet.screenHeight - 13 + blinkPhase,
                    new short[] {31, 0, 10, 10}, -1);

        PuzzleCanvas.drawFilledClip(g,
                map.images[3],
                gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + 1 - blinkPhase,
                new short[] {0, 10, 8, 4}, -1);

        blinkPhase = 1 - blinkPhase;

        // selected must be at least 4 by 4; the cell at (columnsCount, rowsCount) is then drawn
        // again with value 100 as the cursor.
        for(int i = 0; i<4; i++) {
            for(int j = 0; j<4; j++) {
                drawCell(g,
                        offsetX, offsetY,
                        i, j,
                        selected[i][j]);
            }
        }

        drawCell(g,
                offsetX, offsetY,
                columnsCount, rowsCount, 100);
    }

    private void drawCell(Graphics g, int offsetX, int offsetY,
                          int i, int j, int value) {
        short[] k = {0, 0, 20, 20};

        int x = offsetX + i*21;
        int y = offsetY + j*21;

        // Value 100 is the cursor image; any other value is a piece of a 4 by 4 picture with 20
        // pixel cells, e.g. 5 takes x 20, y 20.
        if(value == 100) {
            PuzzleCanvas.drawFilledClip(g,
                    map.images[2],
                    x, y,
                    new short[] {474, 0, 20, 20}, -1);
        } else {
            k[0] = (short) ((value % 4) * 20);
            k[1] = (short) ((value / 4) * 20);
            PuzzleCanvas.drawFilledClip(g,
                    map.images[0],
                    x, y,
                    k, -1);
        }
    }

    public void drawPuzzleBoard(Graphics g, int offsetX, int offsetY,
                                int i , int j, byte[][] selected,
                                boolean includeButtons, int time) {
        g.setColor(0x888888);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        g.setColor(0xeeeeee);
        g.drawRect(offsetX - 1,
                offsetY + 91,
                107,
                5);
        g.drawRect(offsetX - 1,
                offsetY - 1,
                107, 86);

        g.setColor(0);
        g.drawRect(offsetX - 2,
                offsetY + 90,
                107, 5);
        g.fillRect(offsetX - 2,
                offsetY - 2,
                108, 87);

        PuzzleCanvas.drawFilledClip(g,
                map.images[0],
                offsetX - 1,
                offsetY + 91,
                new short[] {106, 20, 106, 4}, -1);

        if(time != -1) {
            // Timer bar width, e.g. time 0 gives 106 pixels (the full bar) and 30000 gives 53,
            // drawn over the empty bar.
            short k = (short) ((60000 - time) / 566);

            PuzzleCanvas.drawFilledClip(g,
                    map.images[0],
                    offsetX - 1, offsetY + 91,
                    new short[] {0, 20, k, 4}, -1);
        }

        if(includeButtons)
            PuzzleCanvas.drawFilledClip(g,
                    map.images[3],
                    8 + blinkPhase, gameMIDlet.screenHeight - 13 + blinkPhase,
                    new short[] {31, 0, 10, 10}, -1);

        PuzzleCanvas.drawFilledClip(g,
                map.images[3],
                gameMIDlet.screenWidth - 15, gameMIDlet.screenHeight - 8 + 1 - blinkPhase,
                new short[] {0, 10, 8, 4}, -1);

        blinkPhase = 1 - blinkPhase;

        // selected must be at least 5 by 4; a cursor at (i, j) is drawn on top only when both are
        // set.
        for(int x = 0; x<5; x++) {
            for(int y = 0; y<4; y++) {
                drawTile(g,
                        offsetX, offsetY,
                        x, y,
                        selected[x][y]);
            }
        }

        if(i != -1 && j != -1) {
            drawTile(g,
                    offsetX, offsetY,
                    i, j, 200);
        }
    }

    private void drawTile(Graphics g, int offsetX, int offsetY,
                          int x, int y, int value) {
        short[] k = {0, 0, 20, 20};

        int xx = offsetX + x*21;
        int yy = offsetY + y*21;

        // 70 to 79 and 10 to 19 draw a 10 pixel wide half piece 5 pixels in, at source x 260 plus
        // 10 per step, e.g. 13 takes 290; the 20s and 80s use 240 and the 30s and 90s use 220.
        if(value >= 70 && value < 100) {
            k[0] = 220;

            if(value >= 80 && value < 90)
                k[0] = 240;
            if(value >= 70 && value < 80) {
                k[0] = (short) (260 + (value - 70) * 10);
                k[2] = 10;
                PuzzleCanvas.drawFilledClip(g, map.images[0], xx+5, yy, k, -1);
            } else {
                PuzzleCanvas.drawFilledClip(g, map.images[0], xx, yy, k, -1);
            }
        } else if(value >= 10 && value < 40) {
            k[0] = 220;

            if(value >= 20 && value < 30)
                k[0] = 240;
            if(value >= 10 && value < 20) {
                k[0] = (short) (260 + (value - 10) * 10);
                k[2] = 10;
                PuzzleCanvas.drawFilledClip(g, map.images[0], xx+5, yy, k, -1);
            } else {
                PuzzleCanvas.drawFilledClip(g, map.images[0], xx, yy, k, -1);
            }
        } else if(value == 200) {
            PuzzleCanvas.drawFilledClip(g, map.images[2],
                    xx, yy, new short[] {474, 0, 20, 20}, -1);
        } else {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

            // Values below 10 take source x value * 20, e.g. 4 takes 80; the rest (40 to 69 and
            // values of 100 or more except 200) take 200.
            if(value < 10) {
                k[0] = (short) (value * 20);
                PuzzleCanvas.drawFilledClip(g,
                        map.images[0],
                        xx, yy,
                        k, -1);
            } else {
                k[0] = 200;
                PuzzleCanvas.drawFilledClip(g,
                        map.images[0],
                        xx, yy,
                        k, -1);
            }
        }
    }

    public void drawPath(Graphics g, int syze) {
        // -1 draws nothing and queues image set 100 for the next paint.
        if(syze == -1) {
            pendingScreen = 100;
            return;
        }

        g.setColor(0x888888);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);

        int offset = (gameMIDlet.screenHeight - 60)/2;
        g.setColor(0);
        g.drawRect(0, offset - 1,
                gameMIDlet.screenWidth, 61);

        g.setColor(0xf7f7a8);
        g.fillRect(0, offset,
                gameMIDlet.screenWidth, 60);

        g.setColor(0);

        PuzzleCanvas.drawFilledClip(g, map.images[0],
                0, offset,
                new short[] {0, 60, 132, 60}, -1);

        int x = 10;
        int y = 20;

        // Each step adds to the previous point starting from (10, 20) on the band, e.g. steps (3,
        // 1) and (3, -1) draw dots at (13, 21) and (16, 20); pathSteps must hold at least syze
        // rows.
        for(int i = 0; i<syze; i++) {

            x += pathSteps[i][0];
            y += pathSteps[i][1];

            g.fillRect(x, y+offset, 2, 2);
        }
    }

    public void addSlot(byte item) {
        // Duplicates are ignored, so an item appears at most once and keeps the position it was
        // first added at.
        if(!hasSlot(item))
            slots[slotCount++] = item;
    }

    public void removeSlot(byte item) {
        // Scans down from index slotCount and shifts later items left over the match, e.g. [0, 10,
        // 5] with count 3 minus 10 becomes [0, 5] with count 2. An absent item changes nothing.
        for(int i = slotCount + 1; i>0; i--) {
            if(slots[i-1] == item) {
                for(int j = i-1; j<slotCount; j++)
                    slots[j] = slots[j+1];

                slots[slotCount] = -1;
                slotCount--;
                return;
            }
        }
    }

    private boolean hasSlot(byte item) {
        // Only the packed front of the array is searched.
        for(int i = 0;i<slotCount; i++) {
            if(slots[i] == item) {
                return true;
            }
        }
        return false;
    }

    private void reloadImages(int mapId) {
        // Clearing running during the load makes paintGame and processTrigger idle; setting it
        // afterwards also starts a game that was not yet running.
        running = false;
        timer.stop();
        map.loadImages(mapId);
        timer.start();
        running = true;
    }

    public void vibrate() {
        // Vibrates for 200 milliseconds only when the second toggle is 0, but clears the request
        // either way so each request fires at most once.
        if (GameScreen.toggles[1] == 0)
            Display.getDisplay(midlet).vibrate(200);

        vibrateRequest = false;
    }
}
