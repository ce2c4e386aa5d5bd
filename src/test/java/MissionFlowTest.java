/*
 * Plays whole stretches of the game through GameHarness and the Play helpers: starting a new game
 * and continuing a save, every item of the pause menu, two game overs with the retry that rolls
 * the mission back, completing a mission at its exit, and the end of mission 6. Menus are checked
 * by the string id under the cursor, currentMenu[menuCursor], and progress by the save record that
 * Play.savedRecord reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Around play: new game, continue, pause menu, game over, mission complete, cheats. */
@RunWith(GameHarness.Fresh.class)
public class MissionFlowTest {
    static final int UP = Play.UP, DOWN = Play.DOWN, RIGHT = Play.RIGHT, FIRE = Play.FIRE;

    @Test
    public void newGameDifficultyLoadingThenMissionOneWithTheHud() throws Exception {
        GameHarness g = Play.mainMenu(null);
        // Among the string ids, 129 is New game, 130 is Continue, and 14 is the sound item while
        // music is off.
        assertEquals(129, MainGameCanvas.currentMenu[MainGameCanvas.menuCursor]);
        g.tap(DOWN);
        assertEquals("no save: Continue skipped", 14, MainGameCanvas.currentMenu[MainGameCanvas.menuCursor]);
        g.tap(UP);
        g.tap(FIRE);
        assertSame(MainGameCanvas.difficultyMenuItems, MainGameCanvas.currentMenu);
        g.tap(DOWN).tap(DOWN);
        assertEquals("Easy and Normal only", 0, MainGameCanvas.menuCursor);
        g.tap(FIRE);
        assertEquals("loading", 5, g.screenId());
        assertEquals(1, Play.savedRecord()[1]);
        // Each frame of loading must raise loadStage until the play screen, 4, appears.
        for (int last = 0; g.screenId() == 5; ) {
            g.step(1);
            assertTrue(MainGameCanvas.loadStage > last || g.screenId() == 4);
            last = MainGameCanvas.loadStage;
        }
        assertEquals(4, g.screenId());
        assertEquals(0, MainGameCanvas.levelIndex);
        assertEquals(0, MainGameCanvas.gameMode);
        assertEquals(12, Play.hero().posX);
        g.step(6);
        assertEquals("health bar in the bottom HUD", 0xC8F9B7, Play.pixel(g.screen, 124, 121));
        assertEquals("ammo pips", 0xF0E060, Play.pixel(g.screen, 117, 125));
        Command menu = (Command) GameHarness.get(MainGameCanvas.class, "rightCommand");
        assertEquals("right soft key", MainGameCanvas.getString(75), menu.getLabel());
    }

    @Test
    public void continueOffersOnlyTheUnlockedMissions() throws Exception {
        byte[] save = new byte[58];
        save[1] = 2; // Easy: missions 1 and 2
        save[57] = 1;
        GameHarness g = Play.mainMenu(save);
        assertEquals(130, MainGameCanvas.currentMenu[MainGameCanvas.menuCursor]);
        // With one difficulty unlocked in byte 57, FIRE on Continue and then on Easy opens the
        // mission list.
        g.tap(FIRE).tap(FIRE);
        assertSame(MainGameCanvas.missionMenuItems, MainGameCanvas.currentMenu);
        g.tap(DOWN).tap(DOWN);
        assertEquals("two missions listed", 0, MainGameCanvas.menuCursor);
        g.tap(UP);
        assertEquals(1, MainGameCanvas.menuCursor);
        g.tap(FIRE);
        g.stepUntilScreen(4, 130);
        assertEquals(1, MainGameCanvas.levelIndex);
        assertEquals(48, MainGameCanvas.mapCols);
        assertEquals(38, Play.hero().type);
    }

    @Test
    public void pauseMenuResumeSoundHelpRestartExitMainMenu() throws Exception {
        GameHarness g = Play.mission(0);
        Play.pause(g);
        assertSame(MainGameCanvas.pauseMenuItems, MainGameCanvas.currentMenu);
        // As used here, Play.choose picks an item by its string id and answers its confirmation:
        // null for none, false for No, true for Yes.
        Play.choose(g, 17, null);
        assertEquals("resume", 4, g.screenId());
        Play.pause(g);
        Play.choose(g, 14, null);
        assertEquals("sound on", 13, MainGameCanvas.pauseMenuItems[3]);
        assertEquals(13, MainGameCanvas.mainMenuItems[2]);
        // The same item, now labelled 13, switches the sound off again.
        Play.choose(g, 13, null);
        assertEquals("sound off", 14, MainGameCanvas.pauseMenuItems[3]);
        Play.choose(g, 19, null);
        assertEquals("help", 12, g.screenId());
        g.step(4).softKey(true).step(1);
        assertEquals(7, g.screenId());
        Play.choose(g, 18, false);
        assertEquals(7, g.screenId());
        // Moving the hero away shows that the confirmed restart puts it back at x 12.
        Play.hero().moveTo(100, 95);
        Play.choose(g, 18, true);
        assertEquals("restarted", 4, g.screenId());
        assertEquals(12, Play.hero().posX);
        assertEquals(1, MainGameCanvas.stats[4]);
        Play.pause(g);
        Play.choose(g, 15, false);
        assertEquals(7, g.screenId());
        assertTrue(MainGameCanvas.running);
        // String id 3 leaves for the main menu; 15, Exit, is picked again there and stops the game
        // loop.
        Play.choose(g, 3, true);
        assertEquals("main menu", 3, g.screenId());
        assertSame(MainGameCanvas.mainMenuItems, MainGameCanvas.currentMenu);
        Play.choose(g, 15, true);
        assertFalse("exit", MainGameCanvas.running);
    }

