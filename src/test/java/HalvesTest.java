import static org.junit.Assert.*;

import org.junit.Test;

/** Two halves on the match clock: ends change at half time, play stops at full time. */
public class HalvesTest
{
    @Test
    public void endsChangeAtHalfTimeAndFullTimeKeepsTheCounts() throws Exception
    {
        Headless.startMatch();
        // The clock is one tick short of half time, so the five ticks cross it.
        GameCanvas.clock = GameCanvas.HALF_CLOCK - 1;
        for (int i = 0; i < 5; i++)
        {
            GameCanvas.tick();
        }
        assertFalse(Session.home.attacksRight);
        assertTrue(Session.away.attacksRight);
        assertEquals(1, Session.leftTeam);
        assertEquals(1, Session.phase);
        assertSame(Session.away.players[10], Session.setPieceTaker);
        assertTrue(Session.away.players[10].posX < 0);
        assertTrue(Session.home.keeper.posX > 0);
        // A shot by home now goes toward the left goal and counts there.
        MatchTest.looseBall(Session.home.players[9], -120000, 0);
        Game.kick(2, -140000, 0, 0);
        for (int i = 0; i < 30; i++)
        {
            GameCanvas.tick();
        }
        assertEquals(1, Session.home.goals);
        // The clock is at full time. The loop is capped at 200 ticks in case the mode never leaves
        // MATCH.
        GameCanvas.clock = 2 * GameCanvas.HALF_CLOCK;
        for (int i = 0; i < 200 && GameCanvas.mode == GameCanvas.MATCH; i++)
        {
            GameCanvas.tick();
        }
        assertEquals(GameCanvas.RESULT, GameCanvas.mode);
        final long frame = GameCanvas.frameCount;
        // In RESULT mode a tick leaves frameCount and the score as they were.
        GameCanvas.tick();
        assertEquals(frame, GameCanvas.frameCount);
        assertEquals(1, Session.home.goals);
    }
}
