/**
 * Runs one match player through a tick-based state machine: act() reads input or queued orders,
 * turns and moves the racer, carries out kicks, tackles, slides and goalkeeper dives, and passes
 * the shared ball between racers through gainBall and loseBall. Intent and activity are kept
 * apart: order holds what was asked and state what is happening now, and in states 0 and 1 any
 * pending turn to targetFacing runs before the order. Static fields hold match-wide ball
 * ownership, the controlled racer, receivers, findTarget's pick and the scratch vector vecX/vecY,
 * which dirVector and scaleVector write and callers read straight afterwards. A tag minigame
 * reuses the same machinery with a runner and up to six chasers, created by spawnRunner and
 * spawnChaser and stepped by updateMinigame.
 */
public final class Racer extends Game
{
    /**
     * team is the side this racer plays for and opponents is the other side; tackles, passes and
     * target searches index their players arrays by seat, 11 entries each.
     */
    public Session team;
    public Session opponents;
    /**
     * Index of this racer in its team and the start of its 7-slot row in teamStats and its card
     * slot. Seat 0 takes the goalkeeping paths: catching, diving, holding the ball and throwing.
     */
    public int seat;
    public int rangeTight;
    public int points;
    public int runSpeed;
    public int ballSpeed;
    public int slowSpeed;
    public int stunTime;
    /**
     * reach widens the random aim of non-input shots and, for seat 0, caps the ball speed a diving
     * keeper can still hold; tackleRange is the outfield tackle distance and, for seat 0, the
     * amount canReachBall widens the dive box by.
     */
    public int reach;
    public int tackleRange;
    /**
     * Per-tick amounts added to velocity while stunned or sliding; applyDrag zeroes an axis
     * instead of letting it change sign.
     */
    public int dragX;
    public int dragY;

    public int rating = 5;

    /**
     * Direction (0..7) and distance from this racer to the ball, read by tackles, catches and
     * targeting; kickStep rewrites both when it pulls the ball back.
     */
    public int ballDir;
    public int ballDist;
    public boolean pushed;
    public int baseSpeed;
    public int baseStun;
    public int baseReach;
    public int baseTackle;
    /**
     * Input to applyForm; the default of 2 gives a penalty of 4 - 2 = 2, so run speed sits 50
     * below base.
     */
    public int form = 2;
    /**
     * arrived is set once runStep or isReady finds the racer at its target; needsHeading asks
     * runStep to recompute the velocity toward the target on its next tick and is cleared once it
     * has.
     */
    public boolean arrived;
    public boolean needsHeading;
    /**
     * Snap distance for point runs: inside it runStep places the racer exactly on the target and
     * ends the run.
     */
    private int arriveRadius;
    /**
     * Frame before which isReady reports busy; set by waitFor and cleared by stop and by every
     * move order.
     */
    private long idleUntil;
    /**
     * What the racer is doing, dispatched in act(): 0 idle, 1 running, 2 to 4 kicking with that
     * kick type, 5 tackle, 6 slide, 7 dive, 8 holding the ball, 9 stunned, 12 on the ground, 101
     * to 103 minigame poses.
     */
    public int state;
    /**
     * What the racer was asked to do, carried out once facing equals targetFacing: 1 move, 2 pass,
     * 3 long pass, 4 shot, 5 tackle, 6 slide, 7 dive, 8 hold, 101 to 103 minigame steps, 0 none.
     */
    private int order;
    /**
     * Eight headings as returned by direction(); turnDelta and isAdjacent compare them modulo 8.
     */
    public int facing;
    public int targetFacing;
    private int targetX;
    private int targetY;
    /**
     * Extra argument for the current order: 0 for a run to a point, 3 for a run along facing, -1
     * after orderPass, the value passed to orderLongPass, or the lift of a shot.
     */
    private int targetArg;
    /**
     * -1 none; 0 keeps position against opponent followIndex through team.arrange; 1 chases a
     * loose ball with a queued action; 3 runs in to tackle; 10 walks the minigame runner to its
     * start line.
     */
    public int followMode = -1;
    private int followIndex;
    /**
     * Action queued before the ball arrives (2 pass, 3 long pass, 4 shot, -1 none) and the
     * direction it should go; performPending plays it on first touch.
     */
    public int pendingAction;
    public int pendingDir;
    private int aimX;
    private int aimY;
    private long stunUntil;
    private int kickX;
    private int kickY;
    private int kickArg;
    /**
     * Ball height when the kick began, so kickStep can blend a volley down to 8192.
     */
    private int kickStartZ;
    /**
     * Racer whose tackle last loosened the ball; takeBall gives it 2 points when a teammate then
     * collects.
     */
    private static Racer lastTackler;
    /**
     * Output of findTarget: the chosen point and teammate index, with index -1 when the point is a
     * fallback.
     */
    public static int pickX;
    public static int pickY;
    public static int pickIndex;
    /**
     * Vertical shooting window filled by inShootingRange and read by orderShot.
     */
    public static int aimMin;
    public static int aimMax;
    /**
     * Ball position dive() aims at when nobody holds the ball.
     */
    public static int looseX;
    public static int looseY;
    public static int looseZ;
    /**
     * diveKind -2 marks a forced dive, -1 a plain dive, 2 to 4 the dive type dive() chose;
     * diveStep only tests reaching the ball at -1 or above and only tackles below -1.
     */
    private static int diveTicks;
    private static int diveKind;

    public boolean controlled;

    /**
     * The single racer taking player input; takeControl and releaseControl keep it and each
     * racer's controlled flag in step.
     */
    public static Racer controlledRacer;
    /**
     * 0 normal, 2 charging a long pass, 3 charging a shot, 4 coasting on after the direction key
     * is released while dribbling.
     */
    public static int inputState;

    /**
     * Tick count for the charge states and the coast: long passes start at 4, shots at 1, and both
     * fire at 12 at the latest.
     */
    public static int inputCharge;
    private static int lastInputDir;
    public boolean hasBall;

    /**
     * null while the ball is loose; lastHolder names the racer recorded as holder at the last
     * release.
     */
    public static Racer ballHolder;
    public static Racer lastHolder;

    /**
     * lastFieldHolder skips seat-0 releases so canCatch can tell who last played the ball in the
     * field; holdTicks counts ticks in possession, freeTicks ticks since the last release.
     */
    public static Racer lastFieldHolder;
    public static int holdTicks;
    public static int freeTicks;
    public boolean receiving;
    /**
     * One receiver per team index, set by markReceiver and cleared on every gainBall.
     */
    public static Racer[] receivers;
    /**
     * Progress through receiveStep: 1 start, 2 run to the ball, 3 turn, 4 wait; 5 is set by
     * updateReceive while it lowers a high ball onto the foot.
     */
    private int receiveStage;
    private int receiveZ;
    private int receiveTicks;
    /**
     * True until the first check on trail segment 4 after being marked, so the high-ball trigger
     * in updateReceive fires once.
     */
    private boolean receiveFresh;

    /**
     * Receiver found offside when marked; if it then gains the ball, the other side gets a set
     * piece.
     */
    public static Racer markedReceiver;
    /**
     * restartAnim makes the next animated setAction restart its animation; anim is the last action
     * passed to setAction.
     */
    private boolean restartAnim;
    private int anim;
    /**
     * Shared scratch result of dirVector, scaleVector and scaledVector; read it straight after the
     * call, as the next call overwrites it.
     */
    public static int vecX;
    public static int vecY;

    public int pace;
    public int power;
    public int accuracy;
    public int control;
    public int agility;
    public int balance;
    public int vision;
    public int strength;
    public int role;
    public int heading;
    public int jumping;
    public int composure;
    public int positioning;
    public int aggression;
    public int handling;
    public int reflexes;

    /**
     * Set once a racer is tagged in the minigame so it cannot be picked again until resetTags.
     */
    public boolean tagged;

    /**
     * Minigame racers made outside the teams: the runner has typeId 1000 and chasers typeId 1001.
     */
    public static Racer runner;
    public static Racer[] chasers;
    /**
     * Distance from each chaser to the runner, refreshed by updateDistances.
     */
    private static int[] chaserDist;
    public static int chaserCount;
    public static Racer tagTarget;
    public static boolean runnerCaught;
    public static int tagCount;
    /**
     * tagStreak ends phase 15 at 22; tagCount feeds bonusScore in updateBonus.
     */
    public static int bonusScore;
    public static int tagStreak;

    /**
     * Reads this seat's stat slots from teamStats into base speed, stun, reach and tackle values,
     * then applies the current form. For team 1 seat 3 the row starts at 77 + 21 = 98. Seat 0 has
     * its own formulas: its reach falls 384 and its tackle range 256 per stat point, while
     * outfield reach grows 768 per point.
     */
    public final void loadStats()
    {
        int idx = team.index * 77 + seat * 7;
        points          = 0;
        // Stat 0 gives 1536 + 128 = 1664; each point above 1 takes 128 off.
        baseSpeed            = 1536 + (1 - GameCanvas.teamStats[idx + 0]) * 128;
        baseStun           = 4    + GameCanvas.teamStats[idx + 1]     * 2;
        if (seat == 0)
        {
            baseReach         = 4352 - GameCanvas.teamStats[idx + 2] * 384;
            baseTackle        = 512      - GameCanvas.teamStats[idx + 3] * 256;
        }
        else
        {
            baseReach         = 0          + GameCanvas.teamStats[idx + 2] * 768;
            baseTackle        = 2304          + (3 - GameCanvas.teamStats[idx + 3]) * 512;
        }
        form = GameCanvas.teamStats[idx + 4];
        // This must come before applyForm, because the card is copied from squad slot 0 regardless
        // of team.
        GameCanvas.playerCards[seat] = GameCanvas.squadCards[0][seat];
        applyForm(form);
    }

    /**
     * Derives the live values from the base ones: each level below 4 costs run speed and tackle
     * range and adds a tick of stun. Example: level 2 gives penalty 2, so a base speed of 1664
     * runs at 1614, carries the ball at 1358 and tracks at 538.
     */
    public final void applyForm(final int level)
    {
        final int penalty = 4 - level;
        runSpeed     = baseSpeed   - penalty * 25;
        // The snap radius starts at full run speed; runStep replaces it when a run starts.
        arriveRadius = runSpeed;
        ballSpeed     = runSpeed - 256;
        slowSpeed      = runSpeed / 3;
        stunTime     = baseStun + penalty * 1;
        if (seat == 0)
        {
            reach      = baseReach - penalty * 76;
            tackleRange   = baseTackle - penalty * 51;
        }
        else
        {
            reach      = baseReach + penalty * 153;
            tackleRange   = baseTackle - penalty * 102;
        }
    }

    /**
     * Reports whether the current step is done: facing reached, any move order arrived, the
     * waitFor delay over and the animation finished or looping. A move order counts as arrived
     * within 512 of its target even before runStep snaps it there.
     */
    public final boolean isReady()
    {
        if (order == 1 && GameCanvas.distance(targetX - posX, targetY - posY) <= 512)
        {
            arrived = true;
        }
        return facing == targetFacing &&(order ==
                0 || arrived) &&
                GameCanvas.frameCount >= idleUntil &&(animFinished || looping);
    }

    /**
     * With reset true the racer drops to idle state 0 and stops turning; with false only the order
     * is cleared, so state and animation run on. Either way any waitFor delay ends.
     */
    public final void stop(final boolean reset)
    {
        if (reset)
        {
            state = 0;
            order = 0;
            targetFacing = facing;
            restartAnim = true;
            setAction(0);
            arrived = false;
        }
        else
        {
            order = 0;
        }
        idleUntil = 0L;
    }

    /**
     * stop(false) clears idleUntil, so the delay has to be set after it.
     */
    public final void waitFor(final int ticks)
    {
        stop(false);
        idleUntil = GameCanvas.frameCount + ticks;
    }

    /**
     * Starts a point run (targetArg 0). The heading only changes when the target is over 1024
     * away, so short moves keep the current facing; moveTo is the same with a 512 threshold.
     * needsHeading makes runStep compute the velocity on the next tick.
     */
    public final void runTo(final int destX, final int destY)
    {
        final int dir = direction(destX - posX, destY - posY);
        final int dist = GameCanvas.distance(posX - destX, posY - destY);
        order = 1;
        if (dist > 1024)
        {
            targetFacing = dir;
        }
        this.targetX    = destX;
        this.targetY   = destY;
        targetArg = 0;
        arrived        = false;
        needsHeading    = true;
        idleUntil       = 0L;
    }

    public final void moveTo(final int destX, final int destY)
    {
        final int dir = direction(destX - posX, destY - posY);
        order = 1;
        if (GameCanvas.distance(posX - destX, posY - destY) > 512)
        {
            targetFacing = dir;
        }
        this.targetX    = destX;
        this.targetY   = destY;
        targetArg = 0;
        arrived        = false;
        needsHeading    = true;
        idleUntil       = 0L;
    }

    /**
     * Open-ended run: targetArg 3 makes runStep push along facing every tick with no arrival test,
     * until another order replaces it.
     */
    private void runInDirection(final int dir)
    {
        targetFacing     = dir;
        targetArg = 3;
        order = 1;
        arrived    = false;
        idleUntil = 0L;
    }

    /**
     * dir -1 turns toward the ball. On controller 1 sides the order is also cleared, so the turn
     * is all that runs.
     */
    public final void face(final int dir)
    {
        if (dir == -1)
        {
            targetFacing = ballDir;
        }
        else
        {
            targetFacing = dir;
        }
        if (team.controller == 1)
        {
            stop(false);
        }
    }

    /**
     * Queues a pass to a point. In phase 0 outside matchMode 5, when forwardX of the point is not
     * negative, the point moves forward by a quarter of the distance unless an opponent stands
     * within 7680 of the new point on both axes. Example: a 40000 pass leads by 10000; a 60000
     * pass is cut to 5536 so distance plus lead stays at 65536.
     */
    public final void orderPass(final int destX, final int destY)
    {
        order = 2;
        this.targetX = destX;
        this.targetY = destY;
        if (GameCanvas.matchMode != 5 &&
                Session.phase == 0 && team.forwardX(this.targetX) >= 0)
        {
            int dist = GameCanvas.distance(this.targetX - posX, this.targetY - posY);
            int lead = dist >> 2;
            // lead the pass forward, capped so it stays on the pitch
            if (lead > 65536 - dist)
            {
                lead = 65536 - dist;
            }
            if (!team.attacksRight)
            {
                lead = -lead;
            }
            int leadX = this.targetX + lead;
            // The led x is clamped to ±132608.
            if (leadX >= 132608)
            {
                leadX = 132608;
            }
            else if (leadX <= -132608)
            {
                leadX = -132608;
            }
            int blocked = 0;
            for (int idx = 0; idx < 11; idx++)
            {
                if (opponents.players[idx].posX >= leadX - 7680 && opponents.players[idx].posX <=
                        leadX + 7680 && opponents.players[idx].posY >= this.targetY - 7680 && opponents.players[idx].posY <= this.targetY + 7680)
                {
                    blocked = 1;
                    break;
                }
            }
            if (blocked == 0)
            {
                this.targetX = leadX;
            }
        }
        targetArg = -1;
    }

    public final void orderLongPass(final int destX, final int destY, final int arg)
    {
        order = 3;
        this.targetX = destX;
        this.targetY = destY;
        this.targetArg = arg;
    }

    /**
     * Turns a shot request into order 4 at the goal line x ±135168 when inShootingRange allows,
     * otherwise into a long pass (order 3) to the point findTarget mode 2 picks along facing.
     * Input sides aim with the cursor, others randomly across the window widened by reach; the
     * lift gets 0 to reach of random extra.
     */
    public final void orderShot(final int lift)
    {
        // In scene 99 each shot request also holds the CPU delay for 25 frames.
        if (GameCanvas.scene == 99)
        {
            Session.cpuDelay = GameCanvas.frameCount + 25L;
            Session.cpuReady = false;
        }
        if (inShootingRange())
        {
            order = 4;
            targetX = (team.attacksRight ? 135168 : -135168);
            if (GameCanvas.matchMode == 5)
            {
                targetY = GameCanvas.randomRange( -7168, 7168);
            }
            else
            {
                if (team.controller == 0)
                {
                    // Cursor 83 aims at aimMin and 123 at aimMax; 103 aims at the middle of the
                    // window.
                    targetY = aimMin + (aimMax - aimMin) * (GameCanvas.aimCursor - 83) / 40;
                }
                else
                {
                    targetY = GameCanvas.randomRange(aimMin - reach,
                                                aimMax + reach);
                }
            }
            targetArg   = lift + GameCanvas.randomRange(0,
                                                                reach);
        }
        else
        {
            order =
                    3;
            findTarget(facing, 2);
            targetX = pickX;
            targetY = pickY;
            targetArg = 0;
        }
    }

