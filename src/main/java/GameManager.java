/*
 * Runs the whole game on one canvas. A thread calls tick about every 66 ms while holding the
 * instance lock, and the key callbacks and paint take the same lock. Each tick latches the key
 * events gathered since the last tick, advances any pending state change through delay, fade-out,
 * entry and fade-in, runs the screen of the current state, and steps the fade and the shake. The
 * constructor reads game.dat into items, tasks and drop tables. Entering the new-game or
 * map-change state reads map<n>.dat into the grids, actors, scripts and texts, and places the
 * player from the warp fields. saveGame writes this state to a record store, and loadGame reads it
 * back before the next map load.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game: its loop, states, keys, map, camera, actors, player, items, tasks, dialogs, menu and
 * saves. There is one instance, made by GameMIDlet; nearly everything is static, as Actor reads it.
 */
public final class GameManager extends Canvas implements Runnable {
    /**
     * States 4 and 10 never stay in gameState: enterState turns them into a map load that ends in
     * STATE_PLAY.
     */
    public static final int STATE_TITLE = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_GAME_OVER = 2;
    public static final int STATE_NEW_GAME = 4;
    public static final int STATE_CHANGE_MAP = 10;
    public static final int STATE_RESULTS = 21;

    /**
     * One bit per key, so several keys can be held at once; keyBit also hands out 256 to 8192 for
     * keys 1, 3, 7, 9, star and pound.
     */
    public static final int KEY_LEFT = 1;
    public static final int KEY_RIGHT = 2;
    public static final int KEY_UP = 4;
    public static final int KEY_DOWN = 8;
    public static final int KEY_FIRE = 16;
    public static final int KEY_BACK = 32;
    public static final int KEY_MENU = 64;

    /**
     * Bag cap checked by addItem; gold items bypass it.
     */
    public static final int MAX_ITEM_COUNT = 99;
    public static final int SAVE_SLOTS = 3;

    /**
     * 66 ms gives about 15 ticks a second; run sleeps for whatever the tick left over, but at
     * least 5 ms.
     */
    private static final int TICK_MILLIS = 66;
    /**
     * fadeLevel runs from 0 (clear) to 8 (black), one step per tick, so a full fade takes 8 ticks.
     */
    private static final int FADE_STEPS = 8;
    /**
     * paintPlay picks a cell's colour from the low 4 bits of its ground byte, so any byte value
     * maps into these 16 entries.
     */
    private static final int[] PALETTE = {
            0x000000, 0x3a2a1a, 0x6b8e23, 0x8fbc5a, 0xa0522d, 0xc2a370, 0x808080, 0x505050,
            0x2f4f4f, 0x4682b4, 0xdeb887, 0x556b2f, 0x8b4513, 0xcdb38b, 0x696969, 0xffffff};
    private static final String[] SKILL_NAMES = {"旋风斩", "疾风突", "震地击", "剑气波"};

    /**
     * Set by the constructor; static helpers such as show, fadeIn and openShop go through it, so
     * they need the constructor to have run.
     */
    private static GameManager instance;
    private static final Random RANDOM = new Random();

    private final GameMIDlet midlet;
    private boolean running = true;
    /**
     * True while a fade runs: fadeIn and fadeOut set it and stepFade clears it when the fade ends.
     */
    public boolean scriptPaused;
    public Menu menu = new Menu();
    private Dialog dialog;
    public String message;
    /**
     * showMessage sets this to 30, tickPlay counts it down, and paint draws the message while it
     * is above zero.
     */
    public int messageTimer;

    // Game state and the change that is waiting for its delay and fade.
    public static int gameState = STATE_TITLE;
    /**
     * -1 means no change is pending; stateMode holds the mode bits and stateDelay the ticks left
     * before the fade.
     */
    private static int nextGameState = -1;
    private static int stateMode;
    private static int stateDelay;
    /**
     * The cursor of the title menu; titleSlots switches the menu from new/continue to the three
     * save slots.
     */
    private static int titleIndex;
    private static boolean titleSlots;
    /**
     * Counts every tick; stepShake uses its low bit to flip the shake direction, and the rain
     * positions advance with it.
     */
    private static int tickCount;

    // Keys: held, pressed and released this tick, and the events since the last tick.
    private static int keysDown;
    /**
     * keyPressed and keyReleased only write keysDown and the new* bits; tick copies new* into
     * keysPressed and keysReleased and clears them, so a press is seen on exactly one tick.
     */
    private static int keysPressed;
    private static int keysReleased;
    private static int newPressed;
    private static int newReleased;

    // Actors.
    public static Actor[] actorsById = new Actor[0];
    public static int actorSlotCount;
    public static int fixedActorCount;
    /**
     * Rebuilt by onVisibilityChanged; the play loop and paintPlay only walk the first activeCount
     * entries.
     */
    public static Actor[] activeActors = new Actor[0];
    public static int activeCount;
    public static EffectList bossList = new EffectList();
    public static short[] spawnBoxes = new short[0];
    public static Actor portraitActor;
    public static Actor cameraTarget;
    public static Actor pendingScriptActor;
    /**
     * Lazily filled caches indexed by sprite type and image id, so both must stay below 256.
     */
    public static SpriteInfo[] spriteInfos = new SpriteInfo[256];
    public static Image[] images = new Image[256];
    public static int[] imageRefCounts = new int[256];

    // Map.
    public static int currentMapIndex = -1;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * The grid size in cells and the cell size in pixels; mapWidth and mapHeight are derived from
     * them in readMap.
     */
    private static int cols;
    private static int rows;
    private static int tileW;
    private static int tileH;
    public static boolean isometric;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    /**
     * One byte per cell, indexed row * cols + col; ground holds colours and mapFlags holds
     * walkability.
     */
    private static byte[] ground = new byte[0];
    private static byte[] mapFlags = new byte[0];
    /**
     * Triples of (x, y, facing-left flag), one per spawn point of the map.
     */
    private static short[] spawnPoints = new short[0];
    public static short[] scriptIds = new short[0];
    /**
     * scripts[i] holds the steps of script scriptIds[i]; each step is an array of shorts.
     */
    public static short[][][] scripts = new short[0][][];
    public static String[] texts = new String[0];
    public static int answerRow;
    public static int answerColumn;
    public static int puzzleRow;
    public static int puzzleColumn;
    /**
     * 64 shared values that dialog answers and setSwitch write; all of them are saved and loaded
     * with a game.
     */
    public static short[] scriptVars = new short[64];
    public static boolean sceneReady;

    // Map changes.
    public static int warpMapIndex;
    public static int warpSpawnIndex;
    public static int spawnIndex;
    /**
     * -1 means no explicit position; readMap then fills the position from a spawn point when a map
     * change or same-place warp is pending.
     */
    public static int warpX = -1;
    public static int warpY = -1;
    public static boolean warpFacingLeft;
    public static boolean changingMap;
    public static boolean samePlaceWarp;
    /**
     * Set by loadGame and consumed by the next readMap, which applies the saved level's stats and
     * then clears it.
     */
    public static boolean restoringSave;
    public static int savedLevel;
    public static int savedHp;
    public static int savedMp;
    public static int savedMaxHp;
    public static int savedMaxMp;

    // Camera and screen effects.
    private static int cameraX;
    private static int cameraY;
    public static boolean cameraLocked;
    /**
     * -1 means no scroll is running; otherwise this is the target cameraX of the running scroll.
     */
    private static int scrollX = -1;
    private static int scrollSpeed;
    private static int scrollDelay;
    /**
     * Shake offsets set by stepShake each tick and added to map drawing in paintPlay.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int shakeNormal = 0;
    public static int shakeStrong = 1;
    private static int shakeAmount;
    private static int shakeMode;
    private static int shakeTicks;
    private static boolean quake;
    private static boolean raining;
    private static boolean letterbox;
    private static int letterboxHeight;
    /**
     * fadeStep is -1 (fading in), 0 (idle) or 1 (fading out); stepFade adds it to fadeLevel each
     * tick.
     */
    private static int fadeLevel;
    private static int fadeStep;
    private static Player music;
    public static boolean cutsceneMode;
    public static boolean storyMode;
    public static boolean attackLocked;
    public static boolean talking;
    public static boolean tutorialEnabled = true;
    public static boolean gameOver;

