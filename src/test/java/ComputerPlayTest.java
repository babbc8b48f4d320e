/*
 * Checks the computer side's play by running match ticks through GameCanvas.tick after
 * Headless.startMatch, with the human pressing nothing but restart passes. Each test stages a
 * position with MatchTest.looseBall or holding, plays some ticks, then reads stats row 1, Racer
 * roles and ball distances, or a keeper's state. All of this is shared static state in Session,
 * Racer, Game and GameCanvas, which the tests overwrite directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The computer's team play, through the headless tick. */
public class ComputerPlayTest
{
    /**
     * Runs before every test, so each test begins from a match just started through Headless.
     */
    @Before
    public void start() throws Exception
    {
        Headless.startMatch();
    }

    // Plays ticks with no keys but the pass key that takes the human's restarts.
    private static void play(final int ticks)
    {
        for (int i = 0; i < ticks; i++)
        {
            // The pass key goes in only while the phase is 1 and only on ticks whose i is a
            // multiple of 30, so play(1) presses it on its one tick and longer runs press it again
            // every 30 ticks.
            GameCanvas.setKeys(0, Session.phase == 1 && i % 30 == 0 ? 256 : 0);
            GameCanvas.tick();
        }
    }

    /**
     * Stages open play with racer on the ball at (x, y): it stands team.forwardX(1024) off the
     * ball on x, faces 2 when its team attacks right and 6 otherwise, is stopped, then gains the
     * ball; the same racer is returned.
     */
    private static Racer holding(final Racer racer, final int x, final int y)
    {
        MatchTest.looseBall(racer, x, y);
        racer.posX = x - racer.team.forwardX(1024);
        racer.posY = y;
        racer.facing = racer.team.attacksRight ? 2 : 6;
        racer.stop(true);
        racer.gainBall();
        return racer;
    }

    @Test
    public void leftWithoutKeysTheComputerPassesAndShoots()
    {
        // Row 1 must show at least one pass attempt, completed pass, shot and tackle after 2400
        // ticks without steering.
        play(2400);
        assertTrue(GameCanvas.stats[1][GameCanvas.statPassAttempts] > 0);
        assertTrue(GameCanvas.stats[1][GameCanvas.statPassesCompleted] > 0);
        assertTrue(GameCanvas.stats[1][GameCanvas.statShots] > 0);
        assertTrue(GameCanvas.stats[1][GameCanvas.statTackles] > 0);
    }

    @Test
    public void theNearestComputerFootballerChasesALooseBallAndTheHumanSideHoldsItsPlaces()
    {
        MatchTest.looseBall(Session.home.players[5], 0, 30000);
        play(1);
        final Racer nearest = Racer.nearestToBall(1, false);
        assertEquals(7, nearest.role);
        for (int seat = 1; seat < 11; seat++)
        {
            assertTrue(Session.home.players[seat].role != 7);
            assertTrue(Session.away.players[seat] == nearest || Session.away.players[seat].role != 7);
        }
        // Read after the first tick rather than the 65536 that looseBall set, so eight more ticks
        // must bring this distance down.
        final int before = nearest.ballDist;
        play(8);
        assertTrue(nearest.ballDist < before);
    }

    @Test
    public void theComputerHolderShootsInRangeAndRunsAtGoalOutOfIt()
    {
        // Away attacks left: at x -40000 it is out of range.
        final Racer holder = holding(Session.away.players[9], -40000, 0);
        // Every home footballer is moved to y 80000, off the holder's line.
        for (int seat = 0; seat < 11; seat++)
        {
            Session.home.players[seat].posY = 80000;
        }
        play(12);
        assertEquals(0, GameCanvas.stats[1][GameCanvas.statShots]);
        // It started at x -40000 minus forwardX(1024); ending left of -41024 with no shot shows it
        // ran on.
        assertTrue(holder.posX < -40000 - 1024);
        holding(holder, -100000, 0);
        play(24);
        assertEquals(1, GameCanvas.stats[1][GameCanvas.statShots]);
    }

    @Test
    public void aKeeperDivesAtAShotOnTargetButNotAtOneWide()
    {
        final Racer keeper = Session.home.keeper;
        MatchTest.looseBall(Session.away.players[9], -100000, 0);
        keeper.posX = -132096;
        keeper.posY = 0;
        Game.kick(2, -135168, 5120, 0);
        boolean dived = false;
        for (int i = 0; i < 12 && Session.phase == 0; i++)
        {
            play(1);
            // Records whether state 7 occurred on any tick; the first loop also stops once the
            // phase leaves 0.
            dived |= keeper.state == 7;
        }
        assertTrue(dived);
        MatchTest.looseBall(Session.away.players[9], -100000, 0);
        keeper.posX = -132096;
        keeper.posY = 0;
        // The keeper is stopped again so the second kick starts against a standing keeper.
        keeper.stop(true);
        // The same kick aimed at y 40960 instead of 5120; no state 7 may follow within 12 ticks.
        Game.kick(2, -135168, 40960, 0);
        dived = false;
        for (int i = 0; i < 12; i++)
        {
            play(1);
            dived |= keeper.state == 7;
        }
        assertFalse(dived);
    }
}