    @Test
    public void gameOverByDeadlyTileYesRollsBackThenByDrowningNoQuits() throws Exception {
        GameHarness g = Play.mission(0);
        // Actors 1, 2 and 3 are the ammo, the panel and the first guard, and actor 11 is the zone
        // that opens the objective message.
        Actor panel = Play.actor(2), g1 = Play.actor(3), ammo = Play.actor(1);
        Play.place(32, 95, false);
        g.step(1).softKey(false).step(1); // the objective message, skipped
        Play.place(24, 95, false);
        g.step(2).tap(FIRE); // the ammo picked up, its notice closed
        g.press(FIRE).step(14).release(FIRE).step(2); // the panel used
        Play.place(52, 95, false);
        Play.tap(g, FIRE, 3); // the first guard taken down
        // The panel has opened the door, so column 50, row 0 is empty.
        assertEquals(0, Play.tile(50, 0));
        assertEquals(0, g1.health);
        assertFalse(ammo.alive);
        assertEquals(1, MainGameCanvas.stats[0]);
        assertEquals(1, MainGameCanvas.stats[2]);

        Play.place(372, 79, false);
        assertEquals("walk off the wall into the pit", "5 27 -2", Play.key(g, RIGHT, 12, 2));
        assertEquals(0, Play.hero().hp);
        assertEquals("game over", 6, g.screenId());
        // softKey(false) answers Yes to the retry.
        g.step(4).softKey(false).step(2);

        assertEquals(4, g.screenId());
        Player2 p = Play.hero();
        assertEquals("(12,95) 0 200", "(" + p.posX + "," + p.posY + ") " + p.state + " " + p.hp);
        assertEquals(10, Player2.slots[1][0]);
        assertEquals(0, MainGameCanvas.stats[0]);
        assertEquals(0, MainGameCanvas.stats[2]);
        assertEquals("retries", 1, MainGameCanvas.stats[4]);
        for (int r = 0; r < 10; r++) {
            // -127 is the byte 0x81, the closed door tile that LevelTest also checks.
            assertEquals("door closed again, row " + r, -127, Play.tile(50, r));
        }
        assertEquals(0, panel.status);
        assertEquals(100, g1.health);
        assertEquals(0, g1.state);
        assertEquals(60, g1.posX);
        assertTrue(ammo.alive && Actor.active.contains(ammo));
        assertEquals("message zone armed again", 0, Play.actor(11).status);

        // At x 348 the hero loses its air within 200 frames, and the game over screen comes up
        // again.
        Play.place(348, 95, false);
        g.stepUntilScreen(6, 200);
        assertEquals("drowned", 0, Play.hero().air);
        assertEquals(-2, Play.hero().state);
        // This time No ends at the main menu instead of retrying.
        g.step(4).softKey(true).step(2);
        assertEquals("No: main menu", 3, g.screenId());
        assertSame(MainGameCanvas.mainMenuItems, MainGameCanvas.currentMenu);
    }

    @Test
    public void exitZoneCompletesTheMissionSavesUnlocksAndStartsTheNext() throws Exception {
        GameHarness g = Play.mission(0);
        Play.place(470, 79, false);
        g.press(RIGHT);
        for (int i = 0; MainGameCanvas.gameMode != 3; i++) {
            assertTrue("exit reached", i < 20);
            g.step(1);
        }
        g.release(RIGHT).step(2);
        assertEquals("exit message", 130, MainGameCanvas.eventCounters[12]);
        g.tap(FIRE);
        // The stats screen, 8, must appear within five frames.
        g.stepUntilScreen(8, 5);
        assertEquals("time bonus", 40, MainGameCanvas.scores[5]);
        // No score other than the time bonus was earned, so slots 0 to 2 stay 0.
        assertEquals(0, MainGameCanvas.scores[0] + MainGameCanvas.scores[1] + MainGameCanvas.scores[2]);
        byte[] record = Play.savedRecord();
        // The best score of Easy's mission 1 is stored big-endian in bytes 6 and 7.
        assertEquals("best score of mission 1", 40, (record[6] << 8 | record[7] & 0xFF));
        assertEquals("mission 2 unlocked", 2, record[1]);
        // 53, the 5 key, leaves the stats screen and loads mission 2.
        g.step(3).tap(53);
        assertEquals("loading the next", 5, g.screenId());
        g.step(8);
        assertEquals(1, MainGameCanvas.levelIndex);
        assertEquals("its briefing", 1, MainGameCanvas.menuCursor);
    }

    @Test
    public void levelPassCheatEndsMissionSixThenTheCreditsRoll() throws Exception {
        GameHarness g = Play.mission(5, 9);
        // Two frames after mission 6 starts, the stats screen is already up.
        g.step(2);
        assertEquals("stats", 8, g.screenId());
        assertEquals(0, MainGameCanvas.cheatBits & 4);
        // Ending mission 6 raises byte 57, the unlocked difficulty count, to 2.
        assertEquals("next difficulty unlocked", 2, Play.savedRecord()[57]);
        g.step(3).tap(53);
        assertEquals("credits", 11, g.screenId());
        // After the credits screen comes the main menu, which stepUntilScreen waits for within 100
        // frames.
        g.stepUntilScreen(3, 100);
    }
}
