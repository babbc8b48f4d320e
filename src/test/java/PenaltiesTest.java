import static org.junit.Assert.*;

import org.junit.Test;

/** The penalty shoot-out through its headless tick. */
public class PenaltiesTest
{
    private static void kick(final int held, final int hit)
    {
        GameCanvas.setKeys(held, hit);
        GameCanvas.penaltyTick();
    }

    @Test
    public void aKickOnTargetPastAKeeperDivingTheOtherWayCounts() throws Exception
    {
        Headless.startMatch();
        GameCanvas.startPenalties();
        assertSame(Session.home, Session.setPieceTaker.team);
        // The human charges the shot with the aim low on the screen (+y) and lets go.
        GameCanvas.aimCursor = 118;
        // The first call holds and hits 1024 to start the charge, the next four keep it held, and
        // two empty calls let it go.
        kick(1024, 1024);
        for (int i = 0; i < 4; i++)
        {
            kick(1024, 0);
        }
        kick(0, 0);
        kick(0, 0);
        // The computer's keeper has picked his side: he goes the other way.
        assertTrue(Session.divePending);
        // Setting diveSide to -1 sends the keeper the other way whatever side he picked.
        Session.diveSide = -1;
        // At most 80 calls until the home kick is counted.
        for (int i = 0; i < 80 && GameCanvas.kicksTaken[0] == 0; i++)
        {
            kick(0, 0);
        }
        assertEquals(1, GameCanvas.kicksTaken[0]);
        assertEquals(1, Session.home.goals);
        // Then the computer kicks.
        assertSame(Session.away, Session.setPieceTaker.team);
    }

    @Test
    public void theShootoutEndsWhenOneSideCannotCatchUp() throws Exception
    {
        Headless.startMatch();
        GameCanvas.startPenalties();
        Session.home.goals = 3;
        // Home leads 3 to 0 after 3 kicks to 2, with away still able to draw level, so no winner
        // yet.
        GameCanvas.kicksTaken[0] = 3;
        GameCanvas.kicksTaken[1] = 2;
        GameCanvas.judgeShootout();
        assertEquals(-1, GameCanvas.winner);
        GameCanvas.setUpKick(1);
        // The computer's third kick goes wide: 0 + 2 to come cannot reach 3.
        for (int i = 0; i < 200 && GameCanvas.kicksTaken[1] == 2; i++)
        {
            // While the computer's shot is in flight, it is redirected wide. Setting velY to 20000
            // keeps this guard from firing again.
            if (Session.phase == 0 && Game.motionMode == 2 && Game.ball.velY < 20000)
            {
                Game.kick(2, 135168, 30720, 0);
                Game.ball.velY = 20000;
            }
            kick(0, 0);
        }
        assertEquals(3, GameCanvas.kicksTaken[1]);
        assertEquals(0, Session.away.goals);
        assertEquals("Missed", GameCanvas.texts[GameCanvas.message]);
        // Winner 0 is the home side.
        assertEquals(0, GameCanvas.winner);
        // At most 100 calls for the shoot-out to hand back to the menu.
        for (int i = 0; i < 100 && GameCanvas.mode == GameCanvas.PENALTIES; i++)
        {
            kick(0, 0);
        }
        assertEquals(GameCanvas.MENU, GameCanvas.mode);
    }
}
