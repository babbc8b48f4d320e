import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The canvas and its game loop: the start menu, input, one 50 ms tick of play, the drawing of the
 * pitch, objects and HUD, and the helpers that Game, Racer, Session and SpriteSheet share.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static long frameCount;
    public static int clock;
    public static int eventDeadline;
    public static int scene;
    public static int matchMode;
    public static int difficulty;
    public static int speedScale = 256;
    /**
     * The start of the aim cursor, the middle of the 83-123 sweep.
     */
    public static int aimCursor = 103;
    public static int viewX;
    public static int viewY;
    public static int screenX;
    public static int screenY;
    public static int fieldX;
    public static int fieldY;
    public static int[] teamStats = new int[154];
    public static String[][] squadCards = new String[2][11];
    public static String[] playerCards = new String[11];
    public static String[] texts;
    public static int[] basePalette = new int[768];
    /**
     * The indices into each side's stats row, and the order of the result screen's rows.
     */
    public static final int statPassAttempts = 0;
    public static final int statPassesCompleted = 1;
    public static final int statShots = 2;
    public static final int statShotsOnTarget = 3;
    public static final int statTackles = 4;
    public static final int statTacklesWon = 5;
    public static final int statFouls = 6;
    public static final int statOffsides = 7;
    public static int[][] stats = new int[2][8];

    static final int MENU = 0;
    static final int MATCH = 1;
    static final int RESULT = 2;
    static final int TAG = 3;
    static final int PENALTIES = 4;
    // A half lasts 600 clock units, 2400 ticks: two minutes of play shown as 45.
    static final int HALF_CLOCK = 600;
    private static final String[] MENU_ITEMS = {"Match", "Tag", "Penalties", "Exit"};
    /**
     * One seed gives the same sequence of random choices on every run.
     */
    private static final Random random = new Random(RealFootball.seed);
    private static int keysDown;
    private static int keysLatched;
    private static int heldBits;
    private static int hitBits;
    private static String card;
    private static long cardUntil;
    static int message = -1;
    private static int messageDeadline;
    private static boolean messageFlashes;
    private static String hudText = "";
    static int mode = MENU;
    private static int half;
    private static int endTicks;
    // The shoot-out: kicks taken by each side, the side kicking, the kick's stage and its ticks,
    // and the winner once one side cannot be caught (-1 before).
    static int[] kicksTaken = new int[2];
    static int kickSide;
    static int kickStage;
    private static int kickTicks;
    static int winner = -1;
    private static int menuIndex;
    private static int aimStep = 2;
    private static int[][] goalsBySeat = new int[2][11];
    private static Graphics graphics;

    public final void run()
    {
        try
        {
            loadResources();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        Game.announcer = this;
        // The loop ends once another canvas is the game, or when the sleep is interrupted.
        while (RealFootball.game == this)
        {
            final long start = System.currentTimeMillis();
            try
            {
                step();
            }
            catch (Exception e)
            {
                // A failing tick is printed and the loop carries on with the next one.
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // A tick slower than 50 ms gets no sleep, so play slows rather than skipping ticks.
            final long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    /** Reads the texts, the team stats and cards, and the sprite sheets. */
    public static void loadResources() throws Exception
    {
        final DataInputStream textStream = open("/texts.txt");
        final StringBuffer all = new StringBuffer();
        int c;
        while ((c = textStream.read()) != -1)
        {
            // Each byte becomes one char, so only single-byte text reads as written.
            all.append((char) c);
        }
        textStream.close();
        // Each line is "index=text"; the array is as long as the highest index needs.
        final String[] lines = split(all.toString(), '\n');
        int size = 0;
        for (int idx = 0; idx < lines.length; idx++)
        {
            final int eq = lines[idx].indexOf('=');
            if (eq > 0)
            {
                // The first pass only sizes the array. Lines without '=', or with '=' first, are
                // skipped, and an index that is not a number throws and ends the loading.
                size = Math.max(size, Integer.parseInt(lines[idx].substring(0, eq)) + 1);
            }
        }
        texts = new String[size];
        for (int idx = 0; idx < lines.length; idx++)
        {
            final int eq = lines[idx].indexOf('=');
            if (eq > 0)
            {
                // Where an index appears twice the later line wins. Indices no line names stay
                // null.
                texts[Integer.parseInt(lines[idx].substring(0, eq))] = lines[idx].substring(eq + 1).trim();
            }
        }
        final DataInputStream stats = open("/teams.bin");
        for (int idx = 0; idx < 154; idx++)
        {
            teamStats[idx] = stats.readUnsignedByte();
        }
        stats.close();
        for (int team = 0; team < 2; team++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                // Texts 20 to 41 hold the two squads' cards, so texts.txt must reach index 41.
                squadCards[team][seat] = texts[20 + team * 11 + seat];
            }
        }
        final DataInputStream sheetStream = open("/sheets.bin");
        SpriteSheet.sheets = new SpriteSheet[sheetStream.readUnsignedByte()];
        for (int idx = 0; idx < SpriteSheet.sheets.length; idx++)
        {
            SpriteSheet.sheets[idx] = new SpriteSheet();
            // Sheet 1 is the keeper file, whose frames carry a patch; image sheets are variant 2.
            SpriteSheet.sheets[idx].variant = idx == 0 ? 0 : idx == 1 ? 1 : 2;
            SpriteSheet.sheets[idx].read(sheetStream);
        }
        sheetStream.close();
    }

    private static DataInputStream open(final String name)
    {
        return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }

    private static String[] split(final String text, final char separator)
    {
        // n separators give n + 1 parts. Empty text gives one empty part, and a trailing separator
        // a trailing empty part.
        int count = 1;
        for (int idx = 0; idx < text.length(); idx++)
        {
            if (text.charAt(idx) == separator)
            {
                count++;
            }
        }
        final String[] parts = new String[count];
        int start = 0;
        for (int idx = 0; idx < count; idx++)
        {
            int end = text.indexOf(separator, start);
            if (end < 0)
            {
                end = text.length();
            }
            parts[idx] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Loads the level afresh and lines the sides up for the first kick-off. */
    public static void startMatch() throws Exception
    {
        loadLevel();
        half = 1;
        Session.kickOff(0);
        announce(11, true);
        eventDeadline = clock + 10;
        trackBall();
        // The mode changes last, so tick does nothing until the match is fully set up.
        mode = MATCH;
    }

    /** Tag: both squads on the pitch, the tags reset, and the runner running in (phase 14). */
    public static void startTag() throws Exception
    {
        loadLevel();
        Session.placeShape(0, false);
        Game.holdBallAt(0, 0);
        Racer.resetTags();
        Racer.spawnRunner();
        Session.phase = 14;
        Session.stage = 9;
        Racer.startMinigame();
        endTicks = 0;
        mode = TAG;
    }

    /** A penalty shoot-out: both sides shoot at the right goal, home first. */
    public static void startPenalties() throws Exception
    {
        loadLevel();
        scene = 99;
        // No fouls in a shoot-out.
        matchMode = 2;
        // Both sides attack right, so every kick is at the right goal.
        Session.home.attacksRight = true;
        Session.away.attacksRight = true;
        kicksTaken = new int[2];
        winner = -1;
        endTicks = 0;
        setUpKick(0);
        mode = PENALTIES;
    }

    // The taker of side behind the ball on the spot, the other side's keeper on his line, and
    // everyone else in the centre circle.
    static void setUpKick(final int side)
    {
        kickSide = side;
        kickStage = 0;
        kickTicks = 0;
        resetBall();
        // 107008 is 418 << 8, the penalty spot that paintPitch draws at x 418 in front of the
        // right goal line at 528.
        Game.holdBallAt(107008, 0);
        for (int team = 0; team < 2; team++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                final Racer racer = Session.teams[team].players[seat];
                // Home stands at x -20 or -8 units and away at 20 or 32, with y from -60 to 60.
                // The farthest point is about 68 units from the centre, inside the 91-unit circle.
                racer.posX = (team == 0 ? -5120 : 5120) + (seat & 1) * 3072;
                racer.posY = (seat - 5) * 3072;
                // Facing 2 is right, toward the goal both sides shoot at.
                racer.facing = 2;
                racer.stop(true);
            }
        }
        // Seats 10 down to 1 take the kicks in turn and seat 0 never does. After ten kicks the
        // order starts again at seat 10: the eleventh kick is 10 - 10 % 10 = seat 10.
        final Racer taker = Session.teams[side].players[10 - kicksTaken[side] % 10];
        taker.posX = 107008 - 1024;
        taker.posY = 0;
        final Racer keeper = Session.teams[1 - side].keeper;
        // 134400 is 525 << 8, three units in front of the goal line. Facing 6 is left, toward the
        // taker.
        keeper.posX = 134400;
        keeper.posY = 0;
        keeper.facing = 6;
        keeper.stop(true);
        Session.setPieceTaker = taker;
        Session.setPieceLive = false;
        Session.goalPending = false;
        Session.divePending = false;
        Session.diveSide = 0;
        Session.cpuReady = true;
        Session.phase = 1;
        Session.stage = 9;
        taker.gainBall();
    }

    /** One tick of the shoot-out; it needs no display. */
    public static void penaltyTick()
    {
        if (mode != PENALTIES)
        {
            return;
        }
        advanceClock();
        ++Session.tick;
        if (!Session.cpuReady && frameCount >= Session.cpuDelay)
        {
            Session.cpuReady = true;
        }
        final Racer taker = Session.setPieceTaker;
        final Racer keeper = Session.teams[1 - kickSide].keeper;
        ++kickTicks;
        if (winner >= 0)
        {
            // The result stays up for 80 ticks (4 s) before the menu returns.
            if (++endTicks > 80)
            {
                mode = MENU;
            }
            return;
        }
        if (kickStage == 0)
        {
            if (taker.team.controller == 0)
            {
                // The shoot key (or pass) starts the charge; handleInput shoots on its release.
                if (!Session.setPieceLive && (keyHit(1024) || keyHit(256)))
                {
                    Session.setPieceLive = true;
                    Racer.inputState = 3;
                    Racer.inputCharge = 1;
                }
            }
            else
            {
                // The computer's taker waits, then its shot order holds it for cpuDelay while the
                // human picks the keeper's dive: up or down.
                if (kickTicks == 40)
                {
                    taker.orderShot(randomRange(0, 5120));
                }
                for (int bit = 0; bit <= 7; bit++)
                {
                    // Key bit b stands for direction (b + 1) & 7: 0 up, then clockwise in
                    // 45-degree steps. Pure left and right (2 and 6) choose no dive. Up, up-left
                    // and up-right give -1, and the three downward directions give 1.
                    final int dir = bit + 1 & 7;
                    if (keyHeld(1 << bit) && dir != 2 && dir != 6)
                    {
                        Session.diveSide = dir == 0 || dir == 1 || dir == 7 ? -1 : 1;
                        Session.divePending = true;
                    }
                }
            }
            if (!Session.cpuReady && taker.team.controller == 0 && !Session.divePending)
            {
                // The computer's keeper picks his side as the human's shot is ordered.
                Session.diveSide = randomRange(-1, 1);
                Session.divePending = true;
            }
            if (Session.phase == 0)
            {
                // The ball has left the spot: the keeper goes if he has a side.
                kickStage = 1;
                kickTicks = 0;
                if (Session.divePending)
                {
                    keeper.orderDive();
                }
            }
        }
        else if (Session.cpuReady && (Session.goalPending || keeper.hasBall || Game.motionMode == 6 || kickTicks > 60))
        {
            // The kick ends on a goal, a catch, ball motion mode 6, or 60 ticks (3 s) after the
            // ball leaves the spot. It only ends once any computer hold is over.
            ++kicksTaken[kickSide];
            if (Session.goalPending)
            {
                ++Session.teams[kickSide].goals;
            }
            // Text 3 is shown for a goal, 19 when the keeper holds the ball or is in state 7 or
            // above, and 42 for anything else.
            announce(Session.goalPending ? 3 : keeper.hasBall || keeper.state >= 7 ? 19 : 42, true);
            eventDeadline = clock + 10;
            judgeShootout();
            if (winner < 0)
            {
                // The side with fewer kicks goes next, home on a tie, so the sides alternate
                // starting with home.
                setUpKick(kicksTaken[0] > kicksTaken[1] ? 1 : 0);
            }
            return;
        }
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                final Racer racer = Session.teams[side].players[seat];
                // A computer taker is held until cpuDelay has passed.
                if (racer != taker || taker.team.controller == 0 || Session.cpuReady)
                {
                    step(racer);
                }
            }
        }
        Game.ball.tick();
        Game.ball.update();
        measureBall();
        aimCamera(Game.ball);
        sweepAim();
        hitBits = 0;
    }

    // Five kicks each, then one each until a round is won: over once one side cannot catch up.
    static void judgeShootout()
    {
        final int home = Session.home.goals;
        final int away = Session.away.goals;
        final int left0 = Math.max(5 - kicksTaken[0], 0);
        final int left1 = Math.max(5 - kicksTaken[1], 0);
        // Within the first five kicks each, it is over once a side cannot draw level even by
        // scoring every kick it has left. For example, home 3 from 3 and away 0 from 3: 0 + 2 < 3,
        // so home wins.
        if (kicksTaken[0] <= 5 && kicksTaken[1] <= 5 && (home + left0 < away || away + left1 < home))
        {
            winner = home > away ? 0 : 1;
        }
        else if (kicksTaken[0] >= 5 && kicksTaken[0] == kicksTaken[1] && home != away)
        {
            // In sudden death a round only counts once both sides have taken the same number of
            // kicks.
            winner = home > away ? 0 : 1;
        }
    }

    // The level and its objects afresh, and the counts of a new game.
    private static void loadLevel() throws Exception
    {
        // The static references are cleared first so that none of them points into the previous
        // level.
        Racer.ballHolder = null;
        Racer.lastHolder = null;
        Racer.lastFieldHolder = null;
        Racer.controlledRacer = null;
        Racer.markedReceiver = null;
        Racer.receivers[0] = null;
        Racer.receivers[1] = null;
        Racer.clearMinigame();
        Game.loadLevel(open("/level.bin"));
        // The level expects at least five sprite sheets, indices 0 to 4.
        Game.ball.animation = SpriteSheet.sheets[2];
        Game.shadowSprite.animation = SpriteSheet.sheets[2];
        Game.markerSprite.animation = SpriteSheet.sheets[3];
        Game.secondHudSprite.animation = SpriteSheet.sheets[3];
        Game.goalSprite.animation = SpriteSheet.sheets[4];
        scene = 0;
        matchMode = 0;
        clock = 0;
        eventDeadline = 0;
        message = -1;
        stats = new int[2][8];
        goalsBySeat = new int[2][11];
        Session.scorerTeam = -1;
        Session.scorerSeat = -1;
        winner = -1;
    }

    // One tick of the game loop: input, then the menu or the play.
    private void step() throws Exception
    {
        readKeys();
        if (mode == MENU)
        {
            if (keyHit(1 << 7))
            {
                // Adding the length before the modulo keeps the index from going negative when
                // moving up from the first item.
                menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
            }
            else if (keyHit(1 << 3))
            {
                menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
            }
            else if (keyHit(256))
            {
                if (menuIndex == 0)
                {
                    startMatch();
                }
                else if (menuIndex == 1)
                {
                    startTag();
                }
                else if (menuIndex == 2)
                {
                    startPenalties();
                }
                else if (menuIndex == 3)
                {
                    RealFootball.instance.destroyApp(true);
                }
            }
            return;
        }
        if (mode == RESULT)
        {
            if (keyHit(256))
            {
                mode = MENU;
            }
            return;
        }
        if (mode == TAG)
        {
            tagTick();
            return;
        }
        if (mode == PENALTIES)
        {
            penaltyTick();
            return;
        }
        tick();
    }

    // Takes the keys of this tick: what was pressed since the last tick, and what is held. Two
    // direction keys held together make the direction between them.
    private static void readKeys()
    {
        // Presses are latched between ticks, so a key pressed and released within one 50 ms tick
        // still counts once as a hit.
        hitBits = keysLatched;
        keysLatched = 0;
        // A hit also counts as held for this tick, so a short tap still moves.
        int held = keysDown | hitBits;
        int sumX = 0;
        int sumY = 0;
        for (int bit = 0; bit <= 7; bit++)
        {
            if ((held & 1 << bit) != 0)
            {
                Racer.dirVector(4, bit + 1 & 7);
                sumX += Racer.vecX;
                sumY += Racer.vecY;
            }
        }
        // Only the action bits 256, 512 and 1024 survive. The direction bits are rebuilt from the
        // summed vector.
        held &= ~255;
        if (sumX != 0 || sumY != 0)
        {
            // (d + 7) & 7 turns direction d back into its key bit, the inverse of the bit + 1 & 7
            // mapping above. Two keys held together leave one direction bit, or none when their
            // vectors sum to zero.
            held |= 1 << (Racer.direction(sumX, sumY) + 7 & 7);
        }
        heldBits = held;
    }

    /** Sets the keys of the next tick as a test or the loop reads them. */
    public static void setKeys(final int held, final int hit)
    {
        // As in readKeys, a hit key also counts as held.
        heldBits = held | hit;
        hitBits = hit;
    }

    /** One 50 ms tick of a match; it needs no display. */
    public static void tick()
    {
        if (mode != MATCH)
        {
            return;
        }
        // The half ends on the clock, once a goal's celebration and walk back are over.
        if (clock >= HALF_CLOCK * half && Session.phase != 3 && Session.phase != 102)
        {
            if (half == 2)
            {
                mode = RESULT;
                return;
            }
            // The clock is not reset, so the second half ends at clock 1200. The HUD minute reads
            // 45 at 600 and 90 at 1200, and it passes those values while a goal delays the
            // whistle.
            half = 2;
            // The sides change ends, and the one that did not kick off the match kicks off.
            Session.home.attacksRight = !Session.home.attacksRight;
            Session.away.attacksRight = !Session.away.attacksRight;
            Session.leftTeam = 1 - Session.leftTeam;
            Racer.markedReceiver = null;
            Session.kickOff(1);
            announce(5, true);
            eventDeadline = clock + 10;
        }
        advanceClock();
        Session.update();
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                step(Session.teams[side].players[seat]);
            }
        }
        Game.ball.tick();
        Game.ball.update();
        // Contacts are resolved after the moves and before trackBall, so the distances the
        // footballers read next tick include the pushes.
        Racer.resolveContact();
        trackBall();
        aimCamera(Game.ball);
        sweepAim();
        // Hits last exactly one tick of play.
        hitBits = 0;
    }

    // A tick passes: the frame count, and the clock once in four ticks.
    private static void advanceClock()
    {
        ++frameCount;
        if ((frameCount & 3) == 0)
        {
            ++clock;
        }
    }

    // The shot aim sweeps to and fro across the goal mouth, 83 to 123.
    private static void sweepAim()
    {
        if (aimCursor + aimStep < 83 || aimCursor + aimStep > 123)
        {
            // The step reverses before it would leave 83-123. From 103 in steps of 2 a full sweep
            // takes 20 ticks (1 s) each way.
            aimStep = -aimStep;
        }
        aimCursor += aimStep;
    }

    /**
     * One tick of tag: the runner and chasers act like footballers among the squads, a chaser
     * comes on every ten seconds up to six, and the time runs down. Once the minigame has ended
     * its result shows for three seconds before the menu returns.
     */
    public static void tagTick()
    {
        if (mode != TAG)
        {
            return;
        }
        advanceClock();
        ++Session.tick;
        if (Session.phase == 15)
        {
            --Session.timeLeft;
            // With timeLeft counted down from 1200, chasers come on at ticks 1, 201, 401 and so
            // on: every 200 ticks, or ten seconds.
            if ((1200 - Session.timeLeft) % 200 == 1)
            {
                Racer.spawnChaser();
            }
        }
        else if (Session.phase == 16 && ++endTicks > 60)
        {
            Racer.clearMinigame();
            mode = MENU;
            return;
        }
        Racer.updateMinigame();
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                step(Session.teams[side].players[seat]);
            }
        }
        step(Racer.runner);
        for (int idx = 0; idx < Racer.chaserCount; idx++)
        {
            step(Racer.chasers[idx]);
        }
        aimCamera(Racer.runner);
        for (int idx = 0; idx < Racer.chaserCount; idx++)
        {
            Racer.chasers[idx].updateVisibility(viewX, viewY);
        }
        hitBits = 0;
    }

    // A footballer's tick: his orders and input, his move, his animation.
    private static void step(final Racer racer)
    {
        racer.act();
        racer.update();
        racer.advanceFrame();
        // A push (resolveContact, pushAside) holds for the one tick after it.
        racer.pushed = false;
    }

    // The camera centres on target; the squads and target get their places on screen.
    private static void aimCamera(final Game target)
    {
        projectToScreen(target.posX, target.posY, 0);
        // The target sits 66 pixels from the left, half the 132-wide view, and 100 pixels down the
        // 176-high view.
        viewX = clamp(screenX - 66, -70, 1550);
        viewY = clamp(screenY - 100, -20, 80);
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                Session.teams[side].players[seat].updateVisibility(viewX, viewY);
            }
        }
        target.updateVisibility(viewX, viewY);
    }

    // How far and where the ball is from each footballer, and where a loose ball reaches the
    // keeper it moves toward.
    private static void measureBall()
    {
        final Game ball = Game.ball;
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                final Racer racer = Session.teams[side].players[seat];
                racer.ballDist = distance(ball.posX - racer.posX, ball.posY - racer.posY);
                racer.ballDir = Racer.direction(ball.posX - racer.posX, ball.posY - racer.posY);
            }
        }
        Racer.looseX = ball.posX;
        Racer.looseY = ball.posY;
        Racer.looseZ = ball.posZ;
        int first = Integer.MAX_VALUE;
        // The velX test guards the division below. A ball that does not move along x reaches
        // neither keeper.
        for (int side = 0; ball.velX != 0 && side < 2; side++)
        {
            // The keeper the ball reaches first meets it at his own x.
            final Racer keeper = Session.teams[side].keeper;
            // Integer division rounds toward zero. Only a keeper ahead of the ball in its
            // direction of travel gives a positive tick count.
            final int ticks = (keeper.posX - ball.posX) / ball.velX;
            if (ticks > 0 && ticks < first)
            {
                first = ticks;
                Racer.looseX = keeper.posX;
                Racer.looseY = ball.posY + ball.velY * ticks;
                // The ball's height after the given ticks under gravity, g * t * t / 2, is never
                // taken below the ground.
                Racer.looseZ = Math.max(0, ball.posZ + ball.velZ * ticks - (ball.gravity * ticks * ticks >> 1));
            }
        }
    }

    // The state the footballers read: the ball's distances (measureBall), who receives a pass,
    // the sides' play, and which footballer the human controls.
    private static void trackBall()
    {
        // Distances are measured in every phase. Receivers and control only change in open play
        // (phase 0).
        measureBall();
        if (Session.phase != 0)
        {
            return;
        }
        final Game ball = Game.ball;
        if (Racer.ballHolder == null && Racer.lastHolder != null && Game.motionMode <= 5)
        {
            // A loose ball in flight: each side's footballer nearest its landing point receives it.
            for (int side = 0; side < 2; side++)
            {
                if (Racer.receivers[side] == null)
                {
                    Racer best = null;
                    // The passer's own side looks for a receiver within 256 units of the landing
                    // point, the other side within 120. Seat 0 is never picked, and neither is the
                    // last holder.
                    int bestDist = side == Racer.lastHolder.team.index ? 65536 : 30720;
                    for (int seat = 1; seat < 11; seat++)
                    {
                        final Racer racer = Session.teams[side].players[seat];
                        final int dist = distance(ball.targetX - racer.posX, ball.targetY - racer.posY);
                        if (racer != Racer.lastHolder && dist < bestDist)
                        {
                            bestDist = dist;
                            best = racer;
                        }
                    }
                    if (best != null)
                    {
                        best.markReceiver();
                        if (best.team.controller == 0)
                        {
                            best.takeControl();
                        }
                    }
                }
            }
        }
        for (int side = 0; side < 2; side++)
        {
            Session.teams[side].play();
        }
        // Without a receiver of its own, the human takes the footballer nearest the ball.
        final Session human = Session.home;
        // The human's control is only re-checked every 8 ticks (0.4 s).
        if ((frameCount & 7) == 0 && Racer.receivers[human.index] == null && (Racer.ballHolder == null || Racer.ballHolder.team != human))
        {
            final Racer nearest = Racer.nearestToBall(human.index, false);
            final Racer current = Racer.controlledRacer;
            // The human only switches to another footballer when the current one is in state 0 or
            // 1 and the other is at least 8 units (2048) nearer the ball. This stops control from
            // flicking between two footballers.
            if (current == null || current.team != human || (current.state <= 1 && nearest.ballDist + 2048 < current.ballDist))
            {
                nearest.takeControl();
            }
        }
    }

    public static int randomRange(final int a, final int b)
    {
        final int low = Math.min(a, b);
        // Both ends are inclusive and either may be the larger. For example, (-1, 1) gives -1, 0
        // or 1.
        return low + random.nextInt(Math.max(a, b) - low + 1);
    }

    private static int sqrt(final long value)
    {
        if (value <= 0)
        {
            return 0;
        }
        // Newton's method on longs from the value itself down to the floor of the square root. For
        // example, 2 gives 1 and 1 gives 1.
        long root = value;
        long next = (root + 1) >> 1;
        while (next < root)
        {
            root = next;
            next = (root + value / root) >> 1;
        }
        return (int) root;
    }

    public static int distance(final int dx, final int dy)
    {
        // Longs keep the squares from overflowing int.
        return sqrt((long) dx * dx + (long) dy * dy);
    }

    /** Square root in 8.8 fixed point: integerSqrt(v) is 16 times the square root of v. */
    public static int integerSqrt(final int value)
    {
        // For example, integerSqrt(256), which is 1.0 in 8.8, is sqrt(65536) = 256.
        return sqrt((long) value << 8);
    }

    // Cheap lengths: the longer side plus a share of the shorter one.
    public static int quickLength(final int dx, final int dy)
    {
        final int x = Math.abs(dx);
        final int y = Math.abs(dy);
        // For example, (3, 4) gives 4 + 1 = 5, which is exact, but (1, 1) gives 1.
        return Math.max(x, y) + (Math.min(x, y) >> 1);
    }

    public static int approxMagnitude(final int dx, final int dy)
    {
        final int x = Math.abs(dx);
        final int y = Math.abs(dy);
        // For example, (100, 100) gives 100 + 37 = 137 against a true length of 141.
        return Math.max(x, y) + (Math.min(x, y) * 3 >> 3);
    }

    public static int approxHypot(final int dx, final int dy)
    {
        final int x = Math.abs(dx);
        final int y = Math.abs(dy);
        final int max = Math.max(x, y);
        // The longer side is scaled by 31/32. For example, (100, 100) gives 100 - 3 + 37 = 134,
        // and (100, 0) gives 97.
        return max - (max >> 5) + (Math.min(x, y) * 3 >> 3);
    }

    public static int clamp(final int value, final int min, final int max)
    {
        return value < min ? min : value > max ? max : value;
    }

    /** The value for the difficulty level: 0, 1 or 2. */
    public static int byDifficulty(final int easy, final int normal, final int hard)
    {
        return difficulty == 0 ? easy : difficulty == 1 ? normal : hard;
    }

    public static boolean byDifficulty(final boolean easy, final boolean normal, final boolean hard)
    {
        return difficulty == 0 ? easy : difficulty == 1 ? normal : hard;
    }

    /** True when point p lies within r of the segment from a to b. */
    public static boolean withinRadius(final int px, final int py, final int ax, final int ay, final int bx, final int by, final int r)
    {
        final long vx = bx - ax;
        final long vy = by - ay;
        final long along = vx * (px - ax) + vy * (py - ay);
        final long length = vx * vx + vy * vy;
        long cx = ax;
        long cy = ay;
        // The nearest point is a when p projects before a or the segment has zero length, b when
        // it projects past b, and otherwise the foot of the perpendicular.
        if (length > 0 && along >= length)
        {
            cx = bx;
            cy = by;
        }
        else if (length > 0 && along > 0)
        {
            cx = ax + vx * along / length;
            cy = ay + vy * along / length;
        }
        final long dx = px - cx;
        final long dy = py - cy;
        return dx * dx + dy * dy <= (long) r * r;
    }

    /** True when the step from p to (x, y) has reached or passed the target t. */
    public static boolean sameSideOfLine(final int tx, final int ty, final int x, final int y, final int px, final int py)
    {
        // p is the previous point. A zero-length step always counts as having reached the target.
        return (long) (tx - x) * (x - px) + (long) (ty - y) * (y - py) <= 0;
    }

    /** Field to screen, in whole units: x + 9y/10 across and 19y/60 - 2z/3 down. */
    public static void projectToScreen(final int x, final int y, final int z)
    {
        // Inputs are in 1/256 units, and adding 128 rounds to the nearest whole unit. The field
        // origin lands at (786, 123). The penalty spot (107008, 0, 0) lands at x 786 + 418 = 1204.
        screenX = 786 + ((10 * x + 9 * y) / 10 + 128 >> 8);
        screenY = 123 + (19 * y / 60 - 2 * z / 3 + 128 >> 8);
    }

    public static void screenToField(final int sx, final int sy)
    {
        // This is the inverse for whole units on the ground (z = 0), without the rounding.
        fieldY = (sy - 123) * 60 / 19;
        fieldX = sx - 786 - 9 * fieldY / 10;
    }

    public static boolean keyHit(final int mask)
    {
        return (hitBits & mask) != 0;
    }

    public static boolean keyHeld(final int mask)
    {
        return (heldBits & mask) != 0;
    }

    public static boolean inputIdle()
    {
        return heldBits == 0;
    }

    public static void recordEvent(final int team, final int stat)
    {
        ++stats[team][stat];
    }

    public static void showCard(final String shown)
    {
        card = shown;
        // A card stays up for 40 ticks (2 s).
        cardUntil = frameCount + 40;
    }

    public static void playSound(final int sound)
    {
        try
        {
            // MIDI note 72 plus three semitones per sound number, for 60 ms at volume 60.
            Manager.playTone(72 + sound * 3, 60, 60);
        }
        catch (Throwable e)
        {
            // A phone without a tone generator plays silently.
        }
    }

    public static void refreshHud()
    {
        hudText = "Tags " + Racer.tagStreak;
    }

    /** Shows texts[shown] for the 10 clock steps an event lasts, blinking when flash is set. */
    public static void announce(final int shown, final boolean flash)
    {
        message = shown;
        // A message lasts 10 clock units (40 ticks, 2 s).
        messageDeadline = clock + 10;
        messageFlashes = flash;
    }

    /** After a goal: nobody holds the ball, which waits on the centre spot for the kick-off. */
    public static void resetBall()
    {
        if (Racer.ballHolder != null)
        {
            Racer.ballHolder.loseBall();
        }
        Racer.clearReceivers();
        Game.holdBallAt(0, 0);
        Game.keeperHolding = false;
        Game.setPiece = false;
    }

    /** Notes the side that scored, and its scorer when a footballer of that side played it last. */
    public static void setPossession(final int team)
    {
        Session.scorerTeam = team;
        Session.scorerSeat = -1;
        Session.scorerGoals = 0;
        final Racer scorer = Racer.lastHolder;
        if (scorer != null && scorer.team.index == team)
        {
            Session.scorerSeat = scorer.seat;
            // scorerGoals is this footballer's tally in the current game. An own goal leaves the
            // scorer seat at -1.
            Session.scorerGoals = ++goalsBySeat[team][scorer.seat];
        }
    }

    /** A 4444 ARGB colour as 8888. */
    public static int paletteColor(final short color)
    {
        // Times 17 stretches 0-15 to 0-255 (15 * 17 = 255). The & 15 masks drop the sign the short
        // carries into the top nibble.
        final int a = (color >> 12 & 15) * 17;
        final int r = (color >> 8 & 15) * 17;
        final int g = (color >> 4 & 15) * 17;
        final int b = (color & 15) * 17;
        return a << 24 | r << 16 | g << 8 | b;
    }

    public static int readShort(final byte[] data, final int offset)
    {
        // Big-endian and signed: bytes FF FE read as -2.
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    /** A footballer's shadow on the grass, just below his feet. */
    public static void paintShadow(final int variant, final int x, final int y, final boolean flipX, final boolean flipY, final int frame, final int pal)
    {
        // Only variants 0 and 1 get a shadow, and only while paint has a Graphics to draw on.
        if (variant > 1 || graphics == null)
        {
            return;
        }
        graphics.setColor(0x1E4A1E);
        graphics.fillRect(x - 4, y, 9, 2);
    }

    protected final void keyPressed(final int keyCode)
    {
        final int bits = keyBits(keyCode);
        keysDown |= bits;
        keysLatched |= bits;
    }

    protected final void keyReleased(final int keyCode)
    {
        keysDown &= ~keyBits(keyCode);
    }

    // Digits 1-9 around 5 are the eight directions; 5 and fire pass or tackle, 0 plays the long
    // pass or slide, * and # shoot.
    private int keyBits(final int keyCode)
    {
        // The numeric keys are checked first, so a keypad digit is never read as a game action.
        switch (keyCode)
        {
            case KEY_NUM1:
                return 1 << 6;
            case KEY_NUM2:
                return 1 << 7;
            case KEY_NUM3:
                return 1;
            case KEY_NUM4:
                return 1 << 5;
            case KEY_NUM6:
                return 1 << 1;
            case KEY_NUM7:
                return 1 << 4;
            case KEY_NUM8:
                return 1 << 3;
            case KEY_NUM9:
                return 1 << 2;
            case KEY_NUM5:
                return 256;
            case KEY_NUM0:
                return 512;
            case KEY_STAR:
            case KEY_POUND:
                return 1024;
        }
        // Other keys fall back to the standard game actions: the four pure directions and fire.
        switch (getGameAction(keyCode))
        {
            case UP:
                return 1 << 7;
            case DOWN:
                return 1 << 3;
            case LEFT:
                return 1 << 5;
            case RIGHT:
                return 1 << 1;
            case FIRE:
                return 256;
        }
        return 0;
    }

    protected final void paint(final Graphics g)
    {
        graphics = g;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The game draws into a fixed 132 x 176 area. The rest of a larger screen stays black.
        g.setClip(0, 0, 132, 176);
        // The menu also shows while the resources are still loading.
        if (mode == MENU || texts == null)
        {
            paintMenu(g);
            return;
        }
        if (mode == RESULT)
        {
            paintResult(g);
            return;
        }
        paintPitch(g);
        paintObjects(g);
        Game.markerSprite.renderAgainst(g, viewX, viewY, Racer.controlledRacer);
        paintHud(g);
    }

    private static void paintMenu(final Graphics g)
    {
        g.setColor(0x206020);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        g.drawString("FOOTBALL", 66, 20, Graphics.TOP | Graphics.HCENTER);
        for (int idx = 0; idx < MENU_ITEMS.length; idx++)
        {
            if (idx == menuIndex)
            {
                g.setColor(0xFFFF40);
                g.fillRect(30, 56 + idx * 22, 72, 18);
                g.setColor(0);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.drawString(MENU_ITEMS[idx], 66, 58 + idx * 22, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Full time: the score, then each side's counts and points.
    private static void paintResult(final Graphics g)
    {
        g.setColor(0x206020);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        g.drawString(texts[6], 66, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Home " + Session.home.goals + " - " + Session.away.goals + " Away", 66, 16, Graphics.TOP | Graphics.HCENTER);
        final String[] rows = {"Passes", "Completed", "Shots", "On target", "Tackles", "Won", "Fouls", "Offsides"};
        // The extra pass after the eight stat rows draws the points.
        for (int row = 0; row <= rows.length; row++)
        {
            final int y = 34 + row * 14;
            g.drawString(row < rows.length ? rows[row] : "Points", 44, y, Graphics.TOP | Graphics.LEFT);
            // Home values are at the left, labels from x 44, and away values right-aligned at 128.
            g.drawString(String.valueOf(row < rows.length ? stats[0][row] : Session.home.points), 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(row < rows.length ? stats[1][row] : Session.away.points), 128, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // A line on the ground between two field points given in whole units.
    private static void line(final Graphics g, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        // Whole units become 1/256 units for projectToScreen.
        projectToScreen(x1 << 8, y1 << 8, z1 << 8);
        final int sx = screenX - viewX;
        final int sy = screenY - viewY;
        projectToScreen(x2 << 8, y2 << 8, z2 << 8);
        g.drawLine(sx, sy, screenX - viewX, screenY - viewY);
    }

    private static void paintPitch(final Graphics g)
    {
        g.setColor(0x2E8B2E);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        line(g, -528, -336, 0, 528, -336, 0);
        line(g, -528, 336, 0, 528, 336, 0);
        line(g, 0, -336, 0, 0, 336, 0);
        for (int end = -1; end <= 1; end += 2)
        {
            line(g, 528 * end, -336, 0, 528 * end, 336, 0);
            // Penalty area, goal area and spot.
            line(g, 528 * end, -201, 0, 363 * end, -201, 0);
            line(g, 363 * end, -201, 0, 363 * end, 201, 0);
            line(g, 363 * end, 201, 0, 528 * end, 201, 0);
            line(g, 528 * end, -92, 0, 473 * end, -92, 0);
            line(g, 473 * end, -92, 0, 473 * end, 92, 0);
            line(g, 473 * end, 92, 0, 528 * end, 92, 0);
            // The spot sits 110 units in front of the goal line, at x 418.
            line(g, 418 * end, -2, 0, 418 * end, 2, 0);
            // The goal: posts, bar, and the net back to x 554.
            line(g, 528 * end, -30, 0, 528 * end, -30, 36);
            line(g, 528 * end, 30, 0, 528 * end, 30, 36);
            line(g, 528 * end, -30, 36, 528 * end, 30, 36);
            g.setColor(0xC8C8C8);
            line(g, 554 * end, -30, 0, 554 * end, 30, 0);
            line(g, 554 * end, -30, 0, 554 * end, -30, 32);
            line(g, 554 * end, 30, 0, 554 * end, 30, 32);
            line(g, 554 * end, -30, 32, 554 * end, 30, 32);
            line(g, 528 * end, -30, 36, 554 * end, -30, 32);
            line(g, 528 * end, 30, 36, 554 * end, 30, 32);
            g.setColor(0xFFFFFF);
        }
        // The centre circle, 91 units round.
        int lastX = 91;
        int lastY = 0;
        for (int step = 1; step <= 16; step++)
        {
            // The angle is truncated to whole degrees (22, 45, 67 and so on). Step 16 returns to
            // (91, 0) and closes the circle.
            final int angle = step * 360 / 16;
            final int x = (int) (91 * Math.cos(Math.toRadians(angle)));
            final int y = (int) (91 * Math.sin(Math.toRadians(angle)));
            line(g, lastX, lastY, 0, x, y, 0);
            lastX = x;
            lastY = y;
        }
    }

    // The footballers and the ball on screen, the farther ones (smaller y) first.
    private static void paintObjects(final Graphics g)
    {
        // The array holds the 22 footballers plus the ball or the runner, leaving room for at most
        // seven chasers.
        final Game[] shown = new Game[30];
        int count = 0;
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                shown[count++] = Session.teams[side].players[seat];
            }
        }
        if (mode == TAG)
        {
            shown[count++] = Racer.runner;
            for (int idx = 0; idx < Racer.chaserCount; idx++)
            {
                shown[count++] = Racer.chasers[idx];
            }
        }
        else
        {
            shown[count++] = Game.ball;
        }
        for (int idx = 1; idx < count; idx++)
        {
            final Game item = shown[idx];
            int at = idx - 1;
            // The strict > keeps footballers with equal y in their order, and the nearer ones draw
            // over the farther.
            while (at >= 0 && shown[at].posY > item.posY)
            {
                shown[at + 1] = shown[at];
                at--;
            }
            shown[at + 1] = item;
        }
        for (int idx = 0; idx < count; idx++)
        {
            if (shown[idx].onScreen)
            {
                shown[idx].render(g, viewX, viewY);
            }
        }
    }

    private static void paintHud(final Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 132, 13);
        g.setColor(0xFFFFFF);
        if (mode == TAG)
        {
            g.drawString(hudText, 4, 0, Graphics.TOP | Graphics.LEFT);
            // Twenty ticks make one second of the countdown. The count is floored at zero so it
            // never shows a negative time.
            g.drawString(Math.max(Session.timeLeft, 0) / 20 + "s", 128, 0, Graphics.TOP | Graphics.RIGHT);
            if (Session.phase == 16)
            {
                g.setColor(0xFFFF40);
                g.drawString(Racer.runnerCaught ? texts[7] : texts[8], 66, 70, Graphics.TOP | Graphics.HCENTER);
                g.drawString(texts[9] + " " + Racer.bonusScore, 66, 86, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (mode == PENALTIES)
        {
            // The tally: goals from kicks taken, and the winner at the end.
            g.drawString(Session.home.goals + "/" + kicksTaken[0], 4, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(Session.away.goals + "/" + kicksTaken[1], 128, 0, Graphics.TOP | Graphics.RIGHT);
            g.drawString(texts[18], 66, 0, Graphics.TOP | Graphics.HCENTER);
            if (winner >= 0)
            {
                g.setColor(0xFFFF40);
                g.drawString(texts[43] + " " + (winner == 0 ? "Home" : "Away"), 66, 86, Graphics.TOP | Graphics.HCENTER);
            }
            else if (Session.setPieceTaker.team.controller == 0 && kickStage == 0)
            {
                g.drawString(texts[44], 66, 150, Graphics.TOP | Graphics.HCENTER);
            }
            else if (kickStage == 0)
            {
                g.drawString(texts[45], 66, 150, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else
        {
            g.drawString(Session.home.goals + " - " + Session.away.goals, 4, 0, Graphics.TOP | Graphics.LEFT);
            // Clock units become match minutes. For example, clock 300 shows 300 * 45 / 600 = 22'.
            g.drawString(clock * 45 / HALF_CLOCK + "'", 128, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // A flashing message shows for 4 ticks, then hides for 4.
        if (clock < messageDeadline && message >= 0 && message < texts.length && texts[message] != null && (!messageFlashes || (frameCount & 4) == 0))
        {
            g.setColor(0xFFFF40);
            g.drawString(texts[message], 66, 60, Graphics.TOP | Graphics.HCENTER);
        }
        // The goal sprite shows only until the event deadline that was set with the goal's
        // announcement.
        if (Game.goalSprite.animState == 3 && clock < eventDeadline)
        {
            Game.goalSprite.render(g, 0, 0);
        }
        if (card != null && frameCount < cardUntil)
        {
            g.setColor(0xFFFFFF);
            g.drawString(card, 4, 175, Graphics.BOTTOM | Graphics.LEFT);
        }
        final Racer holder = Racer.ballHolder;
        // 53248 is 208 units up the pitch toward the goal the holder's side attacks.
        if (holder != null && holder.controlled && holder.team.forwardX(holder.posX) >= 53248 && winner < 0)
        {
            // The shot aim sweeps across the goal mouth.
            g.setColor(0xFFFFFF);
            // The bar spans x 83 to 123, the range sweepAim keeps the cursor in.
            g.drawRect(83, 164, 40, 4);
            g.setColor(0xFF2020);
            g.fillRect(aimCursor - 1, 162, 3, 8);
        }
        if (mode == MATCH && Session.phase == 1 && Session.setPieceTaker != null && Session.setPieceTaker.hasBall && Session.setPieceTaker.team.controller == 0 && !Session.setPieceLive)
        {
            g.setColor(0xFFFFFF);
            g.drawString("5 pass 0 long * shoot", 66, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
