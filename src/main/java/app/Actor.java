/*
 * Models one moving game entity of a numeric kind. It holds the entity's position and size, the
 * zone it roams in, a motion state with a distance budget, and many behaviour flags that select
 * sprite animations. Event methods such as reset, onTick, setTarget, setHeldDir, chooseAttack and
 * layoutSprite only set state, timer, velocities, flags and the animation. tickBehaviour, called
 * once per frame with the elapsed amount and a mode, applies the movement and picks a follow-up
 * state when a move's timer runs out. Screen, camera and ground lines come from static GameScreen
 * fields; randomness, animation ids and shared game logic come from the owner.
 */
package app;

import java.util.Random;
import unnamed.ByteArrays;
import unnamed.Sprite;

/**
 * The kind fixed in the constructor selects nearly every branch in the methods below.
 */
public final class Actor
{
    /**
     * Compared with the shared logic's hoverIndex and passed to aimActorAtPlayer; it also sets the
     * rise distance (slot + 35) for kind 0.
     */
    short slot;
    short kind;
    /**
     * Read by tickBehaviour: -1 is stopped; 0, 2, 4, 5 and 6 move vertically; 7 and 8 move on both
     * axes; any other value moves horizontally by velocityY. 4 is also the drop state that the
     * end-of-move logic treats as a landing.
     */
    short state;//general state trackers of game logic
    /**
     * Remaining distance of the current move, reduced by the absolute step each tick rather than
     * by elapsed time; 9999 makes a walk open-ended.
     */
    short timer;
    /**
     * Per-tick step along the axis the state selects, so in horizontal states it moves x; its sign
     * gives the direction.
     */
    short velocityY;
    /**
     * Horizontal step used only by states 7 and 8.
     */
    short velocityX;
    /**
     * Set by setTarget while the actor is tossed; any value above -1 makes tickBehaviour run only
     * the toss branch. setHeldDir moves it into lastDir and resets it to -1.
     */
    short pendingDir;
    /**
     * Signed sideways strength from setTarget; setHeldDir grades it into pushX and multiplies it
     * by 5 to get the landing x offset.
     */
    private short carryDir;
    short lastDir;
    /**
     * Selects a row of the dirOff/dirVec tables for the arc movement in tickBehaviour; -1 means no
     * arc, and actionTick is the growing downward term of that arc.
     */
    short actionCode;
    short actionAux;
    short actionTick;
    /**
     * Reset to -1 together with idleTimer by clearPhase; startDying keeps the value 1.
     */
    short phase;
    short stepCount;
    short animKind;
    short hitTimer;
    /**
     * Number of path points layoutSprite builds: 5 for kind 24, 1 otherwise.
     */
    short spriteLayers;
    /**
     * Sideways step applied while tossed, descending or falling; the toss steers it toward pushX
     * and the descent toward plus or minus pushX.
     */
    short carryVelocity;
    /**
     * Limit the sideways speed is steered toward: 5 * aux during a toss, 1 or 2 in magnitude
     * during the descent.
     */
    private short pushX;
    /**
     * Extra vertical term: doubled each toss tick up to pushLimitCur, then used as the capped
     * downward step of the descent and grown by 2 up to 8.
     */
    private short pushDecay;
    private short pushLimitCur;
    /**
     * Countdown reduced by elapsed until the next chooseMove; starts at -1, and scheduleThink arms
     * it only when it is below 1.
     */
    private int thinkTimer;
    int idleTimer;
    int longIdleTimer;
    /**
     * Countdown set by startDying; while it is positive it takes precedence over thinkTimer, and
     * chooseMove runs when it ends.
     */
    int cooldownTimer;
    /**
     * Offset added to each bobVertically step and changed by bobAmplitude per step; starts at
     * idleHeight for kinds 8 and 19 and at 0 for kind 10.
     */
    int bobOffset;
    /**
     * Pause length set to 750 by startWandering and reduced by elapsed; velocity stays 0 while it
     * runs.
     */
    private short timedCounter;
    /**
     * Random value from 1000 to 3999 set by chooseAttack in modes 1 and 2.
     */
    int respawnTimer;
    int stunTimer;

    //actor state flags

    boolean flagSpin;
    /**
     * Cleared by reset. clearAll sets it again for every kind except 2, whose value it leaves
     * unchanged.
     */
    boolean active;
    /**
     * Blocks chooseMove for kind 0, scheduleThink, the cooldown and think countdowns, and the
     * settle bump at the end of a move.
     */
    boolean needsRedraw;
    boolean flagNotified;
    boolean flagDead;
    boolean flagCaught;
    boolean flagCarry;
    boolean flagGrabbed;
    boolean flagSeeking;
    boolean flagDizzy;
    boolean flagBlocked;
    boolean flagCharge;
    boolean flagTail;
    boolean needsRefresh;
    boolean flagPoisoned;
    boolean flagChase;
    boolean flagChased;
    boolean flagBurst;
    boolean flagBounce;
    boolean flagFall;
    boolean flagHurt;
    boolean flagFreeze;
    boolean flagRising;
    boolean flagWall;
    boolean flagBusy;
    boolean flagSpit;
    boolean flagBite;
    boolean flagLeft;
    boolean flagRight;
    int targetX;
    int targetY;
    boolean flagAim;
    boolean flagHover;
    boolean flagLock;
    boolean flagFly;
    boolean flagMoved;
    boolean flagGuard;
    /**
     * Set whenever kind 24 pauses; the next chooseMove call from an idle loop then walks instead
     * of pausing again.
     */
    private boolean pauseFlag;
    boolean flagPatrol;
    boolean flagTimed;
    boolean flagLeftHit;
    boolean flagRightHit;
    /**
     * Armed by onTick for drops longer than bounceLimit; it makes the settle bump use hitOffsetB
     * instead of hitOffsetA and is cleared after the second bump.
     */
    private boolean flagBounceArm;
    /**
     * Through the setters, held and pinned are exclusive: setting one true clears the other.
     */
    private boolean held;
    private boolean pinned;

    /**
     * Supplies randomInt, the animIds table and canvas.logic.
     */
    private BCC owner;
    Sprite sprite;
    /**
     * Actor grabbed by this one; reset and clearAll drop it at this actor's x, keeping its own y,
     * and reset it.
     */
    Actor partner;
    /**
     * Layout: [0] x, [1] y, [2] right, [3] bottom, [4] width, [5] height; every entry starts at
     * -1.
     */
    int[] bounds;
    /**
     * Same layout as bounds but stored as shorts, so values are truncated to 16 bits; chooseMove
     * measures walk distances against it.
     */
    short[] zoneBounds;//zone rectangle
    /**
     * Only kind 0 gets 24 entries; every accessor checks the kind, so other kinds never touch the
     * null array.
     */
    int[] counters;//tick counter
    /**
     * Rebuilt by layoutSprite with spriteLayers entries each.
     */
    short[] pathX;short[] pathY;//path points
    private short storedValue;
    /**
     * Per-actor generator behind randomBelow; the other rolls use the owner's randomInt.
     */
    private Random rng= new Random();

    //tuning constants

    public static int walkSpeed = 2;
    public static int sideLimit = 6;
    public static int fallSpeed = 2;
    /**
     * Speed of most state-4 drops. Halved and negated, it is startFalling's initial hop, and it
     * also caps the fall's growing actionTick term.
     */
    private static int dropSpeed = 28;
    /**
     * Starting step of the state-5 rise; fallAccel reduces its magnitude by 2 each tick.
     */
    private static int riseSpeed = -38;
    private static int hopSpeed = 2;
    public static int jumpSpeed = 2;
    public static int runSpeed = 6;
    private static int recoilSpeed = 8;
    private static int driftStep = 2;
    private static int dashStep = 4;
    private static int turnSpeed = 6;
    public static int topY = 17;
    public static int floorY = 14;
    public static int gravityStep = 4;
    private static int stepReact = 3;
    private static int throwLift = 23;
    public static int groundY = 3;
    /**
     * Integer half of turnSpeed, so 3; kind 18 drifts by this while dropping.
     */
    private static int strideStep = turnSpeed / 2;
    private static int fallAccel = 2;
    private static int riseLimit = 62;
    private static int arcStep = 4;
    private static int arcLimit = 50;
    private static int spinStep = 1;
    private static int spinLimit = 6;
    public static int maxFall = 14;
    public static int ceilingY = 5;
    private static int altStep = 1;
    private static int hitOffsetA = 1;
    private static int hitOffsetB = 2;
    /**
     * Drop distance above which onTick arms the taller settle bump.
     */
    private static int bounceLimit = 50;
    private static int bodyHalfWidth = 15;
    private static int maxSpeedX = 18;
    private static int accelStep = 3;
    /**
     * Equals 36, the cap on actionTick, so an action arc's vertical step runs from about -14 up to
     * +22.
     */
    private static int accelLimit = maxSpeedX << 1;
    /**
     * Sideways step of each arc row: -2 for row 0, -1 for rows 1-4, +1 for rows 5-8, +2 for row 9;
     * the dirVec values below also fold these in.
     */
    private static int dirOffA = -2;
    private static int dirOffB = -1;
    private static int dirOffC = -1;
    private static int dirOffD = -1;
    private static int dirOffE = -1;
    private static int dirOffF = 1;
    private static int dirOffG = 1;
    private static int dirOffH = 1;
    private static int dirOffI = 1;
    private static int dirOffJ = 2;
    public static int bobAmplitude = -3;
    private static int idleHeight = 15;
    /**
     * Each X/Xy pair is one of ten jitter moves for flagBounce. x is always -10 to -5; y is -7 to
     * -5 for the first five pairs and +5 to +7 for the rest.
     */
    private static int jumpTableA = -10;
    private static int jumpTableB = -9;
    private static int jumpTableC = -9;
    private static int jumpTableD = -8;
    private static int jumpTableE = -8;
    private static int jumpTableF = -7;
    private static int jumpTableG = -7;
    private static int jumpTableH = -6;
    private static int jumpTableI = -6;
    private static int jumpTableJ = -5;
    private static int jumpTableAy = -7;
    private static int jumpTableBy = -7;
    private static int jumpTableCy = -6;
    private static int jumpTableDy = -6;
    private static int jumpTableEy = -5;
    private static int jumpTableFy = 5;
    private static int jumpTableGy = 6;
    private static int jumpTableHy = 6;
    private static int jumpTableIy = 7;
    private static int jumpTableJy = 7;
    public static int bobLimit = 11;
    /**
     * Base vertical step per arc row, -(15 + off) for A-E and -(15 - off) for F-J. This gives -13
     * for rows 0 and 9 and -14 for rows 1 through 8.
     */
    private static int dirVecA = -(bodyHalfWidth + dirOffA);
    private static int dirVecB = -(bodyHalfWidth + dirOffB);
    private static int dirVecC = -(bodyHalfWidth + dirOffC);
    private static int dirVecD = -(bodyHalfWidth + dirOffD);
    private static int dirVecE = -(bodyHalfWidth + dirOffE);
    private static int dirVecF = -(bodyHalfWidth - dirOffF);
    private static int dirVecG = -(bodyHalfWidth - dirOffG);
    private static int dirVecH = -(bodyHalfWidth - dirOffH);
    private static int dirVecI = -(bodyHalfWidth - dirOffI);
    private static int dirVecJ = -(bodyHalfWidth - dirOffJ);



