/**
 * One team of eleven, and in its statics the state of the match: the phase, the restart being
 * taken and the marks that the footballers' orders read (support, pass and run points).
 */
public final class Session
{
    public static Session[] teams;
    public static Session home;
    public static Session away;
    public static int phase;
    public static int tick;
    public static int stage;
    public static int leftTeam;
    public static Racer setPieceTaker;
    public static boolean setPieceLive;
    public static boolean collisionsOn;
    public static boolean goalPending;
    public static int supportX;
    public static int supportY;
    public static int passX;
    public static int passY;
    public static int runX;
    public static int runY;
    public static Racer markedRacer;
    public static boolean divePending;
    public static int diveSide;
    public static long cpuDelay;
    public static boolean cpuReady;
    public static int timeLeft;
    /**
     * -1 while nobody has scored.
     */
    public static int scorerTeam = -1;
    public static int scorerSeat = -1;
    public static int scorerGoals;

    // The restart being taken: its type (awardSetPiece), side and spot, and the ticks it has run.
    private static int restartType;
    private static int restartTeam;
    private static int restartX;
    private static int restartY;
    private static int restartTicks;
    private static int restartDir;

    // Kick-off shape of a side attacking right, in whole units: the keeper, four defenders, four
    // midfielders and two forwards (seats 9 and 10, who kick off).
    private static final int[] SHAPE_X = {-500, -360, -360, -360, -360, -190, -190, -190, -190, -40, -8};
    private static final int[] SHAPE_Y = {0, -210, -70, 70, 210, -210, -70, 70, 210, 60, 0};
    // Forwards (2 and 3) make runs; the others hold their lines.
    private static final int[] ROLES = {0, 1, 1, 1, 1, 4, 4, 4, 4, 2, 3};

    public Racer[] players = new Racer[11];
    public Racer keeper;
    public int index;
    public int controller;
    public boolean attacksRight;
    public int tactic = 1;
    public int goals;
    public int points;

    /**
     * Requires teams to hold both sides and players to be filled; index is 0 or 1, and seat 0 is
     * the keeper.
     */
    public final void init(final int index)
    {
        this.index = index;
        // The home side is the human's, the away side the computer's.
        controller = index;
        attacksRight = index == 0;
        // Only the home side attacks right, so leftTeam is set only by index 0.
        if (attacksRight)
        {
            leftTeam = index;
        }
        keeper = players[0];
        goals = 0;
        points = 0;
        for (int seat = 0; seat < 11; seat++)
        {
            final Racer racer = players[seat];
            racer.seat = seat;
            racer.team = this;
            racer.opponents = teams[1 - index];
            racer.role = ROLES[seat];
            racer.animation = SpriteSheet.sheets[0];
            racer.loadStats();
            racer.facing = attacksRight ? 2 : 6;
            racer.stop(true);
        }
    }

    public final void arrange(final int seat, final int tactic)
    {
        // The marking point lies between the opponent and the own goal, tighter for a higher
        // tactic.
        final Racer opponent = teams[1 - index].players[seat];
        // The length falls by 2048 per tactic: tactic 0 gives 6144, 1 gives 4096, 2 gives 2048.
        // The vector points from the opponent toward the centre of the own goal line.
        Racer.scaleVector(6144 - tactic * 2048, forwardX(-135168) - opponent.posX, -opponent.posY);
        supportX = opponent.posX + Racer.vecX;
        supportY = opponent.posY + Racer.vecY;
    }

    public final void callFor(final int seat)
    {
        // The runner closes down the holder from the goal side, 1024 in front of him.
        final Game target = Racer.ballHolder != null ? (Game) Racer.ballHolder : Game.ball;
        Racer.scaleVector(1024, forwardX(-135168) - target.posX, -target.posY);
        runX = target.posX + Racer.vecX;
        runY = target.posY + Racer.vecY;
    }

    public final boolean inOwnBox(final int x, final int y)
    {
        // The penalty area reaches 165 units out from the goal line and 201 either side.
        return forwardX(x) <= -92928 && y >= -51456 && y <= 51456;
    }

    public final int forwardX(final int x)
    {
        return attacksRight ? x : -x;
    }

