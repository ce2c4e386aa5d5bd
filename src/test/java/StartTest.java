import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Boot, intro pages, sound prompt answered No, title, main menu. */
@RunWith(GameHarness.Fresh.class)
public class StartTest {

    @Test
    public void bootsThroughSoundPromptToMainMenu() {
        // Screen 0 is shown from construction, and the title image is already loaded by then.
        GameHarness game = new GameHarness();
        assertEquals(0, game.screenId());
        assertNotNull("title image from /fragment", MainGameCanvas.titleImage);

        // Screen 0 loads the tables, manifest, save and font once its 11th tick has passed.
        assertEquals(12, game.stepUntilScreen(10, 100));
        assertNotNull(MainGameCanvas.stringTables);
        for (int i = 0; i < 8; i++) {
            assertNotNull("string table " + i, MainGameCanvas.stringTables[i]);
        }
        // menuStrings is the same array as table 0, not a copy.
        assertSame(MainGameCanvas.stringTables[0], MainGameCanvas.menuStrings);
        assertNotNull(MainGameCanvas.textStrings);
        String about = MainGameCanvas.stringTables[1][19];
        // The about text must carry the real version, not the x.x.x placeholder.
        assertTrue(about, about.indexOf("1.0.0") >= 0 && about.indexOf("x.x.x") < 0);
        // The font is held in an Actor object in a private field.
        Actor font = (Actor) GameHarness.get(MainGameCanvas.class, "fontData");
        assertNotNull("font", font);
        assertNotNull("font images", font.images);
        assertNotNull("font image 0", font.images[0]);
        assertNotNull("font metrics", font.metrics);
        assertNotNull(MainGameCanvas.sinTable);
        assertNotNull(MainGameCanvas.mapOffsets);

        // Screen 10: the intro pages for 50 ticks, then the sound prompt and /splash.
        assertEquals(51, game.stepUntilScreen(1, 100));
        assertNotNull("title background from /splash", MainGameCanvas.titleBackground);

        // Screen 1 shows its soft-key commands after a few frames; left (text 11) means No.
        game.step(5);
        assertNotNull(GameHarness.get(MainGameCanvas.class, "leftCommand"));
        // The left soft key on the sound prompt answers No. Music stays off and the main menu's
        // sound item shows id 14.
        game.softKey(true).step(1);
        assertEquals(2, game.screenId());
        assertEquals(Boolean.FALSE, GameHarness.get(MainGameCanvas.class, "musicEnabled"));
        assertEquals(14, MainGameCanvas.mainMenuItems[2]);

        // Screen 2, the title: any key opens the main menu.
        game.step(3);
        assertEquals(2, game.screenId());
        // The title reacts to the press. The release must not move past the main menu.
        game.press(53).step(1);
        assertEquals(3, game.screenId());
        game.release(53).step(5);
        assertEquals(3, game.screenId());
        assertSame(MainGameCanvas.mainMenuItems, MainGameCanvas.currentMenu);
    }
}