    /**
     * Every actor starts stopped, with no action and bounds filled with -1, so its size and
     * position must be set before geometry is used. The switch gives each kind from 0 to 25 an
     * animKind, and kinds 8 and 19 also start bobbing from idleHeight.
     */
    Actor(int kindCode, BCC owner)
    {
        kind = (short)kindCode;
        this.owner = owner;
        sprite = null;
        state = -1;//not set
        pendingDir = -1;//no action
        lastDir = -1;
        actionCode = -1;
        idleTimer = 0;
        clearPhase();
        this.velocityY = 0;
        velocityX = 0;
        stepCount = 0;
        thinkTimer = -1;
        active = true;
        held = false;
        pinned = false;
        flagDead = false;
        flagCaught = false;
        flagFreeze = false;
        flagBusy = false;
        flagTimed = false;
        bounds = new int[6];
        ByteArrays.fill(bounds, -1, 6);
        zoneBounds = new short[6];
        ByteArrays.fill(zoneBounds, (short)-1, 6);
        if(kind == 0)
            counters = new int[24];
        else
            counters = null;


        switch(kind)
        {
            case 1: // '\001'
                animKind = 4;
                break;

            case 14: // '\016'
            case 21: // '\025'
            case 22: // '\026'
                animKind = 0;
                break;

            case 13: // '\r'
                animKind = 1;
                break;

            case 0: // '\0'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
            case 15: // '\017'
            case 16: // '\020'
            case 20: // '\024'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
                animKind = 7;
                break;

            case 2: // '\002'
                animKind = 8;
                break;

            case 8: // '\b'
            case 19: // '\023'
                animKind = 3;
                bobOffset = idleHeight;
                break;

            case 10: // '\n'
                animKind = 5;
                bobOffset = 0;
                break;

            case 11: // '\013'
            case 12: // '\f'
            case 17: // '\021'
            case 18: // '\022'
                animKind = -1;
                break;
        }

    }

    /**
     * Ends the actor's current role; active stays false on every path. An active partner is
     * dropped and reset first, which recurses along a chain of partners. Most kinds then drop in
     * state 4 at dropSpeed, with the timer set to the distance to a kind-specific line. Kinds 1
     * and 2 instead restart a rightward walk unless they are already dropping or otherwise
     * engaged.
     */
    final void reset()
    {
        active = false;
        if(partner != null && partner.active)
        {
            partner.placeAt(bounds[0], partner.bounds[1]);
            partner.reset();
            partner = null;
        }
        if(kind == 0)
        {
            sprite.setAnim(100);
            sprite.setReversed(false);
            needsRefresh = true;
            state = 4;
            velocityY = (short)dropSpeed;
            // The drop distance is the screen height plus a random extra from randomInt(baseY3),
            // so each kind-0 exit ends at a different depth.
            timer = (short)(GameScreen.screenHeight + owner.randomInt(GameScreen.baseY3));
            return;
        }
        if(kind == 2)
        {
            // A kind 2 that is already dropping, or any kind 2 while the shared logic reports
            // carrying, keeps its current motion.
            if(state == 4 || owner.canvas.logic.carrying)
                return;
            sprite.setAnim(1);
            setBodySize(sprite.getLayerWidth(4), sprite.getLayerHeight(4));
            sprite.frameDuration = 36;
            sprite.setLooping(false);
            state = 3;//move right
            timer = (short)(GameScreen.screenWidth - GameScreen.unitSize);
            velocityY = (short)runSpeed;
            sprite.setDirection(0);
            return;
        }
        if(kind == 1)
        {
            if(state == 4 || flagLeft || flagRight)
                return;
            sprite.setAnim(owner.animIds[23]);
            sprite.frameDuration = 3;
            sprite.setLooping(true);
            setBodySize(sprite.getLayerWidth(0), sprite.getLayerHeight(0));
            state = 3;
            timer = (short)(GameScreen.screenWidth - GameScreen.tickCount);
            velocityY = (short)turnSpeed;
            animKind = 4;
            sprite.setDirection(0);
            return;
        }
        if(kind == 9)
        {
            state = 4;
            velocityY = (short)dropSpeed;
            timer = (short)((GameScreen.screenHeight + GameScreen.yOffset) - bounds[1]);
            return;
        }
        if(kind == 15)
        {
            state = 4;
            velocityY = (short)dropSpeed;
            timer = (short)(GameScreen.screenHeight - bounds[1]);
            return;
        }
        if(kind == 16)
        {
            state = 4;
            velocityY = (short)dropSpeed;
            timer = (short)(GameScreen.screenHeight - GameScreen.ballRadius);
            return;
        }
        if(kind == 17)
        {
            state = 4;
            // Kind 17 falls half again as fast: 28 * 3 / 2 = 42 per tick.
            velocityY = (short)((dropSpeed * 3) / 2);
            timer = (short)((GameScreen.screenHeight + GameScreen.displayFlagE) - bounds[1]);
            return;
        }
        if(kind == 18)
        {
            state = 4;
            velocityY = (short)dropSpeed;
            timer = (short)((GameScreen.screenHeight - bounds[1]) - GameScreen.landInset);
            return;
        }
        if(kind == 23)
        {
            state = 4;
            velocityY = (short)dropSpeed;
            timer = (short)((GameScreen.screenHeight + 1) - bounds[1]);
            return;
        }
        if(kind == 24)
        {
            state = 4;
            velocityY = (short)dropSpeed;
            timer = (short)((GameScreen.screenHeight + GameScreen.bannerRow) - 1);
            sprite.setAnim(14);
            sprite.setSpeed(12);
            sprite.setLooping(false);
            return;
        }
        if(kind == 20)
        {
            sprite.setAnim(27);
            state = 4;
            timer = (short)(GameScreen.fieldFlag - GameScreen.bonusCount - bounds[1]);
            velocityY = (short)dropSpeed;
        }
    }

    /**
     * Starts a drop to the line limit, with the timer set to the distance from the current bottom
     * edge. Example: limit 200 and bottom 120 give a timer of 80, which exceeds 50 and arms the
     * taller bump for non-kind-0 actors. A shorter drop leaves an earlier arm in place.
     */
    final void onTick(int limit)
    {
        switch(kind)
        {
            default:
                break;

            case 0: // '\0'
                if(!flagSeeking && !flagLeft && !flagPoisoned)
                {
                    sprite.setAnim(100);
                    needsRefresh = true;
                }
                break;

            case 2: // '\002'
                // Kind 2 aims only when the target line is above itemIndex, it overlaps the camera
                // span horizontally and it is not locked. flagAim later turns the landing into
                // startLanding.
                if(limit < GameScreen.itemIndex && bounds[0] + bounds[4] >= GameScreen.cameraX && bounds[0] <= GameScreen.cameraX + GameScreen.viewWidth && !flagLock)
                {
                    flagAim = true;
                    sprite.setAnim(owner.animIds[8]);
                    break;
                }
                flagAim = false;
                break;
        }

    timer = (short) (limit - bounds[3]);// target y - y offset
    if(timer > bounceLimit && kind!=0)//y-axis distance
    {
        flagBounceArm = true;
    }
    state = 4;//action wait
    velocityY = (short)dropSpeed;
    }

    /**
     * Marks the actor dead and stops all movement (state -1, timer 0) while the death animation
     * plays once; the target coordinates are only stored.
     */
    final void markCaptured(int x, int y)
    {
        targetX = x;
        targetY = y;
        sprite.setAnim(owner.animIds[13]);
        sprite.frameDuration = 33;
        sprite.setLooping(false);
        state = -1;//unset
        timer = 0;
        velocityY = 0;
        flagDead = true;
        flagMoved = true;
    }

    /**
     * With flagHover set, tickBehaviour moves kind 2 by driftStep sideways and by velocityY +
     * actionTick vertically, adding 4 to actionTick after each move. The vertical steps run -8,
     * -4, 0, +4 and so on until the top passes itemIndex + ammoX. The timer is the gap from the
     * bottom edge to itemIndex + displayFlagF.
     */
    private void startLanding()
    {
        timer = (short)((GameScreen.itemIndex + GameScreen.displayFlagF) - (bounds[1] + bounds[5]));
        state = 4;
        velocityY = (short)-recoilSpeed;
        flagAim = false;
        flagHover = true;
        actionTick = 0;
    }

    /**
     * A free actor left of half of screenWidth2 walks left (state 1, negative runSpeed); otherwise
     * it walks right (state 3). The 9999 timer keeps the walk going until wrap-around. A held
     * actor keeps its state but still gets the resize and repositioning below.
     */
    final void updateAi()
    {
        if(!held)
            if(bounds[0] < (GameScreen.screenWidth2/2))//current x
            {
                state = 1;
                timer = (short)9999;
                velocityY = (short)-runSpeed;
                sprite.setDirection(2);//left flip
            } else
            {
                state = 3;
                timer = (short)9999;
                velocityY = (short)runSpeed;
                sprite.setDirection(0);//make right
            }
        sprite.frameDuration = 36;
        setBodySize(BCC.getFrameWidth(sprite.getGroup(), 1, 4), BCC.getFrameHeight(sprite.getGroup(), 1, 4));
        // An actor above itemIndex that lies wholly outside the camera span is moved down to y =
        // screenHeight.
        if(bounds[1] < GameScreen.itemIndex && (bounds[0] > GameScreen.cameraX + GameScreen.viewWidth || bounds[0] + bounds[4] < GameScreen.cameraX))
            placeAt(bounds[0], GameScreen.screenHeight);
    }