    /**
     * Tackles and slides are refused while the opposing keeper is in state 8, holding the ball.
     */
    public final void orderTackle()
    {
        if (opponents.keeper.state != 8)
        {
            order = 5;
        }
    }

    public final void orderSlide()
    {
        if (opponents.keeper.state != 8)
        {
            order = 6;
        }
    }

    public final void orderDive()
    {
        order = 7;
    }

    /**
     * Makes act() keep this racer placed against opponent followIndex through team.arrange.
     */
    public final void follow(final int index)
    {
        this.followMode = 0;
        this.followIndex = index;
    }

    public final void unfollow()
    {
        followMode = -1;
    }

    /**
     * Per-tick update. Before the state switch it counts receive and possession ticks, reads input
     * for the controlled racer, turns players toward the runner every fourth tick of phase 15 and
     * keeps follow-mode positioning. The switch advances the current state; in states 0 and 1 a
     * pending turn comes first, then the order, then the catch and take-ball checks.
     */
    public final void act()
    {
        if (receiving)
        {
            receiveTicks++;
        }
        if (controlled)
        {
            if (runner != null)
            {
                minigameInput();
            }
            else
            {
                handleInput();
            }
        }
        if (hasBall)
        {
            // freeTicks is only counted by the racer that last released the ball, so it measures
            // ticks since that release.
            ++holdTicks;
        }
        else if (lastHolder == this)
        {
            ++freeTicks;
        }
        // Every fourth tick of phase 15 ordinary players turn to watch the runner; the runner and
        // chasers are excluded.
        if (Session.phase == 15 && (Session.tick & 0x3) == 0x0 && !hasBall && this.typeId != 1000 && this.typeId != 1001)
        {
            this.face(direction(Racer.runner.posX - this.posX, Racer.runner.posY - this.posY));
        }
        if (followMode == 0)
        {
            final Racer leader = opponents.players[followIndex];
            // The lines below read the point to run to from Session.supportX/supportY.
            team.arrange(leader.seat, Session.teams[team.index].tactic);
            // Re-targets when already running (anim 1) or over 2560 off the support point, so a
            // racer standing near its spot is left alone.
            if (anim == 1 || GameCanvas.distance(Session.supportX - posX, Session.supportY - posY) > 2560)
            {
                moveTo(Session.supportX, Session.supportY);
            }
        }
        switch (state)
        {
            default:
            {
                return;
            }
            case 0: // '\0'
            case 1: // '\001'
            {
                // While a one-shot animation plays, only the turn anims 2 to 7 may still catch or
                // take the ball and the control anims 8 and 10 keep a held ball at the foot;
                // anything else waits.
                if (!animFinished && !looping)
                {
                    if (anim != 2 && anim != 3 && anim != 4 && anim != 5 && anim != 6 && anim != 7)
                    {
                        if (anim != 8 && anim != 10 || !hasBall)
                        {
                            return;
                        }
                        carryBall(this);
                        return;
                    }
                    if (canCatch())
                    {
                        catchBall();
                        return;
                    }
                    if (canTakeBall())
                    {
                        takeBall();
                        return;
                    }
                    return;
                }
                // A control anim (8) that ends without the ball stuns for the full stun time.
                if (anim == 8 && !hasBall)
                {
                    stun(stunTime);
                    return;
                }
                // A dive starts even while the racer is still turning.
                if (order == 7)
                {
                    dive(false);
                    return;
                }
                // Turning comes before the order, but the ball may still be collected mid-turn.
                if (targetFacing != facing)
                {
                    if (canCatch())
                    {
                        catchBall();
                        return;
                    }
                    if (canTakeBall())
                    {
                        takeBall();
                        return;
                    }
                    turnStep();
                    return;
                }
                switch (order)
                {
                    case 0:
                    {
                        resetIdle();
                        break;
                    }
                    case 1:
                    {
                        runStep();
                        break;
                    }
                    case 2:
                    {
                        executeKick(2, false);
                        break;
                    }
                    case 3:
                    {
                        executeKick(3, false);
                        break;
                    }
                    case 4:
                    {
                        executeKick(4, false);
                        break;
                    }
                    case 5:
                    {
                        startTackle();
                        break;
                    }
                    case 6:
                    {
                        startSlide();
                        break;
                    }
                    case 8:
                    {
                        holdBall();
                        break;
                    }
                    case 101:
                    {
                        tagIntroStep();
                        break;
                    }
                    case 102:
                    {
                        tagStep();
                        break;
                    }
                    case 103:
                    {
                        caughtStep();
                        break;
                    }
                }
                // After each order the racer may catch or pick up a ball it is now near.
                if (canCatch())
                {
                    catchBall();
                    return;
                }
                if (canTakeBall())
                {
                    takeBall();
                    return;
                }
                return;
            }
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            {
                // A kick anim ends: matchMode 5 goes idle at once; beyond y ±86016 the racer walks
                // back to that line; otherwise it stands for half the stun time.
                if (animFinished)
                {
                    if (GameCanvas.matchMode == 5)
                    {
                        state = 0;
                        return;
                    }
                    if (posY > 86016)
                    {
                        resetIdle();
                        moveTo(posX, 86016);
                        return;
                    }
                    if (posY < -86016)
                    {
                        resetIdle();
                        moveTo(posX, -86016);
                        return;
                    }
                    stun(stunTime >> 1);
                    return;
                }
                else
                {
                    if (hasBall)
                    {
                        kickStep();
                        return;
                    }
                    return;
                }
            }
            case 5: // '\005'
            {
                // After judgeTackle scores the tackle, the tackler is stunned if anyone holds the
                // ball and goes idle if it is loose.
                if (animFinished)
                {
                    judgeTackle();
                    if (ballHolder != null)
                    {
                        stun(stunTime);
                        return;
                    }
                    resetIdle();
                    return;
                }
                else
                {
                    // Only the first two frames of a tackle can win the ball.
                    if (frameIndex < 2)
                    {
                        tackleStep();
                        return;
                    }
                    return;
                }
            }
            case 6: // '\006'
            {
                if (animFinished)
                {
                    judgeTackle();
                    if (ballHolder != null)
                    {
                        stun(stunTime);
                        return;
                    }
                    resetIdle();
                    return;
                }
                else
                {
                    // A slide can win the ball in its first three frames.
                    if (frameIndex < 3)
                    {
                        slideStep();
                        return;
                    }
                    return;
                }
            }
            case 7: // '\007'
            {
                diveStep();
                return;
            }
            case 8: // '\b'
            {
                // Holding without the ball only drops the order.
                if (!hasBall)
                {
                    stop(false);
                }
                // A controlled keeper holding for over 50 ticks is made to kick long along its
                // facing.
                if (controlled && holdTicks > 50)
                {
                    findTarget(facing, 3);
                    orderLongPass(pickX, pickY, 7680);
                }
                if (animFinished)
                {
                    // The catch pose 101 leads to the settle pose 106 and then holdBall's pose
                    // 107; from 107 a long-pass order saves its target into the kick fields and
                    // starts the throw.
                    if (anim == 101)
                    {
                        Game.keeperHolding = true;
                        setAction(106);
                        return;
                    }
                    if (anim == 106)
                    {
                        holdBall();
                        return;
                    }
                    // Ending the hold pose outside its own box in phase 0 gives away a foul.
                    if (anim == 107 && Session.phase == 0 && !team.inOwnBox(posX, posY))
                    {
                        commitFoul();
                        return;
                    }
                    if (order == 3)
                    {
                        kickX = targetX;
                        kickY = targetY;
                        kickArg = targetArg;
                        startThrow();
                        return;
                    }
                    return;
                }
                else
                {
                    return;
                }
            }
            case 9: // '\t'
            {
                if (animFinished)
                {
                    // Stunned racers slow under drag until the anim ends; a heavy fall (17) goes
                    // down to state 12, others idle in anim 0 until stunUntil passes.
                    velY = 0;
                    velX = 0;
                    if (anim == 17)
                    {
                        fallDown();
                        return;
                    }
                    if (stunUntil <= GameCanvas.frameCount)
                    {
                        resetIdle();
                        return;
                    }
                    setAction(0);
                    return;
                }
                else
                {
                    applyDrag();
                    return;
                }
            }
            case 12: // '\f'
            {
                if (animFinished && stunUntil <= GameCanvas.frameCount)
                {
                    resetIdle();
                    return;
                }
                return;
            }
            case 101: // 'e'
            {
                // When the intro pose of state 101 ends, the session moves to phase 3.
                if (animFinished)
                {
                    resetIdle();
                    Session.changePhase(3);
                    return;
                }
                return;
            }
            case 102: // 'f'
            {
                if (animFinished)
                {
                    // A finished tag pose frees tagTarget so the next target can be picked.
                    Racer.tagTarget = null;
                    resetIdle();
                    return;
                }
                return;
            }
            case 103: // 'g'
            {
                if (animFinished)
                {
                    resetIdle();
                    return;
                }
                return;
            }
        }
    }

    // slows the velocity by the drag step until it crosses zero
    private void applyDrag()
    {
        if (velX != 0)
        {
            // Example: velX 300 with dragX -100 goes 200, 100, 0; with dragX -120 it goes 180, 60
            // and then 0 rather than -60.
            if (velX > 0 && velX + dragX < 0 || velX < 0 && velX + dragX > 0)
            {
                velX = 0;
            }
            else
            {
                velX += dragX;
            }
        }
        if (velY != 0)
        {
            if (velY > 0 && velY + dragY < 0 || velY < 0 && velY + dragY > 0)
            {
                velY = 0;
                return;
            }
            velY += dragY;
        }
    }

    /**
     * Drops to idle state and order, stops moving and turning and shows the idle pose; a held ball
     * is put back at the foot.
     */
    public final void resetIdle()
    {
        velX = 0;
        velY = 0;
        state     = 0;
        order = 0;
        targetFacing     = facing;
        setAction(0);
        if (hasBall)
        {
            carryBall(this);
        }
    }

    /**
     * Advances a move order. A point run (targetArg 0) first checks arrival, snapping onto the
     * target inside arriveRadius. Velocity is recomputed only while needsHeading is set and the
     * racer was not pushed; a run along facing (targetArg 3) recomputes it every tick. The result
     * is rescaled to the run speed, and outside phase 0 the facing follows it.
     */
    private void runStep()
    {
        if (targetArg == 0)
        {
            // A fresh run, not already in state 1, uses a tight 512 snap radius.
            if (state != 1)
            {
                arriveRadius = 512;
            }
            if (GameCanvas.distance(targetX - posX,
                               targetY - posY) <= arriveRadius)
            {
                arrived = true;
                posX   = targetX;
                posY  = targetY;
            }
            // Without input, a dribbler also counts as arrived when its next step would take it
            // farther from the target.
            if (!arrived && !this.controlled && hasBall)
            {
                arrived = (GameCanvas.distance(targetX - (posX +
                        velX), targetY - (posY + velY)) > GameCanvas.distance(targetX - posX, targetY - posY));
            }
            if (arrived)
            {
                resetIdle();
                return;
            }
        }
        int speed = -1;
        if (targetArg == 0)
        {
            if (needsHeading && !pushed)
            {
                // Phase 102 uses a fixed speed of 768.
                if (Session.phase == 102)
                {
                    speed = 768;
                }
                else
                {
                    speed = (hasBall ? ballSpeed : runSpeed);
                }
                scaleVector(speed,
                                    targetX - posX, targetY -
                                    posY);
                needsHeading = false;
            }
            setAction(1);
        }
        else
        {
            if (targetArg == 3)
            {
                if (this.typeId != 1000 && this.typeId != 1001)
                {
                    speed = (hasBall ? ballSpeed : runSpeed);
                    // A free racer already facing the ball runs straight at the ball rather than
                    // along its exact heading.
                    if (!hasBall && facing ==
                            ballDir)
                    {
                        scaleVector(speed,
                                            Game.ball.posX - posX, Game.ball.posY - posY);
                    }
                    else
                    {
                        dirVector(speed, facing);
                    }
                }
                else
                {
                    dirVector(speed = (hasBall ? ballSpeed : runSpeed), facing);
                }
                setAction(1);
            }
        }
        if (speed != -1)
        {
            // Example: speed 1536 gives a snap radius of 768 + 256 = 1024 before rescaling.
            arriveRadius = (speed >> 1) + 256;
            velX   = Racer.vecX;
            velY   = Racer.vecY;
            // speedScale is a global 8.8 factor; 256 means unchanged. The velocity is rescaled by
            // its quick length, so diagonals end up with the same measured speed as straight
            // runs.
            final int scaled = speed * GameCanvas.speedScale >> 8;
            final int length = GameCanvas.quickLength(velX, velY);
            if (length != 0)
            {
                velX = (velX * scaled / length);
                velY = (velY * scaled / length);
                arriveRadius = (arriveRadius * scaled / length);
            }
        }
        // Outside phase 0 the facing snaps to the velocity, so walks during stoppages face the way
        // they move.
        if (Session.phase != 0 && facing != direction(velX,
                velY) && (velX != 0 || velY != 0) &&(targetArg == 0 || targetArg == 3))
        {
            facing  = direction(velX, velY);
            setAction(anim);
        }
        // Running always ends in state 1 with order 1, so the target is checked again next tick.
        state     = 1;
        order = 1;
        if (hasBall)
        {
            carryBall(this);
        }
    }

    /**
     * Runs straight at the ball at full speed; executeKick uses it to close in before a kick
     * outside open play.
     */
    private void runAtBall()
    {
        scaleVector(runSpeed, Game.ball.posX - posX,
                            Game.ball.posY - posY);
        velX   = Racer.vecX;
        velY   = Racer.vecY;
        needsHeading = false;
        setAction(1);
    }

    /**
     * Shadows a high ball at slowSpeed along the ball's own velocity instead of kicking it.
     */
    private void trackBall()
    {
        scaleVector(slowSpeed, Game.ball.velX,
                            Game.ball.velY);
        velX   = Racer.vecX;
        velY   = Racer.vecY;
        setAction(1);
    }

    /**
     * Turns toward targetFacing by up to four steps at once and picks the turn anim. Only a
     * one-step turn keeps moving, and not while receiving. With the ball, dribbleTo moves it 1024
     * ahead on the new facing; a held ball above 1024 cancels the turn.
     */
    private void turnStep()
    {
        if (hasBall &&
                Game.ball.posZ > 1024)
        {
            resetIdle();
            return;
        }
        int steps = 4;
        int delta;
        if (((delta = turnDelta(facing,
                                             targetFacing)) != 1 && delta != -1) || receiving)
        {
            velX = 0;
            velY = 0;
        }
        // Three-step turns are cut to two, so they finish over two calls; delta 4 turns the half
        // circle at once.
        if (delta == 3)
        {
            delta = 2;
        }
        else if (delta == -3)
        {
            delta = -2;
        }
        switch (delta)
        {
            case 4:
            case -3:
            case 3:
            {
                restartAnim  = true;
                setAction(7);
                steps = 4;
                facing = facing + delta & 0x7;
                break;
            }
            case 2:
            {
                if (hasBall)
                {
                    restartAnim  = true;
                    setAction(5);
                }
                facing = facing + 2 & 0x7;
                break;
            }
            case 1:
            case -1:
            {
                facing = facing + delta & 0x7;
                // dribbleTo gets 1 step here and 4 for the wider turns.
                steps = 1;
                break;
            }
            case -2:
            {
                if (hasBall)
                {
                    restartAnim  = true;
                    setAction(4);
                }
                facing = facing - 2 & 0x7;
                break;
            }
        }
        if (hasBall)
        {
            dirVector(1024, facing);
            dribbleTo(posX + Racer.vecX, posY + Racer.vecY, steps);
        }
    }