    // Player.
    public static int playerType = 34;
    public static int exp;
    public static int nextLevelExp;
    public static int levelUpCount;
    public static int skillPoints;
    public static int skillSlots;
    public static int[] skills = new int[4];
    public static int playerAttack;
    public static int baseCritical;
    public static int bonusCritical;
    public static int baseDodge;
    public static int bonusDodge;
    public static boolean powerBuff;
    private static int powerTimer;
    public static int rageGauge;
    public static int comboCount;
    public static int comboTimer;
    public static int maxCombo;
    public static int attackChainTimer;
    public static boolean attackChainActive;
    /**
     * Counted per actor type; readMap clears them, and the results screen shows their sum.
     */
    public static int[] killCounts = new int[256];

    // Items and tasks.
    public static DropEntry[] items = new DropEntry[0];
    /**
     * Slot i holds the worn item of kind i + 3, so slot 0 is the weapon that getWeapon returns.
     */
    public static Accessory[] equipment = new Accessory[3];
    public static int[] quickSlots = new int[2];
    public static int gold;
    public static DropTable[] dropTables = new DropTable[0];
    public static Task[] tasks = new Task[0];
    /**
     * One bit per unlocked feature; pendingUnlock is -1 when no purchase is waiting.
     */
    private static int unlocks;
    private static int pendingUnlock = -1;

    public static Hud hud = new Hud();

    /**
     * Reads game.dat in a fixed order: an item count and the items, a task count and the tasks,
     * then a drop-table count and the tables. Any read error or missing file escapes as an
     * exception to GameMIDlet.
     */
    public GameManager(GameMIDlet midlet) throws Exception {
        instance = this;
        this.midlet = midlet;
        DataInputStream in = open("/game.dat");
        items = new DropEntry[in.readShort()];
        for (int i = 0; i < items.length; ++i) {
            String name = in.readUTF();
            int kind = in.readByte();
            // Kinds 3 to 5 become Accessory, which is what lets useItem and loadGame cast
            // equipment items to Accessory.
            DropEntry item = kind >= 3 && kind <= 5 ? new Accessory() : new DropEntry();
            item.id = i;
            item.name = name;
            item.kind = kind;
            item.spriteType = in.readByte();
            item.price = in.readShort();
            item.value = in.readShort();
            // All six stats are read for every item to keep the stream aligned, but only equipment
            // keeps them.
            for (int j = 0; j < 6; ++j) {
                short stat = in.readShort();
                if (item instanceof Accessory) {
                    ((Accessory) item).stats[j] = stat;
                }
            }
            items[i] = item;
        }
        tasks = new Task[in.readShort()];
        for (int i = 0; i < tasks.length; ++i) {
            Task task = new Task();
            task.id = i;
            task.name = in.readUTF();
            task.text = in.readUTF();
            task.gold = in.readShort();
            task.exp = in.readShort();
            tasks[i] = task;
        }
        dropTables = new DropTable[in.readShort()];
        for (int i = 0; i < dropTables.length; ++i) {
            DropTable table = new DropTable();
            // Read unsigned, so actor types 128 to 255 stay positive.
            table.actorType = in.readUnsignedByte();
            table.drops = new short[in.readByte()];
            for (int j = 0; j < table.drops.length; ++j) {
                table.drops[j] = in.readShort();
            }
            dropTables[i] = table;
        }
        in.close();
        // Id -1 and type 4; Dialog reuses this actor to draw the portrait of a talk or portrait
        // dialog.
        portraitActor = new Actor().initFromSpawn(-1, 4, 0);
    }

    public static GameManager getInstance() {
        return instance;
    }

    private static DataInputStream open(String name) throws Exception {
        java.io.InputStream stream = GameManager.class.getResourceAsStream(name);
        // getResourceAsStream returns null for a missing resource; throwing here puts the file
        // name into the error raised by the constructor, readMap and getSpriteInfo.
        if (stream == null) {
            throw new Exception("missing " + name);
        }
        return new DataInputStream(stream);
    }

    // ---------------------------------------------------------------- loop and states