    /**
     * Kind 2 is revived into a busy state sized from animIds[14]. Kind 0 clears its action and
     * motion, then picks a reaction from actionId (14, 23 or other), mode (2, 1 or other) and
     * strength. Each strong id is one below its weak counterpart: actionId 14 with mode 2 gives 13
     * when strong and 14 when weak. Other kinds ignore the call.
     */
    final void onAction(int actionId, boolean strong, int mode)
    {
        if(kind == 2)
        {
            flagDead = false;
            flagBusy = true;
            sprite.setAnim(owner.animIds[14]);
            setBodySize(BCC.getFrameWidth(sprite.getGroup(), owner.animIds[14], 1), BCC.getFrameHeight(sprite.getGroup(), owner.animIds[14], 1));
            return;
        }
        if(kind != 0)
            return;
        clearAction();
        if(strong)
        {
            if(actionId == 14 && mode == 2)
                sprite.setAnim(13);
            else
            if(actionId == 14 && mode == 1)
                sprite.setAnim(15);
            else
            if(actionId == 14)
                sprite.setAnim(17);
            else
            if(actionId == 23 && mode == 2)
                sprite.setAnim(9);
            else
            if(actionId == 23 && mode == 1)
                sprite.setAnim(11);
            else
                sprite.setAnim(19);
        } else
        if(actionId == 14 && mode == 2)
            sprite.setAnim(14);
        else
        if(actionId == 14 && mode == 1)
            sprite.setAnim(16);
        else
        if(actionId == 14)
            sprite.setAnim(18);
        else
        if(actionId == 23 && mode == 2)
            sprite.setAnim(10);
        else
        if(actionId == 23 && mode == 1)
            sprite.setAnim(12);
        else
            sprite.setAnim(20);
        flagSpit = true;
    }

    /**
     * Launches a toss. Pushing against the direction (code 4 with negative aux, or 5 with positive
     * aux) cancels all sideways motion. Otherwise aux sets the start speed 2 * aux and the limit 5
     * * aux: aux 3 starts at 6 and climbs to 15. pushDecay starts at tossSpeedStart and doubles
     * each tick up to tossSpeedLimit.
     */
    final void setTarget(int actionCodeValue, int actionAuxValue)
    {
        pendingDir = (short)actionCodeValue;
        pushDecay = (short)GameScreen.tossSpeedStart;
        pushLimitCur = (short)GameScreen.tossSpeedLimit;
        if(pendingDir == 4 && actionAuxValue < 0 || pendingDir == 5 && actionAuxValue > 0)
        {
            carryDir = 0;
            carryVelocity = 0;
            pushX = 0;
        } else
        {
            carryDir = (short)actionAuxValue;
            carryVelocity = (short)(carryDir << 1);
            pushX = (short)(carryDir * 5);
        }
        if(kind == 0)
        {
            sprite.setAnim(42);
            needsRefresh = true;
            needsRedraw = true;
        }
    }

    /**
     * Ends the toss and starts the descent: the actor is placed at y = -cursorY in state 4 at
     * hopSpeed. lastDir takes over from pendingDir, which switches tickBehaviour to its descent
     * branch. pushDecay restarts at 0 with a limit of 8, so the descent steps run 0, 2, 4, 6, 8, 8
     * and so on.
     */
    final void setHeldDir(int dirValue)
    {
        pushDecay = 0;
        pushLimitCur = 0;
        sprite.setAnim(owner.animIds[7]);
        pushLimitCur = 8;
        // Grades carryDir into the descent's drift limit: 1 for 1 to 3, 2 for 4 and 5, the
        // matching negatives for negative values, and 0 for anything else.
        switch(carryDir)
        {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                pushX = 1;
                break;

            case 4: // '\004'
            case 5: // '\005'
                pushX = 2;
                break;

            case -5:
            case -4:
                pushX = -2;
                break;

            case -3:
            case -2:
            case -1:
                pushX = -1;
                break;

            default:
                pushX = 0;
                break;
        }
        // Cuts the sideways speed to about a third, rounding away from zero: 6 becomes 7 / 3 + 1 =
        // 3, and -6 becomes -7 / 3 - 1 = -3.
        if(carryVelocity > 0)
            carryVelocity = (short)(((carryVelocity + 1) / 3) + 1);
        else
        if(carryVelocity < 0)
            carryVelocity = (short)(((carryVelocity - 1) / 3) - 1);
        int bottom = -GameScreen.cursorY;
        int newX;
        // A non-negative dirValue is an explicit landing x and removes all sideways motion;
        // otherwise x moves by 5 per unit of carryDir.
        if(dirValue > -1)
        {
            newX = dirValue;
            carryDir = 0;
            carryVelocity = 0;
            pushX = 0;
        } else
        {
            newX = bounds[0] + (carryDir * 5);
        }
        // Keeps the landing x on screen: beyond screenWidth2 - displayFlagH it snaps to
        // screenWidth2 - 10, below 10 it snaps to 0, and drift stops in both cases.
        if(newX > GameScreen.screenWidth2 - GameScreen.displayFlagH)
        {
            newX = GameScreen.screenWidth2 - 10;
            carryVelocity = 0;
            pushX = 0;
        }
        if(newX < 10)
        {
            newX = 0;
            carryVelocity = 0;
            pushX = 0;
        }
        placeAt(newX, bottom);
        state = 4;
        timer = (short)((GameScreen.narrow + GameScreen.cursorY) - (GameScreen.coinSize / 2));
        velocityY = (short)hopSpeed;
        lastDir = pendingDir;
        pendingDir = -1;
    }

    /**
     * Restarts the arc from its first tick; the actionCode branch of tickBehaviour performs the
     * movement.
     */
    final void setAction(int value)
    {
        actionCode = (short)value;
        actionTick = 0;
    }

    /**
     * Stops the current move and action for any kind. thinkTimer becomes 0, which lets the next
     * scheduleThink arm it. Kind 24 also returns to the idle loop for the way it faces.
     */
    final void clearAction()
    {
        if(kind == 0)
        {
            flagHurt = false;
            flagGrabbed = false;
            needsRefresh = false;
            flagSpit = false;
        } else
        if(kind == 24)
        {
            if(sprite.direction == 0)
                sprite.setAnim(11);
            else
                sprite.setAnim(21);
            sprite.setLooping(true);
        }
        actionCode = -1;
        actionTick = 0;
        cooldownTimer = 0;
        state = -1;
        timer = 0;
        velocityY = 0;
        thinkTimer = 0;
    }

    /**
     * Kind 0 only. After 3000 units of elapsed time with needsRedraw false, the cooldown branch of
     * tickBehaviour calls chooseMove. Phase 1 is preserved; any other phase is cleared.
     */
    final void startDying()
    {
        if(kind != 0)
            return;
        if(phase != 1)
            clearPhase();
        cooldownTimer = 3000;
        sprite.setAnim(owner.animIds[5]);
        sprite.setLooping(true);
        needsRefresh = true;
    }

    /**
     * Picks a move but holds velocity at 0 for 750 units. The timed branch of tickBehaviour then
     * restores the speed chooseMove would have set, unless a drop or needsRedraw cancels the hold
     * first.
     */
    final void startWandering()
    {
        flagTimed = true;
        timedCounter = 750;
        chooseMove();
        velocityY = 0;
        sprite.setAnim(148);
    }

    // Picks the next random walk inside the zone
    private void chooseMove()
    {
        // For kind 0, a roll of 0 to 5 weights the directions: up 1/6, right 2/6, down 1/6, left
        // 2/6. Each move's distance is the gap to the zone edge on that side minus 1. An actor
        // within turnMargin of a side edge is then sent away from it with 4 in 5 odds.
        if(kind == 0 && !needsRedraw)
        {
            clearPhase();
            state = (short)randomBelow(6);
            switch(state)
            {
                case 0: // '\0'
                    state = 0;
                    timer = (short)(bounds[3] - zoneBounds[1] - 1);
                    velocityY = (short)-fallSpeed;
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    state = 1;
                    timer = (short)(zoneBounds[2] - bounds[2] - 1);
                    velocityY = (short)walkSpeed;
                    break;

                case 3: // '\003'
                    state = 2;
                    timer = (short)(zoneBounds[3] - bounds[3] - 1);
                    velocityY = (short)fallSpeed;
                    break;

                case 4: // '\004'
                case 5: // '\005'
                    state = 3;
                    timer = (short)(bounds[0] - zoneBounds[0] - 1);
                    velocityY = (short)-walkSpeed;
                    break;

                default:
                    break;
            }
            if(bounds[0] + bounds[4] > zoneBounds[2] - GameScreen.turnMargin)
            {
                if(randomBelow(5) < 4)
                {
                    state = 3;
                    timer = (short)(bounds[0] - zoneBounds[0] - 1);
                    velocityY = (short)-walkSpeed;
                }
            } else
            if(bounds[0] < zoneBounds[0] + GameScreen.turnMargin && randomBelow(5) < 4)
            {
                state = 1;
                timer = (short)(zoneBounds[2] - bounds[2] - 1);
                velocityY = (short)walkSpeed;
            }
            // The walk animation is set only if neither matching id (155 or 40 for left, 154 or 39
            // for right) is playing, so a running loop is not restarted.
            if(state == 3)
            {
                if(sprite.animId != 155 && sprite.animId != 40)
                {
                    sprite.setAnim(155);
                    sprite.setLooping(true);
                }
            } else
            if(state == 1)
            {
                if(sprite.animId != 154 && sprite.animId != 39)
                {
                    sprite.setAnim(154);
                    sprite.setLooping(true);
                }
            } else
            {
                sprite.setAnim(owner.animIds[4]);
                sprite.setLooping(true);
            }
            // Shortens the move to a random part of the gap: an eighth of it plus up to two
            // thirds. A gap of 120 gives 15 + 0..79, that is 15 to 94.
            timer = (short)(timer / 8 + randomBelow((timer << 1) / 3));
            return;
        }
        // Kind 24 decides only from its idle loops 11 or 21. Half the time, or always after a
        // pause, it walks: left if near the zone's right edge or if patrolling with room on the
        // left, otherwise right. A needed turn first plays a turn animation at zero speed.
        // Otherwise it pauses and sets pauseFlag.
        if(kind == 24)
        {
            if(sprite.animId != 11 && sprite.animId != 21)
            {
                scheduleThink();
                return;
            }
            if(randomBelow(4) < 2 || pauseFlag)
            {
                pauseFlag = false;
                if(bounds[2] + GameScreen.turnGap >= zoneBounds[2])
                    state = 1;
                else
                if(bounds[0] - GameScreen.turnGap > zoneBounds[0] && flagPatrol)
                    state = 1;
                else
                    state = 0;
                switch(state)
                {
                    case 0: // '\0'
                        if(sprite.direction != 0)
                        {
                            sprite.setAnim(0);
                            sprite.setLooping(false);
                            velocityY = 0;
                        } else
                        {
                            sprite.setAnim(10);
                            sprite.setLooping(true);
                            velocityY = (short)stepReact;
                        }
                        // Unlike kind 0, kind 24's walk covers the full gap to the zone edge,
                        // without the random shortening.
                        state = 1;
                        timer = (short)(zoneBounds[2] - bounds[2]);
                        sprite.setDirection(0);
                        return;

                    case 1: // '\001'
                        if(sprite.direction == 0)
                        {
                            sprite.setAnim(1);
                            sprite.setLooping(false);
                            velocityY = 0;
                        } else
                        {
                            sprite.setAnim(20);
                            sprite.setLooping(true);
                            velocityY = (short)-stepReact;
                        }
                        state = 3;
                        timer = (short)(bounds[0] - zoneBounds[0]);
                        sprite.setDirection(2);
                        break;

                    default:
                        break;
                }
                return;
            }
            pauseFlag = true;
            if(sprite.direction == 0)
                sprite.setAnim(3);
            else
                sprite.setAnim(13);
            sprite.setLooping(false);
            scheduleThink();
        }
    }