    /**
     * Stuns for ticks frames. After knock-down anim 16 or 17 the racer slides along facing at run
     * speed with drag of 1/5 or 1/9 of it per tick; otherwise it stops dead. Example: velX 1500
     * with divisor 5 gives dragX -300, stopping in five ticks.
     */
    private void stun(final int ticks)
    {
        stunUntil = GameCanvas.frameCount + ticks;
        if (anim == 16 || anim == 17)
        {
            int divisor = 5;
            if (anim == 17)
            {
                divisor = 9;
            }
            scaledVector(runSpeed, facing);
            velX = Racer.vecX;
            velY = Racer.vecY;
            dragX = -velX / divisor;
            dragY = -velY / divisor;
        }
        else
        {
            velX = 0;
            velY = 0;
            dragY = 0;
            dragX = 0;
        }
        state = 9;
        order = 0;
        // The stun pose is set only once the current anim ends, so a fall keeps playing.
        if (animFinished)
        {
            setAction(0);
        }
    }

    /**
     * Gives the other team a set piece and records a foul, except in matchMode 2. Inside the
     * fouling team's own box it is set piece 8 at x ±107008, the sign chosen by Session.leftTeam;
     * elsewhere set piece 7 at the foul spot.
     */
    private void commitFoul()
    {
        if (GameCanvas.matchMode == 2)
        {
            return;
        }
        if (team.inOwnBox(posX, posY))
        {
            Session.awardSetPiece(8, 1 - team.index, (Session.leftTeam == team.index)?- 107008 : 107008, 0);
        }
        else
        {
            Session.awardSetPiece(7, 1 - team.index, posX, posY);
        }
        GameCanvas.recordEvent(team.index, GameCanvas.statFouls);
    }

    /**
     * Turns a heavy fall into the lying state 12 with pose 31; act() leaves state 12 once
     * stunUntil passes.
     */
    private void fallDown()
    {
        state = 12;
        if (this.anim == 17)
        {
            this.setAction(31);
        }
    }

    /**
     * Asks Game whether this racer's position meets a point of the ball trail; onTrailSegment does
     * the same for a segment.
     */
    private boolean onTrail(final int point)
    {
        return Game.hitsTrail(posX, posY, point);
    }

    private boolean onTrailSegment(final int segment)
    {
        return Game.hitsTrailSegment(posX, posY, segment);
    }

    /**
     * Runs for a receiver while the ball is below 23040. Stage 5 lowers a high ball onto the foot
     * over four ticks. Once arrived it waits for the trail to reach it, on segment 1 for a queued
     * pass, segment 2 otherwise, or a one-off trigger on segment 4 when trail point 2 is above
     * 5120, then plays the queued action or, with none, enters stage 5.
     */
    private void updateReceive()
    {
        if (Game.ball.posZ < 23040)
        {
            if (this.receiveStage == 5)
            {
                if (Game.motionMode == 1 && this.onTrail(4))
                {
                    if (this.receiveTicks <= 4)
                    {
                        // Example: receiveZ 9216 after two ticks gives 5121 + 4096 * 2 / 4 = 7169;
                        // from tick 4 it holds at 5121.
                        Game.ball.posZ = 5121 + (this.receiveZ - 5120) * (4 - this.receiveTicks) / 4;
                        return;
                    }
                    Game.ball.posZ = 5121;
                    return;
                }
            }
            else if (this.arrived)
            {
                int trigger = 0;
                if (this.receiveFresh && Game.motionMode == 1 && this.onTrailSegment(4))
                {
                    this.receiveFresh = false;
                    if (Game.trailZ[2] > 5120)
                    {
                        trigger = 1;
                    }
                }
                if (trigger != 0 || (this.pendingAction == 2 && this.onTrailSegment(1)) ||(this.pendingAction != 2 &&
                        this.onTrailSegment(2)))
                {
                    if (this.pendingAction == -1)
                    {
                        this.receiveStage = 5;
                        this.receiveZ = Game.ball.posZ;
                        this.receiveTicks = 0;
                        return;
                    }
                    this.performPending();
                }
            }
        }
    }

    /**
     * Open-play pickup test for a loose ball. The last holder must wait 3 ticks after release;
     * then a low ball within 1024 is taken, or one within 20480 when this racer stands on trail
     * segment 0 and the ball or trail point 0 is low. On failure a receiver runs updateReceive as
     * a side effect.
     */
    private boolean canTakeBall()
    {
        if (Session.phase != 0)
        {
            return false;
        }
        if (ballHolder != null)
        {
            return false;
        }
        if (lastHolder == this && freeTicks < 3)
        {
            return false;
        }
        if (ballDist < 20480)
        {
            if (ballDist <= 1024 && Game.ball.posZ <= 6656)
            {
                return true;
            }
            if ((Game.ball.posZ <= 6656 || Game.trailZ[0] <= 6656) && this.onTrailSegment(0))
            {
                return true;
            }
        }
        if (this.receiving)
        {
            this.updateReceive();
        }
        return false;
    }

    /**
     * Collects a loose ball. It credits a tackle won or a completed pass, with 20 to the team for
     * a forward pass into the attacking half that leaves no opponent within 8192 of the ball and
     * 10 otherwise. Then it plays a queued action, turns with the ball to a queued direction,
     * controls it, or flicks on a high ball from someone else.
     */
    private void takeBall()
    {
        if (Racer.lastTackler != null && Racer.lastTackler.team.index == this.team.index)
        {
            Racer.lastTackler.points += 2;
            GameCanvas.recordEvent(this.team.index, GameCanvas.statTacklesWon);
        }
        Racer.lastTackler = null;
        // A pass counts only between teammates and only in motion modes 0 and 1.
        if (Racer.lastHolder != this && Racer.lastHolder.team.index == this.team.index && (Game.motionMode == 0 || Game.motionMode == 1))
        {
            ++Racer.lastHolder.points;
            GameCanvas.recordEvent(this.team.index, GameCanvas.statPassesCompleted);
            if (((this.team.attacksRight && Racer.lastHolder.posX < this.posX && this.posX > 0)|| (!this.team.attacksRight && Racer.lastHolder.posX > this.posX && this.posX < 0)) && Session.phase == 0)
            {
                int beatenAll = 1;
                for (int idx = 0; idx < 11; ++idx)
                {
                    if (this.opponents.players[idx].ballDist < 8192)
                    {
                        beatenAll = 0;
                        break;
                    }
                }
                if (beatenAll != 0)
                {
                    // Only an input side's passer triggers the announcement.
                    if (Racer.lastHolder.team.controller == 0)
                    {
                        Game.announcer.announce(0, true);
                        GameCanvas.eventDeadline = GameCanvas.clock + 10;
                    }
                    this.team.addScore(20);
                }
                else
                {
                    this.team.addScore(10);
                }
            }
            else
            {
                this.team.addScore(10);
            }
        }
        final int ballHeading = direction(Game.ball.velX, Game.ball.velY);
        int runHeading;
        Math.abs(turnDelta(runHeading = this.velX == 0 && this.velY == 0 ? ballHeading : direction(this.velX, this.velY), ballHeading));
        // A queued pass, long pass or shot is played first time.
        if (this.performPending())
        {
            return;
        }
        final boolean redirect = this.pendingDir != -1 && this.pendingDir != this.facing;
        if (redirect)
        {
            this.targetFacing = this.pendingDir;
            this.gainBall();
            this.turnStep();
            this.order = 0;
        }
        else if (Racer.lastHolder == this || Game.ball.posZ <= 4096 || Game.motionMode == 4 || Game.motionMode == 5)
        {
            // Re-collecting one's own ball, a ball at or below 4096 and motion modes 4 and 5 are
            // controlled; anything else is flicked on.
            this.controlBall();
        }
        else
        {
            this.flickOn();
        }
    }

    /**
     * Touches the ball on without keeping it: taking and releasing it in one step updates
     * ownership, then kick type 5 sends it 512 ahead along facing.
     */
    private void flickOn()
    {
        this.resetIdle();
        this.setAction(10);
        this.gainBall();
        this.loseBall();
        dirVector(512, facing);
        this.kick(5, Game.ball.posX + Racer.vecX, Game.ball.posY + Racer.vecY, 0);
    }

    /**
     * Traps the ball and keeps it at the foot. A still ball uses 2 steps; a ball coming in over
     * two steps off facing plays anim 8 and, close up in motion mode 0, is pinned 1024 ahead; a
     * ball from behind plays anim 10. The ball goes 1024 ahead plus velocity times steps, so velX
     * 600 with 4 steps adds 2400.
     */
    private void controlBall()
    {
        int steps;
        if (Game.ball.velX == 0 && Game.ball.velY == 0)
        {
            steps = 2;
        }
        else if (Math.abs(turnDelta(facing, direction(Game.ball.velX, Game.ball.velY))) >= 2)
        {
            if (this.ballDist < 1024 &&(Game.motionMode == 0))
            {
                dirVector(1024, facing);
                Game.ball.posX = (this.posX + Racer.vecX);
                Game.ball.posY = (this.posY + Racer.vecY);
            }
            this.setAction(8);
            steps = 4;
        }
        else
        {
            if (this.isBehind(Game.ball.posX, Game.ball.posY))
            {
                this.setAction(10);
                steps = 4;
            }
            else
            {
                steps = 2;
            }
        }
        if (this.velX == 0 && this.velY == 0)
        {
            dirVector(1024, facing);
        }
        else
        {
            dirVector(1024, facing);
        }
        this.gainBall();
        this.dribbleTo(this.posX + Racer.vecX + this.velX * steps, this.posY + Racer.vecY + this.velY * steps, steps);
    }

    /**
     * Plays the queued action on first touch. The order helpers overwrite order, so it is saved
     * and restored before executeKick runs with fromPending true. Input sides find a target along
     * pendingDir, or facing when unset; others use aimX/aimY. A shot out of range becomes a long
     * pass. With nothing queued it returns false.
     */
    private boolean performPending()
    {
        final int savedOrder = this.order;
        if (this.pendingAction == 2)
        {
            if (this.team.controller == 0)
            {
                if (this.pendingDir == -1)
                {
                    this.pendingDir = this.facing;
                }
                this.findTarget(this.pendingDir, 0);
                this.orderPass(Racer.pickX, Racer.pickY);
            }
            else
            {
                this.orderPass(this.aimX, this.aimY);
            }
            this.order = savedOrder;
            this.executeKick(2, true);
            return true;
        }
        if (this.pendingAction == 3)
        {
            if (this.team.controller == 0)
            {
                if (this.pendingDir == -1)
                {
                    this.pendingDir = this.facing;
                }
                if (!this.findTarget(this.pendingDir, 2) && this.inCrossZone())
                {
                    this.pickCrossTarget();
                }
                this.orderLongPass(Racer.pickX, Racer.pickY, 7680);
            }
            else
            {
                this.orderLongPass(this.aimX, this.aimY, 7680);
            }
            this.order = savedOrder;
            this.executeKick(3, true);
            return true;
        }
        if (this.pendingAction == 4)
        {
            this.orderShot(GameCanvas.randomRange(0, 10752));
            if (this.order == 4)
            {
                this.order = savedOrder;
                this.executeKick(4, true);
            }
            else
            {
                this.order = savedOrder;
                this.executeKick(3, true);
            }
            return true;
        }
        if (Game.motionMode == 1)
        {
            this.receiveZ = Game.ball.posZ;
            this.receiveTicks = 0;
        }
        return false;
    }

