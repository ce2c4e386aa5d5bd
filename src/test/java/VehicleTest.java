/*
 * Tests the vehicle missions with id 2 and id 5 through the game harness: steering, friction, the
 * run and current zones, shooting and reload, rammer hits and recoil, and the escort whose health
 * drives a HUD bar and whose death ends the game. Actor indices (5 target, 9 rammer in id 2; 1
 * escort, 6 rammer in id 5) follow the order of DataGen's ACTORS lists, so reordering those lists
 * breaks these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Vehicle missions 3 (id 2) and 6 (id 5): the craft, run and current zones, targets, rammers, escort. */
@RunWith(GameHarness.Fresh.class)
public class VehicleTest {

    @Test
    public void craftMovesInEightDirections() throws Exception {
        GameHarness g = Play.mission(2);
        Player2 p = Actor.playerActor;
        // DataGen gives the player flags 0x20 when it builds the player for a vehicle mission.
        assertTrue("vehicle mode", (p.flags & 0x20) != 0);
        // key, ticks held (a reversal turns first), expected signs of dx and dy, ticks to stop
        // (up first and far: rammer 9 at (196, 208) closes in 1 px a tick)
        int[][] moves = {{GameHarness.UP, 16, 0, -1, 8}, {57, 4, 1, 1, 8}, {GameHarness.DOWN, 4, 0, 1, 8},
            {51, 4, 1, -1, 8}, {49, 4, -1, -1, 8}, {55, 4, -1, 1, 8}, {GameHarness.LEFT, 8, -1, 0, 8},
            {GameHarness.RIGHT, 8, 1, 0, 0}};
        // Keys 49, 51, 55 and 57 are the digit keys 1, 3, 7 and 9 (48 + digit), giving the
        // diagonals; key 57 held 4 ticks must raise both x and y.
        for (int[] m : moves) {
            int x = p.posX;
            int y = p.posY;
            g.press(m[0]).step(m[1]);
            assertEquals("dx for key " + m[0], m[2], Integer.signum(p.posX - x));
            assertEquals("dy for key " + m[0], m[3], Integer.signum(p.posY - y));
            g.release(m[0]).step(m[4]); // friction stops it
        }
        // The moves stay clear of the rammer, so no damage is taken.
        assertEquals(p.maxHp, p.hp);
    }

    @Test
    public void runZoneMakesTheCraftRunOnToTheExit() throws Exception {
        GameHarness g = Play.mission(2);
        Player2 p = Actor.playerActor;
        // The first walk stops at the message zone at x 72 because the objective message opens
        // there.
        Play.walk(g, 100);
        g.softKey(false).step(1); // the objective message on the way, skipped
        Play.walk(g, 100); // into the run zone (x 104)
        assertTrue(p.running);
        g.step(10);
        // State 11 is what a running craft shows after 10 ticks.
        assertEquals(11, p.state);
        for (int t = 0; MainGameCanvas.eventCounters[12] == 0; t++) {
            assertTrue("the exit (x 364) is reached without a key", t < 200);
            g.step(1);
        }
        // 130 is the argument of the exit zone at x 364.
        assertEquals(130, MainGameCanvas.eventCounters[12]);
        g.softKey(false).step(2);
        assertEquals("mission complete", 8, g.screenId());
    }

    @Test
    public void currentZonePushesTheCraft() throws Exception {
        GameHarness g = Play.mission(2);
        Player2 p = Actor.playerActor;
        // The current zone at (180, 60) has argument -48; the player starts 2 px below its y.
        p.moveTo(180, 62); // at rest in the current at (180, 60), which flows up
        g.step(20);
        assertTrue("pushed upwards", p.pushDir < 0);
        assertTrue("pushed up, y " + p.posY, p.posY < 60);
    }

    @Test
    public void firingHitsOnlyATargetAheadAndDestroysItAfterTheReload() throws Exception {
        GameHarness g = Play.mission(2);
        Player2 p = Actor.playerActor;
        // Actor 5 of mission id 2 in DataGen is a(0, 5, 240, 40, ...), a target.
        Actor target = Actor.actors[5]; // type 0 at (240, 40)
        p.moveTo(280, 40); // facing right: the target is behind
        // The shot still fires and starts the reload even though it hits nothing.
        g.tap(53).step(1);
        assertFalse("fired", p.ready);
        assertEquals(100, target.health);
        g.step(16); // the reload gauge fills
        assertTrue(p.ready);
        p.moveTo(180, 40); // now 60 px ahead
        g.press(53).step(1);
        // One hit takes 50 of the target's 100 health.
        assertEquals(50, target.health);
        assertFalse(p.ready);
        // The key stays held, so the next shot goes off as soon as the reload ends, 16 ticks after
        // the previous one.
        g.step(14);
        assertEquals("no shot while reloading", 50, target.health);
        g.step(2);
        assertEquals(0, target.health);
        assertFalse(target.alive);
        assertFalse(Actor.active.contains(target));
    }

