import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * All actor kinds share this one class; per-type behaviour is chosen by switching on typeId, and
 * the static fields (player, lastSpawned and the state tables) are shared by every instance.
 */
public final class Actor {
    /**
     * Horizontal world position. Together with groundY it is what tiles, bounds, trigger boxes and
     * actor-to-actor collision use.
     */
    public int posX;
    /**
     * Drawn vertical position. It leaves groundY while fallSpeed is non-zero (a jump or a
     * knock-up) and is snapped back to groundY once it reaches it while falling; strike and body
     * boxes follow fallY, so an airborne actor's hit boxes rise with it.
     */
    public int fallY;
    /**
     * Depth line the actor stands on. velY moves it, and the landing tests throughout compare
     * fallY against it.
     */
    public int groundY;
    /**
     * While above zero, update() only counts it down and returns, freezing the actor completely,
     * animation included; updateMonsterAi sets it on both sides of a hit to make the hit-stop.
     */
    public int stunTimer = 0;
    /**
     * Freeze length this actor hands out when it lands a hit; attack states set it on their first
     * tick, for example 3 for player state 12.
     */
    public int hitStun = 0;

    /**
     * Shared sprite description for typeId. Its actions array holds five bytes per action, and its
     * flags bits are tested here as: 1 skip painting, 2 take part in actor collision, 4 side in
     * combat, 8 can be hit.
     */
    public SpriteInfo info;

    /**
     * Fixed frame override for drawAt; -1, the value setAnim restores, means draw the animation's
     * current frame from animState[0].
     */
    private byte frameIndex = -1;

    /**
     * Animation cursor: [0] frame number used for drawing and hit boxes, [1] animation id, [2]
     * step within the animation (read by getAnimStep), [3] a counter that setAnim zeroes.
     * info.advance moves it along.
     */
    private int[] animState = new int[4];

    /**
     * When true the actor is neither drawn nor able to overlap anything, since overlapsRect checks
     * it too.
     */
    private boolean hidden;

    /**
     * True on ticks where info.advance reports that the animation finished; many states leave on
     * it, and setAnim clears it.
     */
    public boolean frameEnded;

    /**
     * Per-actor copy of the sprite's image ids, so a single actor can swap entries, as
     * updateDamageNumber does.
     */
    public short[] spriteIds;

    /**
     * When true, containsPoint and overlapsRect both report no contact for this actor as the
     * receiver.
     */
    private boolean noCollide;

    /**
     * Passed to info.advance. applyNextState sets it from column 4 of the new state's row, so only
     * rows holding 1 there loop.
     */
    private boolean looping = true;

    /**
     * Set on the attacker by findAttacker when one of its strikes registers; monsters clear it
     * once their animation ends.
     */
    public boolean landedHit;

    /**
     * Set by findAttacker and consumed in the same tick by updatePlayer or updateMonsterAi, which
     * clear it. Damage-number actors reuse it to mean a critical hit, which paint reads.
     */
    public boolean struck;

    /**
     * Counts knockdowns taken while down-flagged; state 7 and states 15 and 16 wrap it to 0 once
     * it reaches 8.
     */
    public byte hitCount;
    /**
     * Among actors in bossList, only the one struck most recently has this set; findAttacker
     * clears it on all of them first.
     */
    public boolean blocked;
    /**
     * Set by setAnim so that the next updateAnim skips advancing, which lets the first frame of a
     * new animation show for a full tick.
     */
    public boolean animDirty;
    /**
     * Set by script op 40; update() then steps the actor toward targetX/targetY each tick ahead of
     * its normal routine.
     */
    public boolean scriptWalking;

    /**
     * spawnId of the script actor waiting on this scripted walk, or -1; on arrival update() calls
     * advanceScriptFrame on it.
     */
    private short linkedIndex = -1;
    /**
     * Animation replayed when a scripted walk starts (op 40).
     */
    private byte animIndex;
    /**
     * Divisor for a scripted walk: update() divides the remaining distance by it to get the number
     * of steps left, so a larger value means fewer, longer steps.
     */
    public byte moveSpeed;
    /**
     * Destination of a scripted walk, and also the spot a monster leaps at in state 21.
     */
    private short targetX, targetY;

    /**
     * The live player actor. initPlayer replaces it on each spawn of a player type, after copying
     * stats from the old one when a warp or map change carries them over.
     */
    public static Actor player;

    /**
     * Victims this actor has already struck during the current action. findAttacker stops at a
     * victim listed here, so clearing the list (applyNextState does, and several attack states do
     * on set ticks) is what allows one attack to hit the same target again.
     */
    public EffectList struckActors = new EffectList();

    /**
     * Owner of a spawned effect, damage number, drop or projectile. Hits landed by an actor whose
     * parent is the player count toward the combo, and the player is not hurt by its own children.
     */
    public Actor parent;

    /**
     * The actor that struck this one this tick; cleared together with struck.
     */
    public Actor attacker;

    /**
     * Blocks input and AI, and applyDamage skips takeDamage for a disabled victim while still
     * showing the number; script ops 32 and 33 toggle it.
     */
    public boolean disabled = false;

    /**
     * Direction bits for moveFlags and directionTo. FLAG_RIGHT marks movement toward smaller x:
     * the left key sets it, and applyActionFlags and startWalk turn it into a negative velX.
     * FLAG_BELOW likewise marks movement toward smaller groundY, as the up key sets it.
     */
    public static byte FLAG_BELOW = 0x1;
    public static byte FLAG_ABOVE = 0x2;
    public static byte FLAG_RIGHT = 0x4;
    public static byte FLAG_LEFT = 0x8;
    /**
     * Kind of actor; initType, update and paint all switch on it. The player types are 34 to 36.
     */
    public int typeId;

    /**
     * Bit set driven through setFlag and hasFlag. Bit 1 marks facing left, 4 down or dead, 8 held
     * (update stops after the animation), 16 not painted, 64 neither updated nor painted, 256
     * boss. The starting 0x44 sets 4 and 64, so a new actor stays inert until reset or onSpawn
     * clears them.
     */
    public int flags = 0x44;
    /**
     * Ticks during which findAttacker ignores hits on this actor; the player gets 10 after getting
     * up from state 7.
     */
    public byte cooldown;
    /**
     * Home position for monster AI: updateAi measures the player's distance from prevX/prevFallY,
     * and isNearHome compares posX and groundY with them. Script op 40 moves the home to the walk
     * target.
     */
    public short prevX;
    public short prevGroundY;
    public short prevFallY;
    /**
     * Index of the actor's map record. It selects its spawn box in GameManager.spawnBoxes (four
     * shorts at id*4), is matched against scriptIds to find its script, and ids below
     * fixedActorCount survive clearState.
     */
    public short spawnId;
    /**
     * FLAG_* bits for the current direction of travel; applyActionFlags and startWalk read them to
     * sign velocities.
     */
    public int moveFlags;
    /**
     * Scale from the map record; a stored value of 10 keeps the default of 1.
     */
    public byte animScale = 1;
    /**
     * Multi-purpose countdown: walk duration for startWalk and aiMode 6, zeroed on landing, and
     * for a scripted walk 0 means the walk animation has not been started yet.
     */
    public short waitTimer;
    /**
     * Ticks spent in the current state. applyNextState zeroes it and update() adds one at the end
     * of each tick, so state code sees 0 on its first tick.
     */
    public short actionTick;
    /**
     * Next combo step for the player's fire key, cycling 9 to 12; set back to 9 when a chain ends
     * or the player is hit.
     */
    public byte behaviorState;

    /**
     * Extra map values. The record gives their size in bytes, halved into shorts; initType uses
     * attrs[0] as the level for monster and projectile types.
     */
    private short[] attrs;

    /**
     * Scratch arrays refilled on every call of getStrikeRect and getBodyRect, so a returned array
     * is only valid until the next call.
     */
    private short[] frameStrikeBox = new short[4];

    private short[] frameBodyBox = new short[4];

    /**
     * Collision box offsets as left, top, right, bottom. In the flat layout getCollisionBox
     * multiplies them by 4, so the 0, 0, 1, 1 box set for info flag 2 spans 4 by 4 pixels.
     */
    public short[] collisionOffsets = new short[4];

    /**
     * Collision box in world or screen units, rebuilt by getCollisionBox.
     */
    public short[] collisionBox = new short[4];

    /**
     * Trigger area as offsets from posX/groundY; the player standing inside it starts the script,
     * and drops use it for pickup.
     */
    public short[] triggerOffsets = new short[4];

    /**
     * Trigger area in world coordinates, rebuilt by getTriggerBox; updateDrop enlarges it in
     * place.
     */
    public short[] triggerBox = new short[4];

    /**
     * Per-tick movement, applied by moveWithCollision after the bounds, collision and tile checks.
     */
    public short velX, velY;

    /**
     * Vertical speed of fallY alone; gravity is added to it every tick, and negative values lift
     * the sprite.
     */
    public short fallSpeed;
    /**
     * Added into velX on every allowed horizontal step in moveWithCollision; applyActionFlags
     * resets it to 0, which every forced state switch reaches.
     */
    public short extraVelX;
    public short gravity;
    /**
     * Added to the tested depth step in moveWithCollision and cleared when a tile blocks it.
     */
    public short extraVelY;
    /**
     * State table in rows of five bytes: 0 action index or -1 when the state does not exist, 1 hit
     * type given to victims, 2 strike reaches every depth when 1, 3 attack range in tens of pixels
     * for monster AI (monster states 3, 15 and 16 test 1 here on the player's row for knockback),
     * 4 loop when 1, and for monster attacks a shake code above 15. The arrays are static and
     * shared, so a write (player states 18 and 19 do one) changes them for every actor using that
     * table.
     */
    public byte[] stateTable;
    /**
     * Current state row; prevState keeps the one before the last switch, and startSearch checks it
     * for state 6.
     */
    public byte state;
    public byte prevState;
    /**
     * Set by script op 78 to the speaking actor.
     */
    public static Actor lastSpawned;
    /**
     * Forward speed per animation step for the player's combo, row behaviorState-9. For example
     * step 1 of combo step 12 (row 3) gives velX 12, or -12 when facing left.
     */
    public static final byte comboStepTable[][] = {
            {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, 
            {4, 3, 2, 0, 0, 0}, {0, 12, 10, 6, 4, 2}, {-1, 0, 0, 0, 0, 0}, 
            {10, 8, 6, 0, 0, 0}};
    /**
     * Counts down each player tick. While it runs, combo states clear the struck list on set ticks
     * for an extra hit; state 21 holds it at 500; children of types 106 to 110 vanish from their
     * parent once it reaches 0.
     */
    public short invulnTimer = 0;
    /**
     * Player MP regeneration clock: on the 101st tick MP rises by 30 plus twice the level, for
     * example 50 at level 10, capped at maxMp.
     */
    public int mpRegenTimer = 0;
    /**
     * State table for types 76 to 105. Every row has action 0; rows 0 and 11 to 14 deal hit type 2
     * and the rest -1. Column 4 is 1 in every row, so all of these states loop.
     */
    public static byte[] actionTable = {
            0, 2, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1,
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1,
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, 2, -1, -1, 1,
            0, 2, -1, -1, 1,
            0, 2, -1, -1, 1,
            0, 2, -1, -1, 1,
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1,
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1, 
            0, -1, -1, -1, 1};

    /**
     * State table for types 46 to 65. States 3 to 8 do not loop, and 9 to 14 are attacks whose
     * column 3 value of 6 gives monster AI a reach of 60 pixels; rows 15 and 16 exist (actions 5
     * and 6), so these monsters can flinch.
     */
    public static final byte[] skillTable = {
            0, -1, -1, -1, 1, 
            1, -1, -1, -1, 1, 
            2, -1, -1, -1, 1, 
            7, -1, -1, -1, -1, 
            8, -1, -1, -1, -1, 
            9, -1, -1, -1, -1, 
            10, -1, -1, -1, -1, 
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1, 
            3, 0, -1, 6, -1, 
            4, 0, -1, 6, -1,
            3, 0, -1, 6, -1, 
            4, 0, -1, 6, -1, 
            4, 0, -1, 6, -1, 
            4, 2, -1, 6, -1, 
            5, -1, -1, -1, -1, 
            6, -1, -1, -1, -1, 
            7, -1, -1, -1, -1,
            7, -1, -1, -1, -1, 
            8, -1, -1, -1, -1};

    /**
     * State table for types 37 and 39 to 45. Rows 3 to 6 and 15 to 19 hold -1, so these actors
     * have no knockdown or flinch states: updateMonsterAi treats them as cannotFlinch and sends a
     * down-flagged one straight to state 7. The 0x44 in rows 9 and 10 is a shake code: tick 4,
     * strength 4.
     */
    public static final byte[] effectTable = {
            0, -1, -1, -1, 1, 
            1, -1, -1, -1, 1, 
            2, -1, -1, -1, 1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            5, -1, -1, -1, -1, 
            6, -1, -1, -1, -1,
            4, 1, -1, 12, 0x44,
            4, 0, -1, 12, 0x44,
            3, 0, -1, 12, -1, 
            3, 1, -1, 18, -1,
            4, 1, -1, 12, -1, 
            4, 0, -1, 12, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1};

    /**
     * Table for type 38, 19 rows long; as in effectTable, rows 3 to 6 and 14 to 18 hold -1, and
     * row 9 carries the 0x44 shake code.
     */
    public static final byte[] hitEffectTable = {
            0, -1, -1, -1, 1, 
            1, -1, -1, -1, 1, 
            2, -1, -1, -1, 1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            5, -1, -1, -1, -1, 
            6, -1, -1, -1, -1,
            4, 1, -1, 12, 0x44,
            3, 0, -1, 12, -1,
            3, 1, -1, 18, -1,
            4, 1, -1, 12, -1, 
            4, 0, -1, 12, -1,
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1};

    /**
     * Player state table, 22 rows (states 0 to 21). Column 1 is the hit type the player deals: 0
     * or 2 through the combo rows 9 to 14 and 1 to 3 for the skill states 17 to 21. Only the first
     * three rows loop.
     */
    public static byte[] defaultTable = {
            0, -1, -1, -1, 1, 
            1, -1, -1, -1, 1, 
            2, -1, -1, -1, 1, 
            9, -1, -1, -1, -1, 
            10, -1, -1, -1, -1, 
            9, -1, -1, -1, -1, 
            12, -1, -1, -1, -1, 
            11, -1, -1, -1, -1, 
            13, -1, -1, -1, -1,
            3, 0, -1, -1, -1, 
            4, 0, -1, -1, -1, 
            5, 2, -1, -1, -1, 
            6, 0, -1, -1, -1, 
            3, 2, -1, -1, -1, 
            4, 2, -1, -1, -1,
            7, -1, -1, -1, -1, 
            8, -1, -1, -1, -1,
            14, 2, -1, -1, -1,
            15, 3, -1, -1, -1, 
            16, 2, -1, -1, -1, 
            17, 1, -1, -1, -1, 
            15, 2, -1, -1, -1 
    };

    /**
     * Pending state for applyNextState; -1 means none. Field order matters: it copies state, which
     * is still 0 at construction.
     */
    public byte nextState = state;

    /**
     * Force flag for the queued state, passed on to setAction.
     */
    public boolean nextForce;
    /**
     * Attack state the monster AI chose in pickAttack; -1 until the first choice, which also keeps
     * startRetreat from running.
     */
    public byte aiTarget = -1;

    /**
     * Monster AI phase run by updateAi: 0 idle, 1 short wait before choosing, 2 approach or
     * strike, 3 and 4 return to 0 once back in state 0, 5 walk home, 6 finish a walk.
     */
    public byte aiMode;

    /**
     * Stats. setLevel fills maxHp, maxMp and attackPower from the level and refills hp; for the
     * player GameManager.updatePlayerStats fills them instead.
     */
    public int level = 1;

    public int hp = 0;

    public int maxHp = 1;

    public int mp = 0;

    public int maxMp = 1;

    public int attackPower = 0;

    /**
     * Index into GameManager.scripts for this actor's script, or -1; scriptStep is the current
     * entry.
     */
    public int scriptIndex = -1;

    public int scriptStep = -1;

    /**
     * True while a script is executing; popScript clears it when the outermost script ends.
     */
    public boolean scriptRunning = false;

    /**
     * Blocks executeScriptOp. Ops that open a dialog or start a linked walk set it, and
     * advanceScriptFrame or nextScriptStep, called back afterwards, clear it.
     */
    public boolean scriptWaiting;

    /**
     * Return points of nested script calls as int pairs {scriptIndex, stepToResume}.
     */
    public Stack scriptStack = new Stack();

    /**
     * Ticks waited so far by script op 0.
     */
    public short scriptCounter;

    /**
     * Remembers that the player is inside the trigger box, so a trigger script starts once per
     * entry instead of every tick.
     */
    public boolean inRange;

    /**
     * A stationary attacker never records its victims, so findAttacker's early exit never applies
     * to it and it can strike again on any tick the boxes still overlap.
     */
    public boolean stationary = false;
    /**
     * Lets strikes land at any depth, skipping the 12-pixel depth check in findAttacker.
     */
    public boolean attacking = false;
    /**
     * Drop lottery from GameManager.dropTables for typeId: pairs of item id and weight out of 100;
     * pickDrop ignores the final pair, and entries 6 and 7 bound the gold amount.
     */
    public short[] dropTable;
    /**
     * Buffer shared with a trail actor by attachTrail.
     */
    public int[] trackData = null;
    /**
     * Ray effect of the hit flash (type 1), built by createRays and aged by updateRays.
     */
    private int rayCount;
    private short[][] rays;
    private int rayTimer;

    /**
     * Copies the sprite's image ids into spriteIds. Only the first load (spriteIds still null)
     * bumps GameManager.imageRefCounts for each image, so reloading an actor does not count its
     * images twice. getSpriteInfo is called before the spriteInfos entry is read directly.
     */
    public final void loadSpriteData(int type) {
        GameManager.getSpriteInfo(type);
        SpriteInfo data = GameManager.spriteInfos[type];
        boolean firstLoad = this.spriteIds == null;
        this.spriteIds = new short[data.imageIds.length];

        for (int i = 0; i < data.imageIds.length; ++i) {
            if (firstLoad) {
                GameManager.imageRefCounts[data.imageIds[i]]++;
            }

            this.spriteIds[i] = (short) data.imageIds[i];
        }

    }

    /**
     * Reads one map record in a fixed order: an ignored short, type, animation, flags int, scale
     * byte, attribute byte count, x, y, four spawn-box shorts, then the attributes. The reads must
     * stay in this order, since the stream holds no field markers.
     */
    public final void loadFromStream(DataInputStream stream, short id) throws Exception {
        this.spawnId = id;
        stream.readShort();
        this.typeId = stream.readUnsignedByte();
        // A type 34 record stands for the player; it is swapped for the chosen player type, so
        // maps need only one player record.
        if (typeId == 34 && GameManager.playerType != typeId) {
            this.typeId = GameManager.playerType;
        }

        this.info = GameManager.getSpriteInfo(this.typeId);
        this.loadSpriteData(this.typeId);
        int anim = stream.readUnsignedByte();
        this.flags = stream.readInt();
        // Bit 256 registers the actor as a boss.
        if ((flags & 256) != 0) {
            GameManager.bossList.add(this);
        }

        byte scale;
        if ((scale = stream.readByte()) != 10) {
            this.animScale = scale;
        }

        // Halved because the record gives the attribute size in bytes, for example 8 bytes make 4
        // shorts.
        int attrCount = stream.readByte() >> 1;
        this.posX = stream.readShort();
        // The spawn point doubles as the home position for monster AI and as the start of both
        // vertical positions.
        this.prevX = (short) posX;
        this.groundY = stream.readShort();
        this.prevGroundY = (short) groundY;
        this.fallY = groundY;
        this.prevFallY = (short) fallY;
        GameManager.spawnBoxes[id * 4] = stream.readShort();
        GameManager.spawnBoxes[id * 4 + 1] = stream.readShort();
        GameManager.spawnBoxes[id * 4 + 2] = stream.readShort();
        GameManager.spawnBoxes[id * 4 + 3] = stream.readShort();
        this.attrs = new short[attrCount];

        for (int i = 0; i < attrCount; ++i) {
            this.attrs[i] = stream.readShort();
        }

        // The spawn box just stored for this id also becomes this actor's trigger offsets; id << 2
        // is the same index as id * 4.
        System.arraycopy(GameManager.spawnBoxes, id << 2, this.triggerOffsets, 0, 4);
        // Forced so the animation restarts even if the id equals the previous one.
        this.setAnim(anim, true, true);
        if ((this.info.flags & 2) != 0) {
            this.collisionOffsets[0] = 0;
            this.collisionOffsets[1] = 0;
            this.collisionOffsets[2] = 1;
            this.collisionOffsets[3] = 1;
        }

        // Starts idle and at level 1, which also fills hp.
        this.state = 0;
        this.setLevel(1);
    }

    /**
     * Builds an actor without a map record, for example the temporary speaker of script op 24 with
     * id -1. Attributes and trigger offsets are placeholders of -1; it returns this so the call
     * can be chained.
     */
    public final Actor initFromSpawn(int id, int type, int anim) {
        this.spawnId = (short) id;
        this.typeId = type;
        this.info = GameManager.getSpriteInfo(type);
        this.loadSpriteData(type);
        this.attrs = new short[]{-1, -1, -1, -1};
        this.triggerOffsets = new short[]{-1, -1, -1, -1};
        this.setAnim(anim, true, true);
        if ((this.info.flags & 2) != 0) {
            this.collisionOffsets[0] = 0;
            this.collisionOffsets[1] = 0;
            this.collisionOffsets[2] = 1;
            this.collisionOffsets[3] = 1;
        }

        this.prevState = 0;
        this.state = 0;
        this.setLevel(1);
        return this;
    }

    /**
     * Returns an actor slot to its empty state. Fixed actors (spawnId from 0 to fixedActorCount-1)
     * keep everything and only get flags 20, bits 4 and 16; others have every field zeroed and
     * flags 84, bits 4, 16 and 64. flags is written directly here, so setFlag's visibility
     * callback is not made.
     */
    public final void clearState() {
        if (this.spawnId < GameManager.fixedActorCount && this.spawnId >= 0) {
            this.flags = 20;
            return;
        }
        this.stateTable = null;
        this.prevState = 0;
        this.state = 0;
        this.attacker = null;
        this.landedHit = false;
        this.struck = false;

        for (int i = 0; i < triggerOffsets.length; ++i) {
            this.triggerOffsets[i] = 0;
            this.triggerBox[i] = 0;
            this.collisionOffsets[i] = 0;
            this.collisionBox[i] = 0;
        }

        this.spawnId = 0;
        this.waitTimer = 0;
        this.actionTick = 0;
        this.typeId = 0;
        this.extraVelX = 0;
        this.gravity = 0;
        this.extraVelY = 0;
        this.moveFlags = 0;
        this.flags = 84;
        this.parent = null;
        this.animScale = 1;
        this.prevX = 0;
        this.prevGroundY = 0;
        this.prevFallY = 0;
        this.attrs = null;
        this.behaviorState = 0;
        this.frameEnded = false;
        this.resetAnim();
        this.info = null;
        this.spriteIds = null;
        this.looping = true;
        this.noCollide = false;
        this.posX = 0;
        this.groundY = 0;
        this.fallY = 0;
        this.velX = 0;
        this.velY = 0;
        this.fallSpeed = 0;
    }

    /**
     * True when any bit of mask is set, so hasFlag(68) is true for bit 4 or bit 64 alone.
     */
    public final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets or clears every bit in mask. Masks touching bit 16 or 64, such as 68 or 80, also tell
     * GameManager that the set of visible actors changed.
     */
    public final void setFlag(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }

        if ((mask & 16) != 0 || (mask & 64) != 0) {
            GameManager.onVisibilityChanged();
        }

    }

