/*
 * Each test boots the real game through GameHarness and the Play helpers and loads mission 1. It
 * then steps it frame by frame with key taps, or calls engine methods such as setState, scanTiles,
 * traceShot and takeDamage directly, and checks the statics left on MainGameCanvas, Actor and
 * Player2. Under GameHarness.Fresh each method gets newly loaded classes, so counters, cheat bits
 * and rounds changed in one test never reach another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The engine rules that play rests on, on the actors and map of a really loaded mission 1. */
@RunWith(GameHarness.Fresh.class)
public class ActorRulesTest {

    @Test
    public void statesHoldChainAndPlayBackwards() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Play.hero();
        Play.place(108, 95, false);
        g.step(2);
        // The RIGHT tap walks in state 5 until frame 3, where the walk becomes its hold -5 with
        // animDone set.
        assertEquals("walk chains into the hold at frame 3", "5 -5", Play.tap(g, Play.RIGHT, 8));
        assertEquals(3, p.frame);
        assertTrue(p.animDone);

        // Entering walk resets frame to 0 and sets velX to 256 (1 << 8); three animate calls only
        // reach frame 1, so a frame lasts more than one tick.
        p.setState(5);
        assertEquals(0, p.frame);
        assertEquals(256, p.velX);
        p.animate();
        p.animate();
        p.animate();
        assertEquals(1, p.frame);
        p.nextState = 7;
        p.setState(5);
        assertEquals("setState clears the queued state", -1, p.nextState);
        assertEquals("and does not restart the running one", 1, p.frame);
        p.animate();
        p.animate();
        int index = p.frameIndex;
        byte[] box = p.box.clone();
        // Negating the running state makes a hold: prevState stays 5, animDone is set at once, and
        // animate then leaves frame, frameIndex and box as captured just before.
        p.setState(-5);
        assertEquals(5, p.prevState);
        assertTrue(p.animDone);
        p.animate();
        assertEquals("a hold keeps the frame", 2, p.frame);
        assertEquals(index, p.frameIndex);
        assertArrayEquals(box, p.box);
        p.changeState(0, false);
        p.changeState(0, true);
        assertFalse("forced: restarted", p.animDone);