    public final void addScore(final int n)
    {
        points += n;
    }

    public final void penalize(final int n)
    {
        points -= n;
    }

    /** The side's play in one tick of open play, for every footballer not under the keys. */
    public final void play()
    {
        final Racer holder = Racer.ballHolder;
        final boolean ours = holder != null && holder.team == this;
        playKeeper(holder);
        // A receiver not under the keys runs to where the ball comes down.
        final Racer receiver = Racer.receivers[index];
        if (receiver != null && !receiver.controlled && receiver.state <= 1 && (tick & 3) == 0)
        {
            receiver.moveTo(Game.ball.targetX, Game.ball.targetY);
        }
        // Without the ball the computer sends its footballer nearest the ball to it, or to the
        // holder, whom he tackles in range.
        Racer presser = null;
        if (controller == 1 && !ours && receiver == null)
        {
            presser = Racer.nearestToBall(index, false);
            press(presser, holder);
        }
        if (controller == 0 && !ours)
        {
            markedRacer = null;
        }
        // Seat 0 is left out; playKeeper runs the keeper.
        for (int seat = 1; seat < 11; seat++)
        {
            final Racer racer = players[seat];
            if (racer != presser)
            {
                // The presser keeps role 7, which press set.
                racer.role = ROLES[seat];
            }
            if (racer.controlled || racer == holder || racer.receiving || racer == presser || racer.state > 1)
            {
                continue;
            }
            // Defending, the defenders and midfielders mark the opponent nearest their place.
            if (holder != null && !ours && racer.role != 2 && racer.role != 3)
            {
                if (racer.followMode != 0)
                {
                    racer.follow(nearestOpponent(racer));
                }
                continue;
            }
            if (racer.followMode == 0)
            {
                racer.unfollow();
            }
            // Adding the seat staggers the footballers over eight ticks, so each gets a new place
            // every eighth tick but not all on the same one.
            if (((tick + seat) & 7) == 0)
            {
                keepPlace(racer, ours);
            }
        }
        if (ours && controller == 1 && holder.seat != 0 && holder.state <= 1 && (tick & 3) == 0 && Racer.holdTicks > 4)
        {
            playHolder(holder);
        }
    }

    // The keeper stands on his line between the ball and the goal's centre, and dives at a loose
    // ball that will reach him on target.
    private void playKeeper(final Racer holder)
    {
        if (keeper.hasBall)
        {
            // A computer keeper holding the ball throws it long after a short wait.
            if (controller == 1 && keeper.state == 8 && Racer.holdTicks == 40)
            {
                keeper.findTarget(attacksRight ? 2 : 6, 3);
                keeper.orderLongPass(Racer.pickX, Racer.pickY, 7680);
            }
            return;
        }
        if (keeper.controlled || keeper.state > 1)
        {
            return;
        }
        // forwardX(velX) < 0 already means velX is not zero, so the && order guards the division
        // that estimates the ticks until the ball reaches the keeper's x; he dives only with 6 or
        // fewer left.
        if (holder == null && forwardX(Game.ball.velX) < 0 && Racer.looseX == keeper.posX && Racer.looseY > -10240 && Racer.looseY < 10240 && Racer.looseZ < 12288 && (keeper.posX - Game.ball.posX) / Game.ball.velX <= 6)
        {
            keeper.orderDive();
            return;
        }
        if ((tick & 7) == 0)
        {
            // The keeper stands 12 units off his line, and moves along it at a fifth of the ball's
            // y, capped at 20 units either side: ball at y 20480 puts him at 4096.
            final int x = forwardX(-135168 + 3072);
            final int y = GameCanvas.clamp(Game.ball.posY / 5, -5120, 5120);
            if (GameCanvas.distance(keeper.posX - x, keeper.posY - y) > 1024)
            {
                keeper.moveTo(x, y);
            }
            else if (keeper.facing != (attacksRight ? 2 : 6))
            {
                keeper.face(attacksRight ? 2 : 6);
            }
        }
    }

