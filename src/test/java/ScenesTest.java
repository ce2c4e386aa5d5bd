/*
 * Drives mission 1 (id 0) through the game harness and checks its text and scene handling by
 * reading MainGameCanvas statics: gameMode (3 while the objective message shows, 11 and 12 while
 * scene dialogue shows, 0 in play), activeScene, lineMap, cursorPos and eventCounters. startScene0
 * and stepUntilMode advance one frame at a time under a frame limit, so a state that never comes
 * fails an assertion instead of looping forever. The positions and text ids match the mission 1
 * actors and scenes that DataGen writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Messages, dialogues and scenes: mission 1's objective zone (x 32) and scene zone (x 200). */
@RunWith(GameHarness.Fresh.class)
public class ScenesTest {

    /**
     * Reads the private Command field through GameHarness.get, so the label is whatever command is
     * set on that soft key at the moment.
     */
    private static String softKey(boolean left) {
        return ((Command) GameHarness.get(MainGameCanvas.class, left ? "leftCommand" : "rightCommand")).getLabel();
    }

    /** Walks into the zone of scene 0, whose NPC (actor 10, x 224) walks to x 200, then talks. */
    private static GameHarness startScene0() throws Exception {
        GameHarness g = Play.mission(0);
        // x 190 is just left of the scene zone at x 200, so holding right reaches it within the
        // 10-frame limit below.
        Actor.playerActor.moveTo(190, 95);
        g.press(GameHarness.RIGHT);
        for (int t = 0; MainGameCanvas.activeScene < 0; t++) {
            assertTrue(t < 10);
            g.step(1);
        }
        g.release(GameHarness.RIGHT);
        assertEquals(0, MainGameCanvas.activeScene);
        return g;
    }

    /**
     * Fails after 20 frames, which bounds every wait for a text mode to open or close.
     */
    private static void stepUntilMode(GameHarness g, int mode) {
        for (int t = 0; MainGameCanvas.gameMode != mode; t++) {
            assertTrue("mode " + mode, t < 20);
            g.step(1);
        }
    }

    @Test
    public void objectiveMessagePagesWithNextToItsLastLineThenCloses() throws Exception {
        GameHarness g = Play.mission(0);
        Play.walk(g, 40); // closes the ammo popup on the way; stops at the message
        g.step(5);
        assertEquals(3, MainGameCanvas.gameMode);
        assertEquals(129, MainGameCanvas.eventCounters[12]);
        assertEquals("Next", softKey(true));
        assertEquals("Skip", softKey(false));
        // Shift binds looser than minus, so this is (lineCount - 1) / 2 lines; a lineCount of 9
        // gives 4 lines.
        int lines = MainGameCanvas.lineCount - 1 >> 1, pages = 0;
        assertTrue("longer than one page of two lines", lines > 2);
        for (; MainGameCanvas.gameMode == 3; pages++) {
            // cursorPos rises by 2 with each Next: 1 on page 0, 3 on page 1, 5 on page 2.
            assertEquals("first line of page " + pages, 2 * pages + 1, MainGameCanvas.cursorPos);
            g.softKey(true).step(2);
        }
        // Two lines per page, rounded up: 5 lines need 3 pages.
        assertEquals("every line is shown", (lines + 1) / 2, pages);
        assertEquals(0, MainGameCanvas.eventCounters[12]);
        g.step(5);
        assertEquals("Menu", softKey(false));
    }

    @Test
    public void sceneNpcWalksToItsWaypointThenItsDialoguesPageAndTheSceneEnds() throws Exception {
        GameHarness g = startScene0();
        Actor npc = Actor.actors[10];
        assertTrue(MainGameCanvas.sceneLoaded);
        stepUntilMode(g, 11);
        assertEquals(200, npc.posX);
        // 131 and 132 are the text ids carried by the op 11 and op 12 groups of scene 0 in
        // DataGen's SCENES.
        assertEquals(131, MainGameCanvas.lineMap[0]);
        g.step(1);
        assertEquals("Skip", softKey(false));
        // 0xE0A080 is colour 3 of the HUD sheet DataGen draws for bank 13, the colour of the
        // portrait rectangle.
        assertEquals("the NPC's portrait", 0xE0A080, Play.pixel(g.screen, 112, 10));
        for (int page = 3; page <= 5; page += 2) {
            g.softKey(true).step(1);
            assertEquals(page, MainGameCanvas.cursorPos);
        }
        // The third Next leaves the last page of text 131; the scene then goes on to its op 12
        // text in mode 12.
        g.softKey(true);
        stepUntilMode(g, 12);
        assertEquals(132, MainGameCanvas.lineMap[0]);
        // Key 53 is also accepted here; up to 5 taps are allowed to close the last text.
        for (int t = 0; MainGameCanvas.gameMode == 12; t++) {
            assertTrue(t < 5);
            g.tap(53);
        }
        assertEquals(-1, MainGameCanvas.activeScene);
        assertEquals(0, MainGameCanvas.gameMode);
        assertFalse(MainGameCanvas.sceneLoaded);
        int x = Actor.playerActor.posX;
        g.press(GameHarness.RIGHT).step(5);
        assertTrue("play resumes", Actor.playerActor.posX > x);
    }