    /**
     * Starts a pass (2), long pass (3) or shot (4) toward targetX/targetY. Outside open play the
     * taker first runs to the ball; a set-piece taker plays run-up anim 46; a ball over 5120 off
     * the ground is tracked instead unless played first time. Otherwise the turn needed to face
     * the target picks the kick anim, and kickStep releases the ball on the contact frame.
     */
    private void executeKick(final int kickType, final boolean fromPending)
    {
        if (!fromPending)
        {
            if (!this.hasBall)
            {
                this.order = 0;
                return;
            }
            if (Session.phase != 0)
            {
                if (this.ballDist > 1024)
                {
                    this.runAtBall();
                    return;
                }
                this.velX = 0;
                this.velY = 0;
                this.needsHeading = false;
            }
        }
        final int lift = Game.ball.posZ - Game.ball.groundZ;
        if (Game.setPiece && Session.setPieceTaker == this)
        {
            this.state = kickType;
            this.kickX = this.targetX;
            this.kickY = this.targetY;
            this.kickArg = this.targetArg;
            this.facing = direction(this.kickX - this.posX, this.kickY - this.posY);
            this.setAction(46);
        }
        else if (!fromPending && lift > 5120)
        {
            this.trackBall();
        }
        else
        {
            // Only a shot taken on the run, roughly toward its target and not first time, keeps
            // its velocity.
            if (kickType != 4 || fromPending || !isAdjacent(this.facing, direction(this.targetX - this.posX, this.targetY - this.posY)))
            {
                this.velY = 0;
                this.velX = 0;
            }
            this.state = kickType;
            this.kickX = this.targetX;
            this.kickY = this.targetY;
            this.kickArg = this.targetArg;
            this.kickStartZ = Game.ball.posZ;
            // First-time volley of a high ball: the kick point is limited to 40960 away (2560
            // shifted left 4).
            if (fromPending && Game.motionMode == 1 && this.onTrailSegment(4) && Game.trailZ[2] > 5120)
            {
                this.gainBall();
                final int dx = this.kickX - this.posX;
                final int dy = this.kickY - this.posY;
                if (GameCanvas.distance(dx, dy) > 40960)
                {
                    scaleVector(2560, dx, dy);
                    this.kickX = this.posX + (Racer.vecX << 4);
                    this.kickY = this.posY + (Racer.vecY << 4);
                }
                this.setAction(13);
            }
            else
            {
                if (fromPending)
                {
                    final Racer rival;
                    // A first-time kick is dropped when GameCanvas.withinRadius finds the other
                    // team's receiver within 1536 against this racer and the ball.
                    if ((rival = Racer.receivers[1 - this.team.index]) != null && GameCanvas.withinRadius(rival.posX, rival.posY, this.posX, this.posY, Game.ball.posX, Game.ball.posY, 1536))
                    {
                        return;
                    }
                    this.gainBall();
                }
                // The turn to the target picks anim and facing: -3 and -2 turn two steps
                // anticlockwise, -1 to 1 kick straight, 2 and 3 turn two clockwise, 4 turns about.
                // Shots with targetArg below 1793 use the pass anims.
                switch (turnDelta(this.facing, direction(this.kickX - this.posX, this.kickY - this.posY)))
                {
                    case -3:
                    case -2:
                    {
                        if (kickType == 2 || kickType == 3 || (kickType == 4 && this.targetArg < 1793))
                        {
                            this.setAction(19);
                        }
                        else if (kickType == 4)
                        {
                            this.setAction(25);
                        }
                        this.facing = (this.facing - 2 & 0x7);
                        break;
                    }
                    case -1:
                    case 0:
                    case 1:
                    {
                        if (kickType == 2 || (kickType == 4 && this.targetArg < 1793))
                        {
                            this.setAction(11);
                        }
                        else if (kickType == 3)
                        {
                            this.setAction(12);
                        }
                        else if (kickType == 4)
                        {
                            this.setAction(18);
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        if (kickType == 2 || kickType == 3 || (kickType == 4 && this.targetArg < 1793))
                        {
                            this.setAction(20);
                        }
                        else if (kickType == 4)
                        {
                            this.setAction(26);
                        }
                        this.facing = (this.facing + 2 & 0x7);
                        break;
                    }
                    case 4:
                    {
                        if (kickType == 2 || kickType == 3 || (kickType == 4 && this.targetArg < 1793))
                        {
                            this.setAction(22);
                        }
                        else if (kickType == 4)
                        {
                            this.setAction(28);
                        }
                        this.facing = this.targetFacing;
                        break;
                    }
                }
            }
        }
        this.targetFacing = this.facing;
        // A running teammate indexed by kickArg and standing within 1024 of the kick point is
        // stopped so it waits there.
        if (kickType == 2 && this.kickArg >= 0 && this.kickArg < 11 && this.team.players[this.kickArg].state == 1 && GameCanvas.distance(this.team.players[this.kickArg].posX - this.kickX, this.team.players[this.kickArg].posY - this.kickY) <= 1024)
        {
            this.team.players[this.kickArg].resetIdle();
        }
        if (this.hasBall)
        {
            this.kickStep();
        }
    }

    // keeps the ball at the foot until the kick frame, then releases it
    private void kickStep()
    {
        // contactStep is the frame that releases the ball: 1 by default, 2 for long kicks and
        // turning shots, 4 for the volley and the throw, 0 for the set-piece run-up.
        int contactStep = 1;
        switch (this.anim)
        {
            case 12:
            case 18:
            {
                contactStep = 2;
                break;
            }
            case 13:
            {
                contactStep = 4;
                break;
            }
            case 22:
            case 28:
            {
                contactStep = 2;
                break;
            }
            case 25:
            case 26:
            {
                contactStep = 2;
                break;
            }
            case 46:
            {
                contactStep = 0;
                break;
            }
            case 108:
            {
                contactStep = 4;
                break;
            }
        }
        final int prevDist = GameCanvas.distance(Game.ball.prevX - this.posX, Game.ball.prevY - this.posY);
        final int prevDir = direction(Game.ball.prevX - this.posX, Game.ball.prevY - this.posY);
        // The ball may not drift from the kicker before contact: if it moved farther away, it goes
        // back to last tick's spot.
        if (this.ballDist > prevDist)
        {
            Game.ball.posX = Game.ball.prevX;
            Game.ball.posY = Game.ball.prevY;
            this.ballDist = prevDist;
            this.ballDir = prevDir;
        }
        if (this.anim == 13)
        {
            if (this.frameIndex < contactStep)
            {
                // The volley blends ball height from kickStartZ down to 8192 over the frames
                // before contact; with contactStep 4, frame 0 and tick 0 keep 4/5 of the excess.
                Game.ball.posZ = 8192 + (this.kickStartZ - 8192) * (contactStep + 1 - this.frameIndex - this.frameTicks - 1) / (contactStep + 1);
                if (this.ballDist < 1024)
                {
                    dirVector(1024, this.facing);
                    Game.ball.posX = (this.posX + Racer.vecX);
                    Game.ball.posY = (this.posY + Racer.vecY);
                }
            }
            else
            {
                dirVector(1024, this.facing);
                Game.ball.posZ = 8192;
                Game.ball.posX = (this.posX + Racer.vecX);
                Game.ball.posY = (this.posY + Racer.vecY);
            }
        }
        else if (this.ballDist < 1024 && Math.abs(turnDelta(this.facing, this.ballDir)) <= 1)
        {
            dirVector(1024, this.facing);
            Game.ball.posX = (this.posX + Racer.vecX);
            Game.ball.posY = (this.posY + Racer.vecY);
        }
        // On the contact frame any stoppage phase ends and the ball leaves the foot: kick type 0
        // for passes, 1 for long passes outside the volley, 2 for shots, with pass and shot stats
        // recorded.
        if (this.frameIndex == contactStep)
        {
            if (Session.phase != 0)
            {
                Session.phase = 0;
                Session.setPieceLive = false;
            }
            if (Game.setPiece && Session.setPieceTaker == this)
            {
                this.loseBall();
                Game.setPiece = false;
                Game.ball.posZ = 7680;
                if (this.state == 3)
                {
                    this.kick(0, this.kickX, this.kickY, 0);
                    GameCanvas.recordEvent(this.team.index, GameCanvas.statPassAttempts);
                }
            }
            else if (this.anim == 13)
            {
                this.loseBall();
                if (this.state == 2 || this.state == 3)
                {
                    this.kick(0, this.kickX, this.kickY, 0);
                    GameCanvas.recordEvent(this.team.index, GameCanvas.statPassAttempts);
                }
                else if (this.state == 4)
                {
                    this.kick(2, this.kickX, this.kickY, this.kickArg);
                    this.points += 2;
                    GameCanvas.recordEvent(this.team.index, GameCanvas.statShots);
                    // A shot counts on target when aimed within y ±7680 with kickArg below 9216
                    // toward the end this team attacks.
                    if (this.kickY > -7680 && this.kickY < 7680 && this.kickArg < 9216 && (this.team.attacksRight ? (this.kickX > this.posX) : (this.kickX < this.posX)))
                    {
                        GameCanvas.recordEvent(this.team.index, GameCanvas.statShotsOnTarget);
                    }
                }
            }
            else
            {
                this.loseBall();
                if (this.state == 2)
                {
                    this.kick(0, this.kickX, this.kickY, 0);
                    GameCanvas.recordEvent(this.team.index, GameCanvas.statPassAttempts);
                }
                else if (this.state == 3)
                {
                    this.kick(1, this.kickX, this.kickY, this.kickArg);
                    GameCanvas.recordEvent(this.team.index, GameCanvas.statPassAttempts);
                }
                else if (this.state == 4)
                {
                    this.kick(2, this.kickX, this.kickY, this.kickArg);
                    this.points += 2;
                    GameCanvas.recordEvent(this.team.index, GameCanvas.statShots);
                    if (this.kickY > -7680 && this.kickY < 7680 && this.kickArg < 9216 && (this.team.attacksRight ? (this.kickX > this.posX) : (this.kickX < this.posX)))
                    {
                        GameCanvas.recordEvent(this.team.index, GameCanvas.statShotsOnTarget);
                    }
                }
            }
        }
    }

    /**
     * Begins a standing tackle on an opposing holder. A keeper in its own box dives instead. A
     * running non-controlled tackler whose stat slot 3 beats the holder's slot 2 by 2 or more may
     * use anim 16 by chance; otherwise the tackler stops and, by difficulty, may snap to face the
     * ball. The first tackleStep runs at once.
     */
    private void startTackle()
    {
        if (ballHolder == null || ballHolder.team.index == team.index)
        {
            order = 0;
            return;
        }
        if (seat == 0 && team.inOwnBox(posX, posY))
        {
            facing = ballDir;
            targetFacing = facing;
            dive(true);
            diveKind = -2;
            return;
        }
        // The chance is byDifficulty(7, 5, 3) out of ten draws of 0..9.
        if (!controlled && state == 1 && GameCanvas.teamStats[team.index * 77 + seat * 7 + 3] - GameCanvas.teamStats[ballHolder.team.index * 77 + ballHolder.seat * 7 + 2] >= 2 && GameCanvas.randomRange(0, 9) < GameCanvas.byDifficulty(7, 5, 3))
        {
            setAction(16);
        }
        else
        {
            velX = 0;
            velY = 0;
            if ((ballHolder.velX == 0 && ballHolder.velY == 0) ||(controlled ?
                    GameCanvas.byDifficulty(true, isNearDir(facing, ballDir), isAdjacent(facing,
                            ballDir)) : GameCanvas.byDifficulty(facing == ballDir, isAdjacent(
                    facing, ballDir), true)))
            {
                facing = ballDir;
                targetFacing   = facing;
            }
            setAction(14);
        }
        state = 5;
        GameCanvas.recordEvent(team.index, GameCanvas.statTackles);
        tackleStep();
    }

    /**
     * Resolves a tackle frame. An outfield tackle reaches max(3584, tackleRange) with the ball
     * within one step of facing; half of those fail at random, and one in five from behind on the
     * holder's heading becomes a foul. A win fells the holder and loosens the ball: a diving
     * keeper keeps it, else it deflects off one of the two or is knocked 5120 along facing.
     */
    private void tackleStep()
    {
        if (ballHolder == null || ballHolder.team.index == team.index)
        {
            order = 0;
            return;
        }
        boolean won;
        if (seat == 0 && team.inOwnBox(posX, posY))
        {
            won = ballDist <= 3072;
        }
        else
        {
            if (ballHolder.seat == 0 || GameCanvas.difficulty == 2 && team.controller == 1)
            {
                facing = ballDir;
            }
            won = (3584 > tackleRange ? ballDist <= 3584 : ballDist <= tackleRange) && isAdjacent(facing, ballDir);
            if (won && GameCanvas.randomRange(0, 1) == 0)
            {
                won = false;
            }
            if (won && GameCanvas.distance(posX - ballHolder.posX, posY - ballHolder.posY) < 3584 && ballHolder.isBehind(posX, posY) && isAdjacent(facing, ballHolder.facing) && GameCanvas.randomRange(0, 4) == 0)
            {
                won = false;
                ballHolder.setAction(17);
                ballHolder.velX = 0;
                ballHolder.velY = 0;
                commitFoul();
            }
        }
        if (!won)
        {
            return;
        }
        int downTime;
        // One win in four is a heavy fall (anim 17, at least 20 ticks down), the rest a stumble
        // (16, at least 5).
        if (GameCanvas.randomRange(0, 3) == 0)
        {
            ballHolder.setAction(17);
            downTime = 20;
        }
        else
        {
            ballHolder.setAction(16);
            downTime = 5;
        }
        // Down time rises to 3/4 of stun time for a controlled holder and 3/2 otherwise; stunTime
        // 8 gives 6 or 12, both beating the stumble's 5.
        if (ballHolder.controlled)
        {
            if (ballHolder.stunTime * 3 / 4 > downTime)
            {
                downTime = ballHolder.stunTime * 3 / 4;
            }
        }
        else
        {
            if (ballHolder.stunTime * 3 / 2 > downTime)
            {
                downTime = ballHolder.stunTime * 3 / 2;
            }
        }
        if (controlled && GameCanvas.difficulty == 0)
        {
            downTime += 6;
        }
        ballHolder.stun(downTime);
        ballHolder.loseBall();
        if (state == 7)
        {
            gainBall();
            // A keeper dive that arrives along the holder's heading is a foul 2 times in 10.
            if (Math.abs(turnDelta(facing, lastHolder.facing)) <= 1 && GameCanvas.randomRange(0,
                    9) < 2)
            {
                commitFoul();
                return;
            }
        }
        else
        {
            Racer target = null;
            if ((GameCanvas.difficulty != 0 && !lastHolder.isBehind(posX, posY) && GameCanvas.randomRange(0,
                    2) == 0) || facing == lastHolder.facing)
            {
                if (GameCanvas.randomRange(0, 1) == 0)
                {
                    target = lastHolder;
                }
                else
                {
                    target = this;
                }
            }
            // gainBall then loseBall passes ownership through the tackler, so lastHolder becomes
            // this racer before the ball is played.
            gainBall();
            loseBall();
            if (target != null)
            {
                // Both velocity axes get 4608 before deflectOff plays the ball off the chosen
                // racer.
                Game.ball.velX = 4608;
                Game.ball.velY = 4608;
                deflectOff(target);
            }
            else
            {
                dirVector(5120, facing);
                kick(5,
                                    Game.ball.posX + Racer.vecX, Game.ball.posY +
                                    Racer.vecY, 0);
            }
            lastTackler = this;
            if (controlled && GameCanvas.difficulty == 0)
            {
                followMode = 3;
            }
        }
    }

    /**
     * Scores a finished tackle in open play: 20 to this team and a 10 penalty to the other when
     * the ball is loose and the last holder has this racer's seat number, or when a moving
     * outfield holder is within 8192 and behind this racer in the direction its team attacks.
     */
    private void judgeTackle()
    {
        if (Session.phase != 0)
        {
            return;
        }
        if (ballHolder == null && lastHolder.seat == seat)
        {
            if (team.controller == 0)
            {
                Game.announcer.announce(1, true);
                GameCanvas.eventDeadline = GameCanvas.clock + 10;
            }
            team.addScore(20);
            opponents.penalize(10);
            return;
        }
        if (ballHolder != null && ballHolder.seat != 0 && seat != 0 && ballHolder.anim != 0 && ballDist < 8192 && (team.attacksRight ? (ballHolder.posX < posX) : (ballHolder.posX > posX)))
        {
            if (ballHolder.team.controller == 0)
            {
                Game.announcer.announce(2, true);
                GameCanvas.eventDeadline = GameCanvas.clock + 10;
            }
            team.addScore(20);
            opponents.penalize(10);
        }
    }

    /**
     * Starts a slide along facing at 1024, rescaled by speedScale and halved from a standstill,
     * with drag of 1/20 per tick so it slows to rest; velX 1024 gives dragX -51.
     */
    private void startSlide()
    {
        if (ballHolder == null || ballHolder.team.index == team.index)
        {
            order = 0;
            return;
        }
        scaledVector(1024, facing);
        velX = Racer.vecX;
        velY = Racer.vecY;
        if (state == 0)
        {
            velX >>= 1;
            velY >>= 1;
        }
        dragX = -velX / 20;
        dragY = -velY / 20;
        state = 6;
        setAction(15);
        GameCanvas.recordEvent(team.index, GameCanvas.statTackles);
        slideStep();
    }

    /**
     * A slide wins within 4352 with the ball within one step of facing; from behind on the
     * holder's heading it is always a foul. A win stumbles the holder, halves its speed and
     * loosens the ball the way a tackle does.
     */
    private void slideStep()
    {
        applyDrag();
        if (ballHolder == null || ballHolder.team.index == team.index)
        {
            order = 0;
            return;
        }
        boolean won = isAdjacent(ballDir, facing) && ballDist <= 4352;
        if (won && ballHolder.isBehind(posX, posY) && isAdjacent(facing, ballHolder.facing))
        {
            ballHolder.setAction(17);
            ballHolder.velX = 0;
            ballHolder.velY = 0;
            commitFoul();
            won = false;
        }
        if (!won)
        {
            return;
        }
        ballHolder.setAction(16);
        int downTime = 5;
        ballHolder.velX >>= 1;
        ballHolder.velY >>= 1;
        Racer target = null;
        if (!ballHolder.isBehind(posX, posY) && GameCanvas.randomRange(0, 2) == 0)
        {
            if (GameCanvas.randomRange(0, 1) == 0)
            {
                target = ballHolder;
            }
            else
            {
                target = this;
            }
        }
        if (ballHolder.controlled)
        {
            if (ballHolder.stunTime * 3 / 4 > 5)
            {
                downTime = ballHolder.stunTime * 3 / 4;
            }
        }
        else
        {
            if (ballHolder.stunTime * 3 / 2 > 5)
            {
                downTime = ballHolder.stunTime * 3 / 2;
            }
        }
        ballHolder.stun(downTime);
        ballHolder.loseBall();
        gainBall();
        loseBall();
        if (target != null)
        {
            Game.ball.velX = 4608;
            Game.ball.velY = 4608;
            deflectOff(target);
        }
        else
        {
            dirVector(5120, facing);
            kick(5, Game.ball.posX + Racer.vecX, Game.ball.posY + Racer.vecY, 0);
        }
        lastTackler = this;
    }

    // picks a teammate in the given direction and distance band; stores it in pickX/pickY/pickIndex
    public final boolean findTarget(final int dir, final int mode)
    {
        int minDist;
        int maxDist;
        int fallback;
        int useLanding;
        // Modes set the distance band and fallback: 0 short passes, also trying landing points; 1
        // long; 2 and 5 from the charge; 3 no search; 4 and 6 search by direction from this racer,
        // leaving out the holder's seat and seat 0.
        if (mode == 0)
        {
            minDist = 12288;
            maxDist  = 65536;
            fallback = 25600;
            useLanding = 1;
        }
        else if (mode == 1)
        {
            minDist = 30720;
            maxDist  = 122880;
            fallback = 76800;
            useLanding = 0;
        }
        else if (mode != 2 && mode != 5)
        {
            if (mode == 3)
            {
                dirVector(122880, dir);
                Racer.pickX = Game.ball.posX + Racer.vecX;
                Racer.pickY = Game.ball.posY + Racer.vecY;
                Racer.pickIndex = -1;
                return false;
            }
            if (mode == 4)
            {
                minDist = 6144;
                maxDist  = 131072;
                fallback = 25600;
                useLanding = 0;
            }
            else
            {
                if (mode != 6)
                {
                    return false;
                }
                minDist = 61440;
                maxDist  = 122880;
                fallback = 76800;
                useLanding = 0;
            }
        }
        else
        {
            // Charge sets the band: inputCharge 4 gives 20480 to 51200 with fallback 35840, the
            // minimum then raised to 30720; charge 12 gives 102400 to 133120, capped at 122880,
            // with fallback 117760.
            maxDist = (minDist = 10240 * (Racer.inputCharge - 2)) + 30720;
            fallback = minDist + maxDist >> 1;
            if (minDist < 30720)
            {
                minDist = 30720;
            }
            if (maxDist > 122880)
            {
                maxDist = 122880;
            }
            useLanding = 0;
        }
        int best = 0;
        int lastIdx = -1;
        int lastX = 0;
        int lastY = 0;
        for (int idx = 0; idx < 11; ++idx)
        {
            if (idx != this.seat && (mode != 4 && mode !=
                    6 ||(Racer.ballHolder.seat != idx && idx != 0)))
            {
                final Racer mate = this.team.players[idx];
                for (int pass = 0; pass < 2; ++pass)
                {
                    int px;
                    int py;
                    int pdir;
                    int pdist;
                    if (pass == 0)
                    {
                        px = mate.posX;
                        py = mate.posY;
                        if (mode != 4 && mode != 6)
                        {
                            // ballDir turned by 4 is the direction from the ball to the mate,
                            // which outside modes 4 and 6 must equal dir exactly.
                            pdir = (mate.ballDir + 4 & 0x7);
                            pdist = mate.ballDist;
                        }
                        else
                        {
                            pdir = direction(px - this.posX, py - this.posY);
                            pdist = GameCanvas.distance(px - this.posX, py - this.posY);
                        }
                    }
                    else
                    {
                        // The second pass also tries a landing point (targetX/Y) for roles 2 and 3.
                        // A landing point of (0,0) counts as unset.
                        if (useLanding == 0 || mate.role != 3 && mate.role != 2 || mate.targetX == 0 && mate.targetY == 0)
                        {
                            continue;
                        }
                        px = mate.targetX;
                        py = mate.targetY;
                        pdir = direction(px - Game.ball.posX, py - Game.ball.posY);
                        pdist = GameCanvas.distance(px - Game.ball.posX, py - Game.ball.posY);
                    }
                    if ((mode != 4 && mode != 6) ? (pdir == dir) : isAdjacent(pdir, dir))
                    {
                        if (mode == 5)
                        {
                            lastX = px;
                            lastY = py;
                            lastIdx = idx;
                        }
                        // The nearest mate inside the band wins; best stays 0 while nothing
                        // qualifies.
                        if (pdist >= minDist && pdist <= maxDist && (best == 0 || pdist < best))
                        {
                            Racer.pickX = px;
                            Racer.pickY = py;
                            Racer.pickIndex = idx;
                            best = pdist;
                        }
                    }
                }
            }
        }
        if (best == 0)
        {
            // Mode 5 with a mate in the right direction but outside the band still aims toward
            // that mate, fallback away from the ball; shifting both offsets by 4 keeps the
            // direction.
            if (mode == 5 && lastIdx != -1)
            {
                scaleVector(fallback, lastX - Game.ball.posX >> 4, lastY - Game.ball.posY >> 4);
                Racer.pickX = Game.ball.posX + Racer.vecX;
                Racer.pickY = Game.ball.posY + Racer.vecY;
                Racer.pickIndex = -1;
                return true;
            }
            // Otherwise the point lies fallback along dir from the ball and false tells the caller
            // no mate was found.
            dirVector(fallback, dir);
            Racer.pickX = Game.ball.posX + Racer.vecX;
            Racer.pickY = Game.ball.posY + Racer.vecY;
            Racer.pickIndex = -1;
            return false;
        }
        return true;
    }

    // true when close enough to goal to shoot; sets the aiming window aimMin..aimMax
    public final boolean inShootingRange()
    {
        int forward = team.forwardX(posX);
        // Example: forward 53248 gives spread 24 + 22 = 46 and forward 135168 gives 24; headings 0
        // and 4 add 16, 5 to 7 add 32. The window is that spread shifted left 8 either side of a
        // quarter of posY, moved by heading.
        if (forward >= 53248)
        {
            int hd = this.facing;
            if (!team.attacksRight)
            {
                // For a team attacking left the heading is mirrored as (8 - hd) & 7, so 6 becomes
                // 2 and the same tables serve both ends.
                hd = 8 - hd & 7;
            }
            int spread = 24 + 22 * (135168 - forward) / 81920;
            switch (hd)
            {
                case 0:
                case 4:
                {
                    spread += 16;
                    break;
                }
                case 5:
                case 6:
                case 7:
                {
                    spread += 32;
                    break;
                }
            }
            final int halfWidth = spread << 8;
            int centre = posY >> 2;
            switch (hd)
            {
                case 0:
                {
                    centre -= 8192;
                    break;
                }
                case 4:
                {
                    centre += 8192;
                    break;
                }
                case 1:
                case 7:
                {
                    centre -= 4096;
                    break;
                }
                case 3:
                case 5:
                {
                    centre += 4096;
                    break;
                }
            }
            aimMin = centre - halfWidth;
            aimMax = centre + halfWidth;
            return true;
        }
        return false;
    }

    /**
     * Returns the team's racer nearest the ball among seats 1 to 10, or 0 to 10 with the keeper.
     * Seat 10 seeds the search and only strictly closer racers replace it.
     */
    public static Racer nearestToBall(final int team, final boolean withKeeper)
    {
        Racer nearest = Session.teams[team].players[10];
        int bestDist = nearest.ballDist;
        for (int idx = withKeeper ? 0 : 1; idx < 10; idx++)
        {
            final Racer candidate = Session.teams[team].players[idx];
            if (candidate.ballDist < bestDist)
            {
                bestDist = candidate.ballDist;
                nearest = candidate;
            }
        }

        return nearest;
    }

    // keeps the two closest rivals from overlapping
    public static void resolveContact()
    {
        if (GameCanvas.matchMode == 2 || GameCanvas.matchMode == 5)
        {
            return;
        }
        if (Session.phase != 0)
        {
            return;
        }
        // With the ball loose, each side's receiver or nearest racer is paired, the side that did
        // not last touch it taking the holder role and the faster of the two ending up holder.
        // With the ball held, the challenger is the opposing role-7 racer on a controller 1 side,
        // the controlled racer otherwise, else the nearest.
        Racer challenger = null;
        Racer holder;
        if (ballHolder == null)
        {
            Racer homePick;
            if (receivers[0] == null)
            {
                homePick = nearestToBall(0, true);
            }
            else
            {
                homePick = receivers[0];
            }
            Racer awayPick;
            if (receivers[1] == null)
            {
                awayPick = nearestToBall(1, true);
            }
            else
            {
                awayPick = receivers[1];
            }
            if (lastHolder == null)
            {
                holder = homePick;
                challenger = awayPick;
            }
            else
            {
                holder = ((lastHolder.team.index == 0) ? awayPick : homePick);
                challenger = ((lastHolder.team.index == 0) ? homePick : awayPick);
            }
            if (holder != null && challenger != null && holder.runSpeed < challenger.runSpeed)
            {
                final Racer swap = challenger;
                challenger = holder;
                holder = swap;
            }
        }
        else
        {
            holder = ballHolder;
            if (ballHolder.opponents.controller == 1)
            {
                for (int idx = 0; idx < 11; ++idx)
                {
                    if (ballHolder.opponents.players[idx].role == 7)
                    {
                        challenger = ballHolder.opponents.players[idx];
                        break;
                    }
                }
            }
            else
            {
                challenger = controlledRacer;
            }
            if (challenger == null)
            {
                challenger = nearestToBall(1 - holder.team.index, true);
            }
        }
        if (holder == null || challenger == null)
        {
            return;
        }
        // Challengers sliding or on the ground are left alone, as are pairs more than 2048 apart.
        if (challenger.anim == 15 || challenger.anim == 17 || challenger.anim == 31)
        {
            return;
        }
        if (GameCanvas.quickLength(holder.posX - challenger.posX, holder.posY - challenger.posY) > 2048)
        {
            return;
        }
        boolean moved = false;
        final int dirToChallenger = direction(challenger.posX - holder.posX,
                challenger.posY - holder.posY);
        final int challengerSpeed = GameCanvas.distance(challenger.velX, challenger.velY);
        // A faster challenger closing from behind is placed 1536 off the holder, one step round on
        // the side it is already on.
        if (holder.isBehind(challenger.posX, challenger.posY))
        {
            final int dirToHolder;
            if (isAdjacent(challenger.facing, dirToHolder = direction(holder.posX
                    - challenger.posX, holder.posY - challenger.posY)) && challengerSpeed > GameCanvas.distance(holder.velX, holder.velY))
            {
                int sideDir;
                if (challenger.isOnRight(holder.posX, holder.posY, challenger.facing))
                {
                    sideDir = (dirToChallenger + 1 & 0x7);
                }
                else
                {
                    sideDir = (dirToChallenger - 1 & 0x7);
                }
                dirVector(1536, sideDir);
                challenger.posX = holder.posX + Racer.vecX;
                challenger.posY = holder.posY + Racer.vecY;
                challenger.needsHeading =
                        true;
                challenger.pushed = true;
            }
        }
        else
        {
            // Otherwise the challenger is eased 512 sideways; if it stands dead ahead the holder
            // also steps 512 the other way, and the loop pushes on until the gap reaches 1536.
            int holderStep = holder.facing;
            int sideDir;
            if (holder.isOnRight(challenger.posX, challenger.posY, holder.facing))
            {
                sideDir = (holder.facing + 1 & 0x7);
                if (dirToChallenger == holder.facing)
                {
                    holderStep = (holder.facing - 1 & 0x7);
                }
            }
            else
            {
                sideDir = (holder.facing - 1 & 0x7);
                if (dirToChallenger == holder.facing)
                {
                    holderStep = (holder.facing + 1 & 0x7);
                }
            }
            dirVector(512, sideDir);
            challenger.posX += Racer.vecX;
            challenger.posY += Racer.vecY;
            moved = true;
            if (dirToChallenger == holder.facing)
            {
                dirVector(512, holderStep);
                holder.posX += Racer.vecX;
                holder.posY += Racer.vecY;
                holder.needsHeading = true;
                holder.pushed = true;
            }
            int gap;
            while ((gap = GameCanvas.distance(holder.posX - challenger.posX,
                    holder.posY - challenger.posY)) < 1536)
            {
                dirVector(512,
                        sideDir);
                challenger.posX += Racer.vecX;
                challenger.posY +=
                        Racer.vecY;
            }
        }
        // A challenger lying across the holder's last move is placed 1536 to its side.
        if (GameCanvas.withinRadius(challenger.posX, challenger.posY, holder.prevX, holder.prevY, holder.posX, holder.posY, 1536))
        {
            int sideDir;
            if (holder.isOnRight(challenger.posX, challenger.posY, holder.facing))
            {
                sideDir = (holder.facing + 1 & 0x7);
            }
            else
            {
                sideDir = (holder.facing - 1 & 0x7);
            }
            dirVector(1536, sideDir);
            challenger.posX = holder.posX + Racer.vecX;
            challenger.posY = holder.posY + Racer.vecY;
            moved = true;
        }
        // A jump of more than twice the challenger's speed is halved back toward its previous
        // spot.
        if (GameCanvas.distance(challenger.posX - challenger.prevX, challenger.posY - challenger.prevY) > challengerSpeed << 1)
        {
            challenger.posX = (challenger.posX + challenger.prevX) / 2;
            challenger.posY = (challenger.posY + challenger.prevY) / 2;
        }
        // The gap is finally forced to 1536 along the line between them.
        if (GameCanvas.distance(challenger.posX - holder.posX, challenger.posY - holder.posY) < 1536)
        {
            scaleVector(1536, challenger.posX - holder.posX, challenger.posY - holder.posY);
            challenger.posX = holder.posX + Racer.vecX;
            challenger.posY = holder.posY + Racer.vecY;
            moved = true;
        }
        // A moved challenger recomputes its heading and turns to the ball, or only drops its order
        // if already facing it.
        if (moved)
        {
            challenger.needsHeading = true;
            challenger.pushed = true;
            if (challenger.facing != challenger.ballDir)
            {
                challenger.face(-1);
                return;
            }
            challenger.stop(false);
        }
    }

    /**
     * Advances a keeper dive. During anims 100 to 105 it tests whether the ball is in the dive
     * box, then catches or parries it for 2 points, or a forced dive tackles in its first two
     * frames. When the anim ends, side dives turn facing two steps toward the landing, catches
     * settle into 106, and the keeper holds or rises after half a stun.
     */
    private void diveStep()
    {
        if (anim >= 100 && anim <= 105)
        {
            if (ballHolder == null && diveKind >= -1 && canReachBall())
            {
                final int ballSpeedNow = GameCanvas.distance(Game.ball.velX, Game.ball.velY);
                boolean caught = false;
                boolean diving = false;
                if (anim >= 100 && anim <= 105)
                {
                    diving = true;
                }
                // A ball last played by an outfield teammate is never caught, only parried.
                if ((lastFieldHolder == null || lastFieldHolder.team.index != team.index) && (diving || canTakeBall()))
                {
                    // The standing catch 101 always holds; otherwise a ball no faster than reach,
                    // or moving more along y than x, is held.
                    if (anim == 101)
                    {
                        caught = true;
                    }
                    else if (ballSpeedNow <= reach)
                    {
                        caught = true;
                    }
                    else if (Math.abs(Game.ball.velY) > Math.abs(Game.ball.velX))
                    {
                        caught = true;
                    }
                    else
                    {
                        caught = false;
                    }
                }
                if (caught)
                {
                    Game.ball.posX = posX;
                    Game.ball.posY = posY;
                    // The held ball sits at 5120 for the high catch 100, keeps its height for 104
                    // and 105, and takes the keeper's height otherwise.
                    if (anim == 100)
                    {
                        Game.ball.posZ = 5120;
                    }
                    else if (anim != 104 && anim != 105)
                    {
                        Game.ball.posZ = this.posZ;
                    }
                    Game.ball.velX = velX;
                    Game.ball.velY = velY;
                    Game.ball.groundZ = 0;
                    gainBall();
                }
                else
                {
                    Game.deflectOff(this);
                    gainBall();
                    loseBall();
                }
                this.points += 2;
            }
            else if (diveKind < -1 &&(anim == 102 || anim == 103) && frameIndex < 2)
            {
                tackleStep();
            }
            diveTicks++;
        }
        if (hasBall)
        {
            holdBallAt(Game.ball.posX, Game.ball.posY);
            Game.keeperHolding = true;
        }
        if (animFinished)
        {
            if (anim >= 101 && anim <= 103)
            {
                velX = 0;
                velY = 0;
                if (anim == 102 || anim == 103)
                {
                    int landing;
                    if (flipX)
                    {
                        landing = facing - 2;
                    }
                    else
                    {
                        landing = facing + 2;
                    }
                    facing = (landing & 0x7);
                    targetFacing = facing;
                }
                setAction(106);
                return;
            }
            if (anim == 106 || anim == 104 || anim == 105)
            {
                if (hasBall)
                {
                    holdBall();
                    return;
                }
                stun(stunTime >> 1);
                return;
            }
            else
            {
                if (anim == 100)
                {
                    if (hasBall)
                    {
                        holdBall();
                        return;
                    }
                    stun(stunTime >> 1);
                    return;
                }
                else
                {
                    stun(stunTime >> 1);
                }
            }
        }
    }

    /**
     * Builds the dive box for the current anim, as a side half-width and height band, widens it by
     * tackleRange, adjusts it by difficulty on controller 1 sides and asks the ball whether it
     * crosses the box. A negative tackleRange narrows the sides but leaves the heights.
     */
    private boolean canReachBall()
    {
        if (GameCanvas.matchMode == 5)
        {
            return false;
        }
        int sideMin;
        int sideMax;
        int topZ;
        int bottomZ;
        if (anim == 101)
        {
            sideMin = -1280;
            sideMax = 1280;
            topZ = 6144;
            bottomZ = 0;
        }
        else if (anim == 100)
        {
            sideMin = -1280;
            sideMax = 1280;
            topZ = 12800;
            bottomZ = 0;
        }
        else if (anim == 102 || anim == 103)
        {
            sideMin = -4096;
            sideMax = 4096;
            topZ = 6144;
            bottomZ = 0;
        }
        else if (anim == 104 || anim == 105)
        {
            sideMin = -3072;
            sideMax = 3072;
            topZ = 12800;
            bottomZ = 6144;
        }
        else
        {
            sideMin = -1280;
            sideMax = 1280;
            topZ = 6144;
            bottomZ = 0;
        }
        sideMin -= tackleRange;
        sideMax += tackleRange;
        if (tackleRange > 0)
        {
            topZ += tackleRange;
            bottomZ -= tackleRange;
        }
        if (bottomZ < 0)
        {
            bottomZ = 0;
        }
        if (team.controller == 1)
        {
            sideMin += GameCanvas.byDifficulty(256, 0, -256);
            sideMax -= GameCanvas.byDifficulty(256, 0, -256);
        }
        if (facing != 0 && facing != 4)
        {
            return Game.ball.bounceOffBoundary(3, posX, posY + sideMin, posY + sideMax, posZ + topZ, posZ + bottomZ);
        }
        return Game.ball.bounceOffBoundary(2, posY, posX + sideMin, posX + sideMax, posZ + topZ, posZ + bottomZ);
    }

    /**
     * Picks a keeper dive from the distance and height of the ball, or of the loose-ball point.
     * Not forced and under 3072: a catch, 100 above 6144 and 101 below. 5120 or more: a side dive
     * with a small shuffle under 10240. Otherwise, or forced: a 256 shuffle and a low (102/103) or
     * high (104/105) dive. An anticlockwise turn to the ball picks 103 or 105.
     */
    public final void dive(final boolean forced)
    {
        if (GameCanvas.scene == 99 && !Session.divePending)
        {
            return;
        }
        diveTicks = 0;
        diveKind  = ((forced) ? -2 : -1);
        velX = 0;
        velY = 0;
        state = 7;
        int bx;
        int by;
        int bz;
        if (ballHolder != null)
        {
            bx = Game.ball.posX;
            by = Game.ball.posY;
            bz = Game.ball.posZ;
        }
        else
        {
            bx = looseX;
            by = looseY;
            bz = looseZ;
        }
        final int dist = GameCanvas.distance(bx - posX, by - posY);
        final int dir = direction(bx - posX,
                by - posY);
        final int towardBall = ballDir;
        final int turn = turnDelta(facing, dir);
        if (!forced && dist < 3072)
        {
            setAction(bz > 6144 ? 100 : 101);
            diveKind = 2;
        }
        else if (!forced && dist >= 5120)
        {
            if (dist < 10240)
            {
                // A pending dive side moves 768 along y in that direction instead of toward the
                // ball.
                if (Session.divePending)
                {
                    if (Session.diveSide == 1)
                    {
                        velY = 768;
                    }
                    else if (Session.diveSide == -1)
                    {
                        velY = -768;
                    }
                }
                else
                {
                    dirVector(256, towardBall);
                    velX = Racer.vecX;
                    velY = Racer.vecY;
                }
                if (turn < 0)
                {
                    setAction(103);
                }
                else
                {
                    setAction(102);
                }
                diveKind = 3;
            }
            else if (turn < 0)
            {
                setAction(103);
            }
            else
            {
                setAction(102);
            }
        }
        else
        {
            if (forced)
            {
                dirVector(256, facing);
            }
            else
            {
                dirVector(256, towardBall);
            }
            velX = Racer.vecX;
            velY = Racer.vecY;
            if (turn < 0)
            {
                if (bz > 6144)
                {
                    setAction(105);
                    diveKind = 4;
                }
                else
                {
                    setAction(103);
                    diveKind = 3;
                }
            }
            else if (bz > 6144)
            {
                setAction(104);
                diveKind = 4;
            }
            else
            {
                setAction(102);
                diveKind = 3;
            }
        }
        Session.divePending = false;
    }

    /**
     * Keeper collection test: phase 0, seat 0, at least 3 ticks since release, a loose ball not
     * last played by an outfield teammate, within 2048, at most two steps off facing, below 3072
     * and in the own box.
     */
    private boolean canCatch()
    {
        if (Session.phase != 0)
        {
            return false;
        }
        if (this.seat != 0)
        {
            return false;
        }
        if (freeTicks < 3)
        {
            return false;
        }
        final boolean free = ballHolder == null && (lastFieldHolder == null || lastFieldHolder.team.index != this.team.index);
        final boolean close = this.ballDist < 2048 && Math.abs(turnDelta(this.ballDir, this.facing)) < 3 && Game.ball.posZ < 3072;
        return free && this.team.inOwnBox(posX, posY) && close;
    }

    /**
     * Freezes the keeper, sets state and order to 8 and pins the ball to it with no velocity
     * before taking it.
     */
    private void catchBall()
    {
        velX = 0;
        velY = 0;
        state = 8;
        order = state;
        setAction(101);
        Game.ball.posX = posX;
        Game.ball.posY = posY;
        Game.ball.posZ = posZ;
        Game.ball.velX = velX;
        Game.ball.velY = velY;
        Game.ball.groundZ = groundZ;
        gainBall();
    }

    /**
     * Keeps the ball 8192 high at the keeper, faces up-field (2 or 6 by attacking side) and shows
     * hold pose 107, from which act() throws or gives a foul.
     */
    private void holdBall()
    {
        velX = 0;
        velY = 0;
        holdBallAt(posX, posY);
        Game.ball.posZ = 8192;
        state = 8;
        order = state;
        facing = (team.attacksRight ? 2 : 6);
        targetFacing = facing;
        Game.keeperHolding = true;
        setAction(107);
    }

    /**
     * Faces up-field and starts throw anim 108 in the long-pass state; kickStep releases the ball
     * on frame 4.
     */
    private void startThrow()
    {
        facing = (team.attacksRight ? 2 : 6);
        targetFacing     = facing;
        state = 3;
        order =
                3;
        setAction(108);
    }

    /**
     * True in the tick a throw has just released: no holder, the keeper last held it and is still
     * in anim 108, and freeTicks has not yet counted.
     */
    public static boolean isThrowPending()
    {
        return Racer.ballHolder == null && Racer.lastHolder !=
                null && Racer.lastHolder.seat == 0 && Racer.lastHolder.anim == 108 && Racer.freeTicks ==
                0;
    }

    /**
     * Moves input to this racer, clearing the previous racer's queued input and order. Outfield
     * racers also drop their own order, keepers keep theirs; the direction memory and input state
     * reset and this seat's card is shown.
     */
    public final void takeControl()
    {
        if (Racer.controlledRacer != this)
        {
            if (Racer.controlledRacer != null)
            {
                Racer.controlledRacer.pendingDir   =-1;
                Racer.controlledRacer.pendingAction = -1;
                Racer.controlledRacer.controlled = false;
                Racer.controlledRacer.stop(false);
            }
            this.controlled       = true;
            Racer.controlledRacer = this;
            if (seat != 0)
            {
                this.stop(false);
            }
            Racer.lastInputDir = -1;
            Racer.inputState   = 0;
            followMode            = -1;
            GameCanvas.showCard(GameCanvas.playerCards[seat]);
        }
    }

    /**
     * Clears control without choosing another racer; the input state resets even when nobody was
     * controlled.
     */
    public static void releaseControl()
    {
        if (Racer.controlledRacer != null)
        {
            Racer.controlledRacer.pendingDir   = -1;
            Racer.controlledRacer.pendingAction = -1;
            Racer.controlledRacer.controlled = false;
            Racer.controlledRacer.stop(false);
            Racer.controlledRacer = null;
        }
        Racer.inputState = 0;
    }

    /**
     * Turns keys into orders for the controlled racer. Keys 256, 512 and 1024 (together 1792) pass
     * or tackle, long pass or slide, and shoot; the low eight bits are directions. Long pass and
     * shot keys charge while held and fire on release. The direction part steers runs, keeps a
     * dribble going after release and queues actions near the ball.
     */
    private void handleInput()
    {
        // Outside phase 0 or in scene 99 input is ignored unless a set piece is live.
        if (Session.phase != 0 || GameCanvas.scene == 99)
        {
            if (!Session.setPieceLive)
            {
                return;
            }
        }
        // While a controller 1 side holds the ball with keeperHolding set, this racer heads for
        // point (0, 0).
        if (keeperHolding && ballHolder.team.controller == 1)
        {
            moveTo(0, 0);
            return;
        }
        if (followMode == 3 && GameCanvas.inputIdle())
        {
            followMode = -1;
        }
        if (inputState == 2)
        {
            // Release or full charge fires; findTarget mode 2 reads inputCharge for its band, and
            // a racer deep and wide with no mate found crosses instead.
            if (!GameCanvas.keyHeld(512) || inputCharge == 12)
            {
                if (!findTarget(targetFacing, 2) && inCrossZone())
                {
                    pickCrossTarget();
                }
                if (hasBall)
                {
                    orderLongPass(pickX, pickY, 7680);
                }
                else
                {
                    pendingAction = 3;
                }
                inputState = 0;
            }
            else
            {
                ++inputCharge;
            }
        }
        else if (inputState == 3)
        {
            if (!GameCanvas.keyHeld(1024) || inputCharge == 12)
            {
                if (hasBall)
                {
                    if (inputCharge < 3)
                    {
                        orderShot(0);
                    }
                    else
                    {
                        // Shot lift grows with charge less 0 to 3 random steps: charge 12 with
                        // draw 0 gives 10752, charge 3 with draw 3 gives 0.
                        orderShot(10752 * (inputCharge - GameCanvas.randomRange(0, 3)) / 12);
                    }
                }
                else
                {
                    pendingAction = 4;
                }
                inputState = 0;
            }
            else
            {
                ++inputCharge;
            }
        }
        else if (!Session.setPieceLive && GameCanvas.keyHit(1792))
        {
            // A keeper in hold pose 106 or 107 kicks long along facing on any action key.
            if (seat == 0 && state == 8 &&(anim == 106 || anim == 107))
            {
                findTarget(facing, 3);
                orderLongPass(pickX, pickY, 7680);
            }
            else if (followMode != 1 &&! receiving)
            {
                if (hasBall)
                {
                    if (GameCanvas.keyHit(256))
                    {
                        // When Session.markedRacer is set, Session.passX/passY replace the search,
                        // and that racer stops if the point is within 1024 of it.
                        if (Session.markedRacer == null)
                        {
                            findTarget(targetFacing, 0);
                            orderPass(pickX, pickY);
                        }
                        else
                        {
                            orderPass(Session.passX, Session.passY);
                            if (GameCanvas.distance(Session.markedRacer.posX - Session.passX, Session.markedRacer.posY - Session.passY) <= 1024)
                            {
                                Session.markedRacer.resetIdle();
                            }
                        }
                    }
                    else if (GameCanvas.keyHit(512))
                    {
                        inputState = 2;
                        inputCharge = 4;
                    }
                    else if (GameCanvas.keyHit(1024))
                    {
                        inputState = 3;
                        inputCharge = 1;
                    }
                }
                else if (ballHolder != null && team != ballHolder.team)
                {
                    if (opponents.keeper.state != 8)
                    {
                        if (GameCanvas.keyHit(256))
                        {
                            // Within 3584 the tackle starts now; farther away the racer calls
                            // team.callFor and runs in with followMode 3.
                            if (ballDist <= 3584)
                            {
                                orderTackle();
                            }
                            else
                            {
                                followMode = 3;
                                team.callFor(seat);
                                moveTo(Session.runX, Session.runY);
                            }
                        }
                        else if (GameCanvas.keyHit(512))
                        {
                            orderSlide();
                        }
                        else if (GameCanvas.keyHit(1024))
                        {
                            orderSlide();
                        }
                    }
                }
                else if (ballDist < 10240)
                {
                    // Near a loose ball the key queues an action and the racer chases the ball.
                    followMode = 1;
                    if (GameCanvas.keyHit(256))
                    {
                        pendingAction  = 2;
                    }
                    else if (GameCanvas.keyHit(512))
                    {
                        pendingAction = 3;
                    }
                    else if (GameCanvas.keyHit(1024))
                    {
                        pendingAction = 4;
                    }
                }
            }
            else
            {
                // While chasing a loose ball or receiving, keys only queue or charge actions.
                if (GameCanvas.keyHit(256))
                {
                    pendingAction = 2;
                }
                else if (GameCanvas.keyHit(512))
                {
                    inputState = 2;
                    inputCharge = 4;
                }
                else if (GameCanvas.keyHit(1024))
                {
                    inputState = 3;
                    inputCharge = 1;
                }
            }
        }
        if (order == 1 || order == 0)
        {
            int dir = -1;
            // The last held direction bit wins; bit 7 maps to direction 0.
            for (int bit = 0; bit <= 7; bit++)
            {
                if (GameCanvas.keyHeld(1 << bit))
                {
                    dir = (bit + 1 & 0x7);
                }
            }

            if (receiving)
            {
                receiveStep(dir);
            }
            else if ((GameCanvas.keyHeld(256) && !GameCanvas.keyHit(256) && !hasBall) || (followMode == 3 && GameCanvas.difficulty == 0))
            {
                // Holding the pass key without the ball, or a difficulty 0 follow-up, presses the
                // holder: tackle within tackleRange, else run at the ball.
                if (ballDist < tackleRange && ballHolder != null)
                {
                    orderTackle();
                    if (GameCanvas.difficulty == 0)
                    {
                        targetFacing = facing;
                    }
                }
                else
                {
                    moveTo(Game.ball.posX, Game.ball.posY);
                }
            }
            else if (followMode == 1)
            {
                moveTo(Game.ball.posX, Game.ball.posY);
                if (dir != -1)
                {
                    pendingDir = dir;
                }
            }
            else
            {
                if (followMode == 3)
                {
                    if (arrived || ballDist < 3584)
                    {
                        orderTackle();
                        followMode = -1;
                    }
                }
                else
                {
                    if (dir == -1)
                    {
                        if (state == 1)
                        {
                            if (inputState == 0)
                            {
                                // Letting go of the direction while dribbling keeps the run going
                                // for six more ticks in inputState 4 before stopping.
                                if (Racer.lastInputDir != -1 && hasBall)
                                {
                                    inputState = 4;
                                    inputCharge = 0;
                                    runInDirection(Racer.lastInputDir);
                                    return;
                                }
                                stop(false);
                                return;
                            }
                            else if (inputState == 4)
                            {
                                if (inputCharge < 6)
                                {
                                    ++inputCharge;
                                    runInDirection(Racer.lastInputDir);
                                }
                                else
                                {
                                    inputState  = 0;
                                    Racer.lastInputDir = -1;
                                    stop(false);
                                }
                                return;
                            }
                        }
                        else if (state == 0 && !hasBall && !receiving && facing != ballDir)
                        {
                            face(-1);
                        }
                    }
                    else if (ballHolder == null && ballDist < 10240)
                    {
                        followMode = 1;
                        pendingDir = dir;
                    }
                    else
                    {
                        pendingDir = -1;
                        pendingAction = -1;
                        if (inputState == 4)
                        {
                            inputState = 0;
                            inputCharge = 0;
                        }
                        runInDirection(dir);
                        Racer.lastInputDir = dir;
                    }
                }
            }
        }
    }

    /**
     * Finds a cross target toward the attacked goal mouth, x forwardX(135168) and y 0, with mode
     * 5; failing that, a charged pass toward y 0, direction 0 when posY is positive and 4
     * otherwise.
     */
    private void pickCrossTarget()
    {
        final int towardGoal = direction(this.team.forwardX(135168) - this.posX, 0 - this.posY);
        final int fallback = this.posY > 0 ? 0 : 4;
        if (!this.findTarget(towardGoal, 5))
        {
            this.findTarget(fallback, 2);
        }
    }

    /**
     * Makes this racer the holder: the old holder is stripped and recorded, an input side takes
     * control, receivers and every queued action and follow mode on both teams are cleared, and an
     * input-controlled opposing side switches to its nearest outfield racer. Collecting as the
     * offside receiver gives set piece 6 to the other team.
     */
    public final void gainBall()
    {
        if (ballHolder != null)
        {
            ballHolder.hasBall = false;
            lastHolder     = ballHolder;
        }
        hasBall = true;
        ballHolder    = this;
        holdTicks      = 0;
        if (team.controller == 0)
        {
            takeControl();
        }
        clearReceivers();
        for (int idx = 0; idx < 11; idx++)
        {
            Session.home.players[idx].pendingDir = -1;
            Session.home.players[idx].pendingAction = -1;
            Session.home.players[idx].followMode = -1;
            Session.away.players[idx].pendingDir = -1;
            Session.away.players[idx].pendingAction = -1;
            Session.away.players[idx].followMode = -1;
        }
        if (opponents.controller == 0)
        {
            nearestToBall(opponents.index, false).takeControl();
        }
        if (Racer.markedReceiver == this)
        {
            Session.awardSetPiece(6, 1 - team.index, posX, posY);
            GameCanvas.recordEvent(team.index, GameCanvas.statOffsides);
        }
        else
        {
            Racer.markedReceiver = null;
        }
    }

    /**
     * Releases the ball: lastHolder takes the racer recorded as holder, ballHolder becomes null
     * and freeTicks restarts at 0. Only outfield releases update lastFieldHolder; a keeper that
     * held it clears keeperHolding.
     */
    public final void loseBall()
    {
        if (seat == 0 && ballHolder == this)
        {
            Game.keeperHolding = false;
        }
        hasBall = false;
        if (seat != 0)
        {
            Racer.lastFieldHolder = ballHolder;
        }
        Racer.lastHolder           = ballHolder;
        Racer.ballHolder              = null;
        Racer.freeTicks           = 0;
    }

    /**
     * Makes this racer its team's only receiver, unmarking any previous one, and starts
     * receiveStep at stage 1; the offside check runs only when the receiver changes.
     */
    public final void markReceiver()
    {
        if (!receiving)
        {
            if (Racer.receivers[team.index] != null)
            {
                Racer.receivers[team.index].receiving = false;
            }
            receiving = true;
            receiveTicks       = 0;
            receiveStage          = 1;
            if (Racer.receivers[team.index] != this && Session.isOffside(this))
            {
                Racer.markedReceiver = this;
            }
            Racer.receivers[team.index] = this;
            receiveFresh    =
                    true;
        }
    }

    /**
     * Unmarks both teams' receivers and resets their stages to 0.
     */
    public static void clearReceivers()
    {
        if (Racer.receivers[0] != null)
        {
            Racer.receivers[0].receiving = false;
            Racer.receivers[0].receiveStage    = 0;
            Racer.receivers[0]                    = null;
        }
        if (Racer.receivers[1] != null)
        {
            Racer.receivers[1].receiving = false;
            Racer.receivers[1].receiveStage    = 0;
            Racer.receivers[1]                    = null;
        }
    }

    /**
     * Input-side receiving. Stage 1 waits, on an opponent's ball, byDifficulty(0, 10, 20) ticks,
     * then runs to Game.ball.targetX/targetY or, once settled, to the ball. Stage 2 faces the ball
     * on arrival, stage 3 waits for that turn, stage 4 follows a settled ball or steps in when the
     * direction key points at it. A held direction is kept as pendingDir.
     */
    private void receiveStep(final int dir)
    {
        if (dir != -1)
        {
            pendingDir = dir;
        }
        switch (receiveStage)
        {
            case 1:
            {
                if (Racer.lastHolder.team.index != this.team.index && freeTicks < GameCanvas.byDifficulty(0, 10, 20))
                {
                    return;
                }
                if (settled)
                {
                    moveTo(Game.ball.posX, Game.ball.posY);
                }
                else
                {
                    moveTo(Game.ball.targetX, Game.ball.targetY);
                }
                receiveStage = 2;
                return;
            }
            case 2:
            {
                if (arrived)
                {
                    if (facing != ballDir && targetFacing != ballDir && !onTrail(4) && !canTakeBall())
                    {
                        face(-1);
                    }
                    receiveStage = 3;
                    return;
                }
                if (settled)
                {
                    pendingDir = -1;
                    pendingAction = -1;
                    moveTo(Game.ball.posX, Game.ball.posY);
                    return;
                }
                return;
            }
            case 3:
            {
                if (animFinished || looping)
                {
                    receiveStage = 4;
                    return;
                }
                return;
            }
            case 4:
            {
                if (settled)
                {
                    moveTo(Game.ball.posX, Game.ball.posY);
                    return;
                }
                if (controlled && Game.motionMode == 0 && dir != -1 && isAdjacent(dir, ballDir))
                {
                    moveTo(Game.ball.posX, Game.ball.posY);
                }
                return;
            }
            default:
            {
            }
        }
    }

    // sets the current action and picks its animation frame and sprite sheet
    private void setAction(final int action)
    {
        this.anim = action;
        this.looping = (this.anim == 0 || this.anim == 1);
        int base = 0;
        switch (action)
        {
            // Idle poses: 10 for seat 0, 0 in phase 0, 69 for a scorer with 3 or more goals in
            // phase 3, 84 for chasers in phase 14 or after the catch, 73 for a caught runner.
            case 0:
            {
                if (seat == 0)
                {
                    base = 10;
                    break;
                }
                if (Session.phase == 0)
                {
                    base = 0;
                    break;
                }
                if (this.team.index == Session.scorerTeam && this.seat == Session.scorerSeat && Session.scorerGoals >= 3)
                {
                    base = Session.phase == 3 ? 69 : 0;
                    break;
                }
                if (this.typeId == 1001)
                {
                    if (Session.phase == 14)
                    {
                        base = 84;
                        break;
                    }
                    if (Session.phase == 16)
                    {
                        base = (Racer.runnerCaught ? 84 : 0);
                        break;
                    }
                    base = 0;
                    break;
                }
                if (this.typeId == 1000 && Racer.runnerCaught)
                {
                    base = 73;
                }
                break;
            }
            case 1:
            {
                base = 27;
                break;
            }
            case 4:
            case 5:
            {
                if (hasBall)
                {
                    base = 20;
                }
                break;
            }
            case 6:
            case 7:
            {
                if (hasBall)
                {
                    base = 24;
                }
                break;
            }
            case 8:
            {
                base = 10;
                break;
            }
            case 10:
            {
                base = 10;
                break;
            }
            case 11:
            {
                base = 5;
                break;
            }
            case 12:
            {
                base = 47;
                break;
            }
            case 13:
            {
                base = 32;
                break;
            }
            case 14:
            {
                base = 15;
                break;
            }
            case 15:
            {
                base = 42;
                break;
            }
            case 16:
            {
                base = 37;
                break;
            }
            case 17:
            {
                base = 64;
                break;
            }
            case 18:
            {
                base = 47;
                break;
            }
            case 19:
            case 20:
            {
                base = 52;
                break;
            }
            case 21:
            case 22:
            {
                base = 56;
                break;
            }
            case 25:
            case 26:
            {
                base = 52;
                break;
            }
            case 27:
            case 28:
            {
                base = 56;
                break;
            }
            case 31:
            {
                base = 59;
                break;
            }
            case 46:
            {
                base = 69;
                break;
            }
            case 100:
            {
                base = 15;
                break;
            }
            case 101:
            {
                base = 0;
                break;
            }
            case 102:
            case 103:
            {
                base = 28;
                break;
            }
            case 104:
            case 105:
            {
                base = 0;
                break;
            }
            case 106:
            {
                if (hasBall)
                {
                    base = 5;
                }
                break;
            }
            case 107:
            {
                base = 20;
                break;
            }
            case 108:
            {
                base = 26;
                break;
            }
            case 201:
            {
                base = 79;
                break;
            }
        }
        // Seat 0 switches sheets: actions 1 to 99 and a ball-less 106 use sheets[0], the rest
        // sheets[1]; a sheet change forces a restart.
        if (seat == 0)
        {
            if (hasBall && (action == 0 || action == 1))
            {
                Game.keeperHolding = false;
            }
            SpriteSheet sheet;
            if (action > 0 && action < 100)
            {
                sheet = SpriteSheet.sheets[0];
            }
            else if (action == 106 && !hasBall)
            {
                sheet = SpriteSheet.sheets[0];
            }
            else
            {
                sheet = SpriteSheet.sheets[1];
            }
            if (animation != sheet)
            {
                restartAnim = true;
                animation = sheet;
            }
        }
        int frame;
        // frame is facing minus 1 mod 8 and values over 4 mirror: facing 0 gives 7, mirrored to 1;
        // facing 6 gives 5, mirrored to 3; facing 2 gives 1 unmirrored.
        boolean mirror = (frame = facing - 1 & 7) > 4;
        int animated = 1;
        switch (action)
        {
            case 0:
            {
                if (base == 69)
                {
                    if (posY > 0)
                    {
                        mirror = true;
                    }
                    else
                    {
                        mirror = false;
                        base = 70;
                    }
                    frame = 0;
                    break;
                }
                if (base == 84)
                {
                    mirror = false;
                    frame = 0;
                    break;
                }
                if (mirror)
                {
                    frame = 8 - frame;
                }
                break;
            }
            case 1:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 31:
            case 100:
            case 101:
            case 106:
            case 201:
            {
                if (mirror)
                {
                    frame = 8 - frame;
                }
                break;
            }
            case 4:
            case 19:
            case 25:
            {
                // Turn anims have four frames: this set halves the frame unmirrored, the opposite
                // turn set reuses it mirrored.
                frame >>= 1;
                mirror = false;
                break;
            }
            case 5:
            case 20:
            case 26:
            {
                frame = 4 - (frame >> 1) & 3;
                mirror = true;
                break;
            }
            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
            {
                if (mirror)
                {
                    frame = 8 - frame >> 1;
                    break;
                }
                frame >>= 1;
                break;
            }
            case 13:
            {
                mirror = facing > 4 || facing == 0;
                if (facing > 2 && facing <= 7)
                {
                    frame = 1;
                    break;
                }
                frame = 0;
                break;
            }
            case 46:
            {
                mirror = facing == 1 || facing == 0 || facing == 7;
                if (facing > 2 && facing < 6)
                {
                    frame = 1;
                    break;
                }
                frame = 0;
                break;
            }
            case 102:
            case 104:
            {
                frame /= 2;
                mirror = false;
                break;
            }
            case 103:
            case 105:
            {
                frame = 4 - (frame >> 1) & 3;
                mirror = true;
                break;
            }
            case 107:
            case 108:
            {
                frame = 0;
                if (mirror)
                {
                    ++base;
                }
                break;
            }
            // Any other action records anim but leaves the current animation playing.
            default:
            {
                animated = 0;
                break;
            }
        }
        // restartAnim is used once and then cleared.
        if (animated != 0)
        {
            this.flipX = mirror;
            this.setAnimation(base + frame, this.restartAnim);
            this.restartAnim = false;
        }
    }

    /**
     * True when the point lies in the half-plane behind this racer's facing: facing 2 counts dx <
     * 0 as behind, and diagonals split on the line dy = ±dx.
     */
    private boolean isBehind(final int px,
                        final int py)
    {
        final int dx = px - posX;
        final int dy = py - posY;
        switch (facing)
        {
            case 0:
            {
                if (dy > 0)
                {
                    return true;
                }
                return false;
            }
            case 1:
            {
                if (dy > dx)
                {
                    return true;
                }
                return false;
            }
            case 2:
            {
                if (dx < 0)
                {
                    return true;
                }
                return false;
            }
            case 3:
            {
                if (dy < -dx)
                {
                    return true;
                }
                return false;
            }
            case 4:
            {
                if (dy < 0)
                {
                    return true;
                }
                return false;
            }
            case 5:
            {
                if (dy < dx)
                {
                    return true;
                }
                return false;
            }
            case 6:
            {
                if (dx > 0)
                {
                    return true;
                }
                return false;
            }
            case 7:
            {
                if (dy > -dx)
                {
                    return true;
                }
                return false;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * True when the point lies right of a racer heading dir: heading 0 has its right at dx > 0,
     * heading 2 at dy > 0.
     */
    public final boolean isOnRight(final int px, final int py, final int dir)
    {
        final int dx = px - posX;
        final int dy = py - posY;
        switch (dir)
        {
            case 0:
            {
                if (dx > 0)
                {
                    return true;
                }
                return false;
            }
            case 1:
            {
                if (dy > -dx)
                {
                    return true;
                }
                return false;
            }
            case 2:
            {
                if (dy > 0)
                {
                    return true;
                }
                return false;
            }
            case 3:
            {
                if (dy > dx)
                {
                    return true;
                }
                return false;
            }
            case 4:
            {
                if (dx < 0)
                {
                    return true;
                }
                return false;
            }
            case 5:
            {
                if (dy < -dx)
                {
                    return true;
                }
                return false;
            }
            case 6:
            {
                if (dy < 0)
                {
                    return true;
                }
                return false;
            }
            case 7:
            {
                if (dy < dx)
                {
                    return true;
                }
                return false;
            }
            default:
            {
                return false;
            }
        }
    }

    // maps a vector to one of eight directions (0 = up, clockwise)
    public static int direction(final int dx,
                                 final int dy)
    {
        if (dx == 0)
        {
            if (dy > 0)
            {
                return 4;
            }
            return 0;
        }
        else if (dy == 0)
        {
            if (dx > 0)
            {
                return 2;
            }
            return 6;
        }
        else
        {
            // slope is |dy/dx| times 256: 618 or more counts as vertical, 106 or less as
            // horizontal, between as diagonal. Example: dx 256, dy 256 gives 256 and direction 3;
            // dx 100, dy 700 gives 1792 and direction 4.
            int slope = (dy << 8) / dx;
            if (slope < 0)
            {
                slope = -slope;
            }
            if (slope >= 618)
            {
                if (dy > 0)
                {
                    return 4;
                }
                return 0;
            }
            else if (slope <= 106)
            {
                if (dx > 0)
                {
                    return 2;
                }
                return 6;
            }
            else if (dx > 0)
            {
                if (dy > 0)
                {
                    return 3;
                }
                return 1;
            }
            else
            {
                if (dy > 0)
                {
                    return 5;
                }
                return 7;
            }
        }
    }

    /**
     * Signed shortest turn between headings, in -3 to 4, positive clockwise. Example: 7 to 1 is -6
     * + 8 = 2; 1 to 7 is 6 - 8 = -2; 0 to 4 and 4 to 0 both give 4.
     */
    public static int turnDelta(final int from, final int to)
    {
        final int delta = to - from;
        if (delta > 4)
        {
            return delta - 7 - 1;
        }
        else if (delta < -3)
        {
            return delta + 7 + 1;
        }
        return delta;
    }

    /**
     * Same heading or one step apart, including across the 7/0 wrap.
     */
    public static boolean isAdjacent(final int from, final int to)
    {
        final int delta = to - from;
        return delta == 0 || delta == 1 || delta == -1 || delta == 7 || delta == -7;
    }

    /**
     * Within two steps either way, across the wrap too: 0 to 6 is a delta of 6, which passes.
     */
    private static boolean isNearDir(final int from, final int to)
    {
        final int delta = to - from;
        return (delta < 3 && delta > -3) || delta > 5 || delta < -5;
    }

    // writes a vector of the given length in the given direction into vecX/vecY
    public static void dirVector(final int length, final int dir)
    {
        switch (dir)
        {
            case 0:
            {
                Racer.vecX = 0;
                Racer.vecY = -length;
                break;
            }
            case 2:
            {
                Racer.vecX = length;
                Racer.vecY = 0;
                break;
            }
            case 6:
            {
                Racer.vecX = -length;
                Racer.vecY = 0;
                break;
            }
            case 4:
            {
                Racer.vecX = 0;
                Racer.vecY = length;
                break;
            }
            case 1:
            {
                // Diagonals scale each axis by 362/512: length 1024 gives 724 on each.
                Racer.vecX = (length * 362 >> 9);
                Racer.vecY = -Racer.vecX;
                break;
            }
            case 3:
            {
                Racer.vecX = (length * 362 >> 9);
                Racer.vecY = Racer.vecX;
                break;
            }
            case 5:
            {
                Racer.vecX = -(length * 362 >> 9);
                Racer.vecY = -Racer.vecX;
                break;
            }
            case 7:
            {
                Racer.vecX = -(length * 362 >> 9);
                Racer.vecY = Racer.vecX;
                break;
            }
        }
    }

    /**
     * Scales (dx, dy) to length using GameCanvas.distance; a zero vector gives zero. Example:
     * length 1000 on (3000, 4000) gives (600, 800) when distance returns 5000.
     */
    public static void scaleVector(final int length, final int dx, final int dy)
    {
        final int dist = GameCanvas.distance(dx, dy);
        if (dist == 0)
        {
            Racer.vecX = 0;
            Racer.vecY = 0;
            return;
        }
        Racer.vecX = length * dx / dist;
        Racer.vecY = length * dy / dist;
    }

    /**
     * dirVector rescaled to length * speedScale / 256, measured with quickLength as runStep does
     * for runs.
     */
    private static void scaledVector(final int length, final int dir)
    {
        dirVector(length, dir);
        final int scaled = length * GameCanvas.speedScale >> 8;
        final int current = GameCanvas.quickLength(Racer.vecX, Racer.vecY);
        if (current != 0)
        {
            Racer.vecX = Racer.vecX * scaled / current;
            Racer.vecY = Racer.vecY * scaled / current;
        }
    }

    /**
     * True deep in the attacked end, x at least 47104 toward it, and wide, y at least 21504 either
     * side.
     */
    private boolean inCrossZone()
    {
        final boolean deep = team.attacksRight ? (posX >= 47104) : (posX <= -47104);
        return deep && (posY >= 21504 || posY <= -21504);
    }

    /**
     * Sets up a standalone minigame racer: collision box, sheet 0, outfield seat 1, facing toward
     * y 0, and speeds from the given run speed the way applyForm does.
     */
    private void initChaser(final int speed)
    {
        collisionMode = 0;
        velX = 0;
        velY = 0;
        boundX1  = -11;
        boundY1    = -28;
        boundX2   = 13;
        boundY2 = 6;
        animation    = SpriteSheet.sheets[0];
        seat      = 1;
        facing        = ((posY > 0) ? 0 : 4);
        targetFacing        = facing;
        this.runSpeed = speed;
        arriveRadius = this.runSpeed;
        ballSpeed      = this.runSpeed - 256;
        slowSpeed       = this.runSpeed / 3;
    }

    /**
     * Creates the runner once, at a random x on the line y ±88576, in the team whose controller is
     * 0 (home when both are).
     */
    public static void spawnRunner()
    {
        if (Racer.runner != null)
        {
            return;
        }
        final Racer created = new Racer();
        created.posX  = GameCanvas.randomRange(-67584, 67584);
        created.posY = ((GameCanvas.randomRange(0, 1) == 0) ? 88576 : -88576);
        created.initChaser(1280);
        created.typeId         = 1000;
        if (Session.home.controller == 0)
        {
            created.team = Session.home;
            created.opponents = Session.away;
        }
        else
        {
            created.team = Session.away;
            created.opponents = Session.home;
        }
        Racer.runner = created;
        Racer.runnerCaught = false;
    }

    /**
     * Adds up to six chasers on the runner's opposing team along y ±85760 on the runner's side,
     * 3840 apart: the first 3840 left of the runner, the second level with it.
     */
    public static void spawnChaser()
    {
        if (Racer.chaserCount >= 6)
        {
            return;
        }
        final Racer created = new Racer();
        created.posX     = Racer.runner.posX + ((Racer.chaserCount - 1) * 15 << 8);
        created.posY    = ((Racer.runner.posY > 0) ? 85760 : -85760);
        created.initChaser(1024);
        created.typeId = 1001;
        created.team      = Racer.runner.opponents;
        created.opponents = Racer.runner.team;
        Racer.chasers[Racer.chaserCount++] = created;
    }

    /**
     * Drops the runner and every chaser slot.
     */
    public static void clearMinigame()
    {
        Racer.runner  = null;
        for (int idx = 0; idx < 6; idx++)
        {
            Racer.chasers[idx]      = null;
        }
        Racer.chaserCount  = 0;
        Racer.tagTarget = null;
    }

    /**
     * Clears every tag on both teams and sets tagStreak to -1.
     */
    public static void resetTags()
    {
        for (int team = 0; team < 2; team++)
        {
            for (int idx = 0; idx < 11; idx++)
            {
                Session.teams[team].players[idx].tagged = false;
            }
        }
        Racer.tagStreak = -1;
    }

    /**
     * Adds tags plus a time bonus to the runner's team score: timeLeft 1200 gives (60 - 60) / 10 =
     * 0, 600 gives 3, 0 gives 6.
     */
    public static void updateBonus()
    {
        if (Racer.runner != null)
        {
            final int timeBonus = (60 - Session.timeLeft * 50 / 1000) / 10;
            Racer.bonusScore = Racer.tagCount + timeBonus;
            Racer.runner.team.addScore(Racer.bonusScore);
        }
    }

    /**
     * Resets counters, sets 1200 time, gives control to the runner and walks it to y ±43008 on its
     * own side; followIndex carries that y and followMode 10 lets updateMinigame spot the arrival.
     */
    public static void startMinigame()
    {
        Racer.tagStreak = 0;
        Racer.tagCount = 0;
        GameCanvas.refreshHud();
        Racer.tagTarget = null;
        Session.timeLeft = 1200;
        Racer.bonusScore = 0;
        Racer.runner.takeControl();

        Racer.runner.followMode = 10;
        Racer.runner.followIndex =((Racer.runner.posY > 0) ? 43008 : -43008);
        Racer.runner.moveTo(Racer.runner.posX, Racer.runner.followIndex);
    }

    // shoves another on-screen racer aside when this one runs into it
    private void pushAside(final Racer other)
    {
        if (!onScreen || pushed)
        {
            return;
        }
        if (!other.onScreen || other.pushed || other == this)
        {
            return;
        }
        final int heading = this.facing;
        // Only racers within 2560 and at most one step off this racer's heading are shoved: they
        // move 512 toward the side they are on, lose their velocity and are marked pushed, while
        // this racer goes on 512 along its heading.
        if (GameCanvas.quickLength(other.posX - this.posX, other.posY - this.posY) <= 2560 && Math.abs(turnDelta(direction(other.posX - this.posX, other.posY - this.posY), heading)) <= 1)
        {
            final int start = heading;
            int sideDir;
            if (this.isOnRight(other.posX - other.velX, other.posY - other.velY, heading))
            {
                sideDir = (start + 1 & 0x7);
            }
            else
            {
                sideDir = (start - 1 & 0x7);
            }
            dirVector(512, sideDir);
            other.velX = 0;
            other.velY = 0;
            other.posX += Racer.vecX;
            other.posY += Racer.vecY;
            other.pushed = true;
            dirVector(512, heading);
            this.velX = Racer.vecX;
            this.velY = Racer.vecY;
            this.needsHeading = true;
            other.needsHeading = true;
        }
    }

    /**
     * Lets the runner and then each chaser shove every team player and every chaser; pushed flags,
     * cleared by updateDistances, limit each racer to one shove per update.
     */
    private static void separateAll()
    {
        for (int idx = 0; idx < 11; idx++)
        {
            Racer.runner.pushAside(Session.home.players[idx]);
            Racer.runner.pushAside(Session.away.players[idx]);
        }
        for (int chaser = 0; chaser < Racer.chaserCount; chaser++)
        {
            for (int other = 0; other < Racer.chaserCount; other++)
            {
                Racer.chasers[chaser].pushAside(Racer.chasers[other]);
            }
            for (int idx = 0; idx < 11; idx++)
            {
                Racer.chasers[chaser].pushAside(Session.home.players[idx]);
                Racer.chasers[chaser].pushAside(Session.away.players[idx]);
            }
        }
    }

    /**
     * Refreshes chaser distances and clears the pushed flags of the runner and chasers.
     */
    private static void updateDistances()
    {
        if (Racer.runner == null)
        {
            return;
        }
        for (int idx = 0; idx < Racer.chaserCount; idx++)
        {
            Racer.chaserDist[idx] = GameCanvas.distance(Racer.chasers[idx].posX - Racer.runner.posX, Racer.chasers[idx].posY - Racer.runner.posY);
            Racer.chasers[idx].pushed = false;
        }
        Racer.runner.pushed = false;
    }

    /**
     * Per-tick minigame driver by phase: 14 walks the runner to its start line then turns it and
     * plays its intro; 15 ends the game on 22 tags, time out or the runner leaving the pitch,
     * moves lagging chasers and steers chasers every fourth tick; 16 stops everyone.
     */
    public static void updateMinigame()
    {
        if (Session.phase == 14)
        {
            updateDistances();
            separateAll();
            if (Racer.runner.followMode == 10 && Racer.runner.arrived)
            {
                Racer.runner.followMode =
                        -1;
                Racer.runner.targetFacing           =
                        5;
                Racer.runner.order =
                        101;
            }
        }
        else if (Session.phase == 15)
        {
            final boolean outside = Racer.runner.posX < -135168 || Racer.runner.posX > 135168 || Racer.runner.posY < -86016 || Racer.runner.posY > 86016;
            if (Racer.tagStreak == 22 || Session.timeLeft <= 0 || outside)
            {
                Session.endMinigame();
                return;
            }
            updateDistances();
            for (int idx = 0; idx < Racer.chaserCount; idx++)
            {
                // A chaser off screen, over 23040 away and behind the runner is moved to a point
                // just past the screen edge the runner faces, when that point is on the pitch.
                if (!Racer.chasers[idx].onScreen && Racer.chaserDist[idx] > 23040 && Racer.runner.isBehind(Racer.chasers[idx].posX, Racer.chasers[idx].posY))
                {
                    switch (Racer.runner.facing)
                    {
                        case 0:
                        case 6:
                        case 7:
                        {
                            GameCanvas.screenToField(GameCanvas.viewX - 20, GameCanvas.viewY + 88);
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        {
                            GameCanvas.screenToField(GameCanvas.viewX + 132 + 20, GameCanvas.viewY + 88);
                            break;
                        }
                        case 1:
                        {
                            GameCanvas.screenToField(GameCanvas.viewX + 66, GameCanvas.viewY - 20);
                            break;
                        }
                        case 5:
                        {
                            GameCanvas.screenToField(GameCanvas.viewX + 66, GameCanvas.viewY + 176 + 20);
                            break;
                        }
                    }
                    // Bounds ±528 by ±336, shifted left 8 when stored, equal the ±135168 by ±86016
                    // limits used above.
                    final boolean onPitch=( GameCanvas.fieldX >= -528 && GameCanvas.fieldX <= 528 && GameCanvas.fieldY >= -336 && GameCanvas.fieldY <= 336);
                    if (onPitch)
                    {
                        Racer.chasers[idx].posX = GameCanvas.fieldX << 8;
                        Racer.chasers[idx].posY = GameCanvas.fieldY << 8;
                        Racer.chaserDist[idx] = GameCanvas.distance(Racer.chasers[idx].posX - Racer.runner.posX, Racer.chasers[idx].posY - Racer.runner.posY);
                    }
                }
                if ((Session.tick & 0x3) == 0x0)
                {
                    // Within 2048 the chaser catches the runner and within 12800 runs straight at
                    // it; farther away chasers 1 to 3 aim 10240 ahead of the runner, one step
                    // clockwise and one step anticlockwise of its heading, and the rest run
                    // straight at it.
                    if (Racer.chaserDist[idx] < 2048)
                    {
                        Racer.chasers[idx].catchRunner();
                    }
                    else if (Racer.chaserDist[idx] < 12800)
                    {
                        Racer.chasers[idx].moveTo(Racer.runner.posX, Racer.runner.posY);
                    }
                    else
                    {
                        switch (idx)
                        {
                            case 1:
                            {
                                Racer.dirVector(10240, Racer.runner.facing);
                                Racer.chasers[idx].moveTo(Racer.runner.posX + Racer.vecX,
                                        Racer.runner.posY + Racer.vecY);
                                break;
                            }
                            case 2:
                            {
                                Racer.dirVector(10240, Racer.runner.facing + 1 & 0x7);
                                Racer.chasers[idx].moveTo(Racer.runner.posX + Racer.vecX,
                                        Racer.runner.posY + Racer.vecY);
                                break;
                            }
                            case 3:
                            {
                                Racer.dirVector(10240, Racer.runner.facing + 7 & 0x7);
                                Racer.chasers[idx].moveTo(Racer.runner.posX + Racer.vecX,
                                        Racer.runner.posY + Racer.vecY);
                                break;
                            }
                            default:
                            {
                                Racer.chasers[idx].moveTo(Racer.runner.posX, Racer.runner.posY);
                                break;
                            }
                        }
                    }
                }
            }
            separateAll();
        }
        else if (Session.phase == 16)
        {
            Racer.runner.stop(false);
            for (int idx = 0; idx < Racer.chaserCount; idx++)
            {
                Racer.chasers[idx].stop(false);
            }
        }
    }

    /**
     * Phase 15 control of the runner or a chaser: directions run it, a chaser that would leave
     * ±137728 by ±88576 is stopped fully. Key 256 tags at once; otherwise the first untagged racer
     * within 7680 that faces this racer within one step is tagged, the runner's opponents checked
     * before its own team.
     */
    private void minigameInput()
    {
        if (Session.phase != 15)
        {
            return;
        }
        if (order == 1 || order == 0)
        {
            int dir = -1;
            for (int bit = 0; bit <= 7; bit++)
            {
                if (GameCanvas.keyHeld(1 << bit))
                {
                    dir = (bit + 1 & 0x7);
                }
            }
            if (dir != -1)
            {
                dirVector(runSpeed, dir);
                final int nextX = posX + Racer.vecX;
                final int nextY = posY + Racer.vecY;
                if (this.typeId == 1001 && (nextX < -137728 || nextX > 137728 || nextY < -88576 || nextY > 88576))
                {
                    stop(true);
                }
                else
                {
                    runInDirection(dir);
                }
            }
            else
            {
                stop(false);
            }
        }
        if (GameCanvas.keyHit(256))
        {
            startTag();
            return;
        }
        if (Racer.tagTarget == null)
        {
            for (int idx = 0; idx < 11; idx++)
            {
                final Racer candidate = Racer.runner.opponents.players[idx];
                if (!candidate.tagged && GameCanvas.quickLength(posX - candidate.posX, posY - candidate.posY) <= 7680 && Math.abs(turnDelta(candidate.facing, direction(posX - candidate.posX, posY - candidate.posY))) < 2)
                {
                    Racer.tagTarget = candidate;
                    break;
                }
            }
            if (Racer.tagTarget == null)
            {
                for (int idx = 0; idx < 11; idx++)
                {
                    final Racer candidate = Racer.runner.team.players[idx];
                    if (!candidate.tagged && GameCanvas.quickLength(posX - candidate.posX, posY - candidate.posY) <= 7680 && Math.abs(turnDelta(candidate.facing, direction(posX - candidate.posX, posY - candidate.posY))) < 2)
                    {
                        Racer.tagTarget = candidate;
                        break;
                    }
                }
            }
            if (Racer.tagTarget != null)
            {
                startTag();
            }
            return;
        }
    }

    /**
     * Starts a tag: order 102 makes act() run tagStep next. A target is marked tagged and its card
     * shown, this racer turns to it when more than one step off, and tagStreak and tagCount go up.
     */
    private void startTag()
    {
        order = 102;
        if (Racer.tagTarget != null)
        {
            Racer.tagTarget.tagged = true;
            GameCanvas.showCard(GameCanvas.playerCards[Racer.tagTarget.seat]);
            final int dir = direction(Racer.tagTarget.posX - posX, Racer.tagTarget.posY - posY);
            if (Math.abs(turnDelta(facing, dir)) > 1)
            {
                targetFacing = dir;
            }
            ++Racer.tagStreak;
            GameCanvas.refreshHud();
            tagCount += 1;
        }
        if (controlled)
        {
            GameCanvas.eventDeadline = GameCanvas.clock + 10;
            Game.announcer.announce(4, true);
        }
    }

    private void tagStep()
    {
        state = 102;
        velY = 0;
        velX = 0;
        setAction(201);
    }

    /**
     * Order 103 makes act() run caughtStep, which ends the minigame.
     */
    private void catchRunner()
    {
        order = 103;
        if (controlled)
        {
            GameCanvas.eventDeadline = GameCanvas.clock + 10;
            Game.announcer.announce(4, true);
        }
    }

    /**
     * Freezes the catcher in anim 14, marks the runner caught, drops control and ends the
     * minigame.
     */
    private void caughtStep()
    {
        state = 103;
        velY = 0;
        velX = 0;
        setAction(14);
        Racer.runnerCaught = true;
        Racer.controlledRacer  = null;
        Session.endMinigame();
    }

    /**
     * Plays intro pose 201 for the runner; any other racer goes idle.
     */
    private void tagIntroStep()
    {
        this.state = 101;
        if (this.typeId != 1000)
        {
            this.resetIdle();
            return;
        }
        this.setAction(201);
    }

    /**
     * The arrays hold two receivers and six chasers.
     */
    static
    {
        Racer.lastTackler = null;
        Racer.inputCharge = 0;
        Racer.receivers = new Racer[2];
        Racer.chasers = new Racer[6];
        Racer.chaserDist  = new int[6];
        Racer.chaserCount    = 0;
        Racer.tagTarget             = null;
        Racer.runnerCaught       = false;
        Racer.tagCount              = 0;
        Racer.bonusScore              = 0;
        Racer.tagStreak              = 0;
    }
}