    /**
     * Reads a column of a row in stateTable, which must be set. For example row 9, column 3 is
     * index 48.
     */
    private int tableValue(int row, int column) {
        return this.stateTable[row * 5 + column];
    }

    /**
     * Bits for where this actor sits relative to other, chosen so that moving with the result
     * heads toward other: exactly one horizontal and one vertical bit, with ties giving FLAG_RIGHT
     * and FLAG_BELOW. With this at x 100 and other at 150 the horizontal bit is FLAG_LEFT.
     */
    private byte directionTo(Actor other) {
        byte dir = 0;
        if (this.posX >= other.posX) {
            dir = (byte)(dir | FLAG_RIGHT);
        } else if (this.posX < other.posX) {
            dir = (byte)(dir | FLAG_LEFT);
        }
        if (this.groundY >= other.groundY) {
            dir = (byte)(dir | FLAG_BELOW);
        } else if (this.groundY < other.groundY) {
            dir = (byte)(dir | FLAG_ABOVE);
        }
        return dir;
    }

    /**
     * Sets up a spawned player. A fresh start gives a new inventory, tasks and full stats; after a
     * map change, a same-place warp or a save restore it carries level, hp and mp from the save or
     * from the old player object, which is why player is reassigned only after those reads. The
     * warp globals are cleared at the end either way.
     */
    private void initPlayer() {
        this.stateTable = defaultTable;
        behaviorState = 9;
        setState((byte)0);
        // A collision box of offsets -1 to 1, which is 8 by 8 pixels in the flat layout.
        collisionOffsets[0] = -1;
        collisionOffsets[1] = -1;
        collisionOffsets[2] = 1;
        collisionOffsets[3] = 1;
        GameManager.comboCount = 0;
        // Only a spawn with none of the three transition flags counts as a new game.
        if (!GameManager.changingMap && !GameManager.samePlaceWarp && !GameManager.restoringSave) {
            player = this;
            GameManager.resetPlayerData();
            GameManager.resetInventory();
            GameManager.resetTasks();
            // Starting items; item 0 is the one the automatic potion and key 4096 use, given ten
            // times.
            GameManager.addItem(1, 1, true);
            GameManager.addItem(7, 1, true);
            GameManager.addItem(24, 1, true);
            GameManager.addItem(0, 10, false);
            level = 1;
            GameManager.updatePlayerStats();
            restoreHp();
            restoreMp();
        } else {
            // warpX of -1 means the warp gives no position, so the map's spawn point stays.
            if (GameManager.warpX != -1) {
                posX = GameManager.warpX;
                groundY = GameManager.warpY;
                fallY = groundY;
            }

            if (GameManager.restoringSave) {
                level = GameManager.savedLevel;
                hp = GameManager.savedHp;
                mp = GameManager.savedMp;
                maxMp = GameManager.savedMaxMp;
                maxHp = GameManager.savedMaxHp;
            } else {
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                maxMp = player.maxMp;
                maxHp = player.maxHp;
            }

            // Facing after the warp; bit 1 set means facing left.
            setFlag(1, GameManager.warpFacingLeft);
            if (GameManager.changingMap) {
                GameManager.maxCombo = 0;
            }

            player = this;
        }

        // Cleared so that the next player spawn without a transition is treated as a new game and
        // keeps its map position.
        GameManager.samePlaceWarp = false;
        GameManager.changingMap = false;
        GameManager.warpX = -1;
        GameManager.warpY = -1;
    }

    /**
     * Reads the direction, fire and skill keys for the player. force skips the open-dialog check;
     * a down (bit 4) or disabled player ignores everything. Left wins over right and up over down
     * when both are held, and releasing one axis zeroes its speed, returning to state 0 with no
     * moveFlags once the other axis is also still.
     */
    public final void handleInput(boolean force) {
        if (force || GameManager.getInstance().getActiveDialog() == null) {
            if (!hasFlag(4)) {
                if (!disabled) {
                    if (GameManager.isKeyDown(GameManager.KEY_LEFT)) {
                        this.moveFlags &= ~FLAG_LEFT;
                        this.moveFlags |= FLAG_RIGHT;
                        this.setFlag(1, true);
                        // Horizontal movement takes its speed from action 1 and vertical from
                        // action 2; setAnim without force keeps a running walk animation from
                        // restarting every tick.
                        this.applyActionFlags(1);
                        this.setAnim(1, false, true);
                    } else if (GameManager.isKeyDown(GameManager.KEY_RIGHT)) {
                        this.moveFlags &= ~FLAG_RIGHT;
                        this.moveFlags |= FLAG_LEFT;
                        this.setFlag(1, false);
                        this.applyActionFlags(1);
                        this.setAnim(1, false, true);
                    }

                    if (GameManager.isKeyDown(GameManager.KEY_UP)) {
                        this.moveFlags &= ~FLAG_ABOVE;
                        this.moveFlags |= FLAG_BELOW;
                        this.applyActionFlags(2);
                        this.setAnim(1, false, true);
                    } else if (GameManager.isKeyDown(GameManager.KEY_DOWN)) {
                        this.moveFlags &= ~FLAG_BELOW;
                        this.moveFlags |= FLAG_ABOVE;
                        this.applyActionFlags(2);
                        this.setAnim(1, false, true);
                    }

                    // Each release only clears its own axis; idle is queued only when the other
                    // axis is also at rest.
                    if (GameManager.isKeyReleased(GameManager.KEY_UP)) {
                        this.moveFlags &= ~FLAG_BELOW;
                        this.velY = 0;
                        if (this.velX == 0) {
                            this.moveFlags = 0;
                            this.queueState((byte)0, true);
                        }
                    }

                    if (GameManager.isKeyReleased(GameManager.KEY_DOWN)) {
                        this.moveFlags &= ~FLAG_ABOVE;
                        this.velY = 0;
                        if (this.velX == 0) {
                            this.moveFlags = 0;
                            this.queueState((byte)0, true);
                        }
                    }

                    if (GameManager.isKeyReleased(GameManager.KEY_LEFT)) {
                        this.moveFlags &= ~FLAG_RIGHT;
                        this.velX = 0;
                        if (this.velY == 0) {
                            this.moveFlags = 0;
                            this.queueState((byte)0, true);
                        }
                    }

                    if (GameManager.isKeyReleased(GameManager.KEY_RIGHT)) {
                        this.moveFlags &= ~FLAG_LEFT;
                        this.velX = 0;
                        if (this.velY == 0) {
                            this.moveFlags = 0;
                            this.queueState((byte)0, true);
                        }
                    }

                    // Holding fire queues the current combo step whenever attackLocked is off;
                    // skill keys are read only while fire is not held.
                    if (GameManager.isKeyDown(GameManager.KEY_FIRE)) {
                        if (!GameManager.attackLocked) {
                            this.setState(behaviorState);
                        }
                    } else {
                        this.handleSkillKeys();
                    }

                }
            }
        }
    }

    /**
     * Uses at most one skill or item per tick, by priority from key 256 upward: four skill slots,
     * then item 0 on key 4096 and quick slot 1 on key 8192. clearKeys runs first on the item keys
     * so that one press uses one item.
     */
    private void handleSkillKeys() {
        if (!disabled) {
            if (!GameManager.attackLocked) {
                if (GameManager.isKeyPressed(256)) {
                    GameManager.useSkillSlot(256);
                } else if (GameManager.isKeyPressed(512)) {
                    GameManager.useSkillSlot(512);
                } else if (GameManager.isKeyPressed(1024)) {
                    GameManager.useSkillSlot(1024);
                } else if (GameManager.isKeyPressed(2048)) {
                    GameManager.useSkillSlot(2048);
                } else if (GameManager.isKeyPressed(4096)) {
                    GameManager.clearKeys();
                    if (GameManager.items[0].count > 0) {
                        GameManager.useItem(GameManager.items[0]);
                    }
                } else if (GameManager.isKeyPressed(8192)) {
                    GameManager.clearKeys();
                    if (GameManager.quickSlots[1] > 0) {
                        GameManager.useItem(GameManager.items[GameManager.quickSlots[1]]);
                    }
                }
            }

        }
    }

    /**
     * True in state 11 or once the current action has struck someone; the combo and attack-chain
     * code treat this as a landed hit.
     */
    private boolean isBusy() {
        if (this.state == 11) {
            return true;
        } else {
            return this.struckActors.count > 0;
        }
    }

    /**
     * Per-tick logic for the player types 34-36. The order matters: timers and stat caps run
     * first, then hit detection via findAttacker, then the reaction to a hit, then the state switch,
     * then movement.
     */
    private void updatePlayer() {
        if (invulnTimer > 0) {
            --invulnTimer;
        }

        // Caps hp and mp on the shared player object every tick, after any healing applied
        // elsewhere.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }

        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }

        // The automatic potion is used only while the player is alive and below a third of max HP.
        // For example, with maxHp 300 it fires when hp is 99 or less. It uses the HP potion of
        // item slot 0.
        if (player.hp != 0) {
            if (player.hp < player.maxHp / 3) {
                if (GameManager.items[0].count > 0) {
                    GameManager.useItem(GameManager.items[0]);
                }
            }
        }

        // Counts 101 ticks between regenerations.
        if (++this.mpRegenTimer > 100) {
            player.mp = player.mp + 30 + player.level * 2;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }

