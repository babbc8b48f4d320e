import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A match played through GameCanvas's headless tick, and the rules of play it rests on. */
public class MatchTest
{
    @Before
    public void start() throws Exception
    {
        Headless.startMatch();
    }

    private static void play(final int ticks, final int held)
    {
        for (int i = 0; i < ticks; i++)
        {
            // The held keys stay down on every tick and nothing is hit.
            GameCanvas.setKeys(held, 0);
            GameCanvas.tick();
        }
    }

    private static void press(final int key)
    {
        // One tick with the key hit once and nothing held.
        GameCanvas.setKeys(0, key);
        GameCanvas.tick();
    }

    // Open play with a loose ball at (x, y) last played by racer.
    static void looseBall(final Racer racer, final int x, final int y)
    {
        GameCanvas.resetBall();
        Game.holdBallAt(x, y);
        // Both last-holder fields point at racer, so offside and restart decisions treat racer as
        // the one who played the ball.
        Racer.lastHolder = racer;
        Racer.lastFieldHolder = racer;
        // Phase 0 with no set-piece taker is open play.
        Session.phase = 0;
        Session.setPieceTaker = null;
        // The keepers stand aside, out of the ball's way; nobody is near the ball's new spot.
        Session.home.keeper.posY = 70000;
        Session.away.keeper.posY = 70000;
        for (int i = 0; i < 5; i++)
        {
            // All five trail entries start at the new spot, so no old position lingers in the
            // trail.
            Game.trailX[i] = x;
            Game.trailY[i] = y;
        }
        for (int side = 0; side < 2; side++)
        {
            for (int seat = 0; seat < 11; seat++)
            {
                // 65536 marks every footballer as far from the ball until a tick recomputes the
                // distances.
                Session.teams[side].players[seat].ballDist = 65536;
            }
        }
    }

    @Test
    public void humanKicksOffAndTheReceiverTakesThePass()
    {
        assertEquals(1, Session.phase);
        play(3, 0);
        final Racer taker = Session.setPieceTaker;
        assertSame(Session.home.players[10], taker);
        assertTrue(taker.hasBall);
        // Turn down-left toward the other forward, then pass.
        play(6, 1 << 4);
        press(256);
        // At most 60 ticks; the loop ends once play is open and someone holds the ball.
        for (int i = 0; i < 60 && (Session.phase != 0 || Racer.ballHolder == null); i++)
        {
            play(1, 0);
        }
        assertEquals(0, Session.phase);
        assertSame(Session.home.players[9], Racer.ballHolder);
        assertSame(Racer.ballHolder, Racer.controlledRacer);
        assertEquals(1, GameCanvas.stats[0][GameCanvas.statPassAttempts]);
        assertEquals(1, GameCanvas.stats[0][GameCanvas.statPassesCompleted]);
    }

    @Test
    public void aGoalCountsAndTheOtherSideKicksOff()
    {
        // Off the post the ball comes back no faster than it went in, at half its speed.
        for (int i = 0; i < 10; i++)
        {
            // The ball starts at x 134000, y 8000 moving right at 2048, so the bound of 1024 is
            // half that speed.
            looseBall(Session.home.players[9], 134000, 8000);
            Game.ball.velX = 2048;
            Game.motionMode = 1;
            Game.ball.tick();
            assertTrue(Math.abs(Game.ball.velX) + Math.abs(Game.ball.velY) <= 1024);
        }
        looseBall(Session.home.players[9], 120000, 0);
        Game.kick(2, 140000, 0, 0);
        play(30, 0);
        assertEquals(1, Session.home.goals);
        assertEquals(0, Session.away.goals);
        assertEquals(3, Session.phase);
        assertEquals(0, Session.scorerTeam);
        assertEquals(9, Session.scorerSeat);
        // At most 400 ticks for play to come back to phase 1, the away kick-off.
        for (int i = 0; i < 400 && Session.phase != 1; i++)
        {
            play(1, 0);
        }
        assertEquals(1, Session.phase);
        assertSame(Session.away.players[10], Session.setPieceTaker);
    }

