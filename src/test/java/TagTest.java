import static org.junit.Assert.*;

import org.junit.Test;

/** The tag minigame through its headless tick. */
public class TagTest
{
    @Test
    public void aTagCountsAndTheMinigameEndsWhenTimeRunsOut() throws Exception
    {
        Headless.startMatch();
        GameCanvas.startTag();
        final Racer runner = Racer.runner;
        assertSame(runner, Racer.controlledRacer);
        // Phase 14 must give way to 15 within 200 ticks.
        for (int i = 0; i < 200 && Session.phase == 14; i++)
        {
            GameCanvas.tagTick();
        }
        assertEquals(15, Session.phase);
        // The tag key with nobody near tags no one.
        GameCanvas.setKeys(0, 256);
        GameCanvas.tagTick();
        assertEquals(0, Racer.tagCount);
        GameCanvas.setKeys(0, 0);
        for (int i = 0; i < 20; i++)
        {
            GameCanvas.tagTick();
        }
        // A squad footballer close by and facing the runner is tagged.
        final Racer target = Session.away.players[4];
        target.posX = runner.posX + 4096;
        target.posY = runner.posY;
        target.facing = 6;
        target.stop(true);
        // No key is down on this tick; being close and facing the runner is enough for the tag.
        GameCanvas.tagTick();
        assertTrue(target.tagged);
        assertEquals(1, Racer.tagStreak);
        assertEquals(1, Racer.tagCount);
        // With one unit of time left, the next tick ends the minigame in phase 16.
        Session.timeLeft = 1;
        GameCanvas.tagTick();
        assertEquals(16, Session.phase);
        // The bonus is the tags plus a tenth of the seconds used.
        assertEquals(1 + 6, Racer.bonusScore);
        assertEquals(Racer.bonusScore, Session.home.points);
        for (int i = 0; i < 100 && GameCanvas.mode == GameCanvas.TAG; i++)
        {
            GameCanvas.tagTick();
        }
        assertEquals(GameCanvas.MENU, GameCanvas.mode);
        // Returning to the menu clears the runner.
        assertNull(Racer.runner);
    }

    @Test
    public void aChaserThatReachesTheRunnerEndsTheMinigame() throws Exception
    {
        Headless.startMatch();
        GameCanvas.startTag();
        for (int i = 0; i < 200 && Session.phase == 14; i++)
        {
            GameCanvas.tagTick();
        }
        // The first chaser comes on with the chase.
        GameCanvas.tagTick();
        final Racer chaser = Racer.chasers[0];
        // The chaser is put 1024 from the runner and gets at most 12 ticks to catch it.
        chaser.posX = Racer.runner.posX + 1024;
        chaser.posY = Racer.runner.posY;
        for (int i = 0; i < 12 && Session.phase == 15; i++)
        {
            GameCanvas.tagTick();
        }
        assertEquals(16, Session.phase);
        assertTrue(Racer.runnerCaught);
    }
}
