/*
 * Boots the game through GameHarness and works its menus with taps, soft keys and save records
 * planted in the record store "SC4". boot answers the sound prompt and the title, bootWithSave
 * plants a 58-byte save before that, and storedSave reads record 1 back so tests can see what the
 * game wrote. In these tests, softKey(true) answers No or Back and softKey(false) answers Yes.
 * Screen 3 is the main menu, 12 help, 11 about, 13 a confirmation and 17 the high scores, and
 * menuCursor indexes the current list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The menus: main menu, sound item, high scores, help, about, exit, new game, interruption. */
@RunWith(GameHarness.Fresh.class)
public class MenuTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN;

    /** Boots to the main menu: No at the sound prompt, then a key on the title. */
    private static GameHarness boot(GameHarness game) {
        game.stepUntilScreen(1, 100);
        // 53 is the key code of 5, used here to leave the title.
        game.step(5).softKey(true).step(1).tap(53);
        assertEquals(3, game.screenId());
        return game;
    }

    /** Puts a save record into the store "SC4" before the game reads it at boot. */
    private static GameHarness bootWithSave(byte[] record) throws Exception {
        // The harness is created first and the record added before any step, so the game finds it
        // when it boots.
        GameHarness game = new GameHarness();
        RecordStore store = RecordStore.openRecordStore("SC4", true);
        store.addRecord(record, 0, 58);
        store.closeRecordStore();
        return boot(game);
    }

    private static byte[] storedSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SC4", false);
        // Record ids in a MIDP record store start at 1, so this is the first record added.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static int cursor() {
        return MainGameCanvas.menuCursor;
    }

    @Test
    public void mainMenuWrapsAndSkipsContinueWithoutSave() {
        GameHarness game = boot(new GameHarness());
        assertEquals(0, cursor());
        game.tap(DOWN);
        assertEquals("Continue skipped going down", 2, cursor());
        game.tap(UP);
        assertEquals("Continue skipped going up", 0, cursor());
        game.tap(50); // 2 = up: wraps to Exit
        // Exit is the last of the seven items, at index 6.
        assertEquals(6, cursor());
        game.tap(56); // 8 = down: wraps to New game
        assertEquals(0, cursor());
    }

    @Test
    public void mainMenuStartsOnContinueWithSave() throws Exception {
        byte[] save = new byte[58];
        // In the saves the tests build, bytes 1 to 3 hold the unlocked missions of Easy, Normal
        // and Hard, and byte 57 the number of unlocked difficulties. From byte 6, each difficulty
        // has 12 bytes of two-byte big-endian mission scores.
        save[1] = save[2] = save[57] = 1;
        GameHarness game = bootWithSave(save);
        // With a save, the cursor starts on Continue at index 1, and Continue stays reachable in
        // both directions.
        assertEquals(1, cursor());
        game.tap(UP);
        assertEquals(0, cursor());
        game.tap(DOWN).tap(DOWN);
        assertEquals(2, cursor());
    }

    @Test
    public void soundItemSwitchesLabelAndSound() {
        GameHarness game = boot(new GameHarness());
        // mainMenuItems holds string ids. 14 is the label while music is off, since boot answered
        // No, and 13 while music is on.
        assertEquals(14, MainGameCanvas.mainMenuItems[2]);
        assertFalse(MainGameCanvas.getString(13).equals(MainGameCanvas.getString(14)));
        game.tap(DOWN).tap(FIRE);
        assertEquals(13, MainGameCanvas.mainMenuItems[2]);
        assertEquals(13, MainGameCanvas.pauseMenuItems[3]);
        assertEquals(Boolean.TRUE, GameHarness.get(MainGameCanvas.class, "musicEnabled"));
        game.tap(53); // 5 selects too
        assertEquals(14, MainGameCanvas.mainMenuItems[2]);
        assertEquals(Boolean.FALSE, GameHarness.get(MainGameCanvas.class, "musicEnabled"));
        assertEquals(3, game.screenId());
    }

    /** The pixels of the first score row (mission 1) of the high-score table. */
    private static int[] firstScoreRow(GameHarness game) {
        int[] rgb = new int[54 * 10];
        // Steps one frame so the table is redrawn, then copies the 54 by 10 pixel block at (60,
        // 33).
        game.step(1).screen.getRGB(rgb, 0, 54, 60, 33, 54, 10);
        return rgb;
    }

    @Test
    public void highScoresPerDifficultyWithLeftRightAndBack() throws Exception {
        byte[] save = new byte[58];
        save[1] = save[2] = save[57] = 1;
        // The offset is 6 + 12 for Normal + 0 for mission 1, plus 1 for the low byte of the score.
        save[6 + 12 * 1 + 1] = 12; // Normal, mission 1: 1200 points
        GameHarness game = bootWithSave(save);
        // From Continue (1), three downs reach item 4, High scores.
        game.tap(DOWN).tap(DOWN).tap(DOWN).tap(FIRE);
        assertEquals(17, game.screenId());
        assertEquals(0, MainGameCanvas.selectedSlot);
        int[] easy = firstScoreRow(game);
        game.tap(GameHarness.RIGHT);
        assertEquals(1, MainGameCanvas.selectedSlot);
        assertFalse("Normal shows its own score", Arrays.equals(easy, firstScoreRow(game)));
        // From Normal, two lefts go to Easy and then wrap to Expert, the fourth slot.
        game.tap(52).tap(52); // 4 = left, wrapping to Expert
        assertEquals(3, MainGameCanvas.selectedSlot);
        // Expert has no scores, just like Easy in this save, so its row draws the same.
        assertArrayEquals(easy, firstScoreRow(game));
        game.tap(54); // 6 = right, wrapping to Easy
        assertEquals(0, MainGameCanvas.selectedSlot);
        game.step(4).softKey(true).step(1);
        assertEquals(3, game.screenId());
        assertEquals(4, cursor());
    }

    @Test
    public void helpShowsItsTextAndBackReturns() {
        GameHarness game = boot(new GameHarness());
        // Continue is skipped, so two downs from New game land on item 3, Help.
        game.tap(DOWN).tap(DOWN).tap(FIRE);
        assertEquals(12, game.screenId());
        assertEquals("help text wrapped", 77, MainGameCanvas.lineMap[0]);
        game.step(4).softKey(true).step(1);
        assertEquals(3, game.screenId());
        assertEquals(3, cursor());
    }

    @Test
    public void aboutScrollsCreditsWithVersionThenReturns() throws Exception {
        InputStream in = "".getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
        String manifest = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        // 16 is the length of the key, so at points to the value, which runs to the next carriage
        // return.
        int at = manifest.indexOf("MIDlet-Version: ") + 16;
        String version = manifest.substring(at, manifest.indexOf('\r', at));

        GameHarness game = boot(new GameHarness());
        game.tap(DOWN).tap(DOWN).tap(DOWN).tap(DOWN);
        assertEquals(5, cursor());
        game.press(FIRE).step(2).release(FIRE);
        assertEquals(11, game.screenId());
        String credits = MainGameCanvas.getString(147);
        // The credits string must carry the manifest's version and no x.x.x placeholder.
        assertTrue(credits, credits.indexOf(version) >= 0 && credits.indexOf("x.x.x") < 0);
        assertEquals(147, MainGameCanvas.lineMap[0]);
        int lines = MainGameCanvas.lineCount >> 1;
        int frames = game.stepUntilScreen(3, 200);
        // It returns by itself, once its last line has scrolled up past the top (6 px a frame).
        assertTrue(frames + " frames", 127 - frames * 6 + (lines - 1) * 12 <= 0);

        // The cursor is still on About, so FIRE opens it again.
        game.tap(FIRE).step(4);
        assertEquals(11, game.screenId());
        game.softKey(true).step(1);
        assertEquals("Back ends it early", 3, game.screenId());
    }

    @Test
    public void exitAsksNoReturnsYesEndsTheMidlet() {
        GameHarness game = boot(new GameHarness());
        // Up from New game wraps to Exit.
        game.tap(UP).tap(FIRE);
        assertEquals(13, game.screenId());
        game.step(4).softKey(true).step(1);
        assertEquals(3, game.screenId());
        assertEquals(6, cursor());
        assertTrue(MainGameCanvas.running);

        game.tap(FIRE).step(4).softKey(false).step(1);
        assertFalse(MainGameCanvas.running);
        GloftSCDA midlet = GloftSCDA.midlet;
        game.canvas.run(); // the game loop ends at once and destroys the MIDlet
        assertEquals(Boolean.TRUE, GameHarness.field(midlet, "destroyed")); // notifyDestroyed
        assertEquals(null, GloftSCDA.midlet);
    }

    @Test
    public void newGameListsDifficultiesAndLoadsMissionOne() throws Exception {
        GameHarness game = boot(new GameHarness());
        game.tap(FIRE);
        assertSame(MainGameCanvas.difficultyMenuItems, MainGameCanvas.currentMenu);
        game.tap(DOWN).tap(DOWN); // Easy and Normal only: wraps
        assertEquals(0, cursor());
        game.tap(DOWN).press(FIRE).step(1);
        assertEquals(5, game.screenId());
        assertEquals(1, MainGameCanvas.selectedSlot);
        // Choosing a difficulty writes the save at once: 58 bytes, two difficulties unlocked, and
        // Normal's mission 1 open.
        byte[] save = storedSave();
        assertEquals(58, save.length);
        assertEquals(2, save[57]);
        assertEquals(1, save[2]);

        game.step(1);
        assertEquals("mission 1 briefing", 53, MainGameCanvas.lineMap[0]);
        game.step(9);
        assertEquals(5, game.screenId());
        assertTrue(MainGameCanvas.loadStage > 9);
        int[] bar = new int[1];
        game.screen.getRGB(bar, 0, 1, 6, 118, 1, 1);
        // While loading, no right soft key command is set, and the bar's grey is read at (6, 118).
        assertEquals("loading bar", 0xC1C1C1, bar[0] & 0xFFFFFF);
        assertEquals(null, GameHarness.get(MainGameCanvas.class, "rightCommand"));
    }

    @Test
    public void newGameOverSaveAsksBeforeErasing() throws Exception {
        byte[] save = new byte[58];
        save[1] = save[2] = save[57] = 1;
        // This is a mission score byte that erasing must leave alone.
        save[7] = 5;
        GameHarness game = bootWithSave(save);
        game.tap(UP).tap(FIRE);
        assertEquals(13, game.screenId());
        game.step(4).softKey(true).step(1);
        assertEquals("No", 3, game.screenId());
        assertSame(MainGameCanvas.mainMenuItems, MainGameCanvas.currentMenu);
        assertEquals(1, storedSave()[57]);

        game.tap(FIRE).step(4).softKey(false).step(1);
        assertEquals("Yes: the difficulty list", 3, game.screenId());
        assertSame(MainGameCanvas.difficultyMenuItems, MainGameCanvas.currentMenu);
        save = storedSave();
        // Yes clears the unlocked missions of Easy and Normal and the difficulty count.
        assertEquals(0, save[1] | save[2] | save[57]);
        assertEquals("scores stay", 5, save[7]);
        game.step(4).softKey(true).step(1);
        assertSame(MainGameCanvas.mainMenuItems, MainGameCanvas.currentMenu);
        // Back from the difficulty list lands on New game, the item that opened it.
        assertEquals(0, cursor());
    }

    @Test
    public void listsWrapAtTheirUnlockedLength() throws Exception {
        byte[] save = new byte[58];
        save[1] = save[2] = 1;
        save[3] = 4; // Hard: missions 1-4
        save[57] = 3; // Easy to Hard
        GameHarness game = bootWithSave(save);
        game.tap(FIRE);
        assertSame(MainGameCanvas.difficultyMenuItems, MainGameCanvas.currentMenu);
        game.tap(UP);
        // Up from Easy wraps to the last unlocked difficulty, Hard.
        assertEquals(2, cursor());
        game.tap(FIRE);
        assertSame(MainGameCanvas.missionMenuItems, MainGameCanvas.currentMenu);
        game.tap(UP);
        // Hard's list has four missions, so Up wraps to index 3 and Down from there goes back to
        // 0.
        assertEquals(3, cursor());
        game.tap(DOWN);
        assertEquals(0, cursor());
        game.step(4).softKey(true).step(1);
        assertSame(MainGameCanvas.difficultyMenuItems, MainGameCanvas.currentMenu);
        game.step(4).softKey(true).step(1);
        assertSame(MainGameCanvas.mainMenuItems, MainGameCanvas.currentMenu);
        assertEquals("back on Continue", 1, cursor());
    }

    @Test
    public void menusWorkAfterHideAndShow() {
        GameHarness game = boot(new GameHarness());
        game.canvas.hideNotify();
        assertTrue(MainGameCanvas.paused);
        game.press(DOWN); // queued while hidden: dropped
        game.canvas.showNotify();
        assertFalse(MainGameCanvas.paused);
        // The cursor must still be on New game, which shows the DOWN queued while hidden had no
        // effect.
        game.step(2);
        assertEquals(0, cursor());
        game.tap(DOWN).tap(DOWN).tap(FIRE);
        assertEquals("Help opens", 12, game.screenId());
    }
}