    /**
     * Arms the countdown only when it is not already running and needsRedraw is clear: 3000 to
     * 7999 for kind 0, 2100 to 2499 for kind 24; other kinds are unaffected.
     */
    final void scheduleThink()
    {
        if(thinkTimer < 1 && !needsRedraw)
        {
            if(kind == 0)
            {
                thinkTimer = 3000 + randomBelow(5000);
                return;
            }
            if(kind == 24)
                thinkTimer = 2100 + randomBelow(400);
        }
    }

    /**
     * Only setting the flag to true triggers a reaction: kind 0 plays animIds[2] once unless
     * needsRedraw is set, and kind 2 switches to animIds[10] and takes the size BCC reports for
     * it.
     */
    final void setNotified(boolean notified)
    {
        flagNotified = notified;
        if(flagNotified)
        {
            switch(kind)
            {
                case 0: // '\0'
                    if(!needsRedraw)
                    {
                        sprite.setAnim(owner.animIds[2]);
                        sprite.setLooping(false);
                        return;
                    }
                    break;

                case 2: // '\002'
                    sprite.setAnim(owner.animIds[10]);
                    setBodySize(BCC.getFrameWidth(sprite.getGroup(), owner.animIds[10], 0), BCC.getFrameHeight(sprite.getGroup(), owner.animIds[10], 0));
                    break;

                default:
                    break;
            }
        }
    }

    final void setCharge(boolean charge)
    {
        clearAction();
        if(charge)
            sprite.setAnim(81);
        else
            sprite.setAnim(80);
        sprite.setLooping(false);
    }

    /**
     * Only the first call while flagGrabbed is clear records the partner. Animation 58 then leads
     * into the walk toward the player band in tickBehaviour.
     */
    final void grabPartner(Actor target)
    {
        if(!flagGrabbed)
        {
            clearPhase();
            sprite.setAnim(58);
            partner = target;
            sprite.setLooping(false);
            flagGrabbed = true;
            needsRefresh = true;
        }
    }

    /**
     * Mode 1 charges and mode 2 dazes, each with a respawnTimer of 1000 to 3999. Other modes use a
     * roll of 0 to 11 drawn up front: rolls 0-4 and 6 attack, roll 5 bursts only in mode 3, and
     * any other roll returns to the long idle loop. So 6 of 12 rolls attack outside mode 3 and 7
     * of 12 in it. The result is sprite.animId read after the change.
     */
    final int chooseAttack(int mode)
    {
        int roll = owner.randomInt(12);
        needsRefresh = true;
        if(mode == 1)
        {
            sprite.setAnim(70);
            sprite.setLooping(false);
            needsRedraw = true;
            flagCharge = true;
            respawnTimer = 1000 + owner.randomInt(3000);
            clearAction();
            flagHurt = false;
            return sprite.animId;
        }
        if(mode == 2)
        {
            sprite.setAnim(76);
            sprite.setLooping(true);
            needsRedraw = true;
            flagDizzy = true;
            respawnTimer = 1000 + owner.randomInt(3000);
            return sprite.animId;
        }
        flagHurt = true;
        switch(roll)
        {
        case 0: // '\0'
            sprite.setAnim(35);
            sprite.setLooping(false);
            return sprite.animId;
        case 1: // '\001'
            sprite.setAnim(37);
            sprite.setLooping(false);
            return sprite.animId;
        case 2: // '\002'
            sprite.setAnim(60);
            sprite.setLooping(false);
            return sprite.animId;
        case 3: // '\003'
            sprite.setAnim(62);
            sprite.setLooping(false);
            return sprite.animId;
        case 4: // '\004'
            sprite.setAnim(116);
            sprite.setLooping(false);
            return sprite.animId;
        case 5: // '\005'
            if(mode == 3)
            {
                sprite.setAnim(126);
                sprite.setLooping(false);
                flagBurst = true;
                return sprite.animId;
            }
            break;
        case 6: // '\006'
            sprite.setAnim(142);
            sprite.setLooping(false);
            return sprite.animId;
        default:
            break;
        }
        // no attack picked: back to idle
        sprite.setAnim(148);
        sprite.setLooping(true);
        longIdleTimer = 10000;
        flagHurt = false;
        needsRefresh = false;
        return sprite.animId;
    }

    /**
     * Freezes the actor and builds spriteLayers points in pathX/pathY, placed from its body and
     * the height of source's layer 0. For kind 2, flagged records whether animation 5 or 9 was
     * playing before anim replaced it. Width and height are read first, so kind 2's points use the
     * size it had before any resize.
     */
    final void layoutSprite(int anim, Sprite source)
    {
        flagFreeze = true;
        hitTimer = 0;
        int flagged = 0;
        if(kind != 2)
            needsRedraw = true;
        else
        if(sprite.animId == 5 || sprite.animId == 9)
            flagged = 1;
        if(anim > -1)
        {
            sprite.setAnim(anim);
            sprite.setLooping(false);
        }
        int width = bounds[4];
        int height = bounds[5];
        // An actor standing near the zone's right edge (from coinGap inside to edgeMargin outside)
        // with its bottom within the zone's vertical span is pushed out to zone right +
        // edgeMargin. The left edge is treated the same way using sideMargin.
        if(bounds[0] < zoneBounds[2] + GameScreen.edgeMargin && bounds[0] > zoneBounds[2] - GameScreen.coinGap && bounds[3] <= zoneBounds[3] && bounds[3] >= zoneBounds[1])
            placeAt(zoneBounds[2] + GameScreen.edgeMargin, bounds[1]);
        else
        if(bounds[0] > zoneBounds[0] - GameScreen.sideMargin && bounds[0] < zoneBounds[0] + GameScreen.coinGap && bounds[3] <= zoneBounds[3] && bounds[3] >= zoneBounds[1])
            placeAt(zoneBounds[0] - GameScreen.sideMargin, bounds[1]);
        if(kind == 24)
            spriteLayers = 5;
        else
            spriteLayers = 1;
        if(pathX != null)
            pathX = null;
        if(pathY != null)
            pathY = null;
        pathX = new short[spriteLayers];
        pathY = new short[spriteLayers];
        // Default point: the horizontal centre, a third of the source's layer 0 height below the
        // bottom edge; kinds 24, 0 and 2 adjust it below.
        pathX[0] = (short)(bounds[0] + (width / 2));
        pathY[0] = (short)(bounds[1] + height + (source.getLayerHeight(0) / 3));
        if(kind == 24)
        {
            // Kind 24 spreads five points across its width (centre, left, right, one third, two
            // thirds), all at 1.5 body heights below its top plus a sixth of the source height.
            pathY[0] = (short)(bounds[1] + ((height * 3) / 2) + (source.getLayerHeight(0) / 6));
            pathX[1] = (short)bounds[0];
            pathY[1] = pathY[0];
            pathX[2] = (short)(bounds[0] + width);
            pathY[2] = pathY[0];
            pathX[3] = (short)(bounds[0] + (width / 3));
            pathY[3] = pathY[0];
            pathX[4] = (short)(bounds[0] + ((width << 1) / 3));
            pathY[4] = pathY[0];
            return;
        }
        if(kind == 0)
        {
            // Kind 0 uses a single point at three quarters of its width, the centre plus width /
            // 4.
            pathY[0] = (short)((bounds[1] + height + (source.getLayerHeight(0) / 6)) + GameScreen.bevel);
            pathX[0] += width / 4;
            return;
        }
        if(kind == 2)
        {
            // A hovering kind 2 places the point the source's layer 4 height above its bottom
            // edge, then takes its own layer 4 size and recentres the point.
            if(flagHover)
            {
                pathY[0] = (short)(bounds[1] + height - source.getLayerHeight(4));
                int shiftY = height - (sprite.getLayerWidth(4) << 1);
                if(!flagHover)
                    placeAt(bounds[0], bounds[1] + shiftY);
                setBodySize(sprite.getLayerWidth(4), sprite.getLayerHeight(4));
                pathX[0] = (short)(bounds[0] + (bounds[4] / 2));
                return;
            }
            pathY[0] = (short)(bounds[1] + height + (source.getLayerHeight(0) / 3));
            int shiftY = height - (sprite.getLayerWidth(0) << 1);
            // A busy kind 2, or one that was playing 5 or 9, keeps its size; its point moves left
            // by a quarter of the source width and up by its height minus the source height.
            // Otherwise y shifts by its height less twice its layer 0 width, it takes its layer 4
            // size, and the point is recentred.
            if(flagBusy || flagged != 0)
            {
                pathX[0] -= source.getLayerWidth(0) / 4;
                pathY[0] -= height - source.getLayerHeight(0);
            } else
            {
                placeAt(bounds[0], bounds[1] + shiftY);
                setBodySize(sprite.getLayerWidth(4), sprite.getLayerHeight(4));
                pathX[0] = (short)(bounds[0] + (bounds[4] / 2));
            }
        }
    }

