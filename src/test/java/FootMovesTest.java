/*
 * Each test loads mission 1, places the hero with Play.place, then drives him only through keys
 * and checks the state sequences Play reports and his feet position. Sequences list the states
 * entered, space-separated; a negative entry is a hold of that state. Seven of the nine tests pass
 * the extra 8 to Play.mission that the class comment calls the invincibility cheat; the swim and
 * takedown tests do not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Play on foot in mission 1, driven with the keys.
 * The invincibility cheat keeps the guards' shots out of the state sequences where they don't
 * matter. Positions are feet (x, y); the floor rows are y 95 (ground), 79 (2-high wall and
 * corridor), 63 (tower), 55 (beam top) and 31 (upper floor).
 */
@RunWith(GameHarness.Fresh.class)
public class FootMovesTest {
    static final int UP = Play.UP, DOWN = Play.DOWN, LEFT = Play.LEFT, RIGHT = Play.RIGHT,
            FIRE = Play.FIRE;

    /**
     * Comparing one string shows both coordinates when a check fails.
     */
    private static void at(int x, int y) {
        Player2 p = Play.hero();
        assertEquals("position", "(" + x + "," + y + ")", "(" + p.posX + "," + p.posY + ")");
    }

    @Test
    public void walkRunTurnCrouchCrawlUnderLowCeilingAndRoomCamera() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Player2 p = Play.hero();
        Play.place(108, 95, false);
        g.step(1);
        assertEquals(0, MainGameCanvas.boundsMinX);
        g.press(RIGHT);
        // While RIGHT stays down, 8 frames of walk at velX 256 turn into a run at 768, three times
        // as fast.
        assertEquals("walk", "5", Play.states(g, 8));
        assertEquals(256, p.velX);
        assertEquals("run once held for 8 ticks", "4", Play.states(g, 6));
        assertEquals(768, p.velX);
        g.release(RIGHT);
        // On release the run ends in skid 9, then stand 0, at x 137; past x 128 the bounds move to
        // the second 128-wide room, so min, max and camera x all become 128.
        assertEquals("skid, stand", "9 0", Play.states(g, 6));
        at(137, 95);
        // The room camera: past x 128 the bounds are the second 128x112 room.
        assertEquals(40, MainGameCanvas.trackedActor.type);
        assertEquals(128, MainGameCanvas.boundsMinX);
        assertEquals(128, MainGameCanvas.boundsMaxX);
        assertEquals(128, MainGameCanvas.cameraX);
        assertEquals("turn", "8 0", Play.tap(g, LEFT, 3));
        assertTrue(p.facingLeft);