            this.mpRegenTimer = 0;
        }

        // Any tick with a landed hit restarts the chain timer; 21 ticks after the last one the
        // chain lapses and the next fire press starts again at combo step 9.
        this.findAttacker();
        if (isBusy()) {
            GameManager.attackChainTimer = 0;
            GameManager.attackChainActive = true;
        }

        if (GameManager.attackChainActive) {
            ++GameManager.attackChainTimer;
            if (GameManager.attackChainTimer > 20) {
                GameManager.attackChainActive = false;
                this.behaviorState = 9;
            }
        }

        GameManager.updatePlayerState();
        // A strike from one of the player's own children is dropped: nothing below runs, but
        // struck and attacker are still cleared.
        if (this.struck) {
            if (this.attacker.parent != this) {
                this.behaviorState = 9;
                byte hitType;
                // The reaction follows the attacker's hit type: 3 sends the player to state 5, 2
                // to 3, 1 to 16 and anything else to 15. A player already in state 3, 4 or 5
                // always goes to 3, and an attacker without a table also gives 3.
                if (this.attacker.stateTable != null) {
                    hitType = this.attacker.stateTable[this.attacker.state * 5 + 1];
                    // moveFlags follows the attacker's facing and the player turns the opposite
                    // way, so the reaction's action motion gets its sign through applyActionFlags
                    // when the state switches below.
                    this.moveFlags = this.attacker.hasFlag(1) ? FLAG_LEFT : FLAG_RIGHT;
                    this.setFlag(1, !this.attacker.hasFlag(1));
                    boolean staggered = this.state == 5 || this.state == 3 || this.state == 4;
                    if (!staggered) {
                        if (hitType == 3) {
                            this.setState((byte)5);
                            this.velX = 0;
                        } else if (hitType == 2) {
                            this.setState((byte)3);
                        } else if (hitType == 1) {
                            this.setState((byte)16);
                        } else {
                            this.setState((byte)15);
                        }
                    } else {
                        this.setState((byte)3);
                    }
                } else {
                    this.setState((byte)3);
                }

                applyDamage(this.attacker, this);
                // Taking a hit ends the player's combo and restarts the state timers.
                GameManager.comboCount = 0;
                this.actionTick = 0;
                this.waitTimer = 0;
                this.checkDeath();
                // checkDeath sets flag 4 for the player at 0 HP. It is checked again here so a
                // killing blow always ends in the knockdown and death path, whatever the hit type.
                if (this.hasFlag(4)) {
                    this.setState((byte)3);
                }
            }

            this.struck = false;
            this.attacker = null;
            // Switches at once so the reaction state is in place before the state switch below
            // runs in this same tick.
            this.applyNextState();
        }

        // Called every tick, also at level 99 where it pins nextLevelExp to exp.
        this.levelUpIfReady();
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Per-state logic. 0 to 2 read input; 3, 4 and 5 wait for landing; 7 leads to 8 (game over
        // when it ends) for a down player or to 6 otherwise; 9 to 14 are combo steps; 17 to 22 are
        // skills with their own timing.
        switch (this.state) {
            case 0:
                this.handleInput(true);
                break;
            case 1:
            case 2:
                this.handleInput(true);
                break;
            case 3:
                // Landed when fallY has reached groundY while still moving down; fallY is pinned
                // so the next state starts on the ground.
                if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                    this.fallY = this.groundY;
                    this.setState((byte)4);
                }
                break;
            case 4:
                if (this.fallY >= this.groundY && this.fallSpeed >= 0) {
                    this.fallY = this.groundY;
                    this.setState((byte)7);
                }
                break;
            case 5:
                if (this.fallY >= this.groundY && this.fallSpeed >= 0) {
                    this.fallY = this.groundY;
                    this.setState((byte)4);
                }
                break;
            case 6:
                if (this.frameEnded) {
                    this.setState((byte)0);
                }
                break;
            case 7:
                this.hitCount = 0;
                if (this.frameEnded) {
                    if (this.hasFlag(4)) {
                        this.setState((byte)8);
                    } else {
                        // Getting up gives 10 ticks in which findAttacker ignores the player.
                        this.cooldown = 10;
                        this.setState((byte)6);
                    }
                }
                break;
            case 8:
                if (this.frameEnded) {
                    GameManager.gameOver = true;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // hitStun becomes the stun length, in ticks, dealt to the victim and to the
                // attacker in updateMonsterAi. For example, state 12 gives 3 ticks.
                if (this.actionTick == 0) {
                    if (this.state == 12) {
                        this.hitStun = 3;
                    } else if (this.state == 11) {
                        this.hitStun = 2;
                    } else {
                        this.hitStun = 1;
                    }
                }

                if (this.state == 12) {
                    // Clearing the struck list lets victims already hit be hit again. findAttacker
                    // returns early for a victim that this attacker already holds, so each clear
                    // opens one more hit.
                    this.struckActors.clear();
                    // Shake on tick 10 of the finisher.
                    if (this.actionTick == 10) {
                        GameManager.shakeScreen(8, GameManager.shakeNormal);
                    }
                }

                // During invulnerability the combo states get one extra hit by clearing the struck
                // list at set ticks: 4 in state 9, 3 in state 10, 4 in state 11, and 5 and 9 in
                // state 12.
                if (this.invulnTimer > 0) {
                    if (this.state == 9) {
                        if (this.actionTick == 4) {
                            this.struckActors.clear();
                        }
                    } else if (this.state == 10) {
                        if (this.actionTick == 3) {
                            this.struckActors.clear();
                        }
                    } else if (this.state == 11) {
                        if (this.actionTick == 4) {
                            this.struckActors.clear();
                        }
                    } else if (this.state == 12) {
                        if (this.actionTick == 5) {
                            this.struckActors.clear();
                        }

                        if (this.actionTick == 9) {
                            this.struckActors.clear();
                        }
                    }
                }

                // behaviorState runs 9..12 (combo step). comboStepTable row behaviorState-9 gives a
                // forward step for each sub-frame. Rows 4 and 5 are only reached if behaviorState
                // goes past 12, which the wrap below prevents.
                if (this.getAnimStep() < comboStepTable[this.behaviorState - 9].length) {
                    // Only steps 0 to 5 have entries; later steps keep the previous velX. The sign
                    // flips when facing left.
                    this.velX = comboStepTable[this.behaviorState - 9][this.getAnimStep()];
                    if (this.hasFlag(1)) {
                        this.velX = (short)(-this.velX);
                    }
                }

                // With a hit landed, the end of the animation advances the combo (9, 10, 11, 12,
                // then back to 9) and returns to idle with input read at once so a held key
                // continues. Before the end, from animation 2 on, the skill keys may cut the step
                // short.
                if (this.isBusy()) {
                    if (this.frameEnded) {
                        if (this.behaviorState + 1 > 12) {
                            this.behaviorState = 9;
                        } else {
                            ++this.behaviorState;
                        }

                        this.setState((byte)0);
                        this.handleInput(true);
                    } else {
                        if (this.getAnimId() > 1) {
                            this.handleSkillKeys();
                            // applyNextState leaves nextState at -1, so this test is true unless
                            // the current state itself is queued again; each such tick adds 2 to
                            // rageGauge.
                            if (this.nextState != this.state) {
                                GameManager.rageGauge += 2;
                            }
                        }

                    }
                } else {
                    // A step that hit nothing ends the chain, and the next fire press starts over
                    // at 9.
                    if (this.frameEnded) {
                        this.behaviorState = 9;
                        this.setState((byte)0);
                        this.handleInput(true);
                    }

                    this.handleSkillKeys();
                }
                break;
            case 15:
            case 16:
                if (this.frameEnded) {
                    this.setState((byte)0);
                }
                break;
            case 17:
                // Skill state 17 spawns its effect on the first tick, can hit each target every
                // second tick, and adds 1 to rageGauge per tick.
                if (this.actionTick == 0) {
                    this.hitStun = 2;
                    this.attacking = true;
                    GameManager.spawnSkillEffect(23, 10, 2, 60, hasFlag(1));
                }

                if (this.actionTick % 2 == 0) {
                    this.struckActors.clear();
                }

                ++GameManager.rageGauge;
                if (this.frameEnded) {
                    this.attacking = false;
                    this.behaviorState = 9;
                    this.setState((byte)0);
                }
                break;
            case 18:
                // Skill state 18 is a three-pass dash written as fixed phases of actionTick. Its
                // first tick writes hit type 1 into the shared defaultTable row; the bursts at
                // ticks 3, 10 and 17 reopen hits and shake the screen.
                if (this.actionTick == 0) {
                    this.stateTable[this.state * 5 + 1] = 1;
                    this.hitStun = 4;
                    this.attacking = true;
                    GameManager.spawnSkillEffect(40, 10, 2, 120, hasFlag(1));
                }

                // Burst speeds fall by 10 per tick, for example ticks 3, 4 and 5 give 45, 35 and
                // 25 and ticks 10 to 12 give 75, 65 and 55, while velY alternates between +20 and
                // -20 so the dash zig-zags in depth.
                if (this.actionTick < 21) {
                    if (this.actionTick < 3) {
                        if (this.hasFlag(1)) {
                            this.velX = (short)(-this.actionTick);
                        } else {
                            this.velX = actionTick;
                        }

                        this.velY = 2;
                    } else if (this.actionTick < 6) {
                        if (this.actionTick == 3) {
                            this.struckActors.clear();
                            GameManager.shakeScreen(4, GameManager.shakeNormal);
                        }

                        if (this.hasFlag(1)) {
                            this.velX = (short)(-(75 - this.actionTick * 10));
                        } else {
                            this.velX = (short)(75 - this.actionTick * 10);
                        }

                        this.velY = 20;
                    } else if (this.actionTick < 10) {
                        if (this.hasFlag(1)) {
                            this.velX = (short)(-(this.actionTick - 7));
                        } else {
                            this.velX = (short)(this.actionTick - 7);
                        }

                        this.velY = -2;
                    } else if (this.actionTick < 13) {
                        if (this.actionTick == 10) {
                            this.struckActors.clear();
                            GameManager.shakeScreen(4, GameManager.shakeNormal);
                        }

                        if (this.hasFlag(1)) {
                            this.velX = (short)(-(175 - this.actionTick * 10));
                        } else {
                            this.velX = (short)(175 - this.actionTick * 10);
                        }

                        this.velY = -20;
                    } else if (this.actionTick < 17) {
                        if (this.hasFlag(1)) {
                            this.velX = (short)(-(this.actionTick - 13));
                        } else {
                            this.velX = (short)(this.actionTick - 13);
                        }

                        this.velY = 2;
                    } else if (this.actionTick < 20) {
                        if (this.actionTick == 17) {
                            this.struckActors.clear();
                            GameManager.shakeScreen(4, GameManager.shakeNormal);
                        }

                        if (this.hasFlag(1)) {
                            this.velX = (short)(-(215 - this.actionTick * 10));
                        } else {
                            this.velX = (short)(215 - this.actionTick * 10);
                        }

                        this.velY = 20;
                    } else {
                        // Tick 20 stops the dash and puts the player back on the ground line.
                        this.velY = 0;
                        this.velX = 0;
                        this.fallSpeed = this.velY;
                        this.fallY = this.groundY;
                    }
                } else {
                    // From tick 21 the state deals hit type 2 and multi-hits every second tick
                    // while standing still.
                    this.stateTable[this.state * 5 + 1] = 2;
                    this.hitStun = 2;
                    if (this.actionTick % 2 == 0) {
                        this.struckActors.clear();
                    }

                    this.velY = 0;
                    this.velX = 0;
                    this.fallSpeed = this.velY;
                    this.fallY = this.groundY;
                }

                if (this.frameEnded) {
                    this.attacking = false;
                    this.behaviorState = 9;
                    this.setState((byte)0);
                }
                break;
            case 19:
                // Skill state 19 hits with type 1 and a strong shake at first, then after tick 20
                // with type 2 and the struck list cleared every tick, so it hits on every
                // overlapping tick.
                if (this.actionTick == 0) {
                    this.stateTable[this.state * 5 + 1] = 1;
                    this.hitStun = 4;
                    this.attacking = true;
                    GameManager.shakeScreen(12, GameManager.shakeNormal);
                }

                if (this.actionTick > 20) {
                    this.stateTable[this.state * 5 + 1] = 2;
                    this.hitStun = 2;
                    this.struckActors.clear();
                    this.attacking = false;
                }

                ++GameManager.rageGauge;
                if (this.frameEnded) {
                    this.attacking = false;
                    this.behaviorState = 9;
                    this.setState((byte)0);
                }
                break;
            case 20:
                // Skill state 20 places two child actors: type 77 at tick 1 just in front of the
                // player and type 76 at tick 10, 270 pixels ahead and set to the player's level.
                // The state ends after tick 45, independent of the animation.
                if (this.actionTick == 0) {
                    GameManager.spawnSkillEffect(43, 10, 2, 80, hasFlag(1));
                }

                this.attacking = false;
                if (this.actionTick % 2 == 0) {
                    this.struckActors.clear();
                }

                if (this.actionTick == 1) {
                    Actor flash = GameManager.spawnActor(77, 0, true, this);
                    // This first position is replaced by the facing-based one below.
                    flash.posX = this.posX + 20;
                    if (hasFlag(1)) {
                        flash.posX = player.posX - 5;
                    } else {
                        flash.posX = player.posX + 5;
                    }

                    flash.fallY = this.fallY - 36;
                }

                if (this.actionTick == 10) {
                    Actor wave = GameManager.spawnActor(76, 0, true, this);
                    if (this.hasFlag(1)) {
                        wave.posX = player.posX - 270;
                    } else {
                        wave.posX = player.posX + 270;
                    }

                    wave.fallY = player.fallY - 35;
                    wave.setLevel(this.level);
                    ++GameManager.rageGauge;
                    GameManager.shakeScreen(15, GameManager.shakeStrong);
                }

                if (this.actionTick > 45) {
                    this.behaviorState = 9;
                    this.setState((byte)0);
                }
                break;
            case 21:
                // Skill state 21 holds invulnTimer at 500 on every tick, so the 500-tick countdown
                // starts only when the state ends; the type 106 effect from spawnEffect follows
                // the player until the countdown runs out.
                this.invulnTimer = 500;
                if (this.actionTick == 0) {
                    spawnEffect(this, 106, 0);
                    this.attacking = true;
                    ++GameManager.rageGauge;
                }

                if (this.frameEnded) {
                    this.attacking = false;
                    this.behaviorState = 9;
                    this.setState((byte)0);
                }
                break;
            case 22:
                // Skill state 22: creep for ticks 0 to 6, burst of 130 minus 10 per tick over
                // ticks 7 to 11 (60 down to 20), then stand and multi-hit every second tick.
                // updateMonsterAi freezes victims for 15 ticks during ticks 8 to 11.
                if (this.actionTick < 7) {
                    if (this.hasFlag(1)) {
                        this.velX = (short)(-this.actionTick);
                    } else {
                        this.velX = actionTick;
                    }
                } else if (this.actionTick < 12) {
                    if (this.actionTick == 8) {
                        GameManager.shakeScreen(8, GameManager.shakeNormal);
                    }

                    if (this.hasFlag(1)) {
                        this.velX = (short)(-(130 - this.actionTick * 10));
                    } else {
                        this.velX = (short)(130 - this.actionTick * 10);
                    }
                } else {
                    if (this.actionTick % 2 == 0) {
                        this.struckActors.clear();
                    }

                    this.velX = 0;
                }

                if (this.actionTick == 0) {
                    this.hitStun = 1;
                    this.attacking = true;
                    ++GameManager.rageGauge;
                }

                if (this.frameEnded) {
                    this.attacking = false;
                    this.behaviorState = 9;
                    this.setState((byte)0);
                }
                break;
            default:
                if (this.frameEnded) {
                    this.setState((byte)0);
                }
        }

        // Movement comes last so that it uses the velocities chosen above.
        this.moveWithCollision();
    }

    /**
     * Spawns a child of the given type at the owner's ground position, with its home set there
     * too. parent is assigned after onSpawn.
     */
    private static void spawnEffect(Actor owner, int type, int level) {
        Actor effect = GameManager.spawnActor(type, level, false, owner);
        effect.level = owner.level;
        effect.posX = owner.posX;
        effect.fallY = owner.groundY;
        effect.groundY = owner.groundY;
        effect.prevX = (short)owner.posX;
        effect.prevGroundY = (short)owner.groundY;
        effect.prevFallY = (short)owner.groundY;
        effect.onSpawn();
        effect.parent = owner;
    }

    /**
     * Keeps a child pinned to its parent, at one less than the parent's groundY, and removes it
     * once the parent's invulnTimer is used up (types 106 to 110).
     */
    private void followParent() {
        if (this.parent != null) {
            posX = parent.posX;
            this.fallY = this.parent.groundY - 1;
            this.groundY = parent.groundY - 1;
        }

        if (this.parent != null && this.parent.invulnTimer <= 0) {
            this.markRemoved();
        }
    }

    /**
     * Monster reaction to hits, then updateBehavior. The reaction is chosen from the attacker's
     * hit type (1 when the attacker has no table), whether this monster can flinch, and whether it
     * is already in state 3, 4 or 5. Damage is applied before choosing, so a killing hit goes to
     * state 7.
     */
    private void updateMonsterAi() {
        this.findAttacker();
        if (landedHit && this.frameEnded) {
            this.landedHit = false;
        }

        if (struck) {
            byte hitType;
            if (this.attacker.stateTable != null) {
                hitType = this.attacker.stateTable[this.attacker.state * 5 + 1];
            } else {
                hitType = 1;
            }

            // True when the table lacks flinch state 15 or 16; such monsters change state on an
            // ordinary hit only when already in 3 to 5, or on hit type 3 when their state 5 action
            // has a fall speed.
            boolean cannotFlinch = this.tableValue(15, 0) == -1 || this.tableValue(16, 0) == -1;

            this.moveFlags = this.attacker.hasFlag(1) ? FLAG_LEFT : FLAG_RIGHT;
            // Turns toward the attacker's side.
            this.setFlag(1, this.attacker.posX < this.posX);
            applyDamage(this.attacker, this);
            this.checkDeath();
            boolean staggered = this.state == 5 || this.state == 3 || this.state == 4;

            if (this.hp == 0) {
                this.setState((byte)7);
            } else if (this.hasFlag(4)) {
                if (this.tableValue(3, 0) == -1) {
                    GameManager.shakeScreen(8, GameManager.shakeNormal);
                    this.setState((byte)7);
                } else {
                    ++this.hitCount;
                    this.setState((byte)3);
                }
            } else if (hitType == 2) {
                if (cannotFlinch) {
                    if (staggered) {
                        this.setState((byte)3);
                    }
                } else if (staggered) {
                    this.setState((byte)3);
                } else if (this.getActionMotion(this.tableValue(3, 0))[2] == 0) {
                    this.setState((byte)16);
                } else {
                    this.setState((byte)3);
                }
            } else if (hitType == 3) {
                if (cannotFlinch) {
                    if (staggered) {
                        if (this.hitCount > 0) {
                            --this.hitCount;
                        }

                        this.setState((byte)5);
                    } else if (this.tableValue(5, 0) != -1 && this.getActionMotion(this.tableValue(5, 0))[2] != 0)
                    {
                        this.setState((byte)5);
                    }
                } else if (this.getActionMotion(this.tableValue(5, 0))[2] == 0) {
                    this.setState((byte)16);
                } else {
                    this.setState((byte)5);
                }
            } else if (hitType == 0) {
                if (cannotFlinch) {
                    if (staggered) {
                        this.setState((byte)3);
                    }
                } else if (staggered) {
                    this.setState((byte)3);
                } else {
                    this.setState((byte)15);
                }
            } else if (hitType == 1) {
                if (cannotFlinch) {
                    if (staggered) {
                        this.setState((byte)3);
                    }
                } else if (staggered) {
                    this.setState((byte)3);
                } else {
                    this.setState((byte)16);
                }
            } else if (hitType == 4) {
                if (cannotFlinch) {
                    if (staggered) {
                        this.setState((byte)3);
                    }
                } else {
                    this.setState((byte)17);
                    if (this.velX < 0) {
                        this.extraVelX = -3;
                    } else {
                        this.extraVelX = 3;
                    }
                }
            } else {
                if (cannotFlinch) {
                    if (staggered) {
                        this.setState((byte)3);
                    }
                } else if (staggered) {
                    this.setState((byte)3);
                } else {
                    this.setState((byte)15);
                }
            }

            if (this.attacker != null) {
                // During the player's lunge burst (ticks 8-11) the monster freezes for 15 ticks.
                // Otherwise attacker and victim both freeze for the attacker's hitStun, which
                // makes the hit-stop.
                if (this.attacker.state == 22) {
                    if (this.attacker.actionTick > 7 && this.attacker.actionTick < 12) {
                        this.stunTimer = 15;
                    } else if (this.attacker.hitStun > 0) {
                        this.stunTimer = this.attacker.hitStun;
                        if (this.attacker.stunTimer < this.attacker.hitStun) {
                            this.attacker.stunTimer = attacker.hitStun;
                        }
                    }
                } else if (this.attacker.hitStun > 0) {
                    this.stunTimer = this.attacker.hitStun;
                    if (this.attacker.stunTimer < this.attacker.hitStun) {
                        this.attacker.stunTimer = attacker.hitStun;
                    }
                }
            }

            this.struck = false;
            this.attacker = null;
            this.applyNextState();
        }

        updateBehavior();
    }

    /**
     * Marks the actor down with bit 4 and queues knockdown state 3.
     */
    public final void die() {
        this.setFlag(4, true);
        this.setState((byte)3);
    }

    /**
     * Returns the actor to an active, visible, standing state: idle queued, bits 4, 16 and 64
     * cleared, hp and mp refilled.
     */
    public final void reset() {
        this.setState((byte)0);
        this.setFlag(84, false);
        this.restoreHp();
        this.restoreMp();
    }

    /**
     * Spawns a hit flash (type 1, level 7) at the given spot and runs its onSpawn set-up.
     */
    private static Actor spawnHitFlash(Actor owner, int x, int fallY, int groundY) {
        Actor flash = GameManager.spawnActor(1, 7, true, owner);
        flash.posX = x;
        flash.fallY = fallY;
        flash.groundY = groundY;
        flash.onSpawn();
        return flash;

    }

    private void initRays() {
        this.createRays();
    }

    /**
     * Chooses the flash animation from the attack that caused the hit: player states 9, 10, 11,
     * 12, 17, 18 and 21 map to actions 0 to 6, any other state or non-player attacker to 7. It
     * runs while the victim's attacker is still set, because applyDamage is called before attacker
     * is cleared.
     */
    private void setUpHitFlash() {
        // The flash faces the opposite way from the victim.
        this.moveFlags |= this.parent.hasFlag(1) ? FLAG_RIGHT : FLAG_LEFT;

        this.setFlag(1, !this.parent.hasFlag(1));
        if (this.parent.attacker != null) {
            byte hitState = this.parent.attacker.state;
            if (this.parent.attacker == player) {
                if (hitState == 9) {
                    this.setAction(0, true);
                    return;
                }

                if (hitState == 10) {
                    this.setAction(1, true);
                    return;
                }

                if (hitState == 11) {
                    this.setAction(2, true);
                    return;
                }

                if (hitState == 12) {
                    this.setAction(3, true);
                    return;
                }

                if (hitState == 17) {
                    this.setAction(4, true);
                    return;
                }

                if (hitState == 18) {
                    this.setAction(5, true);
                    return;
                }

                if (hitState == 21) {
                    this.setAction(6, true);
                    return;
                }

                this.setAction(7, true);
            } else {
                this.setAction(7, true);
            }
        }

    }

    /**
     * Grows and fades the rays each tick; the flash is removed with bits 4 and 64 once its
     * animation ends.
     */
    private void updateHitFlash() {
        this.updateRays();
        if (this.frameEnded) {
            this.setFlag(68, true);
        }
    }

    // Spawns the floating damage number for the given actor.
    private static Actor spawnDamageNumber(Actor owner, int amount, boolean critical) {
        // hp carries the amount shown and struck the critical flag, both read by paint.
        Actor child = GameManager.spawnActor(2, 0, false, owner);
        child.hp = amount;
        child.struck = critical;
        child.onSpawn();
        int offsetX = child.parent.getFrameOffset(0, false);
        int offsetRight = child.parent.getFrameOffset(2, false);
        if (offsetX < 0) {
            offsetX = -offsetX;
        }

        if (offsetRight < 0) {
            offsetRight = -offsetRight;
        }

        // For a victim with info flag 4 whose body box reaches more than 80 pixels from its origin
        // on either side, the number appears beside the player, 30 pixels ahead, instead of at the
        // victim; a left edge of -100, for example, does this.
        if (offsetX <= 80 && offsetRight <= 80 || (child.parent.info.flags & 4) == 0) {
            child.copyPositionFrom(child.parent);
        } else {
            child.copyPositionFrom(player);
            if (player.hasFlag(1)) {
                child.posX -= 30;
            } else {
                child.posX += 30;
            }
        }

        child.moveFlags |= child.parent.hasFlag(1) ? FLAG_RIGHT : FLAG_LEFT;

        child.setFlag(1, child.parent.hasFlag(1));
        // groundY grows by 10 and fallY drops by 46, so the number is drawn 46 pixels higher; a
        // hit flash is then spawned at the same spot.
        child.groundY += 10;
        child.fallY -= 46;
        child.setAction(child.getAnimId(), true);
        spawnHitFlash(child.parent, child.posX, child.fallY, child.groundY);
        return child;
    }

    /**
     * Shows animation 0 until actionTick reaches 2, then animation 1 with the counter restarted,
     * during which the second image replaces the first for the digits, until it reaches 6 and the
     * number is removed.
     */
    private void updateDamageNumber() {
        switch (this.getAnimId()) {
            case 0:
                if (this.actionTick == 2) {
                    this.setAction(1, true);
                    this.actionTick = 0;
                }
                break;
            case 1:
                this.spriteIds[0] = this.spriteIds[1];
                if (this.actionTick == 6) {
                    this.setFlag(68, true);
                    this.actionTick = 0;
                }
                break;
            default:
                break;
        }

        this.moveWithCollision();
    }

    /**
     * Stores the warp target in GameManager and asks for a state change. mode starts at 4, with
     * bit 1 for the effect and bit 2 for the delay, so both give 7. mapIndex 5 and up starts a new
     * game; a different map index of 0 or more loads that map; otherwise the warp stays on the
     * current map at spawnIndex.
     */
    private static void startTransition(boolean withEffect, boolean delay, short mapIndex, short spawnIndex, int x, int y, boolean facingLeft) {
        GameManager.warpX = x;
        GameManager.warpY = y;
        GameManager.warpSpawnIndex = spawnIndex;
        GameManager.warpMapIndex = mapIndex;
        GameManager.warpFacingLeft = facingLeft;
        GameManager.clearKeys();
        int mode = 4;
        if (withEffect) {
            mode = 5;
        }

        if (delay) {
            mode |= 2;
        }

        if (mapIndex >= 5) {
            GameManager.setSceneReady(false);
            GameManager.getInstance().changeState(GameManager.STATE_NEW_GAME, mode, null);
        } else {
            if (GameManager.currentMapIndex != mapIndex && mapIndex >= 0) {
                GameManager.changingMap = true;
                GameManager.getInstance().changeState(GameManager.STATE_CHANGE_MAP, mode, null);
            } else {
                GameManager.spawnIndex = spawnIndex;
                GameManager.samePlaceWarp = true;
                GameManager.getInstance().changeState(GameManager.STATE_CHANGE_MAP, mode, null);
            }
        }
    }

    /**
     * Switches to the queued state if its row has an action; when the row holds -1 nothing changes
     * and nextState stays queued. The switch restarts actionTick and the struck list, and looping
     * is set after setAction because setAnim always turns it on.
     */
    private void applyNextState() {
        if (this.nextState >= 0 && this.stateTable != null) {
            byte action;
            if ((action = this.stateTable[this.nextState * 5 + 0]) >= 0) {
                this.actionTick = 0;
                this.prevState = this.state;
                this.state = this.nextState;
                this.setAction(action, this.nextForce);
                this.struckActors.clear();
                this.looping = this.stateTable[this.nextState * 5 + 4] == 1;
                this.nextState = -1;
            }
        }
    }

    /**
     * Records the next state for applyNextState; negatives and actors without a table are ignored,
     * and a later call in the same tick replaces an earlier one.
     */
    private void queueState(byte next, boolean interrupt) {
        if (next >= 0) {
            if (this.stateTable != null) {
                this.nextState = next;
                this.nextForce = interrupt;
            }
        }
    }

    /**
     * Queues a forced switch; it takes effect at the next applyNextState, which update() runs each
     * tick after the script.
     */
    public final void setState(byte next) {
        this.queueState(next, true);
    }

    /**
     * Starts the action's animation and, when force is true, its motion. After setAnim the current
     * animation always equals action, so without force the motion is left unchanged.
     */
    public final void setAction(int action, boolean force) {
        this.setAnim(action, force, true);
        if (force || this.getAnimId() != action) {
            this.applyActionFlags(action);
        }
    }

    /**
     * Applies an action's motion entry: byte 0 says which of velX (bit 1), velY (bit 2), fallSpeed
     * (bit 4) and gravity (bit 8) to load from bytes 1 to 4. velX is negated when moving with
     * FLAG_RIGHT or facing left, velY with FLAG_BELOW. For example an entry 3, 6, 2 while facing
     * left gives velX -6 and velY 2.
     */
    private void applyActionFlags(int action) {
        byte[] a = info.actions;
        int offset = action * 5;
        byte flagsByte = a[0 + offset];
        if ((flagsByte & 1) != 0) {
            this.velX = a[1 + offset];
            if ((this.moveFlags & FLAG_RIGHT) != 0 || hasFlag(1)) {
                this.velX = (short)(-this.velX);
            }
        }

        if ((flagsByte & 2) != 0) {
            this.velY = a[2 + offset];
        }

        if ((flagsByte & 4) != 0) {
            this.fallSpeed = a[3 + offset];
        }

        if ((flagsByte & 8) != 0) {
            this.gravity = a[4 + offset];
        }

        if ((this.moveFlags & FLAG_BELOW) != 0 && (flagsByte & 2) != 0) {
            this.velY = (short)(-this.velY);
        }

        this.extraVelX = 0;
    }

    /**
     * Returns a fresh copy of bytes 1 to 4 of the action (velX, velY, fallSpeed, gravity), so
     * callers may change it; index 2 is the fall speed.
     */
    private byte[] getActionMotion(int action) {
        byte[] data = this.info.actions;
        int offset = action * 5;
        return new byte[]{data[1 + offset], data[2 + offset], data[3 + offset], data[4 + offset]};
    }

    /**
     * Looks for the first actor that strikes this one. Both must be on opposite sides (info flag
     * 4), within one 320x240 screen, and this actor needs info flag 8 and no cooldown. Only one
     * attacker is taken per tick.
     */
    private void findAttacker() {
        for (int i = 0; i < GameManager.activeCount; ++i) {
            Actor other = GameManager.activeActors[i];
            // Sides differ when exactly one of the two has info flag 4.
            int ownSide = (this.info.flags & 4) != 0 ? 1 : 0;
            int otherSide = (other.info.flags & 4) != 0 ? 1 : 0;
            // The cheap tests run first; the 320 by 240 distance test keeps far-off actors from
            // building boxes at all.
            if (other != this
                    && this.cooldown <= 0
                    && (this.info.flags & 8) != 0
                    && (ownSide ^ otherSide) != 0
                    && rectOverlap(other.posX, other.groundY, this.posX, this.groundY, 320, 240)
                    && overlaps(other.getStrikeRect(other.hasFlag(1)), this.getBodyRect(this.hasFlag(1)))) {
                // An attacker already holding this victim in its struck list has hit it before.
                // The search stops at once so that one attack does not hit the same actor twice in
                // a row.
                if (other.struckActors.indexOf(this) != -1) {
                    return;
                }

                // The hit counts only if the attacker's state reaches every depth (column 2 of its
                // row is 1), the two are within 12 pixels in depth, or the attacker is attacking.
                if ((other.stateTable != null && other.tableValue(other.state, 2) == 1
                        || this.nearSameHeight(other)
                        || other.attacking) && !this.struck) {
                    this.struck = true;
                    this.attacker = other;
                    // Stationary attackers do not record their victims.
                    if (!other.stationary) {
                        other.struckActors.add(this);
                    }

                    // The struck boss becomes the only one marked blocked.
                    if (GameManager.bossList.indexOf(this) != -1) {
                        for (int j = 0; j < GameManager.bossList.count; ++j) {
                            ((Actor) GameManager.bossList.get(j)).blocked = false;
                        }

                        this.blocked = true;
                    }

                    // Hits by the player or the player's children restart the combo timer, raise
                    // the count shown in the HUD and update the best combo.
                    if (other == player || other.parent == player) {
                        GameManager.comboTimer = 0;
                        ++GameManager.comboCount;
                        GameManager.hud.show(2, true);
                        if (GameManager.comboCount > GameManager.maxCombo) {
                            GameManager.maxCombo = GameManager.comboCount;
                        }
                    }

                    // Only the first qualifying attacker is taken; later ones are left for another
                    // tick.
                    other.landedHit = true;
                    return;
                }
            }
        }

    }

    /**
     * Back to idle AI with the tick counter restarted.
     */
    private void setIdle() {
        this.actionTick = 0;
        this.aiMode = 0;
    }

    /**
     * Starts the approach. Coming from state 6 the wait is skipped and an attack is chosen at once
     * (pickAttack resets actionTick); otherwise aiMode 1 waits 10 ticks first.
     */
    private void startSearch() {
        if (this.prevState == 6) {
            this.actionTick = 8;
            this.pickAttack();
            return;
        }
        this.actionTick = 0;
        this.aiMode = 1;
    }

    /**
     * Walks home only if an attack has been chosen before.
     */
    private void startRetreat() {
        if (this.aiTarget != -1) {
            this.actionTick = 0;
            this.aiMode = 5;
        }
    }

    /**
     * Draws an attack state among 9 to 12, plus 20 for tables of more than 20 rows, re-drawing
     * from the first four with 30 percent chance when 20 comes up. It makes up to 42 draws for a
     * state that exists; if none does, aiTarget keeps the last draw.
     */
    private void pickAttack() {
        this.aiMode = 2;
        this.actionTick = 0;
        this.aiTarget = 9;
        byte[] choices = {9, 10, 11, 12};
        if (this.stateTable.length / 5 > 20) {
            choices = new byte[]{9, 10, 11, 12, 20};
        }

        int tries = 0;
        do {
            this.aiTarget = choices[GameManager.random(0, choices.length - 1)];
            if (this.aiTarget == 20 && GameManager.random(0, 99) < 30) {
                this.aiTarget = choices[GameManager.random(0, 3)];
            }

            if (this.tableValue(this.aiTarget, 0) != -1) {
                return;
            }
        } while (tries++ <= 40);
    }

    /**
     * Queues the chosen attack and switches to it in the same tick.
     */
    private void attackNow() {
        this.queueState(this.aiTarget, true);
        this.aiMode = 3;
        this.applyNextState();
    }

    private void startRecover() {
        this.actionTick = 0;
        this.aiMode = 6;
    }

    /**
     * Within 16 pixels of home on both axes; groundY is compared with prevFallY, which a spawn
     * sets to the starting groundY.
     */
    private boolean isNearHome() {
        int dx = this.posX - this.prevX;
        int dy = this.groundY - this.prevFallY;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dy < 16 && dx < 16) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Monster AI, run only in states 0 to 2, since attacks, hits and knockdowns take over the
     * actor otherwise. Each aiMode hands over to the next through the helper methods, and a walk
     * action with zero speed pins the monster in place at the end.
     */
    private void updateAi() {
        if (this.state == 0 || this.state == 1 || this.state == 2) {
            if (this.aiMode == 0) {
                // Wakes when the player is within 300 by 240 of the monster's home, not of its
                // current position.
                if (rectOverlap(this.prevX, this.prevFallY, player.posX, player.groundY, 300, 240)) {
                    this.startSearch();
                } else if (!this.isNearHome()) {
                    this.startRetreat();
                }
            } else if (this.aiMode == 1) {
                if (this.actionTick >= 10) {
                    this.pickAttack();
                }
            } else if (this.aiMode == 2) {
                int distanceX = player.posX - this.posX;
                if (distanceX < 0) {
                    distanceX = -distanceX;
                }

                // Reach of the chosen attack: column 3 times 10 across, and either the same or 12
                // in depth depending on column 2. For skillTable's attacks that is 60 by 12.
                int rangeX = this.tableValue(this.aiTarget, 3) * 10;
                int rangeY = this.tableValue(this.aiTarget, 2) == 1 ? rangeX : 12;
                int roll = GameManager.random(0, 99);
                if (this.overlapsWith(player, rangeX, rangeY)) {
                    // In reach, 80 percent attack, except that very close (30 by 12) one time in
                    // five the monster steps back for 8 ticks; ^15 flips both axis bits, turning
                    // toward into away. The other 20 percent walk toward, or 30 percent of the
                    // time away, for distanceX divided by the walk speed ticks, for example 120
                    // pixels at speed 4 is 30 ticks.
                    if (roll < 80) {
                        int closeRoll = GameManager.random(0, 99);
                        if (this.overlapsWith(player, 30, 12) && closeRoll < 20) {
                            this.moveFlags = this.directionTo(player);
                            this.moveFlags ^= 15;
                            this.startWalk(8);
                            this.actionTick = 0;
                        } else {
                            this.attackNow();
                        }
                    } else {
                        this.moveFlags = this.directionTo(player);
                        byte[] walk = this.getActionMotion(this.tableValue(1, 0));
                        // A walk speed of 0 is replaced by 4 before it is used as a divisor.
                        walk[0] = walk[0] == 0 ? 4 : walk[0];
                        if (GameManager.random(0, 99) < 30) {
                            this.moveFlags ^= 15;
                        }

                        this.startWalk(distanceX / walk[0]);
                        this.startRecover();
                    }
                } else {
                    // Out of reach: one time in five a very close monster shuffles for 4 ticks;
                    // otherwise with a roll under 90 it walks toward the player, sometimes
                    // mirrored in depth, for the full distance when within 40 pixels across and a
                    // random fraction of it otherwise; the rest go idle.
                    int closeRoll = GameManager.random(0, 99);
                    if (this.overlapsWith(player, 30, 12) && closeRoll < 20) {
                        if (GameManager.random(0, 99) < 20) {
                            this.moveFlags ^= 15;
                            this.startWalk(4);
                        } else {
                            this.startWalk(4);
                        }
                    } else if (closeRoll < 90) {
                        this.moveFlags = this.directionTo(player);
                        byte speed = this.getActionMotion(this.tableValue(1, 0))[0];
                        byte step = speed == 0 ? 4 : speed;
                        int steps = GameManager.distance(player.posX, player.groundY, this.posX, this.groundY)
                                / step;
                        if (GameManager.random(0, 99) < 30) {
                            this.moveFlags ^= FLAG_BELOW | FLAG_ABOVE;
                        }

                        if (distanceX < 40) {
                            this.startWalk(steps);
                        } else {
                            this.startWalk(steps / GameManager.random(2, 6));
                        }

                        this.startRecover();
                    } else {
                        this.setIdle();
                    }
                }
            } else if (this.aiMode == 3) {
                if (this.state == 0) {
                    this.setIdle();
                }
            } else if (this.aiMode == 4) {
                if (this.state == 0) {
                    this.setIdle();
                }
            } else if (this.aiMode == 5) {
                // Walking home stops as soon as the player is again within 300 by 240 of the home
                // spot; otherwise each axis steps by the walk speed until within one step of home.
                if (rectOverlap(this.prevX, this.prevFallY, player.posX, player.groundY, 300, 240)) {
                    this.setIdle();
                } else if (!this.isNearHome()) {
                    if (this.state != 1) {
                        this.setState((byte)1);
                    }

                    byte[] walk = this.getActionMotion(this.getAnimId());
                    byte stepY = this.getActionMotion(this.tableValue(2, 0))[1];
                    if (this.posX > this.prevX + walk[0]) {
                        this.velX = (short)(-walk[0]);
                    } else if (this.posX < this.prevX - walk[0]) {
                        this.velX = walk[0];
                    } else {
                        this.velX = 0;
                    }

                    if (this.groundY - stepY > this.prevFallY) {
                        this.velY = (short)(-stepY);
                    } else if (this.groundY + stepY < this.prevFallY) {
                        this.velY = stepY;
                    } else {
                        this.velY = 0;
                    }
                } else {
                    this.setState((byte)0);
                    this.waitTimer = 0;
                    this.setIdle();
                }
            } else if (this.aiMode == 6) {
                // When the walk time is over the monster keeps waiting while the player stands
                // within 10 pixels.
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    if (this.overlapsWith(player, 10, 10)) {
                        ++this.waitTimer;
                    } else {
                        this.setState((byte)0);
                        this.waitTimer = 0;
                        this.setIdle();
                    }
                }
            }
        }

        // Monsters whose walk action has no horizontal speed never move by AI.
        if (this.getActionMotion(this.tableValue(1, 0))[0] == 0) {
            this.velY = 0;
            this.velX = 0;
        }

    }

    /**
     * Starts a walk of the given number of ticks at a fixed 6 pixels across and 1 in depth, signed
     * from moveFlags. Each axis is reversed if its first step would land on an unwalkable tile or
     * past the bounds.
     */
    private void startWalk(int duration) {
        this.waitTimer = (short)duration;
        this.setState((byte)1);
        if ((this.moveFlags & FLAG_RIGHT) != 0) {
            this.velX = -6;
            if ((this.moveFlags & FLAG_ABOVE) != 0) {
                this.velY = 1;
            } else {
                this.velY = -1;
            }
        } else {
            this.velX = 6;
            if ((this.moveFlags & FLAG_ABOVE) != 0) {
                this.velY = 1;
            } else {
                this.velY = -1;
            }
        }

        if (getTileHeight(this.posX + this.velX, this.groundY) == -1 || beyondLeftEdge(posX + this.velX)
                || beyondRightEdge(posX + this.velX)) {
            this.moveFlags ^= FLAG_RIGHT | FLAG_LEFT;
            this.velX = (short)(-this.velX);
        }

        if (getTileHeight(this.posX, groundY + this.velY) == -1 || beyondTop(groundY + this.velY)
                || beyondBottom(groundY + this.velY)) {
            this.moveFlags ^= FLAG_BELOW | FLAG_ABOVE;
            this.velY = (short)(-this.velY);
        }

    }

    /**
     * Per-state logic for monsters after the AI, ending with movement. States 3 to 5 land into 7,
     * 7 leads to death (8) or getting up (6), attack states end on landing or at the animation's
     * end, and 17 to 22 handle launches and leaps.
     */
    private void updateBehavior() {
        if (!disabled) {
            this.updateAi();
        }

        switch (state) {
            case 0:
                // Idle and walking monsters always face the player.
                if (this.posX >= player.posX) {
                    this.setFlag(1, true);
                    break;
                }
                if (this.posX < player.posX) {
                    this.setFlag(1, false);
                }
                break;
            case 1:
            case 2:
                if (this.posX >= player.posX) {
                    this.setFlag(1, true);
                    break;
                }
                if (this.posX < player.posX) {
                    this.setFlag(1, false);
                }
                break;
            case 3: {
                boolean knockedBack = false;
                // During a player combo step whose row has 1 in column 3, a downed monster is
                // pushed on the player's ticks 4 to 6 by 26 minus twice its own actionTick, for
                // example 22 at tick 2, in the player's facing.
                if (player.stateTable[player.state * 5 + 3] == 1
                        && (player.state == 9
                        || player.state == 10
                        || player.state == 11
                        || player.state == 12)) {
                    knockedBack = true;
                }
                if (knockedBack && player.actionTick > 3 && player.actionTick < 7) {
                    if (this.fallSpeed < 0) {
                        this.fallSpeed = 0;
                    }

                    this.velX = (short)(26 - (this.actionTick << 1));
                    if (player.hasFlag(1)) {
                        this.velX = (short)(-this.velX);
                    }
                }

                // Lands into state 4 when it reaches the ground while falling, or at once if its
                // action has no fall speed.
                if (this.fallY >= this.groundY && this.fallSpeed > 0
                        || this.getActionMotion(this.tableValue(this.state, 0))[2] == 0) {
                    this.fallY = this.groundY;
                    this.setState((byte)4);
                }
                break;
            }
            case 4:
                if (this.fallY >= this.groundY && this.fallSpeed > 0
                        || this.getActionMotion(this.tableValue(this.state, 0))[2] == 0) {
                    this.fallY = this.groundY;
                    this.waitTimer = 0;
                    this.actionTick = 0;
                    GameManager.shakeScreen(2, GameManager.shakeNormal);
                    this.setState((byte)7);
                }
                break;
            case 5:
                if (this.fallY >= this.groundY && this.fallSpeed > 0
                        || this.getActionMotion(this.tableValue(this.state, 0))[2] == 0) {
                    this.fallY = this.groundY;
                    this.waitTimer = 0;
                    this.actionTick = 0;
                    GameManager.shakeScreen(2, GameManager.shakeNormal);
                    this.setState((byte)7);
                }
                break;
            case 6:
                if (this.frameEnded) {
                    this.setState((byte)0);
                    // Bosses choose their next attack straight after getting up.
                    if (this.hasFlag(256)) {
                        this.pickAttack();
                    }
                }
                break;
            case 7:
                if (this.frameEnded) {
                    if (this.hitCount >= 8) {
                        this.hitCount = 0;
                    }

                    // Death pays out once, unless disabled: a drop, experience for the player and
                    // a kill count for the type.
                    if (this.hp == 0) {
                        this.setState((byte)8);
                        if (!this.disabled) {
                            spawnDrop(this);
                            player.addExp(this.calcExpGain());
                            GameManager.killCounts[this.typeId]++;
                        }
                        break;
                    }

                    if (this.posX >= player.posX) {
                        this.setFlag(1, true);
                    } else if (this.posX < player.posX) {
                        this.setFlag(1, false);
                    }

                    this.setState((byte)6);
                }
                break;
            case 8:
                if (this.frameEnded) {
                    // Stops update and painting once the death animation ends.
                    this.setFlag(64, true);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // High nibble: frame to shake on, low nibble: shake strength.
                byte shake;
                // For example a column value of 0x44 shakes with strength 4 on tick 4; values of
                // 15 or less never shake.
                if ((shake = this.stateTable[this.state * 5 + 4]) > 15 && this.actionTick == (shake >> 4 & 15)) {
                    GameManager.shakeScreen(shake & 15, GameManager.shakeNormal);
                }

                if (this.typeId == 37) {
                    if (this.state == 9 || this.state == 10) {
                        GameManager.shakeScreen(8, 2);
                    }
                } else if (this.typeId == 38) {
                    // Type 38 fires a type 68 projectile on tick 5 of its attacks other than 10
                    // and 11, placed 67 pixels ahead and 75 up.
                    if (this.state != 10 && this.state != 11 && this.actionTick == 5) {
                        Actor shot = GameManager.spawnActor(68, 0, true, this);
                        if (this.hasFlag(1)) {
                            shot.posX = this.posX - 67;
                        } else {
                            shot.posX = this.posX + 67;
                        }

                        shot.fallY = this.fallY - 75;
                        GameManager.shakeScreen(8, 2);
                    }
                } else if (this.typeId == 39) {
                    if (this.state == 9 || this.state == 10) {
                        GameManager.random(0, 320);
                        GameManager.shakeScreen(8, 2);
                    }
                } else if (this.typeId == 40 && (this.state == 10 || this.state == 9)) {
                    this.attacking = true;
                    GameManager.shakeScreen(8, 2);
                }

                // An airborne attack ends on landing; a grounded one when its animation finishes
                // on the ground.
                if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                    this.fallY = this.groundY;
                    this.setState((byte)0);
                    this.waitTimer = 0;
                    this.attacking = false;
                    break;
                }

                if (this.frameEnded && this.fallY == this.groundY) {
                    this.setState((byte)0);
                    this.waitTimer = 0;
                    this.attacking = false;
                }
                break;
            }
            case 15:
            case 16: {
                // The flinch states keep the timers at 0 and are steered by the player's current
                // move: knockback combo steps push the monster by 25 minus the player's actionTick
                // (22 at tick 3), state 19 pulls it toward the player in steps of 5, and state 18
                // pins it 75 pixels in front with up to 10 pixels of random jitter every third
                // tick.
                this.waitTimer = 0;
                this.actionTick = 0;
                if (this.hitCount >= 8) {
                    this.hitCount = 0;
                }

                boolean knockedBack = false;
                if (player.stateTable[player.state * 5 + 3] == 1 && (
                        player.state == 9
                                || player.state == 10
                                || player.state == 11
                                || player.state == 12)) {
                    knockedBack = true;
                }

                if (knockedBack) {
                    this.velX = 0;
                    this.fallSpeed = 0;
                    this.velY = 0;
                    if (player.actionTick < 10) {
                        this.velX = (short)(25 - player.actionTick);
                        if (player.hasFlag(1)) {
                            this.velX = (short)(-this.velX);
                        }
                    }
                    break;
                }

                if (player.state == 19) {
                    this.velX = 0;
                    this.fallSpeed = 0;
                    this.velY = 0;
                    if (player.actionTick < 20) {
                        this.moveToward(player.posX, player.groundY, 5);
                    }
                    break;
                }

                if (player.state == 18) {
                    this.velX = 0;
                    this.fallSpeed = 0;
                    this.velY = 0;
                    int offsetX = 75;
                    if (player.hasFlag(1)) {
                        offsetX = -75;
                    }

                    int offsetY = 0;
                    if (player.actionTick % 3 == 0) {
                        offsetX += GameManager.random(-10, 10);
                        offsetY = GameManager.random(-10, 10);
                    }

                    this.posX = player.posX + offsetX;
                    this.groundY = player.groundY + offsetY;
                    this.fallY = this.groundY;
                    break;
                }

                if (this.frameEnded) {
                    this.setState((byte)0);
                }
                break;
            }
            case 17:
                // While the launched monster is within the 320-pixel view plus 20 pixels of margin
                // it lands into 19; at the edge it bounces into state 18 with a hop and reversed
                // velX.
                if (this.posX - 20 > GameManager.getCameraX() && this.posX + 20 < GameManager.getCameraX() + 320) {
                    if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                        this.fallY = this.groundY;
                        GameManager.shakeScreen(2, GameManager.shakeNormal);
                        this.setState((byte)19);
                    }
                    break;
                }
                GameManager.shakeScreen(1, GameManager.shakeStrong);
                this.setState((byte)18);
                this.fallSpeed = -10;
                this.velX = (short)(-this.velX);
                if (this.velX < 0) {
                    this.extraVelX = -2;
                    break;
                }
                this.extraVelX = 2;
                break;
            case 18:
                if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                    this.fallY = this.groundY;
                    this.extraVelX = 0;
                    this.setState((byte)19);
                }
                break;
            case 19:
                if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                    this.fallY = this.groundY;
                    this.extraVelX = 0;
                    this.setState((byte)7);
                }
                break;
            case 20:
                // The leap aims at where the player stands when the wind-up animation ends.
                if (this.frameEnded) {
                    this.setState((byte)21);
                    this.setFlag(1, player.posX < this.posX);
                    this.targetX = (short)player.posX;
                    this.targetY = (short)player.groundY;
                }
                break;
            case 21: {
                // Re-aims each tick: the distance divided by speed 8 (14 for bosses) gives the
                // steps left, and the velocity covers the remaining offset in that many steps;
                // axes blocked by tiles are zeroed. gravity grows while falling, so the drop
                // speeds up.
                int dx = Math.abs(this.targetX - this.posX + this.velX);
                int dy = Math.abs(this.targetY - this.groundY + this.velY);
                int speed = 8;
                if (this.hasFlag(256)) {
                    speed = 14;
                }

                int steps = MathUtil.hypot(dx, dy) / speed;
                if (this.fallSpeed > 0) {
                    ++this.gravity;
                }

                if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                    this.fallY = this.groundY;
                    GameManager.shakeScreen(1, GameManager.shakeNormal);
                    this.setState((byte)22);
                    break;
                }

                if (steps > 0) {
                    this.velX = (short)((this.targetX - this.posX) / steps);
                    this.velY = (short)((this.targetY - this.groundY) / steps);
                    int tileY = getTileHeight(this.posX, this.groundY + this.velY);
                    int tileX = getTileHeight(this.posX + this.velX, this.groundY);
                    if (tileY == -1) {
                        this.velY = 0;
                    }

                    if (tileX == -1) {
                        this.velX = 0;
                    }
                }
                break;
            }
            case 22:
                if (this.frameEnded) {
                    this.fallY = this.groundY;
                    this.setState((byte)0);
                    GameManager.shakeScreen(1, GameManager.shakeNormal);
                }
                break;
            default:
                if (this.frameEnded) {
                    this.setState((byte) 0);
                }
                break;
        }

        moveWithCollision();
    }

    /**
     * The player keeps its hp and is flagged down with bit 4; other actors are clamped to 0, which
     * updateMonsterAi reads as death.
     */
    private void checkDeath() {
        if (this.hp <= 0) {
            if (this == player) {
                this.setFlag(4, true);
                return;
            }
            this.hp = 0;
        }
    }

    /**
     * Aims velX and velY to reach the point in whole steps of the given speed; returns true,
     * leaving the velocity alone, when less than one step remains.
     */
    private boolean moveToward(int x, int y, int speed) {
        int steps;
        if ((steps = MathUtil.hypot(Math.abs(x - this.posX),
                Math.abs(y - this.groundY)) / speed) > 0) {
            this.velX = (short)((x - this.posX) / steps);
            this.velY = (short)((y - this.groundY) / steps);
            return false;
        } else {
            return true;
        }
    }

    public final void restoreHp() {
        this.hp = this.maxHp;
    }

    private void restoreMp() {
        this.mp = this.maxMp;
    }

    /**
     * Adds hp and caps it at maxHp.
     */
    public final void healHp(int amount) {
        this.hp += amount;
        if (this.hp >= this.maxHp) {
            this.hp = this.maxHp;
        }

    }

    /**
     * Subtracts hp, never going below 0.
     */
    private void takeDamage(int amount) {
        this.hp -= amount;
        if (this.hp < 0) {
            this.hp = 0;
        }

    }

    /**
     * Adds mp and caps it at maxMp.
     */
    public final void healMp(int amount) {
        this.mp += amount;
        if (this.mp >= this.maxMp) {
            this.mp = this.maxMp;
        }

    }

    /**
     * Experience for killing this actor, from the player's level minus this one's: a difference of
     * 1 to 4 gives 14, 10, 8 or 4, and 5 or more gives 1. Otherwise it is 15 times the difference
     * plus one, for example a level 5 monster against a level 3 player gives 45, and four times as
     * much with unlock 4.
     */
    private int calcExpGain() {
        if (player.level - this.level == 1) {
            return 14;
        } else if (player.level - this.level == 2) {
            return 10;
        } else if (player.level - this.level == 3) {
            return 8;
        } else if (player.level - this.level == 4) {
            return 4;
        } else if (player.level - this.level >= 5) {
            return 1;
        } else {
            int exp = (this.level - player.level + 1) * 100 * 15 / 100;
            if (GameManager.getInstance().hasUnlocked(4)) {
                return exp * 4;
            }

            return exp;
        }
    }

    /**
     * Adds experience and levels up as many times as it allows. The old maximums are read first so
     * the player keeps the same hp and mp percentage of the new maximums and gains another 20
     * percent on top, capped: 150 of 300 at a new maximum of 360 gives 180 plus 72, that is 252.
     */
    private void addExp(int amount) {
        GameManager.exp += amount;
        boolean leveledUp = false;

        int maxHp = player.maxHp;
        int maxMp = player.maxMp;

        // At level 99, levelUpIfReady pins nextLevelExp to exp and returns false, which ends this
        // loop.
        while (GameManager.exp >= GameManager.nextLevelExp && this.levelUpIfReady()) {
            leveledUp = true;
        }

        if (leveledUp) {
            Actor effect = GameManager.spawnActor(8, 0, false, player);
            effect.initType();
            effect.onSpawn();
            effect.setFlag(1, false);
            int hpPercent = player.hp * 100 / maxHp;
            player.hp = player.maxHp * hpPercent / 100 + player.maxHp * 20 / 100;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }

            int mpPercent = player.mp * 100 / maxMp;
            player.mp = player.maxMp * mpPercent / 100 + player.maxMp * 20 / 100;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }

    }

    /**
     * Levels up once if exp reaches nextLevelExp, keeping the surplus: 130 against 100 leaves 30.
     * Each level gives 2 skill points and one more skill slot, up to six per skill. At level 99 it
     * returns false and makes exp the threshold.
     */
    private boolean levelUpIfReady() {
        if (this.level >= 99) {
            GameManager.nextLevelExp = GameManager.exp;
            return false;
        }

        if (GameManager.exp >= GameManager.nextLevelExp) {
            ++this.level;
            int overflow = GameManager.exp - GameManager.nextLevelExp;
            GameManager.levelUpCount++;
            GameManager.skillPoints += 2;
            if (GameManager.skillSlots < GameManager.skills.length * 6) {
                ++GameManager.skillSlots;
            }

            GameManager.updatePlayerStats();
            GameManager.exp = overflow > 0 ? overflow : 0;
            return true;
        }

        return false;
    }

    /**
     * Sets stats for a level and fills hp. The player uses updatePlayerStats; children of a boss
     * get 400 times (2L+1) hp and 12L attack, bosses 700 times (2L+1) and 8L, others 150 times
     * (2L+1) and 28L, so an ordinary level 3 monster has 1050 hp and attack 84.
     */
    private void setLevel(int newLevel) {
        this.level = newLevel;
        if (this == player) {
            GameManager.updatePlayerStats();
        } else if (this.parent != null && (this.parent.flags & 256) != 0) {
            this.maxHp = 400 * (newLevel * 2 + 1);
            this.maxMp = 2000;
            this.attackPower = newLevel * 6 * 2;
        } else if ((this.flags & 256) != 0) {
            this.maxHp = 700 * (newLevel * 2 + 1);
            this.maxMp = 2000;
            this.attackPower = newLevel * 4 * 2;
        } else {
            this.maxHp = 150 * (newLevel * 2 + 1);
            this.maxMp = 1000;
            this.attackPower = newLevel * 28;
        }

        this.restoreHp();
    }

    /**
     * Rolls and applies one hit. Against non-player victims the player's stats always count:
     * playerAttack with up to a tenth of random spread, a 1 in 100 miss, a critical chance out of
     * 1000 from base, bonus and equipment slot 4 that adds a third, doubling under powerBuff, then
     * the weapon bonus. Against the player: attackPower with the same spread, a dodge chance out
     * of 1000, a 1 in 100 critical and halving under powerBuff. The number is shown even when
     * disabled blocks the damage.
     */
    private static void applyDamage(Actor attacker, Actor victim) {
        if (victim != player) {
            int damage = GameManager.playerAttack + GameManager.random(-GameManager.playerAttack / 10, GameManager.playerAttack / 10);
            boolean missed = GameManager.random(0, 99) < 1;
            int criticalChance = GameManager.baseCritical + GameManager.bonusCritical
                    + GameManager.getEquipmentStats(GameManager.equipment)[4];
            boolean critical = false;
            if (missed) {
                damage = 0;
                critical = false;
            } else if (GameManager.random(0, 999) < criticalChance) {
                critical = true;
                // For example 100 becomes 133.
                damage += damage / 3;
            }

            if (GameManager.powerBuff) {
                damage *= 2;
            }

            Accessory weapon;
            if (!missed && (weapon = GameManager.getWeapon()) != null) {
                damage += weapon.getDamageBonus();
            }

            if (!victim.disabled) {
                victim.takeDamage(damage);
            }

            spawnDamageNumber(victim, damage, critical);
            return;
        }

        int damage = attacker.attackPower + GameManager.random(-attacker.attackPower / 10,
                attacker.attackPower / 10);
        int dodgeChance = GameManager.baseDodge + GameManager.bonusDodge
                + GameManager.getEquipmentStats(GameManager.equipment)[5];
        boolean critical = GameManager.random(0, 99) < 1;
        if (GameManager.random(0, 999) < dodgeChance) {
            damage = 0;
            critical = false;
        } else if (critical) {
            damage += damage / 3;
        }

        if (GameManager.powerBuff) {
            damage /= 2;
        }

        if (!victim.disabled) {
            victim.takeDamage(damage);
        }

        spawnDamageNumber(victim, damage, critical);
    }

    /**
     * Bounds tests: left and right keep a 10-pixel margin, top and bottom none.
     */
    private static boolean beyondLeftEdge(int x) {
        if (x < GameManager.boundLeft + 10) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean beyondRightEdge(int x) {
        if (x > GameManager.boundRight - 10) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean beyondTop(int y) {
        if (y < GameManager.boundTop) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean beyondBottom(int y) {
        if (y > GameManager.boundBottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves by velX and velY with checks in this order: the 10-pixel map edge clamp, the view
     * bounds for the player only, the depth bounds, actors with info flag 2 that would overlap,
     * and unwalkable tiles.
     */
    private void moveWithCollision() {
        int oldX = this.posX;
        int oldGround = groundY;

        // Next position with the extra velocities included, used for the bounds and tile tests.
        int nextX = this.posX + this.velX + this.extraVelX;
        int nextY = groundY + this.velY + this.extraVelY;

        boolean allowX = true;
        boolean allowY = true;

        // Clamps the current position, not the next, so an actor already outside is pulled back
        // in.
        if (this.posX < 10) {
            this.posX = 10;
            extraVelX = 0;
            velX = 0;
        } else if (this.posX > GameManager.mapWidth - 10) {
            this.posX = GameManager.mapWidth - 10;
            extraVelX = 0;
            velX = 0;
        }

        if (beyondLeftEdge(nextX) && this == player) {
            this.posX = GameManager.boundLeft + 10;
            allowX = false;
        } else if (beyondRightEdge(nextX) && this == player) {
            this.posX = GameManager.boundRight - 10;
            allowX = false;
        }

        if (beyondTop(nextY)) {
            this.groundY = GameManager.boundTop + 1;
            allowY = false;
        } else if (beyondBottom(nextY)) {
            this.groundY = GameManager.boundBottom - 1;
            allowY = false;
        }

        // Collision test: the actor is moved to the next spot only to build its box, then put
        // back. A blocking actor stops the depth step if moving in depth, else the horizontal one.
        if ((info.flags & 2) != 0) {
            this.posX = nextX;
            groundY = nextY;

            for (int i = 0; i < GameManager.activeCount; ++i) {
                Actor other;
                if ((other = GameManager.activeActors[i]) != this &&
                        other.spawnId > -1
                        && parent != other
                        && !hasFlag(8) && overlaps(this.getCollisionBox(), other.getCollisionBox())
                        && !this.hasFlag(16)
                        && !this.hasFlag(4)) {
                    if ((this.moveFlags & FLAG_BELOW) != 0 || (this.moveFlags & FLAG_ABOVE) != 0) {
                        allowY = false;
                    } else if ((this.moveFlags & FLAG_RIGHT) != 0 || (this.moveFlags & FLAG_LEFT) != 0) {
                        allowX = false;
                    }
                }
            }

            this.posX = oldX;
            groundY = oldGround;
        }

        // A result of -1 means the tile cannot be walked on.
        int tileY = getTileHeight(this.posX, nextY);
        int tileX = getTileHeight(nextX, groundY);

        // A refused depth step also cancels the vertical velocities, while a refused horizontal
        // step only skips the move.
        if (tileY == -1 && (this.velY != 0 || this.extraVelY != 0)) {
            this.extraVelY = 0;
            this.velY = 0;
            allowY = false;
        }

        if (tileX == -1 && (this.velX != 0 || this.extraVelX != 0)) {
            allowX = false;
        }

        // extraVelX is folded into velX here, on every allowed step.
        if (allowX) {
            this.velX += this.extraVelX;
            this.posX += this.velX;
        }

        // Falling is never blocked, and fallY also follows velY even when the depth step was
        // refused.
        this.fallSpeed += this.gravity;
        this.fallY += this.fallSpeed + this.velY;

        if (allowY) {
            groundY += this.velY;
        }

        // Landing snap.
        if (this.fallY >= this.groundY && this.fallSpeed > 0) {
            this.fallY = this.groundY;
        }

    }

    /**
     * Per-type set-up after spawning: finds the script whose id matches spawnId and the drop table
     * for typeId, then gives monsters and projectiles their state table and the level from
     * attrs[0]. Player types go through initPlayer, and type 1 builds its rays.
     */
    public final void initType() {
        this.inRange = false;
        this.disabled = false;
        this.scriptStep = 0;

        for (int i = 0; i < GameManager.scriptIds.length; ++i) {
            if (GameManager.scriptIds[i] == this.spawnId) {
                this.scriptIndex = i;
                break;
            }
        }

        for (int i = 0; i < GameManager.dropTables.length; ++i) {
            if (GameManager.dropTables[i].actorType == this.typeId) {
                this.dropTable = GameManager.dropTables[i].drops;
                break;
            }
        }

        switch (this.typeId) {
            case 1:
                this.initRays();
                break;
            case 5:
                return;
            case 34:
            case 35:
            case 36:
                this.initPlayer();
                return;
            case 37:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 38:
                this.stateTable = hitEffectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 39:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 40:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 41:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 42:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 43:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 44:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 45:
                this.stateTable = effectTable;
                this.setLevel(this.attrs[0]);
                return;
            case 46:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 47:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 48:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 49:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 50:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 51:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 52:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 53:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 54:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 55:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 56:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 57:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 58:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 59:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 60:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 61:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 62:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 63:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 64:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 65:
                this.stateTable = skillTable;
                this.setLevel(this.attrs[0]);
                return;
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                this.stateTable = actionTable;
                this.setLevel(this.attrs[0]);
                return;
            default:
                break;
        }
    }

    /**
     * Activates the actor by clearing bits 4, 8, 16 and 64 (mask 92), then does type set-up: the
     * hit flash picks its animation and the type 8 effect moves onto the player.
     */
    public final void onSpawn() {
        this.setFlag(92, false);
        switch (this.typeId) {
            case 1:
                this.setUpHitFlash();
                return;
            case 2:
                return;
            case 5:
                return;
            case 8:
                this.posX = player.posX;
                this.fallY = player.fallY;
                this.groundY = fallY;
                break;
            default:
                break;
        }
    }

    /**
     * One game tick. A stunned actor only counts down. Otherwise a scripted walk advances first,
     * then the animation, the script and any queued state, then the per-type routine, and
     * actionTick rises last.
     */
    public final void update() {
        if (this.stunTimer > 0) {
            --this.stunTimer;
            return;
        }
        if (!GameManager.gameOver && !this.hasFlag(64)) {
            if (this.scriptWalking) {
                int dx = Math.abs(this.targetX - this.posX);
                int dy = Math.abs(this.targetY - this.groundY);
                // Arrived: back to idle, and the script waiting for this walk is woken.
                if (dx <= 0 && dy <= 0) {
                    this.scriptWalking = false;
                    this.setState((byte)0);
                    if (this.linkedIndex != -1) {
                        GameManager.actorsById[this.linkedIndex].advanceScriptFrame();
                        this.linkedIndex = -1;
                    }
                } else {
                    // The first tick of the walk starts its animation and faces the target;
                    // waitTimer 1 marks it as started.
                    if (this.waitTimer == 0) {
                        this.setAction(this.animIndex, true);
                        this.moveFlags = this.targetX - this.posX < 0 ? FLAG_RIGHT : FLAG_LEFT;
                        this.setFlag(1, this.moveFlags == FLAG_RIGHT);
                        this.waitTimer = 1;
                    }

                    int steps = 0;

                    // A moveSpeed of 0 makes the division throw; the exception is caught and steps
                    // stays 0, so the actor does not move.
                    try {
                        steps = MathUtil.hypot(dx, dy) / this.moveSpeed;
                    } catch (Exception ignored) {
                    }

                    if (steps > 0) {
                        this.posX += (this.targetX - this.posX) / steps;
                        this.groundY += (this.targetY - this.groundY) / steps;
                        this.fallY = this.groundY;
                    }
                }

                this.velX = 0;
                this.velY = 0;
                // Held or disabled walkers only run their script and animation this tick.
                if (this.hasFlag(8) || this.disabled) {
                    this.runScript();
                    ++this.actionTick;
                    this.updateAnim();
                    return;
                }
            }

            this.updateAnim();
            // Held actors (bit 8) stop after animating.
            if (this.hasFlag(8)) {
                return;
            }

            runScript();
            applyNextState();

            switch (this.typeId) {
                case 1:
                    this.updateHitFlash();
                    break;
                case 2:
                    this.updateDamageNumber();
                    break;
                case 5:
                    this.updateDrop();
                    break;
                case 8:
                // Types 8 and 112 hide (bits 16 and 64) when their animation ends.
                case 112:
                    if (this.frameEnded) {
                        this.setFlag(80, true);
                    }
                    break;
                case 34:
                case 35:
                case 36:
                    this.updatePlayer();
                    break;
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                    this.updateMonsterAi();
                    break;
                case 68:
                case 96:
                case 97:
                case 98:
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                    // Projectiles speed up by 2 per tick in their facing, can strike each target
                    // every third tick, and are removed after 20 ticks, 20 pixels outside the
                    // view, or when a target struck since the last clear is still on their list.
                    if (this.actionTick == 0) {
                        this.attacking = true;
                        this.hitStun = 1;
                    }

                    if (this.actionTick % 3 == 0) {
                        this.struckActors.clear();
                    }

                    this.posX += this.velX;
                    if (this.hasFlag(1)) {
                        this.velX -= 2;
                    } else {
                        this.velX += 2;
                    }

                    if (this.actionTick < 20 && this.posX >= GameManager.getCameraX() - 20
                            && this.posX <= GameManager.getCameraX() + GameManager.getViewWidth() + 20
                            && this.struckActors.count == 0) {
                        break;
                    }
                    this.markRemoved();
                    break;
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                    // Types 76 to 85 stay in place and strike every third tick until their
                    // animation ends.
                    if (this.actionTick == 0) {
                        this.attacking = true;
                        this.hitStun = 1;
                    }

                    if (this.actionTick % 3 == 0) {
                        this.struckActors.clear();
                    }

                    if (this.frameEnded) {
                        this.markRemoved();
                    }
                    break;
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                    if (this.actionTick == 0) {
                        this.attacking = true;
                        this.hitStun = 1;
                    }

                    if (this.actionTick % 3 == 0) {
                        this.struckActors.clear();
                    }

                    this.posX += this.velX;
                    if (this.hasFlag(1)) {
                        this.velX -= 2;
                    } else {
                        this.velX += 2;
                    }

                    // Types 86 to 95 fly like the first group but last 200 ticks and are not
                    // removed by hitting.
                    if (this.actionTick < 200 && this.posX >= GameManager.getCameraX() - 20
                            && this.posX <= GameManager.getCameraX() + GameManager.getViewWidth() + 20) {
                        break;
                    }
                    this.markRemoved();
                    break;
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                    this.followParent();
                    break;
                default:
                    break;
            }

            ++this.actionTick;
        }

    }

    /**
     * Starts script index from its first entry; negative indexes are ignored.
     */
    private void setScript(int index) {
        if (index < 0) {
            return;
        }
        this.scriptRunning = true;
        this.scriptIndex = index;
        this.scriptStep = 0;
        this.scriptWaiting = false;
    }

    /**
     * Callback for dialogs and linked walks: clears the wait and moves one entry on without
     * running it, so runScript runs it next tick. Reaching the last entry ends the script; that
     * entry is not run as an op.
     */
    public final void advanceScriptFrame() {
        this.scriptWaiting = false;
        ++this.scriptStep;
        if (this.scriptStep < GameManager.scripts[this.scriptIndex].length - 1) {
            return;
        }
        this.popScript();
    }

    /**
     * Ends the current script: resumes the caller at its saved step, or stops scripting and sets
     * scriptWaiting.
     */
    private void popScript() {
        if (!this.scriptStack.empty()) {
            int[] frame = (int[])this.scriptStack.pop();
            this.setScript(frame[0]);
            this.scriptStep = frame[1];
            return;
        }
        this.scriptRunning = false;
        this.scriptWaiting = true;
    }

    /**
     * Scripts of type 0 start on their own while visible. Other actors start theirs when the
     * player steps inside their trigger box, once per entry.
     */
    private void runScript() {
        if (!this.scriptRunning) {
            // A type 0 actor restarts its script whenever the script is idle and the actor is not
            // held.
            if (this.typeId == 0) {
                if (!this.hasFlag(8) && !this.scriptRunning) {
                    this.setScript(this.scriptIndex);
                }
            } else if (containsPoint(player.posX, player.groundY, getTriggerBox()) && !this.inRange) {
                this.inRange = true;
                this.setScript(this.scriptIndex);
            } else if (this.inRange && !containsPoint(player.posX, player.groundY, getTriggerBox())) {
                this.inRange = false;
            }
        }

        if (!this.scriptRunning) {
            return;
        }
        // Paused scripts stay on their current entry.
        if (GameManager.getInstance().scriptPaused) {
            return;
        }
        this.executeScriptOp(GameManager.scripts[this.scriptIndex][this.scriptStep]);
    }

    /**
     * Runs one script entry; op[0] is the opcode. Ops that break out of the switch advance through
     * nextScriptStep, which runs the next entry at once, so a run of non-blocking ops completes in
     * one tick. Ops that return without advancing (op 0 while waiting, op 1 until its key, op 47
     * and unknown codes) run again next tick, and ops that open a dialog set scriptWaiting.
     */
    private void executeScriptOp(short[] op) {
        if (this.scriptWaiting) {
            return;
        }
        switch (op[0]) {
            case -1:
                this.nextScriptStep();
                return;
            // Wait: passes on the call after scriptCounter reaches op[1], for example the fourth
            // call for op[1] of 3.
            case 0:
                if (this.scriptCounter++ >= op[1]) {
                    this.scriptCounter = 0;
                    break;
                }
                return;
            // With op[2] of 1 waits for key bit op[1] to be pressed; otherwise clears that key and
            // goes on.
            case 1:
                if (op[2] == 1) {
                    if (GameManager.isKeyPressed(1 << op[1])) {
                        break;
                    }
                    return;
                }
                GameManager.clearKey(1 << op[1]);
                break;
            // Arithmetic on scriptVars[op[1]] with operator op[2] and either the literal op[4]
            // (op[3] of 0) or scriptVars[op[5]] (op[3] of 1).
            case 2: {
                short variable = op[1];
                short operator = op[2];
                switch (op[3]) {
                    case 0:
                        GameManager.scriptVars[variable] = calcValue(GameManager.scriptVars[variable], operator, op[4]);
                        break;
                    case 1:
                        GameManager.scriptVars[variable] = calcValue(GameManager.scriptVars[variable], operator, GameManager.scriptVars[op[5]]);
                        break;
                    default:
                        break;
                }
                this.nextScriptStep();
                return;
            }
            // Condition with the same operands; on failure jumps to the step in the last element.
            // The shared nextScriptStep then adds one, so with a target of 7 the failing branch
            // runs entry 8.
            case 3: {
                boolean passed = false;
                short variable = op[1];
                short operator = op[2];
                switch (op[3]) {
                    case 0:
                        passed = compareValues(GameManager.scriptVars[variable], operator, op[4]);
                        break;
                    case 1:
                        passed = compareValues(GameManager.scriptVars[variable], operator, GameManager.scriptVars[op[5]]);
                        break;
                    default:
                        break;
                }
                if (passed) {
                    break;
                }
                this.scriptStep = op[op.length - 1];
                break;
            }
            // Jumps, like op 3's target, resume one entry after op[1].
            case 4:
                this.scriptStep = op[1];
                break;
            case 5:
                this.nextScriptStep();
                return;
            case 6:
                this.nextScriptStep();
                return;
            case 7:
                this.scriptStep = op[1];
                break;
            case 8:
                this.scriptStep = op[1];
                break;
            case 9:
                this.popScript();
                return;
            // Calls the script with id op[1], saving the entry after this one for the return. If
            // no id matches, nothing is pushed and setScript restarts the current script from its
            // start. The called script begins on the next tick.
            case 10:
                for (int i = 0; i < GameManager.scriptIds.length; ++i) {
                    if (GameManager.scriptIds[i] == op[1]) {
                        this.scriptStack.push(new int[]{this.scriptIndex, this.scriptStep + 1});
                        this.scriptIndex = i;
                        break;
                    }
                }
                if (this.scriptIndex >= 0) {
                    this.setScript(this.scriptIndex);
                    return;
                }
                return;
            // Dialog ops set scriptWaiting and continue only when the dialog calls back with this
            // actor.
            case 11:
                GameManager.showTalk(GameManager.getInstance(), op[1] == -1 ? null : GameManager.texts[op[1]],
                        GameManager.texts[op[2]], op[3], op[4] == 1, this, null);
                this.scriptWaiting = true;
                return;
            case 12:
                this.scriptWaiting = true;
                GameManager.openMenuScreen(GameManager.getInstance(), this, null);
                return;
            case 13:
                this.scriptWaiting = true;
                GameManager.showMessageBox(GameManager.getInstance(), "提示", "确认吗?", op[1], 0, false, this, null);
                return;
            case 14:
                this.scriptWaiting = true;
                GameManager.getInstance().menu.open(1, this);
                return;
            // Option list from the texts in op[1] up to the second-to-last element, skipping -1.
            case 15: {
                this.scriptWaiting = true;
                EffectList lines = new EffectList();
                for (int i = 1; i < op.length - 1; ++i) {
                    if (op[i] != -1) {
                        lines.add(GameManager.texts[op[i]]);
                    }
                }
                String[] options = new String[lines.count];
                lines.copyInto(options);
                GameManager.showOptions(GameManager.getInstance(), options, op[7], this);
                return;
            }
            // Answers keep their positions: answer k comes from op[4+k] and stays null for -1.
            case 17: {
                GameManager.talking = true;
                this.scriptWaiting = true;
                String[] answers = new String[10];
                int index = 0;
                int i = 4;
                while (i <= 13) {
                    if (op[i] != -1) {
                        answers[index] = GameManager.texts[op[i]];
                    }
                    ++i;
                    ++index;
                }
                GameManager.showPortraitDialog(GameManager.getInstance(), op[1], this, null, op[2],
                        GameManager.texts[op[3]], answers, op[14] == 1);
                return;
            }
            case 18: {
                Task task = GameManager.tasks[op[1]];
                short nextScript = op[2];
                GameManager.acceptTask(task);
                GameManager.showTaskDialog(GameManager.getInstance(), "接受任务", task, 2, -1, null, null, nextScript, this, null);
                this.scriptWaiting = true;
                return;
            }
            case 19: {
                Task task = GameManager.tasks[op[1]];
                task.completed = true;
                task.rewarded = true;
                GameManager.completeTask(task);
                GameManager.showTaskDialog(GameManager.getInstance(), "任务完成", task, 2, -1, null, null, 0, this, null);
                this.scriptWaiting = true;
                return;
            }
            case 20: {
                this.scriptWaiting = true;
                // Forty choices are taken from op[3] onward.
                short[] choices = new short[40];
                for (int i = 0; i < choices.length; ++i) {
                    choices[i] = op[i + 3];
                }
                GameManager.showSelection(GameManager.getInstance(), op[1] == 0, op[2], choices, this, null);
                return;
            }
            case 21:
                GameManager.getInstance().changeState(GameManager.STATE_RESULTS, 7, null);
                break;
            case 22:
                GameManager.playMusic(op[1]);
                break;
            case 23:
                this.scriptWaiting = true;
                GameManager.openSaveMenu(GameManager.getInstance(), this, null);
                return;
            case 24: {
                this.scriptWaiting = true;
                Actor speaker;
                if (op[1] != -1) {
                    // An optional temporary speaker built from type op[1]; blank lines pad the
                    // start and end of the text.
                    speaker = new Actor().initFromSpawn(-1, op[1], 0);
                } else {
                    speaker = null;
                }
                EffectList lines = new EffectList();
                lines.add("");
                for (int i = 2; i <= 9; ++i) {
                    if (op[i] != -1) {
                        lines.add(GameManager.texts[op[i]]);
                    }
                }
                lines.add("");
                String[] text = new String[lines.count];
                lines.copyInto(text);
                GameManager.showChat(GameManager.getInstance(), text, speaker, op[14], op[13] == 1, this, null);
                return;
            }
            case 25:
                this.scriptWaiting = true;
                GameManager.showTip(GameManager.getInstance(), GameManager.texts[op[1]], op[2], op[3], this, null);
                return;
            case 26:
                if (GameManager.getInstance().getActiveDialog() != null) {
                    GameManager.getInstance().getActiveDialog().close();
                }
                this.nextScriptStep();
                return;
            // Looks up task op[1]: scriptVars[op[2]] gets its id or -1, and with op[3] of 1 the
            // completion dialog is shown with answers from op[6] to op[15].
            case 27: {
                GameManager.scriptVars[op[2]] = -1;
                Task task;
                if ((task = GameManager.findTask(op[1])) != null) {
                    this.scriptWaiting = true;
                    GameManager.scriptVars[op[2]] = (short) task.id;
                    if (op[3] == 1) {
                        String[] answers = new String[10];
                        int index = 0;
                        int i = 6;
                        while (i <= 15) {
                            if (op[i] != -1) {
                                answers[index] = GameManager.texts[op[i]];
                            }
                            ++i;
                            ++index;
                        }
                        GameManager.showTaskDialog(GameManager.getInstance(), "任务完成", task, 1, op[4],
                                GameManager.texts[op[5]], answers, op[1], this, null);
                        return;
                    }
                    this.nextScriptStep();
                    return;
                }
                this.nextScriptStep();
                return;
            }
            case 28: {
                GameManager.scriptVars[op[2]] = -1;
                Task task = GameManager.tasks[op[1]];
                if (task.rewarded) {
                    GameManager.scriptVars[op[2]] = (short) task.id;
                }
                this.nextScriptStep();
                return;
            }
            case 29: {
                GameManager.scriptVars[op[1]] = -1;
                Task task;
                if ((task = GameManager.getCurrentTask()) != null) {
                    GameManager.scriptVars[op[1]] = (short) task.id;
                }
                this.nextScriptStep();
                return;
            }
            // Task index from scriptVars[op[1]], or from scriptVars[op[2]] when that is -1;
            // completed is set when scriptVars[op[3]] is 1.
            case 30: {
                short taskIndex;
                if ((taskIndex = GameManager.scriptVars[op[1]]) == -1) {
                    taskIndex = GameManager.scriptVars[op[2]];
                }
                GameManager.tasks[taskIndex].completed = GameManager.scriptVars[op[3]] == 1;
                break;
            }
            case 31: {
                short taskIndex;
                if ((taskIndex = GameManager.scriptVars[op[1]]) == -1) {
                    taskIndex = GameManager.scriptVars[op[2]];
                }
                GameManager.tasks[taskIndex].tracked = GameManager.scriptVars[op[3]] == 1;
                break;
            }
            // Freezes an actor: ordinary actors (not the player and without info flag 4) are held
            // with bit 8, while the player and combatants are disabled and held only when op[2] is
            // 1. Either way the actor is put on the ground and set idle.
            case 32: {
                Actor actor;
                if ((actor = GameManager.actorsById[op[1]]) != player && (actor.info.flags & 4) == 0) {
                    actor.setFlag(8, true);
                } else {
                    if (op[2] == 1) {
                        actor.setFlag(8, true);
                    }
                    actor.disabled = true;
                }
                actor.fallY = actor.groundY;
                actor.setState((byte)0);
                break;
            }
            // Releases what op 32 froze.
            case 33: {
                Actor actor;
                if ((actor = GameManager.actorsById[op[1]]) != player && (actor.info.flags & 4) == 0) {
                    actor.flags &= ~8;
                } else {
                    actor.disabled = false;
                    actor.setFlag(8, false);
                }
                this.nextScriptStep();
                return;
            }
            case 34:
                GameManager.actorsById[op[1]].setAnim(op[2], true, true);
                break;
            case 35: {
                Actor actor = GameManager.actorsById[op[1]];
                actor.posX = op[2];
                actor.fallY = op[3];
                actor.groundY = actor.fallY;
                break;
            }
            case 36:
                GameManager.actorsById[op[1]].setFlag(1 << op[2], op[3] == 1);
                break;
            // Spawns type op[2], parented to actor op[1] unless that is -1, at (op[3], op[4]) and
            // resets it to active.
            case 37: {
                Actor actor = GameManager.spawnActor(op[2], 0, true, null);
                if (op[1] != -1) {
                    actor.parent = GameManager.actorsById[op[1]];
                }
                actor.posX = op[3];
                actor.fallY = op[4];
                actor.groundY = actor.fallY;
                actor.reset();
                break;
            }
            // Stores the last actor slot index in scriptVars[1], which op 70 uses to choose an
            // entry of its own op array.
            case 38:
                GameManager.scriptVars[1] = (short)(GameManager.actorSlotCount - 1);
                break;
            case 39:
                GameManager.scriptVars[op[3]] = 0;
                if (GameManager.actorsById[op[1]].hasFlag(1 << op[2])) {
                    GameManager.scriptVars[op[3]] = 1;
                }
                this.nextScriptStep();
                return;
            // Scripted walk for actor op[1] to (op[4], op[5]) at speed op[3] with animation op[2];
            // its home moves to the target. With op[6] of 1 this script waits until the walker
            // arrives and calls advanceScriptFrame.
            case 40: {
                Actor actor = GameManager.actorsById[op[1]];
                actor.targetX = op[4];
                actor.targetY = op[5];
                actor.prevX = actor.targetX;
                actor.prevFallY = actor.targetY;
                actor.scriptWalking = true;
                actor.moveSpeed = (byte) op[3];
                actor.animIndex = (byte) op[2];
                actor.waitTimer = 0;
                if (op[6] == 1) {
                    this.scriptWaiting = true;
                    actor.linkedIndex = this.spawnId;
                    return;
                }
                this.nextScriptStep();
                return;
            }
            // Resets actor op[1] and holds it unless op[2] is 1.
            case 41: {
                Actor actor = GameManager.actorsById[op[1]];
                actor.reset();
                actor.setFlag(8, op[2] != 1);
                break;
            }
            case 43:
                GameManager.cutsceneMode = true;
                break;
            case 44:
                GameManager.cutsceneMode = false;
                break;
            case 45:
                GameManager.setMapFlag(op[1], op[2]);
                break;
            case 46:
                GameManager.fadeIn();
                break;
            // Returns without advancing, so this entry runs again on the following ticks.
            case 47:
                GameManager.fadeOut();
                return;
            case 48:
                this.scriptWaiting = true;
                GameManager.openShop(this);
                return;
            case 49:
                this.scriptWaiting = true;
                GameManager.openStorage(this);
                return;
            case 50:
                GameManager.storyMode = true;
                break;
            case 51:
                GameManager.storyMode = false;
                break;
            case 52:
                startTransition(op[1] == 1, op[2] == 1, op[3], op[4], op[5], op[6], op[7] == 1);
                break;
            case 53:
                GameManager.getInstance().setRunning(false);
                break;
            // Camera on actor op[1], or on the player when that slot is empty: op[2] of 0 snaps at
            // once and locks, otherwise it scrolls with op[3] and op[4].
            case 54:
                if (op[2] == 0) {
                    GameManager.cameraTarget = GameManager.actorsById[op[1]];
                    if (GameManager.cameraTarget == null) {
                        GameManager.cameraTarget = player;
                    }

                    GameManager.cameraLocked = true;
                    GameManager.scrollCameraX(GameManager.cameraTarget.posX, 0, 0, true);
                    GameManager.scrollCameraY(GameManager.cameraTarget.groundY, 0, 0, true);
                    GameManager.updateCamera();
                    break;
                }
                GameManager.cameraTarget = GameManager.actorsById[op[1]];
                if (GameManager.cameraTarget == null) {
                    GameManager.cameraTarget = player;
                }

                GameManager.scrollCameraX(GameManager.cameraTarget.posX, op[3], op[4], false);
                GameManager.scrollCameraY(GameManager.cameraTarget.groundY, 0, 0, false);
                GameManager.updateCamera();
                break;
            // Sets the last element's variable to 1 when every listed actor that exists is down
            // (bit 4); a list with none gives 1 as well.
            case 55: {
                int defeated = 0;
                int total = 0;
                GameManager.scriptVars[op[op.length - 1]] = 0;
                for (int i = 1; i <= op.length - 2; ++i) {
                    Actor actor;
                    if (op[i] != -1 && (actor = GameManager.actorsById[op[i]]) != null) {
                        ++total;
                        if (actor.hasFlag(4)) {
                            ++defeated;
                        }
                    }
                }
                if (total == defeated) {
                    GameManager.scriptVars[op[op.length - 1]] = 1;
                }
                this.nextScriptStep();
                return;
            }
            // Sets the variable to 1 unless some side-4 actor still has hp and is not down.
            case 56: {
                GameManager.scriptVars[op[op.length - 1]] = 0;
                boolean allDefeated = true;
                for (int i = 0; i <= GameManager.actorSlotCount; ++i) {
                    Actor actor;
                    if ((actor = GameManager.actorsById[i]) != null && actor.info != null && (actor.info.flags & 4) != 0
                            && actor.hp > 0 && !actor.hasFlag(4)) {
                        allDefeated = false;
                        break;
                    }
                }
                if (allDefeated) {
                    GameManager.scriptVars[op[op.length - 1]] = 1;
                }
                this.nextScriptStep();
                return;
            }
            case 57:
                GameManager.setRaining(op[1] == 1);
                break;
            case 58:
                GameManager.startQuake();
                break;
            case 59:
                GameManager.stopQuake();
                break;
            case 60:
                GameManager.setLetterbox(op[1] == 1, op[2] == 1);
                break;
            // 1 when the puzzle row and column match the answer.
            case 62:
                GameManager.scriptVars[op[op.length - 1]] = (short)(GameManager.puzzleRow == GameManager.answerRow
                        && GameManager.puzzleColumn == GameManager.answerColumn ? 1 : 0);
                break;
            case 63:
                GameManager.puzzleColumn = op[1];
                GameManager.puzzleRow = op[2];
                break;
            // Adds op[2] of item op[1], optionally showing a message and waiting.
            case 64: {
                short itemId = op[1];
                GameManager.addItem(itemId, op[2], false);
                if (op[3] == 1) {
                    this.scriptWaiting = true;
                    GameManager.showMessageBox(GameManager.getInstance(), "得到",
                            new StringBuffer().append(GameManager.items[itemId].name).append(" ").append(op[2]).toString(),
                            -1, 1, false, this, null);
                    return;
                }
                this.nextScriptStep();
                return;
            }
            case 65: {
                short itemId = op[1];
                GameManager.removeItem(itemId, op[2]);
                if (op[3] == 1) {
                    this.scriptWaiting = true;
                    GameManager.showMessageBox(GameManager.getInstance(), "失去", GameManager.items[itemId].name,
                            -1, 1, false, this, null);
                    return;
                }
                this.nextScriptStep();
                return;
            }
            case 66: {
                short index = op[2];
                boolean on = op[1] == 1;
                GameManager.setSwitch(index, op[3], on);
                break;
            }
            case 67:
                GameManager.shakeScreen(op[1], op[2]);
                break;
            case 68:
                player.queueState((byte)op[1], op[2] == 1);
                break;
            case 69:
                GameManager.actorsById[op[1]].queueState((byte)op[2], op[3] == 1);
                break;
            // The actor id is the op entry at index scriptVars[1], so that variable must be set
            // first.
            case 70:
                GameManager.actorsById[op[GameManager.scriptVars[1]]].queueState((byte)op[2], op[3] == 1);
                break;
            case 71:
                this.nextScriptStep();
                return;
            // Hp percentage of actor op[1], for example 250 of 1000 gives 25.
            case 72: {
                Actor actor = GameManager.actorsById[op[1]];
                GameManager.scriptVars[op[2]] = (short)(actor.hp * 100 / actor.maxHp);
                break;
            }
            case 73: {
                short itemId = op[1];
                GameManager.discardItem(GameManager.items[itemId]);
                break;
            }
            case 74: {
                short slot = op[1];
                GameManager.unequip(GameManager.equipment[slot]);
                break;
            }
            // First time only: unlocks 1 and waits with this actor stored as
            // GameManager.pendingScriptActor; later it just continues.
            case 75:
                if (!GameManager.getInstance().hasUnlocked(1)) {
                    GameManager.getInstance().unlock(1);
                    GameManager.pendingScriptActor = this;
                    this.scriptWaiting = true;
                    return;
                }
                this.nextScriptStep();
                return;
            case 76:
                GameManager.tutorialEnabled = false;
                break;
            // Marker type 112 above actor op[1], 85 pixels over its ground line plus the view
            // offset; animation -1 means 0.
            case 77: {
                Actor anchor = GameManager.actorsById[op[1]];
                short anim;
                if ((anim = op[2]) == -1) {
                    anim = 0;
                }
                Actor marker = GameManager.spawnActor(112, anim, true, this);
                marker.posX = anchor.posX;
                marker.fallY = anchor.groundY - 85 + GameManager.viewOffsetY;
                marker.groundY = marker.fallY;
                break;
            }
            // Talk with a portrait: sets portraitActor's animation to op[6] and records actor
            // op[5] in lastSpawned.
            case 78: {
                Actor speaker = GameManager.actorsById[op[5]];
                short portrait = op[6];
                GameManager.portraitActor.setAnim(portrait, true, true);
                lastSpawned = speaker;
                GameManager.showTalk(GameManager.getInstance(), op[1] == -1 ? null : GameManager.texts[op[1]],
                        GameManager.texts[op[2]], op[3], op[4] == 1, this, null);
                this.scriptWaiting = true;
                return;
            }
            case 79:
                GameManager.actorsById[op[3]].attachTrail(op[1], op[2], op[4]);
                break;
            case 80:
                break;
            case 81:
                GameManager.saveGame(op[1]);
                if (op[2] == 1) {
                    GameManager.showMessageBox(GameManager.getInstance(), "提示", "保存成功", -1, 1, false, this, "tipSaveFinish");
                }
                break;
            // Unknown opcodes return without advancing and are retried on each later tick.
            default:
                return;
        }

        // Shared advance for every op that breaks out of the switch.
        this.nextScriptStep();
    }

    /**
     * Moves to the next entry and runs it immediately, recursing through chains of ops; reaching
     * the last entry pops the script instead. Dialogs also call it to resume.
     */
    public final void nextScriptStep() {
        this.scriptWaiting = false;
        ++this.scriptStep;
        if (this.scriptStep < GameManager.scripts[this.scriptIndex].length - 1) {
            this.executeScriptOp(GameManager.scripts[this.scriptIndex][this.scriptStep]);
            return;
        }
        this.popScript();
    }

    /**
     * Script comparisons: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=; any other operator gives false.
     */
    private static boolean compareValues(int left, int operator, int right) {
        switch (operator) {
            case 0:
                if (left < right) {
                    return true;
                }

                return false;
            case 1:
                if (left <= right) {
                    return true;
                }

                return false;
            case 2:
                if (left > right) {
                    return true;
                }

                return false;
            case 3:
                if (left >= right) {
                    return true;
                }

                return false;
            case 4:
                if (left == right) {
                    return true;
                }

                return false;
            case 5:
                if (left != right) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Script arithmetic: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7
     * absolute value of the operand, 8 to 10 and, or, xor, 11 bitwise not of the operand, 12 and
     * 13 shifts; other operators keep value.
     */
    private static short calcValue(int value, int operator, int operand) {
        switch (operator) {
            case 0:
                value = operand;
                break;
            case 1:
                value += operand;
                break;
            case 2:
                value -= operand;
                break;
            case 3:
                value *= operand;
                break;
            case 4:
                value /= operand;
                break;
            case 5:
                value %= operand;
                break;
            case 6:
                value += operand;
                break;
            case 7:
                value = Math.abs(operand);
                break;
            case 8:
                value &= operand;
                break;
            case 9:
                value |= operand;
                break;
            case 10:
                value ^= operand;
                break;
            case 11:
                value = ~operand;
                break;
            case 12:
                value <<= operand;
                break;
            case 13:
                value >>= operand;
                break;
            default:
                break;
        }

        // Results above 32767 throw; results below -32768 are cut by the cast, for example -40000
        // becomes 25536.
        if (value > 32767) {
            throw new NumberFormatException("script");
        } else {
            return (short)value;
        }
    }

    /**
     * Draws in screen space: world position minus camera plus view offset, vertically from fallY
     * so jumps show. Actors with bit 16 or 64, or info flag 1, are skipped.
     */
    public final void paint(Graphics g) {
        if (!this.hasFlag(80) && (this.info.flags & 1) == 0) {
            int x = this.posX - GameManager.getCameraX()
                    + GameManager.viewOffsetX;
            int y = this.fallY - GameManager.getCameraY()
                    + GameManager.viewOffsetY;
            switch (this.typeId) {
                case 2:
                    // Damage numbers: hp 0 shows frame 4 instead of digits, a critical adds frame
                    // 3 behind them, and the digits come from an image split into ten equal
                    // columns.
                    if (this.hp == 0) {
                        this.drawFrame(g, x - 60, y, 4, false, false);
                        return;
                    }
                    if (this.struck) {
                        this.drawFrame(g, x - 60, y, 3, false, false);
                    }

                    GameManager.drawNumber(g, GameManager.images[this.spriteIds[0]], String.valueOf(this.hp),
                            "0123456789", x, y, GameManager.images[this.spriteIds[0]].getWidth() / 10,
                            GameManager.images[this.spriteIds[0]].getHeight(), 17, 1, 0);
                    return;
                case 34:
                case 35:
                case 36:
                    this.drawAt(g, x, y, this.hasFlag(1), false);
                    return;
                default:
                    // The hit flash draws its rays first, then its sprite shifted 2 left and 23
                    // down.
                    if (this.typeId == 1) {
                        this.drawRays(g);
                        this.drawAt(g, x - 2, y + 23, this.hasFlag(1), false);
                        return;
                    }
                    this.drawAt(g, x, y, this.hasFlag(1), false);
                    break;
            }
        }
    }

    /**
     * Picks a drop from the weights: each entry fills as many of 100 slots as its weight and the
     * rest mean nothing. With weights 30 and 10, a roll gives the first item 30 times in 100, the
     * second 10 and nothing 60.
     */
    private int pickDrop() {
        if (this.dropTable == null) {
            return -1;
        }
        // The final pair is not part of the lottery.
        int entryCount = this.dropTable.length / 2 - 1;
        short[] itemIds = new short[entryCount];
        short[] weights = new short[entryCount];

        for (int i = 0; i < entryCount; ++i) {
            itemIds[i] = this.dropTable[i * 2];
            weights[i] = this.dropTable[i * 2 + 1];
        }

        // Weighted lottery over 100 slots; unfilled slots mean no drop.
        int filled = 0;
        byte[] slots = new byte[100];

        for (byte entry = 0; entry < weights.length; ++entry) {
            for (byte w = 0; w < weights[entry]; ++w) {
                slots[filled] = entry;
                ++filled;
            }
        }

        for (; filled < 100; ++filled) {
            slots[filled] = -1;
        }

        byte picked = slots[GameManager.random(0, 99)];
        return picked != -1 ? itemIds[picked] : picked;
    }

    /**
     * Spawns the drop for a kill at the owner's spot: the item id goes in hp, and gold drops
     * (sprite type 9) get an amount between dropTable[6] and dropTable[7] in mp. The drop gets a
     * 20 by 20 trigger box and is pulled inside the horizontal bounds.
     */
    private static void spawnDrop(Actor owner) {
        int itemId;
        if ((itemId = owner.pickDrop()) < 0) {
            return;
        }
        Actor drop;
        if (itemId == Integer.MAX_VALUE) {
            DropEntry[] entries = GameManager.getItemsInRange(GameManager.items, owner.dropTable[4],
                    owner.dropTable[5]);
            int n = GameManager.random(0, entries.length - 1);
            drop = GameManager.spawnActor(5, entries[n].spriteType, false, owner);
            drop.info.flags = 0;
            drop.hp = entries[n].id;
        } else {
            drop = GameManager.spawnActor(5, GameManager.items[itemId].spriteType, false, owner);
            drop.info.flags = 0;
            drop.hp = itemId;
            if (GameManager.items[itemId].spriteType == 9) {
                drop.mp = GameManager.random(owner.dropTable[6], owner.dropTable[7]);
            }
        }

        drop.parent = owner;
        drop.copyPositionFrom(owner);
        drop.state = 0;

        drop.onSpawn();
        drop.triggerOffsets = new short[]{-10, -10, 10, 10};
        drop.info.flags = 0;
        if (beyondLeftEdge(drop.posX)) {
            drop.posX = GameManager.boundLeft + 10;
            return;
        }
        if (beyondRightEdge(drop.posX)) {
            drop.posX = GameManager.boundRight - 10;
        }

    }

    /**
     * Drop life cycle: 0 pops up with fallSpeed -20 and gravity 3, 1 waits to land, 2 waits for
     * the player, and 3 or 4 remove it. Movement here skips tiles and collision.
     */
    private void updateDrop() {
        switch (this.state) {
            case 0:
                this.fallSpeed = -20;
                this.gravity = 3;
                this.state = 1;
                break;
            case 1:
                if (this.fallY >= this.groundY && this.fallSpeed > 0) {
                    this.stopMotion();
                    this.state = 2;
                }
                break;
            case 2: {
                // Pickup area is the trigger box pushed out by 20 on the left and top and by 40 on
                // the right and bottom; it changes triggerBox in place, which getTriggerBox
                // rebuilds on the next call.
                short[] area = this.getTriggerBox();
                area[0] -= 20;
                area[1] -= 20;
                area[2] += 40;
                area[3] += 40;
                if (this.containsPoint(player.posX, player.fallY, area)) {
                    // Animation 9 adds mp to the gold; anything else tries to add item hp and
                    // reports when the inventory refuses it.
                    if (this.getAnimId() == 9) {
                        GameManager.addGold(this.mp);
                        GameManager.getInstance().showMessage(new StringBuffer().append("得到").append(this.mp).append("金").toString(),
                                false, true);
                    } else if (GameManager.addItem(this.hp, 1, false)) {
                        GameManager.getInstance().showMessage(new StringBuffer().append("得到").append(GameManager.items[this.hp].name).toString(),
                                false, true);
                    } else {
                        GameManager.getInstance().showMessage(new StringBuffer().append(GameManager.items[this.hp].name).append("过多").toString(),
                                false, true);
                    }

                    this.state = 4;
                    break;
                }
                if (this.actionTick > 300) {
                    this.actionTick = 0;
                }
                break;
            }
            case 3:
                this.markRemoved();
                break;
            case 4:
                this.markRemoved();
                break;
            default:
                break;
        }

        this.velX += this.extraVelX;
        this.posX += this.velX;
        this.fallSpeed += this.gravity;
        this.fallY += this.fallSpeed + this.velY;
        this.groundY += this.velY;
        if (this.fallY >= this.groundY && this.fallSpeed > 0) {
            this.fallY = this.groundY;
        }

    }

    private void stopMotion() {
        this.gravity = 0;
        this.fallSpeed = 0;
    }

    /**
     * Bits 4 and 64: update() stops and paint skips the actor.
     */
    private void markRemoved() {
        this.setFlag(68, true);
    }

    /**
     * Trigger box in world space from triggerOffsets; returns the shared triggerBox array.
     */
    private short[] getTriggerBox() {
        this.triggerBox[0] = (short)(this.triggerOffsets[0] + this.posX);
        this.triggerBox[1] = (short)(this.triggerOffsets[1] + this.groundY);
        this.triggerBox[2] = (short)(this.triggerOffsets[2] + this.posX);
        this.triggerBox[3] = (short)(this.triggerOffsets[3] + this.groundY);
        return this.triggerBox;
    }

    /**
     * Builds the collision box. With the isometric map it is offset from the actor's screen
     * position and, when facing left, takes right and bottom from offsets 3 and 2; otherwise
     * offsets are multiplied by 4, so -1, -1, 1, 1 at (100, 50) gives 96, 46, 104, 54.
     */
    private short[] getCollisionBox() {
        if (GameManager.isometric) {
            // Screen position packed as (x << 16) | y.
            int packed;
            short screenX = (short)((packed = GameManager.toScreenCoords(this.posX, this.groundY)) >> 16 & 0xffff);
            short screenY = (short)(packed & 0xffff);
            this.collisionBox[0] = (short)(this.collisionOffsets[0] + screenX);
            this.collisionBox[1] = (short)(this.collisionOffsets[1] + screenY);
            if (this.hasFlag(1)) {
                this.collisionBox[2] = (short)(this.collisionOffsets[3] + screenX);
                this.collisionBox[3] = (short)(this.collisionOffsets[2] + screenY);
            } else {
                this.collisionBox[2] = (short)(this.collisionOffsets[2] + screenX);
                this.collisionBox[3] = (short)(this.collisionOffsets[3] + screenY);
            }
        } else {
            this.collisionBox[0] = (short)((this.collisionOffsets[0] << 2) + this.posX);
            this.collisionBox[1] = (short)((this.collisionOffsets[1] << 2) + this.groundY);
            this.collisionBox[2] = (short)((this.collisionOffsets[2] << 2) + this.posX);
            this.collisionBox[3] = (short)((this.collisionOffsets[3] << 2) + this.groundY);
        }

        return this.collisionBox;
    }

    private boolean overlaps(short[] first, short[] second) {
        return this.overlapsRect(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Distance test between this actor's fallY and the other actor's groundY.
     */
    private boolean overlapsWith(Actor other, int rangeX, int rangeY) {
        return rectOverlap(this.posX, this.fallY, other.posX, other.groundY, rangeX, rangeY);
    }

    /**
     * True when both distances are within range, inclusive: 30 apart with range 30 counts.
     */
    private static boolean rectOverlap(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dy <= rangeY && dx <= rangeX) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inclusive point-in-box test; false for a null box or a noCollide actor.
     */
    private boolean containsPoint(int x, int y, short[] box) {
        if (!this.noCollide && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the two ground lines are at most 12 pixels apart in depth.
     */
    private boolean nearSameHeight(Actor other) {
        int dy;
        if ((dy = this.groundY - other.groundY) < 0) {
            dy = -dy;
        }

        if (dy <= 12) {
            return true;
        }
        return false;
    }

    /**
     * -1 means the tile cannot be walked on; the isometric flag selects the lookup.
     */
    private static int getTileHeight(int x, int y) {
        if (GameManager.isometric) {
            return GameManager.getTile(x, y, 1, true, false);
        } else {
            return GameManager.getTile(x, y, 1, false, false);
        }
    }

    /**
     * Copies both positions and the home position.
     */
    public final void copyPositionFrom(Actor other) {
        this.posX = other.posX;
        this.groundY = other.groundY;
        this.fallY = other.fallY;
        this.prevX = other.prevX;
        this.prevGroundY = other.prevGroundY;
        this.prevFallY = other.prevFallY;
    }

    /**
     * Restarts the animation at step 0 when forced or when the id changes. The | evaluates both
     * sides, and the first frame comes from info.getFrame.
     */
    public final void setAnim(int anim, boolean force, boolean loop) {
        if (force | anim != this.animState[1]) {
            this.animState[1] = anim;
            this.animState[3] = 0;
            this.animState[2] = 0;
            this.animState[0] = this.info.getFrame(this.animState[1], this.animState[2]);
            this.frameEnded = false;
            this.frameIndex = -1;
            this.looping = loop;
            this.animDirty = true;
        }
    }

    /**
     * Advances the animation unless setAnim ran since the last call.
     */
    public final void updateAnim() {
        if (this.animDirty) {
            this.animDirty = false;
        } else {
            this.frameEnded = this.info.advance(this.animState, this.looping);
        }
    }

    public final void drawAt(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        if (!this.hidden) {
            this.drawFrame(g, x, y, this.frameIndex != -1 ? this.frameIndex : this.animState[0], flipX, flipY);
        }
    }

    /**
     * Draws animation anim, shifting the spot by a rotated offset when angle is non-zero; the
     * offset's length comes from byte 1 of the action read unsigned, and the result is unpacked as
     * x in the high 16 bits and y in the low.
     */
    public final void drawWithOffset(Graphics g, int x, int y, int anim, int angle, boolean flipX, boolean flipY) {
        this.setAnim(anim, false, true);
        if (angle != 0) {
            // Offset packed as (x << 16) | y.
            int offset = GameManager.rotateOffset(angle, 0, this.info.actions[1 + anim * 5] & 0xff, 1);
            x -= (offset & ~0xffff) >> 16;
            y -= offset & 0xffff;
        }

        this.drawAt(g, x, y, flipX, flipY);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, boolean flipX, boolean flipY) {
        if (!this.hidden) {
            this.info.draw(g, this, x, y, frame, flipX, flipY);
        }
    }

    public final int getAnimId() {
        return this.animState[1];
    }

    private int getAnimStep() {
        return this.animState[2];
    }

    /**
     * Body box edge of the current frame relative to the actor, edges 0 and 2 horizontal and 1 and
     * 3 vertical.
     */
    private int getFrameOffset(int side, boolean flip) {
        return this.info.getBodyBoxEdge(this.animState[0], side, flip);
    }

    /**
     * Strike box of the current frame in world space, placed from posX and fallY; flip mirrors it.
     */
    private short[] getStrikeRect(boolean flip) {
        int frame = this.animState[0];
        this.frameStrikeBox[0] = (short)(this.info.getStrikeBoxEdge(frame, 0, flip) + this.posX);
        this.frameStrikeBox[1] = (short)(this.info.getStrikeBoxEdge(frame, 1, flip) + this.fallY);
        this.frameStrikeBox[2] = (short)(this.info.getStrikeBoxEdge(frame, 2, flip) + this.posX);
        this.frameStrikeBox[3] = (short)(this.info.getStrikeBoxEdge(frame, 3, flip) + this.fallY);
        return this.frameStrikeBox;
    }

    /**
     * Body box of the current frame in world space, built the same way as the strike box.
     */
    private short[] getBodyRect(boolean flip) {
        int frame = this.animState[0];
        this.frameBodyBox[0] = (short)(this.info.getBodyBoxEdge(frame, 0, flip) + this.posX);
        this.frameBodyBox[1] = (short)(this.info.getBodyBoxEdge(frame, 1, flip) + this.fallY);
        this.frameBodyBox[2] = (short)(this.info.getBodyBoxEdge(frame, 2, flip) + this.posX);
        this.frameBodyBox[3] = (short)(this.info.getBodyBoxEdge(frame, 3, flip) + this.fallY);
        return this.frameBodyBox;
    }

    /**
     * Strict overlap of two boxes given as left, top, right, bottom, so boxes that only touch,
     * such as 0 to 10 and 10 to 20, do not count. A box whose corners coincide never overlaps, and
     * a hidden or noCollide receiver never does.
     */
    private boolean overlapsRect(int left, int top, int right, int bottom, int otherLeft, int otherTop, int otherRight, int otherBottom) {
        if (!this.noCollide && !this.hidden) {
            if (left == right && top == bottom || otherLeft == otherRight && otherTop == otherBottom) {
                return false;
            }
            if (otherLeft < right && otherTop < bottom && otherRight > left && otherBottom > top) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Overlap for boxes given as position and size, with touching edges counted: (0, 0, 10, 10)
     * and (10, 0, 5, 5) intersect.
     */
    public static boolean rectsIntersect(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        int right = x + width;
        int bottom = y + height;
        int otherRight = otherX + otherWidth;
        int otherBottom = otherY + otherHeight;
        if (otherBottom >= y && otherY <= bottom && otherRight >= x && otherX <= right) {
            return true;
        } else {
            return false;
        }
    }

    private void resetAnim() {
        this.animState[0] = 0;
        this.animState[1] = 0;
        this.animState[2] = 0;
        this.animState[3] = 0;
        this.animDirty = false;
    }

    /**
     * Creates a trail buffer of three ints per point and shares it with a newly spawned actor of
     * the given type.
     */
    private void attachTrail(int mode, int length, int type) {
        this.trackData = new int[length * 3];
        Actor trail = GameManager.spawnActor(type, 0, true, this);
        trail.trackData = this.trackData;
    }

    /**
     * Builds 4 to 6 rays around a point 25 pixels above the flash. Each row holds angle, length,
     * number of parallel lines, start x and y, end x and y, red, green, blue, growth per tick and
     * the spread axis; all start white.
     */
    private void createRays() {
        this.rayTimer = 15;
        this.rayCount = GameManager.random(4, 6);
        this.rays = new short[this.rayCount][12];

        for (int i = 0; i < this.rays.length; ++i) {
            this.rays[i][0] = (short)GameManager.random(0, 359);
            this.rays[i][1] = (short)GameManager.random(2, 8);
            this.rays[i][2] = (short)GameManager.random(1, 4);
            int[] origin = {0, 0};
            int distance = GameManager.random(10, 10);
            // The start lies 10 pixels out from the centre at the ray's angle, and the end is
            // length further along.
            int[] start = GameManager.projectPoint(origin, this.posX, this.fallY - 25, distance, this.rays[i][0]);
            this.rays[i][3] = (short)start[0];
            this.rays[i][4] = (short)start[1];
            start[0] = this.rays[i][3];
            start[1] = this.rays[i][4];
            int[] end = GameManager.projectPoint(start, this.rays[i][3], this.rays[i][4], this.rays[i][1], this.rays[i][0]);
            this.rays[i][5] = (short)end[0];
            this.rays[i][6] = (short)end[1];
            this.rays[i][7] = 255;
            this.rays[i][8] = 255;
            this.rays[i][9] = 255;
            this.rays[i][10] = (short)GameManager.random(6, 10);
            // Ray direction picks the axis for the extra parallel lines in drawRays: 0 spreads
            // them in x, 1 in y. Angles of exactly 45 and 135 to 225 use y.
            if (this.rays[i][0] > 45 && this.rays[i][0] < 135 || this.rays[i][0] > 225 || this.rays[i][0] < 45) {
                this.rays[i][11] = 0;
            } else {
                this.rays[i][11] = 1;
            }
        }

    }

    /**
     * Each tick lengthens every ray by its growth value and darkens each colour channel by 15, so
     * white reaches 30 after 15 ticks.
     */
    private void updateRays() {
        for (int i = 0; i < this.rays.length; ++i) {
            this.rays[i][1] += this.rays[i][10];
            int[] start = {this.rays[i][3], this.rays[i][4]};
            int[] end = GameManager.projectPoint(start, this.rays[i][3], this.rays[i][4], this.rays[i][1], this.rays[i][0]);
            this.rays[i][5] = (short)end[0];
            this.rays[i][6] = (short)end[1];
            this.rays[i][7] -= 15;
            this.rays[i][8] -= 15;
            this.rays[i][9] -= 15;
        }

        --this.rayTimer;
    }

    /**
     * Clips to the 320 by 240 screen and draws each ray as several lines whose end shifts one more
     * pixel per line along the chosen axis.
     */
    private void drawRays(Graphics g) {
        g.setClip(0, 0, 320, 240);

        for (int ray = 0; ray < this.rays.length; ++ray) {
            g.setColor(this.rays[ray][7], this.rays[ray][8],
                    this.rays[ray][9]);
            int dxOffset = 0;
            int dyOffset = 0;
            for (int len = 0; len < this.rays[ray][2]; ++len) {
                int px1 = this.rays[ray][3] - GameManager.getCameraX()
                        + GameManager.viewOffsetX;
                int py1 = this.rays[ray][4] - GameManager.getCameraY()
                        + GameManager.viewOffsetY;
                int px2 = this.rays[ray][5] - GameManager.getCameraX()
                        + GameManager.viewOffsetX;
                int py2 = this.rays[ray][6] - GameManager.getCameraY()
                        + GameManager.viewOffsetY;
                g.drawLine(px1, py1, px2 + dxOffset, py2 + dyOffset);

                if (this.rays[ray][11] == 0) {
                    ++dxOffset;
                } else {
                    ++dyOffset;
                }
            }
        }

    }

}