    @Test
    public void rammerHitsTheCraftAndARunningCraftRecoilsFor6Ticks() throws Exception {
        GameHarness g = Play.mission(2);
        Player2 p = Actor.playerActor;
        // Actor 9 is the type 17 rammer at (200, 210) in DataGen's mission id 2 list.
        Actor rammer = Actor.actors[9];
        rammer.moveTo(p.posX + 16, p.posY);
        g.step(1);
        // A ram costs the craft 20 hp, and the rammer's timer of 12 keeps it from ramming again at
        // once.
        assertEquals(p.maxHp - 20, p.hp);
        assertEquals(10, p.state);
        assertTrue("knocked away", p.velX < 0);
        assertEquals("the rammer backs off", 12, rammer.timer);

        p.moveTo(100, 111); // the run zone
        g.step(12);
        assertTrue(p.running);
        assertTrue(p.ready);
        // Clearing the timer lets the rammer hit again straight away.
        rammer.timer = 0;
        rammer.moveTo(p.posX + 16, p.posY);
        g.step(1);
        // The recoil state 15 holds for 5 ticks and gives way to state 1 on the 6th.
        assertEquals(15, p.state);
        g.step(4);
        assertEquals(15, p.state);
        g.step(1);
        assertEquals("back to moving after the recoil's 6 ticks", 1, p.state);
        assertEquals(p.maxHp - 40, p.hp);
    }

    @Test
    public void mission6EscortFollowsDrivesItsBarAndItsDeathEndsTheGame() throws Exception {
        GameHarness g = Play.mission(5);
        // Actor 1 is the type 20 NPC at (64, 80) in DataGen's mission id 5 list.
        Actor escort = Actor.actors[1];
        // The scene zone with argument 1 stands at the player's start x of 24, so scene 1 is
        // already running on the first frame; 134 is its op 11 text.
        assertTrue("scene 1 at the start", MainGameCanvas.escortJoined);
        assertEquals(11, MainGameCanvas.gameMode);
        assertEquals(134, MainGameCanvas.lineMap[0]);
        for (int t = 0; MainGameCanvas.gameMode != 0; t++) {
            assertTrue(t < 5);
            g.softKey(true).step(1);
        }
        g.step(2);
        assertEquals(-1, MainGameCanvas.activeScene);
        assertEquals("following", 1, escort.status);
        g.press(GameHarness.RIGHT).step(20).release(GameHarness.RIGHT).step(10);
        assertTrue(escort.posX > 64);
        assertTrue(Math.abs(Actor.playerActor.posX - escort.posX) < 48);
        assertEquals(100, MainGameCanvas.escortHealth);
        // At full health the bar shows pure red at (95, 20); any drop in health changes that
        // pixel.
        assertEquals("JAMIE bar, full", 0xFF0000, Play.pixel(g.screen, 95, 20));

        // Actor 6 is the type 17 rammer at (360, 130) in mission id 5.
        Actor rammer = Actor.actors[6];
        rammer.timer = 0;
        rammer.moveTo(escort.posX - 8, escort.posY); // behind the escort, heading for the player
        g.step(1);
        // A ram costs the escort 20 of its 100 health.
        assertEquals(80, escort.health);
        g.step(2); // the escort's tick passes its health to the bar, the next frame draws it
        assertEquals(80, MainGameCanvas.escortHealth);
        assertTrue("the bar shrinks", Play.pixel(g.screen, 95, 20) != 0xFF0000);

        escort.health = 20; // three more rams
        rammer.timer = 0;
        rammer.moveTo(escort.posX - 8, escort.posY);
        g.step(1);
        assertFalse(escort.isAlive());
        assertEquals(12, MainGameCanvas.gameMode);
        // 133 is text 128 + 5 of the mission's table, "The escort is lost.", which DataGen's
        // checkText pins down.
        assertEquals(133, MainGameCanvas.lineMap[0]);
        g.softKey(true).step(1);
        assertEquals("game over", 6, g.screenId());
    }
}