    @Test
    public void overTheTouchLineIsAThrowInForTheOtherSide()
    {
        looseBall(Session.away.players[5], 0, 80000);
        Game.kick(0, 0, 110000, 0);
        play(40, 0);
        assertEquals(1, Session.phase);
        assertEquals(0, Session.setPieceTaker.team.index);
        // The ball is put back at y 88576, short of the y 110000 it was kicked toward.
        assertEquals(88576, Game.ball.posY);
        play(80, 0);
        assertTrue(Session.setPieceTaker.hasBall);
        assertTrue(Game.setPiece);
        // The human throws it in with the pass key.
        press(256);
        play(20, 0);
        assertEquals(0, Session.phase);
        assertFalse(Game.setPiece);
        // A home footballer who takes the ball and runs it over the line gives it to away.
        final Racer carrier = Session.home.players[7];
        // The ball is near the other touch line at y -84000. The held key runs the carrier over it
        // until phase leaves 0.
        looseBall(Session.away.players[5], 0, -84000);
        carrier.posX = 0;
        carrier.posY = -84000;
        carrier.gainBall();
        for (int i = 0; i < 60 && Session.phase == 0; i++)
        {
            play(1, 1 << 7);
        }
        assertEquals(1, Session.phase);
        assertEquals(1, Session.setPieceTaker.team.index);
    }

    @Test
    public void overTheGoalLineIsAGoalKickOrACorner()
    {
        // Home attacks right: over the right goal line off a home footballer is the away keeper's
        // goal kick.
        looseBall(Session.home.players[9], 125000, 40000);
        Game.kick(0, 150000, 40000, 0);
        play(40, 0);
        assertEquals(1, Session.phase);
        assertSame(Session.away.keeper, Session.setPieceTaker);
        assertEquals(113920, Game.ball.posX);
        // Off an away footballer it is a home corner.
        looseBall(Session.away.players[3], 125000, -40000);
        Game.kick(0, 150000, -40000, 0);
        play(40, 0);
        assertEquals(1, Session.phase);
        assertEquals(0, Session.setPieceTaker.team.index);
        assertEquals(134400, Game.ball.posX);
        assertEquals(-85248, Game.ball.posY);
        // The computer takes its restart with a pass.
        looseBall(Session.home.players[3], -125000, -40000);
        Game.kick(0, -150000, -40000, 0);
        play(40, 0);
        assertEquals(1, Session.setPieceTaker.team.index);
        // The restart must be taken and play reopened within 120 ticks, and it counts as one away
        // pass attempt.
        play(120, 0);
        assertEquals(0, Session.phase);
        assertEquals(1, GameCanvas.stats[1][GameCanvas.statPassAttempts]);
    }

    @Test
    public void offsideIsJudgedAgainstTheSecondLastOpponent()
    {
        final Racer passer = Session.home.players[5];
        final Racer forward = Session.home.players[9];
        looseBall(passer, 0, 0);
        passer.posX = 0;
        // With ten outfield players at 60000 and the keeper at 130000, the second-last opponent
        // stands at 60000. That makes 70000 offside and 50000 not.
        for (int seat = 1; seat < 11; seat++)
        {
            Session.away.players[seat].posX = 60000;
        }
        Session.away.keeper.posX = 130000;
        forward.posX = 70000;
        assertTrue(Session.isOffside(forward));
        forward.posX = 50000;
        assertFalse(Session.isOffside(forward));
        // In his own half nobody is offside, nor from a team-mate's ball played forward of him.
        forward.posX = -1000;
        assertFalse(Session.isOffside(forward));
        forward.posX = 70000;
        // The ball was last played by an opponent, so the forward is not offside.
        Racer.lastHolder = Session.away.players[2];
        assertFalse(Session.isOffside(forward));
    }

    @Test
    public void aReceiverFlaggedOffsideGivesAFreeKickToTheOtherSide()
    {
        final Racer forward = Session.home.players[9];
        looseBall(Session.home.players[5], 0, 0);
        for (int seat = 1; seat < 11; seat++)
        {
            Session.away.players[seat].posX = 60000;
        }
        forward.posX = 90000;
        forward.posY = 0;
        // The receiver is marked before taking the ball, so the offside judgement at 90000 applies
        // to this reception.
        forward.markReceiver();
        forward.gainBall();
        assertEquals(1, Session.phase);
        assertEquals(1, Session.setPieceTaker.team.index);
        // The offside counts against row 0, the home side.
        assertEquals(1, GameCanvas.stats[0][GameCanvas.statOffsides]);
    }
}