        Play.place(108, 95, true);
        // Crouching raises box[1] from -23 to -14, low enough to crawl under the ceiling.
        assertEquals("crouch", "31 -3", Play.tap(g, DOWN, 4));
        assertEquals(-14, p.box[1]);
        assertEquals("crawl", "35 -3", Play.key(g, LEFT, 16, 8));
        // Tile row 9 over the hero's column is -127, solid, so standing up is refused (37) and the
        // box stays crouched until the hero is back at x 108 or more.
        assertTrue("under the ceiling", p.posX < 100 && Play.tile(p.posX / 8, 9) == -127);
        assertEquals("standing up refused", "37", Play.tap(g, UP, 4));
        assertEquals(-14, p.box[1]);
        Play.key(g, RIGHT, 24, 4);
        assertTrue("out of the tunnel", p.posX >= 108);
        assertEquals("stand up", "0", Play.tap(g, UP, 4));
        assertEquals(-23, p.box[1]);
    }

    @Test
    public void jumpThenBarHangShimmyAndDropOntoAGuard() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Player2 p = Play.hero();
        Play.place(440, 79, false);
        g.step(1);
        // From the 2-high wall's top at x 440, the jump rises to (446, 61) and lands 22 px on, at
        // (462, 79).
        assertEquals("take-off and rise", "11 12", Play.tap(g, UP, 6));
        at(446, 61);
        assertEquals("apex, fall, land", "13 50 30 0", Play.states(g, 14));
        at(462, 79);

        Play.place(124, 95, false);
        g.step(1);
        assertEquals("reach, grab, hang", "10 38 43", Play.tap(g, UP, 6));
        at(130, 59);
        assertEquals(24, p.box[3]);
        // The shimmy stops with the hands, posX + box[2], no further than x 151, the bar's end,
        // and posY unchanged at 59.
        assertEquals("shimmy to the bar's end", "39 43", Play.key(g, RIGHT, 30, 2));
        assertTrue("the hands stay on the bar", p.posX + p.box[2] <= 151 && p.posY == 59);
        Actor g4 = Play.actor(6);
        // Letting go above actor 6 lands on it: stomp state 57, health 0, down state 4, one stun
        // counted, and the hero on ground row 95.
        assertEquals("let go, stomp, stand", "38 57 0", Play.tap(g, DOWN, 8));
        assertEquals(95, p.posY);
        assertEquals(0, g4.health);
        assertEquals("guard down", 4, g4.state);
        assertEquals("stunned", 1, MainGameCanvas.stats[0]);
    }

    @Test
    public void ladderUpOffTheTopAndDownToTheFloor() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Player2 p = Play.hero();
        Play.place(179, 95, false);
        g.step(1);
        // One UP tap climbs one ladder step and holds; keeping UP down climbs off the top onto the
        // upper floor, y 31.
        assertEquals("one step, hold", "19 -8", Play.tap(g, UP, 4));
        assertTrue(p.posY < 95);
        assertEquals("climb, off the top", "19 17 0", Play.key(g, UP, 40, 6));
        at(179, 31);
        assertEquals("onto the ladder from the top", "17 -8", Play.tap(g, DOWN, 8));
        assertTrue(p.posY > 31 && p.posY < 63);
        Play.key(g, DOWN, 50, 6);
        assertEquals("feet on the floor", 95, p.posY);
        assertEquals(0, p.state);
        Play.key(g, UP, 6, 6);
        // Releasing DOWN during the last step down, once posY is 92 or more, must still leave the
        // hero standing at 95 and able to walk.
        g.press(DOWN);
        while (p.posY < 92) {
            g.step(1);
        }
        g.release(DOWN).step(8); // let go in the last step down
        at(179, 95);
        assertEquals("standing on the floor", 0, p.state);
        assertEquals("free to walk", "5", Play.key(g, RIGHT, 3, 0));
    }

    @Test
    public void ledgeHangClimbUpAndDropOff() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Play.place(308, 95, false);
        g.step(1);
        // Under the tower at x 308, UP grabs its ledge and hangs at (316, 87); UP again climbs
        // onto the tower's row 63 at x 328.
        assertEquals("grab the tower's ledge from below", "10 15 -29", Play.tap(g, UP, 6));
        at(316, 87);
        assertEquals("climb on top", "16 0", Play.tap(g, UP, 6));
        at(328, 63);
        Play.place(324, 63, true);
        // DOWN lowers into a hang and a second DOWN drops; the landing ends in state 7 on the
        // ground.
        assertEquals("lower into a hang", "16 15 -29", Play.tap(g, DOWN, 8));
        assertEquals("drop, land facing the tower", "50 30 7", Play.tap(g, DOWN, 10));
        assertEquals(95, Play.hero().posY);

        // The upper floor's left end: hang, then climb back up.
        Play.place(164, 31, true);
        assertEquals("16 15 -29", Play.tap(g, DOWN, 8));
        // Hanging from the upper floor's left end puts the feet at (156, 58); climbing up lands at
        // (168, 31).
        at(156, 58);
        assertEquals("16 0", Play.tap(g, UP, 6));
        at(168, 31);
    }

    @Test
    public void ventHidesThenAttackFromHidingAndStepOut() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Player2 p = Play.hero();
        Play.place(44, 95, false);
        g.step(1);
        // UP at x 44 moves the hero to x 40 on layer 1, where detectable is false.
        assertEquals("slip into the vent", "22 -16", Play.tap(g, UP, 4));
        at(40, 95);
        assertEquals(1, p.layer);
        assertFalse("hidden", p.detectable);
        Actor g2 = Play.actor(4);
        // FIRE from hiding cuts actor 4 to 65 health; it survives, so the alarm goes on, and RIGHT
        // steps back out to layer 3.
        assertEquals("attack from hiding", "23 -16", Play.tap(g, FIRE, 4));
        assertEquals(65, g2.health);
        assertTrue("a surviving guard raises the alarm", MainGameCanvas.alarmOn);
        assertEquals("out", "0", Play.tap(g, RIGHT, 2));
        assertEquals(3, p.layer);
    }

    @Test
    public void beamHangCrawlClimbKickDropThenRopeDownUpOffAndBack() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Player2 p = Play.hero();
        Play.place(266, 95, false);
        g.step(1);
        assertEquals("grab the beam", "10 58", Play.tap(g, UP, 4));
        at(266, 83);
        assertEquals("crawl along", "18 58", Play.key(g, RIGHT, 8, 6));
        assertEquals(278, p.posX);
        Play.key(g, LEFT, 8, 6);
        // UP climbs through to the beam top, 55; DOWN lowers into it (59) on layer 4, behind the
        // beam, and hang state 58 two frames later is back on layer 3.
        assertEquals("climb through", "17 0", Play.tap(g, UP, 4));
        at(266, 55);
        assertEquals("lower into the beam", "59", Play.tap(g, DOWN, 7));
        assertEquals("behind the beam", 4, p.layer);
        assertEquals("58", Play.states(g, 2));
        assertEquals(3, p.layer);
        Play.key(g, RIGHT, 20, 4);
        Actor g7 = Play.actor(9);
        assertEquals("kick the guard on the beam", "20 58", Play.tap(g, FIRE, 6));
        assertEquals(0, g7.health);
        assertEquals("drop", "50 30 0", Play.tap(g, DOWN, 8));
        assertEquals(95, p.posY);

        Play.place(228, 31, false);
        g.step(1);
        // From the upper floor at x 228, DOWN gets onto the rope and slides to its foot: hands at
        // (244, 55), box[3] 40, so the reach ends 40 px lower, at the ground row 95.
        assertEquals("from the ledge onto the rope, down to its foot", "48 49 54", Play.tap(g, DOWN, 8));
        at(244, 55);
        assertEquals(40, p.box[3]);
        // Each UP tap climbs one step; the fourth leaves at the anchor, back at x 228 facing left.
        for (int i = 0; i < 3; i++) {
            assertEquals("52 55", Play.tap(g, UP, 2));
        }
        assertEquals("off at the anchor", "53 0", Play.tap(g, UP, 3));
        at(228, 31);
        assertTrue(p.facingLeft);
        Play.place(244, 95, true);
        // From the ground, a jump catches the rope and slides to its foot; DOWN there drops to y
        // 95, ending in state 7.
        assertEquals("jump onto the rope", "11 46 55", Play.tap(g, UP, 4));
        at(244, 55);
        String off = Play.tap(g, DOWN, 6);
        at(244, 95);
        assertEquals("down at the bottom, facing the block", "47 7", off);
    }

    @Test
    public void ropeGrabsNearTheFloorSlideToTheRopesFootInsideTheRoom() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Player2 p = Play.hero();
        Play.place(236, 87, false); // on the one-tile step beside the rope's foot
        g.step(1);
        // Walking off the step lands on the rope and slides to its foot while bounds and camera
        // stay in the top room.
        assertEquals("walk off onto the rope, slide to its foot", "5 48 54", Play.key(g, RIGHT, 4, 4));
        assertEquals("hands 40 px above the floor", 55, p.posY);
        assertEquals("the room holding the player", 0, MainGameCanvas.boundsMinY);
        assertEquals(0, MainGameCanvas.cameraY);
        assertEquals("off onto the floor", "47 0", Play.tap(g, DOWN, 6));
        at(252, 95);
        Play.tap(g, LEFT, 3); // turns to the rope
        assertEquals("jump, catch the rope, slide to its foot", "11 12 51 54", Play.tap(g, UP, 14));
        at(244, 55);
    }

    @Test
    public void swimWithTheAirMeterAndClimbOut() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Play.hero();
        // Twenty frames after entering the water at x 356, onLadder is set, the hero is
        // undetectable, air is down to 60 and the HUD shows the air bar.
        Play.place(356, 95, false);
        g.step(20);
        assertTrue(p.onLadder);
        assertFalse("unseen under water", p.detectable);
        assertEquals(60, p.air);
        assertEquals("air bar", 0x08B4D3, Play.pixel(MainGameCanvas.hudImage, 81, 9));
        // Wading right and climbing out ends at (372, 79); two frames later air is back at 100 and
        // hp is still 200.
        assertEquals("wade to the bank", "5 7", Play.key(g, RIGHT, 12, 2));
        assertEquals("climb out", "29 0", Play.tap(g, UP, 3));
        at(372, 79);
        g.step(2);
        assertEquals(100, p.air);
        assertEquals(200, p.hp);
    }

    @Test
    public void takedownAimFireHipShotThenPickUpAmmoAndUseThePanel() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Play.hero();
        Actor g1 = Play.actor(3), g2 = Play.actor(4), panel = Play.actor(2);
        Play.place(32, 95, false);
        g.step(1);
        assertEquals("objective message", 129, MainGameCanvas.eventCounters[12]);
        g.softKey(false).step(1);
        assertEquals(0, MainGameCanvas.gameMode);
        Play.place(52, 95, false);
        g.step(1);
        // At x 52, FIRE is a takedown of actor 3: state 56, health 0, the guard left at x 52, one
        // stun counted.
        assertEquals("takedown", "56 0", Play.tap(g, FIRE, 3));
        assertEquals(0, g1.health);
        assertEquals(52, g1.posX);
        assertEquals("stunned", 1, MainGameCanvas.stats[0]);

        Play.place(12, 95, false);
        g.step(1);
        // AIM puts the laser on actor 4; the tenth round's pip at (117, 13) goes dark when the
        // shot spends it.
        assertEquals("raise, aim", "7 2", Play.tap(g, Play.AIM, 3));
        assertEquals("laser on the guard", 4, Actor.hitIndex);
        assertEquals(10, Player2.slots[1][0]);
        assertEquals("pip 10", 0xF0E060, Play.pixel(MainGameCanvas.hudImage, 117, 13));
        assertEquals("shot", "3 2", Play.tap(g, FIRE, 4));
        assertEquals(9, Player2.slots[1][0]);
        assertEquals("pip 10 gone", 0, Play.pixel(MainGameCanvas.hudImage, 117, 13));
        assertEquals(0, g2.health);
        assertEquals("killed", 1, MainGameCanvas.stats[1]);
        Play.key(g, UP, 4, 2);
        // The aim frame follows (aimAngle - 20) / 20, e.g. an angle of 60 gives frame 2.
        assertTrue("aimed higher", p.aimAngle < 90);
        assertEquals((p.aimAngle - 20) / 20, p.frame);
        assertEquals("lower", "0", Play.tap(g, Play.AIM, 2));
        assertEquals("hip shot", "1 -5", Play.tap(g, FIRE, 4));
        assertEquals(8, Player2.slots[1][0]);

        // Picking up actor 1 at x 24 removes it from active and adds 5 rounds, 8 to 13; ten or
        // more fill the bar, and gameMode 13 holds the notice until FIRE.
        Play.place(24, 95, false);
        g.step(2);
        assertEquals("pick-up notice", 13, MainGameCanvas.gameMode);
        assertEquals(13, Player2.slots[1][0]);
        assertEquals("ten pips or more: the full bar", 0xF0E060, Play.pixel(MainGameCanvas.hudImage, 117, 13));
        assertFalse(Actor.active.contains(Play.actor(1)));
        g.tap(FIRE);
        assertEquals(0, MainGameCanvas.gameMode);
        // Using the panel, state 44, raises the meter 10 per frame to 100, and meterState[2]
        // follows each step.
        g.press(FIRE).step(1).release(FIRE);
        assertEquals("use the panel", 44, p.state);
        for (int meter = 10; meter <= 100; meter += 10) {
            g.step(1);
            assertEquals(meter, Player2.meter);
            assertEquals("meter drawn", meter, MainGameCanvas.meterState[2]);
        }
        // Afterwards the panel's status is 3, stats[2] counts it, and column 50 is cleared in rows
        // 0 to 9.
        assertEquals("0", Play.states(g, 3));
        assertEquals(3, panel.status);
        assertEquals("panels used", 1, MainGameCanvas.stats[2]);
        for (int r = 0; r < 10; r++) {
            assertEquals("door open, row " + r, 0, Play.tile(50, r));
        }
        // The health bar is redrawn although the ammo pips left their clip on the HUD strip.
        p.takeDamage(Play.actor(5), 5, 100);
        g.step(2);
        assertEquals("health bar halved", 0x014019, Play.pixel(MainGameCanvas.hudImage, 110, 9));
    }
}