    /**
     * Returns the actor to neutral: all behaviour flags, hold, pin, action and motion are cleared.
     * Any partner is dropped at this x and reset, whether or not it is active. Kind 0 first counts
     * one more event in counters[0].
     */
    final void clearAll()
    {
        if(kind == 0)
            tickCounter(0);
        held = false;
        flagNotified = false;
        pinned = false;
        flagLeft = false;
        flagRight = false;
        needsRefresh = false;
        needsRedraw = false;
        flagCarry = false;
        flagCaught = false;
        flagChase = false;
        flagChased = false;
        flagPoisoned = false;
        flagBounce = false;
        flagHurt = false;
        flagBurst = false;
        flagFreeze = false;
        flagWall = false;
        flagSeeking = false;
        flagDizzy = false;
        flagCharge = false;
        flagTail = false;
        flagFall = false;
        flagBusy = false;
        flagSpit = false;
        flagBlocked = false;
        flagTimed = false;
        state = -1;
        clearPhase();
        pendingDir = -1;
        lastDir = -1;
        actionCode = -1;
        actionAux = -1;
        velocityY = 0;
        state = -1;
        if(partner != null)
        {
            partner.placeAt(bounds[0], partner.bounds[1]);
            partner.reset();
            partner = null;
        }
        if(kind == 7 && sprite != null)
            sprite.setAnim(owner.animIds[16]);
        if(kind != 2)
            active = true;
    }

    /**
     * For kind 0, counts one more event at index and stores index - 1: tickCounter(3) bumps
     * counters[3] and stores 2, while index 0 changes only the count. For kind 0 the index must be
     * below 24.
     */
    final void tickCounter(int index)
    {
        if(kind == 0)
            counters[index]++;
        if(index > 0)
            setStored((short)(index - 1));
    }

    final void setCounter(int index, short value)
    {
        if(kind == 0)
            counters[index] = value;
    }

    /**
     * Narrows to short, so counts above 32767 wrap; non-kind-0 actors always read 0.
     */
    final short getCounter(int index)
    {
        if(kind == 0)
            return (short)counters[index];
        return 0;
    }

    final void setStored(short value)
    {
        if(kind == 0)
            storedValue = value;
    }

    final short getStored()
    {
        if(kind == 0)
            return storedValue;
        return 0;
    }

    final void clearPhase()
    {
        phase = -1;
        idleTimer = 0;
    }

    final int getCounterZero()
    {
        if(kind == 0)
            return counters[0];
        return 0;
    }

    final int getX()
    {
        return bounds[0];
    }

    final int getY()
    {
        return bounds[1];
    }

    final int getWidth()
    {
        return bounds[4];
    }

    final int getHeight()
    {
        return bounds[5];
    }

    /**
     * Returns the vertical step the current arc applies this tick, the same value tickBehaviour
     * adds to y: actionCode 1 at actionTick 0 gives -14.
     */
    final int getOffsetX()
    {
        return offsetBy(actionCode, actionTick);
    }

    /**
     * Adds row dir's base step to value; rows above 9 add nothing, and a negative dir returns 0
     * instead of value.
     */
    private static int offsetBy(int dir, int value)
    {
        if(dir > -1)
        switch (dir) {
            case 1:
                return value + dirVecB;
            case 2:
                return value + dirVecC;
            case 3:
                return value + dirVecD;
            case 4:
                return value + dirVecE;
            case 5:
                return value + dirVecF;
            case 6:
                return value + dirVecG;
            case 7:
                return value + dirVecH;
            case 8:
                return value + dirVecI;
            case 9:
                return value + dirVecJ;
            case 0:
                return value + dirVecA;
            default:
                return value;
        }
        return 0;
    }

    /**
     * Twelve kinds never jump; kind 2 cannot jump while frozen, and kind 4 cannot during an
     * action.
     */
    final boolean canJump()
    {
        switch(kind)
        {
        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 19: // '\023'
        case 21: // '\025'
        case 24: // '\030'
        case 25: // '\031'
            return false;

        default:
            if(kind == 2 && flagFreeze)
                return false;
            if(kind == 4 && actionCode != -1)
                return false;
            break;
        }
        return true;
    }

    /**
     * Kinds 1 and 7 always walk, kind 0 only when not seeking, and every other kind never.
     */
    final boolean canWalk()
    {
        switch(kind)
        {
        case 1: // '\001'
        case 7: // '\007'
            return true;

        case 0: // '\0'
            return !flagSeeking;
        }
        return false;
    }

    final boolean isRunner()
    {
        switch(kind)
        {
            default:
                break;

            case 1: // '\001'
            case 7: // '\007'
                return true;
        }
        return false;
    }

    /**
     * Tests the box's x, y, width and height entries with the shrunk overlap test.
     */
    final boolean hitsRect(int box[], boolean shrink)
    {
        return overlapsBox(box[0], box[1], box[4], box[5], true);
    }

    final boolean hitsRectPlain(int box[])
    {
        return overlapsBox(box[0], box[1], box[4], box[5], false);
    }

    /**
     * Inclusive rectangle test against this actor's bounds, so touching edges count. With shrink,
     * the box must reach below the top 3/5 of this actor, and its top plus 3/5 of its own height
     * must not pass this actor's bottom. A quarter of the box width is also trimmed from both
     * right-hand edges. Example: an actor spanning y 50..100 and a box of height 20 require a box
     * bottom of at least 80 and a box top of at most 88.
     */
    final boolean overlapsBox(int boxX, int boxY, int boxW, int boxH, boolean shrink)
    {
        int insetTop = 0;
        int insetBottom = 0;
        int insetSide = 0;
        if(shrink)
        {
            insetTop = (insetTop + ((bounds[5] * 3) / 5));
            insetBottom = (insetBottom + ((boxH * 3) / 5));
            insetSide = boxW / 4;
        }
        if((boxX + boxW) - insetSide < bounds[0] || boxX > bounds[2] - insetSide || boxY + boxH < bounds[1] + insetTop || boxY + insetBottom > bounds[3])
            return false;
        return true;
    }

    /**
     * The box's top moves up by shift while its bottom stays fixed; shift is the arc step from
     * offsetBy, or fallback when dir is negative. This actor's top is lowered by bodyInset. The
     * middle half of the box must overlap strictly, reach this actor's top, and start within 2/5
     * of its inset height. Example: dir 1 with offset 0 gives shift -14, moving the box top 14
     * down.
     */
    final boolean overlapsSlanted(int[] box, int dir, int offset, int fallback)
    {
        int shift = dir > -1 ? offsetBy(dir, offset) : fallback;
        int boxX = box[0];
        int boxY = box[1] - shift;
        int boxW = box[4];
        int boxH = box[5] + shift;
        int selfX = bounds[0];
        int selfY = bounds[1] + GameScreen.bodyInset;
        int selfW = bounds[4];
        int selfH = bounds[5] - GameScreen.bodyInset;
        if(boxX + boxW - (boxW / 4) <= selfX || boxX + (boxW / 4) >= selfX + selfW || boxY + boxH < selfY || boxY > selfY + ((selfH << 1) / 5))
            return false;
        return true;
    }

    /**
     * Returns false unless this actor is strictly inside the camera's horizontal span. The wide
     * test stretches the box to four widths, from two widths left of its x to one width past its
     * right edge: x 100 with width 10 tests 80..120.
     */
    final boolean inZone(int[] box, boolean wide)
    {
        if(bounds[0] <= GameScreen.cameraX || bounds[2] >= GameScreen.cameraX + GameScreen.viewWidth)
            return false;
        if(wide)
        {
            return overlapsBox(box[0] - (box[4] << 1), box[1], box[4] << 2, box[5], false);
        } else
        {
            return overlapsBox(box[0], box[1], box[4], box[5], false);
        }
    }

    /**
     * Resizes around the fixed top-left corner, recomputing the right and bottom edges.
     */
    final void setBodySize(int w, int h)
    {
        bounds[4] = w;
        bounds[5] = h;
        bounds[2] = bounds[0] + w;
        bounds[3] = bounds[1] + h;
    }

    /**
     * Stored as shorts, so coordinates outside the 16-bit range wrap.
     */
    final void setZone(int x, int y, int w, int h)
    {
        zoneBounds[0] = (short)x;
        zoneBounds[1] = (short)y;
        zoneBounds[4] = (short)w;
        zoneBounds[5] = (short)h;
        zoneBounds[2] = (short)(x + w);
        zoneBounds[3] = (short)(y + h);
    }

    /**
     * Moves the top-left corner and derives right and bottom from the stored size, so the size
     * must already be set for the edges to be meaningful.
     */
    final void placeAt(int x, int y)
    {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + bounds[4];
        bounds[3] = y + bounds[5];
    }

    final void shiftBounds(int dx, int dy)
    {
        bounds[0] = (bounds[0] + dx);
        bounds[1] = (bounds[1] + dy);
        bounds[2] = (bounds[2] + dx);
        bounds[3] = (bounds[3] + dy);
    }

    /**
     * While rising, y moves by bobOffset - bobLimit and bobOffset then drops by 3, so the upward
     * step grows: from bobOffset 15 the moves are +4, +1, -2, -5. At coinCount it is pinned and
     * starts falling. Falling moves y by bobLimit + bobOffset and raises bobOffset by 3 until y
     * reaches mapWidth.
     */
    final void bobVertically()
    {
        if(flagRising)
        {
            placeAt(bounds[0], (bounds[1] - bobLimit) + bobOffset);
            bobOffset = (bobOffset + bobAmplitude);
            if(bounds[1] <= GameScreen.coinCount)
            {
                placeAt(bounds[0], GameScreen.coinCount);
                flagRising = false;
            }
        } else//falling
        {
            placeAt(bounds[0], (bounds[1] + bobLimit) + bobOffset);
            bobOffset = (bobOffset - bobAmplitude);
            if(bounds[1] >= GameScreen.mapWidth)
                flagRising = true;
        }
    }

