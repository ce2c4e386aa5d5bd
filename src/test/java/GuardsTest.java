import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Guards and the alarm: sight, the meter, hiding, shots, the stats they count, the cheat bits. */
@RunWith(GameHarness.Fresh.class)
public class GuardsTest {

    /**
     * The alarm is checked before each step, so an alarm that is already on costs no tick. Forty
     * ticks without one fail rather than loop forever.
     */
    private static void stepUntilAlarm(GameHarness g) {
        for (int t = 0; !MainGameCanvas.alarmOn; t++) {
            assertTrue("no alarm", t < 40);
            g.step(1);
        }
    }

    @Test
    public void walkingIntoAGuardsViewRaisesTheAlarmAndItsShotsEndInGameOver() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Actor.playerActor;
        Play.walk(g, 44);
        g.softKey(false).step(1); // skips the objective message
        Play.walk(g, 44); // past guard 4 (x 40, facing right): now in front of it
        assertTrue("the meter rises", MainGameCanvas.alarmMeter > 0);
        assertFalse(MainGameCanvas.alarmOn);
        stepUntilAlarm(g);
        assertEquals("alarms stat", 1, MainGameCanvas.stats[3]);
        // The frame blinks, so any one frame may be unlit. At least one of five frames in a row
        // must show red at pixel (0, 0).
        boolean redFrame = false;
        for (int t = 0; t < 5; t++) {
            redFrame |= Play.pixel(g.step(1).screen, 0, 0) == 0xFF0000;
        }
        assertTrue("the blinking red frame", redFrame);
        // This is sampled once the alarm is on, so the first shot has already landed.
        int hp = p.hp;
        assertTrue("shot at once", hp < p.maxHp);
        g.step(12);
        // Twelve ticks hold exactly one more shot, so each shot costs 20 hp.
        assertEquals("a shot every 12 ticks", hp - 20, p.hp);
        g.stepUntilScreen(6, 150);
        // Hp stops at 0; it does not go negative.
        assertEquals(0, p.hp);
    }

    @Test
    public void coverWaterAndAVentKeepThePlayerUnseen() throws Exception {
        GameHarness g = Play.mission(4);
        Player2 p = Actor.playerActor;
        Actor patrol = Actor.actors[4]; // x 264, facing left, walks 16 px either way
        p.moveTo(236, 95); // in the pool, 28 px in front of it
        g.step(20);
        assertFalse(p.outOfWater);
        assertFalse(p.detectable);
        assertEquals(0, MainGameCanvas.alarmMeter);

        p.moveTo(290, 95); // the cover column, 10-42 px ahead once the patrol turns right
        // Waits for the patrol to turn right, failing after 40 ticks.
        for (int t = 0; patrol.facingLeft; t++) {
            assertTrue(t < 40);
            g.step(1);
        }
        g.step(10);
        // Cover alone keeps the player unseen: the meter never leaves 0, not even for one tick.
        assertTrue(p.isBehind());
        assertFalse(p.detectable);
        assertEquals(0, MainGameCanvas.alarmMeter);

        p.moveTo(72, 95); // the vent, 16 px in front of guard 3 (x 88, facing left)
        g.tap(GameHarness.UP).step(20);
        // The UP tap at the vent leaves the player in state -16, hidden from a guard only 16 px
        // away.
        assertEquals(-16, p.state);
        assertFalse(p.detectable);
        assertEquals(0, MainGameCanvas.alarmMeter);
        assertFalse(MainGameCanvas.alarmOn);
    }

    @Test
    public void statsScreenCountsTheKnockOutTheKillThePanelAndTheAlarm() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Actor.playerActor;
        p.moveTo(24, 95); // on the ammo (x 20) and the panel (x 28)
        g.step(1).tap(42); // closes the ammo popup
        g.tap(53).softKey(false).step(1); // uses the panel, which moves the player into the message zone: skipped
        g.step(12); // the panel's meter, then its door opens
        g.tap(53).step(6); // knocks out guard 4, just ahead
        g.tap(53).step(6); // shoots guard 3 (x 60)
        assertEquals(0, Actor.actors[3].health);
        assertEquals(0, Actor.actors[4].health);
        p.moveTo(150, 95); // in front of guards 5 and 6
        stepUntilAlarm(g);
        p.moveTo(488, 79); // the exit
        g.step(2);
        assertEquals(130, MainGameCanvas.eventCounters[12]);
        g.softKey(false).step(2); // closes the exit's message: mission complete
        assertEquals(8, g.screenId());
        // Retries (index 4) stay 0 because the mission was never restarted.
        assertArrayEquals(new int[] {1, 1, 1, 1, 0}, Arrays.copyOf(MainGameCanvas.stats, 5));
        assertArrayEquals(new int[] {2, -1, 10, -2, 0}, Arrays.copyOf(MainGameCanvas.scores, 5));
        for (int i = 32; i <= 34; i++) {
            assertTrue("label " + i, MainGameCanvas.getString(i).length() > 0);
        }
    }

    @Test
    public void aGuardSeesOnlyAheadWithinRangeAndTheMeterRisesAndDrains() throws Exception {
        GameHarness g = Play.mission(4); // guard 3: x 88, facing left, range 72
        Player2 p = Actor.playerActor;
        g.step(5);
        // Guard 3 sees 72 px, so the start position, 76 px ahead, is just out of range.
        assertEquals("76 px ahead: out of range", 0, MainGameCanvas.alarmMeter);
        p.moveTo(100, 95);
        g.step(5);
        assertEquals("behind it", 0, MainGameCanvas.alarmMeter);
        // The player is now 64 px ahead, inside the 72 px range.
        p.moveTo(24, 95);
        g.step(1);
        assertEquals("Easy adds 8 a tick, less the drain of 2", 6, MainGameCanvas.alarmMeter);
        g.step(1);
        assertEquals(12, MainGameCanvas.alarmMeter);
        stepUntilAlarm(g);
        assertEquals(1, MainGameCanvas.stats[3]);
        p.moveTo(100, 95);
        int level = MainGameCanvas.alarmMeter;
        g.step(10);
        assertEquals("unseen, it drains 2 a tick", level - 20, MainGameCanvas.alarmMeter);
        // These level/2 ticks in all drain the meter to exactly 0 only when the level is even.
        g.step(level / 2 - 10);
        assertEquals(0, MainGameCanvas.alarmMeter);
        // On the tick the meter reaches 0 the alarm is still on; it goes off one tick later.
        assertTrue(MainGameCanvas.alarmOn);
        g.step(1);
        assertFalse("the alarm ends when the meter is empty", MainGameCanvas.alarmOn);
        // The alarm ending does not count a second alarm.
        assertEquals(1, MainGameCanvas.stats[3]);
    }

    @Test
    public void levelPassEndsOneMissionAndKeepsInvincibility() throws Exception {
        GameHarness g = Play.mission(0, 8, 9); // invincibility, level pass
        g.step(1);
        assertEquals("mission 1 ends at once", 8, g.screenId());
        assertEquals("level pass is spent, invincibility stays", 3, MainGameCanvas.cheatBits);
        // Key 42 leaves the stats screen, then up to 130 ticks are allowed to reach mission 2.
        g.tap(42).stepUntilScreen(4, 130);
        g.step(5);
        assertEquals("mission 2 plays", 4, g.screenId());
    }
}