        // With its last argument true, state 38 plays backwards from its last frame, 1, to 0;
        // animDone is still false on reaching frame 0 and is set two animate calls later.
        p.forceState(38, true, true);
        assertEquals("backwards from the last frame", 1, p.frame);
        p.animate();
        p.animate();
        assertEquals(0, p.frame);
        assertFalse(p.animDone);
        p.animate();
        p.animate();
        assertTrue("done once frame 0 has been shown", p.animDone);
    }

    @Test
    public void spritesAtTheViewsEdgeDrawNothingBesideTheGamesScreen() throws Exception {
        GameHarness g = Play.mission(0, 8);
        Play.place(125, 95, false); // the sprite spans x 121-129
        MainGameCanvas.queueDraw(1, 2, 0, 0, 127, 80); // an impact on the edge
        Image phone = Image.createImage(176, 208); // MicroEmulator's screen: white
        // Painting onto the full 176x208 screen instead of the harness's 128x127 image makes any
        // drawing outside the game's area visible.
        for (int i = 0; i < 3; i++) {
            MainGameCanvas.frameCount++;
            g.canvas.paint(phone.getGraphics());
        }
        assertTrue("the player is drawn", Play.pixel(phone, 124, 90) != 0xFFFFFF);
        int[] rgb = new int[176 * 208];
        phone.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        // i % 176 is x and i / 176 is y: every pixel right of x 127 or below y 126 must stay
        // white, though the sprite and the impact reach past x 127.
        for (int i = 0; i < rgb.length; i++) {
            if (i % 176 >= 128 || i / 176 >= 127) {
                assertEquals("pixel " + i % 176 + "," + i / 176, 0xFFFFFF, rgb[i] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void tileProbesMirrorScansAndShotTracesStopAtTheFirstHit() throws Exception {
        Play.mission(0);
        Player2 p = Play.hero();
        // tileAtOffset(8, 0) looks 8 px ahead of x 44: 0 facing right, but 3, the vent at x 36,
        // once facingLeft mirrors dx to -8.
        p.moveTo(44, 95);
        assertEquals(0, p.tileAtOffset(8, 0));
        p.facingLeft = true;
        assertEquals("dx is mirrored", 3, p.tileAtOffset(8, 0));
        assertEquals(-127, p.tileAtOffset(0, 1));

        // scanTiles returns the value it stops on and leaves the stop point in hitX and hitY:
        // looking for 3 along y 95 from x 20, it stops on the vent at x 36.
        assertEquals("vent", 3, p.scanTiles(20, 95, 100, 95, 3));
        assertEquals(36, Actor.hitX);
        assertEquals(95, Actor.hitY);
        assertEquals("bar, scanning up", 4, p.scanTiles(124, 72, 124, 48, 4));
        assertEquals(56, Actor.hitY);
        assertEquals("end point sampled", 5, p.scanTiles(226, 60, 241, 60, 5));
        assertEquals(241, Actor.hitX);
        // Looking for 6, a solid -127 at x 324 ends the scan and is returned; 0 means nothing was
        // met.
        assertEquals("a solid tile stops the scan", -127, p.scanTiles(300, 72, 360, 72, 6));
        assertEquals(324, Actor.hitX);
        assertEquals("the beam before the pipe", -124, p.scanTiles(256, 60, 300, 60, -125));
        assertEquals("clear", 0, p.scanTiles(20, 80, 60, 80, 6));
        assertEquals("off the map is solid", -1, p.scanTiles(20, 4, 20, -12, 2));

        // Shot end points are scaled by 256; hitIndex gets the first living actor struck and hitX
        // the stop point: stepping 2 px from x 17, actor 4 is reached at x 37, after ten steps.
        p.traceShot(17 << 8, 79 << 8, 272 << 8, 79 << 8);
        assertEquals(4, Actor.hitIndex);
        assertEquals("2 px steps from x 17", 37, Actor.hitX >> 8);
        Play.actor(4).health = 0;
        p.traceShot(17 << 8, 79 << 8, 272 << 8, 79 << 8);
        assertEquals("a dead guard is passed", 3, Actor.hitIndex);
        p.traceShot(110 << 8, 72 << 8, 0, 72 << 8);
        assertEquals("the low ceiling stops it", -1, Actor.hitIndex);
        assertEquals(102, Actor.hitX >> 8);
    }

    @Test
    public void gravityFallAndSweptLandingOnAFloorRow() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Play.hero();
        Play.place(456, 8, false);
        p.setState(50);
        int y = 8;
        // v counts ticks, and each tick in state 50 drops one pixel more than the last, so from y
        // 8 the feet pass 9, 11, 14 and reach 74 after eleven ticks; the twelfth, 12 px step would
        // cross row 79, so the feet are set on it, velY is cleared and landing state 30 begins.
        for (int v = 1; p.state == 50; v++) {
            g.step(1);
            if (p.state == 50) {
                assertEquals("gravity adds 1 px/tick each tick", y + v, p.posY);
                y = p.posY;
            }
        }
        assertEquals(30, p.state);
        assertEquals(79, p.posY);
        assertEquals(0, p.velY);

        Play.place(266, 40, false);
        p.setState(50);
        // velY 4096 is 16 << 8, so one tick from y 40 would reach 56, inside the beam; the swept
        // check stops the feet on 55, the last pixel row above the beam (55 % 8 is 7).
        p.velY = 4096;
        g.step(1);
        assertEquals("16 px/tick onto the one-tile beam: stopped on top", 55, p.posY);
        assertEquals(7, p.posY % 8);
        assertEquals(30, p.state);
    }

    @Test
    public void invincibilityThenDamageFlinchHealthBarAndDeath() throws Exception {
        GameHarness g = Play.mission(0, 8, 8, 8);
        assertEquals("invincibility typed three times: on", 3, MainGameCanvas.cheatBits);
        Player2 p = Play.hero();
        Play.place(150, 95, false);
        // Actor 5 sees the hero at x 150; up to 40 frames are allowed for it to reach state 2, and
        // with invincibility on its shots leave hp at 200.
        for (int i = 0; Play.actor(5).state != 2; i++) {
            assertTrue("the guard sees, raises the alarm and shoots", i < 40);
            g.step(1);
        }
        g.step(2);
        assertEquals("no damage", 200, p.hp);
        assertTrue(MainGameCanvas.alarmOn);
        Play.pause(g);
        Play.type(g, 0, 6, 0, 3, 1, 8);
        Play.choose(g, 17, null);
        assertEquals("typed in the pause menu: off", 1, MainGameCanvas.cheatBits);
        for (int i = 0; p.hp == 200; i++) {
            assertTrue("the next shot hurts", i < 20);
            g.step(1);
        }
        assertEquals("alarms", 1, MainGameCanvas.stats[3]);
        assertEquals(180, p.hp);
        assertEquals("flinch", 24, p.state);
        g.step(1);
        assertEquals("bar 40 of 45 px", 0xC8F9B7, Play.pixel(MainGameCanvas.hudImage, 120, 9));
        assertEquals(0x014019, Play.pixel(MainGameCanvas.hudImage, 122, 9));

        // Actor 3 loses 35 of its 100 health and goes to hurt state 3; a further 100 clamps health
        // at 0 and puts it down in state 4, and with 5 as second argument that counts a kill in
        // stats[1].
        Actor g1 = Play.actor(3), g2 = Play.actor(4);
        g1.takeDamage(p, 8, 35);
        assertEquals(65, g1.health);
        assertEquals("hurt", 3, g1.state);
        g1.takeDamage(p, 5, 100);
        assertEquals(0, g1.health);
        assertEquals("down", 4, g1.state);
        assertEquals("killed by a shot", 1, MainGameCanvas.stats[1]);
        // With 18, a guard already down adds nothing, while living actor 4 is counted once as
        // stunned.
        g1.takeDamage(p, 18, 100);
        assertEquals(0, MainGameCanvas.stats[0]);
        g2.takeDamage(p, 18, 100);
        assertEquals("stunned by a takedown", 1, MainGameCanvas.stats[0]);

        Play.place(150, 95, false);
        p.takeDamage(Play.actor(5), 5, 500);
        assertEquals(0, p.hp);
        assertEquals("dies on the ground", 25, p.state);
        g.stepUntilScreen(6, 10);
        assertEquals(-2, p.state);
    }

    @Test
    public void checkpointRollbackRestoresTilesActorsAndPlayer() throws Exception {
        GameHarness g = Play.mission(0);
        Player2.slots[1][0] = 7;
        MainGameCanvas.saveCheckpoint(); // a checkpoint holding 7 rounds
        // fillTiles takes pixel coordinates: (480, 24) is column 60, row 3, and 488 is column 61.
        // Both writes to (60, 3) are logged, so undoCount is 2.
        MainGameCanvas.fillTiles(480, 24, 1, 1, (byte) -127);
        MainGameCanvas.fillTiles(480, 24, 1, 1, (byte) 4);
        MainGameCanvas.fillTiles(488, 24, 1, 1, (byte) 16);
        assertEquals("the temporary tile is not logged", 2, MainGameCanvas.undoCount);
        assertEquals(4, Play.tile(60, 3));
        Actor g1 = Play.actor(3);
        g1.moveTo(70, 95);
        g1.facingLeft = true;
        g1.health = 40;
        g1.layer = 1;
        g1.setState(1);
        Play.place(100, 95, true);
        Play.hero().hp = 50;
        Player2.slots[1][0] = 3;

        Play.pause(g);
        Play.choose(g, 18, true);
        assertEquals(4, g.screenId());
        // Undoing gives the tile written twice its oldest value, clears the unlogged one and
        // empties the log.
        assertEquals("oldest value back", 0, Play.tile(60, 3));
        assertEquals("temporary tile cleared", 0, Play.tile(61, 3));
        assertEquals(0, MainGameCanvas.undoCount);
        assertEquals("(60,95) false 100 3 0", "(" + g1.posX + "," + g1.posY + ") " + g1.facingLeft + " "
                + g1.health + " " + g1.layer + " " + g1.state);
        Player2 p = Play.hero();
        assertEquals("(12,95) false 200", "(" + p.posX + "," + p.posY + ") " + p.facingLeft + " " + p.hp);
        assertEquals("the checkpoint's rounds", 7, Player2.slots[1][0]);
    }

    @Test
    public void loadingThenUnloadingForAnotherMission() throws Exception {
        GameHarness g = Play.mission(0);
        assertEquals(64, MainGameCanvas.mapCols);
        assertEquals(14, MainGameCanvas.mapRows);
        assertEquals(15, Actor.actorCount);
        assertEquals(15 * 15, Actor.actorStates.length);
        assertSame(Actor.actors[0], Play.hero());
        assertSame(MainGameCanvas.stringTables[2], MainGameCanvas.textStrings);
        assertEquals(1, MainGameCanvas.sceneScripts.length);
        assertNotNull("guard bank", Actor.actorTypes[3].images);
        assertSame(Actor.actorTypes[3], Actor.animSets[3]);
        assertNull("no vehicle targets on foot", Actor.actorTypes[5].images);
        assertFalse(MainGameCanvas.mapWrap);

        // Pause, choice 3 confirmed, choice 130, FIRE, then the cursor to entry 143 and FIRE lead
        // to screen 5, which unloads mission 1.
        Play.pause(g);
        Play.choose(g, 3, true);
        Play.choose(g, 130, null);
        g.tap(Play.FIRE);
        Play.cursorTo(g, 143);
        g.press(Play.FIRE).step(1).release(Play.FIRE);
        assertEquals(5, g.screenId());
        assertEquals(0, MainGameCanvas.loadStage);
        // Unloading advances a stage per frame: stage 3 drops playerActor, stage 4 the actor array
        // and stage 6 the type banks; by stage 8 animSets is cleared and mapWrap is set.
        g.step(4);
        assertNull("stage 3 drops the player", Actor.playerActor);
        g.step(1);
        assertNull("stage 4 the actors", Actor.actors);
        g.step(2);
        assertNull("stage 6 the banks", Actor.actorTypes);
        g.step(1);
        assertEquals(8, MainGameCanvas.loadStage);
        assertNull(Actor.animSets[0]);
        assertTrue(MainGameCanvas.mapWrap);
        int frames = g.stepUntilScreen(4, 120);
        assertTrue(frames > 20);
        assertEquals(0, MainGameCanvas.loadStage);

        assertEquals(2, MainGameCanvas.levelIndex);
        assertEquals(48, MainGameCanvas.mapCols);
        assertEquals(28, MainGameCanvas.mapRows);
        assertEquals(11, Actor.actorCount);
        assertEquals(0x20, Play.hero().flags);
        assertSame(MainGameCanvas.stringTables[4], MainGameCanvas.textStrings);
        assertNull(Actor.actorTypes[3].images);
        assertNotNull(Actor.actorTypes[5].images);
        g.step(5);
        assertEquals(4, g.screenId());
    }

    @Test
    public void scoreAndSaveRecordKeepTheBestAndUnlockTheNext() throws Exception {
        // Bytes 6 and 7 hold mission 1's best as a big-endian 16-bit value; byte 1 grows by one
        // with each mission passed.
        byte[] save = new byte[58];
        save[1] = 1;
        save[57] = 1;
        save[6] = 1;
        save[7] = (byte) 0xF4; // best of mission 1: 500 (shown as 50000)
        GameHarness g = Play.mainMenu(save);
        g.tap(Play.FIRE).tap(Play.FIRE).tap(Play.FIRE);
        g.stepUntilScreen(4, 130);
        Play.place(52, 95, false);
        Play.tap(g, Play.FIRE, 3);
        passLevel(g);
        assertArrayEquals(new int[] {2, 0, 0, 0, 0, 40}, MainGameCanvas.scores);
        assertEquals("a worse run keeps the best", 500, (MainGameCanvas.saveBuffer[6] & 0xFF) << 8
                | MainGameCanvas.saveBuffer[7] & 0xFF);
        assertEquals(2, MainGameCanvas.saveBuffer[1]);

        g.step(3).tap(53);
        g.stepUntilScreen(4, 130);
        // A retry by choice 18 costs one point, scores[4] -1; mission 2's 39 is a new best, stored
        // at byte 9, and byte 1 reaches 3.
        Play.pause(g);
        Play.choose(g, 18, true);
        passLevel(g);
        assertEquals("a retry costs 1", -1, MainGameCanvas.scores[4]);
        assertEquals("new best of mission 2", 39, MainGameCanvas.saveBuffer[9]);
        assertEquals(3, MainGameCanvas.saveBuffer[1]);
        assertArrayEquals("written to the device", MainGameCanvas.saveBuffer, Play.savedRecord());
    }

    /** The level-pass cheat typed in the pause menu, then Resume: the stats screen. */
    private static void passLevel(GameHarness g) {
        // The invincibility digits with 9 last, then Resume, pass the level; stats screen 8 must
        // appear within 5 frames.
        Play.pause(g);
        Play.type(g, 0, 6, 0, 3, 1, 9);
        Play.choose(g, 17, null);
        g.stepUntilScreen(8, 5);
    }
}