    /**
     * A chasing actor drops at dropSpeed until its bottom is 2 below itemIndex. Others hop with
     * velocityY -14, sideways speed 4 and a timer of itemIndex - y. In tickBehaviour actionTick
     * grows by 7 up to 28, so the hop's steps run -7, 0, +7, +14, +14 and so on. Upward steps add
     * to the timer.
     */
    final void startFalling()
    {
        flagFall = true;
        state = 4;
        actionTick = 0;
        if(flagChase)
        {
            velocityY = (short)dropSpeed;
            timer = (short)((GameScreen.itemIndex - bounds[1]) - bounds[5] + 2);
            carryVelocity = 0;
            return;
        }
        velocityY = (short)(-dropSpeed / 2);
        timer = (short)(GameScreen.itemIndex - bounds[1]);
        carryVelocity = (short)dashStep;
    }

    /**
     * Starts animation 43 backwards from a clean state only once; calls made while it plays just
     * raise the two refresh flags.
     */
    final void stopBusy()
    {
        if(sprite.animId != 43)
        {
            clearAction();
            clearPhase();
            sprite.setAnim(43);
            sprite.setLooping(false);
            sprite.setReversed(true);
        }
        needsRefresh = true;
        needsRedraw = true;
    }

    /**
     * Kind 0 reuses the reversed animation 43 and also sets flagCarry. Kind 1 switches to
     * animIds[26], sizes itself from the last frame and clears both bump flags. Its flagLeft then
     * stays set, which keeps reset and the wrap-around in tickBehaviour from restarting its walk.
     */
    final void turnAround()
    {
        if(kind == 0)
        {
            if(sprite.animId != 43)
            {
                sprite.setAnim(43);
                sprite.setLooping(false);
                sprite.setReversed(true);
                needsRefresh = true;
                needsRedraw = true;
                flagCarry = true;
            }
        } else
        if(kind == 1)
        {
            if(sprite.animId != owner.animIds[26])
            {
                clearAction();
                flagLeftHit = false;
                flagRightHit = false;
                sprite.setAnim(owner.animIds[26]);
                animKind = 7;
                setBodySize(sprite.getLayerWidth(sprite.getLastFrame()), sprite.getLayerHeight(sprite.getLastFrame()));
                sprite.setLooping(false);
            }
            flagLeft = true;
        }
    }

    /**
     * Each mark method acts only on the first call; later calls do nothing until clearAll clears
     * the flag.
     */
    final void markCaught()
    {
        if(!flagCaught)
        {
            flagCaught = true;
            needsRedraw = true;
            if(sprite.animId != 90)
            {
                sprite.setAnim(90);
                sprite.setLooping(false);
            }
        }
    }

    final void markLeft()
    {
        if(!flagLeft)
        {
            flagLeft = true;
            if(kind == 0)
                needsRedraw = true;
        }
    }

    final void markRight()
    {
        if(!flagRight)
        {
            flagRight = true;
            if(kind == 0)
                needsRedraw = true;
        }
    }

    final void markPoisoned()
    {
        if(!flagPoisoned)
        {
            flagPoisoned = true;
            needsRedraw = true;
        }
    }

    /**
     * If neither side flag is set, it also starts an open-ended leftward walk at turnSpeed;
     * tickBehaviour adds a random jitter each tick while flagBounce holds.
     */
    final void markBounce()
    {
        if(!flagBounce)
        {
            flagBounce = true;
            if(!flagRight && !flagLeft)
            {
                state = 1;
                timer = (short)9999;
                velocityY = (short)-turnSpeed;
                if(sprite != null)
                    sprite.setDirection(2);
            }
        }
    }

    /**
     * Each call advances stepCount; the first three calls pick animations 26, 24 and 22 in turn,
     * and later calls only count.
     */
    private void advanceHealth()
    {
        switch(stepCount)
        {
            case 0: // '\0'
                sprite.setAnim(26);
                break;

            case 1: // '\001'
                sprite.setAnim(24);
                break;

            case 2: // '\002'
                sprite.setAnim(22);
                break;

            default:
                break;
        }
        stepCount++;
    }

    /**
     * Holding a kind 0 shows animation 42 unless one of the six listed animations is already
     * playing, so an ongoing one is not replaced. Releasing leaves pinned unchanged.
     */
    final void setHeldFlag(boolean held)
    {
        this.held = held;
        if(this.held)
        {
            if(kind == 0)
                if(sprite.animId != 41 && sprite.animId != 42 && sprite.animId != 88 && sprite.animId != 2 && sprite.animId != 74 && sprite.animId != 75)
                    sprite.setAnim(42);
            pinned = false;
        }
    }

    final void setPinnedFlag(boolean pinned)
    {
        this.pinned = pinned;
        if(this.pinned)
            held = false;
    }

    final boolean isHeld()
    {
        return held;
    }

    final boolean isPinned()
    {
        return pinned;
    }

    /**
     * Returns 0 for a zero bound and otherwise 0 to |bound| - 1, so chooseMove may pass negative
     * distances.
     */
    private int randomBelow(int bound)
    {
        if(bound == 0)
            return 0;
        return rng.nextInt(Math.abs(bound));
    }