    public final void run() {
        // The tick runs under the same lock as the key callbacks and paint, so neither one sees a
        // half-done tick; repaint only requests a paint and is called outside the lock.
        while (this.running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                this.tick();
            }
            this.repaint();
            // Fills the tick out to 66 ms: a 20 ms tick sleeps 46 ms, while a 70 ms tick gives -4
            // and sleeps the 5 ms minimum instead.
            long wait = TICK_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                this.running = false;
            }
        }
        // Reached after setRunning(false) or an interrupt: the music stops and the runtime is told
        // the app has ended.
        playMusic(-1);
        this.midlet.notifyDestroyed();
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void setRunning(boolean on) {
        this.running = on;
    }

    /**
     * One tick of the game, about 15 a second.
     */
    public final void tick() {
        // Latches the events gathered since the last tick, so every reader in this tick sees the
        // same pressed and released bits.
        keysPressed = newPressed;
        keysReleased = newReleased;
        newPressed = 0;
        newReleased = 0;
        ++tickCount;
        // Only one branch runs per tick: count down the delay, then keep fading out while mode bit
        // 0 asks for it, then, once no fade is running (fadeStep == 0), enter the state and start
        // a fade-in. With mode 3 this takes 10 delay ticks, 8 fade ticks and one entry tick.
        if (nextGameState >= 0 && stateDelay > 0) {
            --stateDelay;
        } else if (nextGameState >= 0 && (stateMode & 1) != 0 && fadeLevel < FADE_STEPS) {
            fadeOut();
        } else if (nextGameState >= 0 && fadeStep == 0) {
            int next = nextGameState;
            nextGameState = -1;
            this.enterState(next);
            if ((stateMode & 1) != 0) {
                fadeIn();
            }
        }
        // The results and game-over screens wait for FIRE; game over jumps to the title directly,
        // without a fade.
        switch (gameState) {
            case STATE_TITLE:
                this.tickTitle();
                break;
            case STATE_PLAY:
                this.tickPlay();
                break;
            case STATE_RESULTS:
                if (isKeyPressed(KEY_FIRE)) {
                    gameState = STATE_PLAY;
                }
                break;
            case STATE_GAME_OVER:
                if (isKeyPressed(KEY_FIRE)) {
                    gameState = STATE_TITLE;
                    titleIndex = 0;
                    titleSlots = false;
                }
                break;
            default:
                break;
        }
        // Fade and shake advance in every state, including the title screen.
        stepFade();
        stepShake();
    }

    /**
     * Changes the game state. Mode bit 1 waits a short moment first, bit 0 then fades out before
     * the change and in after it.
     */
    public final void changeState(int state, int mode, Object unused) {
        // A new call replaces any change still pending; the third argument is ignored.
        nextGameState = state;
        stateMode = mode;
        // Mode bit 1 gives a 10-tick wait, about two thirds of a second.
        stateDelay = (mode & 2) != 0 ? 10 : 0;
    }

    /**
     * New game resets the title and warp flags and loads warpMapIndex; a map change loads the
     * target map, or reloads the current one when changingMap is off; any other state is set
     * directly.
     */
    private void enterState(int state) {
        switch (state) {
            case STATE_NEW_GAME:
                titleSlots = false;
                titleIndex = 0;
                changingMap = false;
                samePlaceWarp = false;
                gameOver = false;
                this.loadMap(warpMapIndex);
                break;
            case STATE_CHANGE_MAP:
                this.loadMap(changingMap ? warpMapIndex : currentMapIndex);
                break;
            default:
                gameState = state;
                break;
        }
    }

    /**
     * Hides the scene while the map is read, so tickPlay and paintPlay skip it; the open dialog
     * and menu are dropped, and I/O errors are rethrown with the map number.
     */
    private void loadMap(int index) {
        setSceneReady(false);
        this.dialog = null;
        this.menu.close();
        cutsceneMode = false;
        storyMode = false;
        try {
            readMap(index);
        } catch (Exception e) {
            throw new RuntimeException("map" + index + ": " + e);
        }
        gameState = STATE_PLAY;
        setSceneReady(true);
    }

    /**
     * The fields of map<index>.dat are read strictly in order, so the header, grids, spawn points,
     * actors, scripts and texts must keep this sequence.
     */
    private static void readMap(int index) throws Exception {
        DataInputStream in = open("/map" + index + ".dat");
        cols = in.readShort();
        rows = in.readShort();
        tileW = in.readUnsignedByte();
        tileH = in.readUnsignedByte();
        isometric = in.readByte() == 1;
        boundLeft = in.readShort();
        boundTop = in.readShort();
        boundRight = in.readShort();
        boundBottom = in.readShort();
        int mapMusic = in.readByte();
        answerRow = in.readByte();
        answerColumn = in.readByte();
        ground = new byte[cols * rows];
        in.readFully(ground);
        mapFlags = new byte[cols * rows];
        in.readFully(mapFlags);
        // An isometric map's bounding box spans (cols + rows) half-cells: 10 columns and 6 rows of
        // 32x16 cells give 256 x 128 px.
        mapWidth = isometric ? (cols + rows) * tileW / 2 : cols * tileW;
        mapHeight = isometric ? (cols + rows) * tileH / 2 : rows * tileH;
        // A byte count of points, three values each; the third value of each triple is read as a
        // byte and the other two as shorts.
        spawnPoints = new short[in.readByte() * 3];
        for (int i = 0; i < spawnPoints.length; ++i) {
            spawnPoints[i] = i % 3 == 2 ? in.readByte() : in.readShort();
        }
        fixedActorCount = in.readShort();
        actorSlotCount = fixedActorCount;
        // Sixteen spare slots past the map's actors, for spawnActor to fill before it has to grow
        // the array.
        actorsById = new Actor[fixedActorCount + 16];
        activeActors = new Actor[0];
        activeCount = 0;
        spawnBoxes = new short[fixedActorCount * 4];
        bossList.clear();
        for (int i = 0; i < fixedActorCount; ++i) {
            actorsById[i] = new Actor();
            actorsById[i].loadFromStream(in, (short) i);
        }
        // Nested counts: a script count; per script an id and a step count; per step a byte length
        // followed by that many shorts.
        scriptIds = new short[in.readShort()];
        scripts = new short[scriptIds.length][][];
        for (int i = 0; i < scriptIds.length; ++i) {
            scriptIds[i] = in.readShort();
            scripts[i] = new short[in.readShort()][];
            for (int j = 0; j < scripts[i].length; ++j) {
                scripts[i][j] = new short[in.readByte()];
                for (int k = 0; k < scripts[i][j].length; ++k) {
                    scripts[i][j][k] = in.readShort();
                }
            }
        }
        texts = new String[in.readShort()];
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = in.readUTF();
        }
        in.close();
        currentMapIndex = index;
        // Only used when no explicit position was given: a map change uses warpSpawnIndex and a
        // same-place warp uses spawnIndex; an index outside the spawn list leaves warpX at -1.
        if (warpX == -1 && (changingMap || samePlaceWarp)) {
            int spawn = (changingMap ? warpSpawnIndex : spawnIndex) * 3;
            if (spawn >= 0 && spawn < spawnPoints.length) {
                warpX = spawnPoints[spawn];
                warpY = spawnPoints[spawn + 1];
                warpFacingLeft = spawnPoints[spawn + 2] == 1;
            }
        }
        for (int i = 0; i < killCounts.length; ++i) {
            killCounts[i] = 0;
        }
        // Types are set up only after every actor is read and the warp is chosen;
        // onVisibilityChanged then lists only actors whose info is set.
        for (int i = 0; i < fixedActorCount; ++i) {
            actorsById[i].initType();
        }
        onVisibilityChanged();
        // Applying the stats after the actors are set up gives the restored player its saved
        // level's maximum HP and MP; clearing the flag stops later map loads from repeating this.
        if (restoringSave) {
            updatePlayerStats();
            restoringSave = false;
        }
        cameraTarget = null;
        cameraLocked = false;
        scrollX = -1;
        // Snaps the view onto the player, which every map must provide. clamp applies the upper
        // bound first, so a map narrower than 320 px gets cameraX 0: a 256 px map gives a max of
        // -64, which then rises to the min of 0.
        cameraX = clamp(Actor.player.posX - 160, 0, mapWidth - 320);
        cameraY = clamp(Actor.player.groundY - 150, 0, mapHeight - 240);
        // The map's music byte; a negative value stops the music.
        playMusic(mapMusic);
    }

    public static void setSceneReady(boolean ready) {
        sceneReady = ready;
    }

    /**
     * Two entries (new game, continue) or three save slots, both lists wrapping around; BACK
     * returns from the slots. FIRE is ignored while a change is pending, so a repeated press
     * cannot restart the load.
     */
    private void tickTitle() {
        int count = titleSlots ? SAVE_SLOTS : 2;
        if (isKeyPressed(KEY_UP)) {
            titleIndex = (titleIndex + count - 1) % count;
        } else if (isKeyPressed(KEY_DOWN)) {
            titleIndex = (titleIndex + 1) % count;
        } else if (isKeyPressed(KEY_BACK)) {
            titleSlots = false;
            titleIndex = 0;
        } else if (isKeyPressed(KEY_FIRE) && nextGameState < 0) {
            if (titleSlots) {
                // A successful load goes through the new-game state with a fade, so the saved map
                // is read fresh.
                if (loadGame(titleIndex)) {
                    this.changeState(STATE_NEW_GAME, 1, null);
                } else {
                    this.showMessage("没有存档", false, true);
                }
            } else if (titleIndex == 0) {
                // Clears the save flag and all script variables, so nothing from an earlier game
                // or a failed load carries over into the new one.
                restoringSave = false;
                playerType = 34;
                warpMapIndex = 0;
                for (int i = 0; i < scriptVars.length; ++i) {
                    scriptVars[i] = 0;
                }
                this.changeState(STATE_NEW_GAME, 1, null);
            } else {
                titleSlots = true;
                titleIndex = 0;
            }
        }
    }

    /**
     * Order matters. Nothing runs until the scene is ready. An open menu takes the whole tick.
     * MENU opens the items page unless a dialog or cutscene blocks it. The dialog reads this
     * tick's keys before clearKeys wipes them for the actors that update after it.
     */
    private void tickPlay() {
        if (!sceneReady) {
            return;
        }
        attackLocked = storyMode;
        if (this.menu.isOpen()) {
            this.menu.tick();
            return;
        }
        // Computed before the dialog ticks, so a dialog that closes this tick still keeps the keys
        // from the actors for one more tick.
        boolean blocked = this.dialog != null || cutsceneMode;
        if (!blocked && isKeyPressed(KEY_MENU)) {
            this.menu.open(Menu.PAGE_ITEMS, null);
            return;
        }
        if (this.dialog != null) {
            this.dialog.tick();
        }
        if (blocked) {
            // Held keys become released, so an actor that was walking stops while a dialog or
            // cutscene runs.
            clearKeys();
        }
        // A snapshot: updates that rebuild activeActors do not disturb this tick's loops, and
        // actors added during the tick take part from the next one.
        Actor[] list = activeActors;
        int count = activeCount;
        for (int i = 0; i < count; ++i) {
            list[i].update();
        }
        for (int i = 0; i < count; ++i) {
            Actor actor = list[i];
            // Type 3 actors are the skill effects: waitTimer is their life, and at zero flag 68
            // sets bits 64 and 4, where 64 marks the slot as free for spawnActor; until then they
            // move velX each tick.
            if (actor.typeId == 3 && --actor.waitTimer <= 0) {
                actor.setFlag(68, true);
            } else if (actor.typeId == 3) {
                actor.posX += actor.velX;
            }
            // Shifts the trail three entries back and writes the newest (posX, fallY, groundY) at
            // the front; System.arraycopy handles the overlap. Only the owner writes it: a child
            // that shares its parent's array skips this step, and paintPlay draws the trail for
            // that child.
            int[] track = actor.trackData;
            if (track != null && (actor.parent == null || actor.parent.trackData != track)) {
                System.arraycopy(track, 0, track, 3, track.length - 3);
                track[0] = actor.posX;
                track[1] = actor.fallY;
                track[2] = actor.groundY;
            }
        }
        // Cleared before billing is asked, so each request is handled once. Success sets the
        // feature bit and resumes the script that waits on it; failure shows an OK-only message
        // box.
        if (pendingUnlock >= 0) {
            int feature = pendingUnlock;
            pendingUnlock = -1;
            if (SmsBilling.requestPayment(feature)) {
                unlocks |= 1 << feature;
                Actor waiting = pendingScriptActor;
                pendingScriptActor = null;
                if (waiting != null && waiting.scriptWaiting) {
                    waiting.nextScriptStep();
                }
            } else {
                showMessageBox(this, "提示", "支付失败,无法开启完整游戏", -1, 1, false, null, null);
            }
        }
        updateCamera();
        if (this.messageTimer > 0) {
            --this.messageTimer;
        }
        // The letterbox bars slide 3 px a tick, so they reach 30 px or close in 10 ticks.
        if (letterbox && letterboxHeight < 30) {
            letterboxHeight += 3;
        } else if (!letterbox && letterboxHeight > 0) {
            letterboxHeight -= 3;
        }
        // Because nextGameState is then pending, the game-over change with delay and fade is
        // requested only once.
        if (gameOver && nextGameState < 0) {
            this.changeState(STATE_GAME_OVER, 3, null);
        }
    }

    // ---------------------------------------------------------------- keys

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM4:
                return KEY_LEFT;
            case KEY_NUM6:
                return KEY_RIGHT;
            case KEY_NUM2:
                return KEY_UP;
            case KEY_NUM8:
                return KEY_DOWN;
            case KEY_NUM5:
                return KEY_FIRE;
            case KEY_NUM0:
            case -7:
                return KEY_BACK;
            case -6:
                return KEY_MENU;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            default:
                break;
        }
        int action;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    /**
     * Events between ticks accumulate, so a press and a release within one tick are both seen by
     * the next tick.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int bit = this.keyBit(keyCode);
        keysDown |= bit;
        newPressed |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        int bit = this.keyBit(keyCode);
        keysDown &= ~bit;
        newReleased |= bit;
    }

    /**
     * Also true for a key pressed this tick, so a tap released before the tick still counts as
     * held once.
     */
    public static boolean isKeyDown(int mask) {
        return ((keysDown | keysPressed) & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * Forgets every key; a key that was held counts as released this tick, so a walk stops.
     */
    public static void clearKeys() {
        // Pending releases in newReleased are kept, and the held keys are added to this tick's
        // releases.
        keysReleased |= keysDown;
        keysDown = 0;
        keysPressed = 0;
        newPressed = 0;
    }

    /**
     * Removes the keys from held, pressed and pending presses, so input one handler consumed is
     * not seen again; release bits stay.
     */
    public static void clearKey(int mask) {
        keysDown &= ~mask;
        keysPressed &= ~mask;
        newPressed &= ~mask;
    }

    // ---------------------------------------------------------------- numbers

    public static int random(int min, int max) {
        // Inclusive range. The unsigned shift makes the value non-negative before the modulo:
        // random(3, 5) takes a value modulo 3 and adds 3, giving 3, 4 or 5.
        if (max <= min) {
            return min;
        }
        return min + (RANDOM.nextInt() >>> 1) % (max - min + 1);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Writes the point distance away from (x, y) in the direction degrees into out.
     */
    public static int[] projectPoint(int[] out, int x, int y, int distance, int degrees) {
        // Degrees start at +x; since screen y grows downward, 90 degrees points down.
        double angle = Math.toRadians(degrees);
        out[0] = x + (int) (distance * Math.cos(angle));
        out[1] = y + (int) (distance * Math.sin(angle));
        return out;
    }

    /**
     * (x, y) turned by degrees and multiplied by scale, packed as (x << 16) | y.
     */
    public static int rotateOffset(int degrees, int x, int y, int scale) {
        double angle = Math.toRadians(degrees);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int rx = (int) ((x * cos - y * sin) * scale);
        int ry = (int) ((x * sin + y * cos) * scale);
        // rx goes into the high half and the low 16 bits of ry into the low half; read them back
        // as value >> 16 and (short) value. For 0 degrees, (2, -3) and scale 4 give (8 << 16) |
        // 0xfff4.
        return rx << 16 | ry & 0xffff;
    }

    /**
     * The upper bound is applied first, so when max < min, min wins.
     */
    private static int clamp(int value, int min, int max) {
        if (value > max) {
            value = max;
        }
        return value < min ? min : value;
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity for a positive b: floorDiv(-1, 32) = (-1 - 32 + 1) / 32
        // = -1, where plain division would give 0, so a point just left of or above the map maps
        // to cell -1 and counts as off the map.
        return a >= 0 ? a / b : (a - b + 1) / b;
    }

    // ---------------------------------------------------------------- actors and sprites

    public static SpriteInfo getSpriteInfo(int type) {
        // Loads sprite<type>.dat once, then loads each image it names as img<id>.png unless
        // another sprite already loaded it; the info is cached only after all its images load, and
        // any error is rethrown with the type.
        if (spriteInfos[type] == null) {
            try {
                DataInputStream in = open("/sprite" + type + ".dat");
                SpriteInfo info = new SpriteInfo(in);
                in.close();
                for (int i = 0; i < info.imageIds.length; ++i) {
                    int id = info.imageIds[i];
                    if (images[id] == null) {
                        images[id] = Image.createImage("/img" + id + ".png");
                    }
                }
                spriteInfos[type] = info;
            } catch (Exception e) {
                throw new RuntimeException("sprite" + type + ": " + e);
            }
        }
        return spriteInfos[type];
    }

    /**
     * Makes an actor of the given type in a slot past the map's own actors, reusing one whose
     * actor is gone (flag 64), placed at its parent.
     */
    public static Actor spawnActor(int type, int anim, boolean init, Actor parent) {
        // Only the spawned slots are scanned for a free one, so the map's own actors are never
        // reused.
        int slot = fixedActorCount;
        while (slot < actorSlotCount && !actorsById[slot].hasFlag(64)) {
            ++slot;
        }
        if (slot == actorSlotCount) {
            // Grows once the next slot would reach the end: with 10 fixed actors and an array of
            // 26, taking slot 25 doubles it to 50.
            if (slot + 1 >= actorsById.length) {
                Actor[] grown = new Actor[slot * 2];
                System.arraycopy(actorsById, 0, grown, 0, slot);
                actorsById = grown;
            }
            actorsById[slot] = new Actor();
            ++actorSlotCount;
        }
        Actor actor = actorsById[slot];
        // A reused actor is cleared first, so nothing from its earlier life stays.
        actor.clearState();
        actor.initFromSpawn(slot, type, anim);
        actor.parent = parent;
        if (parent != null) {
            actor.copyPositionFrom(parent);
        }
        // With init off, the caller can place the actor before it calls initType or onSpawn
        // itself, as spawnSkillEffect does.
        if (init) {
            actor.initType();
            actor.onSpawn();
        }
        return actor;
    }

    /**
     * Rebuilds the list of actors that take part: those without flags 16 and 64.
     */
    public static void onVisibilityChanged() {
        // Mask 80 is flags 16 and 64. A fresh array each time, so snapshots taken earlier in a
        // tick stay unchanged.
        Actor[] list = new Actor[actorSlotCount];
        int count = 0;
        for (int i = 0; i < actorSlotCount; ++i) {
            Actor actor = actorsById[i];
            if (actor != null && actor.info != null && (actor.flags & 80) == 0) {
                list[count++] = actor;
            }
        }
        activeActors = list;
        activeCount = count;
    }

    // ---------------------------------------------------------------- map and view

    /**
     * The value of layer 0 (ground colour) or 1 (-1 blocked, 0 walkable) of the cell under (x, y);
     * -1 off the map. iso reads the cells as a 2:1 diamond grid.
     */
    public static int getTile(int x, int y, int layer, boolean iso, boolean unused) {
        int col;
        int row;
        if (iso) {
            // Shifts x so that cell (0, 0) starts at x = rows * tileW / 2, the same origin
            // paintPlay uses. With 32x16 cells and 6 rows, the point (96, 8) gives col 256 / 512 =
            // 0 and row 0.
            int ox = x - rows * tileW / 2;
            col = floorDiv(ox * tileH + y * tileW, tileW * tileH);
            row = floorDiv(y * tileW - ox * tileH, tileW * tileH);
        } else {
            col = floorDiv(x, tileW);
            row = floorDiv(y, tileH);
        }
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return -1;
        }
        // Any layer other than 0 reads the flags.
        return layer == 0 ? ground[row * cols + col] : mapFlags[row * cols + col];
    }

    public static void setMapFlag(int cell, int value) {
        // cell is the flat index row * cols + col.
        mapFlags[cell] = (byte) value;
    }

    public static int toScreenCoords(int x, int y) {
        // Packed like rotateOffset: the high half holds x and the low 16 bits hold y; the shake
        // offset is not included.
        return (x - cameraX) << 16 | (y - cameraY) & 0xffff;
    }

    public static int getViewWidth() {
        return 320;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    /**
     * Centres the view on cameraTarget (the player by default), within the map. A running scroll
     * goes first; cameraLocked keeps the view exactly on the target, else it follows 8 px a tick.
     */
    public static void updateCamera() {
        Actor target = cameraTarget != null ? cameraTarget : Actor.player;
        // A running scroll owns cameraX: it waits out its delay, moves scrollSpeed a tick and
        // snaps once within one step. From 100 to 130 at speed 4 it takes seven steps to 128, then
        // snaps to 130. Vertical following goes on meanwhile.
        if (scrollX >= 0) {
            if (scrollDelay > 0) {
                --scrollDelay;
            } else if (Math.abs(scrollX - cameraX) <= scrollSpeed) {
                cameraX = scrollX;
                scrollX = -1;
            } else {
                cameraX += scrollX > cameraX ? scrollSpeed : -scrollSpeed;
            }
        } else if (target != null) {
            int x = clamp(target.posX - 160, 0, mapWidth - 320);
            // Unlocked following moves at most 8 px a tick toward the centred position.
            cameraX = cameraLocked ? x : clamp(x, cameraX - 8, cameraX + 8);
        }
        if (target != null) {
            int y = clamp(target.groundY - 150, 0, mapHeight - 240);
            cameraY = cameraLocked ? y : clamp(y, cameraY - 8, cameraY + 8);
        }
    }

    /**
     * pos is the map x to centre on; a speed of 0 or less becomes 4.
     */
    public static void scrollCameraX(int pos, int speed, int delay, boolean immediate) {
        int x = clamp(pos - 160, 0, mapWidth - 320);
        if (immediate) {
            cameraX = x;
            scrollX = -1;
        } else {
            scrollX = x;
            scrollSpeed = speed > 0 ? speed : 4;
            scrollDelay = delay;
        }
    }

    public static void scrollCameraY(int pos, int speed, int delay, boolean immediate) {
        // Only the immediate form moves the view; otherwise cameraY goes on following the target
        // in updateCamera.
        if (immediate) {
            cameraY = clamp(pos - 150, 0, mapHeight - 240);
        }
    }

    /**
     * Shakes the view for a few ticks: mode 0 across, 1 both ways, 2 up and down.
     */
    public static void shakeScreen(int amount, int mode) {
        shakeAmount = amount;
        shakeMode = mode;
        // A shake lasts 6 ticks; a running quake then takes over again.
        shakeTicks = 6;
    }

    public static void startQuake() {
        quake = true;
    }

    public static void stopQuake() {
        quake = false;
    }

    private static void stepShake() {
        int amount = 0;
        int mode = shakeMode;
        // A timed shake comes before the quake, which jitters 3 px both ways; after a shake ends
        // the amount drops to 0.
        if (shakeTicks > 0) {
            --shakeTicks;
            amount = shakeAmount;
        } else if (quake) {
            amount = 3;
            mode = 1;
        }
        // Odd ticks negate the amount, so amount 4 in mode 0 gives x offsets of +4 and -4 on
        // alternate ticks, with y at 0.
        if ((tickCount & 1) != 0) {
            amount = -amount;
        }
        viewOffsetX = mode != 2 ? amount : 0;
        viewOffsetY = mode != 0 ? amount : 0;
    }

    public static void setRaining(boolean on) {
        raining = on;
    }

    public static void setLetterbox(boolean on, boolean animated) {
        letterbox = on;
        // Without animation the bars jump to full or none; otherwise tickPlay slides them.
        if (!animated) {
            letterboxHeight = on ? 30 : 0;
        }
    }

    /**
     * Brightens the screen from black; scripts wait while it runs.
     */
    public static void fadeIn() {
        // Does nothing when the screen is already clear, so scripts are not paused for a fade that
        // would never end.
        if (fadeLevel > 0) {
            fadeStep = -1;
            instance.scriptPaused = true;
        }
    }

    /**
     * Darkens the screen to black; scripts wait while it runs.
     */
    public static void fadeOut() {
        if (fadeLevel < FADE_STEPS) {
            fadeStep = 1;
            instance.scriptPaused = true;
        }
    }

    private static void stepFade() {
        if (fadeStep != 0) {
            fadeLevel += fadeStep;
            // The fade stops at either end and releases the paused scripts.
            if (fadeLevel <= 0 || fadeLevel >= FADE_STEPS) {
                fadeStep = 0;
                instance.scriptPaused = false;
            }
        }
    }

    /**
     * Plays /music<id>.mid in a loop; a negative id stops the music. A failure to play is silent.
     */
    public static void playMusic(int id) {
        try {
            // The current player is closed first, so only one track plays at a time; loop count -1
            // repeats without end.
            if (music != null) {
                music.close();
                music = null;
            }
            if (id >= 0) {
                music = Manager.createPlayer(GameManager.class.getResourceAsStream("/music" + id + ".mid"), "audio/midi");
                music.setLoopCount(-1);
                music.start();
            }
        } catch (Exception e) {
            // A missing file or an unsupported format leaves the game without music rather than
            // stopping it.
            music = null;
        }
    }

    // ---------------------------------------------------------------- player

    public static void resetPlayerData() {
        exp = 0;
        levelUpCount = 0;
        skillPoints = 0;
        skillSlots = 1;
        // A new player starts with one slot and skill 0 at level 1, which useSkillSlot needs to be
        // above 0.
        skills = new int[]{1, 0, 0, 0};
        baseCritical = 50;
        bonusCritical = 0;
        baseDodge = 30;
        bonusDodge = 0;
        powerBuff = false;
        powerTimer = 0;
        rageGauge = 0;
        comboCount = 0;
        comboTimer = 0;
        maxCombo = 0;
        attackChainTimer = 0;
        attackChainActive = false;
    }

    /**
     * Max HP and MP, attack and the exp of the next level, from the player's level and equipment.
     */
    public static void updatePlayerStats() {
        Actor player = Actor.player;
        int[] stats = getEquipmentStats(equipment);
        // Level 3 with +40 HP of equipment gives 200 + 150 + 40 = 390 max HP, attack 120 and a
        // next level at 150 exp.
        player.maxHp = 200 + player.level * 50 + stats[0];
        player.maxMp = 100 + player.level * 20 + stats[1];
        playerAttack = 60 + player.level * 20;
        nextLevelExp = player.level * 50;
        // Clamps HP and MP when a lower level or removed equipment lowers the maxima.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    /**
     * Each tick: the combo runs out, the power buff runs out, the rage is capped.
     */
    public static void updatePlayerState() {
        // comboTimer counts up while a combo runs; after 30 ticks, about two seconds, the combo
        // ends and hud.show(2, false) is called.
        if (comboCount > 0 && ++comboTimer > 30) {
            comboCount = 0;
            comboTimer = 0;
            hud.show(2, false);
        }
        // powerTimer comes from the potion's value, in ticks.
        if (powerBuff && --powerTimer <= 0) {
            powerBuff = false;
        }
        if (rageGauge > 100) {
            rageGauge = 100;
        }
    }

    public static int skillCost(int slot) {
        // 20 MP for slot 0 up to 50 for slot 3.
        return 20 + slot * 10;
    }

    /**
     * Skill key 1/3/7/9 uses skill 0-3: when it is learned and MP suffices, the MP is paid and the
     * player enters state 17 + slot.
     */
    public static void useSkillSlot(int key) {
        // Any key other than 256, 512 or 1024 falls to slot 3; slots map to player states 17 to
        // 20.
        int slot = key == 256 ? 0 : key == 512 ? 1 : key == 1024 ? 2 : 3;
        Actor player = Actor.player;
        if (skills[slot] > 0 && player.mp >= skillCost(slot)) {
            player.mp -= skillCost(slot);
            player.setState((byte) (17 + slot));
        }
    }

    /**
     * Shows action effect of the skill-effect sprite (type 3) distance px ahead of the player,
     * moving speed px a tick, for life ticks.
     */
    public static void spawnSkillEffect(int effect, int life, int speed, int distance, boolean facingLeft) {
        Actor player = Actor.player;
        // Spawned without init, so position, speed and life are set before onSpawn runs; tickPlay
        // then counts down the life of type 3 actors.
        Actor actor = spawnActor(3, effect, false, player);
        actor.posX = player.posX + (facingLeft ? -distance : distance);
        actor.velX = (short) (facingLeft ? -speed : speed);
        actor.waitTimer = (short) life;
        actor.onSpawn();
        // Flag 1 is facing left, the same flag saveGame stores for the player.
        actor.setFlag(1, facingLeft);
    }

    // ---------------------------------------------------------------- items

    public static void resetInventory() {
        for (int i = 0; i < items.length; ++i) {
            items[i].count = 0;
            items[i].stored = 0;
        }
        equipment = new Accessory[3];
        quickSlots = new int[]{0, 2};
        gold = 0;
    }

    /**
     * Adds n of item id; false when the count would pass its cap. Gold goes to the purse; equip
     * wears the item.
     */
    public static boolean addItem(int id, int n, boolean equip) {
        DropEntry item = items[id];
        // Kind 7 turns n into gold and is never capped.
        if (item.kind == 7) {
            addGold(n);
            return true;
        }
        // All or nothing: 95 held plus 5 gives 100 > 99, so nothing is added.
        if (item.count + n > MAX_ITEM_COUNT) {
            return false;
        }
        item.count += n;
        // Wearing goes through useItem, which takes the worn piece back out of the bag count.
        if (equip) {
            useItem(item);
        }
        return true;
    }

    public static void removeItem(int id, int n) {
        // The count never drops below 0.
        items[id].count = items[id].count > n ? items[id].count - n : 0;
    }

    /**
     * Potions heal or power up and are used up; equipment is worn, and what it replaces goes back
     * to the bag.
     */
    public static void useItem(DropEntry item) {
        // The item must be in the bag; kinds outside 0 to 5 return without using one up.
        if (item.count <= 0) {
            return;
        }
        switch (item.kind) {
            case 0:
                Actor.player.healHp(item.value);
                break;
            case 1:
                Actor.player.healMp(item.value);
                break;
            case 2:
                powerBuff = true;
                powerTimer = item.value;
                break;
            case 3:
            case 4:
            case 5:
                // The old piece returns to the bag (+1) and the new one leaves it (-1), so worn
                // items are not counted as carried; wearing the same piece again nets 0 but still
                // needs a count above 0.
                unequip(equipment[item.kind - 3]);
                equipment[item.kind - 3] = (Accessory) item;
                updatePlayerStats();
                break;
            default:
                return;
        }
        --item.count;
    }

    public static void discardItem(DropEntry item) {
        // A worn piece is taken off without going back to the bag, then all copies are dropped.
        for (int i = 0; i < equipment.length; ++i) {
            if (equipment[i] == item) {
                equipment[i] = null;
                updatePlayerStats();
            }
        }
        item.count = 0;
    }

    public static void unequip(Accessory item) {
        // A null item does nothing; only the slot that holds it is cleared.
        for (int i = 0; item != null && i < equipment.length; ++i) {
            if (equipment[i] == item) {
                equipment[i] = null;
                ++item.count;
                updatePlayerStats();
            }
        }
    }

    /**
     * The sums of the six stats of the worn equipment.
     */
    public static int[] getEquipmentStats(Accessory[] worn) {
        int[] sums = new int[6];
        for (int i = 0; i < worn.length; ++i) {
            // Empty slots add nothing, so with no equipment the sums are all 0.
            for (int j = 0; worn[i] != null && j < 6; ++j) {
                sums[j] += worn[i].stats[j];
            }
        }
        return sums;
    }

    public static Accessory getWeapon() {
        return equipment[0];
    }

    public static DropEntry[] getItemsInRange(DropEntry[] list, int from, int to) {
        EffectList found = new EffectList();
        // The id bounds are inclusive; the order of list is kept.
        for (int i = 0; i < list.length; ++i) {
            if (list[i].id >= from && list[i].id <= to) {
                found.add(list[i]);
            }
        }
        DropEntry[] result = new DropEntry[found.count];
        found.copyInto(result);
        return result;
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    // ---------------------------------------------------------------- tasks and switches

    public static void acceptTask(Task task) {
        task.accepted = true;
        // Accepting also tracks the task.
        task.tracked = true;
    }

    /**
     * Pays the task's gold and exp; the exp raises the level on the player's next ticks.
     */
    public static void completeTask(Task task) {
        addGold(task.gold);
        // No task flags change here; the caller sets completed and rewarded.
        exp += task.exp;
    }

    public static Task findTask(int id) {
        // null for a task not yet accepted; id must be inside tasks.
        return tasks[id].accepted ? tasks[id] : null;
    }

    public static Task getCurrentTask() {
        // The first accepted task without a reward, in id order.
        for (int i = 0; i < tasks.length; ++i) {
            if (tasks[i].accepted && !tasks[i].rewarded) {
                return tasks[i];
            }
        }
        return null;
    }

    public static void resetTasks() {
        for (int i = 0; i < tasks.length; ++i) {
            tasks[i].accepted = false;
            tasks[i].completed = false;
            tasks[i].rewarded = false;
            tasks[i].tracked = false;
        }
    }

    public static void setSwitch(int index, int value, boolean on) {
        // Turning a switch off stores 0 whatever value is given.
        scriptVars[index] = (short) (on ? value : 0);
    }

    // ---------------------------------------------------------------- dialogs and menu

    public final Dialog getActiveDialog() {
        return this.dialog;
    }

    final void setActiveDialog(Dialog open) {
        this.dialog = open;
    }

    private static Dialog show(Dialog open) {
        // Replaces any open dialog without calling its close, so the replaced dialog's listener is
        // not resumed.
        instance.dialog = open;
        return open;
    }

    public static void showTalk(GameManager gm, String name, String text, int portrait, boolean right, Actor listener, String tag) {
        // The name is the title and the text a single line; no answers, so FIRE closes it.
        show(new Dialog(name, new String[]{text}, null, -1, listener)).setPortrait(portrait, right);
    }

    public static void showChat(GameManager gm, String[] text, Actor speaker, int action, boolean facingLeft, Actor listener, String tag) {
        show(new Dialog(null, text, null, -1, listener)).setSpeaker(speaker, action, facingLeft);
    }

    /**
     * A tip that closes by itself after its ticks, or on FIRE.
     */
    public static void showTip(GameManager gm, String text, int ticks, int unused, Actor listener, String tag) {
        // ticks of 0 or less leaves FIRE as the only way to close.
        show(new Dialog(null, new String[]{text}, null, -1, listener)).ticks = ticks;
    }

    /**
     * Type 0 asks yes (0) or no (1), type 1 only says OK.
     */
    public static void showMessageBox(GameManager gm, String title, String text, int var, int type, boolean unused, Actor listener, String tag) {
        // Yes stores 0 and no stores 1 in scriptVars[var]; a negative var stores nothing.
        show(new Dialog(title, new String[]{text}, type == 0 ? new String[]{"是", "否"} : null, var, listener));
    }

    public static void showOptions(GameManager gm, String[] options, int var, Actor listener) {
        show(new Dialog(null, new String[0], options, var, listener));
    }

    public static void showPortraitDialog(GameManager gm, int portrait, Actor listener, String tag, int var, String text, String[] answers, boolean right) {
        // compact drops null answers, and with none left the dialog has no answers; closing it
        // also ends talking.
        Dialog open = show(new Dialog(null, new String[]{text}, compact(answers), var, listener));
        open.setPortrait(portrait, right);
        open.clearsTalking = true;
    }

    /**
     * entries are text ids; -1 is an unused entry.
     */
    public static void showSelection(GameManager gm, boolean unused, int var, short[] entries, Actor listener, String tag) {
        String[] options = new String[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            // Entries of -1 are dropped by compact, so the stored index counts only the options
            // shown: entries {5, -1, 7} give two options, and choosing the second stores 1, not 2.
            options[i] = entries[i] == -1 ? null : texts[entries[i]];
        }
        show(new Dialog(null, new String[0], compact(options), var, listener));
    }

    /**
     * The task's name and text; mode 1 adds a question with answers.
     */
    public static void showTaskDialog(GameManager gm, String title, Task task, int mode, int var, String question, String[] answers, int unused, Actor listener, String tag) {
        String[] lines = mode == 1 ? new String[]{task.name, task.text, question} : new String[]{task.name, task.text};
        show(new Dialog(title, lines, mode == 1 ? compact(answers) : null, var, listener));
    }

    /**
     * Drops nulls; a null or all-null array gives null, meaning a dialog without answers.
     */
    private static String[] compact(String[] entries) {
        EffectList list = new EffectList();
        for (int i = 0; entries != null && i < entries.length; ++i) {
            if (entries[i] != null) {
                list.add(entries[i]);
            }
        }
        if (list.count == 0) {
            return null;
        }
        String[] result = new String[list.count];
        list.copyInto(result);
        return result;
    }

    /**
     * A short line that fades by itself.
     */
    public final void showMessage(String text, boolean unused, boolean alsoUnused) {
        this.message = text;
        // 30 ticks, about two seconds of play.
        this.messageTimer = 30;
    }

    public static void openMenuScreen(GameManager gm, Object listener, String tag) {
        // The listener must be an Actor or null, or the cast throws.
        instance.menu.open(Menu.PAGE_ITEMS, (Actor) listener);
    }

    public static void openShop(Actor listener) {
        instance.menu.open(Menu.PAGE_SHOP, listener);
    }

    public static void openStorage(Actor listener) {
        instance.menu.open(Menu.PAGE_STORAGE, listener);
    }

    public static void openSaveMenu(GameManager gm, Actor listener, String tag) {
        instance.menu.open(Menu.PAGE_SAVE, listener);
    }

    // ---------------------------------------------------------------- saves and unlocks

    /**
     * Writes the map, the player's place, level, HP/MP, exp, gold, items, storage, equipment,
     * skills, tasks, script variables and unlocks to record store "save<slot>".
     */
    public static void saveGame(int slot) {
        // The field order must match loadGame exactly. Positions are written as shorts, so values
        // outside the short range are cut; the item part depends on the item count in game.dat.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Actor player = Actor.player;
            out.writeShort(currentMapIndex);
            out.writeShort(player.posX);
            out.writeShort(player.groundY);
            out.writeBoolean(player.hasFlag(1));
            out.writeShort(playerType);
            out.writeInt(player.level);
            out.writeInt(player.hp);
            out.writeInt(player.mp);
            out.writeInt(player.maxHp);
            out.writeInt(player.maxMp);
            out.writeInt(exp);
            out.writeInt(gold);
            out.writeInt(skillPoints);
            out.writeInt(skillSlots);
            for (int i = 0; i < items.length; ++i) {
                out.writeShort(items[i].count);
                out.writeShort(items[i].stored);
            }
            for (int i = 0; i < equipment.length; ++i) {
                out.writeShort(equipment[i] == null ? -1 : equipment[i].id);
            }
            for (int i = 0; i < skills.length; ++i) {
                out.writeByte(skills[i]);
            }
            for (int i = 0; i < tasks.length; ++i) {
                Task task = tasks[i];
                // Four task flags packed as bits 1, 2, 4 and 8 of one byte.
                out.writeByte((task.accepted ? 1 : 0) | (task.completed ? 2 : 0) | (task.rewarded ? 4 : 0) | (task.tracked ? 8 : 0));
            }
            for (int i = 0; i < scriptVars.length; ++i) {
                out.writeShort(scriptVars[i]);
            }
            out.writeInt(unlocks);
            byte[] data = bytes.toByteArray();
            // The store is created if it is missing; the first save adds the record, which becomes
            // record 1, and later saves overwrite record 1.
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure shows a message instead of ending the game.
            instance.showMessage("保存失败", false, true);
        }
    }

    /**
     * Reads slot into the state and the saved fields that the player's initPlayer takes; false
     * when the slot holds no save.
     */
    public static boolean loadGame(int slot) {
        try {
            // Opening without create throws when the slot was never saved, which makes this return
            // false.
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The place goes into the warp fields and the level and HP/MP into the saved fields,
            // ready for the new-game map load.
            warpMapIndex = in.readShort();
            warpX = in.readShort();
            warpY = in.readShort();
            warpFacingLeft = in.readBoolean();
            playerType = in.readShort();
            savedLevel = in.readInt();
            savedHp = in.readInt();
            savedMp = in.readInt();
            savedMaxHp = in.readInt();
            savedMaxMp = in.readInt();
            exp = in.readInt();
            gold = in.readInt();
            skillPoints = in.readInt();
            skillSlots = in.readInt();
            for (int i = 0; i < items.length; ++i) {
                items[i].count = in.readShort();
                items[i].stored = in.readShort();
            }
            for (int i = 0; i < equipment.length; ++i) {
                int id = in.readShort();
                // The saved id must be an equipment item, or the cast fails and the load reports
                // no save.
                equipment[i] = id < 0 ? null : (Accessory) items[id];
            }
            for (int i = 0; i < skills.length; ++i) {
                skills[i] = in.readByte();
            }
            for (int i = 0; i < tasks.length; ++i) {
                int bits = in.readByte();
                tasks[i].accepted = (bits & 1) != 0;
                tasks[i].completed = (bits & 2) != 0;
                tasks[i].rewarded = (bits & 4) != 0;
                tasks[i].tracked = (bits & 8) != 0;
            }
            for (int i = 0; i < scriptVars.length; ++i) {
                scriptVars[i] = in.readShort();
            }
            unlocks = in.readInt();
            // Makes the next readMap apply the loaded stats.
            restoringSave = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean hasUnlocked(int feature) {
        // Bit feature of unlocks, so features run from 0 to 31.
        return (unlocks & 1 << feature) != 0;
    }

    /**
     * Asks the operator's billing for feature; the answer is taken on the next tick.
     */
    public final void unlock(int feature) {
        // tickPlay takes the request on the next tick; the script in pendingScriptActor resumes
        // only after billing succeeds.
        pendingUnlock = feature;
    }

    // ---------------------------------------------------------------- painting

    /**
     * Draws each character of text as its cell of the strip image.
     */
    public static void drawNumber(Graphics g, Image image, String text, String charset, int x, int y, int cellW, int cellH, int anchor, int spacing, int unused) {
        // Each cell is cellW wide with spacing between cells: "123" with 8 px cells and 1 px
        // spacing is 3 * 9 - 1 = 26 px, so HCENTER moves x left by 13.
        int width = text.length() * (cellW + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellH;
        }
        for (int i = 0; i < text.length(); ++i) {
            // A character missing from the charset is skipped but still takes its space.
            int cell = charset.indexOf(text.charAt(i));
            if (cell >= 0) {
                g.drawRegion(image, cell * cellW, 0, cellW, cellH, 0, x + i * (cellW + spacing), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Runs under the same lock as tick, so it draws a finished tick; the screen is cleared first.
     */
    protected final synchronized void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if (gameState == STATE_TITLE) {
            this.paintTitle(g);
        } else if (gameState == STATE_PLAY && sceneReady) {
            this.paintPlay(g);
        } else if (gameState == STATE_RESULTS) {
            paintLines(g, "本关结果", new String[]{"击败: " + sum(killCounts), "最大连击: " + maxCombo, "升级: " + levelUpCount, "按5继续"});
        } else if (gameState == STATE_GAME_OVER) {
            paintLines(g, "游戏结束", new String[]{"按5回到标题"});
        }
        if (this.messageTimer > 0) {
            g.setColor(0xffff80);
            g.drawString(this.message, 160, 60, Graphics.HCENTER | Graphics.TOP);
        }
        // Darkens with translucent black in 320x8 strips that reuse one small buffer: fadeLevel 4
        // gives alpha 4 * 255 / 8 = 127, and level 8 is fully opaque.
        if (fadeLevel > 0) {
            int[] shade = new int[320 * 8];
            int alpha = fadeLevel >= FADE_STEPS ? 0xff : fadeLevel * 255 / FADE_STEPS;
            for (int i = 0; i < shade.length; ++i) {
                shade[i] = alpha << 24;
            }
            for (int y = 0; y < 240; y += 8) {
                g.drawRGB(shade, 0, 320, 0, y, 320, 8, true);
            }
        }
    }

    static int sum(int[] values) {
        int total = 0;
        for (int i = 0; i < values.length; ++i) {
            total += values[i];
        }
        return total;
    }

    private static void paintLines(Graphics g, String title, String[] lines) {
        g.setColor(0xffffff);
        g.drawString(title, 160, 60, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 160, 100 + i * 20, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void paintTitle(Graphics g) {
        String[] options = titleSlots ? new String[]{"存档一", "存档二", "存档三"} : new String[]{"新游戏", "继续游戏"};
        for (int i = 0; i < options.length; ++i) {
            // Marks the entry at titleIndex with "> " and pads the rest to match.
            options[i] = (i == titleIndex ? "> " : "  ") + options[i];
        }
        paintLines(g, "Blade RPG", options);
    }

    private void paintPlay(Graphics g) {
        // The shake offset minus the camera turns map positions into screen positions.
        int ox = viewOffsetX - cameraX;
        int oy = viewOffsetY - cameraY;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                g.setColor(PALETTE[ground[row * cols + col] & 15]);
                if (isometric) {
                    // The top corner of the cell's diamond, with the same origin getTile uses; two
                    // triangles make the diamond, and cells fully off screen are skipped.
                    int x = (col - row) * tileW / 2 + rows * tileW / 2 + ox;
                    int y = (col + row) * tileH / 2 + oy;
                    if (x > -tileW && x < 320 + tileW && y > -tileH && y < 240) {
                        g.fillTriangle(x, y, x - tileW / 2, y + tileH / 2, x + tileW / 2, y + tileH / 2);
                        g.fillTriangle(x, y + tileH, x - tileW / 2, y + tileH / 2, x + tileW / 2, y + tileH / 2);
                    }
                } else if (col * tileW + ox < 320 && (col + 1) * tileW + ox > 0 && row * tileH + oy < 240 && (row + 1) * tileH + oy > 0) {
                    g.fillRect(col * tileW + ox, row * tileH + oy, tileW, tileH);
                }
            }
        }
        // Sorts a copy by groundY with insertion sort, so actors further up are drawn first and
        // the order of activeActors is kept; ties keep their list order.
        Actor[] list = new Actor[activeCount];
        System.arraycopy(activeActors, 0, list, 0, activeCount);
        for (int i = 1; i < list.length; ++i) {
            Actor actor = list[i];
            int j = i;
            while (j > 0 && list[j - 1].groundY > actor.groundY) {
                list[j] = list[j - 1];
                --j;
            }
            list[j] = actor;
        }
        for (int i = 0; i < list.length; ++i) {
            Actor actor = list[i];
            // Flag 8 hides the actor's own sprite, but its trail is still drawn.
            if (!actor.hasFlag(8)) {
                actor.paint(g);
            }
            int[] track = actor.trackData;
            if (track != null && actor.parent != null && actor.parent.trackData == track) {
                g.setColor(0xffffff);
                // A child sharing its parent's trail draws segments between consecutive (x, fallY)
                // points, stopping at the first point whose groundY slot is 0.
                for (int j = 3; j + 2 < track.length && track[j + 2] != 0; j += 3) {
                    g.drawLine(track[j - 3] + ox, track[j - 2] + oy, track[j] + ox, track[j + 1] + oy);
                }
            }
        }
        // Resets the clip in case actor painting changed it.
        g.setClip(0, 0, 320, 240);
        if (raining) {
            g.setColor(0xa0c0ff);
            for (int i = 0; i < 40; ++i) {
                // 40 streaks drift across a 330x250 area slightly larger than the screen, so they
                // wrap in off-screen.
                int x = (i * 83 + tickCount * 7) % 330;
                int y = (i * 47 + tickCount * 19) % 250;
                g.drawLine(x, y, x - 4, y + 10);
            }
        }
        if (letterboxHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 320, letterboxHeight);
            g.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
        }
        // The HUD is hidden in cutscenes; the dialog and then the menu are drawn last, on top.
        if (!cutsceneMode) {
            hud.paint(g);
        }
        if (this.dialog != null) {
            this.dialog.paint(g);
        }
        if (this.menu.isOpen()) {
            this.menu.paint(g);
        }
    }

    static String skillName(int slot) {
        // slot must be 0 to 3.
        return SKILL_NAMES[slot];
    }
}