    @Test
    public void rightSoftKeySkipsTheWholeScene() throws Exception {
        GameHarness g = startScene0();
        Actor npc = Actor.actors[10];
        // After three frames the NPC is still walking towards its waypoint, so the skip below is
        // what puts it at x 200.
        g.step(3);
        assertTrue(npc.posX > 200);
        g.softKey(false).step(1);
        assertEquals(-1, MainGameCanvas.activeScene);
        assertEquals(200, npc.posX);
        assertEquals("no text left open", 0, MainGameCanvas.gameMode);
        assertEquals(4, g.screenId());
    }

    @Test
    public void sceneStartsOncePutsItsActorsAtTheirStartAndWalksThem2PxATick() throws Exception {
        GameHarness g = Play.mission(0);
        Actor npc = Actor.actors[10];
        // The NPC is moved away first so the test can see the scene put it back at its row's start
        // x of 224.
        npc.moveTo(240, 95);
        Actor.playerActor.moveTo(196, 95);
        g.step(1);
        assertEquals(0, MainGameCanvas.activeScene);
        assertEquals(1, npc.scriptId);
        assertEquals("moved to its row's start, then 2 px", 222, npc.posX);
        assertTrue(npc.facingLeft);
        g.step(1);
        assertEquals(220, npc.posX);
        stepUntilMode(g, 11);
        while (MainGameCanvas.gameMode != 12) {
            g.tap(53);
        }
        assertEquals("the scene lasts while its last text shows", 0, MainGameCanvas.activeScene);
        while (MainGameCanvas.gameMode != 0) {
            g.tap(53);
        }
        assertEquals(-1, MainGameCanvas.activeScene);
        assertEquals(-1, npc.scriptId);
        // Bit 30 of the NPC's flags must be cleared once the scene is over.
        assertEquals(0, npc.flags & 1 << 30);
        // Leaving the zone and walking back in must not start the scene again.
        Actor.playerActor.moveTo(150, 95);
        g.step(2);
        Actor.playerActor.moveTo(196, 95);
        g.step(2);
        assertEquals("its zone is spent", -1, MainGameCanvas.activeScene);
    }

    @Test
    public void dialoguePositionSurvivesAnInterruptionInScene0() throws Exception {
        GameHarness g = startScene0();
        stepUntilMode(g, 11);
        g.softKey(true).step(1);
        assertEquals(3, MainGameCanvas.cursorPos);
        // Hiding and showing the canvas stands for an interruption; the game answers it with the
        // pause menu, screen 7.
        g.canvas.hideNotify();
        g.canvas.showNotify();
        g.step(3);
        assertEquals(7, g.screenId());
        g.tap(53); // Resume
        assertEquals(4, g.screenId());
        assertEquals(11, MainGameCanvas.gameMode);
        assertEquals(131, MainGameCanvas.lineMap[0]);
        assertEquals(3, MainGameCanvas.cursorPos);
    }

    @Test
    public void quickTapPagesTheDialogueOnce() throws Exception {
        GameHarness g = startScene0();
        stepUntilMode(g, 11);
        // Press and release fall between two frames, so the key is down for no full frame, yet it
        // must still page once and only once.
        g.press(53).release(53).step(1);
        assertEquals(3, MainGameCanvas.cursorPos);
        g.step(3);
        assertEquals(3, MainGameCanvas.cursorPos);
    }

    @Test
    public void fullEffectQueueStillEndsItsEffectsAndDrawsTheOverlays() throws Exception {
        GameHarness g = Play.mission(0);
        // eventMax is expected to be 20; every slot holds an effect that lasts two frames, so
        // after 5 steps the queue is empty again.
        for (int i = 0; i < MainGameCanvas.eventMax; i++) {
            MainGameCanvas.queueDraw(1, 2, 0, 0, 60, 80); // an impact, two frames long
        }
        assertEquals(20, MainGameCanvas.eventCount);
        Actor.playerActor.moveTo(30, 95); // in the objective zone
        g.step(5);
        assertEquals(0, MainGameCanvas.eventCount);
        assertEquals(129, MainGameCanvas.eventCounters[12]);
        assertEquals("the message panel is drawn", "Next", softKey(true));
    }
}