    /**
     * Advances one frame in a fixed order. The toss branch, an unfinished fall, kind 23's spin and
     * kind 2's hover each return early, which skips the timers and the state machine on those
     * frames. The final block moves along the state's axis, clipped to the remaining timer, and
     * picks a follow-up once the timer is spent. elapsed feeds the countdowns, and mode changes
     * clipping and some reactions.
     */
    final void tickBehaviour(int elapsed, int mode)
    {
        // The wander hold from startWandering is cancelled outright by a drop or by needsRedraw.
        // When it expires, the walk animation and the speed matching the state are restored.
        if(timedCounter > 0 && flagTimed)
            if(state == 4 || needsRedraw)
            {
                timedCounter = 0;
                flagTimed = false;
            } else
            {
                timedCounter -= elapsed;
                if(timedCounter < 1)
                {
                    flagTimed = false;
                    if(state == 3)
                    {
                        sprite.setAnim(155);
                        sprite.setLooping(true);
                        velocityY = (short)-walkSpeed;
                    } else
                    if(state == 1)
                    {
                        sprite.setAnim(154);
                        sprite.setLooping(true);
                        velocityY = (short)walkSpeed;
                    } else
                    {
                        sprite.setAnim(owner.animIds[4]);
                        if(state == 2)
                            velocityY = (short)fallSpeed;
                        else
                            velocityY = (short)-fallSpeed;
                    }
                }
            }
        // Toss: the actor climbs by throwLift plus pushDecay and drifts by carryVelocity, which
        // moves toward pushX by 1 per tick. With pushDecay starting at 2, the climbs are 25, 27,
        // 31 and so on up to the limit.
        if(pendingDir > -1)
        {
            int dy = -throwLift - pushDecay;
            shiftBounds(carryVelocity, dy);
            if(carryVelocity > 0)
            {
                if(carryVelocity < pushX)
                    carryVelocity++;
            } else
            if(carryVelocity < 0 && carryVelocity > pushX)
                carryVelocity--;
            pushDecay <<= 1;
            if(pushDecay > pushLimitCur)
                pushDecay = pushLimitCur;
            return;
        }
        // Descent: the step is pushDecay capped by the remaining timer, and the timer is kept at 1
        // or more here. Sideways speed decays by 1 per tick toward pushX. The frame continues, so
        // the generic state-4 movement below also applies.
        if(lastDir > -1 && timer > 0 && sprite.animId != 0)
        {
            short step = ((short)(pushDecay > timer ? timer : pushDecay));
            shiftBounds(carryVelocity, step);
            timer -= step;
            if(timer <= 0)
                timer = 1;
            if(carryVelocity > pushX)
                carryVelocity--;
            else
            if(carryVelocity < -pushX)
                carryVelocity++;
            if(pushDecay < pushLimitCur)
                pushDecay += 2;
        }
        // Arc: the actor moves by the row's dirOff sideways and by dirVec + actionTick vertically,
        // with actionTick growing by 3 up to 36. Row 1 therefore steps -14, -11 and so on up to
        // +22 per tick; a code above 9 moves only by actionTick.
        if(actionCode > -1)
        {
            int dx = 0;
            int tick = actionTick;
            switch(actionCode)
            {
            case 1: // '\001'
                dx += dirOffB;
                tick += dirVecB;
                break;

            case 2: // '\002'
                dx += dirOffC;
                tick += dirVecC;
                break;

            case 3: // '\003'
                dx += dirOffD;
                tick += dirVecD;
                break;

            case 4: // '\004'
                dx += dirOffE;
                tick += dirVecE;
                break;

            case 5: // '\005'
                dx += dirOffF;
                tick += dirVecF;
                break;

            case 6: // '\006'
                dx += dirOffG;
                tick += dirVecG;
                break;

            case 7: // '\007'
                dx += dirOffH;
                tick += dirVecH;
                break;

            case 8: // '\b'
                dx += dirOffI;
                tick += dirVecI;
                break;

            case 9: // '\t'
                dx += dirOffJ;
                tick += dirVecJ;
                break;

            case 0: // '\0'
                dx += dirOffA;
                tick += dirVecA;
                break;
            }
            shiftBounds(dx, tick);
            if(bounds[1] > GameScreen.ceilingY)
                bounds[1] = GameScreen.ceilingY + 1;
            if(actionTick < accelLimit)
                actionTick += accelStep;
        }
        // Random jitter each tick while flagBounce holds: one of ten table moves, always 5 to 10
        // to the left, rising for rolls 0-4 and sinking for rolls 5-9.
        if(flagBounce)
        {
            int dx = 0;
            int dy = 0;
            switch(owner.randomInt(10))
            {
                case 0: // '\0'
                    dx = jumpTableA;
                    dy = jumpTableAy;
                    break;

                case 1: // '\001'
                    dx = jumpTableB;
                    dy = jumpTableBy;
                    break;

                case 2: // '\002'
                    dx = jumpTableC;
                    dy = jumpTableCy;
                    break;

                case 3: // '\003'
                    dx = jumpTableD;
                    dy = jumpTableDy;
                    break;

                case 4: // '\004'
                    dx = jumpTableE;
                    dy = jumpTableEy;
                    break;

                case 5: // '\005'
                    dx = jumpTableF;
                    dy = jumpTableFy;
                    break;

                case 6: // '\006'
                    dx = jumpTableG;
                    dy = jumpTableGy;
                    break;

                case 7: // '\007'
                    dx = jumpTableH;
                    dy = jumpTableHy;
                    break;

                case 8: // '\b'
                    dx = jumpTableI;
                    dy = jumpTableIy;
                    break;

                case 9: // '\t'
                    dx = jumpTableJ;
                    dy = jumpTableJy;
                    break;
            }
            shiftBounds(dx, dy);
        }
        // Fall from startFalling: runs only in state 4 while animation 1 is not playing, and
        // returns until the timer is used up.
        if(state > -1 && flagFall && state == 4 && sprite.animId != 1)
        {
            if(actionTick < dropSpeed)
                actionTick += dropSpeed / 4;
            shiftBounds(carryVelocity, velocityY + actionTick);
            timer -= velocityY + actionTick;
            if(timer > 0 )
                return;
        }
        // Kind 0 animation upkeep. Finishing 100 returns it to idle, or in modes 2 and 3 hands
        // aiming to the shared logic. A finished hurt reaction returns to idle and schedules
        // thinking. A walk loop left running while stopped becomes idle, unless the actor is busy
        // and is the logic's hover index.
        if(kind == 0 && !needsRedraw)
        {
            if(sprite.animId == 100 && sprite.getFrameTick() == sprite.getLastFrame())
            {
                needsRefresh = false;
                if(mode != 2 && mode != 3)
                {
                    sprite.setAnim(148);
                } else
                {
                    owner.canvas.logic.aimActorAtPlayer(slot);
                }
            } else
            if(flagHurt && !flagBurst && sprite.isAnimDone())
            {
                sprite.setAnim(148);
                flagHurt = false;
                longIdleTimer = 10000;
                scheduleThink();
            } else
            if(state == -1 && (sprite.animId == 154 || sprite.animId == 155 || sprite.animId == 150 || sprite.animId == 151) && (!flagBusy || owner.canvas.logic.hoverIndex != slot))
            {
                sprite.setAnim(148);
                sprite.setLooping(true);
                needsRefresh = false;
            }
        }
        // Kind 23 at speed 14 in a moving state travels sideways by velocityY and sinks by
        // actionTick, which grows by 1 to at most 6.
        if(kind == 23 && Math.abs(velocityY) == maxFall && state != 4 && state != -1)
        {
            shiftBounds(velocityY, actionTick);
            if(actionTick < spinLimit)
                actionTick += spinStep;
            return;
        }
        // Kind 2's hover arc from startLanding; once the top reaches itemIndex + ammoX, speed,
        // timer and actionTick are zeroed and the frame continues.
        if(kind == 2 && flagHover)
        {
            shiftBounds(driftStep, velocityY + actionTick);
            if(actionTick < arcLimit)
                actionTick += arcStep;
            if(bounds[1] < GameScreen.itemIndex + GameScreen.ammoX)
                return;
            velocityY = 0;
            timer = 0;
            actionTick = 0;
        }
        // Kind 18 drifts 3 per tick while dropping, to the left when actionAux is 1.
        if(kind == 18 && state == 4)
        {
            if(actionAux == 1)
                shiftBounds(-strideStep, 0);
            else
                shiftBounds(strideStep, 0);
        }
        // The cooldown from startDying outranks thinking. When the think countdown ends in a
        // non-zero mode, kinds other than 24 only re-arm it, so those kinds choose a new move only
        // in mode 0.
        if(cooldownTimer > 0 && !needsRedraw)
        {
                cooldownTimer -= elapsed;
                if(cooldownTimer < 1)
                {
                    needsRefresh = false;
                    chooseMove();
                }
        }else if(thinkTimer > 0 && !needsRefresh && !needsRedraw && !flagBusy)
        {
            thinkTimer -= elapsed;
            if(thinkTimer < 1)
                if(mode != 0 && kind != 24)
                    scheduleThink();
                else
                    chooseMove();
        }
        // After a grab, the band starting at playerX and colCount wide steers the actor once
        // animation 58 ends. Left of the band's first quarter it walks right; beyond its third
        // quarter it walks left. Inside the band it plays a facing animation chosen by its centre
        // against the band's middle, and the grab ends.
        if(flagGrabbed && state != 4 && !held && !pinned)
            if(bounds[2] < GameScreen.playerX + GameScreen.colCount / 4)
            {
                if(sprite.animId == 58 && sprite.isAnimDone())
                {
                    sprite.setAnim(39);
                    sprite.setLooping(true);
                    state = 1;
                    timer = (short)(zoneBounds[2] - bounds[2]);
                    velocityY = (short)walkSpeed;
                }
            } else
            if(bounds[0] > GameScreen.playerX + (GameScreen.colCount * 3) / 4)
            {
                if(sprite.animId == 58 && sprite.isAnimDone())
                {
                    sprite.setAnim(40);
                    sprite.setLooping(true);
                    state = 3;
                    timer = (short)(bounds[0] - zoneBounds[0]);
                    velocityY = (short)-walkSpeed;
                }
            } else
            if(((sprite.animId == 58 || sprite.animId == 59) && sprite.isAnimDone()) || sprite.animId == 39 || sprite.animId == 40)
            {
                if(bounds[0] + (bounds[4] / 2) >= GameScreen.playerX + (GameScreen.colCount / 2))
                {
                    sprite.setAnim(45);
                    sprite.setLooping(false);
                } else
                {
                    sprite.setAnim(44);
                    sprite.setLooping(false);
                }
                flagGrabbed = false;
                state = -1;
                velocityY = 0;
            }
        // While chasing with needsRedraw set, a chased actor starts falling when animation 23
        // plays. Otherwise it runs at twice walkSpeed toward the nearer view edge, ending with its
        // right edge 20 inside the left edge or its x at the right edge. Out of view it stops.
        if(flagChase && needsRedraw)
        {
            if(sprite.animId != 27 && sprite.animId != 23 && sprite.animId != 1)
                sprite.setAnim(27);
            if(flagChased)
            {
                if(sprite.animId == 23)
                    startFalling();
            } else
            if(bounds[0] + (bounds[4] / 2) <= GameScreen.cameraX + (GameScreen.viewWidth / 2) && bounds[0] + (bounds[4] / 2) >= GameScreen.cameraX)
            {
                state = 3;
                timer = (short)(((bounds[0] + bounds[4]) - GameScreen.cameraX) - 20);
                velocityY = (short)(-walkSpeed << 1);
            } else
            if(bounds[0] > GameScreen.cameraX + (GameScreen.viewWidth / 2) && bounds[0] <= GameScreen.cameraX + GameScreen.viewWidth)
            {
                state = 1;
                timer = (short)((GameScreen.cameraX + GameScreen.viewWidth) - bounds[0]);
                velocityY = (short)(walkSpeed << 1);
            } else
            {
                state = -1;
                velocityY = 0;
            }
        }
        // Wrap-around for a freely walking kind 1 and for kind 2, when not held or dropping.
        // Leaving to the left re-enters at -width heading right, and kind 2 flies with 1-in-3
        // odds. Passing maxX re-enters at screenWidth2 heading left. With width 20 and
        // screenWidth2 240, maxX is 260, or 380 while flying.
        if((kind == 1 && !flagLeft && !flagRight && !flagBounce || kind == 2) && !held && state != 4)
        {
            int maxX = bounds[4] + GameScreen.screenWidth2;
            if(flagFly)
            {
                maxX += bounds[4] * 6;
            }
            if(bounds[0] < -bounds[4])
            {
                if(kind == 1)
                {
                    placeAt(-bounds[4], bounds[1]);
                    sprite.setAnim(owner.animIds[23]);
                    velocityY = (short)turnSpeed;
                } else
                {
                    flagFly = false;
                    int flyRoll = owner.randomInt(3);
                    if(flyRoll == 0)
                        flagFly = true;
                    if(flagFly)
                    {
                        placeAt(-bounds[4], GameScreen.hintRowY);
                        velocityY = (short)runSpeed;
                    } else
                    {
                        placeAt(-bounds[4], GameScreen.itemIndex + GameScreen.viewHeight);
                        velocityY = (short)runSpeed;
                    }
                }
                state = 3;
                timer = (short)((GameScreen.screenWidth - GameScreen.tickCount) + bounds[4]);
                sprite.setDirection(0);
            } else
            if(bounds[0] > maxX)
            {
                if(kind == 1)
                {
                    placeAt(GameScreen.screenWidth2, bounds[1]);
                    velocityY = (short)-turnSpeed;
                } else
                {
                    flagFly = false;
                    placeAt(GameScreen.screenWidth2, GameScreen.itemIndex + GameScreen.viewHeight);
                    velocityY = (short)-runSpeed;
                }
                state = 1;
                timer = (short)((GameScreen.screenWidth - GameScreen.tickCount) + bounds[4]);
                sprite.setDirection(2);
            }
        } else
        if(kind == 24 && sprite.isAnimDone() && state != 0)
            if(sprite.animId == 0)
            {
                    // Kind 24's chain runs when an animation ends outside state 0. A turn (0 or 1)
                    // leads into the walk loop at stepReact. Stop animations lead to a pause (3 or
                    // 13) and thinking, pauses lead back to idle loops 11 or 21, and 9, 8, 19 or
                    // 18 pause and call chooseMove.
                    sprite.setAnim(10);
                    sprite.setLooping(true);
                    velocityY = (short)stepReact;
            } else
            if(sprite.animId == 1)
            {
                sprite.setAnim(20);
                sprite.setLooping(true);
                velocityY = (short)-stepReact;
            } else
            if(sprite.animId == 5)
            {
                    state = -1;
                    velocityY = 0;
                    pauseFlag = true;
                    sprite.setAnim(3);
                    sprite.setLooping(false);
                    scheduleThink();
            } else
            if(sprite.animId == 9 || sprite.animId == 8 || sprite.animId == 19 || sprite.animId == 18)
            {
                state = -1;
                velocityY = 0;
                pauseFlag = true;
                if(sprite.direction == 0)
                    sprite.setAnim(3);
                else
                    sprite.setAnim(13);
                sprite.setLooping(false);
                chooseMove();
            } else
            if(sprite.animId == 3 || sprite.animId == 2)
            {
                    sprite.setAnim(11);
                    sprite.setLooping(true);
                    velocityY = 0;
                    scheduleThink();
            } else
            if(sprite.animId == 15)
            {
                    state = -1;
                    velocityY = 0;
                    pauseFlag = true;
                    sprite.setAnim(13);
                    sprite.setLooping(false);
                    scheduleThink();
            } else
            if(sprite.animId == 13 || sprite.animId == 12)
            {
                    sprite.setAnim(21);
                    sprite.setLooping(true);
                    velocityY = 0;
                    scheduleThink();
            }
        // While the timer is positive, states 5 to 8 accelerate by fallAccel up to riseLimit 62,
        // and an airborne kind 2 gains arcStep. The step is then clipped to the timer, except in
        // mode 1 outside animations 94 and 92, and the timer shrinks by its size.
        if(state != -1)
        {
            if(timer > 0)
            {
                if(state == 6)
                {
                    velocityY = (short)(velocityY + fallAccel);
                    if(velocityY >= riseLimit)
                        velocityY = (short)riseLimit;
                } else
                if(state == 7 || state == 8)
                {
                    velocityY = (short)(velocityY + fallAccel);
                    if(velocityY >= riseLimit)
                        velocityY = (short)riseLimit;
                } else
                if(state == 5)
                {
                    velocityY = (short)(velocityY + fallAccel);
                    if(velocityY >= riseLimit)
                        velocityY = (short)riseLimit;
                } else
                if(kind == 2 && bounds[1] + bounds[5] < GameScreen.itemIndex + GameScreen.brickGap && !flagLock && !flagFly && state != 1 && state != 3)
                {
                    velocityY = (short)(velocityY + arcStep);
                    if(bounds[1] >= GameScreen.itemIndex + GameScreen.brickGap)
                    {
                        velocityY = 0;
                        timer = 0;
                    }
                }
                // Example for a kind 0 rise with slot 3: timer 38 and speed -38 become -36, which
                // moves 36 and leaves 2; then -34 is clipped to -2 and the timer reaches 0.
                if((mode != 1 || sprite.animId == 94 || sprite.animId == 92) && Math.abs(velocityY) > timer)
                    if(velocityY < 0)
                        velocityY = (short)-timer;
                    else
                        velocityY = (short)timer;
                timer -= Math.abs(velocityY);
                if(state == 6)
                {
                    placeAt(bounds[0], bounds[1] + velocityY);
                    return;
                }
                if(state == 7 || state == 8)
                {
                    placeAt(bounds[0] + velocityX, bounds[1] + velocityY);
                    return;
                }
                if(state == 5)
                {
                    placeAt(bounds[0], bounds[1] + velocityY);
                    return;
                }
                // A walking kind 2 outside the camera and above itemIndex keeps moving sideways,
                // but is lowered to screenHeight if it is above it.
                if(kind == 2 && !flagDead && !flagBusy && bounds[1] < GameScreen.itemIndex && state != 4 && (bounds[0] + bounds[4] < GameScreen.cameraX || bounds[0] > GameScreen.cameraX + GameScreen.viewWidth))
                {
                    if(bounds[1] < GameScreen.screenHeight)
                    {
                        placeAt(bounds[0] + velocityY, GameScreen.screenHeight);
                        return;
                    } else
                    {
                        placeAt(bounds[0] + velocityY, bounds[1]);
                        return;
                    }
                }
                if(kind == 2 && bounds[1] + bounds[5] < GameScreen.itemIndex + GameScreen.brickGap && !flagLock && !flagFly)
                {
                    placeAt(bounds[0], bounds[1] + velocityY);
                    return;
                }
                // Vertical states absorb any overshoot left when clipping was skipped: timer 5
                // with speed 8 ends at -3, so the step becomes 5 and the timer 0.
                if(state == 0 || state == 2 || state == 4)
                {
                    if(timer < 0)
                    {
                        velocityY = (short)(velocityY + timer);
                        timer = 0;
                    }
                    placeAt(bounds[0], bounds[1] + velocityY);
                    return;
                } else
                {
                    placeAt(bounds[0] + velocityY, bounds[1]);
                    return;
                }
            }
            // Timer spent, so a follow-up is chosen. A finished rise returns to idle first. A kind
            // 0 still above floorY after its drop starts rising by slot + 35 at riseSpeed.
            if(sprite.animId != 148 && (state == 5 || state == 6))
            {
                sprite.setAnim(148);
                return;
            }
            if(kind == 0 && state == 4 && bounds[1] < GameScreen.floorY)
            {
                state = 5;
                velocityY = (short)riseSpeed;
                timer = (short)(slot + 35);
                sprite.setAnim(148);
                return;
            }
            // A drop ending at or below itemIndex stops, except that an aiming kind 2 begins its
            // hover landing and a flying kind 2 keeps its state.
            if(state == 4 && bounds[3] >= GameScreen.itemIndex)
            {
                if(kind == 2 && flagAim)
                    startLanding();
                else
                if(kind != 2 || !flagFly)
                    state = -1;
            } else
            if(kind == 2)
            {
                // Any other kind 2 lands if aiming. Otherwise a walker not on guard turns round
                // for another open-ended walk, and a guarding or non-walking one stops.
                if(flagAim)
                    startLanding();
                else
                if(flagGuard || state != 1 && state != 3)
                    state = -1;
                if(!flagGuard)
                    if(state == 3)
                    {
                        state = 1;
                        timer = (short)9999;
                        velocityY = (short)-runSpeed;
                        sprite.setDirection(2);
                    } else
                    if(state == 1)
                    {
                        state = 3;
                        timer = (short)9999;
                        velocityY = (short)runSpeed;
                        sprite.setDirection(0);
                    }
            } else
            if(kind == 1 && !flagLeft && !flagRight)
            {
                    // A kind 1 free of side flags bounces between edges, reversing with a fresh
                    // timer of screenWidth - tickCount.
                    if(state == 3)
                    {
                        sprite.setAnim(owner.animIds[23]);
                        state = 1;
                        timer = (short)(GameScreen.screenWidth - GameScreen.tickCount);
                        velocityY = (short)-turnSpeed;
                        sprite.setDirection(2);
                    } else
                    if(state == 1)
                    {
                        sprite.setAnim(owner.animIds[23]);
                        state = 3;
                        timer = (short)(GameScreen.screenWidth - GameScreen.tickCount);
                        velocityY = (short)turnSpeed;
                        sprite.setDirection(0);
                    }
            } else
            if(kind == 24)
            {
                // Kind 24 chains its drop animations 4 to 5 and 14 to 15, waits while 5 or 15
                // plays, and otherwise pauses facing its direction.
                if(sprite.animId == 4)
                {
                    sprite.setAnim(5);
                    sprite.setLooping(false);
                } else
                if(sprite.animId == 14)
                {
                    sprite.setAnim(15);
                    sprite.setLooping(false);
                } else
                if(sprite.animId == 5 || sprite.animId == 15)
                {
                    return;
                } else
                {
                    state = -1;
                    velocityY = 0;
                    pauseFlag = true;
                    if(sprite.direction == 0)
                        sprite.setAnim(3);
                    else
                        sprite.setAnim(13);
                    sprite.setLooping(false);
                    scheduleThink();
                }
            } else
            if(state != 5)
            {
                // Other kinds stop. A visible non-0, non-18 actor without needsRedraw then bumps
                // up by altStep for hitOffsetA (hitOffsetB when armed), and back down after the
                // next finished move. Within this class only turnAround clears the two bump flags.
                // Kind 20 advances its health animation on the first bump.
                state = -1;
                if(!needsRedraw)
                {
                    if(kind != 0 && kind != 18 && bounds[0] + bounds[4] > GameScreen.cameraX && bounds[0] < GameScreen.cameraX + GameScreen.viewWidth)
                    {
                        if(flagBounceArm)
                        {
                            if(!flagLeftHit)
                            {
                                flagLeftHit = true;
                                state = 4;
                                timer = (short)hitOffsetB;
                                velocityY = (short)-altStep;
                                if(kind == 20)
                                {
                                    advanceHealth();
                                    return;
                                }
                            } else
                            if(!flagRightHit)
                            {
                                flagRightHit = true;
                                flagBounceArm = false;
                                state = 4;
                                timer = (short)hitOffsetB;
                                velocityY = (short)altStep;
                            }
                        } else
                        if(!flagLeftHit)
                        {
                            flagLeftHit = true;
                            state = 4;
                            timer = (short)hitOffsetA;
                            velocityY = (short)-altStep;
                            if(kind == 20)
                            {
                                advanceHealth();
                                return;
                            }
                        } else
                        if(!flagRightHit)
                        {
                            flagRightHit = true;
                            state = 4;
                            timer = (short)hitOffsetA;
                            velocityY = (short)altStep;
                        }
                    }
                    // Mode 0 lets the actor think again. In modes 2 and 3, kind 0 maps finished
                    // reactions (83 or 131 to 87, 82 or 132 to 86). Otherwise it returns to idle
                    // unless busy, and animation 100 is reversed instead.
                    if(mode == 0)
                        scheduleThink();
                    if(kind == 0)
                    {
                        if((sprite.animId == 83 || sprite.animId == 131) && (mode == 2 || mode == 3))
                        {
                            sprite.setAnim(87);
                            return;
                        }
                        if((sprite.animId == 82 || sprite.animId == 132) && (mode == 2 || mode == 3))
                        {
                            sprite.setAnim(86);
                            return;
                        }
                        if(sprite.animId != 100 && !flagBusy)
                        {
                            sprite.setAnim(148);
                            return;
                        }
                        if(sprite.animId == 100)
                        {
                            sprite.setReversed(true);
                            return;
                        }
                    } else
                    if(kind == 16)
                        return;
                } else
                if(flagSeeking && bounds[0] >= GameScreen.cameraX && bounds[0] <= GameScreen.cameraX + GameScreen.viewWidth)
                {
                    // A seeking actor that is in view plays animation 72 once and stops seeking.
                    sprite.setAnim(72);
                    flagSeeking = false;
                    sprite.setLooping(false);
                }
            }
        } else
        {
            // Stopped actors get the same mode 2 and 3 reaction follow-ups as those finishing a
            // move.
            if((sprite.animId == 83 || sprite.animId == 131) && (mode == 2 || mode == 3))
            {
                sprite.setAnim(87);
                return;
            }
            if((sprite.animId == 82 || sprite.animId == 132) && (mode == 2 || mode == 3))
                sprite.setAnim(86);
        }
    }

}
