/*
 * Plays real missions through GameHarness and Play and checks the tile map under the actors: a
 * panel that opens a door and the undo log a restart rolls back, tile writes in the wrapped map of
 * mission 6, the sprite and animation bitmaps read from a mission's record, and the vertical
 * motion of a jump. Tile positions are given in pixels, 8 per tile, while tileFlags is indexed
 * row-major with viewCols as its stride.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The level under the actors: its loading, tiles that change and roll back, the jump's fall. */
@RunWith(GameHarness.Fresh.class)
public class LevelTest {

    @Test
    public void panelOpensItsDoorAndARetryClosesItAgain() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Actor.playerActor;
        // This is row 5, column 50 in tileFlags' layout, whose stride is viewCols rather than
        // mapCols.
        int door = 5 * MainGameCanvas.viewCols + 50; // the panel's door: column 50, rows 0-9
        assertEquals((byte) 0x81, MainGameCanvas.tileAt(50 * 8, 5 * 8));
        p.moveTo(24, 95); // on the ammo (x 20) and the panel (x 28)
        g.step(1).tap(42); // closes the ammo popup
        g.tap(53).softKey(false).step(1); // uses the panel; skips the objective message its move opens
        g.step(12);
        assertEquals(3, Actor.actors[2].status);
        assertEquals(1, MainGameCanvas.stats[2]);
        assertEquals("the door is open", 0, MainGameCanvas.tileAt(50 * 8, 5 * 8));
        assertEquals("and its front tiles hidden", 0x40, MainGameCanvas.tileFlags[door] & 0x40);
        // There is one log entry per door tile, rows 0 to 9.
        assertEquals("ten tiles logged", 10, MainGameCanvas.undoCount);

        g.softKey(false).step(1); // Menu
        assertEquals(7, g.screenId());
        g.tap(GameHarness.DOWN).tap(53).step(4); // Restart, then Yes
        g.softKey(false).step(1);
        assertEquals(4, g.screenId());
        assertEquals("the door is shut again", (byte) 0x81, MainGameCanvas.tileAt(50 * 8, 5 * 8));
        assertEquals(0, MainGameCanvas.tileFlags[door] & 0x40);
        assertEquals(0, MainGameCanvas.undoCount);
        assertEquals(0, Actor.actors[2].status);
        assertEquals(0, MainGameCanvas.stats[2]);
        assertEquals("retries", 1, MainGameCanvas.stats[4]);
    }

    @Test
    public void tileChangesInMission6HitTheCellTileAtReads() throws Exception {
        Play.mission(5);
        assertTrue(MainGameCanvas.fullMap);
        int cols = MainGameCanvas.viewCols; // 32 stored columns, repeated over the 96 of the map
        assertEquals(3 * cols, MainGameCanvas.mapCols);
        MainGameCanvas.fillTiles(5 * 8, 3 * 8, 2, 1, (byte) 2);
        assertEquals(2, MainGameCanvas.tileAt(5 * 8, 3 * 8));
        assertEquals(2, MainGameCanvas.tileAt(5 * 8, 4 * 8));
        MainGameCanvas.setTileFlags(5 * 8, 3 * 8, 8, 16, false);
        // Flags go to the stored cell at row * viewCols + column. An area 8 by 16 pixels covers
        // column 5 in rows 3 and 4.
        assertEquals(0x40, MainGameCanvas.tileFlags[3 * cols + 5] & 0x40);
        assertEquals(0x40, MainGameCanvas.tileFlags[4 * cols + 5] & 0x40);
        MainGameCanvas.fillTiles((cols + 7) * 8, 3 * 8, 1, 1, (byte) 4); // a repeat of column 7
        assertEquals("column " + (cols + 7) + " is stored column 7", 4, MainGameCanvas.tileAt((cols + 7) * 8, 3 * 8));
    }

    @Test
    public void spriteBanksAndAnimationSetsFollowTheirOwnBitmaps() throws Exception {
        GameHarness g = Play.mainMenu(null);
        Play.type(g, 0, 6, 0, 3, 1, 7);
        Play.cursorTo(g, 130);
        g.tap(53).tap(53).tap(53); // Continue, Easy, mission 1
        while (MainGameCanvas.loadStage != 10) { // the /maps record of mission 1 is found
            g.step(1);
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the rest of the /maps record, up to the end of the stream the loader is reading.
        for (int n; (n = MainGameCanvas.dataStream.read(buf)) > 0;) {
            rest.write(buf, 0, n);
        }
        byte[] record = rest.toByteArray();
        // getLong reads the first 8 bytes big-endian, the same order DataInputStream uses, so this
        // edits the bitmap in place: bit 3 is cleared and bit 5 is set.
        long sprites = ByteBuffer.wrap(record).getLong(0) & ~(1L << 3) | 1L << 5; // no guards, targets
        ByteBuffer.wrap(record).putLong(0, sprites);
        // Loading then carries on from the edited copy.
        MainGameCanvas.dataStream = new DataInputStream(new ByteArrayInputStream(record));
        g.stepUntilScreen(4, 200);
        // The game ORs the bits of 8454 into whatever the record asks for.
        assertEquals(sprites | 8454, MainGameCanvas.spriteBanks);
        // Type 3 loses its sprites but keeps its animations, and type 5 the other way round, so
        // the two come from separate bitmaps.
        assertNull("guard sprites", Actor.actorTypes[3].images);
        assertNotNull("guard animations", Actor.animSets[3]);
        assertNotNull("target sprites", Actor.actorTypes[5].images);
        assertNull("target animations", Actor.animSets[5]);
    }

    @Test
    public void jumpRisesThenFallsOncePastItsTakeOffGround() throws Exception {
        GameHarness g = Play.mission(0);
        Player2 p = Actor.playerActor;
        int ground = p.posY;
        g.tap(GameHarness.UP);
        // Steps until state 13, the state the failure message treats as the apex, and gives up
        // after 20 frames.
        for (int t = 0; p.state != 13; t++) {
            assertTrue("no apex, state " + p.state, t < 20);
            g.step(1);
        }
        assertTrue("the first jump rises", p.posY <= ground - 20);
        // Moving groundY above the player puts it already past its take-off ground, so the next
        // frames take the falling paths.
        p.groundY = p.posY - 23; // its take-off ground is now 23 px above
        g.step(1);
        assertEquals(13, p.state);
        assertEquals("22 px past it: the fast fall", 5376, p.velY);
        g.step(1);
        assertEquals("38 px past it: the fall state", 50, p.state);
        assertEquals(p.posY, p.groundY);
        assertEquals(2048, p.velX);
        g.step(10);
        // The edited groundY does not hold the player: within ten frames it is back on the ground
        // it jumped from.
        assertEquals(ground, p.posY);
    }
}