    private void press(final Racer presser, final Racer holder)
    {
        presser.role = 7;
        if (presser.state > 1)
        {
            return;
        }
        if (holder != null && holder.team != this && presser.ballDist <= 3584)
        {
            // A slide is chosen only when randomRange(0, 4) returns 0 and the ball is within 3072;
            // otherwise a tackle within 3584.
            if (GameCanvas.randomRange(0, 4) == 0 && presser.ballDist <= 3072)
            {
                presser.orderSlide();
            }
            else
            {
                presser.orderTackle();
            }
        }
        else if ((tick & 3) == 0)
        {
            if (holder == null)
            {
                presser.moveTo(Game.ball.targetX, Game.ball.targetY);
            }
            else
            {
                callFor(presser.seat);
                presser.moveTo(runX, runY);
            }
        }
    }

    private int nearestOpponent(final Racer racer)
    {
        int best = 1;
        int bestDist = Integer.MAX_VALUE;
        final Session other = teams[1 - index];
        for (int seat = 1; seat < 11; seat++)
        {
            final int dist = GameCanvas.distance(other.players[seat].posX - forwardX(SHAPE_X[racer.seat] << 8), other.players[seat].posY - (SHAPE_Y[racer.seat] << 8));
            if (dist < bestDist)
            {
                bestDist = dist;
                best = seat;
            }
        }
        return best;
    }

    // A place in the shape that moves with the ball; attacking, the forwards run ahead of it up
    // to the offside line.
    private void keepPlace(final Racer racer, final boolean ours)
    {
        final int seat = racer.seat;
        final int ballAhead = forwardX(Game.ball.posX);
        // The shape is squeezed to 3/5 and shifted by half the ball's advance, plus 50 units when
        // in possession or less 20 when not. A seat-5 midfielder (-190 units) with the ball at 0
        // and in possession: -29184 + 12800 = -16384.
        int ahead = (SHAPE_X[seat] << 8) * 3 / 5 + ballAhead / 2 + (ours ? 12800 : -5120);
        int y = (SHAPE_Y[seat] << 8) * 4 / 5 + Game.ball.posY / 4;
        final boolean run = ours && (racer.role == 2 || racer.role == 3);
        if (run)
        {
            // Runners stay 512 (2 units) short of the offside line, and at most 100 units ahead of
            // the ball.
            ahead = Math.min(ballAhead + 25600, offsideLine() - 512);
        }
        ahead = GameCanvas.clamp(ahead, -126976, 126976);
        y = GameCanvas.clamp(y, -81920, 81920);
        final int x = forwardX(ahead);
        // Places within 2560 (10 units) are not re-ordered, which stops small jitters in the
        // target.
        if (GameCanvas.distance(racer.posX - x, racer.posY - y) > 2560)
        {
            racer.moveTo(x, y);
            // The human's forward on a run is the one his pass key finds.
            if (run && controller == 0 && racer.role == 2 && forwardX(x) > forwardX(Racer.ballHolder.posX))
            {
                markedRacer = racer;
                passX = x;
                passY = y;
            }
        }
    }

    // The second-last opponent's place, measured toward the attacked goal.
    private int offsideLine()
    {
        int last = Integer.MIN_VALUE;
        int secondLast = Integer.MIN_VALUE;
        final Session other = teams[1 - index];
        for (int seat = 0; seat < 11; seat++)
        {
            final int back = forwardX(other.players[seat].posX);
            if (back > last)
            {
                // The old maximum moves down to second place; a value equal to the maximum falls
                // to the else branch and becomes second.
                secondLast = last;
                last = back;
            }
            else if (back > secondLast)
            {
                secondLast = back;
            }
        }
        // Clamped at 0, the line never sits in the attackers' own half. Equal places both count,
        // so two opponents level give that shared value.
        return Math.max(secondLast, 0);
    }

    // The computer's holder shoots in range, passes when closed down or now and then, and
    // otherwise runs at goal.
    private void playHolder(final Racer holder)
    {
        if (holder.inShootingRange())
        {
            holder.orderShot(GameCanvas.randomRange(0, 5120));
            return;
        }
        boolean closed = false;
        final Session other = teams[1 - index];
        for (int seat = 0; seat < 11; seat++)
        {
            final Racer opponent = other.players[seat];
            // Closed down means an opponent within 5120 (20 units) and standing goal-side of the
            // holder.
            closed |= GameCanvas.distance(opponent.posX - holder.posX, opponent.posY - holder.posY) < 5120 && forwardX(opponent.posX) > forwardX(holder.posX);
        }
        if (closed || GameCanvas.randomRange(0, 24) == 0)
        {
            final int forward = attacksRight ? 2 : 6;
            // Directions wrap in eight: attacking right tries 2, 1, 3, 0, 4; attacking left 6, 5,
            // 7, 4, 0.
            final int[] tries = {forward, forward - 1 & 7, forward + 1 & 7, forward - 2 & 7, forward + 2 & 7};
            // All five directions are tried for a short pass (mode 0) before any for a long one
            // (mode 1).
            for (int mode = 0; mode < 2; mode++)
            {
                for (int idx = 0; idx < tries.length; idx++)
                {
                    if (holder.findTarget(tries[idx], mode))
                    {
                        if (mode == 0)
                        {
                            holder.orderPass(Racer.pickX, Racer.pickY);
                        }
                        else
                        {
                            holder.orderLongPass(Racer.pickX, Racer.pickY, 7680);
                        }
                        players[Racer.pickIndex].markReceiver();
                        return;
                    }
                }
            }
        }
        final int ahead = Math.min(forwardX(holder.posX) + 20480, 126976);
        // He drifts a third of the way toward the centre line each time, e.g. y 30720 becomes
        // 20480.
        holder.moveTo(forwardX(ahead), holder.posY - holder.posY / 3);
    }

    public static void awardSetPiece(final int type, final int team, final int x, final int y)
    {
        GameCanvas.resetBall();
        Racer.markedReceiver = null;
        markedRacer = null;
        setPieceLive = false;
        restartType = type;
        restartTeam = team;
        restartX = x;
        restartY = y;
        restartTicks = 0;
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                teams[side].players[seat].stop(true);
            }
        }
        Game.announcer.announce(type == 1 ? 3 : 10 + type, true);
        GameCanvas.eventDeadline = GameCanvas.clock + 10;
        if (type == 1)
        {
            // A goal: the scorers celebrate (phase 3) before the walk back and the kick-off.
            phase = 3;
            stage = 0;
            return;
        }
        Game.holdBallAt(x, y);
        phase = 1;
        stage = 9;
        final Session side = teams[team];
        // The keeper takes a goal kick (type 4); a penalty (type 8) goes to seat 9; any other
        // restart to the outfield footballer nearest the spot.
        Racer taker = side.keeper;
        if (type == 8)
        {
            taker = side.players[9];
        }
        else if (type != 4)
        {
            int best = Integer.MAX_VALUE;
            for (int seat = 1; seat < 11; seat++)
            {
                final int dist = GameCanvas.distance(side.players[seat].posX - x, side.players[seat].posY - y);
                if (dist < best)
                {
                    best = dist;
                    taker = side.players[seat];
                }
            }
        }
        setPieceTaker = taker;
        // The taker walks to a point behind the ball, facing the goal he attacks (for a throw-in,
        // the pitch; for a corner, the penalty spot).
        final int dir = type == 3 ? (y > 0 ? 0 : 4) : type == 5 ? Racer.direction(side.forwardX(107008) - x, -y) : (side.attacksRight ? 2 : 6);
        restartDir = dir;
        Racer.dirVector(768, dir);
        // The taker walks to 768 (3 units) behind the ball, against the direction he will face.
        taker.moveTo(x - Racer.vecX, y - Racer.vecY);
        // Opponents stand 9.15 metres off the ball; in a penalty everyone but the keepers leaves the
        // area.
        collisionsOn = side.controller != 0;
        for (int team2 = 0; team2 < 2; team2++)
        {
            // Seats start at 1, so keepers keep their place except in a penalty.
            for (int seat = 1; seat < 11; seat++)
            {
                final Racer racer = teams[team2].players[seat];
                if (racer == taker)
                {
                    continue;
                }
                if (type == 8 && (teams[0].inOwnBox(racer.posX, racer.posY) || teams[1].inOwnBox(racer.posX, racer.posY)))
                {
                    // 86016 (336 units) is outside the 363-unit box edge.
                    racer.moveTo(x > 0 ? 86016 : -86016, racer.posY);
                }
                else if (team2 != team && GameCanvas.distance(racer.posX - x, racer.posY - y) < 23424)
                {
                    // Forcing a zero dy to 1 keeps the vector from being zero, so an opponent
                    // standing on the ball is still pushed 24576 (96 units) out, past the 23424
                    // (9.15 m) limit.
                    Racer.scaleVector(24576, racer.posX - x, racer.posY - y == 0 ? 1 : racer.posY - y);
                    racer.moveTo(GameCanvas.clamp(x + Racer.vecX, -133120, 133120), GameCanvas.clamp(y + Racer.vecY, -83968, 83968));
                }
            }
        }
        if (type == 8)
        {
            final Racer keeper = teams[1 - team].keeper;
            // The defending keeper goes to 768 (3 units) off the line of the goal at the ball's
            // end.
            keeper.moveTo(x > 0 ? 134400 : -134400, 0);
        }
    }

    /** Lines both sides up for a kick-off by team, the taker on the ball. */
    public static void kickOff(final int team)
    {
        placeShape(team, false);
        GameCanvas.resetBall();
        // Type 1 is not a throw-in, corner or goal kick, so offside applies after a kick-off.
        restartType = 1;
        restartTeam = team;
        restartX = 0;
        restartY = 0;
        restartTicks = 0;
        setPieceLive = false;
        // Seat 10 takes the kick-off from the centre spot.
        setPieceTaker = teams[team].players[10];
        restartDir = teams[team].attacksRight ? 2 : 6;
        collisionsOn = teams[team].controller != 0;
        phase = 1;
        stage = 9;
    }

    /** Puts each side in its kick-off shape for team: at once, or walking there (phase 102). */
    public static void placeShape(final int team, final boolean walk)
    {
        for (int side = 0; side < 2; side++)
        {
            final Session session = teams[side];
            for (int seat = 0; seat < 11; seat++)
            {
                final Racer racer = session.players[seat];
                int x = SHAPE_X[seat] << 8;
                int y = SHAPE_Y[seat] << 8;
                // The side that does not kick off keeps its forwards out of the centre circle.
                if (side != team && seat >= 9)
                {
                    x = -100 << 8;
                    y = seat == 9 ? -15360 : 15360;
                }
                x = session.forwardX(x);
                if (walk)
                {
                    racer.moveTo(x, y);
                }
                else
                {
                    racer.posX = x;
                    racer.posY = y;
                    racer.prevX = x;
                    racer.prevY = y;
                    racer.facing = session.attacksRight ? 2 : 6;
                    racer.stop(true);
                }
            }
        }
    }

    /** The match's restarts, once a tick before the footballers act. */
    public static void update()
    {
        ++tick;
        if (phase == 3)
        {
            // Stage counts up while the scorers celebrate; from 9 the celebration plays.
            if ((++restartTicks & 3) == 0 && stage < 12)
            {
                ++stage;
            }
            if (restartTicks > 60)
            {
                phase = 102;
                stage = 1;
                restartTicks = 0;
                placeShape(restartTeam, true);
            }
            return;
        }
        if (phase == 102)
        {
            boolean ready = true;
            for (int side = 0; side < 2; side++)
            {
                for (int seat = 0; seat < 11; seat++)
                {
                    ready &= teams[side].players[seat].isReady();
                }
            }
            // The kick-off comes when everyone is in place or after 200 ticks, whichever is first.
            if (ready || ++restartTicks > 200)
            {
                kickOff(restartTeam);
            }
            return;
        }
        if (phase == 0)
        {
            // The restart's kind counts until someone has the ball again (isOffside).
            if (Racer.ballHolder != null)
            {
                // restartType is cleared only once someone holds the ball, so a throw-in, corner
                // or goal kick stays exempt from offside for the whole flight of the ball.
                restartType = 0;
            }
            stage = 9;
            collisionsOn = false;
            setPieceTaker = null;
            return;
        }
        if (phase != 1 || setPieceTaker == null)
        {
            return;
        }
        final Racer taker = setPieceTaker;
        if (!taker.hasBall)
        {
            // Within 1024 (4 units) of the spot counts as arrived, even if not yet stopped.
            if (taker.isReady() || GameCanvas.distance(taker.posX - restartX, taker.posY - restartY) <= 1024)
            {
                taker.facing = restartDir;
                taker.stop(true);
                taker.gainBall();
                // Game.setPiece is set only for a throw-in.
                Game.setPiece = restartType == 3;
                restartTicks = 0;
            }
            return;
        }
        ++restartTicks;
        if (taker.team.controller == 0)
        {
            takeByKeys(taker);
        }
        else if (restartTicks == 20)
        {
            takeByComputer(taker);
        }
    }

    // The human's taker turns with the direction keys; pass and long pass play it, and the shoot
    // key charges a shot that handleInput plays once the key is let go.
    private static void takeByKeys(final Racer taker)
    {
        // Once the restart is played, setPieceLive shuts out further keys.
        if (setPieceLive || taker.state != 0)
        {
            return;
        }
        int dir = -1;
        for (int bit = 0; bit <= 7; bit++)
        {
            if (GameCanvas.keyHeld(1 << bit))
            {
                dir = bit + 1 & 7;
            }
        }
        // A penalty taker cannot turn.
        if (dir != -1 && restartType != 8)
        {
            taker.face(dir);
        }
        if (GameCanvas.keyHit(256))
        {
            taker.findTarget(taker.targetFacing, 0);
            playRestart(taker, Racer.pickX, Racer.pickY);
        }
        else if (GameCanvas.keyHit(512))
        {
            setPieceLive = true;
            Racer.inputState = 2;
            Racer.inputCharge = 4;
        }
        else if (GameCanvas.keyHit(1024))
        {
            setPieceLive = true;
            Racer.inputState = 3;
            Racer.inputCharge = 1;
        }
    }

    private static void takeByComputer(final Racer taker)
    {
        if (restartType == 8)
        {
            taker.orderShot(GameCanvas.randomRange(0, 7680));
            return;
        }
        final int[] tries = {restartDir, restartDir - 1 & 7, restartDir + 1 & 7, restartDir - 2 & 7, restartDir + 2 & 7};
        boolean found = false;
        for (int idx = 0; idx < tries.length && !found; idx++)
        {
            found = taker.findTarget(tries[idx], restartType == 4 ? 1 : 0);
        }
        if (!found)
        {
            // Nobody there: the ball goes the taker's way, into the pitch.
            taker.findTarget(restartDir, restartType == 4 ? 1 : 0);
        }
        if (restartType == 4)
        {
            taker.orderLongPass(Racer.pickX, Racer.pickY, 7680);
        }
        else
        {
            playRestart(taker, Racer.pickX, Racer.pickY);
        }
    }

    // A throw-in leaves the hands only as a long pass order (executeKick's set-piece branch).
    private static void playRestart(final Racer taker, final int x, final int y)
    {
        setPieceLive = true;
        if (restartType == 3)
        {
            taker.orderLongPass(x, y, 0);
        }
        else
        {
            taker.orderPass(x, y);
        }
    }

    public static void changePhase(final int next)
    {
        // The tag runner's intro ends with changePhase(3): the chase begins.
        if (phase == 14 && next == 3)
        {
            phase = 15;
            return;
        }
        phase = next;
    }

    public static void endMinigame()
    {
        if (phase != 15)
        {
            return;
        }
        phase = 16;
        Racer.updateBonus();
    }

    public static boolean isOffside(final Racer racer)
    {
        // Only a pass from a team-mate in open play, other than from a throw-in, corner or goal
        // kick, can find a receiver offside: in the opponents' half, ahead of the ball and of the
        // second-last opponent.
        final Racer passer = Racer.ballHolder != null ? Racer.ballHolder : Racer.lastHolder;
        if (passer == null || passer.team != racer.team || passer == racer)
        {
            return false;
        }
        if (restartType >= 3 && restartType <= 5)
        {
            return false;
        }
        final Session side = racer.team;
        final int ahead = side.forwardX(racer.posX);
        // A receiver in his own half, or not ahead of the passer, is never offside.
        if (ahead <= 0 || ahead <= side.forwardX(passer.posX))
        {
            return false;
        }
        return ahead > side.offsideLine();
    }
}
